package sim;

import java.util.Arrays;

/**
 * Device stand-in: the one card that the simulated readers see, kept in memory. It answers as an
 * ISO14443A card (Mifare Classic, or Ultralight/NTAG pages), an ISO15693 tag, an ISO14443B card,
 * an AT tag, a contact memory card (SLE4442, SLE4428, 24Cxx) and, through {@link #cpu}, a CPU card.
 * A refused operation throws {@link Fail} with the status the reader reports.
 */
public class Card {

    public static final int NO_CARD = 0x01, AUTH_ERR = 0x04, NOT_AUTH = 0x05, LOCKED = 0x07, PSC_ERR = 0x08, PARAM = 0x09;

    public static class Fail extends RuntimeException {
        public final int status;

        public Fail(int status) {
            super("status " + status);
            this.status = status;
        }
    }

    static void check(boolean ok, int status) {
        if (!ok)
            throw new Fail(status);
    }

    // ---- ISO14443A ----
    public boolean inField = true;
    public boolean ultralight = false;
    public byte[] uid = {0x11, 0x22, 0x33, 0x44};
    public byte[] atqa = {0x04, 0x00};
    public int sak = 0x08;
    /** Mifare Classic 4K: sectors 0..31 of 4 blocks, 32..39 of 16 */
    public final byte[][] blocks = new byte[256][16];
    private boolean halted, selected;
    private int authSector = -1;
    private int register;

    public Card() {
        for (int s = 0; s < 40; s++)
            System.arraycopy(new byte[] {-1, -1, -1, -1, -1, -1, -1, 0x07, (byte) 0x80, 0x69, -1, -1, -1, -1, -1, -1}, 0,
                    blocks[trailer(s)], 0, 16);
        System.arraycopy(uid, 0, blocks[0], 0, 4);
    }

    /** REQA (all false) or WUPA (all true): the ATQA */
    public byte[] request(boolean all) {
        check(inField && (all || !halted), NO_CARD);
        halted = selected = false;
        authSector = -1;
        return atqa;
    }

    public byte[] anticoll() {
        check(inField && !halted, NO_CARD);
        return uid;
    }

    /** the SAK */
    public int select(byte[] serial) {
        check(inField && Arrays.equals(Arrays.copyOf(serial, 4), uid), NO_CARD);
        selected = true;
        return sak;
    }

    public void halt() {
        halted = true;
        selected = false;
        authSector = -1;
    }

    public static int sectorOf(int block) {
        return block < 128 ? block / 4 : 32 + (block - 128) / 16;
    }

    public static int trailer(int sector) {
        return sector < 32 ? 4 * sector + 3 : 128 + (sector - 32) * 16 + 15;
    }

    /**
     * The key is checked by a plain comparison with the trailer bytes and the trailer's access
     * bits are never consulted, so after auth either key allows reads, writes and value operations
     * on every block of that sector, the trailer included.
     */
    public void auth(int sector, boolean keyB, byte[] key) {
        check(selected, NO_CARD);
        check(sector < 40, PARAM);
        byte[] t = blocks[trailer(sector)];
        check(Arrays.equals(Arrays.copyOfRange(t, keyB ? 10 : 0, keyB ? 16 : 6), Arrays.copyOf(key, 6)), AUTH_ERR);
        authSector = sector;
    }

    private void access(int block) {
        check(selected, NO_CARD);
        check(block >= 0 && block < 256, PARAM);
        check(ultralight || sectorOf(block) == authSector, NOT_AUTH);
    }

    /** 16 bytes: a block, or four pages from page {@code block} of an Ultralight */
    public byte[] read(int block) {
        access(block);
        if (!ultralight)
            return blocks[block].clone();
        byte[] r = new byte[16];
        for (int i = 0; i < 16; i++)
            r[i] = page(block * 4 + i);
        return r;
    }

    private byte page(int byteIndex) {
        return blocks[(byteIndex / 16) % 256][byteIndex % 16];
    }

    /** a block (16 bytes), or one page (the first 4 bytes) of an Ultralight */
    public void write(int block, byte[] data) {
        access(block);
        if (ultralight)
            System.arraycopy(data, 0, blocks[block / 4], (block % 4) * 4, 4);
        else
            System.arraycopy(data, 0, blocks[block], 0, 16);
    }

    private int value(int block) {
        byte[] b = read(block);
        int v = 0, inv = 0;
        for (int i = 0; i < 4; i++) {
            v |= (b[i] & 0xff) << (8 * i);
            inv |= (b[4 + i] & 0xff) << (8 * i);
        }
        check(v == ~inv, PARAM);
        return v;
    }

    /** increment ('+'), decrement ('-') or restore ('=') into the transfer register */
    public void valueOp(char op, int block, int amount) {
        int v = value(block);
        register = op == '+' ? v + amount : op == '-' ? v - amount : v;
    }

    public void transfer(int block) {
        access(block);
        byte[] b = blocks[block];
        for (int i = 0; i < 4; i++) {
            b[i] = b[8 + i] = (byte) (register >> (8 * i));
            b[4 + i] = (byte) (~register >> (8 * i));
        }
    }

    /** makes a value block: value, inverted value, value, address, inverted address */
    public void initValue(int block, int value) {
        register = value;
        transfer(block);
        byte[] b = blocks[block];
        b[12] = b[14] = (byte) block;
        b[13] = b[15] = (byte) ~block;
    }

    // ---- ISO15693 ----
    public byte[] uid15 = {(byte) 0xE0, 0x04, 0x01, 0x00, 0x55, 0x66, 0x77, (byte) 0x88};
    public final byte[][] blocks15 = new byte[28][4];
    public final boolean[] locked15 = new boolean[28];
    public int afi, dsfid;
    public boolean afiLocked, dsfidLocked;
    public byte[] password15 = {0, 0, 0, 0};
    private boolean passwordOk;
    public boolean quiet;

