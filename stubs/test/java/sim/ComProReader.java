package sim;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Device stand-in: a simulated comPro reader. Requests are {@code AA idx LEN(2) 00 00 CMD(2) DATA
 * XOR}, replies {@code AA idx LEN(2) dev(2) cmd(2) ST DATA XOR}, answered from {@link #card}. On
 * USB a request goes in raw 32-byte packets, each but the last acknowledged; a reply of more than
 * 22 data bytes is continued in raw 32-byte packets, one per 0xFEFF request. On Bluetooth the same
 * frames travel whole on the socket's pipes.
 */
public class ComProReader implements ShadowUsbConnection.Peer {

    public final Card card;
    public String version = "COMPRO-SIM V3.0";
    public final byte[] flash = new byte[256];
    public byte[] readOnlyPara = new byte[0], appendData = new byte[0], identifyPara = new byte[0];
    public int autoType, autoTime, readerMode, beeps;
    private byte[] rnd15 = new byte[2];

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> replies = new ArrayDeque<>();
    /** what the reader reports by itself, one packet each */
    private final ArrayDeque<byte[]> reports = new ArrayDeque<>();
    private byte[] rest;

    public ComProReader(Card card) {
        this.card = card;
    }

    /** the reader sends a packet by itself (auto-reported card data) */
    public void report(byte[] data) {
        reports.add(Arrays.copyOf(data, 32));
    }

    static int frameLength(byte[] f) {
        return f.length < 4 ? 0 : (((f[2] & 0xff) << 8) | (f[3] & 0xff)) + 5;
    }

    @Override
    public void out(byte[] packet, int len) {
        frame.write(packet, 0, len);
        byte[] f = frame.toByteArray();
        int n = frameLength(f);
        if (n == 0 || f.length < n) {
            replies.add(new byte[32]); // acknowledges the packet
            return;
        }
        frame.reset();
        byte[] r = handle(Arrays.copyOf(f, n));
        if (r == null)
            return;
        int data = r.length - 10;
        if (data <= 22) {
            replies.add(Arrays.copyOf(r, 32));
        } else {
            replies.add(Arrays.copyOf(r, 32));
            rest = Arrays.copyOfRange(r, 32, r.length);
        }
    }

    @Override
    public byte[] in() {
        return !replies.isEmpty() ? replies.poll() : reports.poll();
    }

    /** the reply frame, or null when a continuation packet was queued instead */
    byte[] handle(byte[] f) {
        int cmd = ((f[6] & 0xff) << 8) | (f[7] & 0xff);
        if (cmd == 0xFEFF) {
            if (rest != null) {
                replies.add(Arrays.copyOf(rest, 32));
                rest = rest.length > 32 ? Arrays.copyOfRange(rest, 32, rest.length) : null;
            }
            return null;
        }
        rest = null;
        byte x = 0;
        for (int i = 1; i < f.length - 1; i++)
            x ^= f[i];
        int st = 0;
        byte[] d = new byte[0];
        if (f[0] != (byte) 0xAA || x != f[f.length - 1])
            st = 0x06;
        else
            try {
                d = command(cmd, Arrays.copyOfRange(f, 8, f.length - 1));
            } catch (Card.Fail e) {
                st = e.status;
            }
        int len = d.length + 5;
        byte[] r = T6Reader.cat(new byte[] {(byte) 0xAA, f[1], (byte) (len >> 8), (byte) len, 0, 0, f[6], f[7], (byte) st}, d, new byte[1]);
        for (int i = 1; i < r.length - 1; i++)
            r[r.length - 1] ^= r[i];
        return r;
    }

    static int be(byte[] d, int off, int n) {
        int v = 0;
        for (int i = 0; i < n; i++)
            v = (v << 8) | (d[off + i] & 0xff);
        return v;
    }

    static byte[] be4(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /** key A is 0x60 or 1, key B 0x61 or 2 */
    static boolean keyB(int type) {
        return type == 0x61 || type == 2;
    }

    byte[] command(int cmd, byte[] d) {
        byte[] none = new byte[0];
        switch (cmd) {
            case 0x0000:
                return version.getBytes();
            case 0x0002: // user flash size, little-endian
                return new byte[] {(byte) flash.length, (byte) (flash.length >> 8), 0, 0};
            case 0x0003: // read flash: length, address
                return Arrays.copyOfRange(flash, d[1] & 0xff, (d[1] & 0xff) + (d[0] & 0xff));
            case 0x0004:
                System.arraycopy(d, 2, flash, d[1] & 0xff, d[0] & 0xff);
                return none;
            case 0x1030:
                readOnlyPara = d;
                return none;
            case 0x1031:
                return readOnlyPara;
            case 0x1032:
                appendData = d;
                return none;
            case 0x1033:
                return appendData;
            case 0x00F3: // auto-report data type, time (big-endian)
                autoType = d[0];
                autoTime = be(d, 1, 2);
                return none;
            case 0x00F4:
                return new byte[] {(byte) autoType, (byte) (autoTime >> 8), (byte) autoTime};
            case 0x00F1:
                identifyPara = d;
                return none;
            case 0x00F2:
                return identifyPara;
            case 0x1036:
                readerMode = d[0];
                return none;
            case 0x1037:
                return new byte[] {(byte) readerMode};
            case 0xFF00:
                beeps++;
                return none;
            case 0x102E: // RF field reset
                card.halt();
                return none;
            case 0x1000: { // request (0x26 idle, 0x52 all), anticollision, select: ATQA, SAK, UID
                byte[] atqa = card.request(d[0] == 0x52);
                byte[] uid = card.anticoll();
                return T6Reader.cat(atqa, new byte[] {(byte) card.select(uid)}, uid);
            }
            case 0x1001: // key type, block, key
                card.auth(Card.sectorOf(d[1] & 0xff), keyB(d[0]), Arrays.copyOfRange(d, 2, 8));
                return none;
            case 0x1002:
                return card.read(d[0] & 0xff);
            case 0x1003:
                card.write(d[0] & 0xff, Arrays.copyOfRange(d, 1, 17));
                return none;
            case 0x1004:
                card.halt();
                return none;
            case 0x1005: // sector, block, key type, key
                card.auth(d[0] & 0xff, keyB(d[2]), Arrays.copyOfRange(d, 3, 9));
                return card.read((d[0] & 0xff) * 4 + (d[1] & 0xff));
            case 0x1006: // sector, block, key, data, key type
                card.auth(d[0] & 0xff, keyB(d[24]), Arrays.copyOfRange(d, 2, 8));
                card.write((d[0] & 0xff) * 4 + (d[1] & 0xff), Arrays.copyOfRange(d, 8, 24));
                return none;
            case 0x1007: // value block with a big-endian value
                card.initValue(d[0] & 0xff, be(d, 1, 4));
                return none;
            case 0x1008:
            case 0x1009:
                card.valueOp(cmd == 0x1008 ? '+' : '-', d[0] & 0xff, be(d, 1, 4));
                card.transfer(d[0] & 0xff);
                return none;
            case 0x100A: {
                byte[] b = card.read(d[0] & 0xff);
                return new byte[] {b[3], b[2], b[1], b[0]};
            }
            case 0x1010:
                return card.read(d[0] & 0xff);
            case 0x1011:
                card.write(d[0] & 0xff, Arrays.copyOfRange(d, 1, 5));
                return none;
            case 0x101E:
                return card.cpu.ats;
            case 0x101F: // level, advanced, APDU
                return card.cpu.apdu(Arrays.copyOfRange(d, 2, d.length));
            case 0x1060: // find an ISO15693 tag: its UID
                Card.check(card.inField && !card.quiet, Card.NO_CARD);
                return card.uid15;
            case 0x1061:
                return iso15693(d[0] & 0xff, Arrays.copyOfRange(d, 9, d.length));
            case 0x1800: // contact card state: 0 present
                return new byte[] {(byte) (card.inField ? 0 : 1)};
            case 0x1880:
                return card.cpu.atr;
            case 0x1881:
                return card.cpu.apdu(Arrays.copyOfRange(d, 1, d.length));
            default:
                return none;
        }
    }

    /** an ISO15693 command code with its parameters, to the tag addressed by UID */
    byte[] iso15693(int code, byte[] c) {
        byte[] none = new byte[0];
        switch (code) {
            case 0x02:
                card.quiet = true;
                return none;
            case 0x25:
            case 0x26:
                card.quiet = false;
                return none;
            case 0x20:
                return card.read15(c[0] & 0xff);
            case 0x23: {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                for (int i = 0; i < (c[1] & 0xff); i++)
                    o.write(card.read15((c[0] & 0xff) + i), 0, 4);
                return o.toByteArray();
            }
            case 0x21:
                card.write15(c[0] & 0xff, Arrays.copyOfRange(c, 1, 5));
                return none;
            case 0x24:
                for (int i = 0; i < (c[1] & 0xff); i++)
                    card.write15((c[0] & 0xff) + i, Arrays.copyOfRange(c, 2 + 4 * i, 6 + 4 * i));
                return none;
            case 0x22:
                card.lock15(c[0] & 0xff);
                return none;
            case 0x27:
                card.writeAfi(c[0]);
                return none;
            case 0x28:
                card.afiLocked = true;
                return none;
            case 0x29:
                card.writeDsfid(c[0]);
                return none;
            case 0x2A:
                card.dsfidLocked = true;
                return none;
            case 0x2B:
                return card.systemInfo();
            case 0x2C:
                return card.securityInfo(c[0] & 0xff, c[1] & 0xff);
            case 0xB2:
                new java.security.SecureRandom().nextBytes(rnd15);
                return rnd15.clone();
            case 0xB3: { // type, password XORed with the random
                byte[] p = new byte[4];
                for (int i = 0; i < 4; i++)
                    p[i] = (byte) (c[1 + i] ^ rnd15[i % 2]);
                card.setPassword15(p);
                return none;
            }
            case 0xB4:
                card.writePassword15(Arrays.copyOfRange(c, 1, 5));
                return none;
            default:
                return none;
        }
    }

    /** the same reader on Bluetooth, on the RFCOMM socket the app opens to this address */
    public void attachBluetooth(String mac) throws IOException {
        BluetoothPeer.attach(mac, new BluetoothPeer.Reader() {
            public int frameLength(byte[] f) {
                return ComProReader.frameLength(f);
            }

            public byte[] reply(byte[] frame) {
                return handle(frame);
            }
        });
    }
}
