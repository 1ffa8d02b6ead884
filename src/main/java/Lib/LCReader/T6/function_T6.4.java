package Lib.LCReader.T6;

import FWPubLib.pl_javacall;

import jcumf.umf_javacall;

/**
 * Each method first checks mCurPortType; when it is 1 (its starting value, and nothing here
 * changes it) the call goes straight to umf_javacall. Otherwise the method builds a command frame
 * and sends it through fw_apdu_desfire. A nonzero result from that call is returned as is;
 * otherwise a nonzero first response byte is returned as the card status.
 */
public class function_T6 {

    /**
     * Shared by every instance. A value of 10 selects the CRC16 and triple-DES path in
     * fw_changeKey_desfire_aes. A value of 0xaa makes the read methods strip 8 trailing bytes from
     * each response. A successful key change sets it back to 10.
     */
    public static char  KeyType = 10;

    /**
     * When true, the key change addresses key byte 0x80 instead of keyNo.
     */
    public static boolean bPICCKEY=true;
    /**
     * The high nibble of element 0 is compared with 14 and with keyNo to choose the same-key path
     * of the key change.
     */
    public static byte  []gKeySetting =new  byte [2];

    private char mCurPortType = 1;


    /**
     * desFireDiversedData and AuthenticateKey need at least 16 bytes, and so does newKeyData on
     * the other-key path; shorter arrays throw ArrayIndexOutOfBoundsException. Returns 0 on
     * success.
     */
    public  short fw_changeKey_desfire_aes(int itype , byte [] AuthenticateKey ,byte [] newKeyData , byte keyNo,
            byte [] desFireDiversedData , byte desFireKeyVer   )
    {

        byte[]  cmd_changekey = new byte[50];
        byte[]  cmd_ldata = new byte[2];
       
        byte[]    mRecData = new byte[30];
        char[]    cmd_desFireDiversedData = new char[50];
        char[]    temp_AuthenticateKey = new char[17];
        char[]    cryptogram = new char[128];
        // never filled, so it stays all zero
        char[]    oldKeyData = new char[128];
        char[]    xorKeyData = new char[20];
        // all-zero IV
        char[]    ivList = new char[20];
        char[]    cmd_crc_recv_b = new char[2];
        char[]    crc_h = new char[2];
        char[]    dataToCrc = new char[128];
        char[]    crc32Ret = new char[128];
        char[]    hexDataToCrc = new char[60];
        int       flag = 0;
        short     result;


        if (mCurPortType == 1)
        {
        	return umf_javacall.fw_changeKey_desfire_aes( itype ,  AuthenticateKey , newKeyData ,
                            keyNo,desFireDiversedData ,  desFireKeyVer   );
        }

        cmd_changekey[0] = (byte)0xc4;

        if(bPICCKEY)
            cmd_changekey[1] = (byte) 0x80;
        else
            cmd_changekey[1] = keyNo;

        for(int i=0;i<16;i++) {
        	cryptogram[i] = (char)desFireDiversedData[i];
        	cmd_desFireDiversedData[i] = (char)desFireDiversedData[i];
        	temp_AuthenticateKey[i] = (char)AuthenticateKey[i];
        }
        // The key version becomes the 17th plaintext byte, after the 16 key bytes.
        cmd_desFireDiversedData[16] = (char)desFireKeyVer;



        if(14 == gKeySetting[0] >>4 ||keyNo == gKeySetting[0] >>4)
            flag = 1;

        if(1 == flag )
        {
            // Frame bytes 2..18 hold the plaintext before any CRC is taken, so the CRC32 below
            // covers the command byte, the key byte and the 17 plaintext bytes, 19 bytes in all.
            for(int i=0;i<17;i++)
                cmd_changekey[i+2] = (byte)cmd_desFireDiversedData[i];

                if(bPICCKEY && (KeyType==10)) {
                    // CRC16 over the 17 plaintext bytes, stored at 17..18, which ends the data at
                    // 19 bytes.
                    pl_javacall.ComputeCrc(1, cmd_desFireDiversedData , 17, cmd_crc_recv_b, crc_h);
                    cmd_desFireDiversedData[17] = cmd_crc_recv_b[0];
                    cmd_desFireDiversedData[18] = crc_h[0];
                }else
                {
                    for(int i=0;i<19;i++)
                        dataToCrc[i] = (char)cmd_changekey[i];
                    pl_javacall.ComputeCrc32(dataToCrc , 19, crc32Ret);

                    cmd_desFireDiversedData[17] = crc32Ret[0];
                    cmd_desFireDiversedData[18] = crc32Ret[0];

                }

        }else
        {
            for(int i=0;i<16;i++)
            {
                // oldKeyData is all zero, so the XOR leaves newKeyData unchanged.
                cmd_desFireDiversedData[i] = xorKeyData[i] = (char)(newKeyData[i] ^oldKeyData[i]);
            }
            for(int i=0;i<17;i++)
                cmd_changekey[i+2] = (byte)cmd_desFireDiversedData[i];
           
            for(int i=0;i<19;i++)
                dataToCrc[i] = (char)cmd_changekey[i];

            // CRC32 over the 19 frame bytes, stored at positions 17..20.
            pl_javacall.ComputeCrc32(dataToCrc , 19, crc32Ret);

            for(int i=0;i<4;i++)
                cmd_desFireDiversedData[i + 17] = crc32Ret[i];

            pl_javacall.ComputeCrc32(cryptogram , 16, dataToCrc);

            for(int i=0;i<4;i++)
                cmd_desFireDiversedData[i + 21] = crc32Ret[i];

        }

        // Zero padding. The triple-DES path encrypts 24 bytes, so everything after the CRC at
        // 17..18 must be zero. The AES path encrypts 32 bytes. On the other-key path the data ends
        // at 24 and positions 25..31 are zeroed.
        if(1 == flag ) //当前密钥和修改密钥使用同一密钥
        {
            if(bPICCKEY && (KeyType==10) )
                for(int i=0;i<11;i++)
                    cmd_desFireDiversedData[i + 19] = 0x00;
            else
                for(int i=0;i<11;i++)
                    cmd_desFireDiversedData[i + 21] = 0x00;

        }else
        {
            for(int i=0;i<7;i++)
                cmd_desFireDiversedData[i + 25] = 0x00;

        }

        int cmdcrclen;
        if(bPICCKEY && (KeyType==10)) {
            // The length is 2 header bytes plus the ciphertext: 26 for triple-DES, 34 for AES.
            cmdcrclen = 2 + 24;
            // The length 48 is two characters per byte of the 24-byte block.
            pl_javacall._hex_a(hexDataToCrc,cmd_desFireDiversedData,48);
            // ivList is all zero, so every change key starts CBC from a zero IV.
            pl_javacall.tripledecry_CBC_sendMode(temp_AuthenticateKey,ivList,hexDataToCrc,48,dataToCrc);
            for (int  i=0;i<24;i++){
                cmd_changekey[i+2] = (byte)dataToCrc[i];
            }
        }else {
            cmdcrclen = 2 + 32;
            // The encryption happens in place, which is why the result is read back from
            // cmd_desFireDiversedData.
            pl_javacall.Cipher_CBC(ivList,temp_AuthenticateKey,cmd_desFireDiversedData,32);
            for(int i=0;i<32;i++)
                cmd_changekey[i+2] = (byte)cmd_desFireDiversedData[i];
        }
        result = fw_apdu_desfire( itype ,(byte)cmdcrclen,cmd_changekey,cmd_ldata,mRecData );

        if (result != 0)
            return result;

        if(mRecData[0]!=0)
        {
            return mRecData[0];
        }

        // Reset only on success; every earlier return leaves KeyType as it was.
        KeyType=10;
        return  0;

    }


