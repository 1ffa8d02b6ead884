/*
 * Runs the function_C1 driver over USB against a simulated C1 reader and card. The tests change
 * fields on the simulated objects (field presence, memory type and size, raw replies) and check
 * the driver's results against them. Each test gets a new card and reader, attached in open before
 * the driver is created, and closed in close with the same handle. apdu and chars are small
 * helpers shared by the CPU card tests. hncosFileSystem goes through HNCOS commands sent by the
 * driver and checks the card's returned status codes directly.
 */
package Lib.LCReader.C1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import FWPubLib.pl_javacall;
import Lib.HNCOS.HNCOS;
import sim.C1Reader;
import sim.Card;
import sim.ShadowUsbConnection;

@RunWith(RobolectricTestRunner.class)
public class C1UsbTest {

    /**
     * Fields start fresh for every test, because JUnit makes a new instance for each test method.
     */
    Card card = new Card();
    C1Reader reader = new C1Reader(card);
    function_C1 c1;
    int h;

    @Before
    public void open() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The reader is attached before function_C1 is created, and the open test requires handle
        // 1 from the USB open.
        ShadowUsbConnection.attach(ctx, reader);
        c1 = new function_C1(ctx);
        c1.SetTransPara(32, 0x471, 0xA112);
        h = c1.IC_InitPort_Ex(2, new char[0], 0);
        assertEquals(1, h);
    }

    @After
    public void close() {
        c1.IC_ExitComm(h);
    }

    /**
     * Turns ints into a char array, since the driver takes bytes as chars; for example,
     * chars(0x90, 0x00) is the status pair expected after an update.
     */
    static char[] chars(int... v) {
        char[] c = new char[v.length];
        for (int i = 0; i < v.length; i++)
            c[i] = (char) v[i];
        return c;
    }

    @Test
    public void sessionAndBasics() {
        // The buffer is sized to the simulated version string, so the comparison covers the whole
        // reply.
        char[] ver = new char[reader.version.length()];
        assertEquals(0, c1.IC_ReadVer(h, ver));
        assertEquals(reader.version, new String(ver));
        assertEquals(0, c1.IC_DevBeep(h, 10));
        assertEquals(1, reader.beeps);
        // IC_Status reports 0 while the card is in the field and 1 after inField is cleared.
        assertEquals(0, c1.IC_Status(h));
        card.inField = false;
        assertEquals(1, c1.IC_Status(h));
        assertEquals(0, c1.IC_SetCardSeat(h, 1));
    }

    @Test
    public void randomAndHandshake() {
        char[] r1 = new char[8], r2 = new char[8];
        assertEquals(0, c1.IC_GetRand(h, 8, r1));
        assertEquals(0, c1.IC_GetRand(h, 8, r2));
        // Two requests in a row must give different random values.
        assertNotEquals(new String(r1), new String(r2));
        char[] enc = new char[8], expect = new char[16];
        assertEquals(0, c1.IC_HandShake(h, 8, r1, enc, new char[8]));
        // The expected value comes from encrypting r1 with ic_encrypt under key bytes 1 to 8, and
        // only its first 8 chars are compared with the reader's reply.
        pl_javacall.ic_encrypt(chars(1, 2, 3, 4, 5, 6, 7, 8), r1, (short) 8, expect);
        assertArrayEquals(Arrays.copyOf(expect, 8), enc);
    }

    @Test
    public void pbocPan() {
        char[] pan = new char[32];
        assertEquals(0, c1.IC_GetPBOC_PAN(h, 19, pan));
        // Only the first 19 chars are compared, because that is the requested length; the rest of
        // the 32-char buffer is ignored.
        assertEquals(card.pan, new String(pan, 0, 19));
    }

    /**
     * Sends one APDU, requires return code 0, and trims the reply to the length the driver
     * reports.
     */
    char[] apdu(char[] cmd) {
        int[] len = new int[1];
        char[] resp = new char[300];
        assertEquals(0, c1.IC_CpuApdu(h, cmd.length, cmd, len, resp));
        return Arrays.copyOf(resp, len[0]);
    }

    @Test
    public void contactCpuCard() {
        char[] len = new char[1], atr = new char[32];
        assertEquals(0, c1.IC_CpuReset(h, len, atr));
        // The reported ATR length must match the card's ATR exactly.
        assertEquals(card.cpu.atr.length, len[0]);
        // A challenge request for 8 bytes comes back as 10, because the reply includes the 2
        // status bytes.
        assertEquals(10, apdu(chars(0x00, 0x84, 0x00, 0x00, 0x08)).length);
        // These two APDUs set the file up for the update loop, and their replies are not checked.
        apdu(chars(0x80, 0xE0, 0x00, 0x05, 0x07, 0x28, 0x00, 0x80, 0xF0, 0xF0, 0xFF, 0x80));
        apdu(chars(0x00, 0xA4, 0x00, 0x00, 0x02, 0x00, 0x05));
        // 53- and 84-byte APDUs make 63- and 94-byte frames: the rest after a packet is 31 and 62
        for (int n : new int[] {48, 79}) {
            char[] update = new char[5 + n];
            // The header is 00 D6 00 00 Lc, so it writes at offset 0, and byte i of the data is n
            // + i, so each run writes different content.
            update[1] = 0xD6;
            update[4] = (char) n;
            for (int i = 0; i < n; i++)
                update[5 + i] = (char) (n + i);
            assertArrayEquals(chars(0x90, 0x00), apdu(update));
            char[] read = apdu(chars(0x00, 0xB0, 0x00, 0x00, n));
            // Only the first n bytes of the read are compared, because the reply also carries
            // status bytes after the data.
            assertArrayEquals(Arrays.copyOfRange(update, 5, 5 + n), Arrays.copyOf(read, n));
        }
    }

    @Test
    public void memory24Cxx() {
        // memType chooses what kind of memory the simulated card acts as, and IC_Choose_24Cxx must
        // accept it.
        card.memType = 24;
        assertEquals(0, c1.IC_Choose_24Cxx(h));
        char[] data = "24Cxx memory".toCharArray(), back = new char[data.length];
        assertEquals(0, c1.IC_Write(h, 0x100, data.length, data));
        assertEquals(0, c1.IC_Read(h, 0x100, back.length, back));
        assertArrayEquals(data, back);
        // The size check gives 7 with the card's default memSize and 2 after memSize is set to
        // 256.
        assertEquals(7, c1.IC_Check_24Cxx(h));
        card.memSize = 256;
        assertEquals(2, c1.IC_Check_24Cxx(h));
    }

    @Test
    public void sle4442And4428() {
        assertEquals(0, c1.IC_Choose_4442(h));
        // A wrong password is rejected with ERR_S3HT_EXECMD and leaves the error counter at 2.
        // After a correct check the counter reads one higher.
        assertEquals(protocol_C1.ERR_S3HT_EXECMD, c1.IC_CheckPass_SLE4442(h, chars(1, 2, 3)));
        assertEquals(2, c1.IC_ReadCount_SLE4442(h));
        assertEquals(0, c1.IC_CheckPass_SLE4442(h, chars(0xff, 0xff, 0xff)));
        char[] data = chars(0x11, 0x22, 0x33), back = new char[3];
        assertEquals(0, c1.IC_Write(h, 0x40, 3, data));
        assertEquals(0, c1.IC_Read(h, 0x40, 3, back));
        assertArrayEquals(data, back);
        // After ChangePass, the new password must pass CheckPass, and that success raises the
        // counter to 3.
        assertEquals(0, c1.IC_ChangePass_SLE4442(h, chars(7, 7, 7)));
        assertEquals(0, c1.IC_CheckPass_SLE4442(h, chars(7, 7, 7)));
        assertEquals(3, c1.IC_ReadCount_SLE4442(h));

        card.memType = 4428;
        assertEquals(0, c1.IC_Choose_4428(h));
        // The 4428 follows the same pattern with two-byte passwords: 7 after a wrong check, 8
        // after a correct one.
        assertEquals(protocol_C1.ERR_S3HT_EXECMD, c1.IC_CheckPass_SLE4428(h, chars(1, 2)));
        assertEquals(7, c1.IC_ReadCount_SLE4428(h));
        assertEquals(0, c1.IC_CheckPass_SLE4428(h, chars(7, 7)));
        assertEquals(0, c1.IC_ChangePass_SLE4428(h, chars(4, 4)));
        assertEquals(0, c1.IC_CheckPass_SLE4428(h, chars(4, 4)));
        assertEquals(8, c1.IC_ReadCount_SLE4428(h));
    }

    @Test
    public void tooLongReplyIsALengthError() {
        // This builds a 32-byte raw reply whose byte 5 is 40, and the driver must reject it with
        // ERR_S3HT_LEN.
        byte[] p = new byte[32];
        p[0] = p[1] = 0x02;
        p[5] = 40;
        reader.rawReply = p;
        assertEquals(protocol_C1.ERR_S3HT_LEN, c1.IC_ReadVer(h, new char[64]));
        // The same reply is assigned again before the second call, so IC_Status also meets the
        // malformed reply.
        reader.rawReply = p;
        assertEquals(protocol_C1.ERR_S3HT_LEN, c1.IC_Status(h));
    }

    @Test
    public void hncosFileSystem() {
        // This switches the simulated CPU card to HNCOS behaviour before the reset that the file
        // commands need.
        card.cpu.hncos = true;
        HNCOS cos = new HNCOS(HNCOS.DEVTYPE_S3, c1);
        assertEquals(0, c1.IC_CpuReset(h, new char[1], new char[32]));
        String ext = "00112233445566778899AABBCCDDEEFF", line = "0F1E2D3C4B5A69788796A5B4C3D2E1F0";
        // This builds an MF with two keys and, under it, DF 1001 holding a key and EF 0005. The MF
        // and the DF are each closed with their End call before they are used.
        assertEquals(0, cos.FWCosCreateMF(h, "315041592E5359532E4444463031".toCharArray(), 28));
        assertEquals(0, cos.FWCosWriteKEY(h, "01".toCharArray(), ext.toCharArray(), 32, 0, null));
        assertEquals(0, cos.FWCosWriteKEY(h, "0B".toCharArray(), "123456".toCharArray(), 6, 0, null));
        assertEquals(0, cos.FWCosCreateEndMF(h));
        assertEquals(0, cos.FWCosCreateDF(h, "1001".toCharArray(), "A00000000386980701".toCharArray(), 18));
        assertEquals(0, cos.FWCosWriteKEY(h, "02".toCharArray(), line.toCharArray(), 32, 0, null));
        assertEquals(0, cos.FWCosCreateEF(h, "0005".toCharArray(), "01".toCharArray(), "0020".toCharArray(), 0, 0));
        assertEquals(0, cos.FWCosCreateEndDF(h, "1001".toCharArray()));

        assertEquals(0, cos.FWCosSelectFile(h, "00".toCharArray(), "3F00".toCharArray()));
        char[] rnd = new char[8];
        assertEquals(0, cos.FWCosGetChallenge(h, (char) 4, rnd, new int[1]));
        assertEquals(0, cos.FWCosExternalAuthentication(h, ext.toCharArray(), 32));
        // A wrong external key returns 0x63C2 instead of 0, and a wrong PIN in FWCosVerify returns
        // the same code.
        assertEquals(0x63C2, cos.FWCosExternalAuthentication(h, line.toCharArray(), 32));
        assertEquals(0, cos.FWCosVerify(h, "123456".toCharArray(), 6));
        assertEquals(0x63C2, cos.FWCosVerify(h, "654321".toCharArray(), 6));
        char[] serial = new char[16];
        assertEquals(0, cos.FWCosGetData(h, "01".toCharArray(), serial));
        assertEquals("0102030405060708", new String(serial));

        assertEquals(0, cos.FWCosSelectFile(h, "00".toCharArray(), "1001".toCharArray()));
        char[] out = new char[16];
        assertEquals(0, cos.FWCosUpdateBinary(h, "05".toCharArray(), "00".toCharArray(), "CAFEBABE".toCharArray(), 8, 0, null));
        assertEquals(0, cos.FWCosReadBinary(h, "05".toCharArray(), "00".toCharArray(), "04".toCharArray(), out));
        assertEquals("CAFEBABE", new String(out, 0, 8));
        // The last two arguments 1 and line make this update run in the line-protected form keyed
        // by the DF's key. The read-back checks that the data arrived unchanged.
        assertEquals(0, cos.FWCosUpdateBinary(h, "05".toCharArray(), "04".toCharArray(), "0123456789AB".toCharArray(), 12, 1,
                line.toCharArray()));
        assertEquals(0, cos.FWCosReadBinary(h, "05".toCharArray(), "04".toCharArray(), "06".toCharArray(), out));
        assertEquals("0123456789AB", new String(out, 0, 12));
        char[] more = new char[24];
        // The Ex form takes a two-byte offset, 0010, with no file id. It writes 12 bytes that the
        // following read finds in EF 0005 at offset 0x10.
        assertEquals(0, cos.FWCosUpdateBinaryEx(h, "0010".toCharArray(), "00112233445566778899AABB".toCharArray(), 24, 1,
                line.toCharArray()));
        assertEquals(0, cos.FWCosReadBinary(h, "05".toCharArray(), "10".toCharArray(), "0C".toCharArray(), more));
        assertEquals("00112233445566778899AABB", new String(more));

        String ext2 = "FFEEDDCCBBAA99887766554433221100", ext3 = "13579BDF02468ACE13579BDF02468ACE";
        assertEquals(0, cos.FWCosWriteKEY(h, "03".toCharArray(), ext2.toCharArray(), 32, 1, line.toCharArray()));
        assertEquals(0, cos.FWCosExternalAuthentication(h, ext2.toCharArray(), 32));
        // Once key 03 is changed to ext3, the old value ext2 is rejected with 0x63C2. Changing it
        // back with the plain form (0, null) makes ext2 work again.
        assertEquals(0, cos.FWCosUpdateKEY(h, "03".toCharArray(), ext3.toCharArray(), 32, 1, line.toCharArray()));
        assertEquals(0, cos.FWCosExternalAuthentication(h, ext3.toCharArray(), 32));
        assertEquals(0x63C2, cos.FWCosExternalAuthentication(h, ext2.toCharArray(), 32));
        assertEquals(0, cos.FWCosUpdateKEY(h, "03".toCharArray(), ext2.toCharArray(), 32, 0, null));
        assertEquals(0, cos.FWCosExternalAuthentication(h, ext2.toCharArray(), 32));

        assertEquals(0, cos.FWCosDeleteMF(h));
        // After FWCosDeleteMF the DF can no longer be selected, and selecting it returns 0x6A82.
        assertEquals(0x6A82, cos.FWCosSelectFile(h, "00".toCharArray(), "1001".toCharArray()));
    }
}
