/*
 * Tests the general function_T6 calls through a simulated T6 reader that ShadowUsbConnection
 * attaches as a USB device. openUsb, which the other T6 tests also use, attaches the reader, sets
 * the packet size and opens handle 1; @Before and @After open and close it around each test. Each
 * test drives one kind of card held by the Card object, or the reader's LCD and keypad. It checks
 * the driver's return codes and outputs, and the fields the simulator records, such as beeps,
 * eeprom, lcd and atCount.
 */
package Lib.LCReader.T6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sim.Card;
import sim.ShadowUsbConnection;
import sim.T6Reader;

@RunWith(RobolectricTestRunner.class)
public class T6UsbTest {

    Card card = new Card();
    /**
     * Tests read this simulator's fields, such as version, beeps, eeprom, lcd and keys, to check
     * what the driver sent.
     */
    T6Reader reader = new T6Reader(card);
    function_T6 t6;
    final int h = 1;

    /** plugs the reader into USB and opens it: handle 1 */
    static function_T6 openUsb(T6Reader reader) {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowUsbConnection.attach(ctx, reader);
        function_T6 t6 = new function_T6(ctx);
        // The first argument is the packet size, 32 here, which eepromInChunksAndLongFrames
        // switches to 64; the other two values are the same in every call.
        t6.SetTransPara(32, 0x471, 0xA112);
        // Port kind 2 takes no path and no baud rate, and the handle it returns is 1.
        assertEquals(1, t6.fw_init_ex(2, new char[0], 0));
        return t6;
    }

    @Before
    public void open() {
        t6 = openUsb(reader);
    }

    @After
    public void close() {
        t6.fw_exit(h);
    }

    /**
     * Narrows each int to a char with no masking; callers pass byte values.
     */
    static char[] chars(int... v) {
        char[] c = new char[v.length];
        for (int i = 0; i < v.length; i++)
            c[i] = (char) v[i];
        return c;
    }

    @Test
    public void sessionAndBasics() {
        char[] ver = new char[64];
        assertEquals(0, t6.fw_getver(h, ver));
        assertEquals(reader.version, new String(ver, 0, reader.version.length()));
        assertEquals(0, t6.fw_beep(h, 20));
        assertEquals(1, reader.beeps);
        // Only the return code is checked; the LED arguments are not compared with the simulator.
        assertEquals(0, t6.fw_led(h, (byte) 1, (byte) 2));
        // a closed handle has no connection: nothing is sent
        t6.fw_exit(h);
        assertEquals(protocol_T6.ERR_TRANS, t6.fw_getver(h, ver));
    }

    @Test
    public void eepromInChunksAndLongFrames() {
        char[] data = new char[250];
        for (int i = 0; i < data.length; i++)
            data[i] = (char) (i * 7 & 0xff);
        assertEquals(0, t6.fw_swr_eeprom(h, 10, data.length, data));
        char[] back = new char[250];
        assertEquals(0, t6.fw_srd_eeprom(h, 10, back.length, back));
        assertArrayEquals(data, back);
        // Address 10 plus index 249 puts the last byte at eeprom[259], which holds 0xCF.
        assertEquals((byte) (249 * 7), reader.eeprom[259]);
        // 64-byte packets carry a long request in fewer packets
        t6.SetTransPara(64, 0x471, 0xA112);
        // 120 bytes at address 300 go out in 64-byte packets. The size returns to 32 before the
        // read, so the reader accepts both sizes.
        assertEquals(0, t6.fw_swr_eeprom(h, 300, 120, data));
        t6.SetTransPara(32, 0x471, 0xA112);
        assertEquals(0, t6.fw_srd_eeprom(h, 300, 120, back));
        assertArrayEquals(Arrays.copyOf(data, 120), Arrays.copyOf(back, 120));
    }

