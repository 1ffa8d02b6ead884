/*
 * Runs card-reader commands over one of two paths: the native serial library, or a framed protocol
 * object used for every other port type. lc_init_ex stores the port type. Most device calls then
 * check it first and either hand their arguments to ab_javacall or build a PROTOCOL_CMM. A
 * PROTOCOL_CMM holds a command code, a payload length and payload bytes, and rfab_CommonTransfer
 * sends it, fills a 255-byte reply buffer and puts the reply length in datalen[0]. Each call
 * returns 0 on success, the transfer status on failure, or ErrorCode.ERR_NO_USERDATA when the
 * reply length is not what the call needs.
 */
package Lib.Reader.MT;

import FWPubLib.pl_javacall;

import Lib.Error.ErrorCode;
import Lib.General.Convert;

import android.app.Activity;
import android.os.Handler;

import jAB.ab_javacall;

public class FunctionV2 {

    /**
     * Selects the path for each call that tests it. Until lc_init_ex changes it, those calls go to
     * the native serial library.
     */
    private char mCurPortType = PT_SERIAL;
    /**
     * These port type codes are passed to lc_init_ex as com. Only PT_SERIAL is ever tested, so
     * USB, Bluetooth and any other value all take the protocol path.
     */
    public static final char PT_SERIAL     = 0x01;
    public static final char PT_USB        = 0x02;
    public static final char PT_BLUETOOTH  = 0x03;
    /**
     * Built once in the constructor whatever the port type, and shared by every non-serial call,
     * including the open and close.
     */
    public protocol_rf_abV2 mProtocol;

    /**
     * The Activity and Handler are only passed on to the protocol object; this class keeps no
     * other reference to them.
     */
    public FunctionV2(Activity actv, Handler Msghd)
    {
        mProtocol = new protocol_rf_abV2(actv, Msghd);
    }
    /**
     * com serves both as the port type code and as the port argument. Casting it to char keeps
     * only its low 16 bits, so a com of 0x10001 is stored as 0x0001 and treated as serial.
     */
    public int lc_init_ex(int com, char[] str, int param)
    {
        // The type is stored before the open is tried, so even a failed open decides how later
        // calls are routed.
        mCurPortType = (char)com;
        if (mCurPortType == PT_SERIAL) {
            return ab_javacall.lc_init_ex(com, str, param);
        }else{
            return mProtocol.protocol_open(com, str, param);
        }
    }
    /**
     * Closes through whichever path the last lc_init_ex chose; icdev is passed on unchanged.
     */
    public int lc_exit(int icdev)
    {
        if (mCurPortType == PT_SERIAL) {
            return ab_javacall.lc_exit(icdev);
        }else{
            return mProtocol.protocol_close(icdev);
        }
    }
    /**
     * Convert.asc2hex takes its output buffer first, so hex and asc are swapped on the way
     * through; len is passed unchanged.
     */
    public int a_hex(char[] asc, char[] hex, int len)
    {
        Convert pConvert = new Convert();
        return pConvert.asc2hex(hex, asc, len);
    }
    /**
     * The count given to hex2asc is len/2. For example, lc_card_str passes 8, so 4 is used.
     */
    public int hex_a(char[] hex, char[] asc, int len)
    {
        Convert pConvert = new Convert();
        return pConvert.hex2asc(asc, hex, len/2);
    }
    /**
     * databuffer gets the raw reply bytes as chars with no terminator and must hold datalen[0] of
     * them. An empty reply returns ERR_NO_USERDATA rather than 0.
     */
    public int lc_getver(int icdev, char[] databuffer){
        // rcmm receives the reply, and datalen[0] receives its length from rfab_CommonTransfer.
        // The other methods use the same setup.
        protocol_rf_abV2.PROTOCOL_CMM cmddata = new protocol_rf_abV2.PROTOCOL_CMM();
        int[] datalen = new int[2];
        byte[] rcmm = new byte[255];
        int status;

        int i = 0;


        if (mCurPortType == PT_SERIAL) {
            return ab_javacall.lc_getver(icdev, databuffer);
        }

        cmddata.CMD = (char) 0x0401;
        cmddata.DATALEN = (char)0;
        // A zero-length payload is an empty array rather than null.
        cmddata.pData = new byte[cmddata.DATALEN];

        status = mProtocol.rfab_CommonTransfer(icdev, cmddata, rcmm, datalen);
        if(status == 0){
            if(datalen[0] == 0){
                return ErrorCode.ERR_NO_USERDATA;
            }else{
                for(i = 0; i < datalen[0]; i++){
                    // A byte cast to char is sign-extended, so a reply byte of 0x9A arrives as the
                    // char 0xFF9A rather than 0x009A.
                    databuffer[i] = (char)rcmm[i];
                }
            }
        }
        // The cast to short keeps the low 16 bits and sign-extends them: a status of 0xFFFF is
        // returned as -1, and 0x10001 as 1. A non-zero status returns without touching databuffer.
        return (short) status;
    }
    public int lc_setReaderMode(int icdev, byte mode)
    {
        protocol_rf_abV2.PROTOCOL_CMM cmddata = new protocol_rf_abV2.PROTOCOL_CMM();
        int[] datalen = new int[2];
        byte[] rcmm = new byte[255];
        int status;
        if (mCurPortType == PT_SERIAL) {
            return ab_javacall.lc_setReaderMode(icdev, mode);
        }

        cmddata.CMD = 0x0106;
        cmddata.DATALEN = 1;
        cmddata.pData = new byte[cmddata.DATALEN];
        // The reader mode is the entire one-byte payload.
        cmddata.pData[0] = (byte) mode;
        status = mProtocol.rfab_CommonTransfer(icdev, cmddata, rcmm, datalen);
        return (short) status;

    }
    public int lc_beep(int icdev, int ms){

        protocol_rf_abV2.PROTOCOL_CMM cmddata = new protocol_rf_abV2.PROTOCOL_CMM();
        int[] datalen = new int[2];
        byte[] rcmm = new byte[255];
        int status;

        int i = 0;

        if (mCurPortType == PT_SERIAL) {
            return ab_javacall.lc_beep(icdev, ms);
        }
        cmddata.CMD = (char) 0x0601;
        cmddata.DATALEN = (char) 2;
        cmddata.pData = new byte[cmddata.DATALEN];
        // ms is sent low byte first and only its low 16 bits are kept. For example, 300 (0x012C)
        // is sent as 0x2C, 0x01, and 65536 is sent as 0.
        for (i = 0; i < 2; i++) {
            cmddata.pData[i] = (byte) (ms >> (i * 8));
        }
        status = mProtocol.rfab_CommonTransfer(icdev, cmddata, rcmm, datalen);
        return (short) status;

    }

