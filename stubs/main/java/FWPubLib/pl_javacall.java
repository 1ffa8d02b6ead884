package FWPubLib;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's helper library (hex conversion, byte order, CRC, DES/3DES/AES, TEA),
 * written from its callers. Each char holds one byte; inputs are masked with 0xff.
 */
public class pl_javacall {

    public pl_javacall() {
    }

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** binary to ASCII hex; nChars = 2 x bytes */
    public static void _hex_a(char[] out, char[] in, int nChars) {
        for (int i = 0; i < nChars / 2; i++) {
            out[2 * i] = HEX[(in[i] >> 4) & 0x0f];
            out[2 * i + 1] = HEX[in[i] & 0x0f];
        }
    }

    /** ASCII hex (either case) to binary; returns nBytes, 0 on a bad digit */
    public static int _a_hex(char[] out, char[] in, int nBytes) {
        for (int i = 0; i < nBytes; i++) {
            int hi = Character.digit(in[2 * i] & 0xff, 16), lo = Character.digit(in[2 * i + 1] & 0xff, 16);
            if (hi < 0 || lo < 0)
                return 0;
            out[i] = (char) (hi << 4 | lo);
        }
        return nBytes;
    }

    /** order 1 big-endian, 0 little-endian */
    public static void ULToMultiByte(int v, char[] out, int n, int order) {
        for (int i = 0; i < n; i++) {
            int shift = 8 * (order == 1 ? n - 1 - i : i);
            out[i] = (char) ((v >>> shift) & 0xff);
        }
    }

