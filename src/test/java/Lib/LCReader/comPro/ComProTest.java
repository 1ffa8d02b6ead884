/*
 * Runs Function_comPro end to end against a simulated ComProReader that wraps a simulated Card,
 * inside a Robolectric activity. Each test first calls usb(), which opens a session and returns
 * handle 1. Every later lc_* call passes that handle and is checked two ways: by its return code
 * (0, or a Card error constant) and by the state the simulator keeps. JUnit builds a new instance
 * for each test method, so card, reader and pro start fresh and writes in one test never reach
 * another. overBluetooth opens the session by MAC address instead of USB and checks the link state
 * before and after lc_exit.
 */
package Lib.LCReader.comPro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import Lib.Transfer.Bluetooth;
import sim.Card;
import sim.ComProReader;
import sim.ShadowUsbConnection;

@RunWith(RobolectricTestRunner.class)
public class ComProTest {

    /**
     * The card shared by the reader and the assertions; a test changes fields such as ultralight
     * before opening the session, as ntag does.
     */
    Card card = new Card();
    /**
     * The reader holds this same card, so commands sent through pro change the state that the
     * tests read back from card.
     */
    ComProReader reader = new ComProReader(card);
    Activity act = Robolectric.buildActivity(Activity.class).create().get();
    Function_comPro pro = new Function_comPro(act, null);

    /**
     * Must run before any lc_* call. It attaches the simulator to the activity's shadowed USB
     * connection, then opens a PT_USB session with an empty address and zero length. It asserts
     * the handle is 1 and returns it for later calls.
     */
    int usb() {
        ShadowUsbConnection.attach(act, reader);
        int h = pro.lc_init_ex(Function_comPro.PT_USB, new char[0], 0);
        assertEquals(1, h);
        return h;
    }

    /**
     * Builds a new six-byte key of 0xff on every call. The simulated card accepts this key until
     * lc_updateKey replaces the keys of sector 2.
     */
    static byte[] ff() {
        byte[] k = new byte[6];
        Arrays.fill(k, (byte) 0xff);
        return k;
    }

    @Test
    public void sessionVersionAndFlash() {
        int h = usb();
        char[] ver = new char[32];
        assertEquals(0, pro.lc_getver(h, ver));
        // The buffer holds 32 chars, so only the first version.length() chars are compared with
        // the simulator's version string.
        assertEquals(reader.version, new String(ver, 0, reader.version.length()));
        int[] size = new int[1];
        assertEquals(0, pro.lc_getFlashUserMemSize(h, size));
        assertEquals(256, size[0]);
        byte[] data = new byte[40], back = new byte[40];
        for (int i = 0; i < 40; i++)
            data[i] = (byte) (i + 1);
        // Writing 40 bytes at offset 16 covers bytes 16 to 55, which fits inside the 256 bytes
        // reported above. The values are 1..40 and never zero, so a read that returned an
        // untouched buffer would fail.
        assertEquals(0, pro.lc_swr_flash(h, 16, 40, data));
        assertEquals(0, pro.lc_srd_flash(h, 16, 40, back));
        assertArrayEquals(data, back);
        assertEquals(0, pro.lc_exit(h));
    }