    public int lc_request(int icdev, byte mode, int[] tagtype){
        protocol_rf_abV2.PROTOCOL_CMM cmddata = new protocol_rf_abV2.PROTOCOL_CMM();
        int[] datalen = new int[2];
        byte[] rcmm = new byte[255];
        byte _mode;
        int status;

        int i = 0;

        if (mCurPortType == PT_SERIAL) {
            return ab_javacall.lc_request(icdev, mode, tagtype);
        }
        

        // A mode of 0 sends 0x26; any other mode sends 0x52.
        if (mode == 0)
        {
            _mode = 0x26;
        }
        else
        {
            _mode = 0x52;
        }
        cmddata.CMD = (char) 0x0102;
        cmddata.DATALEN = (char) 1;
        cmddata.pData = new byte[cmddata.DATALEN];
        cmddata.pData[0] = _mode;
        status = mProtocol.rfab_CommonTransfer(icdev, cmddata, rcmm, datalen);
        if (status != 0) {
            return status;
        }
        else {
            tagtype[0] = 0;
            // Builds tagtype from the first two reply bytes, with rcmm[1] as the high byte and
            // rcmm[0] as the low byte. For reply bytes 0x04, 0x00 the result is 0x0004. datalen is
            // not checked here, and because Java bytes are signed, a byte of 0x80 or above adds a
            // negative amount.
            for (i = 0; i < 2; i++) {
                tagtype[0] += (rcmm[1 - i]) << (8 * (1 - i));
            }
        }
        return 0;
    }

