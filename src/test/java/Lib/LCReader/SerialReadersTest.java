/*
 * Drives function_T6 and function_C1 end to end over a serial device path that SerialReader
 * provides, with a simulated reader holding a shared Card on the other end. Each test opens the
 * port and gets a handle. It then runs version, beep, memory and card commands, and checks both
 * the return codes and the state the simulator recorded. Finally it closes the handle, shows that
 * later calls on it fail, and shows that a path with no device is refused. Robolectric supplies
 * the Android Context, and ShadowRealSleepClock is installed as a shadow.
 */
package Lib.LCReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import FWPubLib.pl_javacall;
import Lib.LCReader.C1.function_C1;
import Lib.LCReader.C1.protocol_C1;
import Lib.LCReader.T6.function_T6;
import Lib.LCReader.T6.protocol_T6;
import sim.C1Reader;
import sim.Card;
import sim.SerialReader;
import sim.ShadowRealSleepClock;
import sim.T6Reader;

/** The T6 and C1 readers on a serial port: a pty pair made by socat, the simulated reader on its far end. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRealSleepClock.class)
public class SerialReadersTest {

    /**
     * Robolectric's application context, which both driver classes take in their constructors.
     */
    Context ctx = RuntimeEnvironment.getApplication();
    /**
     * One card shared by the simulated readers; c1OverSerial sets its contact ATR directly before
     * resetting it.
     */
    Card card = new Card();

    @Test
    public void t6OverSerial() throws Exception {
        T6Reader reader = new T6Reader(card);
        // try-with-resources closes the port pair when the test ends, even after a failed
        // assertion.
        try (SerialReader port = SerialReader.t6(reader)) {
            function_T6 t6 = new function_T6(ctx);
            // With 0 as the first argument and a device path, fw_init_ex opens the serial port and
            // returns the handle that later calls pass, 0 here; a path that cannot be opened gives
            // -1 instead.
            int h = t6.fw_init_ex(0, port.path(), 115200);
            assertEquals(0, h);
            char[] ver = new char[32];
            assertEquals(0, t6.fw_getver(h, ver));
            // The buffer holds 32 chars, so only the leading part as long as the simulator's
            // version string is compared.
            assertEquals(reader.version, new String(ver, 0, reader.version.length()));
            assertEquals(0, t6.fw_beep(h, 10));
            assertEquals(1, reader.beeps);
            // Repeats 0x10 and mixes values at and above 0x80 with 0xFF, so the round trip shows
            // these byte values cross the serial link unchanged.
            char[] data = {0x10, 0x90, 0xFF, 0x02, 0x03, 0x7F, 0x80, 0x10, 0x10, 0x55};
            char[] back = new char[10];
            assertEquals(0, t6.fw_swr_eeprom(h, 32, data.length, data));
            assertEquals(0, t6.fw_srd_eeprom(h, 32, back.length, back));
            assertArrayEquals(data, back);
            int[] snr = new int[1];
            assertEquals(0, t6.fw_card(h, (short) 1, snr));
            // The serial packs the card's UID bytes 11 22 33 44 with the first byte lowest, giving
            // 0x44332211.
            assertEquals(0x44332211, snr[0]);
            assertEquals(0, t6.fw_load_key(h, (short) 0, (short) 1, new char[] {0xff, 0xff, 0xff, 0xff, 0xff, 0xff}));
            // Authentication uses the key that fw_load_key stored in the reader for the same mode
            // 0 and sector 1, not a key passed in this call.
            assertEquals(0, t6.fw_authentication(h, (short) 0, (short) 1));
            // Sixteen chars, one full block: two values above 0x7F, the text, then 0x10 and 0x99.
            char[] block = "\u00f0\u00e1serial block\u0010\u0099".toCharArray(), got = new char[16];
            assertEquals(0, t6.fw_write(h, (short) 5, block));
            assertEquals(0, t6.fw_read(h, (short) 5, got));
            assertArrayEquals(block, got);
            t6.fw_exit(h);
            // a closed port fails the exchange
            assertEquals(protocol_T6.ERR_TRANS, t6.fw_getver(h, ver));
            assertEquals(-1, t6.fw_init_ex(0, "/dev/no-such-port".toCharArray(), 115200));
        }
    }

    @Test
    public void c1OverSerial() throws Exception {
        C1Reader reader = new C1Reader(card);
        try (SerialReader port = SerialReader.c1(reader)) {
            function_C1 c1 = new function_C1(ctx);
            int h = c1.IC_InitPort_Ex(0, port.path(), 115200);
            assertEquals(0, h);
            // Sized exactly to the version, so new String(ver) compares the whole reply with no
            // trailing chars.
            char[] ver = new char[reader.version.length()];
            assertEquals(0, c1.IC_ReadVer(h, ver));
            assertEquals(reader.version, new String(ver));
            assertEquals(0, c1.IC_DevBeep(h, 300));
            // The simulator records the beep duration it received: 300 sent, 300 stored.
            assertEquals(300, reader.beepTime);
            // Set on the card before the reset; two of its four bytes exceed 0x7F.
            card.cpu.atr = new byte[] {0x3B, (byte) 0x8E, 0x11, (byte) 0xF0};
            char[] len = new char[1], atr = new char[32];
            assertEquals(0, c1.IC_CpuReset(h, len, atr));
            // len[0] holds the ATR length, 4, so only those chars of the 32-char buffer are
            // compared.
            assertArrayEquals(new char[] {0x3B, 0x8E, 0x11, 0xF0}, Arrays.copyOf(atr, len[0]));
            int[] rlen = new int[1];
            char[] resp = new char[300];
            assertEquals(0, c1.IC_CpuApdu(h, 5, new char[] {0x00, 0x84, 0x00, 0x00, 0x08}, rlen, resp));
            // Eight requested bytes plus two status bytes make rlen 10, which puts the first
            // status byte at index 8.
            assertEquals(10, rlen[0]);
            assertEquals(0x90, resp[8] & 0xff);
            // a 146-byte reply with bytes over 0x7F, then a further command on the same port
            char[] create = {0x80, 0xE0, 0x00, 0x05, 0x07, 0x28, 0x00, 0x90, 0xF0, 0xF0, 0xFF, 0x80};
            assertEquals(0, c1.IC_CpuApdu(h, create.length, create, rlen, resp));
            assertEquals(0, c1.IC_CpuApdu(h, 7, new char[] {0x00, 0xA4, 0x00, 0x00, 0x02, 0x00, 0x05}, rlen, resp));
            // 149 chars: a five-char header, zero except the 0xD6 instruction and the length 144
            // at index 4, then 144 data values.
            char[] update = new char[5 + 144];
            update[1] = 0xD6;
            update[4] = 144;
            for (int i = 0; i < 144; i++)
                update[5 + i] = (char) (0x70 + i);
            assertEquals(0, c1.IC_CpuApdu(h, update.length, update, rlen, resp));
            assertEquals(0, c1.IC_CpuApdu(h, 5, new char[] {0x00, 0xB0, 0x00, 0x00, 144}, rlen, resp));
            // 144 data bytes plus the two status bytes.
            assertEquals(146, rlen[0]);
            assertArrayEquals(Arrays.copyOfRange(update, 5, 149), Arrays.copyOf(resp, 144));
            // A plain command after the long exchanges confirms the link is still in step.
            assertEquals(0, c1.IC_ReadVer(h, ver));
            assertEquals(reader.version, new String(ver));
            // random and handshake: the reader enciphers the random it received
            char[] r1 = new char[8], r2 = new char[8], enc = new char[8], expect = new char[16];
            assertEquals(0, c1.IC_GetRand(h, 8, r1));
            assertEquals(0, c1.IC_GetRand(h, 8, r2));
            assertNotEquals(new String(r1), new String(r2));
            assertEquals(0, c1.IC_HandShake(h, 8, r1, enc, new char[8]));
            // Computes the expected cipher locally with the key 1..8 over r1; the output array is
            // 16 chars, but only its first 8 are compared with the reader's reply.
            pl_javacall.ic_encrypt(new char[] {1, 2, 3, 4, 5, 6, 7, 8}, r1, (short) 8, expect);
            assertArrayEquals(Arrays.copyOf(expect, 8), enc);
            c1.IC_ExitComm(h);
            // a closed port fails the exchange
            assertEquals(protocol_C1.ERR_TRANS, c1.IC_ReadVer(h, ver));
            // A bad path gives ERR_HANDLE here, where function_T6 gives -1.
            assertEquals(protocol_C1.ERR_HANDLE, c1.IC_InitPort_Ex(0, "/dev/no-such-port".toCharArray(), 115200));
        }
    }
}