    @Test
    public void readerOutputSettings() {
        int h = usb();
        byte[] buf = new byte[64], len = new byte[1];
        int[] n = new int[1];
        assertEquals(0, pro.lc_setReadOnlyPara(h, new byte[] {1, 2, 3}, 3));
        assertEquals(0, pro.lc_getReadOnlyPara(h, buf, n));
        // n[0] is the length the reader reported; buf is cut to that length before comparing.
        assertArrayEquals(new byte[] {1, 2, 3}, Arrays.copyOf(buf, n[0]));
        assertEquals(0, pro.lc_setAppendData(h, new byte[] {9, 8}, (byte) 2));
        assertEquals(0, pro.lc_getAppendData(h, buf, len));
        assertArrayEquals(new byte[] {9, 8}, Arrays.copyOf(buf, len[0]));
        byte[] type = new byte[1];
        short[] time = new short[1];
        // The time is passed as a short; the getter must return both values unchanged.
        assertEquals(0, pro.lc_set_AutoReportDataType(h, (byte) 2, (short) 500));
        assertEquals(0, pro.lc_get_AutoReportDataType(h, type, time));
        assertEquals(2, type[0]);
        assertEquals(500, time[0]);
        assertEquals(0, pro.lc_set_identifyResponsePara(h, new byte[] {7, 7, 7, 7}, (byte) 4));
        assertEquals(0, pro.lc_get_identifyResponsePara(h, buf, len));
        // Only the stored length is checked here, not the bytes themselves.
        assertEquals(4, len[0]);
        byte[] mode = new byte[1];
        assertEquals(0, pro.lc_setReaderMode(h, (byte) 3));
        assertEquals(0, pro.lc_getReaderMode(h, mode));
        assertEquals(3, mode[0]);
        // Pushes data the reader sends on its own. lc_getAutoReturnedData must then return it, and
        // only the first four bytes of buf are compared.
        reader.report(new byte[] {0x11, 0x22, 0x33, 0x44});
        int[] got = new int[1];
        assertEquals(0, pro.lc_getAutoReturnedData(h, buf, got));
        assertArrayEquals(new byte[] {0x11, 0x22, 0x33, 0x44}, Arrays.copyOf(buf, 4));
    }

    @Test
    public void beepAndRfReset() {
        int h = usb();
        assertEquals(0, pro.lc_beep(h, 30));
        // The simulator counts beep commands, so exactly one lc_beep call must reach it.
        assertEquals(1, reader.beeps);
        assertEquals(0, pro.lc_rfReset(h, 10));
    }

    @Test
    public void mifareClassic() {
        int h = usb();
        byte[] uid = new byte[16], len = new byte[1], state = new byte[1];
        int[] atqa = new int[1];
        // Mode 1 selects the card. The simulator answers ATQA 4 and state 8, and uid is cut to
        // len[0] before it is compared with card.uid.
        assertEquals(0, pro.lc_card(h, (byte) 1, uid, len, atqa, state));
        assertEquals(4, atqa[0]);
        assertEquals(8, state[0]);
        assertArrayEquals(card.uid, Arrays.copyOf(uid, len[0]));
        // Authenticates block 4 with key type 0x60 and the 0xff key; the plain lc_write and
        // lc_read that follow depend on this.
        assertEquals(0, pro.lc_authentication(h, (byte) 0x60, (byte) 4, ff()));
        // The string is exactly 16 bytes, one full block.
        byte[] block = "comPro block 4..".getBytes(), back = new byte[16];
        assertEquals(0, pro.lc_write(h, (byte) 4, block));
        assertEquals(0, pro.lc_read(h, (byte) 4, back));
        assertArrayEquals(block, back);
        // The convenient calls take sector 2, block 1 and a key, and authenticate on their own.
        assertEquals(0, pro.lc_write_convenient(h, (byte) 2, (byte) 1, ff(), block));
        assertEquals(0, pro.lc_read_convenient(h, (byte) 2, (byte) 1, ff(), back));
        assertArrayEquals(block, back);
        int[] val = new int[1];
        assertEquals(0, pro.lc_initval(h, (byte) 9, 1000));
        assertEquals(0, pro.lc_increment(h, (byte) 9, 24));
        assertEquals(0, pro.lc_decrement(h, (byte) 9, 4));
        assertEquals(0, pro.lc_readval(h, (byte) 9, val));
        // Worked value: 1000 + 24 - 4 = 1020.
        assertEquals(1020, val[0]);
        byte[] keyA = {1, 2, 3, 4, 5, 6};
        // Gives sector 2 the key {1..6} and the access bytes ff 07 80 69, and passes the 0xff key
        // as the last argument. After this, the 0xff key is refused.
        assertEquals(0, pro.lc_updateKey(h, (byte) 2, keyA, new byte[] {(byte) 0xff, 0x07, (byte) 0x80, 0x69}, ff()));
        assertEquals(Card.AUTH_ERR, pro.lc_read_convenient(h, (byte) 2, (byte) 1, ff(), back));
        // A failed authentication leaves the card unusable, so it is selected again before the new
        // key is tried.
        assertEquals(0, pro.lc_card(h, (byte) 1, uid, len, atqa, state));
        assertEquals(0, pro.lc_read_convenient(h, (byte) 2, (byte) 1, keyA, back));
        assertEquals(0, pro.lc_halt(h));
        // A halted card no longer answers a mode-0 lc_card, which returns Card.NO_CARD.
        assertEquals(Card.NO_CARD, pro.lc_card(h, (byte) 0, uid, len, atqa, state));
    }