    /**
     * Finds one card in three transfers: lc_request, then 0x0202 to get a 4-byte serial, then
     * 0x0302 to send that serial back. Any non-zero step status is returned at once, and the last
     * transfer's status is the result.
     */
    public int lc_card(int icdev, byte Mode, long[] Snr){

        int[] tagType = new int[2];
        int status;
        status = lc_request(icdev, Mode, tagType);
        if (status != 0) {
            return status;
        }
        // 防碰撞取卡号, 再选卡
        protocol_rf_abV2.PROTOCOL_CMM cmddata = new protocol_rf_abV2.PROTOCOL_CMM();
        int[] datalen = new int[2];
        byte[] rcmm = new byte[255];
        char[] _snr = new char[8];
        int[] snr = new int[2];
        cmddata.CMD = (char) 0x0202;
        cmddata.DATALEN = (char) 0;
        cmddata.pData = new byte[cmddata.DATALEN];
        status = mProtocol.rfab_CommonTransfer(icdev, cmddata, rcmm, datalen);
        if (status != 0) {
            return status;
        }
        // A serial reply of any length other than 4 ends the call with 0x201, and Snr is left
        // unchanged.
        if (datalen[0] != 4) {
            return 0x201;
        }
        for (int i = 0; i < 4; i++) {
            _snr[i] = (char) rcmm[i];
        }
        pl_javacall.MultiByteToUL(_snr, 4, 0, snr);
        // snr[0] is an int, so widening it to long sign-extends it: a serial with its top bit set
        // becomes a negative long.
        Snr[0] = snr[0];
        cmddata.CMD = (char) 0x0302;
        cmddata.DATALEN = (char) 4;
        cmddata.pData = new byte[cmddata.DATALEN];
        for (int i = 0; i < 4; i++) {
            // Each byte is masked after the shift, so the sign extension from widening does not
            // change the four bytes sent. Byte i holds bits 8i to 8i+7, lowest first.
            cmddata.pData[i] = (byte) ((Snr[0] >> (i * 8)) & 0xff);
        }
        return mProtocol.rfab_CommonTransfer(icdev, cmddata, rcmm, datalen);
    }



    /**
     * Returns lc_card's status. Only on success is snr filled with the text form of the serial; on
     * failure it is left unchanged.
     */
    public int lc_card_str(int icdev, byte _Mode, char[] snr) {
        long[] Snr = new long[2];
        char[] _Snr = new char[8];
        int status;

        int i;
        status = lc_card(icdev, _Mode, Snr);
        if (status == 0) {
            // The serial is split lowest byte first. For example, 0x11223344 gives 0x44, 0x33,
            // 0x22, 0x11.
            for (i = 0; i < 4; i++) {
                _Snr[i] = (char) ((Snr[0] >> (i * 8)) & 0xFF);
            }
            // The caller's snr goes in hex_a's first slot and the four bytes in its second; hex_a
            // halves 8 to 4.
            hex_a(snr, _Snr, 8);
        }
        return status;

    }

    public int lc_authenticate(int icdev, byte Mode, byte blocknr_convenient, byte[] password){
        protocol_rf_abV2.PROTOCOL_CMM cmddata = new protocol_rf_abV2.PROTOCOL_CMM();
        int[] datalen = new int[2];
        byte[] rcmm = new byte[255];
        int status;

        if (mCurPortType == PT_SERIAL) {
            return ab_javacall.lc_authenticate(icdev, Mode, blocknr_convenient, password);
        }

        // The 8-byte payload is Mode, the block number, then the first 6 password bytes. password
        // must hold at least 6 bytes, or the copy throws ArrayIndexOutOfBoundsException.
        cmddata.CMD = (char) 0x0702;
        cmddata.DATALEN = (char) 8;
        cmddata.pData = new byte[cmddata.DATALEN];
        cmddata.pData[0] = Mode;
        cmddata.pData[1] = blocknr_convenient;
        for (int i = 0; i < 6; i++) {
            cmddata.pData[i + 2] = password[i];
        }
        status = mProtocol.rfab_CommonTransfer(icdev, cmddata, rcmm, datalen);
        return (status != 0) ? status : 0;
    }