    /*
        Get File IDs
        Parameters:
        itype : Product Type. Reader to indicate product being used
        datalen: File ID list and the number of File IDs in the list
        data : The file IDs used
        Return:
        0 : Successful
        other: error info
     */
    public short fw_getFileIDs_desfire ( int itype , byte [] length,byte [] data ){

        // A one-byte command with no parameters.
        byte [] data_get_fids = {(byte)0x6F};
        byte [] rsp_get_fids_lengtg = new byte[2];
        byte [] rsp_get_fids_data = new byte[256];
        short result;

        if (mCurPortType == 1)
        	 return umf_javacall.fw_getFileIDs_desfire( itype , length, data);

        result = fw_apdu_desfire( itype , (byte)data_get_fids.length,data_get_fids ,rsp_get_fids_lengtg,rsp_get_fids_data);

        if (result != 0)
            return result;
        if (rsp_get_fids_data[0]!=0){
            return rsp_get_fids_data[0];
        }

        // With KeyType 0xaa the reported length counts the status byte and 8 trailing bytes. For
        // example, 12 gives 3 file IDs. A length byte above 127 reads as negative and is rejected
        // with -6.
        if(KeyType==(char)0xaa) {
            if (rsp_get_fids_lengtg[0] < 9)return -6;
            length[0] = (byte) (rsp_get_fids_lengtg[0] - 1 -8); //states and crc8B
        } else {
            if (rsp_get_fids_lengtg[0] < 1)return -6;
            length[0] = (byte)(rsp_get_fids_lengtg[0] - 1);//minus states
        }

        if (length[0]==0)
            return 0;
        // Guards both the caller's buffer and the 256-byte response before copying.
        if (length[0] > data.length || length[0] + 1 > rsp_get_fids_data.length)
            return -6;

        // Offset 1 skips the status byte.
        for (int i=0;i<length[0];i++)
            data[i] = rsp_get_fids_data[i+1];

        return 0;
    }
    /*
        Get File Attributes
        Parameters:
        itype : Product Type. Reader to indicate product being used
        fid : File ID used
        fidData: The File ID’s length and attributes
        Return:
        0 : Successful
        other: error info
     */

