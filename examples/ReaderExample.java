/*
 * Runs one session against a simulated T6 reader under Robolectric and prints each call's return
 * code next to any data it filled in. The simulated reader is bound to the application context
 * first, and the driver is then opened on it. Every later call reuses the handle from fw_init_ex,
 * and fw_exit closes the session at the end.
 */
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import Lib.LCReader.T6.function_T6;
import sim.Card;
import sim.ShadowUsbConnection;
import sim.T6Reader;

/**
 * The library's example: opens a T6 reader over USB (the simulated reader of stubs/test/java),
 * reads the card's UID, authenticates sector 1, writes block 4 and reads it back.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // The simulated reader is attached before function_T6 is created and opened.
        ShadowUsbConnection.attach(context, new T6Reader(new Card()));

        function_T6 reader = new function_T6(context);
        reader.SetTransPara(32, 0x471, 0xA112);
        // Port type 2 is the one the printout labels USB.
        int handle = reader.fw_init_ex(2, new char[0], 0);
        System.out.println("fw_init_ex(USB) -> handle " + handle);

        char[] ver = new char[32];
        System.out.println("fw_getver -> " + reader.fw_getver(handle, ver) + "  " + new String(ver).trim());

        char[] uid = new char[8];
        System.out.println("fw_card_str -> " + reader.fw_card_str(handle, (short) 1, uid) + "  UID " + new String(uid));

        char[] key = {0xff, 0xff, 0xff, 0xff, 0xff, 0xff};
        System.out.println("fw_authentication_pass(sector 1, key A) -> "
                + reader.fw_authentication_pass(handle, (short) 0, (short) 1, key));

        // Thirty-two hex digits make sixteen bytes, and back is sized the same for the hex read.
        char[] block = "00112233445566778899AABBCCDDEEFF".toCharArray();
        System.out.println("fw_write_hex(block 4) -> " + reader.fw_write_hex(handle, (short) 4, block));

        char[] back = new char[32];
        System.out.println("fw_read_hex(block 4) -> " + reader.fw_read_hex(handle, (short) 4, back) + "  " + new String(back));

        reader.fw_exit(handle);
        System.out.println("fw_exit");
    }
}
