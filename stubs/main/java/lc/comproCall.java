/*
 * Every argument is ignored and no output array or length holder is written to, so buffers passed
 * to calls such as lc_read, lc_card or lc_getver come back unchanged and callers only ever reach
 * their failure path.
 */
package lc;

/**
 * Stand-in for the maker's native comPro serial driver (JNI), which cannot be had here.
 * No reader is attached on the native port: every call returns -1 and void calls do nothing.
 */
public class comproCall {

    public static int lc_15693_command(int p0, byte p1, byte[] p2, int p3, byte[] p4, int[] p5, byte[] p6) { return -1; }
    public static int lc_15693_command_custom(int p0, byte p1, byte p2, byte[] p3, int p4, byte[] p5, int[] p6, byte[] p7) { return -1; }
    public static int lc_15693_get_securityInfo(int p0, byte[] p1, byte p2, byte p3, byte[] p4, byte[] p5) { return -1; }
    public static int lc_15693_get_systemInfo(int p0, byte[] p1, byte[] p2, byte[] p3) { return -1; }
    public static int lc_15693_icode_64bitProtect(int p0, byte[] p1) { return -1; }
    public static int lc_15693_lock_afi(int p0, byte[] p1) { return -1; }
    public static int lc_15693_lock_block(int p0, byte[] p1, byte p2) { return -1; }
    public static int lc_15693_lock_dsfid(int p0, byte[] p1) { return -1; }
    public static int lc_15693_protect_page(int p0, byte[] p1, byte p2, byte p3) { return -1; }
    public static int lc_15693_readBlock(int p0, byte[] p1, byte p2, byte p3, byte[] p4, byte[] p5) { return -1; }
    public static int lc_15693_reset_to_ready(int p0, byte[] p1) { return -1; }
    public static int lc_15693_select_uid(int p0, byte[] p1) { return -1; }
    public static int lc_15693_stay_quiet(int p0, byte[] p1) { return -1; }
    public static int lc_15693_writeBlock(int p0, byte[] p1, byte p2, byte p3, byte p4, byte[] p5) { return -1; }
    public static int lc_15693_write_afi(int p0, byte[] p1, byte p2) { return -1; }
    public static int lc_15693_write_dsfid(int p0, byte[] p1, byte p2) { return -1; }
    public static int lc_15693_write_password(int p0, byte[] p1, byte p2, byte[] p3) { return -1; }
    public static int lc_15693set_password(int p0, byte[] p1, byte p2, byte[] p3) { return -1; }
    public static int lc_MFPlusL0_CommitPerso(int p0) { return -1; }
    public static int lc_MFPlusL0_WritePerso(int p0, byte[] p1, short p2) { return -1; }
    public static int lc_MFPlusL1_AuthenKeyL1(int p0, byte[] p1) { return -1; }
    public static int lc_MFPlusL1_SwitchToL2(int p0, byte[] p1) { return -1; }
    public static int lc_MFPlusL1_SwitchToL3(int p0, byte[] p1) { return -1; }
    public static int lc_MFPlusL2_SwitchToL3(int p0, byte[] p1) { return -1; }
    public static int lc_MFPlusL3_AuthenL3Key(int p0, byte[] p1, short p2) { return -1; }
    public static int lc_MFPlusL3_AuthenSectorKey(int p0, char p1, int p2, byte[] p3) { return -1; }
    public static int lc_MFPlusL3_Decrement(int p0, int p1, long p2) { return -1; }
    public static int lc_MFPlusL3_Increment(int p0, int p1, long p2) { return -1; }
    public static int lc_MFPlusL3_InitVal(int p0, int p1, long p2) { return -1; }
    public static int lc_MFPlusL3_ReadVal(int p0, int p1, long[] p2) { return -1; }
    public static int lc_MFPlusL3_ReadWithEncrypt(int p0, int p1, byte p2, byte[] p3, byte p4) { return -1; }
    public static int lc_MFPlusL3_ReadWithPlain(int p0, int p1, byte p2, byte[] p3) { return -1; }
    public static int lc_MFPlusL3_UpdateKey(int p0, int p1, byte[] p2) { return -1; }
    public static int lc_MFPlusL3_WriteWithEncrypt(int p0, int p1, byte p2, byte[] p3, byte p4) { return -1; }
    public static int lc_MFPlusL3_WriteWithPlain(int p0, int p1, byte p2, byte[] p3) { return -1; }
    public static int lc_NFC_FormatCard_WithContact(int p0, int p1, char[] p2, char[] p3, char[] p4, char[] p5, char[] p6, char[] p7, char[] p8, char[] p9, char[] p10, char[] p11, char[] p12, char[] p13, char[] p14, int p15, char[] p16, boolean p17) { return -1; }
    public static int lc_NFC_FormatCard_WithSmartPoster(int p0, int p1, char[] p2, char[] p3, int p4, int p5, char[] p6, char[] p7, boolean p8) { return -1; }
    public static int lc_NFC_FormatCard_WithText(int p0, int p1, char[] p2, char[] p3, int p4, char[] p5, boolean p6) { return -1; }
    public static int lc_NFC_FormatCard_WithURI(int p0, int p1, int p2, char[] p3, char[] p4, boolean p5) { return -1; }
    public static int lc_NFC_ReadTag(int p0, int p1, int p2, char[] p3, int[] p4, char[] p5) { return -1; }
    public static int lc_SetDevPassword(int p0, byte p1, byte[] p2) { return -1; }
    public static int lc_abortTransfer_desfire(int p0) { return -1; }
    public static int lc_authen_desfire(int p0, byte p1, byte[] p2, byte[] p3) { return -1; }
    public static int lc_authen_desfire_aes(int p0, byte p1, byte[] p2, byte[] p3) { return -1; }
    public static int lc_authentication(int p0, byte p1, byte p2, byte[] p3) { return -1; }
    public static int lc_beep(int p0, int p1) { return -1; }
    public static int lc_card(int p0, byte p1, byte[] p2, byte[] p3, int[] p4, byte[] p5) { return -1; }
    public static int lc_changeFileSetting(int p0, byte p1, byte p2, byte[] p3, byte[] p4) { return -1; }
    public static int lc_changeKeySetting_desfire(int p0, byte p1, byte[] p2) { return -1; }
    public static int lc_changeKey_desfire(int p0, byte[] p1, byte[] p2, byte p3, byte[] p4) { return -1; }
    public static int lc_changeKey_desfire_aes(int p0, byte[] p1, byte[] p2, byte p3, byte[] p4, byte p5) { return -1; }
    public static int lc_clearRecord_desfire(int p0, byte p1) { return -1; }
    public static int lc_commitTransfer_desfire(int p0) { return -1; }
    public static int lc_createApp_desfire(int p0, byte[] p1, byte p2, byte p3) { return -1; }
    public static int lc_createBackupDataFile_desfire(int p0, byte p1, byte p2, byte[] p3, byte[] p4) { return -1; }
    public static int lc_createCsyRecord_desfire(int p0, byte p1, byte p2, byte[] p3, byte[] p4, byte[] p5) { return -1; }
    public static int lc_createDataFile_desfire(int p0, byte p1, byte p2, byte[] p3, byte[] p4) { return -1; }
    public static int lc_createValueFile_desfire(int p0, byte p1, byte p2, byte[] p3, byte[] p4, byte[] p5, byte[] p6, byte p7) { return -1; }
    public static int lc_credit_desfire(int p0, byte p1, int p2, byte[] p3) { return -1; }
    public static int lc_debit_desfire(int p0, byte p1, int p2, byte[] p3) { return -1; }
    public static int lc_decrement(int p0, byte p1, int p2) { return -1; }
    public static int lc_delAID_desfire(int p0, byte[] p1) { return -1; }
    public static int lc_delFile_desfire(int p0, byte p1) { return -1; }
    public static int lc_devReboot(int p0) { return -1; }
    public static int lc_exit(int p0) { return -1; }
    public static int lc_find15693(int p0, byte p1, byte[] p2, byte[] p3) { return -1; }
    public static int lc_findTypeB(int p0, byte[] p1, byte[] p2) { return -1; }
    public static int lc_findTypeF(int p0, short p1, byte[] p2, byte[] p3) { return -1; }
    public static int lc_formatPICC_desfire(int p0) { return -1; }
    public static int lc_getAIDs_desfire(int p0, byte[] p1, byte[] p2) { return -1; }
    public static int lc_getAddress(int p0, int[] p1) { return -1; }
    public static int lc_getAppendData(int p0, byte[] p1, byte[] p2) { return -1; }
    public static int lc_getAutoReturnedData(int p0, byte[] p1, int[] p2) { return -1; }
    public static int lc_getFileIDs_desfire(int p0, byte[] p1, byte[] p2) { return -1; }
    public static int lc_getFileProper(int p0, byte p1, byte[] p2, byte[] p3) { return -1; }
    public static int lc_getFlashUserMemSize(int p0, int[] p1) { return -1; }
    public static int lc_getKeySetting_desfire(int p0, byte[] p1, byte[] p2) { return -1; }
    public static int lc_getKeyver_desfire(int p0, byte p1, byte[] p2) { return -1; }
    public static int lc_getNB_URL(int p0, byte[] p1) { return -1; }
    public static int lc_getNB_serverIP(int p0, byte[] p1) { return -1; }
    public static int lc_getNB_serverPort(int p0, int[] p1) { return -1; }
    public static int lc_getPBOC_PAN(int p0, byte p1, char[] p2) { return -1; }
    public static int lc_getReadOnlyPara(int p0, byte[] p1, int[] p2) { return -1; }
    public static int lc_getReaderMode(int p0, byte[] p1) { return -1; }
    public static int lc_get_AutoReportDataType(int p0, byte[] p1, short[] p2) { return -1; }
    public static int lc_get_identifyResponsePara(int p0, byte[] p1, byte[] p2) { return -1; }
    public static int lc_getvalue_desfire(int p0, byte p1, int[] p2, byte[] p3) { return -1; }
    public static int lc_getver(int p0, char[] p1) { return -1; }
    public static int lc_getver_desfire(int p0, byte[] p1, byte[] p2) { return -1; }
    public static int lc_halt(int p0) { return -1; }
    public static int lc_iccGetATR(int p0, short p1, byte[] p2, byte[] p3) { return -1; }
    public static int lc_iccGetCardState(int p0, short p1, byte[] p2) { return -1; }
    public static int lc_icc_APDU(int p0, short p1, int p2, byte[] p3, int[] p4, byte[] p5) { return -1; }
    public static int lc_increment(int p0, byte p1, int p2) { return -1; }
    public static int lc_init_ex(int p0, char[] p1, int p2) { return -1; }
    public static int lc_initval(int p0, byte p1, int p2) { return -1; }
    public static int lc_led(int p0, int p1, int p2) { return -1; }
    public static int lc_pro_commandlink(int p0, short p1, char[] p2, char[] p3, char[] p4, short p5, short p6) { return -1; }
    public static int lc_pro_reset(int p0, char[] p1, char[] p2) { return -1; }
    public static int lc_read(int p0, byte p1, byte[] p2) { return -1; }
    public static int lc_readRecord_desfire(int p0, byte p1, int p2, int p3, byte[] p4, int[] p5, int[] p6, byte[] p7) { return -1; }
    public static int lc_read_NTag(int p0, byte p1, byte[] p2) { return -1; }
    public static int lc_read_convenient(int p0, byte p1, byte p2, byte[] p3, byte[] p4) { return -1; }
    public static int lc_read_desfire(int p0, byte p1, int p2, int p3, byte[] p4, byte[] p5) { return -1; }
    public static int lc_readval(int p0, byte p1, int[] p2) { return -1; }
    public static int lc_rfReset(int p0, int p1) { return -1; }
    public static int lc_selectApp_desfire(int p0, byte[] p1) { return -1; }
    public static int lc_setANT(int p0, byte p1) { return -1; }
    public static int lc_setAddress(int p0, int p1) { return -1; }
    public static int lc_setAppendData(int p0, byte[] p1, byte p2) { return -1; }
    public static int lc_setBaudRate(int p0, int p1) { return -1; }
    public static int lc_setNB_URL(int p0, byte[] p1) { return -1; }
    public static int lc_setNB_serverIP(int p0, byte[] p1) { return -1; }
    public static int lc_setNB_serverPort(int p0, int p1) { return -1; }
    public static int lc_setReadOnlyPara(int p0, byte[] p1, int p2) { return -1; }
    public static int lc_setReaderMode(int p0, byte p1) { return -1; }
    public static int lc_set_AutoReportDataType(int p0, byte p1, short p2) { return -1; }
    public static int lc_set_identifyResponsePara(int p0, byte[] p1, byte p2) { return -1; }
    public static int lc_srd_flash(int p0, int p1, int p2, byte[] p3) { return -1; }
    public static int lc_swr_flash(int p0, int p1, int p2, byte[] p3) { return -1; }
    public static int lc_tag_authenPwd(int p0, byte[] p1) { return -1; }
    public static int lc_tag_setPwd(int p0, byte p1, byte[] p2, byte p3, byte p4, byte p5, boolean p6) { return -1; }
    public static int lc_typeB_command(int p0, int p1, byte[] p2, byte[] p3, byte[] p4) { return -1; }
    public static int lc_typeF_command(int p0, int p1, byte[] p2, byte[] p3, byte[] p4) { return -1; }
    public static int lc_ultralt_C_authen(int p0, byte[] p1) { return -1; }
    public static int lc_ultralt_C_changePwd(int p0, byte[] p1, byte[] p2) { return -1; }
    public static int lc_ultralt_C_lockPage(int p0, int p1) { return -1; }
    public static int lc_ultralt_C_setSafePage(int p0, int p1, boolean p2) { return -1; }
    public static int lc_updateKey(int p0, byte p1, byte[] p2, byte[] p3, byte[] p4) { return -1; }
    public static int lc_write(int p0, byte p1, byte[] p2) { return -1; }
    public static int lc_writeRecord_desfire(int p0, byte p1, int p2, int p3, byte[] p4, byte[] p5) { return -1; }
    public static int lc_write_NTag(int p0, byte p1, byte[] p2) { return -1; }
    public static int lc_write_convenient(int p0, byte p1, byte p2, byte[] p3, byte[] p4) { return -1; }
    public static int lc_write_desfire(int p0, byte p1, int p2, int p3, byte[] p4, byte[] p5) { return -1; }
}