    public short fw_getFileProper ( int itype , byte fid, byte[] length, byte[] fidData ){
        byte  [] cmd_get_fileproper = new byte[3];
        byte   []rsp_get_fileproper_lenth = new byte[2];
        byte   []rsp_get_fileproper_data = new byte[256];

        short result;


        if (mCurPortType == 1)
        	 return umf_javacall.fw_getFileProper( itype , fid,length, fidData);

        cmd_get_fileproper[0] = (byte)0xf5;
        cmd_get_fileproper[1] = fid;
        // Sends 2 bytes, the command byte and fid; the third array slot is not sent.
        result = fw_apdu_desfire( itype , (byte)(cmd_get_fileproper.length-1),cmd_get_fileproper ,rsp_get_fileproper_lenth,rsp_get_fileproper_data);

        if (result != 0)
            return result;
        if (rsp_get_fileproper_data[0]!=0){
            return rsp_get_fileproper_data[0];
        }

        if( KeyType==(char)0xaa) {
            if (rsp_get_fileproper_lenth[0] < 9)return -6;
            // For example, a response length of 17 with KeyType 0xaa leaves 8 attribute bytes.
            length[0] = (byte)(rsp_get_fileproper_lenth[0]-9);//include state and 8B
        } else {
            if (rsp_get_fileproper_lenth[0] < 1)return -6;
            length[0] = (byte)(rsp_get_fileproper_lenth[0]-1);//include state byte
        }

        if (length[0]==0)
            return 0;
        if (length[0] > fidData.length || length[0] + 1 > rsp_get_fileproper_data.length)
            return -6;
        for (int i=0;i<length[0];i++)
            fidData[i] = rsp_get_fileproper_data[i+1];

        return 0;


    }


