package sim;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import FWPubLib.pl_javacall;

/**
 * Device stand-in: a DESFire card answering native commands (status byte first) from memory:
 * applications, legacy DES/3DES and AES authentication, key settings, versions and key changes,
 * and data, backup, value and record files in plain or enciphered communication mode, with transactions.
 */
public class Desfire {

    public static final int OK = 0x00, MORE = 0xAF, INTEGRITY = 0x1E, NO_KEY = 0x40, PARAM = 0x9E, NO_APP = 0xA0,
            AUTH = 0xAE, BOUNDARY = 0xBE, DUPLICATE = 0xDE, NO_FILE = 0xF0;

    static class DFile {
        int type, comm, ar;
        byte[] data = new byte[0], pending;
        int value, lower, upper;
        Integer pendingValue;
        int recSize, maxRecs;
        List<byte[]> records = new ArrayList<>(), pendingRecords;
    }

    static class App {
        int keySettings, maxKeys;
        boolean aes;
        byte[][] keys;
        int[] versions;
        final Map<Integer, DFile> files = new LinkedHashMap<>();
    }

    public byte[] version = {0x04, 0x01, 0x01, 0x01, 0x00, 0x18, 0x05};
    final App picc = app(0x0F, 1, false);
    final Map<Integer, App> apps = new LinkedHashMap<>();
    App cur = picc;
    int authKey = -1;
    boolean authAes;
    byte[] session, rndB, pendingIv;
    private int pendingAuth = -1;
    private final ArrayDeque<byte[]> out = new ArrayDeque<>();
    private ByteArrayOutputStream in;
    private int inNeed;
    private Runnable inDone;

    static App app(int ks, int maxKeys, boolean aes) {
        App a = new App();
        a.keySettings = ks;
        a.maxKeys = maxKeys;
        a.aes = aes;
        a.keys = new byte[maxKeys][16];
        a.versions = new int[maxKeys];
        return a;
    }

    static int le(byte[] c, int off, int n) {
        int v = 0;
        for (int i = 0; i < n; i++)
            v |= (c[off + i] & 0xff) << (8 * i);
        return v;
    }

