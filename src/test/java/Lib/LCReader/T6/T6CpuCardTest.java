/*
 * Runs the contactless processor-card calls of function_T6 against the simulated T6 reader over
 * the USB shadow. Before each test, T6UsbTest.openUsb yields handle 1 and fw_pro_reset resets the
 * card; after each test the handle is closed. apdu() wraps fw_pro_commandlink so tests see only
 * the reply bytes, status included, and fail at once on a non-zero return. The FM1208 test builds
 * a key file, directory and files through the COS wrapper, then reads and writes them and checks
 * the error codes it maps. The last test checks fw_MFPlusL3_AuthenL3Key with a right and a wrong
 * 16-byte key.
 */
package Lib.LCReader.T6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import Lib.COS.FM1208;
import sim.Card;
import sim.T6Reader;

/** ISO14443-4 cards through the T6 reader: APDUs, the FM1208 file system and MIFARE Plus SL3. */
@RunWith(RobolectricTestRunner.class)
public class T6CpuCardTest {

    Card card = new Card();
    function_T6 t6;
    /**
     * openUsb asserts that fw_init_ex returns 1, so every call here uses handle 1.
     */
    final int h = 1;

    @Before
    public void open() {
        t6 = T6UsbTest.openUsb(new T6Reader(card));
        char[] len = new char[1], ats = new char[32];
        assertEquals(0, t6.fw_pro_reset(h, len, ats));
        // The reset fills ats and its length, and len[0] must equal the size of the simulator's
        // ATS.
        assertEquals(card.cpu.ats.length, len[0]);
    }

    @After
    public void close() {
        t6.fw_exit(h);
    }

    static char[] chars(int... v) {
        return T6UsbTest.chars(v);
    }

    char[] apdu(char[] cmd) {
        char[] len = new char[1], resp = new char[256];
        // Asserts a zero result before returning. resp holds 256 chars, and the copy trims it to
        // len[0], the reply length including the status bytes.
        assertEquals(0, t6.fw_pro_commandlink(h, (short) cmd.length, cmd, len, resp, (short) 9, (short) 52));
        return java.util.Arrays.copyOf(resp, len[0]);
    }

    @Test
    public void apduExchangeWithChaining() {
        // 8 random bytes plus the status 90 00 make 10.
        assertEquals(10, apdu(chars(0x00, 0x84, 0x00, 0x00, 0x08)).length);
        assertArrayEquals(chars(0x90, 0x00), apdu(chars(0x80, 0xE0, 0x00, 0x05, 0x07, 0x28, 0x00, 0x64, 0xF0, 0xF0, 0xFF, 0x80)));
        apdu(chars(0x00, 0xA4, 0x00, 0x00, 0x02, 0x00, 0x05));
        // 65 chars: a header that is zero except the 0xD6 instruction and the length 60, then data
        // 0xA0 to 0xDB; this is the longest command in the test.
        char[] update = new char[5 + 60];
        update[1] = 0xD6;
        update[4] = 60;
        for (int i = 0; i < 60; i++)
            update[5 + i] = (char) (0xA0 + i);
        assertArrayEquals(chars(0x90, 0x00), apdu(update));
        char[] read = apdu(chars(0x00, 0xB0, 0x00, 0x00, 60));
        // 60 data bytes plus two status bytes give 62.
        assertEquals(62, read.length);
        assertArrayEquals(java.util.Arrays.copyOfRange(update, 5, 65), java.util.Arrays.copyOf(read, 60));
    }

