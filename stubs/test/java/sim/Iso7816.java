package sim;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Device stand-in: a plain ISO 7816 CPU card answering APDUs from a file system kept in memory.
 * A command it doesn't model gets 90 00 and no data.
 */
public class Iso7816 {

    /** contact reset reply (T=0) */
    public byte[] atr = {0x3B, 0x02, 0x14, 0x50};
    /** ISO14443-4 answer to select */
    public byte[] ats = {0x05, 0x72, (byte) 0x80, 0x40, 0x02};

    static class File {
        final int fid;
        byte[] data = new byte[0];
        final Map<Integer, File> children = new LinkedHashMap<>();
        File parent;

        File(int fid) {
            this.fid = fid;
        }
    }

    File mf = new File(0x3F00), cur = mf, ef;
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
        int ins = c[1] & 0xff, p1 = c[2] & 0xff, p2 = c[3] & 0xff;
        int lc = c.length > 5 ? c[4] & 0xff : 0;
        byte[] data = Arrays.copyOfRange(c, Math.min(5, c.length), Math.min(5 + lc, c.length));
        int le = c.length == 5 ? (c[4] & 0xff) : 0;
        switch (ins) {
            case 0x84: // GET CHALLENGE
                challenge = new byte[Math.max(le, 4)];
                new SecureRandom().nextBytes(challenge);
                return sw(0x9000, Arrays.copyOf(challenge, le));
            case 0xA4: // SELECT by file id
                return select(data);
            case 0xB0: { // READ BINARY
                int off = (p1 << 8) | p2;
                if (ef == null)
                    return sw(0x6A82);
                if (off + le > ef.data.length)
                    return sw(0x6B00);
                return sw(0x9000, Arrays.copyOfRange(ef.data, off, off + le));
            }
            case 0xD6: { // UPDATE BINARY
                int off = (p1 << 8) | p2;
                if (ef == null)
                    return sw(0x6A82);
                if (off + data.length > ef.data.length)
                    ef.data = Arrays.copyOf(ef.data, off + data.length);
                System.arraycopy(data, 0, ef.data, off, data.length);
                return sw(0x9000);
            }
            default:
                return sw(0x9000);
        }
    }

    private byte[] select(byte[] data) {
        int fid = data.length >= 2 ? ((data[0] & 0xff) << 8) | (data[1] & 0xff) : 0x3F00;
        if (fid == 0x3F00) {
            cur = mf;
            ef = null;
            return sw(0x9000);
        }
        File f = cur.children.get(fid);
        if (f == null)
            return sw(0x6A82);
        ef = f;
        return sw(0x9000);
    }
}
