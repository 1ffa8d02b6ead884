package jAB;

/**
 * Stand-in for the maker's native MT serial driver (JNI), which cannot be had here.
 * No reader is attached on the native port: every call returns -1 and void calls do nothing.
 */
public class ab_javacall {

    /**
     * No output array is ever written here, unlike the native driver, which fills them with what
     * the reader sends back; a caller sees only the -1 status.
     */
    public static int lc_anticoll(int p0, byte p1, long[] p2) { return -1; }
    public static int lc_authenticate(int p0, byte p1, byte p2, byte[] p3) { return -1; }
    public static int lc_beep(int p0, int p1) { return -1; }
    public static int lc_decrement(int p0, byte p1, int p2) { return -1; }
    public static int lc_exit(int p0) { return -1; }
    public static int lc_getAutoReturnedData(int p0, byte[] p1, int[] p2) { return -1; }
    public static int lc_getver(int p0, char[] p1) { return -1; }
    public static int lc_halt(int p0) { return -1; }
    public static int lc_increment(int p0, byte p1, int p2) { return -1; }
    public static int lc_init_ex(int p0, char[] p1, int p2) { return -1; }
    public static int lc_initval(int p0, byte p1, int p2) { return -1; }
    public static int lc_mfRead(int p0, byte p1, byte[] p2) { return -1; }
    public static int lc_mfWrite(int p0, byte p1, byte[] p2) { return -1; }
    public static int lc_read_NTag(int p0, byte p1, byte[] p2) { return -1; }
    public static int lc_read_convenient(int p0, byte p1, byte p2, byte[] p3, byte[] p4) { return -1; }
    public static int lc_readval(int p0, byte p1, int[] p2) { return -1; }
    public static int lc_request(int p0, byte p1, int[] p2) { return -1; }
    public static int lc_select(int p0, long p1, byte[] p2) { return -1; }
    public static int lc_setANT(int p0, byte p1) { return -1; }
    public static int lc_setReaderMode(int p0, byte p1) { return -1; }
    public static int lc_srd_flash(int p0, int p1, int p2, byte[] p3) { return -1; }
    public static int lc_swr_flash(int p0, int p1, int p2, byte[] p3) { return -1; }
    public static int lc_updateKey(int p0, byte p1, byte p2, byte[] p3, byte[] p4) { return -1; }
    public static int lc_write_NTag(int p0, byte p1, byte[] p2) { return -1; }
    public static int lc_write_convenient(int p0, byte p1, byte p2, byte[] p3, byte[] p4) { return -1; }
}
