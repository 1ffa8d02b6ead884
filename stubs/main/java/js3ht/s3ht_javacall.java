/*
 * Every argument is ignored here and no output array is written to, so buffers handed to calls
 * such as IC_Read or IC_ReadVer come back exactly as the caller passed them.
 */
package js3ht;

/**
 * Stand-in for the maker's native C1 serial driver (JNI), which cannot be had here.
 * No reader is attached on the native port: every call returns -1 and void calls do nothing.
 */
public class s3ht_javacall {

    public static int IC_ChangeFuseCode_102(int p0, int p1, char[] p2) { return -1; }
    public static int IC_ChangePass_SLE4428(int p0, char[] p1) { return -1; }
    public static int IC_ChangePass_SLE4442(int p0, char[] p1) { return -1; }
    public static int IC_ChangeUserCode_102(int p0, char[] p1) { return -1; }
    public static int IC_CheckFuseCode_102(int p0, int p1, char[] p2) { return -1; }
    public static int IC_CheckPass_SLE4428(int p0, char[] p1) { return -1; }
    public static int IC_CheckPass_SLE4442(int p0, char[] p1) { return -1; }
    public static int IC_CheckUserCode_102(int p0, char[] p1) { return -1; }
    public static int IC_Choose_102(int p0) { return -1; }
    public static int IC_Choose_24Cxx(int p0) { return -1; }
    public static int IC_Choose_4428(int p0) { return -1; }
    public static int IC_Choose_4442(int p0) { return -1; }
    public static int IC_CpuApdu(int p0, int p1, char[] p2, int[] p3, char[] p4) { return -1; }
    public static int IC_CpuReset(int p0, char[] p1, char[] p2) { return -1; }
    public static int IC_DevBeep(int p0, int p1) { return -1; }
    public static int IC_Encrypt_DriverCard(char[] p0, char[] p1, int p2) { return -1; }
    public static int IC_Erase(int p0, int p1, int p2) { return -1; }
    public static void IC_ExitComm(int p0) {}
    public static int IC_InitPort_Ex(int p0, char[] p1, int p2) { return -1; }
    public static int IC_Read(int p0, int p1, int p2, char[] p3) { return -1; }
    public static int IC_ReadCount_SLE4428(int p0) { return -1; }
    public static int IC_ReadCount_SLE4442(int p0) { return -1; }
    public static int IC_ReadErrorCnt_102(int p0, char[] p1) { return -1; }
    public static int IC_ReadVer(int p0, char[] p1) { return -1; }
    public static int IC_SetCardSeat(int p0, int p1) { return -1; }
    public static int IC_Status(int p0) { return -1; }
    public static int IC_Write(int p0, int p1, int p2, char[] p3) { return -1; }
    public static long configLogFile(char[] p0) { return -1; }
}
