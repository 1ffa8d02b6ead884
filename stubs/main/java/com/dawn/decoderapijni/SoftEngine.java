package com.dawn.decoderapijni;

/**
 * Stand-in for the scan head's decoder engine (a device). It keeps the init, open and decode
 * flags; a barcode presented to it while decoding goes to the scanning callback with its text
 * from byte 128.
 */
public class SoftEngine {

    public interface ScanningCallback {
        int onScanningCallback(int event, int busyCode, byte[] data, int length);
    }

    private static final SoftEngine INSTANCE = new SoftEngine();
    private boolean mInit, mOpen, mDecoding;
    private ScanningCallback mCallback;

    public static SoftEngine getInstance() {
        return INSTANCE;
    }

    public synchronized int ScanSet(String appKey, String apiKey, String channelID) {
        return mInit ? 1 : -1;
    }

    public synchronized boolean initSoftEngine(String path) {
        mInit = path != null;
        return mInit;
    }

    public synchronized boolean Open() {
        mOpen = mInit;
        return mOpen;
    }

    public synchronized boolean isOpen() {
        return mOpen;
    }

    public synchronized boolean StartDecode() {
        mDecoding = mOpen;
        return mDecoding;
    }

    public synchronized boolean StopDecode() {
        boolean was = mDecoding;
        mDecoding = false;
        return was;
    }

    public synchronized boolean Close() {
        boolean was = mOpen;
        mOpen = mDecoding = false;
        return was;
    }

    public synchronized void setScanningCallback(ScanningCallback callback) {
        mCallback = callback;
    }

    /** Puts a barcode in front of the scan head; returns false when nothing is decoding. */
    public boolean present(String text) {
        ScanningCallback cb;
        synchronized (this) {
            cb = mDecoding ? mCallback : null;
        }
        if (cb == null)
            return false;
        byte[] t = text.getBytes();
        byte[] data = new byte[128 + t.length + 1];
        System.arraycopy(t, 0, data, 128, t.length);
        cb.onScanningCallback(0, 0, data, 128 + t.length);
        return true;
    }
}
