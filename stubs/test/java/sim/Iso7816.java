package sim;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import FWPubLib.pl_javacall;

/**
 * Device stand-in: a plain ISO 7816 CPU card answering APDUs from a file system kept in memory:
 * SELECT, GET CHALLENGE, EXTERNAL AUTHENTICATE, VERIFY, CREATE, WRITE KEY, READ/UPDATE BINARY,
 * records, ERASE, GET DATA, and secure messaging (MAC, enciphered data) with its stored keys.
 * CREATE and WRITE KEY follow the FM1208 layout, or the HNCOS one when {@link #hncos} is set. A
 * command it doesn't model gets 90 00 and no data.
 */
public class Iso7816 {

    /** contact reset reply (T=0) */
    public byte[] atr = {0x3B, 0x02, 0x14, 0x50};
    /** ISO14443-4 answer to select */
    public byte[] ats = {0x05, 0x72, (byte) 0x80, 0x40, 0x02};
    /** HNCOS command layouts for CREATE and WRITE KEY */
    public boolean hncos;
    public byte[] serial = {1, 2, 3, 4, 5, 6, 7, 8};

    static class Key {
        int id;
        byte[] value;
    }

    static class File {
        final int fid;
        final boolean df;
        byte[] name = new byte[0];
        byte[] data = new byte[0];
        final List<byte[]> records = new ArrayList<>();
        int recLen, maxRecords, type;
        boolean cyclic;
        final Map<Integer, File> children = new LinkedHashMap<>();
        final List<Key> keys = new ArrayList<>();
        File parent;

        File(int fid, boolean df) {
            this.fid = fid;
            this.df = df;
        }
    }

    File mf = new File(0x3F00, true), cur = mf, ef;
    byte[] challenge = new byte[8];

    static byte[] sw(int sw, byte[] data) {
        byte[] r = Arrays.copyOf(data, data.length + 2);
        r[data.length] = (byte) (sw >> 8);
        r[data.length + 1] = (byte) sw;
        return r;
    }

    static byte[] sw(int sw) {
        return sw(sw, new byte[0]);
    }

    /** the response to one APDU, status word last */
    public byte[] apdu(byte[] c) {
        int cla = c[0] & 0xff, ins = c[1] & 0xff, p1 = c[2] & 0xff, p2 = c[3] & 0xff;
        int lc = c.length > 5 ? c[4] & 0xff : 0;
        byte[] data = Arrays.copyOfRange(c, Math.min(5, c.length), Math.min(5 + lc, c.length));
        // Le is read only from a 5-byte command, so an Le after the command data is ignored, and
        // Le 00 stays 0 here rather than asking for 256 bytes as in ISO 7816-4.
        int le = c.length == 5 ? (c[4] & 0xff) : 0;
        if ((cla & 0x0C) == 0x04) { // secure messaging: the MAC is checked with a stored key
            Key k = macKey(Arrays.copyOf(c, 5 + lc - 4), Arrays.copyOfRange(data, lc - 4, lc));
            if (k == null)
                return sw(0x6988);
            data = Arrays.copyOf(data, lc - 4);
            boolean fileWrite = ins == 0xD6 || ins == 0xDC || ins == 0xE2;
            File t = fileWrite ? target(ins, p1, p2) : null;
            // keys, HNCOS file data and data for an FM1208 file whose type has 0x40 come enciphered: length, data
            if (hncos || !fileWrite || t != null && (t.type & 0x40) != 0)
                data = decrypt(k.value, data);
            if (ins == 0x0E) { // FM1208 key update: the key that made the MAC gets the new value
                k.value = Arrays.copyOfRange(data, 5, data.length);
                return sw(0x9000);
            }
        }
        switch (ins) {
            case 0x84: // GET CHALLENGE
                // Only the first 8 bytes of the challenge are random, and any further requested
                // bytes are zero.
                challenge = new byte[8];
                new SecureRandom().nextBytes(challenge);
                Arrays.fill(challenge, Math.min(le, 8), 8, (byte) 0);
                return sw(0x9000, Arrays.copyOf(challenge, le));
            case 0x82: // EXTERNAL AUTHENTICATE
                // P2's key reference is ignored, and every key of the current DF and its parents
                // is tried. A miss always gives 63 C2, where ISO 7816-4 cards count the remaining
                // tries down in that last nibble.
                for (Key k : keys())
                    if (Arrays.equals(encrypt(k.value, challenge), data))
                        return sw(0x9000);
                return sw(0x63C2);
            case 0x20: // VERIFY
                // P2 is ignored here too, so any stored key equal to the data passes. ISO 7816-4
                // compares the data only against the reference data that P2 names.
                for (Key k : keys())
                    if (Arrays.equals(k.value, data))
                        return sw(0x9000);
                return sw(0x63C2);
            case 0xA4:
                return select(p1, data);
            case 0xE0:
                return hncos ? createHncos(p1, p2, data) : create((p1 << 8) | p2, data);
            case 0xD4: { // WRITE KEY; HNCOS updates the key with the id of data[3] when P1 or P2 is 1
                Key k = new Key();
                k.id = hncos ? data[3] & 0xff : data[0] & 0xff;
                k.value = Arrays.copyOfRange(data, hncos ? 8 : 5, data.length);
                for (Key old : keys())
                    if (hncos && (p1 == 1 || p2 == 1) && old.id == k.id) {
                        old.value = k.value;
                        return sw(0x9000);
                    }
                cur.keys.add(k);
                return sw(0x9000);
            }
            case 0x0E: // ERASE DF
                mf = cur = new File(0x3F00, true);
                ef = null;
                return sw(0x9000);
            case 0xCA: // GET DATA
                if (p2 == 0x01)
                    return sw(0x9000, serial);
                byte[] r = new byte[le];
                if (p2 == 0x03 && le > 0)
                    r[0] = (byte) (mf.children.size() + 2);
                return sw(0x9000, r);
            case 0xB0:
            case 0xD6:
                return binary(ins, p1, p2, data, le);
            case 0xB2:
            case 0xDC:
            case 0xE2:
                return record(ins, p1, p2, data);
            default:
                return sw(0x9000);
        }
    }

