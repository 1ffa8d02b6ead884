package jcumf;

/**
 * Stand-in for the maker's native T6 serial driver (JNI), which cannot be had here.
 * No reader is attached on the native port: every call returns -1 and void calls do nothing.
 */
public class umf_javacall {

    /**
     * No output array is ever written by these methods and the port handle in p0 is ignored,
     * unlike the native driver, which fills the arrays with what the reader sends back; a caller
     * sees only the -1 status.
     */
    public static short fw_CommandLink_at(int p0, byte[] p1, int p2, byte[] p3, int[] p4) { return -1; }
    public static short fw_abortTransfer_desfire(int p0) { return -1; }
    public static short fw_anticoll(int p0, short p1, int[] p2) { return -1; }
    public static short fw_anticoll2(int p0, byte p1, long[] p2) { return -1; }
    public static short fw_apdu_desfire(int p0, byte p1, byte[] p2, byte[] p3, byte[] p4) { return -1; }
    public static short fw_attrib(int p0, byte[] p1, byte p2) { return -1; }
    public static short fw_authen_desfire(int p0, byte p1, byte[] p2, byte[] p3) { return -1; }
    public static short fw_authen_desfire_aes(int p0, byte p1, byte[] p2, byte[] p3) { return -1; }
    public static short fw_authentication(int p0, short p1, short p2) { return -1; }
    public static short fw_authentication_pass(int p0, short p1, short p2, char[] p3) { return -1; }
    public static short fw_authentikey_4428(int p0, char[] p1) { return -1; }
    public static short fw_authentikey_4442(int p0, short p1, int p2, char[] p3) { return -1; }
    public static short fw_beep(int p0, short p1) { return -1; }
    public static short fw_card_str(int p0, short p1, char[] p2) { return -1; }
    public static short fw_changeFileSetting(int p0, byte p1, byte p2, byte[] p3, byte[] p4) { return -1; }
    public static short fw_changeKeySetting_desfire(int p0, byte p1, byte[] p2) { return -1; }
    public static short fw_changeKey_desfire(int p0, byte[] p1, byte[] p2, byte p3, byte[] p4) { return -1; }
    public static short fw_changeKey_desfire_aes(int p0, byte[] p1, byte[] p2, byte p3, byte[] p4, byte p5) { return -1; }
    public static short fw_changeKey_hex(int p0, short p1, char[] p2, char[] p3, char[] p4) { return -1; }
    public static short fw_changekey_at(int p0, byte[] p1) { return -1; }
    public static short fw_changkey_4428(int p0, char[] p1) { return -1; }
    public static short fw_changkey_4442(int p0, short p1, int p2, char[] p3) { return -1; }
    public static short fw_check_at(int p0, byte p1, byte[] p2) { return -1; }
    public static short fw_clearRecord_desfire(int p0, byte p1) { return -1; }
    public static short fw_cntReadError_4428(int p0, char[] p1) { return -1; }
    public static short fw_cntReadError_4442(int p0, char[] p1) { return -1; }
    public static short fw_commitTransfer_desfire(int p0) { return -1; }
    public static short fw_config_card(int p0, byte p1) { return -1; }
    public static short fw_count_at(int p0, byte p1, byte[] p2) { return -1; }
    public static short fw_cpuapdu(int p0, byte p1, byte[] p2, byte[] p3, byte[] p4) { return -1; }
    public static short fw_cpureset(int p0, byte[] p1, byte[] p2) { return -1; }
    public static short fw_createApp_desfire(int p0, byte[] p1, byte p2, byte p3) { return -1; }
    public static short fw_createBackupDataFile_desfire(int p0, byte p1, byte p2, byte[] p3, byte[] p4) { return -1; }
    public static short fw_createCsyRecord_desfire(int p0, byte p1, byte p2, byte[] p3, byte[] p4, byte[] p5) { return -1; }
    public static short fw_createDataFile_desfire(int p0, byte p1, byte p2, byte[] p3, byte[] p4) { return -1; }
    public static short fw_createValueFile_desfire(int p0, byte p1, byte p2, byte[] p3, byte[] p4, byte[] p5, byte[] p6, byte p7) { return -1; }
    public static short fw_credit_desfire(int p0, byte p1, int p2, byte[] p3) { return -1; }
    public static short fw_debit_desfire(int p0, byte p1, int p2, byte[] p3) { return -1; }
    public static short fw_decrement(int p0, short p1, int p2) { return -1; }
    public static short fw_delAID_desfire(int p0, byte[] p1) { return -1; }
    public static short fw_delFile_desfire(int p0, byte p1) { return -1; }
    public static void fw_exit(int p0) {}
    public static short fw_formatPICC_desfire(int p0) { return -1; }
    public static short fw_getAIDs_desfire(int p0, byte[] p1, byte[] p2) { return -1; }
    public static short fw_getFileIDs_desfire(int p0, byte[] p1, byte[] p2) { return -1; }
    public static short fw_getFileProper(int p0, byte p1, byte[] p2, byte[] p3) { return -1; }
    public static short fw_getKeySetting_desfire(int p0, byte[] p1, byte[] p2) { return -1; }
    public static short fw_getKeyver_desfire(int p0, byte p1, byte[] p2) { return -1; }
    public static short fw_get_securityinfo(int p0, byte p1, byte p2, byte p3, byte[] p4, byte[] p5, byte[] p6) { return -1; }
    public static short fw_get_systeminfo(int p0, byte p1, byte[] p2, byte[] p3, byte[] p4) { return -1; }
    public static short fw_getvalue_desfire(int p0, byte p1, int[] p2, byte[] p3) { return -1; }
    public static short fw_getver(int p0, char[] p1) { return -1; }
    public static short fw_getver_desfire(int p0, byte[] p1, byte[] p2) { return -1; }
    public static short fw_halt(int p0) { return -1; }
    public static short fw_halt_at(int p0, byte p1, byte[] p2) { return -1; }
    public static short fw_icode_64bitProtect(int p0, byte[] p1) { return -1; }
    public static short fw_increment(int p0, short p1, int p2) { return -1; }
    public static int fw_init_ex(int p0, char[] p1, int p2) { return -1; }
    public static short fw_initval(int p0, short p1, int p2) { return -1; }
    public static short fw_inventory(int p0, byte p1, byte p2, byte p3, byte[] p4, byte[] p5) { return -1; }
    public static short fw_load_key(int p0, short p1, short p2, char[] p3) { return -1; }
    public static short fw_lock_afi(int p0, byte p1, byte p2, byte[] p3) { return -1; }
    public static short fw_lock_at(int p0, byte p1, byte[] p2) { return -1; }
    public static short fw_lock_block(int p0, byte p1, byte p2, byte[] p3) { return -1; }
    public static short fw_lock_dsfid(int p0, byte p1, byte p2, byte[] p3) { return -1; }
    public static short fw_pro_commandlink(int p0, short p1, char[] p2, char[] p3, char[] p4, short p5, short p6) { return -1; }
    public static short fw_pro_reset(int p0, char[] p1, char[] p2) { return -1; }
    public static short fw_protect_page(int p0, byte[] p1, byte p2, byte p3) { return -1; }
    public static short fw_rdCardStatus(int p0, int[] p1) { return -1; }
    public static short fw_read(int p0, short p1, char[] p2) { return -1; }
    public static short fw_readRecord_desfire(int p0, byte p1, int p2, int p3, byte[] p4, int[] p5, int[] p6, byte[] p7) { return -1; }
    public static short fw_read_4428(int p0, short p1, char[] p2, int p3) { return -1; }
    public static short fw_read_4442(int p0, short p1, char[] p2, int p3) { return -1; }
    public static short fw_read_at(int p0, byte p1, byte[] p2, byte[] p3) { return -1; }
    public static short fw_read_desfire(int p0, byte p1, int p2, int p3, byte[] p4, byte[] p5) { return -1; }
    public static short fw_read_hex(int p0, short p1, char[] p2) { return -1; }
    public static short fw_readblock(int p0, byte p1, byte p2, byte p3, byte[] p4, byte[] p5, byte[] p6) { return -1; }
    public static short fw_readval(int p0, short p1, int[] p2) { return -1; }
    public static short fw_request(int p0, short p1, int[] p2) { return -1; }
    public static short fw_request_b(int p0, byte p1, byte p2, byte p3, byte[] p4) { return -1; }
    public static short fw_reset(int p0, int p1) { return -1; }
    public static short fw_reset_desfire(int p0, byte[] p1, byte[] p2) { return -1; }
    public static short fw_reset_to_ready(int p0, byte p1, byte[] p2) { return -1; }
    public static short fw_restore(int p0, short p1) { return -1; }
    public static short fw_select(int p0, int p1, short[] p2) { return -1; }
    public static short fw_select2(int p0, long p1) { return -1; }
    public static short fw_selectApp_desfire(int p0, byte[] p1) { return -1; }
    public static short fw_select_uid(int p0, byte p1, byte[] p2) { return -1; }
    public static short fw_set_password(int p0, byte[] p1, byte p2, byte[] p3) { return -1; }
    public static short fw_setcpu(int p0, byte p1) { return -1; }
    public static short fw_setcpupara(int p0, byte p1, byte p2, byte p3) { return -1; }
    public static short fw_srd_eeprom(int p0, int p1, int p2, char[] p3) { return -1; }
    public static short fw_stay_quiet(int p0, byte p1, byte[] p2) { return -1; }
    public static short fw_swr_eeprom(int p0, int p1, int p2, char[] p3) { return -1; }
    public static short fw_transfer(int p0, short p1) { return -1; }
    public static short fw_write(int p0, short p1, char[] p2) { return -1; }
    public static short fw_writeRecord_desfire(int p0, byte p1, int p2, int p3, byte[] p4, byte[] p5) { return -1; }
    public static short fw_write_4428(int p0, short p1, char[] p2, int p3) { return -1; }
    public static short fw_write_4442(int p0, short p1, char[] p2, int p3) { return -1; }
    public static short fw_write_afi(int p0, byte p1, byte p2, byte[] p3) { return -1; }
    public static short fw_write_at(int p0, byte p1, byte[] p2) { return -1; }
    public static short fw_write_desfire(int p0, byte p1, int p2, int p3, byte[] p4, byte[] p5) { return -1; }
    public static short fw_write_dsfid(int p0, byte p1, byte p2, byte[] p3) { return -1; }
    public static short fw_write_hex(int p0, short p1, char[] p2) { return -1; }
    public static short fw_write_password(int p0, byte[] p1, byte p2, byte[] p3) { return -1; }
    public static short fw_writeblock(int p0, byte p1, byte p2, byte p3, byte[] p4, byte p5, byte[] p6) { return -1; }
}