    @Test
    public void fm1208FileSystem() {
        // The COS wrapper sends its commands through this t6 instance.
        FM1208 cos = new FM1208(0, t6, null);
        char[] ext = "0123456789abcdef".toCharArray(), pin = chars(0x12, 0x34, 0x56);
        // Deletes any existing file system first, so the creation steps below start from an empty
        // card.
        assertEquals(0, cos.FWCosDeleteFileSys(h));
        assertEquals(0, cos.FWCosCreateKeyFile(h, (short) 0, (short) 0, (short) 0x40, 0));
        // A 16-char external-verify key and a 3-byte PIN are added; the file-protect key after
        // them carries extra parameters through FWCosAddKeyEx.
        assertEquals(0, cos.FWCosAddKey(h, (char) FM1208.FW_KEYTYPE_EXVERIFY, ext, 16));
        assertEquals(0, cos.FWCosAddKey(h, (char) FM1208.FW_KEYTYPE_PIN, pin, 3));
        assertEquals(0, cos.FWCosAddKeyEx(h, (char) FM1208.FW_KEYTYPE_FILEPROTECT, (char) 1, "ABCDEFGH".toCharArray(), 8,
                (char) 0, (char) 0xF0, (char) 1, (char) 0));
        char[] rnd = new char[8];
        // Fetches an 8-byte random from the card ahead of the external verification.
        assertEquals(0, cos.FWTokenGetRnd(h, 8, rnd));
        assertEquals(0, cos.FM1208_exVerify(h, (char) 0, ext, 16));
        // A wrong key gives the mapped status with bit 31 set; the wrong PIN two calls later gives
        // the same code.
        assertEquals(0x80000000 | 0x006163C2, cos.FM1208_exVerify(h, (char) 0, "fedcba9876543210".toCharArray(), 16));
        assertEquals(0, cos.FWCosVerifyKey(h, pin, 3, FM1208.FW_KEYTYPE_PIN));
        assertEquals(0x80000000 | 0x006163C2, cos.FWCosVerifyKey(h, chars(1, 2, 3), 3, FM1208.FW_KEYTYPE_PIN));
        char[] newExt = "fedcba9876543210".toCharArray();
        // Replaces the external-verify key by passing the old one; the verify that follows
        // succeeds with the new key.
        assertEquals(0, cos.FWCosUpdateKey(h, ext, 16, newExt, 16, FM1208.FW_KEYTYPE_EXVERIFY));
        assertEquals(0, cos.FWCosVerifyKey(h, newExt, 16, FM1208.FW_KEYTYPE_EXVERIFY));

        // Creates directory 0x1001. The key, binary and record files created next are reached
        // later by selecting this directory and then the file, and FWCosActiveDirectory ends the
        // setup.
        assertEquals(0, cos.FWCosCreateDirectory(h, (short) 0x1001, (short) 0x1001, 0, 0));
        assertEquals(0, cos.FWCosCreateKeyFile(h, (short) 0, (short) 0, (short) 0x20, 0));
        char[] fileKey = "0011223344556677".toCharArray();
        assertEquals(0, cos.FWCosAddKeyEx(h, (char) FM1208.FW_KEYTYPE_FILEPROTECT, (char) 1, fileKey, 16, (char) 0,
                (char) 0xF0, (char) 1, (char) 0));
        assertEquals(0, cos.FWCosCreateBinaryFile(h, (short) 0, (short) 0x0005, (short) 32, (char) 0, 0, 0, 0));
        // Record file 0x0006 with file type 0; it takes 8-byte records, and reading a third record
        // fails below.
        assertEquals(0, cos.FWCosCreateRecordFile(h, (short) 0, (char) 0, (short) 0x0006, (char) 3, (short) 8, (char) 0, 0, 0, 0));
        // file types 1 and 2: writes with a MAC, and enciphered writes
        for (int type = 1; type <= 2; type++) {
            // type 1 creates binary 0x0007 and record 0x000A, and type 2 creates 0x0008 and
            // 0x000B; 0x0009 is never created.
            assertEquals(0, cos.FWCosCreateBinaryFile(h, (short) 0, (short) (0x0006 + type), (short) 32, (char) type, 0, 0, 0));
            assertEquals(0, cos.FWCosCreateRecordFile(h, (short) 0, (char) 0, (short) (0x0009 + type), (char) 3, (short) 8,
                    (char) type, 0, 0, 0));
        }
        assertEquals(0, cos.FWCosActiveDirectory(h, (short) 0x1001));

        // The selections follow the creation path: application, directory 0x1001, then file
        // 0x0005.
        assertEquals(0, cos.FWCosSelecteApp(h));
        assertEquals(0, cos.FWCosSelectDirectory(h, (short) 0x1001));
        assertEquals(0, cos.FWCosSelectFile(h, (short) 0x0005));
        char[] data = "hello, fm1208 file".toCharArray(), back = new char[18];
        // The 5 matches the number of file 0x0005, and the 2 is passed the same way to the read
        // below, so both calls address the same 18 chars.
        assertEquals(0, cos.FWCosUpdateBinaryFile(h, (short) 5, (short) 2, data, (short) data.length, (char) 0, null, 0));
        assertEquals(0, cos.FWCosReadBinaryFile(h, (short) 5, back, (short) 2, (short) 18, (char) 0, null, 0));
        assertArrayEquals(data, back);

        char[] rec = chars(1, 2, 3, 4, 5, 6, 7, 8), out = new char[8];
        assertEquals(0, cos.FWCosAppendRecord(h, (char) 6, rec, (short) 8, (char) 0, null, 0));
        assertEquals(0, cos.FWCosAppendRecord(h, (char) 6, chars(9, 9, 9, 9, 9, 9, 9, 9), (short) 8, (char) 0, null, 0));
        // Overwrites record 2 only; record 1 must still read back as rec.
        assertEquals(0, cos.FWCosUpdateRecord(h, (char) 0, (char) 6, (char) 2, chars(8, 7, 6, 5, 4, 3, 2, 1), (short) 8,
                (char) 0, null, 0));
        assertEquals(0, cos.FWCosReadRecord(h, (char) 0, (char) 6, (char) 1, out, (short) 8));
        assertArrayEquals(rec, out);
        assertEquals(0, cos.FWCosReadRecord(h, (char) 0, (char) 6, (char) 2, out, (short) 8));
        assertArrayEquals(chars(8, 7, 6, 5, 4, 3, 2, 1), out);

        for (int type = 1; type <= 2; type++) {
            assertEquals(0, cos.FWCosSelectFile(h, (short) (0x0006 + type)));
            // Writes under file type 1 or 2 with fileKey. The read below uses type 0 and no key
            // yet returns the same text, so the protected write stores the data as given.
            assertEquals(0, cos.FWCosUpdateBinaryFile(h, (short) 0, (short) 4, data, (short) data.length, (char) type, fileKey, 16));
            assertEquals(0, cos.FWCosReadBinaryFile(h, (short) 0, back, (short) 4, (short) 18, (char) 0, null, 0));
            assertArrayEquals(data, back);
            assertEquals(0, cos.FWCosAppendRecord(h, (char) (0x0009 + type), rec, (short) 8, (char) type, fileKey, 16));
            assertEquals(0, cos.FWCosReadRecord(h, (char) 0, (char) (0x0009 + type), (char) 1, out, (short) 8));
            assertArrayEquals(rec, out);
        }
        // the card's status words come back as the code maps them
        assertEquals(0x80000000 | 0x00616988, cos.FWCosUpdateBinaryFile(h, (short) 0, (short) 0, data, (short) data.length,
                (char) 1, "0011223344556678".toCharArray(), 16));
        // Record file 6 holds only two records, so asking for record 3 fails.
        assertEquals(0x80000000 | 0x00616A83, cos.FWCosReadRecord(h, (char) 0, (char) 6, (char) 3, out, (short) 8));
        // 0x0009 was skipped when the files were created, so selecting it fails.
        assertEquals(0x80000000 | 0x00616A82, cos.FWCosSelectFile(h, (short) 0x0009));
    }

    @Test
    public void mifarePlusSl3FirstAuthentication() {
        char[] key = new char[16];
        for (int i = 0; i < 16; i++)
            card.mfpKey[i] = (byte) (key[i] = (char) (0xF0 + i));
        assertEquals(0, t6.fw_MFPlusL3_AuthenL3Key(h, key, (short) 0x4000));
        key[0] ^= 1;
        // Flipping the low bit of the first byte makes the keys differ, and the call returns
        // 0x0102 rather than 0.
        assertEquals(0x0102, t6.fw_MFPlusL3_AuthenL3Key(h, key, (short) 0x4000));
    }
}