    static byte[] st(int status, byte[]... data) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(status);
        for (byte[] d : data)
            o.write(d, 0, d.length);
        return o.toByteArray();
    }

    static byte[] rotl(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++)
            r[i] = b[(i + 1) % b.length];
        return r;
    }

    static byte[] crypt(String alg, int mode, byte[] key, byte[] iv, byte[] data) {
        try {
            byte[] k = key;
            if (alg.startsWith("DESede")) {
                k = Arrays.copyOf(key, 24);
                System.arraycopy(key, 0, k, 16, 8);
            }
            Cipher c = Cipher.getInstance(alg);
            SecretKeySpec spec = new SecretKeySpec(k, alg.substring(0, alg.indexOf('/')));
            if (iv == null)
                c.init(mode, spec);
            else
                c.init(mode, spec, new IvParameterSpec(iv));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] des(int mode, byte[] key, byte[] data) {
        return crypt("DESede/ECB/NoPadding", mode, Arrays.copyOf(key, 16), null, data);
    }

    /** inverse of the reader's send mode (C = D(P xor previous C)) */
    static byte[] sendModeDecipher(byte[] key, byte[] c) {
        byte[] p = new byte[c.length], prev = new byte[8];
        for (int off = 0; off < c.length; off += 8) {
            byte[] blk = Arrays.copyOfRange(c, off, off + 8), e = des(Cipher.ENCRYPT_MODE, key, blk);
            for (int i = 0; i < 8; i++)
                p[off + i] = (byte) (e[i] ^ prev[i]);
            prev = blk;
        }
        return p;
    }

    static char[] chars(byte[] b) {
        char[] c = new char[b.length];
        for (int i = 0; i < b.length; i++)
            c[i] = (char) (b[i] & 0xff);
        return c;
    }

    static int crc16(byte[] b, int n) {
        char[] lo = new char[1], hi = new char[1];
        pl_javacall.ComputeCrc(1, chars(b), n, lo, hi);
        return lo[0] | hi[0] << 8;
    }

    static int crc32(byte[] b, int n) {
        char[] r = new char[4];
        pl_javacall.ComputeCrc32(chars(b), n, r);
        return r[0] | r[1] << 8 | r[2] << 16 | r[3] << 24;
    }

    /** a file list, file settings or records: after an AES authentication an 8-byte MAC follows */
    private byte[] macReply(byte[] r) {
        if (!authAes || session == null || r[0] != OK)
            return r;
        byte[] m = crypt("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, session, new byte[16], Arrays.copyOf(r, (r.length + 15) / 16 * 16));
        return st(OK, Arrays.copyOfRange(r, 1, r.length), Arrays.copyOfRange(m, m.length - 16, m.length - 8));
    }

    /** data sent in frames of at most 59 bytes, each after the first asked for with AF */
    private byte[] frames(byte[] data) {
        for (int off = 59; off < data.length; off += 59)
            out.add(off + 59 < data.length ? st(MORE, Arrays.copyOfRange(data, off, off + 59))
                    : st(OK, Arrays.copyOfRange(data, off, data.length)));
        return data.length <= 59 ? st(OK, data) : st(MORE, Arrays.copyOf(data, 59));
    }

    /** enciphered communication, unless the access rights are free (EE EE) */
    private boolean enciphered(DFile f) {
        // Access rights are never enforced in this stub: they only decide whether data is
        // enciphered. A DESFire card refuses reads, writes and value changes unless the key named
        // in the access rights has been authenticated.
        return f.comm == 3 && f.ar != 0xEEEE && session != null;
    }

    /** data, CRC16, zeros, 3DES CBC when enciphered; else as it is */
    private byte[] encipher(DFile f, byte[] d) {
        if (!enciphered(f))
            return d;
        int n = d.length;
        byte[] p = Arrays.copyOf(d, (n + 2 + 7) / 8 * 8);
        int crc = crc16(d, n);
        p[n] = (byte) crc;
        p[n + 1] = (byte) (crc >> 8);
        return crypt("DESede/CBC/NoPadding", Cipher.ENCRYPT_MODE, Arrays.copyOf(session, 16), new byte[8], p);
    }

    private DFile file(int fid) {
        DFile f = cur.files.get(fid);
        if (f == null)
            throw new Card.Fail(NO_FILE);
        return f;
    }

    public byte[] command(byte[] c) {
        try {
            return dispatch(c);
        } catch (Card.Fail e) {
            return st(e.status);
        }
    }

    private byte[] dispatch(byte[] c) {
        int cmd = c[0] & 0xff;
        if (cmd == MORE)
            return more(Arrays.copyOfRange(c, 1, c.length));
        out.clear();
        in = null;
        pendingAuth = -1;
        switch (cmd) {
            case 0x60:
                out.add(st(MORE, version));
                out.add(st(OK, new byte[] {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0, 0, 0, 0, 0, 0x20, 0x26}));
                return st(MORE, version);
            case 0x6A: {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                for (int aid : apps.keySet())
                    o.write(new byte[] {(byte) aid, (byte) (aid >> 8), (byte) (aid >> 16)}, 0, 3);
                return st(OK, o.toByteArray());
            }
            case 0xCA: {
                int aid = le(c, 1, 3);
                if (apps.containsKey(aid))
                    return st(DUPLICATE);
                // CreateApplication here works whichever application is selected, with no
                // authentication and no check of the key count, unlike a DESFire card, which
                // creates applications only at the PICC level.
                apps.put(aid, app(c[4] & 0xff, c[5] & 0x0F, (c[5] & 0x80) != 0));
                return st(OK);
            }
            case 0x5A: {
                int aid = le(c, 1, 3);
                App a = aid == 0 ? picc : apps.get(aid);
                if (a == null)
                    return st(NO_APP);
                cur = a;
                authKey = -1;
                session = null;
                return st(OK);
            }
            case 0xDA:
                return st(apps.remove(le(c, 1, 3)) == null ? NO_APP : OK);
            // FormatPICC here clears every application with no check of the selected level or of
            // authentication, unlike a DESFire card, which requires the PICC level to be selected
            // and the PICC master key to be authenticated.
            case 0xFC:
                apps.clear();
                cur = picc;
                return st(OK);
            case 0x0A:
            case 0xAA: {
                int k = c[1] & 0xff;
                if (k >= cur.maxKeys)
                    return st(NO_KEY);
                authAes = cmd == 0xAA;
                authKey = -1;
                session = null;
                pendingAuth = k;
                rndB = new byte[authAes ? 16 : 8];
                new SecureRandom().nextBytes(rndB);
                pendingIv = authAes ? crypt("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, cur.keys[k], new byte[16], rndB)
                        : des(Cipher.ENCRYPT_MODE, cur.keys[k], rndB);
                return st(MORE, pendingIv);
            }
            case 0x45:
                return st(OK, new byte[] {(byte) cur.keySettings, (byte) (cur.maxKeys | (cur.aes ? 0x80 : 0))});
            case 0x64:
                return st(OK, new byte[] {(byte) cur.versions[c[1] & 0x0F]});
            // Any open session may change the key settings here, unlike a DESFire card, which
            // requires authentication with the application master key and key settings that allow
            // the change.
            case 0x54: { // change key settings: setting and CRC16, enciphered with the session key
                if (session == null)
                    return st(AUTH);
                byte[] p = sendModeDecipher(session, Arrays.copyOfRange(c, 1, 9));
                if (crc16(p, 1) != le(p, 1, 2))
                    return st(INTEGRITY);
                cur.keySettings = p[0] & 0xff;
                return st(OK);
            }
            case 0xC4:
                return changeKey(c);
            case 0xCD:
            case 0xCB: {
                DFile f = newFile(c, cmd == 0xCD ? 0 : 1);
                f.data = new byte[le(c, 5, 3)];
                return st(OK);
            }
            case 0xCC: {
                DFile f = newFile(c, 2);
                f.lower = le(c, 5, 4);
                f.upper = le(c, 9, 4);
                f.value = le(c, 13, 4);
                return st(OK);
            }
            case 0xC0:
            case 0xC1: {
                DFile f = newFile(c, cmd == 0xC1 ? 3 : 4);
                f.recSize = le(c, 5, 3);
                f.maxRecs = le(c, 8, 3);
                return st(OK);
            }
            case 0x6F: {
                byte[] ids = new byte[cur.files.size()];
                int i = 0;
                for (int fid : cur.files.keySet())
                    ids[i++] = (byte) fid;
                return macReply(st(OK, ids));
            }
            case 0xF5: {
                DFile f = file(c[1] & 0xff);
                byte[] head = {(byte) f.type, (byte) f.comm, (byte) f.ar, (byte) (f.ar >> 8)};
                byte[] rest = f.type < 2 ? new byte[] {(byte) f.data.length, (byte) (f.data.length >> 8), (byte) (f.data.length >> 16)}
                        : f.type == 2 ? Arrays.copyOf(new byte[] {(byte) f.lower, (byte) (f.lower >> 8), (byte) (f.lower >> 16),
                                (byte) (f.lower >> 24), (byte) f.upper, (byte) (f.upper >> 8), (byte) (f.upper >> 16), (byte) (f.upper >> 24)}, 9)
                        : new byte[] {(byte) f.recSize, (byte) (f.recSize >> 8), 0, (byte) f.maxRecs, (byte) (f.maxRecs >> 8), 0,
                                (byte) f.records.size(), 0, 0};
                return macReply(st(OK, head, rest));
            }
            case 0xDF:
                return st(cur.files.remove(c[1] & 0xff) == null ? NO_FILE : OK);
            case 0xBD: {
                DFile f = file(c[1] & 0xff);
                int off = le(c, 2, 3), n = le(c, 5, 3);
                if (n == 0)
                    n = f.data.length - off;
                if (off + n > f.data.length)
                    return st(BOUNDARY);
                return frames(encipher(f, Arrays.copyOfRange(f.data, off, off + n)));
            }
            case 0x3D:
            case 0x3B: {
                DFile f = file(c[1] & 0xff);
                int off = le(c, 2, 3), n = le(c, 5, 3);
                if (cmd == 0x3D ? off + n > f.data.length : off + n > f.recSize)
                    return st(BOUNDARY);
                boolean enc = enciphered(f);
                in = new ByteArrayOutputStream();
                inNeed = enc ? (n + 2 + 7) / 8 * 8 : n;
                inDone = () -> {
                    byte[] d = enc ? sendModeDecipher(session, in.toByteArray()) : in.toByteArray();
                    if (cmd == 0x3B) {
                        byte[] rec = new byte[f.recSize];
                        System.arraycopy(d, 0, rec, off, n);
                        pendingRecords(f).add(rec);
                    } else {
                        if (f.type == 1 && f.pending == null)
                            f.pending = f.data.clone();
                        System.arraycopy(d, 0, f.type == 1 ? f.pending : f.data, off, n);
                    }
                };
                return more(Arrays.copyOfRange(c, 8, c.length));
            }
            case 0x6C: {
                DFile f = file(c[1] & 0xff);
                return st(OK, new byte[] {(byte) f.value, (byte) (f.value >> 8), (byte) (f.value >> 16), (byte) (f.value >> 24)});
            }
            case 0x0C:
            case 0xDC: {
                DFile f = file(c[1] & 0xff);
                int v = (f.pendingValue == null ? f.value : f.pendingValue) + (cmd == 0x0C ? 1 : -1) * le(c, 2, 4);
                if (v < f.lower || v > f.upper)
                    return st(BOUNDARY);
                f.pendingValue = v;
                return st(OK);
            }
            case 0xBB: {
                DFile f = file(c[1] & 0xff);
                int off = le(c, 2, 3), n = le(c, 5, 3), have = f.records.size();
                if (n == 0)
                    n = have - off;
                if (off + n > have || n <= 0)
                    return st(BOUNDARY);
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                for (int i = have - off - n; i < have - off; i++)
                    o.write(f.records.get(i), 0, f.recSize);
                byte[] r = macReply(st(OK, encipher(f, o.toByteArray()))); // the MAC ends the last frame
                return frames(Arrays.copyOfRange(r, 1, r.length));
            }
            case 0xEB:
                pendingRecords(file(c[1] & 0xff)).clear();
                return st(OK);
            case 0xC7:
                for (DFile f : cur.files.values()) {
                    if (f.pendingRecords != null) {
                        f.records = f.pendingRecords;
                        while (f.type == 4 && f.records.size() > f.maxRecs - 1)
                            f.records.remove(0);
                    } else if (f.pendingValue != null) {
                        f.value = f.pendingValue;
                    } else if (f.pending != null) {
                        f.data = f.pending;
                    }
                    f.pending = null;
                    f.pendingRecords = null;
                    f.pendingValue = null;
                }
                return st(OK);
            case 0xA7:
                for (DFile f : cur.files.values()) {
                    f.pending = null;
                    f.pendingRecords = null;
                    f.pendingValue = null;
                }
                return st(OK);
            default:
                // Unknown command codes answer OK in this stub, unlike a DESFire card, which
                // answers 0x1C, illegal command code.
                return st(OK);
        }
    }

    private List<byte[]> pendingRecords(DFile f) {
        if (f.pendingRecords == null)
            f.pendingRecords = new ArrayList<>(f.records);
        if (f.type == 3 && f.pendingRecords.size() >= f.maxRecs)
            throw new Card.Fail(BOUNDARY);
        return f.pendingRecords;
    }

    private DFile newFile(byte[] c, int type) {
        int fid = c[1] & 0xff;
        if (cur.files.containsKey(fid))
            throw new Card.Fail(DUPLICATE);
        DFile f = new DFile();
        f.type = type;
        f.comm = c[2];
        f.ar = le(c, 3, 2);
        cur.files.put(fid, f);
        return f;
    }

    /** AF: the next frame of a reply, the second authentication step, or more data to write */
    private byte[] more(byte[] d) {
        if (!out.isEmpty())
            return out.poll();
        if (pendingAuth >= 0)
            return authenticate(d);
        if (in != null) {
            in.write(d, 0, Math.min(d.length, inNeed - in.size()));
            if (in.size() < inNeed)
                return st(MORE);
            inDone.run();
            in = null;
            return st(OK);
        }
        return st(PARAM);
    }

    private byte[] authenticate(byte[] d) {
        int k = pendingAuth;
        pendingAuth = -1;
        byte[] key = cur.keys[k], rndA, p2;
        if (authAes) {
            byte[] p = crypt("AES/CBC/NoPadding", Cipher.DECRYPT_MODE, key, pendingIv, Arrays.copyOf(d, 32));
            rndA = Arrays.copyOf(p, 16);
            p2 = Arrays.copyOfRange(p, 16, 32);
        } else {
            byte[] p = sendModeDecipher(key, Arrays.copyOf(d, 16));
            rndA = Arrays.copyOf(p, 8);
            p2 = Arrays.copyOfRange(p, 8, 16);
        }
        if (!Arrays.equals(p2, rotl(rndB)))
            return st(AUTH);
        authKey = k;
        int n = rndA.length, hi = authAes ? 12 : 4;
        // a DES key (equal halves) gets the 8-byte session key RndA[0..3] RndB[0..3], twice
        boolean single = !authAes && Arrays.equals(Arrays.copyOf(key, 8), Arrays.copyOfRange(key, 8, 16));
        if (single)
            hi = 0;
        session = new byte[16];
        System.arraycopy(rndA, 0, session, 0, 4);
        System.arraycopy(rndB, 0, session, 4, 4);
        System.arraycopy(rndA, hi, session, 8, 4);
        System.arraycopy(rndB, hi, session, 12, 4);
        byte[] e = authAes ? crypt("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, Arrays.copyOfRange(d, 16, 32), rotl(rndA))
                : des(Cipher.ENCRYPT_MODE, key, rotl(rndA));
        return st(OK, Arrays.copyOf(e, n));
    }

    /**
     * ChangeKey: the new key (XORed with the old one for another key), an optional version byte
     * and a CRC, enciphered with the session key; AES sessions take a CRC32 over the command, the
     * key number and the plain bytes, DES sessions a CRC16 over the plain bytes.
     */
    private byte[] changeKey(byte[] c) {
        if (session == null)
            return st(AUTH);
        int k = c[1] & 0x0F;
        if (k >= cur.maxKeys)
            return st(NO_KEY);
        byte[] p = authAes ? crypt("AES/CBC/NoPadding", Cipher.DECRYPT_MODE, session, new byte[16], Arrays.copyOfRange(c, 2, 34))
                : sendModeDecipher(session, Arrays.copyOfRange(c, 2, 26));
        boolean same = k == authKey;
        byte[] key = Arrays.copyOf(p, 16);
        if (!same)
            for (int i = 0; i < 16; i++)
                key[i] ^= cur.keys[k][i];
        for (int ver = 0; ver < 2; ver++) {
            int n = 16 + ver;
            boolean ok;
            if (authAes) {
                byte[] frame = st(0xC4, new byte[] {c[1]}, Arrays.copyOf(p, n));
                ok = crc32(frame, n + 2) == le(p, n, 4) && (same || crc32(key, 16) == le(p, n + 4, 4));
            } else {
                ok = crc16(p, n) == le(p, n, 2) && (same || crc16(key, 16) == le(p, n + 2, 2));
            }
            if (ok) {
                cur.keys[k] = key;
                cur.versions[k] = ver == 1 ? p[16] & 0xff : 0;
                if (same)
                    session = null;
                return st(OK);
            }
        }
        return st(INTEGRITY);
    }
}