    @Test
    public void cardSelectAndHalt() {
        int[] atqa = new int[2];
        assertEquals(0, t6.fw_request(h, (short) 1, atqa));
        // A mode 1 request returns the card's ATQA, 4.
        assertEquals(4, atqa[0]);
        int[] snr = new int[1];
        assertEquals(0, t6.fw_anticoll(h, (short) 0, snr));
        assertEquals(0x44332211, snr[0]);
        long[] serial = new long[1];
        card.uid[3] = (byte) 0x84;
        assertEquals(0, t6.fw_anticoll2(h, (byte) 0x93, serial));
        // The long result keeps 0x84 as the top byte without sign extension, giving 0x84332211.
        assertEquals(0x84332211L, serial[0]);
        // Restored so that fw_select below matches snr[0] = 0x44332211.
        card.uid[3] = 0x44;
        short[] size = new short[1];
        assertEquals(0, t6.fw_select(h, snr[0], size));
        assertEquals(8, size[0]);
        char[] str = new char[8];
        assertEquals(0, t6.fw_card_str(h, (short) 1, str));
        // The string form lists the UID bytes in card order, the reverse of the packed number.
        assertEquals("11223344", new String(str));
        assertEquals(0, t6.fw_halt(h));
        // a halted card does not answer an idle request: the reader's status comes back
        assertEquals(Card.NO_CARD, t6.fw_request(h, (short) 0, atqa));
        // Mode 1 finds the halted card where the idle request did not.
        assertEquals(0, t6.fw_card(h, (short) 1, snr));
    }

    @Test
    public void mifareClassic() {
        int[] snr = new int[1];
        char[] ff = chars(0xff, 0xff, 0xff, 0xff, 0xff, 0xff);
        assertEquals(0, t6.fw_card(h, (short) 1, snr));
        // Authenticates sector 1 with six 0xFF key bytes passed in the call rather than loaded
        // into the reader.
        assertEquals(0, t6.fw_authentication_pass(h, (short) 0, (short) 1, ff));
        char[] block = "0123456789ABCDEF".toCharArray();
        assertEquals(0, t6.fw_write(h, (short) 4, block));
        char[] back = new char[16];
        assertEquals(0, t6.fw_read(h, (short) 4, back));
        assertArrayEquals(block, back);
        assertEquals(0, t6.fw_write_hex(h, (short) 6, "00112233445566778899aabbccddeeff".toCharArray()));
        char[] hex = new char[32];
        assertEquals(0, t6.fw_read_hex(h, (short) 6, hex));
        // Hex digits go in lower case and come back in upper case.
        assertEquals("00112233445566778899AABBCCDDEEFF", new String(hex));
        // "zz" is not hex, so the write returns 0x7D.
        assertEquals(0x7D, t6.fw_write_hex(h, (short) 6, "zz112233445566778899aabbccddeeff".toCharArray()));

        assertEquals(0, t6.fw_initval(h, (short) 5, 100));
        assertEquals(0, t6.fw_increment(h, (short) 5, 20));
        assertEquals(0, t6.fw_transfer(h, (short) 5));
        int[] val = new int[1];
        assertEquals(0, t6.fw_readval(h, (short) 5, val));
        // initval 100, increment 20, then transfer to block 5 gives 120.
        assertEquals(120, val[0]);
        assertEquals(0, t6.fw_decrement(h, (short) 5, 30));
        assertEquals(0, t6.fw_transfer(h, (short) 5));
        assertEquals(0, t6.fw_restore(h, (short) 5));
        assertEquals(0, t6.fw_transfer(h, (short) 6));
        assertEquals(0, t6.fw_readval(h, (short) 6, val));
        // The decrement of 30 from 120 is transferred to block 5, restore loads block 5 again, and
        // the transfer writes that 90 into block 6.
        assertEquals(90, val[0]);

        char[] keyA = chars(1, 2, 3, 4, 5, 6);
        // Changes sector 1's keys: the first becomes 1..6, followed by the access bytes ff 07 80
        // 69 and six 0xFF. fw_card then selects the card again before authenticating.
        assertEquals(0, t6.fw_changeKey(h, (short) 1, keyA, chars(0xff, 0x07, 0x80, 0x69), ff));
        assertEquals(0, t6.fw_card(h, (short) 1, snr));
        // The old 0xFF key now fails with AUTH_ERR, while the new key works and block 4 is still
        // readable.
        assertEquals(Card.AUTH_ERR, t6.fw_authentication_pass(h, (short) 0, (short) 1, ff));
        assertEquals(0, t6.fw_authentication_pass(h, (short) 0, (short) 1, keyA));
        assertEquals(0, t6.fw_read(h, (short) 4, back));
    }