    @Test
    public void ntag() {
        // Set before the session opens so the card answers as an Ultralight-type tag.
        card.ultralight = true;
        int h = usb();
        byte[] uid = new byte[16], len = new byte[1], state = new byte[1], pages = new byte[16];
        assertEquals(0, pro.lc_card(h, (byte) 1, uid, len, new int[1], state));
        assertEquals(0, pro.lc_write_NTag(h, (byte) 6, new byte[] {1, 2, 3, 4}));
        assertEquals(0, pro.lc_read_NTag(h, (byte) 6, pages));
        // The write sends one four-byte page. The read fills a 16-byte buffer, and only its first
        // four bytes are compared.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOf(pages, 4));
    }

    @Test
    public void iso14443CpuCard() {
        int h = usb();
        char[] len = new char[1], ats = new char[32], resp = new char[300];
        assertEquals(0, pro.lc_pro_reset(h, len, ats));
        // The length written by lc_pro_reset must equal the simulated card's ATS length.
        assertEquals(card.cpu.ats.length, len[0]);
        char[] challenge = {0x00, 0x84, 0x00, 0x00, 0x08};
        // The APDU asks for an 8-byte challenge, so the reply is 8 bytes plus SW1 and SW2, 10
        // chars in all. SW1 sits at index 8 and must be 0x90.
        assertEquals(0, pro.lc_pro_commandlink(h, (short) 5, challenge, len, resp, (short) 9, (short) 52));
        assertEquals(10, len[0]);
        assertEquals(0x90, resp[8] & 0xff);
    }