    private List<Key> keys() {
        List<Key> all = new ArrayList<>();
        for (File d = cur; d != null; d = d.parent)
            all.addAll(d.keys);
        return all;
    }

    private static char[] chars(byte[] b, int n) {
        char[] c = new char[Math.max(n, b.length) + 16];
        for (int i = 0; i < b.length; i++)
            c[i] = (char) (b[i] & 0xff);
        return c;
    }

    private static byte[] bytes(char[] c, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) c[i];
        return b;
    }

    /** DES with an 8-byte key, 2-key 3DES with a 16-byte one (ECB) */
    private static byte[] encrypt(byte[] key, byte[] data) {
        char[] out = new char[data.length + 16];
        if (key.length == 8)
            pl_javacall.ic_encrypt(chars(key, 8), chars(data, 8), (short) data.length, out);
        else
            pl_javacall.ic_encrypt_3DES_ECB(chars(key, 16), chars(data, 8), (short) data.length, out);
        return bytes(out, pl_javacall.GetCipherReLen(data.length));
    }

    /** deciphers a length-prefixed block: the data that follows the length byte */
    private static byte[] decrypt(byte[] key, byte[] enc) {
        try {
            byte[] k = key.length == 8 ? key : Arrays.copyOf(Arrays.copyOf(key, 16), 24);
            if (key.length != 8)
                System.arraycopy(key, 0, k, 16, 8);
            Cipher c = Cipher.getInstance(key.length == 8 ? "DES/ECB/NoPadding" : "DESede/ECB/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, key.length == 8 ? "DES" : "DESede"));
            byte[] p = c.doFinal(enc);
            return Arrays.copyOfRange(p, 1, 1 + Math.min(p[0] & 0xff, p.length - 1));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** the stored key whose MAC over {@code signed}, chained from the last challenge, is {@code mac} */
    private Key macKey(byte[] signed, byte[] mac) {
        for (Key k : keys()) {
            char[] out = new char[signed.length + 16];
            byte[] m;
            if (k.value.length == 8) {
                pl_javacall.ic_encrypt_ECB(chars(k.value, 8), chars(signed, 8), (short) signed.length, out, chars(challenge, 8));
                m = Arrays.copyOfRange(bytes(out, out.length), pl_javacall.GetCipherReLen(signed.length) - 8,
                        pl_javacall.GetCipherReLen(signed.length) - 4);
            } else {
                pl_javacall.ic_encrypt_3DES_ECB_MAC(chars(k.value, 16), chars(signed, 8), (short) signed.length, out,
                        chars(challenge, 8));
                m = bytes(out, 4);
            }
            if (Arrays.equals(m, mac))
                return k;
        }
        return null;
    }

    private File find(int fid) {
        if (fid == 0x3F00)
            return mf;
        for (File d = cur; d != null; d = d.parent)
            if (d.children.containsKey(fid))
                return d.children.get(fid);
        return null;
    }

    private File byName(File d, byte[] name) {
        if (d.df && Arrays.equals(d.name, name))
            return d;
        for (File f : d.children.values()) {
            File r = byName(f, name);
            if (r != null)
                return r;
        }
        return null;
    }

    private byte[] select(int p1, byte[] data) {
        File f = p1 == 0x04 ? byName(mf, data) : find(data.length >= 2 ? ((data[0] & 0xff) << 8) | (data[1] & 0xff) : 0x3F00);
        if (f == null)
            return sw(0x6A82);
        if (f.df) {
            cur = f;
            ef = null;
        } else {
            ef = f;
        }
        // P2 is ignored: every successful SELECT returns this same short FCI holding only the file
        // identifier, whatever response ISO 7816-4 P2 asks for.
        return sw(0x9000, new byte[] {0x6F, 0x04, (byte) 0x83, 0x02, (byte) (f.fid >> 8), (byte) f.fid});
    }

    private byte[] add(File f) {
        if (cur.children.containsKey(f.fid))
            return sw(0x6A89);
        f.parent = cur;
        cur.children.put(f.fid, f);
        if (f.df)
            cur = f;
        return sw(0x9000);
    }

    /** FM1208: P1 P2 the file id, data[0] the type (0x80 MAC, 0x40 enciphered writes) */
    private byte[] create(int fid, byte[] d) {
        int type = d[0] & 0x3F;
        if (fid == 0x0101) // the DF being made is ready
            return sw(0x9000);
        if (type == 0x38)
            return add(new File(fid, true));
        if (type == 0x3F)
            return sw(0x9000);
        File f = new File(fid, false);
        f.type = d[0] & 0xff;
        if (type == 0x28) {
            f.data = new byte[((d[1] & 0xff) << 8) | (d[2] & 0xff)];
        } else {
            f.maxRecords = d[1] & 0xff;
            f.recLen = d[2] & 0xff;
            f.cyclic = type == 0x2E;
        }
        return add(f);
    }

    /** HNCOS: 00 00 MF, 01 00 DF, 02 00 EF, 00 03 delete MF; 00 01 and 01 01 end a MF or DF */
    private byte[] createHncos(int p1, int p2, byte[] d) {
        if (p1 == 0 && p2 == 0) {
            mf = cur = new File(0x3F00, true);
            mf.name = Arrays.copyOfRange(d, 10, d.length);
            ef = null;
        } else if (p1 == 0 && p2 == 3) {
            mf = cur = new File(0x3F00, true);
            ef = null;
        } else if (p1 == 1 && p2 == 0) {
            File df = new File(((d[0] & 0xff) << 8) | (d[1] & 0xff), true);
            df.name = Arrays.copyOfRange(d, 4, d.length);
            return add(df);
        } else if (p1 == 1 && p2 == 1) {
            if (cur.parent != null)
                cur = cur.parent;
        } else if (p1 == 2 && p2 == 0) {
            File f = new File(((d[0] & 0xff) << 8) | (d[1] & 0xff), false);
            f.data = new byte[((d[5] & 0xff) << 8) | (d[6] & 0xff)];
            return add(f);
        }
        return sw(0x9000);
    }

    /** the EF named by a short file id (low five bits of its id), or the current one for 0 */
    private File bySfi(int sfi) {
        if (sfi == 0)
            return ef;
        for (File f : cur.children.values())
            if (!f.df && (f.fid & 0x1F) == sfi)
                return ef = f;
        return null;
    }

    /** the EF a file command names: binary commands by an SFI in P1 or the current EF, records by the SFI in P2 */
    private File target(int ins, int p1, int p2) {
        if (ins == 0xB0 || ins == 0xD6)
            return (p1 & 0x80) != 0 ? bySfi(p1 & 0x1F) : ef;
        return bySfi(p2 >> 3);
    }

    private byte[] binary(int ins, int p1, int p2, byte[] data, int le) {
        File f = target(ins, p1, p2);
        int off = (p1 & 0x80) != 0 ? p2 : ((p1 & 0x7F) << 8) | p2;
        if (f == null)
            return sw(0x6A82);
        int n = ins == 0xB0 ? le : data.length;
        // Reading past the end gives 6B 00 and no data, whereas ISO 7816-4 READ BINARY returns the
        // bytes up to the end with 62 82.
        if (off + n > f.data.length)
            return sw(0x6B00);
        if (ins == 0xB0)
            return sw(0x9000, Arrays.copyOfRange(f.data, off, off + n));
        System.arraycopy(data, 0, f.data, off, n);
        return sw(0x9000);
    }

    private byte[] record(int ins, int p1, int p2, byte[] data) {
        File f = target(ins, p1, p2);
        if (f == null)
            return sw(0x6A82);
        if (ins == 0xE2) {
            if (data.length > f.recLen)
                return sw(0x6700);
            if (f.cyclic) {
                f.records.add(0, Arrays.copyOf(data, f.recLen));
                if (f.records.size() > f.maxRecords)
                    f.records.remove(f.records.size() - 1);
            } else {
                if (f.records.size() >= f.maxRecords)
                    return sw(0x6A84);
                f.records.add(Arrays.copyOf(data, f.recLen));
            }
            return sw(0x9000);
        }
        // The P2 mode bits are ignored, so P1 is always taken as an absolute record number. ISO
        // 7816-4 also offers first, last, next and previous modes through those bits.
        if (p1 < 1 || p1 > f.records.size())
            return sw(0x6A83);
        if (ins == 0xB2)
            return sw(0x9000, f.records.get(p1 - 1));
        f.records.set(p1 - 1, Arrays.copyOf(data, f.recLen));
        return sw(0x9000);
    }
}
