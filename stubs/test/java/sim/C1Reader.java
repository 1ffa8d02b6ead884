package sim;

import java.security.SecureRandom;
import java.util.Arrays;

import FWPubLib.pl_javacall;

/**
 * Device stand-in: a simulated C1 reader on USB. It takes {@code 02 02 CMD LenH LenL BODY XOR}
 * frames (the body starts with four parameter bytes) and answers {@code 02 SW1 SW2 LenH LenL DATA
 * XOR}, SW2 0 for success, from {@link #card}.
 */
public class C1Reader extends UsbReader {

    public final Card card;
    public String version = "C1-SIM V2.01";
    /** the DES key the reader answers a handshake with */
    public byte[] handshakeKey = {1, 2, 3, 4, 5, 6, 7, 8};
    /** beeps so far, and the length of the last one in 10 ms */
    public int beeps, beepTime;

    public C1Reader(Card card) {
        this.card = card;
    }

    @Override
    protected int frameLength(byte[] f) {
        return f.length < 5 ? 0 : 6 + (((f[3] & 0xff) << 8) | (f[4] & 0xff));
    }

    @Override
    protected void onFrame(byte[] f) {
        int n = f.length - 6;
        byte chk = 0;
        for (int i = 2; i < 5 + n; i++)
            chk ^= f[i];
        int status = 0;
        byte[] d = new byte[0];
        if (chk != f[5 + n])
            status = 0x50;
        else
            try {
                d = command(f[2] & 0xff, Arrays.copyOfRange(f, 5, 5 + n));
            } catch (Card.Fail e) {
                status = e.status;
            }
        byte[] head = {0x02, 0x00, (byte) status, (byte) (d.length >> 8), (byte) d.length};
        byte x = 0;
        for (byte b : T6Reader.cat(Arrays.copyOfRange(head, 1, 5), d))
            x ^= b;
        reply(T6Reader.cat(new byte[] {0x02}, head), d, new byte[] {x});
    }

    static int u16(byte[] d, int off) {
        return ((d[off] & 0xff) << 8) | (d[off + 1] & 0xff);
    }

    byte[] command(int cmd, byte[] d) {
        switch (cmd) {
            case 0xB0:
                return version.getBytes();
            case 0xB2:
                beeps++;
                beepTime = u16(d, 2);
                return new byte[0];
            case 0xB3: // 0 a card is in the seat
                return new byte[] {(byte) (card.inField ? 0 : 1)};
            case 0xDA: {
                byte[] r = new byte[d[4] & 0xff];
                new SecureRandom().nextBytes(r);
                return r;
            }
            case 0xDB: { // handshake: the random enciphered with the reader's key
                char[] out = new char[d.length + 8];
                pl_javacall.ic_encrypt(Desfire.chars(handshakeKey), Desfire.chars(Arrays.copyOfRange(d, 4, d.length)),
                        (short) (d.length - 4), out);
                byte[] r = new byte[pl_javacall.GetCipherReLen(d.length - 4)];
                for (int i = 0; i < r.length; i++)
                    r[i] = (byte) out[i];
                return r;
            }
            case 0xC0:
                Card.check(card.inField, Card.NO_CARD);
                return card.pan.getBytes();
            // The seat or card type chosen here is ignored and success is answered with no data,
            // just as for every command the switch does not list.
            case 0x40: // choose the seat or the card type
                return new byte[0];
            case 0x41: // read: offset, length (big-endian)
                return card.readMem(u16(d, 0), u16(d, 2));
            case 0x42: // write: offset, 0, 0, data
                card.writeMem(u16(d, 0), Arrays.copyOfRange(d, 4, d.length), d.length - 4);
                return new byte[0];
            case 0x61: // verify the PSC
                card.verifyPsc(Arrays.copyOfRange(d, 4, d.length));
                return new byte[0];
            case 0x62:
                card.changePsc(Arrays.copyOf(Arrays.copyOfRange(d, 4, d.length), 3));
                return new byte[0];
            case 0x6A:
                return new byte[] {(byte) card.errorCounter()};
            case 0x70: // CPU reset: protocol type (0 for T=0), ATR
                Card.check(card.inField, Card.NO_CARD);
                return T6Reader.cat(new byte[] {0}, card.cpu.atr);
            case 0x75: // T=0 APDU after four zero bytes
                return card.cpu.apdu(Arrays.copyOfRange(d, 4, d.length));
            default:
                return new byte[0];
        }
    }
}