    @Test
    public void iso15693() {
        int h = usb();
        byte[] uid = new byte[16], n = new byte[1], out = new byte[64];
        assertEquals(0, pro.lc_find15693(h, (byte) 0, uid, n));
        // The inventory reports an 8-byte UID.
        assertEquals(8, n[0]);
        // Starts at block 4 and covers 2 blocks of 4 bytes each, 8 bytes in total: block 4 gets
        // 1..4 and block 5 gets 5..8.
        assertEquals(0, pro.lc_15693_writeBlock(h, uid, (byte) 4, (byte) 2, (byte) 8, new byte[] {1, 2, 3, 4, 5, 6, 7, 8}));
        assertEquals(0, pro.lc_15693_readBlock(h, uid, (byte) 4, (byte) 2, n, out));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, Arrays.copyOf(out, n[0]));
        assertEquals(0, pro.lc_15693_lock_block(h, uid, (byte) 4));
        // Once block 4 is locked, a write to it returns Card.LOCKED.
        assertEquals(Card.LOCKED, pro.lc_15693_writeBlock(h, uid, (byte) 4, (byte) 1, (byte) 4, new byte[4]));
        assertEquals(0, pro.lc_15693_write_afi(h, uid, (byte) 0x33));
        assertEquals(0, pro.lc_15693_lock_afi(h, uid));
        assertEquals(Card.LOCKED, pro.lc_15693_write_afi(h, uid, (byte) 0x34));
        assertEquals(0, pro.lc_15693_write_dsfid(h, uid, (byte) 0x44));
        assertEquals(0, pro.lc_15693_lock_dsfid(h, uid));
        assertEquals(0, pro.lc_15693_get_systemInfo(h, uid, n, out));
        // In the system-info reply, the DSFID is at index 9 and the AFI at index 10.
        assertEquals(0x44, out[9]);
        assertEquals(0x33, out[10]);
        assertEquals(0, pro.lc_15693_get_securityInfo(h, uid, (byte) 4, (byte) 2, n, out));
        // One status byte per block, for blocks 4 and 5: block 4 is locked (1) and block 5 is not
        // (0).
        assertArrayEquals(new byte[] {1, 0}, Arrays.copyOf(out, n[0]));
        // The first password is refused with Card.AUTH_ERR and the second is accepted.
        // write_password then installs 5,6,7,8, which set_password accepts next.
        assertEquals(Card.AUTH_ERR, pro.lc_15693set_password(h, uid, (byte) 4, new byte[] {1, 1, 1, 1}));
        assertEquals(0, pro.lc_15693set_password(h, uid, (byte) 4, new byte[4]));
        assertEquals(0, pro.lc_15693_write_password(h, uid, (byte) 4, new byte[] {5, 6, 7, 8}));
        assertEquals(0, pro.lc_15693set_password(h, uid, (byte) 4, new byte[] {5, 6, 7, 8}));
        assertEquals(0, pro.lc_15693_stay_quiet(h, uid));
        // A tag in quiet state does not answer the inventory; reset_to_ready brings it back.
        assertEquals(Card.NO_CARD, pro.lc_find15693(h, (byte) 0, uid, n));
        assertEquals(0, pro.lc_15693_reset_to_ready(h, uid));
        int[] rLen = new int[1];
        // Raw command 0x20 (read single block) with parameter 5 returns block 5, which holds
        // 5,6,7,8 from the earlier two-block write.
        assertEquals(0, pro.lc_15693_command(h, (byte) 0x20, uid, 1, new byte[] {5}, rLen, out));
        assertArrayEquals(new byte[] {5, 6, 7, 8}, Arrays.copyOf(out, rLen[0]));
    }

    @Test
    public void contactIcc() {
        int h = usb();
        byte[] state = new byte[1], atr = new byte[32], len = new byte[1], out = new byte[64];
        assertEquals(0, pro.lc_iccGetCardState(h, (short) 0, state));
        // Slot 0 must report state 0.
        assertEquals(0, state[0]);
        assertEquals(0, pro.lc_iccGetATR(h, (short) 0, atr, len));
        assertArrayEquals(card.cpu.atr, Arrays.copyOf(atr, len[0]));
        int[] outLen = new int[1];
        assertEquals(0, pro.lc_icc_APDU(h, (short) 0, 5, new byte[] {0, (byte) 0x84, 0, 0, 4}, outLen, out));
        // GET CHALLENGE asking for 4 bytes answers with 4 bytes plus two status bytes, 6 in total.
        assertEquals(6, outLen[0]);
    }

    @Test
    public void overBluetooth() throws Exception {
        String mac = "00:11:22:AA:BB:CC";
        // Registers the simulator under this MAC; the same chars are then given to lc_init_ex in
        // place of a USB address.
        reader.attachBluetooth(mac);
        int h = pro.lc_init_ex(Function_comPro.PT_BLUETOOTH, mac.toCharArray(), 0);
        assertEquals(1, h);
        // The Bluetooth link on the protocol object must be connected once the session opens.
        assertEquals(Bluetooth.STATE_CONNECTED, pro.mProtocol.m_bluetooth.getState());
        char[] ver = new char[32];
        assertEquals(0, pro.lc_getver(h, ver));
        assertEquals(reader.version, new String(ver, 0, reader.version.length()));
        byte[] uid = new byte[16], len = new byte[1], state = new byte[1];
        assertEquals(0, pro.lc_card(h, (byte) 1, uid, len, new int[1], state));
        assertArrayEquals(card.uid, Arrays.copyOf(uid, len[0]));
        assertEquals(0, pro.lc_exit(h));
        // lc_exit must drop the link back to STATE_NONE.
        assertEquals(Bluetooth.STATE_NONE, pro.mProtocol.m_bluetooth.getState());
    }
}