    public static void MultiByteToUL(char[] in, int n, int order, int[] out) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            int shift = 8 * (order == 1 ? n - 1 - i : i);
            v |= (in[i] & 0xff) << shift;
        }
        out[0] = v;
    }

    /** type 1 CRC_A (ISO 14443-3 A), type 2 CRC_B; lo is sent first */
    public static void ComputeCrc(int type, char[] d, int n, char[] lo, char[] hi) {
        int crc = type == 1 ? 0x6363 : 0xFFFF;
        for (int i = 0; i < n; i++) {
            crc ^= d[i] & 0xff;
            for (int b = 0; b < 8; b++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
        }
        if (type != 1)
            crc = ~crc & 0xFFFF;
        lo[0] = (char) (crc & 0xff);
        hi[0] = (char) ((crc >> 8) & 0xff);
    }

    /** DESFire CRC32: reflected 0xEDB88320, init 0xFFFFFFFF, no final xor, LSB first */
    public static void ComputeCrc32(char[] d, int n, char[] out) {
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < n; i++) {
            crc ^= d[i] & 0xff;
            for (int b = 0; b < 8; b++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xEDB88320 : crc >>> 1;
        }
        ULToMultiByte(crc, out, 4, 0);
    }

    public static int genXor(char[] d, int n) {
        int x = 0;
        for (int i = 0; i < n; i++)
            x ^= d[i] & 0xff;
        return x;
    }

    /** TEA over two 16-bit words held in the low halves of v[0] and v[1] */
    public static void fwcom_tea(int[] key, char rounds, int[] v) {
        int v0 = v[0] & 0xffff, v1 = v[1] & 0xffff, sum = 0;
        for (int i = 0; i < rounds; i++) {
            sum = (sum + 0x9E37) & 0xffff;
            v0 = (v0 + ((((v1 << 4) + key[0]) ^ (v1 + sum) ^ ((v1 >> 5) + key[1])) & 0xffff)) & 0xffff;
            v1 = (v1 + ((((v0 << 4) + key[2]) ^ (v0 + sum) ^ ((v0 >> 5) + key[3])) & 0xffff)) & 0xffff;
        }
        v[0] = v0;
        v[1] = v1;
    }

    // ---- block ciphers ----

    private static byte[] bytes(char[] c, int off, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) c[off + i];
        return b;
    }

    private static void chars(byte[] b, char[] out, int off) {
        for (int i = 0; i < b.length; i++)
            out[off + i] = (char) (b[i] & 0xff);
    }

    private static byte[] run(String alg, int mode, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher c = Cipher.getInstance(alg);
            String name = alg.substring(0, alg.indexOf('/'));
            if (iv == null)
                c.init(mode, new SecretKeySpec(key, name));
            else
                c.init(mode, new SecretKeySpec(key, name), new IvParameterSpec(iv));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** a 2-key 3DES key as a 24-byte DESede key K1 K2 K1 */
    private static byte[] ede(char[] key) {
        byte[] k = new byte[24];
        for (int i = 0; i < 24; i++)
            k[i] = (byte) key[i % 16];
        return k;
    }

    private static byte[] block(int mode, byte[] k24, byte[] in8) {
        return run("DESede/ECB/NoPadding", mode, k24, null, in8);
    }

    /** 3DES CBC decrypt, receive mode: P = D(C) xor previous C; hex in, binary out */
    public static void tripledecry_CBC(char[] key, char[] iv, char[] hexIn, int nChars, char[] out) {
        cbcDecrypt(key, iv, hexIn, nChars, out, false);
    }

    /** DESFire send mode: C = D(P xor previous C); hex in, binary out */
    public static void tripledecry_CBC_sendMode(char[] key, char[] iv, char[] hexIn, int nChars, char[] out) {
        cbcDecrypt(key, iv, hexIn, nChars, out, true);
    }

    private static void cbcDecrypt(char[] key, char[] iv, char[] hexIn, int nChars, char[] out, boolean send) {
        int n = nChars / 2;
        char[] bin = new char[n];
        _a_hex(bin, hexIn, n);
        byte[] k = ede(key), prev = bytes(iv, 0, 8);
        for (int off = 0; off + 8 <= n; off += 8) {
            byte[] blk = bytes(bin, off, 8);
            if (send) {
                for (int i = 0; i < 8; i++)
                    blk[i] ^= prev[i];
                prev = block(Cipher.DECRYPT_MODE, k, blk);
                chars(prev, out, off);
            } else {
                byte[] p = block(Cipher.DECRYPT_MODE, k, blk);
                for (int i = 0; i < 8; i++)
                    p[i] ^= prev[i];
                chars(p, out, off);
                prev = blk;
            }
        }
    }

    /** 3DES CBC encrypt, binary in */
    public static void tripleencry_CBC_sendMode(char[] key, char[] iv, char[] in, int nBytes, char[] out) {
        chars(run("DESede/CBC/NoPadding", Cipher.ENCRYPT_MODE, ede(key), bytes(iv, 0, 8), bytes(in, 0, nBytes)), out, 0);
    }

    /** DESFire legacy MAC: 3DES CBC, IV 0, zero padding, first 4 bytes of the last block */
    public static void getMAC(char[] data, int n, char[] mac, char[] key) {
        char[] pad = new char[(n + 7) / 8 * 8];
        System.arraycopy(data, 0, pad, 0, n);
        char[] enc = new char[pad.length];
        tripleencry_CBC_sendMode(key, new char[8], pad, pad.length, enc);
        System.arraycopy(enc, pad.length - 8, mac, 0, 4);
    }

    private static void aes(int mode, char[] iv, char[] key, char[] data, int n) {
        String alg = iv == null ? "AES/ECB/NoPadding" : "AES/CBC/NoPadding";
        chars(run(alg, mode, bytes(key, 0, 16), iv == null ? null : bytes(iv, 0, 16), bytes(data, 0, n)), data, 0);
    }

    public static void Cipher_CBC(char[] iv, char[] key, char[] data, int n) {
        aes(Cipher.ENCRYPT_MODE, iv, key, data, n);
    }

    public static void InvCipher_CBC(char[] iv, char[] key, char[] data, int n) {
        aes(Cipher.DECRYPT_MODE, iv, key, data, n);
    }

    public static void Cipher_ECB(char[] key, char[] data, int n) {
        aes(Cipher.ENCRYPT_MODE, null, key, data, n);
    }

    public static void InvCipher_ECB(char[] key, char[] data, int n) {
        aes(Cipher.DECRYPT_MODE, null, key, data, n);
    }

    // ---- PBOC style single DES / 3DES ----

    public static int GetCipherReLen(int n) {
        return (n + 7) / 8 * 8;
    }

    /** pads with 80 00.. when n is not a multiple of 8 (always, for a MAC) */
    private static char[] pboc(char[] in, int n, boolean always) {
        int len = always ? n / 8 * 8 + 8 : GetCipherReLen(n);
        char[] p = new char[len];
        System.arraycopy(in, 0, p, 0, n);
        if (len > n)
            p[n] = 0x80;
        return p;
    }

    /** single DES ECB */
    public static int ic_encrypt(char[] key, char[] in, short n, char[] out) {
        char[] p = pboc(in, n, false);
        chars(run("DES/ECB/NoPadding", Cipher.ENCRYPT_MODE, bytes(key, 0, 8), null, bytes(p, 0, p.length)), out, 0);
        return 0;
    }

    /** single DES chained from iv, so the last block is a MAC */
    public static int ic_encrypt_ECB(char[] key, char[] in, short n, char[] out, char[] iv) {
        char[] p = pboc(in, n, false);
        chars(run("DES/CBC/NoPadding", Cipher.ENCRYPT_MODE, bytes(key, 0, 8), bytes(iv, 0, 8), bytes(p, 0, p.length)), out, 0);
        return 0;
    }

    /** 2-key 3DES ECB; 0 = OK */
    public static int ic_encrypt_3DES_ECB(char[] key, char[] in, short n, char[] out) {
        char[] p = pboc(in, n, false);
        chars(run("DESede/ECB/NoPadding", Cipher.ENCRYPT_MODE, ede(key), null, bytes(p, 0, p.length)), out, 0);
        return 0;
    }

    /** PBOC retail MAC: single DES CBC with the left half, 3DES on the last block; 0 = OK */
    public static int ic_encrypt_3DES_ECB_MAC(char[] key, char[] in, short n, char[] mac, char[] iv) {
        char[] p = pboc(in, n, true);
        byte[] left = bytes(key, 0, 8), chain = bytes(iv, 0, 8);
        if (p.length > 8)
            chain = run("DES/CBC/NoPadding", Cipher.ENCRYPT_MODE, left, chain, bytes(p, 0, p.length - 8));
        byte[] last = bytes(p, p.length - 8, 8);
        for (int i = 0; i < 8; i++)
            last[i] ^= chain[chain.length - 8 + i];
        chars(block(Cipher.ENCRYPT_MODE, ede(key), last), mac, 0);
        return 0;
    }
}