    // The “Change File Settings” command.
    public short fw_changeFileSetting (int itype, byte fid,byte cmd_mode, byte[] data,byte [] mac){

        byte [] cmd_change_f_set = new byte[20] ;
        byte [] cmd_change_f_set_lengt = new byte[2] ;
        byte [] cmd_change_f_set_data = new byte[20] ;
        byte [] f_setting = new byte[60] ;
        char [] r_data= new char[9] ;
        char [] s_data= new char[9] ;
        char [] a_key= new char[17] ;
        char[] cmd_crc_recv_b = new char[2] ;
        char[] cmd_crc_recv_a = new char[2] ;
        char[] ms_data =new char[128] ;


        short result;
        byte [] length =new byte[2];
        if (mCurPortType == 1)
        	return umf_javacall.fw_changeFileSetting( itype ,fid, cmd_mode, data,mac);

        cmd_change_f_set[0] = (byte)0x5f;
        cmd_change_f_set[1] = fid;

        cmd_change_f_set[2] = cmd_mode;
        for (int i=0;i<2;i++){
            cmd_change_f_set[3+i] = data[i];
        }

        //获得文件属性
        result = fw_getFileProper(itype, fid,length,f_setting);

        if ( result != 0 ){
            return result;
        }

        // f_setting starts after the status byte. When the low nibble of its third byte is 14, the
        // 5-byte frame (command, fid, mode, 2 data bytes) is sent unencrypted.
        if (14 == (byte)(f_setting[2]&0x0f)){
            result=fw_apdu_desfire( itype , (byte)0x05,cmd_change_f_set ,cmd_change_f_set_lengt,cmd_change_f_set_data );
            if (result != 0){
                return result;
            }
            if (cmd_change_f_set_data[0] != 0)
                return cmd_change_f_set_data[0];

            return 0;

        }else
        {

            //CRC
            for (int i=0;i<3;i++){
                ms_data[i] = (char)cmd_change_f_set[2+i];
            }
            // CRC16 over the 3 parameter bytes at frame positions 2..4.
            pl_javacall.ComputeCrc( 1,ms_data, 3,cmd_crc_recv_b, cmd_crc_recv_a );

            cmd_change_f_set[5] = (byte)cmd_crc_recv_b[0];
            cmd_change_f_set[6] = (byte)cmd_crc_recv_a[0];

            //补0
            for (int i=0;i<3;i++)
            {
                cmd_change_f_set[7+i] = 0x00;

            }

            for (int i=0;i<8;i++){
                ms_data[i] = (char)cmd_change_f_set[2+i];
            }
            // The 8-byte block becomes 16 characters in a_key; ms_data is then reused to hold the
            // 16 mac bytes as the key.
            pl_javacall._hex_a(a_key, ms_data, 16);
            for (int i=0;i<16;i++){
                ms_data[i] = (char)mac[i];
            }
            // Argument order is key (ms_data), IV (s_data, all zero), input (a_key, 16
            // characters), output (r_data).
            pl_javacall.tripledecry_CBC_sendMode(ms_data,s_data,a_key,16,r_data);


            for (int i=0;i<8;i++){
                cmd_change_f_set[i+2] = (byte)r_data[i];
            }

            // Sends 10 bytes: the command byte, fid and the 8 encrypted bytes.
            result=fw_apdu_desfire( itype , (byte)0x0a,cmd_change_f_set ,cmd_change_f_set_lengt,cmd_change_f_set_data );

            if (result != 0)
                return result;

            if (cmd_change_f_set_data[0] != 0)
                return cmd_change_f_set_data[0];

            return 0;

        }
    }