    @Test
    public void ultralight() {
        // Switches the same card object to page memory before fw_card selects it.
        card.ultralight = true;
        int[] snr = new int[1];
        assertEquals(0, t6.fw_card(h, (short) 1, snr));
        assertEquals(0, t6.fw_write_ultralt(h, (short) 5, chars(0xde, 0xad, 0xbe, 0xef)));
        char[] page = new char[4];
        assertEquals(0, t6.fw_read_ultralt(h, (short) 5, page));
        assertArrayEquals(chars(0xde, 0xad, 0xbe, 0xef), page);
    }

    @Test
    public void sle4442And4428() {
        char[] cnt = new char[1];
        assertEquals(Card.PSC_ERR, t6.fw_authentikey_4442(h, (char) 0, 3, chars(1, 2, 3)));
        assertEquals(0, t6.fw_cntReadError_4442(h, cnt));
        // One wrong code lowers the error counter to 2.
        assertEquals(2, cnt[0]);
        assertEquals(0, t6.fw_authentikey_4442(h, (char) 0, 3, chars(0xff, 0xff, 0xff)));
        char[] data = new char[40];
        for (int i = 0; i < data.length; i++)
            data[i] = (char) (0x30 + i);
        // Forty values, 0x30 to 0x57, written from address 0x20.
        assertEquals(0, t6.fw_write_4442(h, (char) 0x20, data, data.length));
        char[] back = new char[40];
        assertEquals(0, t6.fw_read_4442(h, (char) 0x20, back, back.length));
        assertArrayEquals(data, back);
        assertEquals(0, t6.fw_changkey_4442(h, (char) 0, 3, chars(9, 8, 7)));
        assertEquals(0, t6.fw_authentikey_4442(h, (char) 0, 3, chars(9, 8, 7)));
        assertEquals(0, t6.fw_cntReadError_4442(h, cnt));
        // After the code changes to 9, 8, 7 and is presented correctly, the counter reads 3 again.
        assertEquals(3, cnt[0]);

        // memType switches the same Card object, still holding the state set above, to the other
        // memory type.
        card.memType = 4428;
        assertEquals(Card.PSC_ERR, t6.fw_authentikey_4428(h, chars(0xff, 0, 0)));
        assertEquals(0, t6.fw_cntReadError_4428(h, cnt));
        // One refused code leaves this counter at 7.
        assertEquals(7, cnt[0]);
        assertEquals(0, t6.fw_authentikey_4428(h, chars(9, 8, 0)));
        assertEquals(0, t6.fw_write_4428(h, (char) 0x10, chars(1, 2, 3), 3));
        assertEquals(0, t6.fw_read_4428(h, (char) 0x10, back, 3));
        // Only the last of the three written values is checked: 3.
        assertEquals(3, back[2]);
        assertEquals(0, t6.fw_changkey_4428(h, chars(5, 5, 0)));
    }

    @Test
    public void contactCpuCard() {
        byte[] len = new byte[1], atr = new byte[32];
        assertEquals(0, t6.fw_cpureset(h, len, atr));
        // An ATR of 4 bytes starting with 0x3B.
        assertEquals(4, len[0]);
        assertEquals(0x3B, atr[0]);
        assertEquals(0, t6.fw_setcpu(h, (byte) 0));
        byte[] resp = new byte[64];
        assertEquals(0, t6.fw_cpuapdu(h, (byte) 5, new byte[] {0, (byte) 0x84, 0, 0, 8}, len, resp));
        // Eight random bytes plus 0x90 0x00.
        assertEquals(10, len[0]);
        assertEquals((byte) 0x90, resp[8]);
        assertEquals(0, resp[9]);
    }

