/*
 * Checks the hex converters of both reader drivers in both directions. Each test also checks that
 * an invalid digit makes the parse return 0. The two drivers differ: function_T6.hex_a fills the
 * output in place, while Function_comPro.hex_asc returns 1 and its asc_hex returns the byte count.
 */
package Lib.General;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import Lib.LCReader.T6.function_T6;
import Lib.LCReader.comPro.Function_comPro;

@RunWith(RobolectricTestRunner.class)
public class ConvertTest {

    @Test
    public void t6HexRoundTripAndBadDigit() {
        function_T6 t6 = new function_T6(RuntimeEnvironment.getApplication());
        char[] bin = {0x00, 0x7f, 0x80, 0xff};
        char[] hex = new char[8];
        t6.hex_a(hex, bin, 8);
        assertEquals("007F80FF", new String(hex));
        char[] back = new char[4];
        // Mixed-case input "7f" and "FF" parses to the same bytes, and the result is the number of
        // bytes produced.
        assertEquals(4, t6.a_hex(back, "007f80FF".toCharArray(), 4));
        assertArrayEquals(bin, back);
        // The 'G' in the first pair makes the whole parse return 0.
        assertEquals(0, t6.a_hex(back, "00G1".toCharArray(), 2));
    }

    @Test
    public void comProHexRoundTripAndBadDigit() {
        Activity act = Robolectric.buildActivity(Activity.class).create().get();
        Function_comPro pro = new Function_comPro(act, null);
        char[] hex = new char[6];
        assertEquals(1, pro.hex_asc(new char[] {0x12, 0xab, 0x0c}, hex, 3));
        assertEquals("12AB0C", new String(hex));
        char[] bin = new char[3];
        assertEquals(3, pro.asc_hex("12ab0c".toCharArray(), bin, 3));
        assertArrayEquals(new char[] {0x12, 0xab, 0x0c}, bin);
        assertEquals(0, pro.asc_hex("1x".toCharArray(), bin, 1));
    }
}