    /**
     * data must hold 16 bytes; any reply of another length returns ERR_NO_USERDATA and leaves
     * data untouched.
     */
    public int lc_mfRead(int icdev, byte blocknr_convenient, byte[] data){

        protocol_rf_abV2.PROTOCOL_CMM cmddata = new protocol_rf_abV2.PROTOCOL_CMM();
        int[] datalen = new int[2];
        byte[] rcmm = new byte[255];
        int status;

        int i;

        if (mCurPortType == PT_SERIAL) {
            return ab_javacall.lc_mfRead(icdev, blocknr_convenient, data);
        }
        // The only payload is the block number.
        cmddata.CMD = (char) 0x0802;
        cmddata.DATALEN = (char) 1;
        cmddata.pData = new byte[cmddata.DATALEN];
        cmddata.pData[0] = blocknr_convenient;
        status = mProtocol.rfab_CommonTransfer(icdev, cmddata, rcmm, datalen);
        if (status != 0) {
            return status;
        }else {
            // The length check comes before the copy, so a short or long reply never writes
            // partial data.
            if (datalen[0] != 16) {
                return ErrorCode.ERR_NO_USERDATA;
            }
            for (i = 0; i < 16; i++) {
                data[i] = (byte) rcmm[i];
            }
        }

        return 0;
    }

