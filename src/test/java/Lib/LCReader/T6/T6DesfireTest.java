/*
 * Runs the _desfire calls of function_T6 against the simulated card's Desfire state through the
 * USB reader shadow. @Before opens handle 1, resets the card, selects the card level and creates
 * two applications, so every test starts with APP and AES_APP present and every key zero. Tests
 * then select an application and authenticate with the legacy or AES call. They pass the session
 * bytes that the authentication filled to the key-change, settings and file calls. The len, buf
 * and session arrays are shared by every call, so each value is read right after the call that
 * fills it.
 */
package Lib.LCReader.T6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sim.Card;
import sim.Desfire;
import sim.T6Reader;

/** A DESFire card through the T6 reader. */
@RunWith(RobolectricTestRunner.class)
public class T6DesfireTest {

    /**
     * Three-byte application IDs; all zeros addresses the card level rather than an application.
     */
    static final byte[] PICC = {0, 0, 0}, APP = {1, 2, 3}, AES_APP = {4, 5, 6};
    Card card = new Card();
    function_T6 t6;
    final int h = 1;
    /**
     * session is filled by each authentication and handed to later calls; len and buf receive
     * reply lengths and reply bodies.
     */
    byte[] len = new byte[1], buf = new byte[256], session = new byte[16];

    @Before
    public void open() {
        t6 = T6UsbTest.openUsb(new T6Reader(card));
        assertEquals(0, t6.fw_reset_desfire(h, len, buf));
        assertEquals(0, t6.fw_selectApp_desfire(h, PICC));
        // APP's settings 0x0F and key count 2 are read back by fw_getKeySetting_desfire later.
        // AES_APP, created with 0xEF and 0x82, is always authenticated through the _aes calls.
        assertEquals(0, t6.fw_createApp_desfire(h, APP, (byte) 0x0F, (byte) 2));
        assertEquals(0, t6.fw_createApp_desfire(h, AES_APP, (byte) 0xEF, (byte) 0x82));
    }

    @After
    public void close() {
        t6.fw_exit(h);
    }

    /**
     * Byte i is first + 17*i, kept to its low 8 bits: key(1) starts 01 12 23 and ends at 0x100,
     * which becomes 00; key(0x81) starts 81 92 A3.
     */
    static byte[] key(int first) {
        byte[] k = new byte[16];
        for (int i = 0; i < 16; i++)
            k[i] = (byte) (first + i * 17);
        return k;
    }