    public byte[] read15(int block) {
        check(inField && block < 28, PARAM);
        return blocks15[block].clone();
    }

    public void write15(int block, byte[] data) {
        check(inField && block < 28, PARAM);
        check(!locked15[block], LOCKED);
        System.arraycopy(data, 0, blocks15[block], 0, 4);
    }

    public void lock15(int block) {
        check(inField && block < 28, PARAM);
        locked15[block] = true;
    }

    public void writeAfi(int v) {
        check(!afiLocked, LOCKED);
        afi = v & 0xff;
    }

    public void writeDsfid(int v) {
        check(!dsfidLocked, LOCKED);
        dsfid = v & 0xff;
    }

    /** flags, UID, DSFID, AFI, block count - 1, block size - 1, IC reference */
    public byte[] systemInfo() {
        byte[] r = new byte[15];
        r[0] = 0x0F;
        System.arraycopy(uid15, 0, r, 1, 8);
        r[9] = (byte) dsfid;
        r[10] = (byte) afi;
        r[11] = 27;
        r[12] = 3;
        r[13] = 0x01;
        return Arrays.copyOf(r, 14);
    }

    /** one lock status byte per block */
    public byte[] securityInfo(int first, int count) {
        byte[] r = new byte[count];
        for (int i = 0; i < count; i++)
            r[i] = (byte) (locked15[first + i] ? 1 : 0);
        return r;
    }

    /** presents the password; later password writes need it */
    public void setPassword15(byte[] pwd) {
        passwordOk = Arrays.equals(Arrays.copyOf(pwd, 4), password15);
        check(passwordOk, AUTH_ERR);
    }

    public void writePassword15(byte[] pwd) {
        check(passwordOk, NOT_AUTH);
        password15 = Arrays.copyOf(pwd, 4);
    }

    // ---- ISO14443B ----
    public byte[] pupi = {0x0B, 0x0C, 0x0D, 0x0E};

    public byte[] atqb() {
        check(inField, NO_CARD);
        return new byte[] {0x50, pupi[0], pupi[1], pupi[2], pupi[3], 0, 0, 0, 0, 0x00, 0x71, (byte) 0x85};
    }

    public void attrib(byte[] id) {
        check(inField && Arrays.equals(Arrays.copyOf(id, 4), pupi), NO_CARD);
    }

    // ---- AT tag ----
    public byte[] atData = new byte[8], atKey = new byte[8];
    public boolean atLocked;
    public int atCount;

    // ---- contact memory cards ----
    /** 4442, 4428, or 24 for a 24Cxx memory of {@link #memSize} bytes */
    public int memType = 4442;
    public int memSize = 8192;
    public final byte[] mem = new byte[8192];
    public byte[] psc = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    public int errors;
    private boolean pscOk;

    private int pscLen() {
        return memType == 4428 ? 2 : 3;
    }

    private int tries() {
        return memType == 4428 ? 8 : 3;
    }

    private void range(int addr, int len) {
        check(addr + len <= (memType == 4442 ? 256 : memType == 4428 ? 1024 : memSize), PARAM);
    }

    public byte[] readMem(int addr, int len) {
        range(addr, len);
        return Arrays.copyOfRange(mem, addr, addr + len);
    }

    public void writeMem(int addr, byte[] data, int len) {
        range(addr, len);
        check(memType == 24 || pscOk, NOT_AUTH);
        System.arraycopy(data, 0, mem, addr, len);
    }

    public void verifyPsc(byte[] code) {
        check(errors < tries(), LOCKED);
        pscOk = Arrays.equals(Arrays.copyOf(code, pscLen()), Arrays.copyOf(psc, pscLen()));
        if (!pscOk)
            errors++;
        else
            errors = 0;
        check(pscOk, PSC_ERR);
    }

    public void changePsc(byte[] code) {
        check(pscOk, NOT_AUTH);
        psc = Arrays.copyOf(code, 3);
    }

    /** the attempts left */
    public int errorCounter() {
        return tries() - errors;
    }

    /** the bank card's primary account number, as the reader reads it */
    public String pan = "6222021001234567890";

    // ---- CPU card (contact and ISO14443-4), DESFire, MIFARE Plus SL3 ----
    public final Iso7816 cpu = new Iso7816();
    public final Desfire desfire = new Desfire();
    public byte[] mfpKey = new byte[16];
    private byte[] mfpRb;

    /** MIFARE Plus SL3 first authentication: 70 (key number) answers E(RB), 72 E(RA || RB') answers E(TI || RA' || caps) */
    public byte[] mfPlus(byte[] c) {
        if (c[0] == 0x70) {
            mfpRb = new byte[16];
            new java.security.SecureRandom().nextBytes(mfpRb);
            return Desfire.st(0x90, Desfire.crypt("AES/ECB/NoPadding", javax.crypto.Cipher.ENCRYPT_MODE, mfpKey, null, mfpRb));
        }
        byte[] p = Desfire.crypt("AES/CBC/NoPadding", javax.crypto.Cipher.DECRYPT_MODE, mfpKey, new byte[16], Arrays.copyOfRange(c, 1, 33));
        if (mfpRb == null || !Arrays.equals(Arrays.copyOfRange(p, 16, 32), Desfire.rotl(mfpRb)))
            return new byte[] {0x06};
        byte[] r = new byte[32];
        r[0] = 0x5A;
        System.arraycopy(Desfire.rotl(Arrays.copyOf(p, 16)), 0, r, 4, 16);
        return Desfire.st(0x90, Desfire.crypt("AES/CBC/NoPadding", javax.crypto.Cipher.ENCRYPT_MODE, mfpKey, new byte[16], r));
    }
}