    /**
     * Like lc_mfRead, but the payload also carries Mode and the first 6 bytes of snr. Exactly 16
     * reply bytes are copied into data; any other length gives ERR_NO_USERDATA.
     */
    public int lc_read_convenient(int icdev, byte Mode, byte blocknr_convenient, byte[] snr, byte[] data) {
        protocol_rf_abV2.PROTOCOL_CMM cmddata = new protocol_rf_abV2.PROTOCOL_CMM();
        int[] datalen = new int[2];
        byte[] rcmm = new byte[255];
        int status;

        int i;

        if (mCurPortType == PT_SERIAL) {
            return ab_javacall.lc_read_convenient(icdev, Mode, blocknr_convenient, snr, data);
        }
        cmddata.CMD = (char) 0x0806;
        cmddata.DATALEN = (char) 8;
        cmddata.pData = new byte[cmddata.DATALEN];
        cmddata.pData[0] = Mode;
        cmddata.pData[1] = blocknr_convenient;
        for (i = 0; i < 6; i++) {
            cmddata.pData[i + 2] = snr[i];
        }
        status = mProtocol.rfab_CommonTransfer(icdev, cmddata, rcmm, datalen);
        if (status != 0) {
            return status;
        }else {
            if (datalen[0] != 16) {
                return ErrorCode.ERR_NO_USERDATA;
            }
            for (i = 0; i < 16; i++) {
                data[i] = (byte) rcmm[i];
            }
        }

        return 0;

    }
    public int lc_mfWrite(int icdev,byte blocknr_convenient,byte[] data){
        protocol_rf_abV2.PROTOCOL_CMM cmddata = new protocol_rf_abV2.PROTOCOL_CMM();
        int[] datalen = new int[2];
        byte[] rcmm = new byte[255];
        int status;

        int i;

        if (mCurPortType == PT_SERIAL) {
            return ab_javacall.lc_mfWrite(icdev, blocknr_convenient, data);
        }
        cmddata.CMD = (char) 0x0902;
        // The payload is the block number followed by exactly 16 bytes from data, so data must
        // hold at least 16 bytes.
        cmddata.DATALEN = (char) 17;
        cmddata.pData = new byte[cmddata.DATALEN];
        cmddata.pData[0] = blocknr_convenient;
        for (i = 0; i < 16; i++) {
            cmddata.pData[i + 1] = data[i];
        }
        status = mProtocol.rfab_CommonTransfer(icdev, cmddata, rcmm, datalen);
        if (status != 0) {
            return status;
        }else {
            return 0;
        }
    }
    public int lc_write_convenient(int icdev,byte Mode,byte blocknr_convenient,byte[] snr,byte[] data){
        protocol_rf_abV2.PROTOCOL_CMM cmddata = new protocol_rf_abV2.PROTOCOL_CMM();
        int[] datalen = new int[2];
        byte[] rcmm = new byte[255];
        int status;

        int i;

        if (mCurPortType == PT_SERIAL) {
            return ab_javacall.lc_write_convenient(icdev, Mode, blocknr_convenient, snr, data);
        }
        cmddata.CMD = (char) 0x0906;
        // The 24-byte layout is Mode at 0, the block number at 1, snr[0..5] at 2 to 7, and
        // data[0..15] at 8 to 23. Both arrays must be at least that long.
        cmddata.DATALEN = (char) 24;
        cmddata.pData = new byte[cmddata.DATALEN];
        cmddata.pData[0] = Mode;
        cmddata.pData[1] = blocknr_convenient;
        for (i = 0; i < 6; i++) {
            cmddata.pData[i + 2] = snr[i];
        }
        for (i = 0; i < 16; i++) {
            cmddata.pData[i + 8] = data[i];
        }
        status = mProtocol.rfab_CommonTransfer(icdev, cmddata, rcmm, datalen);
        if (status != 0) {
            return status;
        }else {
            return 0;
        }

    }
    public int lc_halt(int icdev){
        protocol_rf_abV2.PROTOCOL_CMM cmddata = new protocol_rf_abV2.PROTOCOL_CMM();
        int[] datalen = new int[2];
        byte[] rcmm = new byte[255];
        int status;

        if (mCurPortType == PT_SERIAL) {
            return ab_javacall.lc_halt(icdev);
        }
        // Sends command 0x0402 with no payload; the reply content is ignored.
        cmddata.CMD = (char) 0x0402;
        cmddata.DATALEN = (char) 0;
        cmddata.pData = new byte[cmddata.DATALEN];
        status = mProtocol.rfab_CommonTransfer(icdev, cmddata, rcmm, datalen);
        if (status != 0) {
            return status;
        }else {
            return 0;
        }

    }
    /**
     * Writes the 16 bytes of NKey_Snr to the last block of the group that holds
     * blocknr_convenient, using lc_write_convenient with the same Mode and snr.
     */
    public int lc_updateKey(int icdev,byte Mode,byte blocknr_convenient,byte[] snr,byte[] NKey_Snr){
        byte blocknr = 0;

        // Map the block number to the trailer block of its sector
        if ((blocknr_convenient & 0xff) < 0x80)
        {
            // Rounds down to a multiple of 4 and adds 3. For example, block 5 gives 3 + 4 = 7, and
            // block 0 gives 3.
            blocknr = (byte) (3 + ((blocknr_convenient / 4) * 4));
        }
        else
        {
            // For 0x80 and above, the high-block form applies. Because 0x20 * 0x10 = 0x200 is a
            // multiple of 256, the byte cast drops that term. Block 0x85 gives 0x28F, which the
            // cast turns into 0x8F, so 0x80 to 0x8F map to 0x8F and 0xF0 to 0xFF map to 0xFF.
            blocknr = (byte) (15 + ((((blocknr_convenient & 0xff) - 0x80) / 0x10 + 0x20) * 0x10 + 0x80));
        }
        return lc_write_convenient(icdev, Mode, blocknr, snr, NKey_Snr);
    }
    public int lc_initval(int icdev, byte blocknr_convenient, int value)
    {
        protocol_rf_abV2.PROTOCOL_CMM cmddata = new protocol_rf_abV2.PROTOCOL_CMM();
        int[] datalen = new int[2];
        byte[] rcmm = new byte[255];
        int status;

        int i;
        char[] _value = new char[8];

        if (mCurPortType == PT_SERIAL) {
            return ab_javacall.lc_initval(icdev, blocknr_convenient, value);
        }

        // The 5-byte payload is the block number and the 4 bytes that ULToMultiByte writes for
        // value, in that helper's byte order. The cast to byte keeps each char's low 8 bits.
        cmddata.CMD = (char) 0x0A02;
        cmddata.DATALEN = (char) 5;
        cmddata.pData = new byte[cmddata.DATALEN];
        cmddata.pData[0] = blocknr_convenient;
        pl_javacall.ULToMultiByte(value, _value, 4, 0);
        for (i = 0; i < 4; i++)
        {
            cmddata.pData[i + 1] = (byte) (_value[i]);
        }
        status = (int) mProtocol.rfab_CommonTransfer(icdev, cmddata, rcmm, datalen);
        if (status != 0) {
            return status;
        }else {
            return 0;
        }
    }
    public int lc_increment(int icdev, byte blocknr_convenient, int vlaue)
    {
        protocol_rf_abV2.PROTOCOL_CMM cmddata = new protocol_rf_abV2.PROTOCOL_CMM();
        int[] datalen = new int[2];
        byte[] rcmm = new byte[255];
        int status;

        int i;
        char[] _value = new char[8];

        if (mCurPortType == PT_SERIAL) {
            return ab_javacall.lc_increment(icdev, blocknr_convenient, vlaue);
        }
        // Same layout as lc_initval under command 0x0D02; only the command code differs.
        cmddata.CMD = (char) 0x0D02;
        cmddata.DATALEN = (char) 5;
        cmddata.pData = new byte[cmddata.DATALEN];
        cmddata.pData[0] = blocknr_convenient;
        pl_javacall.ULToMultiByte(vlaue, _value, 4, 0);
        for (i = 0; i < 4; i++)
        {
            cmddata.pData[i + 1] = (byte) (_value[i]);
        }
        status = (int) mProtocol.rfab_CommonTransfer(icdev, cmddata, rcmm, datalen);
        if (status != 0) {
            return status;
        }else {
            return 0;
        }
    }
    public int lc_decrement(int icdev,byte blocknr_convenient,int vlaue){
        protocol_rf_abV2.PROTOCOL_CMM cmddata = new protocol_rf_abV2.PROTOCOL_CMM();
        int[] datalen = new int[2];
        byte[] rcmm = new byte[255];
        int status;

        int i;
        char[] _value = new char[8];

        if (mCurPortType == PT_SERIAL) {
            return ab_javacall.lc_decrement(icdev, blocknr_convenient, vlaue);
        }
        // Same layout as lc_initval under command 0x0C02.
        cmddata.CMD = (char) 0x0C02;
        cmddata.DATALEN = (char) 5;
        cmddata.pData = new byte[cmddata.DATALEN];
        cmddata.pData[0] = blocknr_convenient;
        pl_javacall.ULToMultiByte(vlaue, _value, 4, 0);
        for (i = 0; i < 4; i++)
        {
            cmddata.pData[i + 1] = (byte) (_value[i]);
        }
        status = (int) mProtocol.rfab_CommonTransfer(icdev, cmddata, rcmm, datalen);
        if (status != 0) {
            return status;
        }else {
            return 0;
        }

    }
    /**
     * pvalue[0] is set only when the reply is exactly 4 bytes; any other length returns
     * ERR_NO_USERDATA.
     */
    public int lc_readval(int icdev,byte blocknr_convenient,int[] pvalue){
        protocol_rf_abV2.PROTOCOL_CMM cmddata = new protocol_rf_abV2.PROTOCOL_CMM();
        int[] datalen = new int[2];
        byte[] rcmm = new byte[255];
        int status;

        int i;
        char[] _pvalue = new char[8];

        if (mCurPortType == PT_SERIAL) {
            return ab_javacall.lc_readval(icdev, blocknr_convenient, pvalue);
        }

        cmddata.CMD = (char) 0x0B02;
        cmddata.DATALEN = (char) 1;
        cmddata.pData = new byte[cmddata.DATALEN];
        cmddata.pData[0] = blocknr_convenient;
        status = (int) mProtocol.rfab_CommonTransfer(icdev, cmddata, rcmm, datalen);
        if (status != 0) {
            return status;
        }else {
            if (datalen[0] != 4) {
                return ErrorCode.ERR_NO_USERDATA;
            }
            // Reply bytes are sign-extended into chars here, as in lc_getver, before MultiByteToUL
            // rebuilds the value in pvalue[0].
            for (i = 0; i < 4; i++)
            {
                _pvalue[i] = (char) (rcmm[i]);
            }
            pl_javacall.MultiByteToUL(_pvalue, 4, 0, pvalue);
        }
        return 0;

    }
    /**
     * data must hold len bytes, and the reply must be exactly len bytes long or
     * ERR_NO_USERDATA is returned.
     */
    public int lc_srd_flash(int icdev, int oft, int len, byte[] data){
        protocol_rf_abV2.PROTOCOL_CMM cmddata = new protocol_rf_abV2.PROTOCOL_CMM();
        int[] datalen = new int[2];
        byte[] rcmm = new byte[255];
        int status;

        int i;

        if (mCurPortType == PT_SERIAL) {
            return ab_javacall.lc_srd_flash(icdev, oft, len, data);
        }
        cmddata.CMD = (char) 0x0A06;
        cmddata.DATALEN = (char) 2;
        cmddata.pData = new byte[cmddata.DATALEN];
        // Only the low 8 bits of len and oft are sent. For example, an oft of 0x105 goes out as
        // 0x05. The reply length is still compared against the full int len.
        cmddata.pData[0] = (byte) (len);
        cmddata.pData[1] = (byte) (oft);
        status = (int) mProtocol.rfab_CommonTransfer(icdev, cmddata, rcmm, datalen);
        if (status != 0) {
            return status;
        }else {
            if (datalen[0] != len) {
                return ErrorCode.ERR_NO_USERDATA;
            }
            for (i = 0; i < len; i++)
            {
                data[i] = (byte) (rcmm[i]);
            }
        }
        return 0;
    }
    public int lc_swr_flash(int icdev,int oft,int len,byte[] data){
        protocol_rf_abV2.PROTOCOL_CMM cmddata = new protocol_rf_abV2.PROTOCOL_CMM();
        int[] datalen = new int[2];
        byte[] rcmm = new byte[255];
        int status;

        int i;

        if (mCurPortType == PT_SERIAL) {
            return ab_javacall.lc_swr_flash(icdev, oft, len, data);
        }
        cmddata.CMD = (char) 0x0B06;
        // The payload length is len + 2: the one-byte len, the one-byte oft, then len bytes from
        // data. data must hold at least len bytes.
        cmddata.DATALEN = (char) (len + 2);
        cmddata.pData = new byte[cmddata.DATALEN];
        cmddata.pData[0] = (byte) (len);
        cmddata.pData[1] = (byte) (oft);
        for (i = 0; i < len; i++)
        {
            cmddata.pData[i + 2] = (byte) (data[i]);
        }

        status = (int) mProtocol.rfab_CommonTransfer(icdev, cmddata, rcmm, datalen);
        if (status != 0) {
            return status;
        }else {
            return 0;
        }
    }
    /**
     * Sends Power as the only payload byte of command 0x0C01.
     */
    public int lc_setANT(int icdev,byte Power){
        protocol_rf_abV2.PROTOCOL_CMM cmddata = new protocol_rf_abV2.PROTOCOL_CMM();
        int[] datalen = new int[2];
        byte[] rcmm = new byte[255];
        int status;


        if (mCurPortType == PT_SERIAL) {
            return ab_javacall.lc_setANT(icdev, Power);
        }

        cmddata.CMD = (char) 0x0C01;
        cmddata.DATALEN = (char) 1;
        cmddata.pData = new byte[cmddata.DATALEN];
        cmddata.pData[0] = Power;
        status = mProtocol.rfab_CommonTransfer(icdev, cmddata, rcmm, datalen);
        if (status != 0) {
            return status;
        }
        return 0;
    }
    /**
     * Gathers bytes until rfab_readOneByte returns non-zero. That first failure ends the loop, and
     * SnrLen[0] is set to the count gathered. If no byte arrived, the failing status is returned;
     * otherwise the result is 0.
     */
    public int lc_getAutoReturnedData(int icdev, byte[] SnrBuf, int[] SnrLen) {
        int i = 0;
        int status;
        // Only recv[0] is read after each call.
        byte[] recv = new byte[2];

        if (mCurPortType == PT_SERIAL) {
            return ab_javacall.lc_getAutoReturnedData(icdev, SnrBuf, SnrLen);
        }
        while (true) {
            status = mProtocol.rfab_readOneByte(icdev, recv);
            if (status != 0) {
                SnrLen[0] = i;
                return (i == 0) ? status : 0;
            }
            // The loop has no bound of its own, so SnrBuf must be large enough for every byte that
            // arrives before a read fails.
            SnrBuf[i] = recv[0];
            i++;
        }
    }

}