    @Test
    public void iso15693() {
        byte[] len = new byte[1], uid = new byte[16], pwd = new byte[8];
        assertEquals(0, t6.fw_inventory(h, (byte) 0x36, (byte) 0, (byte) 0, len, uid));
        // The inventory reports an 8-byte UID starting with 0xE0.
        assertEquals(8, len[0]);
        assertEquals((byte) 0xE0, uid[0]);
        assertEquals(0, t6.fw_select_uid(h, (byte) 0x22, uid));
        assertEquals(0, t6.fw_stay_quiet(h, (byte) 0x22, uid));
        // After stay quiet, the card no longer answers an inventory until it is reset to ready.
        assertEquals(Card.NO_CARD, t6.fw_inventory(h, (byte) 0x36, (byte) 0, (byte) 0, len, uid));
        assertEquals(0, t6.fw_reset_to_ready(h, (byte) 0x22, uid));

        // Writes blocks 2 and 3, four bytes each, from the 8 bytes given: 1 2 3 4 and 5 6 7 8.
        assertEquals(0, t6.fw_writeblock(h, (byte) 0, (byte) 2, (byte) 2, pwd, (byte) 8, new byte[] {1, 2, 3, 4, 5, 6, 7, 8}));
        byte[] data = new byte[16];
        assertEquals(0, t6.fw_readblock(h, (byte) 3, (byte) 1, (byte) 0, pwd, len, data));
        // Reading one block from block 3 returns its 4 bytes, the second half of the write above.
        assertEquals(4, len[0]);
        assertArrayEquals(new byte[] {5, 6, 7, 8}, java.util.Arrays.copyOf(data, 4));
        // two blocks make a reply of another length than the code accepts
        assertEquals(513, t6.fw_readblock(h, (byte) 2, (byte) 2, (byte) 0, pwd, len, data));

        assertEquals(0, t6.fw_write_afi(h, (byte) 0, (byte) 0x11, pwd));
        assertEquals(0, t6.fw_lock_afi(h, (byte) 0, (byte) 0x12, pwd));
        // Once locked, the AFI rejects a new value with LOCKED, and the DSFID below behaves the
        // same way.
        assertEquals(Card.LOCKED, t6.fw_write_afi(h, (byte) 0, (byte) 0x13, pwd));
        assertEquals(0, t6.fw_write_dsfid(h, (byte) 0, (byte) 0x21, pwd));
        assertEquals(0, t6.fw_lock_dsfid(h, (byte) 0, (byte) 0x22, pwd));
        assertEquals(Card.LOCKED, t6.fw_write_dsfid(h, (byte) 0, (byte) 0x23, pwd));
        assertEquals(0, t6.fw_lock_block(h, (byte) 0, (byte) 3, pwd));
        // Block 3 is locked, so writing it fails.
        assertEquals(Card.LOCKED, t6.fw_writeblock(h, (byte) 0, (byte) 3, (byte) 1, pwd, (byte) 4, new byte[4]));
        byte[] info = new byte[32];
        assertEquals(0, t6.fw_get_systeminfo(h, (byte) 0, pwd, len, info));
        assertEquals(14, len[0]);
        assertEquals(0x21, info[9]);
        // The lock calls did not store their values: info holds 0x21 at index 9 and 0x11 at index
        // 10, the values written before each lock.
        assertEquals(0x11, info[10]);
        assertEquals(0, t6.fw_get_securityinfo(h, (byte) 0, (byte) 2, (byte) 2, pwd, len, info));
        // For blocks 2 and 3: 0 for the open block and 1 for the locked one.
        assertArrayEquals(new byte[] {0, 1}, java.util.Arrays.copyOf(info, 2));

        assertEquals(Card.AUTH_ERR, t6.fw_set_password(h, pwd, (byte) 4, new byte[] {9, 9, 9, 9}));
        // The current password is all zeros, so 9 9 9 9 was refused and 0 0 0 0 is accepted; after
        // 9 9 9 9 is written, that one is accepted.
        assertEquals(0, t6.fw_set_password(h, pwd, (byte) 4, new byte[] {0, 0, 0, 0}));
        assertEquals(0, t6.fw_write_password(h, pwd, (byte) 4, new byte[] {9, 9, 9, 9}));
        assertEquals(0, t6.fw_set_password(h, pwd, (byte) 4, new byte[] {9, 9, 9, 9}));
    }

