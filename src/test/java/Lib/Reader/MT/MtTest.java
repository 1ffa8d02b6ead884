/*
 * Runs Function and FunctionV2 against a simulated MtReader reached through a Bluetooth address.
 * Each call is checked by its return code and by what the simulator records: antenna, readerMode
 * and card blocks. function() and functionV2() register the simulator under MAC, open a session,
 * and expect 1, or -1 when the simulator answers wrongly. Every later call uses handle 1. The card
 * field is new for each test and is shared by the simulator and the assertions.
 */
package Lib.Reader.MT;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sim.Card;
import sim.MtReader;

/** The MT readers, Function (protocol_rf_ab) and FunctionV2 (protocol_rf_abV2), over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class MtTest {

    /**
     * Each test registers the simulator under this address, and lc_init_ex receives the same chars
     * together with their length.
     */
    static final String MAC = "00:11:22:33:44:55";
    Card card = new Card();
    Activity act = Robolectric.buildActivity(Activity.class).create().get();

    static byte[] ff() {
        byte[] k = new byte[6];
        Arrays.fill(k, (byte) 0xff);
        return k;
    }

    /**
     * attach runs first so the simulator is registered when lc_init_ex connects. The expected
     * result follows reader.wrongAnswer, so both outcomes are asserted here.
     */
    Function function(MtReader reader) throws Exception {
        reader.attach(MAC);
        Function f = new Function(act, null);
        assertEquals(reader.wrongAnswer ? -1 : 1, f.lc_init_ex(3, MAC.toCharArray(), MAC.length()));
        return f;
    }

    FunctionV2 functionV2(MtReader reader) throws Exception {
        reader.attach(MAC);
        FunctionV2 f = new FunctionV2(act, null);
        assertEquals(reader.wrongAnswer ? -1 : 1, f.lc_init_ex(3, MAC.toCharArray(), MAC.length()));
        return f;
    }

    @Test
    public void connectAndRefuseAWrongReader() throws Exception {
        // The second constructor argument is false for the Function simulator and true for the V2
        // one. The helpers assert the -1 themselves, so this test needs no further asserts.
        MtReader wrong = new MtReader(card, false);
        wrong.wrongAnswer = true;
        function(wrong);
        MtReader wrongV2 = new MtReader(card, true);
        wrongV2.wrongAnswer = true;
        functionV2(wrongV2);
    }

    @Test
    public void functionReaderCardsAndFlash() throws Exception {
        MtReader reader = new MtReader(card, false);
        Function f = function(reader);
        char[] ver = new char[32];
        assertEquals(0, f.lc_getver(1, ver));
        assertEquals(reader.version, new String(ver, 0, reader.version.length()));
        assertEquals(0, f.lc_beep(1, 10));
        assertEquals(0, f.lc_setANT(1, (byte) 1));
        assertEquals(0, f.lc_setReaderMode(1, (byte) 2));
        assertEquals(2, reader.readerMode);
        // The setters must reach the simulator, which records the antenna and the mode.
        assertEquals(1, reader.antenna);

        int[] atqa = new int[1];
        long[] snr = new long[1];
        byte[] sak = new byte[1];
        assertEquals(0, f.lc_request(1, (byte) 1, atqa));
        assertEquals(4, atqa[0]);
        assertEquals(0, f.lc_anticoll(1, (byte) 0, snr));
        // The card UID 11 22 33 44 is packed with its first byte lowest, which gives 0x44332211.
        assertEquals(0x44332211L, snr[0]);
        assertEquals(0, f.lc_select(1, snr[0], sak));
        assertEquals(8, sak[0]);
        char[] str = new char[8];
        assertEquals(0, f.lc_card_str(1, (byte) 1, str));
        // The string form keeps card order as hex: "11223344".
        assertEquals("11223344", new String(str));

        byte[] block = "MT reader block!".getBytes(), back = new byte[16];
        assertEquals(0, f.lc_authenticate(1, (byte) 0x60, (byte) 4, ff()));
        assertEquals(0, f.lc_mfWrite(1, (byte) 4, block));
        assertEquals(0, f.lc_mfRead(1, (byte) 4, back));
        assertArrayEquals(block, back);
        // Unlike ComPro, the convenient calls here take a key type and an absolute block, 9.
        assertEquals(0, f.lc_write_convenient(1, (byte) 0x60, (byte) 9, ff(), block));
        assertEquals(0, f.lc_read_convenient(1, (byte) 0x60, (byte) 9, ff(), back));
        assertArrayEquals(block, back);
        int[] val = new int[1];
        assertEquals(0, f.lc_initval(1, (byte) 10, 500));
        assertEquals(0, f.lc_increment(1, (byte) 10, 0xAA));
        assertEquals(0, f.lc_decrement(1, (byte) 10, 70));
        assertEquals(0, f.lc_readval(1, (byte) 10, val));
        // Worked value: 500 + 0xAA - 70 = 500 + 170 - 70 = 600.
        assertEquals(500 + 0xAA - 70, val[0]);
        // A full 16-byte trailer: key A is 1..6, then access bytes ff 07 80 69, then key B of six
        // 0xff bytes.
        byte[] trailer = {1, 2, 3, 4, 5, 6, (byte) 0xff, 0x07, (byte) 0x80, 0x69, -1, -1, -1, -1, -1, -1};
        // The 2 picks the sector that holds block 9 (sector 2, blocks 8 to 11); afterwards block 9
        // refuses the 0xff key.
        assertEquals(0, f.lc_updateKey(1, (byte) 0x60, (byte) 2, ff(), trailer));
        assertEquals(Card.AUTH_ERR, f.lc_read_convenient(1, (byte) 0x60, (byte) 9, ff(), back));
        // The card is selected again after the failed authentication, then key {1..6} succeeds.
        assertEquals(0, f.lc_card(1, (byte) 1, snr));
        assertEquals(0, f.lc_read_convenient(1, (byte) 0x60, (byte) 9, new byte[] {1, 2, 3, 4, 5, 6}, back));
        assertEquals(0, f.lc_halt(1));
        // After lc_halt, a mode-0 request finds no card.
        assertEquals(Card.NO_CARD, f.lc_request(1, (byte) 0, atqa));

        byte[] data = {10, 20, 30, 40, (byte) 0xAA, 60}, got = new byte[6];
        assertEquals(0, f.lc_swr_flash(1, 8, 6, data));
        assertEquals(0, f.lc_srd_flash(1, 8, 6, got));
        assertArrayEquals(data, got);

        // Pushes data the reader sends on its own; n[0] gives its length, which cuts auto before
        // comparing.
        reader.report(new byte[] {0x11, 0x22, 0x33});
        byte[] auto = new byte[16];
        int[] n = new int[1];
        assertEquals(0, f.lc_getAutoReturnedData(1, auto, n));
        assertArrayEquals(new byte[] {0x11, 0x22, 0x33}, Arrays.copyOf(auto, n[0]));
        assertEquals(0, f.lc_exit(1));
    }

    @Test
    public void functionNtag() throws Exception {
        // Set before connecting so the card answers as an Ultralight-type tag.
        card.ultralight = true;
        Function f = function(new MtReader(card, false));
        assertEquals(0, f.lc_card(1, (byte) 1, new long[1]));
        // The page is padded to 16 bytes with zeros, and only its first four bytes are compared
        // after reading.
        byte[] page = Arrays.copyOf(new byte[] {7, 8, 9, 10}, 16), back = new byte[16];
        assertEquals(0, f.lc_write_NTag(1, (byte) 5, page));
        assertEquals(0, f.lc_read_NTag(1, (byte) 5, back));
        assertArrayEquals(new byte[] {7, 8, 9, 10}, Arrays.copyOf(back, 4));
    }

    @Test
    public void functionV2ReaderCardsAndFlash() throws Exception {
        MtReader reader = new MtReader(card, true);
        FunctionV2 f = functionV2(reader);
        char[] ver = new char[32];
        assertEquals(0, f.lc_getver(1, ver));
        assertEquals(reader.version, new String(ver, 0, reader.version.length()));
        assertEquals(0, f.lc_beep(1, 10));
        assertEquals(0, f.lc_setANT(1, (byte) 3));
        assertEquals(0, f.lc_setReaderMode(1, (byte) 5));
        assertEquals(3, reader.antenna);
        assertEquals(5, reader.readerMode);

        int[] atqa = new int[1];
        assertEquals(0, f.lc_request(1, (byte) 1, atqa));
        assertEquals(4, atqa[0]);
        char[] str = new char[8];
        assertEquals(0, f.lc_card_str(1, (byte) 1, str));
        assertEquals("11223344", new String(str));

        byte[] block = "V2 reader block.".getBytes(), back = new byte[16];
        assertEquals(0, f.lc_authenticate(1, (byte) 0x60, (byte) 4, ff()));
        assertEquals(0, f.lc_mfWrite(1, (byte) 4, block));
        assertEquals(0, f.lc_mfRead(1, (byte) 4, back));
        assertArrayEquals(block, back);
        // (byte) 130 is -126 as a Java byte, so FunctionV2 must treat the block number as unsigned
        // to reach block 130, which card.blocks[143] confirms below.
        assertEquals(0, f.lc_write_convenient(1, (byte) 0x60, (byte) 130, ff(), block));
        assertEquals(0, f.lc_read_convenient(1, (byte) 0x60, (byte) 130, ff(), back));
        assertArrayEquals(block, back);
        int[] val = new int[1];
        // Authenticates block 5 before the value operations on that same block.
        assertEquals(0, f.lc_authenticate(1, (byte) 0x60, (byte) 5, ff()));
        assertEquals(0, f.lc_initval(1, (byte) 5, 100));
        assertEquals(0, f.lc_increment(1, (byte) 5, 11));
        assertEquals(0, f.lc_decrement(1, (byte) 5, 1));
        assertEquals(0, f.lc_readval(1, (byte) 5, val));
        // Worked value: 100 + 11 - 1 = 110.
        assertEquals(110, val[0]);
        byte[] trailer = {1, 2, 3, 4, 5, 6, (byte) 0xff, 0x07, (byte) 0x80, 0x69, -1, -1, -1, -1, -1, -1};
        // block 130 lies in sector 32, whose trailer is block 143
        assertEquals(0, f.lc_updateKey(1, (byte) 0x60, (byte) 130, ff(), trailer));
        assertArrayEquals(trailer, card.blocks[143]);
        // The card is selected again before each authentication: after the key change, after the
        // refused 0xff key, and after the successful new-key login.
        assertEquals(0, f.lc_card(1, (byte) 1, new long[1]));
        assertEquals(Card.AUTH_ERR, f.lc_authenticate(1, (byte) 0x60, (byte) 130, ff()));
        assertEquals(0, f.lc_card(1, (byte) 1, new long[1]));
        assertEquals(0, f.lc_authenticate(1, (byte) 0x60, (byte) 130, new byte[] {1, 2, 3, 4, 5, 6}));
        assertEquals(0, f.lc_card(1, (byte) 1, new long[1]));
        assertEquals(0, f.lc_read_convenient(1, (byte) 0x60, (byte) 130, new byte[] {1, 2, 3, 4, 5, 6}, back));
        assertEquals(0, f.lc_halt(1));

        byte[] data = {1, (byte) 0xAA, 3}, got = new byte[3];
        // Round-trips three bytes at flash offset 0x20 (32).
        assertEquals(0, f.lc_swr_flash(1, 0x20, 3, data));
        assertEquals(0, f.lc_srd_flash(1, 0x20, 3, got));
        assertArrayEquals(data, got);

        reader.report(new byte[] {0x44, 0x55});
        byte[] auto = new byte[16];
        int[] n = new int[1];
        // The reported bytes come back with their length in n[0].
        assertEquals(0, f.lc_getAutoReturnedData(1, auto, n));
        assertArrayEquals(new byte[] {0x44, 0x55}, Arrays.copyOf(auto, n[0]));
        assertEquals(0, f.lc_exit(1));
    }
}
