/*
 * Pins the exact bytes genSendBuf writes for one COMPRO_M1READ command with a two-byte payload, so
 * any change to the header, the payload position or the trailing checksum fails here.
 */
package Lib.LCReader.comPro;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolFrameTest {

    @Test
    public void requestFrameLayout() {
        protocol p = new protocol(Robolectric.buildActivity(Activity.class).create().get(), null);
        protocol.PROTOCOL_CMM cmd = new protocol.PROTOCOL_CMM();
        cmd.CMD = protocol.COMPRO_M1READ;
        cmd.DATALEN = 2;
        cmd.pData = new byte[] {0x04, (byte) 0x9c};
        byte[] out = new byte[32];
        int[] len = new int[1];
        p.genSendBuf(cmd, out, len);
        byte[] expect = {(byte) 0xaa, 0x00, 0x00, 0x06, 0x00, 0x00, 0x10, 0x02, 0x04, (byte) 0x9c, 0};
        // The last byte is the XOR of bytes 1 to 9, leaving out the leading 0xaa; here it comes to
        // 0x8c.
        for (int i = 1; i < 10; i++)
            expect[10] ^= expect[i];
        byte[] got = new byte[len[0]];
        System.arraycopy(out, 0, got, 0, len[0]);
        assertArrayEquals(expect, got);
    }
}