    // Create predefined data file.
    public short fw_createDataFile_desfire( int itype  ,
                                            byte fid, byte cmd_mode,byte []data,byte [] mac){

        byte [] cmd_create_data_file = new byte[50] ;
        byte [] cmd_create_data_file_lengt = new byte[2] ;
        byte [] cmd_create_data_file_data = new byte[40] ;
        short result;
        if (mCurPortType == 1)
        	 return umf_javacall.fw_createDataFile_desfire(itype,fid,cmd_mode,data,mac);

        cmd_create_data_file[0] = (byte)0xcd;
        cmd_create_data_file[1] = fid;
        cmd_create_data_file[2] = cmd_mode;
        for (int i=0;i<2;i++){
            cmd_create_data_file[3+i]=data[i];
        }
        for (int i=0;i<3;i++){
            cmd_create_data_file[5+i]=mac[i];
        }
        result=fw_apdu_desfire( itype ,(byte) 0x08,cmd_create_data_file ,
                                cmd_create_data_file_lengt ,cmd_create_data_file_data);

        if (result != 0){
            return result;
        }
        if (cmd_create_data_file_data[0] != 0 ){
            return cmd_create_data_file_data[0];
        }
        return 0;
    } 

    /*创建备份数据文件
      	功    能:	根据参数创建备份数据文件。
      	输    入:	itype[Product Type. 表示当前使用的读写类型]
                fileno:[文件编号] 
                 cmd_mode:[通信模式]
                data:[两个字节]
                mac:[三个字节]
      	输    出: 0 成功
                 其它:失败代码
     */
    public short fw_createBackupDataFile_desfire(int itype,byte fid, byte cmd_mode,byte []data,byte [] mac){
        // The same 8-byte layout as fw_createDataFile_desfire, with command byte 0xcb.
        byte [] cmd_create_data_file = new byte[50] ;
        byte [] cmd_create_data_file_lengt = new byte[2] ;
        byte [] cmd_create_data_file_data = new byte[40] ;
        short result;
        if (mCurPortType == 1)
        	return umf_javacall.fw_createBackupDataFile_desfire(itype,fid,cmd_mode,data,mac);

        cmd_create_data_file[0] = (byte)0xcb;
        cmd_create_data_file[1] = fid;
        cmd_create_data_file[2] = cmd_mode;
        for (int i=0;i<2;i++){
            cmd_create_data_file[3+i]=data[i];
        }
        for (int i=0;i<3;i++){
            cmd_create_data_file[5+i]=mac[i];
        }
        result=fw_apdu_desfire( itype ,(byte) 0x08,cmd_create_data_file ,
                                cmd_create_data_file_lengt ,cmd_create_data_file_data);

        if (result != 0){
            return result;
        }
        if (cmd_create_data_file_data[0] != 0 ){
            return cmd_create_data_file_data[0];
        }
        return 0;
    } 

    
    /*******************************************************************************
     * 函数名称：fw_createValueFile_desfire 
     * 函数功能：to create new value file.
     * 参数说明：itype[IN] reader type.
                 fid[IN] file id for file to create.
                 cmd_mode[IN] CMODE for communication mechanism,
                 PLAIN CIPHERED MACED.
     *******************************************************************************/
    public short fw_createValueFile_desfire( int itype  ,
                                             byte fid, byte cmd_mode,
                                             byte[] lowerLimit, byte[] upperLimit,byte[] value,byte[] options,byte limitedCredit
                                           ) {

        // The frame is 18 bytes (0x12). Byte 17 is limitedCredit, after the field blocks below.
        byte[]  cmd_create_value_file = new byte[50] ;
        byte[]  cmd_create_value_file_lengt = new byte[2];
        byte[]  cmd_create_value_file_data = new byte[20];
        short  result=0;
        if (mCurPortType == 1)
        {
        	return umf_javacall.fw_createValueFile_desfire(itype,fid,cmd_mode,lowerLimit,upperLimit,value,options,limitedCredit);
        }
        cmd_create_value_file[0] = (byte)0xCC;      //INS Command code
        cmd_create_value_file[1] = (byte)fid;        //FileNo
        cmd_create_value_file[2] = cmd_mode;          //CMODE  Communication mechanism

        // Only 2 lowerLimit bytes are copied, to 3..4. upperLimit, value and options take 4 bytes
        // each, at 5, 9 and 13.
        for(int i=0;i<2;i++)
            cmd_create_value_file[3+i] = lowerLimit[i] ;
        for(int i=0;i<4;i++)
            cmd_create_value_file[5+i] = upperLimit[i] ;
        for(int i=0;i<4;i++)
            cmd_create_value_file[9+i] = value[i] ;
        for(int i=0;i<4;i++)
            cmd_create_value_file[13+i] = options[i] ;
        cmd_create_value_file[17] = limitedCredit;


        result=fw_apdu_desfire( itype ,(byte)0x12,cmd_create_value_file ,
                                cmd_create_value_file_lengt ,cmd_create_value_file_data);

        if (result != 0){
            return result;
        }
        if (cmd_create_value_file_data[0] != 0 ){
            return cmd_create_value_file_data[0];
        }
        return 0;


    }

    
    /*创建循环记录文件
  	功    能:	根据参数创建循环记录文件。
  	输    入:	itype[Product Type. 表示当前使用的读写类型]
             fid:[文件编号] 
             cmd_mode:[通信模式]
             recSize:[两个字节]
             maxRecNum:[三个字节]
             options:[三个字节]
  	输    出: 0 成功
             其它:失败代码
 */
    public short fw_createCsyRecord_desfire( int itype  ,
                                            byte fid, byte cmd_mode,
                                            byte[] recSize, byte[] maxRecNum,byte[] options
    ) {

        byte[]  cmd_create_cyr_rec = new byte[50] ;
        byte[]  cmd_create_cyr_rec_lengt = new byte[2];
        byte[]  cmd_create_cyr_rec_data = new byte[20];
        short  result=0;
        if (mCurPortType == 1)
        {
            return umf_javacall.fw_createCsyRecord_desfire(itype,fid,cmd_mode,recSize,maxRecNum,options);
        }
        cmd_create_cyr_rec[0] = (byte)0xC0;      //INS Command code
        cmd_create_cyr_rec[1] = (byte)fid;        //FileNo
        cmd_create_cyr_rec[2] = cmd_mode;          //CMODE  Communication mechanism

        for(int i=0;i<2;i++)//rec Size,
            cmd_create_cyr_rec[3+i] = recSize[i] ;
        for(int i=0;i<3;i++)//max rec Num,
            cmd_create_cyr_rec[5+i] = maxRecNum[i] ;
        for(int i=0;i<3;i++)//option
            cmd_create_cyr_rec[8+i] = options[i] ;
        

        // An 11-byte frame: 3 header bytes, 2 recSize bytes, 3 maxRecNum bytes, 3 option bytes.
        result=fw_apdu_desfire( itype ,(byte)0x0B,cmd_create_cyr_rec ,
                                cmd_create_cyr_rec_lengt ,cmd_create_cyr_rec_data);

        if (result != 0){
            return result;
        }
        if (cmd_create_cyr_rec_data[0] != 0 ){
            return cmd_create_cyr_rec_data[0];
        }
        return 0;


    }
    
    
    