    @Test
    public void applicationsAndVersion() {
        assertEquals(0, t6.fw_getver_desfire(h, len, buf));
        // The version reply is 28 bytes, and only its first 7 are compared with the simulator's
        // version bytes.
        assertEquals(28, len[0]);
        assertArrayEquals(card.desfire.version, Arrays.copyOf(buf, 7));
        assertEquals(0, t6.fw_getAIDs_desfire(h, len, buf));
        // Two 3-byte IDs, 01 02 03 and 04 05 06; the card level itself is not listed.
        assertEquals(6, len[0]);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, Arrays.copyOf(buf, 6));
        // An unknown ID fails, and only the low byte of the return is compared with NO_APP.
        assertEquals(Desfire.NO_APP, t6.fw_selectApp_desfire(h, new byte[] {9, 9, 9}) & 0xff);
        assertEquals(0, t6.fw_delAID_desfire(h, AES_APP));
        assertEquals(0, t6.fw_getAIDs_desfire(h, len, buf));
        assertEquals(3, len[0]);
        // Formatting removes every application, leaving an empty ID list.
        assertEquals(0, t6.fw_formatPICC_desfire(h));
        assertEquals(0, t6.fw_getAIDs_desfire(h, len, buf));
        assertEquals(0, len[0]);
    }

    @Test
    public void legacyAuthenticationKeySettingsAndKeyChange() {
        assertEquals(0, t6.fw_selectApp_desfire(h, APP));
        // The application's keys are still zero, so key(1) is refused with -6.
        assertEquals(-6, t6.fw_authen_desfire(h, (byte) 0, key(1), session));
        assertEquals(0, t6.fw_authen_desfire(h, (byte) 0, new byte[16], session));
        // the zero key is a DES key: its 8-byte session key serves as both halves
        System.arraycopy(session, 0, session, 8, 8);
        assertEquals(0, t6.fw_getKeySetting_desfire(h, len, buf));
        assertArrayEquals(new byte[] {0x0F, 2}, Arrays.copyOf(buf, 2));
        // Key 1 has never been changed, so its version is 0.
        assertEquals(0, t6.fw_getKeyver_desfire(h, (byte) 1, buf));
        assertEquals(0, buf[0]);
        // settings 0x0F: key 1 is changed under key 0, given its old (zero) key
        assertEquals(0, t6.fw_changeKey_desfire(h, session, new byte[16], (byte) 1, key(9)));
        // The new key(9) authenticates as key 1; a key-0 authentication then replaces that session
        // before the settings change.
        assertEquals(0, t6.fw_authen_desfire(h, (byte) 1, key(9), session));
        assertEquals(0, t6.fw_authen_desfire(h, (byte) 0, new byte[16], session));
        System.arraycopy(session, 0, session, 8, 8);
        // settings 0xE?: a key is changed with itself
        assertEquals(0, t6.fw_changeKeySetting_desfire(h, (byte) 0xEB, session));
        assertEquals(0, t6.fw_getKeySetting_desfire(h, len, buf));
        // Compared as a byte because 0xEB is negative as a signed byte.
        assertEquals((byte) 0xEB, buf[0]);
        assertEquals(0, t6.fw_authen_desfire(h, (byte) 0, new byte[16], session));
        System.arraycopy(session, 0, session, 8, 8);
        // Under 0xEB, key 0 is changed to key(1) while the session comes from key 0 itself.
        assertEquals(0, t6.fw_changeKey_desfire(h, session, new byte[16], (byte) 0, key(1)));
        // The old zero key is now refused, and key(1) is accepted.
        assertEquals(-6, t6.fw_authen_desfire(h, (byte) 0, new byte[16], session));
        assertEquals(0, t6.fw_authen_desfire(h, (byte) 0, key(1), session));
        // the card's master key, changed through fw_changeKey_desfire_aes after a DES authentication
        assertEquals(0, t6.fw_selectApp_desfire(h, PICC));
        assertEquals(0, t6.fw_authen_desfire(h, (byte) 0, new byte[16], session));
        System.arraycopy(session, 0, session, 8, 8);
        // The card-level settings become 0xEF, and authentication runs again before the master key
        // is changed.
        assertEquals(0, t6.fw_changeKeySetting_desfire(h, (byte) 0xEF, session));
        assertEquals(0, t6.fw_authen_desfire(h, (byte) 0, new byte[16], session));
        System.arraycopy(session, 0, session, 8, 8);
        // The master key becomes key(3) through the _aes change call, although the session came
        // from the DES authentication; the plain authentication with key(3) then succeeds.
        assertEquals(0, t6.fw_changeKey_desfire_aes(h, session, key(3), (byte) 0, key(3), (byte) 0));
        assertEquals(0, t6.fw_authen_desfire(h, (byte) 0, key(3), session));
    }

    @Test
    public void aesAuthenticationAndKeyChange() {
        // key settings 0xE?: a key is changed with itself
        assertEquals(0, t6.fw_selectApp_desfire(h, AES_APP));
        // AES_APP's key 0 is still all zeros, so key(0x81) is refused.
        assertEquals(-6, t6.fw_authen_desfire_aes(h, (byte) 0, key(0x81), session));
        assertEquals(0, t6.fw_authen_desfire_aes(h, (byte) 0, new byte[16], session));
        byte[] k = key(0x81);
        // The last argument, 5, becomes the key version and is read back as buf[0] below.
        assertEquals(0, t6.fw_changeKey_desfire_aes(h, session, k, (byte) 0, k, (byte) 5));
        assertEquals(0, t6.fw_authen_desfire_aes(h, (byte) 0, k, session));
        assertEquals(0, t6.fw_getKeyver_desfire(h, (byte) 0, buf));
        assertEquals(5, buf[0]);
        // the card's own AES master key, changed through fw_changeKey_desfire
        assertEquals(0, t6.fw_selectApp_desfire(h, PICC));
        // The card-level master key is still zero and authenticates through the _aes call; the
        // change through the non-AES call then makes key(7) the key it accepts.
        assertEquals(0, t6.fw_authen_desfire_aes(h, (byte) 0, new byte[16], session));
        assertEquals(0, t6.fw_changeKey_desfire(h, session, new byte[16], (byte) 0, key(7)));
        assertEquals(0, t6.fw_authen_desfire_aes(h, (byte) 0, key(7), session));
    }

    @Test
    public void dataBackupValueAndRecordFiles() {
        assertEquals(0, t6.fw_selectApp_desfire(h, APP));
        byte[] ar = {(byte) 0xEE, (byte) 0xEE};
        // Sizes are three bytes, lowest first: {100,0,0} is 100 bytes. The access bytes are EE EE
        // and the communication setting is 0.
        assertEquals(0, t6.fw_createDataFile_desfire(h, (byte) 1, (byte) 0, ar, new byte[] {100, 0, 0}));
        assertEquals(0, t6.fw_createBackupDataFile_desfire(h, (byte) 2, (byte) 0, ar, new byte[] {32, 0, 0}));
        // The three 4-byte values read lowest byte first as 0, E8 03 00 00 = 1000, and 100; the
        // credit and debit below start from 100.
        assertEquals(0, t6.fw_createValueFile_desfire(h, (byte) 3, (byte) 0, ar, new byte[4], new byte[] {(byte) 0xE8, 3, 0, 0},
                new byte[] {100, 0, 0, 0}, (byte) 0));
        // File 4 takes 4-byte records and file 5 takes 70-byte ones.
        assertEquals(0, t6.fw_createCsyRecord_desfire(h, (byte) 4, (byte) 0, ar, new byte[] {4, 0, 0}, new byte[] {4, 0, 0}));
        assertEquals(0, t6.fw_createCsyRecord_desfire(h, (byte) 5, (byte) 0, ar, new byte[] {70, 0, 0}, new byte[] {3, 0, 0}));
        assertEquals(0, t6.fw_getFileIDs_desfire(h, len, buf));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Arrays.copyOf(buf, len[0]));
        assertEquals(0, t6.fw_getFileProper(h, (byte) 1, len, buf));
        // Seven bytes: a leading 0, then the communication setting 0, the access bytes EE EE and
        // the size 100 given at creation.
        assertArrayEquals(new byte[] {0, 0, (byte) 0xEE, (byte) 0xEE, 100, 0, 0}, Arrays.copyOf(buf, len[0]));

        byte[] data = new byte[80], back = new byte[80];
        for (int i = 0; i < 80; i++)
            data[i] = (byte) (i * 3);
        // 80 bytes fit in the 100-byte file; a copy is passed so data stays intact for the
        // comparison.
        assertEquals(0, t6.fw_write_desfire(h, (byte) 1, 0, 80, data.clone(), session));
        assertEquals(0, t6.fw_read_desfire(h, (byte) 1, 0, 80, back, session));
        assertArrayEquals(data, back);

        byte[] ten = Arrays.copyOf(data, 10), got = new byte[10];
        assertEquals(0, t6.fw_write_desfire(h, (byte) 2, 0, 10, ten.clone(), session));
        assertEquals(0, t6.fw_read_desfire(h, (byte) 2, 0, 10, got, session));
        // A backup file shows nothing written before the commit, so the read still gets zeros.
        assertArrayEquals(new byte[10], got);
        assertEquals(0, t6.fw_commitTransfer_desfire(h));
        assertEquals(0, t6.fw_read_desfire(h, (byte) 2, 0, 10, got, session));
        assertArrayEquals(ten, got);
        assertEquals(0, t6.fw_write_desfire(h, (byte) 2, 0, 10, new byte[10], session));
        // The abort drops the zeros written just before it, so the committed ten bytes remain.
        assertEquals(0, t6.fw_abortTransfer_desfire(h));
        assertEquals(0, t6.fw_read_desfire(h, (byte) 2, 0, 10, got, session));
        assertArrayEquals(ten, got);

        int[] value = new int[1];
        assertEquals(0, t6.fw_credit_desfire(h, (byte) 3, 50, session));
        assertEquals(0, t6.fw_getvalue_desfire(h, (byte) 3, value, session));
        // 100 + 50 = 150; after the debit of 30 the value is 120.
        assertEquals(150, value[0]);
        assertEquals(0, t6.fw_debit_desfire(h, (byte) 3, 30, session));
        assertEquals(0, t6.fw_getvalue_desfire(h, (byte) 3, value, session));
        assertEquals(120, value[0]);
        // Debiting 500 from 120 would go below the limit, so the low byte of the return is
        // BOUNDARY.
        assertEquals(Desfire.BOUNDARY, t6.fw_debit_desfire(h, (byte) 3, 500, session) & 0xff);

        int[] size = new int[1], num = new int[1];
        assertEquals(0, t6.fw_writeRecord_desfire(h, (byte) 4, 0, 4, new byte[] {1, 2, 3, 4}, session));
        assertEquals(0, t6.fw_writeRecord_desfire(h, (byte) 4, 0, 4, new byte[] {5, 6, 7, 8}, session));
        assertEquals(0, t6.fw_readRecord_desfire(h, (byte) 4, 0, 2, buf, size, num, session));
        assertEquals(4, size[0]);
        // Two records read from offset 0 come back oldest first as 8 bytes, and size[0] is the
        // 4-byte record size.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, Arrays.copyOf(buf, num[0]));
        assertEquals(0, t6.fw_clearRecord_desfire(h, (byte) 4));
        // After clearing, even one record lies past the end.
        assertEquals(Desfire.BOUNDARY, t6.fw_readRecord_desfire(h, (byte) 4, 0, 1, buf, size, num, session) & 0xff);

        byte[] rec = Arrays.copyOf(data, 70);
        assertEquals(0, t6.fw_writeRecord_desfire(h, (byte) 5, 0, 70, rec.clone(), session));
        assertEquals(0, t6.fw_readRecord_desfire(h, (byte) 5, 0, 1, buf, size, num, session));
        // Compares num[0] bytes of the 70-byte record.
        assertArrayEquals(Arrays.copyOf(rec, num[0]), Arrays.copyOf(buf, num[0]));

        assertEquals(0, t6.fw_delFile_desfire(h, (byte) 5));
        assertEquals(0, t6.fw_getFileIDs_desfire(h, len, buf));
        // Deleting file 5 leaves IDs 1 to 4.
        assertEquals(4, len[0]);
    }

    @Test
    public void recordsOfSixteenBytesOrMoreAfterLegacyAndAesAuthentication() {
        // The 80 values run from 0x80 to 0xCF, each above 0x7F.
        byte[] recs = new byte[80];
        for (int i = 0; i < 80; i++)
            recs[i] = (byte) (0x80 + i);
        int[] size = new int[1], num = new int[1];
        for (byte[] app : new byte[][] {APP, AES_APP}) {
            assertEquals(0, t6.fw_selectApp_desfire(h, app));
            // Each application is authenticated with its own call, legacy for APP and AES for
            // AES_APP, before the file is created in it.
            assertEquals(0, app == APP ? t6.fw_authen_desfire(h, (byte) 0, new byte[16], session)
                    : t6.fw_authen_desfire_aes(h, (byte) 0, new byte[16], session));
            assertEquals(0, t6.fw_createCsyRecord_desfire(h, (byte) 1, (byte) 0, new byte[] {(byte) 0xEE, (byte) 0xEE},
                    new byte[] {40, 0, 0}, new byte[] {3, 0, 0}));
            assertEquals(0, t6.fw_writeRecord_desfire(h, (byte) 1, 0, 40, Arrays.copyOf(recs, 40), session));
            // Two 40-byte records go into a file of 40-byte records, and the read of 2 returns all
            // 80 bytes in write order.
            assertEquals(0, t6.fw_writeRecord_desfire(h, (byte) 1, 0, 40, Arrays.copyOfRange(recs, 40, 80), session));
            assertEquals(0, t6.fw_readRecord_desfire(h, (byte) 1, 0, 2, buf, size, num, session));
            assertArrayEquals(recs, Arrays.copyOf(buf, num[0]));
        }
        // 0: all the file's records
        assertEquals(0, t6.fw_readRecord_desfire(h, (byte) 1, 0, 0, buf, size, num, session));
        assertArrayEquals(recs, Arrays.copyOf(buf, num[0]));
    }

    @Test
    public void encipheredFileRoundTrip() {
        assertEquals(0, t6.fw_selectApp_desfire(h, APP));
        assertEquals(0, t6.fw_authen_desfire(h, (byte) 0, new byte[16], session));
        System.arraycopy(session, 0, session, 8, 8);
        // A 40-byte data file with communication setting 3 and access bytes 00 00, created after
        // the DES authentication whose session was widened to 16 bytes.
        assertEquals(0, t6.fw_createDataFile_desfire(h, (byte) 1, (byte) 3, new byte[] {0, 0}, new byte[] {40, 0, 0}));
        byte[] data = "enciphered file data, 30 bytes".getBytes(), back = new byte[30];
        // Thirty bytes are written, but the array holds 48, leaving room past the data; the record
        // below is likewise passed 8 bytes for 4.
        assertEquals(0, t6.fw_write_desfire(h, (byte) 1, 0, 30, Arrays.copyOf(data, 48), session));
        assertEquals(0, t6.fw_read_desfire(h, (byte) 1, 0, 30, back, session));
        assertArrayEquals(data, back);
        // a short record grows by CRC and padding
        assertEquals(0, t6.fw_createCsyRecord_desfire(h, (byte) 3, (byte) 3, new byte[] {0, 0}, new byte[] {4, 0, 0}, new byte[] {2, 0, 0}));
        assertEquals(0, t6.fw_writeRecord_desfire(h, (byte) 3, 0, 4, Arrays.copyOf(data, 8), session));
        int[] size = new int[1], num = new int[1];
        assertEquals(0, t6.fw_readRecord_desfire(h, (byte) 3, 0, 1, buf, size, num, session));
        // Only the 4 record bytes come back, without the CRC or padding.
        assertArrayEquals(Arrays.copyOf(data, 4), Arrays.copyOf(buf, num[0]));
        // free access rights (EE EE): the data goes plain
        assertEquals(0, t6.fw_createDataFile_desfire(h, (byte) 2, (byte) 3, new byte[] {(byte) 0xEE, (byte) 0xEE}, new byte[] {40, 0, 0}));
        assertEquals(0, t6.fw_write_desfire(h, (byte) 2, 0, 30, Arrays.copyOf(data, 48), session));
        assertEquals(0, t6.fw_read_desfire(h, (byte) 2, 0, 30, back, session));
        assertArrayEquals(data, back);
    }
}
