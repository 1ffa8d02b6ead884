package sim;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Device stand-in: a simulated T6 reader on USB. It takes {@code 02 05 CMD LEN DATA CHK} frames and
 * answers {@code [hdr, hdr, STATUS, RLEN, DATA]} from {@link #card}.
 */
public class T6Reader extends UsbReader {

    public final Card card;
    public final byte[] eeprom = new byte[1024];
    public String version = "T6-SIM V1.00";
    /** what the two LCD lines show */
    public final String[] lcd = {"", ""};
    /** keypad codes typed on the reader, as a PIN entry reads them */
    public byte[] keys = new byte[0];
    public int beeps;
    private boolean pinEntry;
    private final byte[] loadedKey = new byte[6];

    private final ByteArrayOutputStream chain = new ByteArrayOutputStream();

    public T6Reader(Card card) {
        this.card = card;
    }

    @Override
    protected int frameLength(byte[] f) {
        return f.length < 4 ? 0 : 5 + (f[3] & 0xff);
    }

    @Override
    protected void onFrame(byte[] f) {
        int n = f[3] & 0xff;
        byte chk = 0;
        for (int i = 1; i < 4 + n; i++)
            chk ^= f[i];
        if (f[1] != 0x05 || chk != f[4 + n]) {
            reply(0x50, new byte[0]);
            return;
        }
        try {
            reply(0, command(f[2] & 0xff, Arrays.copyOfRange(f, 4, 4 + n)));
        } catch (Card.Fail e) {
            reply(e.status, new byte[0]);
        }
    }

    private void reply(int status, byte[] d) {
        reply(new byte[] {0x02, 0x05, (byte) status, (byte) d.length}, d, new byte[0]);
    }

    static int u16le(byte[] d, int off) {
        return (d[off] & 0xff) | (d[off + 1] & 0xff) << 8;
    }

    static int s32le(byte[] d, int off) {
        return u16le(d, off) | u16le(d, off + 2) << 16;
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts)
            o.write(p, 0, p.length);
        return o.toByteArray();
    }

    byte[] command(int cmd, byte[] d) {
        byte[] none = new byte[0];
        switch (cmd) {
            case 0x80: // version
                return version.getBytes();
            case 0x57: // beep
                beeps++;
                return none;
            case 0x38: { // write EEPROM: offset (big-endian), length, data
                int off = ((d[0] & 0xff) << 8) | (d[1] & 0xff);
                System.arraycopy(d, 3, eeprom, off, d[2] & 0xff);
                return none;
            }
            case 0x37: { // read EEPROM
                int off = ((d[0] & 0xff) << 8) | (d[1] & 0xff);
                return Arrays.copyOfRange(eeprom, off, off + (d[2] & 0xff));
            }
            case 0x4C: // load key (serial): key num, sector, the MAC block, whose bytes 8..13 are the key
                System.arraycopy(d, 10, loadedKey, 0, 6);
                return none;
            case 0x41: // request: 0 idle cards, 1 all
                return card.request(d[0] != 0);
            case 0x42:
            case 0xB2: // anticollision at a cascade level
                return card.anticoll();
            case 0x43:
                return new byte[] {(byte) card.select(d)};
            case 0x44: // authenticate with the loaded key
                card.auth(d[1] & 0xff, (d[0] & 4) != 0, loadedKey);
                return none;
            case 0x60: // authenticate with a given key: mode, sector, key
                card.auth(d[1] & 0xff, (d[0] & 4) != 0, Arrays.copyOfRange(d, 2, 8));
                return none;
            case 0x46:
                return card.read(d[0] & 0xff);
            case 0x47:
                card.write(d[0] & 0xff, Arrays.copyOfRange(d, 1, 17));
                return none;
            case 0x48:
                card.valueOp('+', d[0] & 0xff, s32le(d, 1));
                return none;
            case 0x49:
                card.valueOp('-', d[0] & 0xff, s32le(d, 1));
                return none;
            case 0x4A:
                card.valueOp('=', d[0] & 0xff, 0);
                return none;
            case 0x4B:
                card.transfer(d[0] & 0xff);
                return none;
            case 0x45:
                card.halt();
                return none;
            case 0x70:
                return memoryCard(d);
            case 0xA5: // activate the ISO14443-4 card: its ATS
                chain.reset();
                return card.cpu.ats;
            case 0xA6:
                return tcl(d);
            case 0x7E: // contact CPU reset: length, ATR
                return cat(new byte[] {(byte) card.cpu.atr.length}, card.cpu.atr);
            case 0x7D: { // contact CPU APDU (T=0): length, APDU
                byte[] r = card.cpu.apdu(Arrays.copyOfRange(d, 1, 1 + (d[0] & 0xff)));
                return cat(new byte[] {(byte) r.length}, r);
            }
            case 0x91: { // ISO15693 inventory: length, DSFID, UID
                Card.check(card.inField && !card.quiet, Card.NO_CARD);
                return cat(new byte[] {9, (byte) card.dsfid}, card.uid15);
            }
            case 0x92:
                card.quiet = true;
                return none;
            case 0x93:
            case 0x94:
                card.quiet = false;
                return none;
            case 0x95: { // read blocks: addr, count, key type, password
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                for (int i = 0; i < (d[1] & 0xff); i++)
                    o.write(card.read15((d[0] & 0xff) + i), 0, 4);
                return cat(new byte[] {(byte) o.size()}, o.toByteArray());
            }
            case 0x96: // write block: key type, addr, count, 4 data bytes, password
                card.write15(d[1] & 0xff, Arrays.copyOfRange(d, 3, 7));
                return none;
            case 0x97:
                card.lock15(d[1] & 0xff);
                return none;
            case 0x98:
                card.writeAfi(d[1]);
                return none;
            case 0x99:
                card.afiLocked = true;
                return none;
            case 0x9A:
                card.writeDsfid(d[1]);
                return none;
            case 0x9B:
                card.dsfidLocked = true;
                return none;
            case 0x9C:
                return card.systemInfo();
            case 0x9D:
                return card.securityInfo(d[1] & 0xff, d[2] & 0xff);
            case 0x9E: // password, key type, 4-byte password
                card.setPassword15(Arrays.copyOfRange(d, 9, 13));
                return none;
            case 0x9F:
                card.writePassword15(Arrays.copyOfRange(d, 9, 13));
                return none;
            case 0x88:
                return card.atqb();
            case 0x8A:
                card.attrib(d);
                return none;
            case 0x89:
                return atTag(d);
            case 0x53: // LCD: line, start, length, GBK text
                lcd[(d[0] & 0xff) - 1] = new String(d, 3, d[2] & 0xff, Charset.forName("GBK"));
                return none;
            case 0x55:
                lcd[(d[0] & 0xff) - 1] = "";
                return none;
            case 0xC2:
                pinEntry = true;
                return none;
            case 0xC3:
                Card.check(pinEntry, Card.PARAM);
                pinEntry = false;
                return keys;
            case 0xC4:
                pinEntry = false;
                return none;
            case 0xC5:
                return keys;
            default:
                return none;
        }
    }

    /**
     * T=CL block: address (0x07 DESFire, 0x09 ISO APDU or MIFARE Plus), length, 0, PCB, data. A
     * chained I-block gets an R(ACK); the last one the card's answer in an I-block.
     */
    private byte[] tcl(byte[] d) {
        int addr = d[0], pcb = d[3] & 0xff;
        // Any R- or S-block is answered with its own PCB and no data. Under ISO/IEC 14443-4, a
        // card that receives an R-block instead retransmits its last block or answers with an
        // R(ACK), rather than echoing it.
        if ((pcb & 0xE0) != 0)
            return new byte[] {(byte) addr, 0, (byte) pcb};
        chain.write(d, 4, (d[1] & 0xff) - 2);
        if ((pcb & 0x10) != 0)
            return new byte[] {(byte) addr, 0, (byte) (0xA2 | (pcb & 1))};
        byte[] c = chain.toByteArray();
        chain.reset();
        byte[] r = addr == 0x07 ? card.desfire.command(c) : c[0] == 0x70 || c[0] == 0x72 ? card.mfPlus(c) : card.cpu.apdu(c);
        return cat(new byte[] {(byte) addr, (byte) r.length, (byte) (0x02 | (pcb & 1))}, r);
    }

    /** SLE4442/4428 sub-commands: 'q' read, 'r' write, 'u' verify, 'v' change PSC, 'w' counter */
    private byte[] memoryCard(byte[] d) {
        switch (d[0]) {
            case 'q':
                return card.readMem(d[1] & 0xff, d[2] & 0xff);
            case 'r':
                card.writeMem(d[1] & 0xff, Arrays.copyOfRange(d, 3, d.length), d[2] & 0xff);
                return new byte[0];
            case 'u':
                card.verifyPsc(Arrays.copyOfRange(d, 3, 6));
                return new byte[0];
            case 'v':
                card.changePsc(Arrays.copyOfRange(d, 3, 6));
                return new byte[0];
            case 'w':
                return new byte[] {(byte) card.errorCounter()};
            default:
                return new byte[0];
        }
    }

    /** AT tag: 06 check key, 04 read, 03 write (key from 3 sets the key), 02 lock, 0A halt, 0E count */
    private byte[] atTag(byte[] d) {
        byte[] pwd = Arrays.copyOfRange(d, 2, 10);
        Card.check(card.inField, Card.NO_CARD);
        switch (d[0]) {
            case 0x06:
                Card.check(Arrays.equals(pwd, card.atKey), Card.AUTH_ERR);
                return new byte[0];
            case 0x04:
                return cat(new byte[] {0x04, d[1]}, card.atData);
            case 0x03:
                Card.check(!card.atLocked, Card.LOCKED);
                if (d[1] == 3)
                    card.atKey = pwd;
                else
                    card.atData = pwd;
                return new byte[0];
            case 0x02:
                card.atLocked = true;
                return new byte[0];
            case 0x0E:
                card.atCount++;
                return new byte[0];
            default:
                return new byte[0];
        }
    }
}
