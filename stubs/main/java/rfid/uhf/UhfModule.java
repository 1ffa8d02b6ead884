/*
 * open always succeeds without any device, and inventory returns every tag put in the static
 * FIELD, shared by all instances, whatever power was set.
 */
package rfid.uhf;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the handheld's UHF RFID module (a device): open, set power, inventory of the tags
 * in its field, close. The tags in the field are put there by a test or example.
 */
public class UhfModule {

    public static class Tag {
        public final String epc;
        public final int rssi;

        Tag(String epc, int rssi) {
            this.epc = epc;
            this.rssi = rssi;
        }
    }

    private static final List<Tag> FIELD = new ArrayList<Tag>();
    private boolean mOpen;
    private int mPower;

    /** puts a tag in the module's field */
    public static synchronized void putTag(String epc, int rssi) {
        FIELD.add(new Tag(epc, rssi));
    }

    /** takes every tag out of the field */
    public static synchronized void clearField() {
        FIELD.clear();
    }

    public synchronized boolean open() {
        mOpen = true;
        return true;
    }

    /** 0 when set; -1 not open, -2 power out of range (0..33 dBm) */
    public synchronized int setPower(int dbm) {
        if (!mOpen)
            return -1;
        if (dbm < 0 || dbm > 33)
            return -2;
        mPower = dbm;
        return 0;
    }

    /** the tags seen in one round, or null when the module is not open */
    public List<Tag> inventory() {
        synchronized (this) {
            if (!mOpen)
                return null;
        }
        synchronized (UhfModule.class) {
            return new ArrayList<Tag>(FIELD);
        }
    }

    public synchronized void close() {
        mOpen = false;
    }
}