    @Test
    public void iso14443B() {
        byte[] atqb = new byte[16];
        assertEquals(0, t6.fw_request_b(h, (byte) 0, (byte) 0, (byte) 0, atqb));
        assertEquals(0x50, atqb[0]);
        // Passes ATQB bytes 1 to 4 back to the card; four zero bytes match no card.
        assertEquals(0, t6.fw_attrib(h, java.util.Arrays.copyOfRange(atqb, 1, 5), (byte) 0));
        assertEquals(Card.NO_CARD, t6.fw_attrib(h, new byte[4], (byte) 0));
    }

    @Test
    public void atTags() {
        byte[] key = {1, 2, 3, 4, 5, 6, 7, 8};
        // The card's key is set to the same 8 bytes the test presents.
        card.atKey = key.clone();
        assertEquals(0, t6.fw_check_at(h, (byte) 1, key));
        assertEquals(Card.AUTH_ERR, t6.fw_check_at(h, (byte) 1, new byte[8]));
        byte[] data = {11, 12, 13, 14, 15, 16, 17, 18}, back = new byte[8];
        assertEquals(0, t6.fw_write_at(h, (byte) 1, data));
        assertEquals(0, t6.fw_read_at(h, (byte) 1, key, back));
        assertArrayEquals(data, back);
        assertEquals(0, t6.fw_count_at(h, (byte) 1, key));
        // The card records one count call.
        assertEquals(1, card.atCount);
        assertEquals(0, t6.fw_lock_at(h, (byte) 1, key));
        assertEquals(Card.LOCKED, t6.fw_write_at(h, (byte) 1, data));
        assertEquals(0, t6.fw_halt_at(h, (byte) 1, key));
        byte[] ret = new byte[32];
        int[] retLen = new int[1];
        // A raw 10-byte frame through the tag command link; ret[2] holds 11, the first byte
        // written above.
        assertEquals(0, t6.fw_CommandLink_at(h, new byte[] {0x04, 1, 0, 0, 0, 0, 0, 0, 0, 0}, 10, ret, retLen));
        assertEquals(10, retLen[0]);
        assertEquals(11, ret[2]);
    }

    @Test
    public void lcdAndKeypad() {
        assertEquals(0, t6.fw_lcd_dispstr(h, "Hello 世界\0".toCharArray()));
        // The trailing \0 ends the text, and the two non-ASCII characters still reach the
        // simulator intact.
        assertEquals("Hello 世界", reader.lcd[0]);
        assertEquals(0, t6.fw_lcd_dispclear(h));
        assertEquals("", reader.lcd[0]);
        // These four key codes come back from fw_PassGet as 1, 2, 3 and a carriage return.
        reader.keys = new byte[] {0x4F, 0x4E, 0x4D, 0x4C};
        char[] len = new char[1], pin = new char[8];
        assertEquals(0, t6.fw_PassIn(h, (short) 1));
        assertEquals(0, t6.fw_PassGet(h, len, pin));
        assertEquals("123\r", new String(pin, 0, len[0]));
        assertEquals(0, t6.fw_PassCancel(h));
        assertEquals(0, t6.fw_CheckKeyValue(h, len, pin));
        // After fw_PassCancel, fw_CheckKeyValue still reports 4 values.
        assertEquals(4, len[0]);
    }
}
