package sim;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import FWPubLib.pl_javacall;

/**
 * Device stand-in: a simulated MT reader on Bluetooth. Requests are {@code AA BB LEN(2) DEV(2)
 * CMD(2) DATA CHK} with a 00 inserted after each AA in the data, replies {@code AA BB LEN(2)
 * DEV(2) CMD(2) ST DATA CHK}. The byte orders follow the protocol class each reader pairs with:
 * for {@code protocol_rf_ab} (v2 false) the request length is big-endian and the reply length
 * little-endian with an inserted 00 after each AA; for {@code protocol_rf_abV2} (v2 true) the
 * request length is little-endian and the reply length big-endian, not masked. The reader proves
 * itself with the TEA answer to the app's challenge and answers card commands from {@link #card}.
 */
public class MtReader implements BluetoothPeer.Reader {

    public final Card card;
    public final boolean v2;
    public String version = "MT-SIM V1.2";
    public final byte[] flash = new byte[256];
    public int readerMode, antenna, beeps;
    /** a reader that answers the challenge wrongly */
    public boolean wrongAnswer;
    private OutputStream toApp;

    public MtReader(Card card, boolean v2) {
        this.card = card;
        this.v2 = v2;
    }

    public void attach(String mac) throws IOException {
        toApp = BluetoothPeer.attach(mac, this);
    }

    /** the reader sends card data by itself */
    public void report(byte[] data) throws IOException {
        toApp.write(data);
        toApp.flush();
    }

    @Override
    public int frameLength(byte[] f) {
        if (f.length < 4)
            return 0;
        int len = v2 ? (f[2] & 0xff) | (f[3] & 0xff) << 8 : (f[2] & 0xff) << 8 | (f[3] & 0xff);
        int pos = 8, logical = 4;
        while (logical < len - 1) { // the data, each AA followed by an inserted byte
            if (pos >= f.length)
                return 0;
            pos += f[pos] == (byte) 0xAA ? 2 : 1;
            logical++;
        }
        return pos + 1;
    }

    @Override
    public byte[] reply(byte[] f) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 8; i < f.length - 1; i++) {
            data.write(f[i]);
            if (f[i] == (byte) 0xAA)
                i++;
        }
        int cmd = (f[6] & 0xff) << 8 | (f[7] & 0xff), st = 0;
        byte[] d = new byte[0];
        try {
            d = command(cmd, data.toByteArray());
        } catch (Card.Fail e) {
            st = e.status;
        }
        byte[] body = T6Reader.cat(new byte[] {0, 0, f[6], f[7], (byte) st}, d);
        byte chk = 0;
        for (byte b : body)
            chk ^= b;
        body = T6Reader.cat(body, new byte[] {chk});
        int len = body.length;
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(0xAA);
        r.write(0xBB);
        r.write(v2 ? len >> 8 : len);
        r.write(v2 ? len : len >> 8);
        for (byte b : body) {
            r.write(b);
            if (!v2 && b == (byte) 0xAA)
                r.write(0);
        }
        return r.toByteArray();
    }

    static int le(byte[] d, int off) {
        return (d[off] & 0xff) | (d[off + 1] & 0xff) << 8 | (d[off + 2] & 0xff) << 16 | (d[off + 3] & 0xff) << 24;
    }

    static boolean keyB(int type) {
        return type == 0x61 || type == 1;
    }

    byte[] command(int cmd, byte[] d) {
        byte[] none = new byte[0];
        switch (cmd) {
            case 0x0103: { // the challenge's TEA answer, each word low byte first
                int[] v = {(d[0] & 0xff) << 8 | (d[1] & 0xff), (d[2] & 0xff) << 8 | (d[3] & 0xff)};
                pl_javacall.fwcom_tea(new int[4], (char) 32, v);
                byte[] r = {(byte) v[0], (byte) (v[0] >> 8), (byte) v[1], (byte) (v[1] >> 8)};
                if (wrongAnswer)
                    r[0] ^= 0x5A;
                return r;
            }
            case 0x0401:
                return version.getBytes();
            case 0x0601:
                beeps++;
                return none;
            case 0x0106:
                readerMode = d[0];
                return none;
            case 0x0C01:
                antenna = d[0];
                return none;
            case 0x0102: // request: ATQA low byte first
                return card.request(d[0] == 0x52);
            case 0x0202:
                return card.anticoll();
            case 0x0302:
                return new byte[] {(byte) card.select(d)};
            case 0x0402:
                card.halt();
                return none;
            case 0x0702: // key type, block, key
                card.auth(Card.sectorOf(d[1] & 0xff), keyB(d[0]), Arrays.copyOfRange(d, 2, 8));
                return none;
            case 0x0802:
                return card.read(d[0] & 0xff);
            case 0x0902:
                card.write(d[0] & 0xff, Arrays.copyOfRange(d, 1, 17));
                return none;
            case 0x0806: // key type, block, key
                card.auth(Card.sectorOf(d[1] & 0xff), keyB(d[0]), Arrays.copyOfRange(d, 2, 8));
                return card.read(d[1] & 0xff);
            case 0x0906: // key type, block, key, data
                card.auth(Card.sectorOf(d[1] & 0xff), keyB(d[0]), Arrays.copyOfRange(d, 2, 8));
                card.write(d[1] & 0xff, Arrays.copyOfRange(d, 8, 24));
                return none;
            case 0x0A02: // value block, value low byte first
                card.initValue(d[0] & 0xff, le(d, 1));
                return none;
            case 0x0D02:
            case 0x0C02:
                card.valueOp(cmd == 0x0D02 ? '+' : '-', d[0] & 0xff, le(d, 1));
                card.transfer(d[0] & 0xff);
                return none;
            case 0x0B02:
                return Arrays.copyOf(card.read(d[0] & 0xff), 4);
            case 0x0A06: // read flash: length, address
                return Arrays.copyOfRange(flash, d[1] & 0xff, (d[1] & 0xff) + (d[0] & 0xff));
            case 0x0B06:
                System.arraycopy(d, 2, flash, d[1] & 0xff, d[0] & 0xff);
                return none;
            default:
                return none;
        }
    }
}