    /*
        Delete File 
        Parameters:
        itype : Product Type. Reader to indicate product being used
        fid     : File ID to delete
     */
    public short fw_delFile_desfire(int itype, byte fid) {
        byte [] cmd_del_file = new byte[3] ;
        byte [] cmd_del_file_lengt = new byte[2] ;
        byte [] cmd_del_file_data = new byte[50] ;

        short result;
        if (mCurPortType == 1)
        	return  umf_javacall.fw_delFile_desfire(itype  ,fid) ;

        cmd_del_file[0] = (byte)0xdf;
        cmd_del_file[1] = fid;

        // Two bytes: the command byte and fid.
        result = fw_apdu_desfire( itype , (byte)0x02,cmd_del_file ,cmd_del_file_lengt ,cmd_del_file_data );

        if (result != 0){
            return result;
        }
        if (cmd_del_file_data[0] != 0){
            return cmd_del_file_data[0];
        }
        return 0;
    }



    /**
     * mac needs 16 bytes. desfirterdesdatas is overwritten with the MACed or enciphered data,
     * which can grow by up to 9 bytes, so the caller's array must have room for that.
     */
    public short fw_write_desfire (int itype , byte fid ,  int file_no, int desfirterdesflen ,
                                   byte [] desfirterdesdatas,  byte [] mac) {

    	// 8 extra bytes cover a 2-byte CRC plus up to 7 padding bytes, or a 4-byte MAC.
    	int write_desfire_Len = desfirterdesflen+8+2;
        // room for the 8-byte header plus MAC or CRC and padding
        byte [] cmd_write_desfire = new byte[write_desfire_Len + 8] ;
        byte [] cmd_write_desfire_lengt = new byte[2] ;
        byte [] cmd_write_desfire_data = new byte[8*8] ;

        char []   a_key =new char[write_desfire_Len] ;
        char []   ret_data =new char[16] ;
        byte [] cmd_fset =new byte[2] ;
        byte [] cmd_f_set =new byte[60] ;
        char [] a_mac =new char[5] ;
        char[] cmd_crc_recv_b = new char[2] ;
        char[] cmd_crc_recv_a = new char[2] ;
        char[] ms_data =new char[write_desfire_Len*2 + 1] ;
        char[] s_data =new char[9] ;
        char[] r_data =new char[write_desfire_Len] ;
        char[] key_tdes =new char[64] ;

        short result=0;

        if (mCurPortType == 1)
        {
        	return umf_javacall.fw_write_desfire(itype,fid,file_no,desfirterdesflen,desfirterdesdatas,mac);
        }
        for (int i=0 ;i<desfirterdesflen;i++)
            a_key[i] = (char)desfirterdesdatas[i];
        for (int i=0 ;i<16;i++)
            key_tdes[i] = (char)mac[i];

        cmd_write_desfire[0] = (byte)0x3d;      //INS Command code
        cmd_write_desfire[1] = (byte)fid;        //FileNo
        // The 3-byte offset goes into frame bytes 2..4, in reverse order of ret_data. The length
        // goes into 5..7 the same way.
        pl_javacall.ULToMultiByte(file_no,ret_data,3,1);//Offset
        for (int i=0;i<3;i++)
            cmd_write_desfire[4-i] = (byte)ret_data[i];

        pl_javacall.ULToMultiByte(desfirterdesflen,ret_data,3,1);//Length

        for (int i=0;i<3;i++)
            cmd_write_desfire[7-i] = (byte)ret_data[i];


        result = fw_getFileProper( itype , fid, cmd_fset, cmd_f_set );
        if ( result != 0 ){
            return result;
        }
        if ( 1 == cmd_f_set[1]){//Communication mode is MAC
            if (( 0xee != cmd_f_set[2]) || (0xee != cmd_f_set[3]) ){

                for(int i=0 ;i<16;i++){
                    ret_data[i] = (char)mac[i];
                }
                // Appends a 4-byte MAC, so 20 data bytes become 24.
                pl_javacall.getMAC(a_key, desfirterdesflen, a_mac, ret_data);

                for (int i=0;i<4;i++)
                    a_key [desfirterdesflen+i] = a_mac[i];

                desfirterdesflen +=4;

                for (int i=0;i<desfirterdesflen;i++){
                    desfirterdesdatas[i] = (byte)a_key[i];
                }
            }
        }
        if (3 == cmd_f_set[1]) {//Communication mode is encipher
            if (( 0xee != cmd_f_set[2]) || (0xee != cmd_f_set[3]) ){

                pl_javacall.ComputeCrc( 1, a_key, desfirterdesflen,cmd_crc_recv_b,cmd_crc_recv_a);
                a_key[desfirterdesflen] = cmd_crc_recv_b[0];
                a_key[desfirterdesflen + 1] = cmd_crc_recv_a[0];

                desfirterdesflen += 2;
                // Pads to a multiple of 8. For example, 10 bytes plus 2 CRC bytes makes 12, which
                // pads by 4 to 16.
                int leff = desfirterdesflen%8;
                int   j;

                if (0 != leff) {
                    j = 8 - leff ;
                } else {
                    j = 0 ;
                }

                for (int i=0;i<j;i++)
                    a_key [desfirterdesflen + i] = 0x00;

                desfirterdesflen += j;

                pl_javacall._hex_a(ms_data, a_key, desfirterdesflen*2);
                // s_data is all zero, so CBC starts from a zero IV.
                pl_javacall.tripledecry_CBC_sendMode(key_tdes,s_data,ms_data,desfirterdesflen*2,r_data);
                for (int i=0;i<desfirterdesflen;i++){
                    desfirterdesdatas[i] = (byte)r_data[i];
                }
            }
        }
        // The first frame holds the 8-byte header plus 52 data bytes, 60 in total. Each later
        // frame starts with 0xaf and holds up to 59 data bytes. For example, 130 bytes go out as
        // 52, 59 and 19, the last frame being 20 bytes long.
        if ( desfirterdesflen > 52 ){
            for (int i=0;i< 52;i++){
                cmd_write_desfire[8+i] = desfirterdesdatas[0+i];
            }
            result=fw_apdu_desfire( itype , (byte)60,cmd_write_desfire ,
                                    cmd_write_desfire_lengt,cmd_write_desfire_data );
            if (result != 0){
                return result;
            }
            // A 0xaf status means the card expects more frames and is not an error.
            if ( ((0xaf &0xff)!= (cmd_write_desfire_data[0] &0xff)) &&(cmd_write_desfire_data[0]!=0)  ){
                return cmd_write_desfire_data[0];
            }

            desfirterdesflen = desfirterdesflen - 52 ;
            int io;
            cmd_write_desfire[0] = (byte)0xaf;//additional frame
            // Exactly 59 remaining bytes skip this loop and go out in the final frame, which is
            // then 60 bytes long.
            for ( io= 52 ;  desfirterdesflen > 59; io+=59 ) {
                for (int i=1;i<60;i++){
                    cmd_write_desfire[i] = desfirterdesdatas[io + i-1];
                }
                result=fw_apdu_desfire( itype , (byte)60,cmd_write_desfire ,
                                        cmd_write_desfire_lengt,cmd_write_desfire_data );
                if (result != 0){
                    return result;
                }
                if ( ((0xaf &0xff)!= (cmd_write_desfire_data[0] &0xff)) &&(cmd_write_desfire_data[0]!=0)  ){
                    return cmd_write_desfire_data[0];
                }
                desfirterdesflen -= 59;
            }
            if (desfirterdesflen>0){
                for (int i=1;i<desfirterdesflen+1;i++){
                    cmd_write_desfire[i] = desfirterdesdatas[io + i-1];
                }
                result=fw_apdu_desfire( itype , (byte)(desfirterdesflen+1),cmd_write_desfire ,
                                        cmd_write_desfire_lengt,cmd_write_desfire_data );
                if (result != 0){
                    return result;
                }
                if ( ((0xaf &0xff)!= (cmd_write_desfire_data[0] &0xff)) &&(cmd_write_desfire_data[0]!=0) ){
                    return cmd_write_desfire_data[0];
                }
                return 0;
            }
            return 0;

        }else{
            // At most 52 bytes, so the single frame is at most 60 bytes.
            for (int i=0;i< desfirterdesflen;i++){
                cmd_write_desfire[8+ i] = desfirterdesdatas[0+i];
            }
            result=fw_apdu_desfire( itype , (byte)(desfirterdesflen+8),cmd_write_desfire ,
                                    cmd_write_desfire_lengt,cmd_write_desfire_data );
            if (result != 0){
                return result;
            }
            if ( ((0xaf &0xff)!= (cmd_write_desfire_data[0] &0xff)) &&(cmd_write_desfire_data[0]!=0) ){
                return cmd_write_desfire_data[0];
            }
            return 0;	
        }


    } 
    	

}
