/*
 * Card-reader command layer. Most public fw_ methods test mCurPortType: for PT_SERIAL they return
 * the same-named umf_javacall routine, otherwise they fill two parameter buffers, frame them with
 * protocol_T6.genSendBuf, exchange them with common_transfer and unpack the reply. Composite
 * operations reuse simpler ones: fw_card chains request, anticoll and select, the hex and value
 * helpers wrap fw_read and fw_write, and the card-file _desfire methods send through
 * fw_apdu_desfire. State passes between calls in fields: fw_init_ex sets the port type, GL_PCB and
 * bRedo carry frame state, authentication and selection leave gKeySetting, KeyType and bPICCKEY
 * for later key and file methods, and fw_cpureset prepares fw_cpuapdu.
 */
package Lib.LCReader.T6;

import FWPubLib.pl_javacall;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import Lib.Error.ErrorCode;
import Lib.General.Convert;

import android.content.Context;

import jcumf.umf_javacall;

public class function_T6 {

    public static final int CRC_A=1;
    public static final int CRC_B=2;
    /**
     * Holds 0xf2, the control-byte value that fw_apdu_desfire and _mf30w_pro_apdu_base test reply
     * bytes against and load into GL_PCB; both methods write the literal rather than this name.
     */
    public static final char FDEL=0xf2;
    /**
     * Static, so shared by every instance: the control byte written into each frame by
     * fw_apdu_desfire and _mf30w_pro_apdu_base. fw_reset_desfire and fw_pro_reset reset it to
     * 0x02, its low bit alternates between frames, 0x10 marks a chained piece and 0xf2 stands in
     * while a continuation is pending.
     */
    public static char GL_PCB=0x12;
    /**
     * Static. fw_authen_desfire, fw_selectApp_desfire and fw_changeKey_desfire_aes set it to 0x0a
     * and fw_authen_desfire_aes sets 0xaa; the key-change, file-list, file-property and
     * record-read methods pick their CRC, cipher and length rules from it.
     */
    public static char KeyType=0x0a;
    public static final char MFPL0_COMMIT=0xaa;
    public static final char MFPL0_WRITE_PERSO=0xa8;
    public static final char MFPL3_AUTHEN_FOLLOW=0x76;
    public static final char MFPL3_AUTHEN_PART1=0x70;
    public static final char MFPL3_AUTHEN_PART2=0x72;
    public static final char MFPL3_AUTHEN_RESET=0x78;
    public static final char MFPL3_DECREMENT=0xb2;
    public static final char MFPL3_DECREMENT_MAC=0xb3;
    public static final char MFPL3_DECREMENT_TRANSFER=0xb8;
    public static final char MFPL3_DECREMENT_TRANSFER_MAC=0xb9;
    public static final char MFPL3_INCREMENT=0xb0;
    public static final char MFPL3_INCREMENT_MAC=0xb1;
    public static final char MFPL3_INCREMENT_TRANSFER=0xb6;
    public static final char MFPL3_INCREMENT_TRANSFER_MAC=0xb7;
    public static final char MFPL3_READ=0x30;
    public static final char MFPL3_READ_MAC=0x31;
    public static final char MFPL3_READ_NOMAC=0x34;
    public static final char MFPL3_READ_NOMAC_RESP_MAC=0x35;
    public static final char MFPL3_READ_PLAIN=0x32;
    public static final char MFPL3_READ_PLAINMAC=0x33;
    public static final char MFPL3_READ_PLAIN_UNMAC=0x36;
    public static final char MFPL3_READ_PLAIN_UNMAC_RESEP=0x37;
    public static final char MFPL3_RESTORE=0xc2;
    public static final char MFPL3_RESTORE_MAC=0xc3;
    public static final char MFPL3_TRANSFER=0xb4;
    public static final char MFPL3_TRANSFER_MAC=0xb5;
    public static final char MFPL3_WRITE=0xa0;
    public static final char MFPL3_WRITE_MAC=0xa1;
    public static final char MFPL3_WRITE_PLAIN=0xa2;
    public static final char MFPL3_WRITE_PLAIN_MAC=0xa3;

    /**
     * These are the two values KeyType takes; the branching code compares KeyType with the
     * literals 0xaa, 0x0a and 10 instead of these names.
     */
    public static final char T_AES=0xaa;
    public static final char T_DES=0x0a;

    /**
     * Static and true at start. fw_selectApp_desfire makes it true for aid 00 00 00 and false for
     * any other aid; both key-change methods use it to choose the key-number byte and the checksum
     * and cipher path.
     */
    public static boolean bPICCKEY=true;
    public static char f_SBlock;
    /**
     * Written by _mf30w_pro_apdu_base when a reply's control byte has both top bits set;
     * _mf30w_pro_commandlink then sends its low six bits back in a one-byte frame.
     */
    public static char gl_WTXM_byte;
    /**
     * Static; fw_authen_desfire and fw_authen_desfire_aes copy the first two key-setting bytes
     * here. The high nibble of byte 0 decides in both key-change methods whether the key bytes are
     * sent directly or XORed with another key.
     */
    public static byte[] gKeySetting=new byte[2];

    /**
     * Presence flags set to exactly 0 or 1 by Fill_FlagTXi from bits 4–7 of a format byte, so
     * Get_ProtocolType_FromATR can add them up as a count of interface bytes.
     */
    public char fTAi;
    public char fTBi;
    public char fTCi;
    public char fTDi;

    /**
     * Chooses the path for most methods: PT_SERIAL hands the call to umf_javacall, any other value
     * goes through mProtocol. It stays PT_SERIAL until fw_init_ex stores the caller's type, so
     * calls made before that take the serial routines.
     */
    private char mCurPortType = PT_SERIAL;

    /**
     * Only PT_SERIAL is ever compared; PT_USB or any other type falls through to the mProtocol
     * path.
     */
    public static final char PT_SERIAL=1;
    public static final char PT_USB=2;

    /**
     * Session keys derived at the end of fw_MFPlusL3_AuthenL3Key; each holds 16 bytes in a 17-char
     * array and is overwritten on every successful run.
     */
    private char[] gl_key_MAC=new char[17];
    private char[] gl_key_ENC=new char[17];
    /**
     * Only indexes 0–3 are filled, from the first four decrypted bytes of the second reply in
     * fw_MFPlusL3_AuthenL3Key.
     */
    private char[] gl_TI=new char[10];
    /**
     * Both are reset to 0 at the start of fw_MFPlusL3_AuthenL3Key.
     */
    private short gl_W_count=0,gl_R_count=0;
    /**
     * Equals the 18-character line width that fw_lcd_dispclear, _mf30w_lcd_dispLine and
     * fw_lcd_dispstr hard-code as a literal.
     */
    final public int LCD_LINE_BUFFER_SIZE = 18;

    /**
     * Static flag set to 1 when a fw_apdu_desfire reply has 0xf2 in unit 2 and 0x01 in unit 3;
     * while it stays 1 the calling fw_apdu_desfire keeps sending continuation frames. The next
     * ordinary reply clears it.
     */
    public static int    bRedo;

    /**
     * Same bit masks that Fill_FlagTXi tests as literals (0x10, 0x20, 0x40, 0x80) in T0 or a TDi
     * byte.
     */
    final char CPU_FADR_ATR_TA_IN_T0         = 0x10;
    final char CPU_FADR_ATR_TB_IN_T0         = 0x20;
    final char CPU_FADR_ATR_TC_IN_T0         = 0x40;
    final char CPU_FADR_ATR_TD_IN_T0         = 0x80;

    /**
     * 0x34 and 0x09 match the buffer_size and device_addr literals that fw_MFPlusL3_AuthenL3Key
     * passes to fw_pro_commandlink.
     */
    public static final short PLUS_FG=0x34;  //52
    public static final short PLUS_TT=0x09;

    /**
     * fw_cpureset sets 0x40 and fw_cpuapdu flips it between 0x40 and 0x00 before each framed
     * exchange, so the first framed APDU after a reset carries 0x00 and the next one 0x40.
     */
    public int ApduFlag=0;
    /**
     * Low nibble of the last TDi found in the ATR by fw_cpureset; 0 selects the bare
     * length-plus-APDU framing in fw_cpuapdu, any other value the framed form with an XOR check
     * byte.
     */
    public int gl_protocol_type=0;

    /**
     * Created once in the constructor and used for every non-serial exchange, so it keeps whatever
     * link protocol_open set up.
     */
    private protocol_T6 mProtocol;

    private void test_tripledecry_cbc() {
        char [] szOut=new char[32];
        char [] szInData=new char[32];
        char [] UMF_KEY1= "0000000000000000".toCharArray();
        char [] UMF_IN=new char[138];
        char [] UMF_OUT=new char[128];
        char [] UMF_IN2= "2923be84e16cd6ae62484701b8d375f5".toCharArray();

        pl_javacall.tripledecry_CBC(szOut,szInData,UMF_KEY1,16,UMF_IN);
        pl_javacall.tripledecry_CBC_sendMode(szOut,szInData,UMF_IN2,32,UMF_OUT);
    }

    public void SetTransPara(int mode,int datalen,int resetflag)
    {
        // Forwards the three values unchanged to mProtocol whatever the port type.
        mProtocol._setTransPara(mode,datalen,resetflag);
    }

    public function_T6(Context context ){
        // Only builds the protocol object from the Android Context; no link is opened here and the
        // port type stays PT_SERIAL until fw_init_ex.
        mProtocol=new protocol_T6(context);
    }

    public int fw_init_ex(int type,char[] dev_path,int baudrate){
        int i;
        // Stored before opening, so the type sticks even if opening fails and governs every later
        // call, fw_exit included.
        mCurPortType=(char)type;
        // Only PT_SERIAL goes to umf_javacall.fw_init_ex; every other value is handed with the
        // path and baud rate to protocol_open, whose status is returned unchanged.
        if(mCurPortType==PT_SERIAL){
            i=umf_javacall.fw_init_ex(type,dev_path,baudrate);
        }
        else{
            i=mProtocol.protocol_open(type,dev_path,baudrate);
        }
        return i;
    }

    public void  fw_exit(int type){
        // Chooses the link by the stored mCurPortType, not by the type argument, which is only
        // passed along.
        if(mCurPortType==PT_SERIAL){
            umf_javacall.fw_exit(type);
        }
        else{
            mProtocol.protocol_close(type);
        }
    }

    public int a_hex(char[] buffer , char[] hexdata, int slen)
    {
        Convert CvtFunc = new Convert();
        // As the callers use it, buffer receives the converted values and hexdata holds the hex
        // text; slen, the number of values produced, goes to Convert.asc2hex unchanged and its
        // result is returned.
        return CvtFunc.asc2hex(hexdata,buffer,slen);
    }

    public int hex_a(char[] buffer , char[] ascdata, int slen)
    {
        Convert CvtFunc = new Convert();
        // slen counts output characters and is halved for Convert.hex2asc: fw_read_hex passes 32
        // to render 16 values as 32 chars. As used here, buffer receives the text and ascdata
        // holds the values.
        return CvtFunc.hex2asc(ascdata,buffer,slen/2);
    }

    public short fw_getver(int type,char[] pData){
        short i;
        int k;
        char[]  head,data,apdu,resp;
        int[] apdulen,resplen;
        // The serial path returns the umf_javacall result directly; everything below runs only on
        // the mProtocol path.
        if(mCurPortType==PT_SERIAL){
            return umf_javacall.fw_getver(type,pData);
        }
        // Scratch buffers are allocated on every call; the two-element int arrays are
        // out-parameters in which genSendBuf and common_transfer report frame and reply lengths at
        // index 0. The same pattern repeats in every protocol-path method below.
        head=new char[128];
        data=new char[128];
        apdu=new char[1024];
        resp=new char[1024];
        apdulen=new int[2];
        resplen=new int[2];
        // genSendBuf takes two command codes, here 0x4f and 0x80, each with its own parameter
        // buffer and length; both buffers go with length 0.
        mProtocol.genSendBuf((char) 0x4f,head,0,(char) 0x80,data,0,apdu,apdulen);
        i=(short)mProtocol.common_transfer(type,apdu,apdulen[0],resp,resplen);
        // A zero is written after the reply before copying, though pData itself receives only the
        // resplen reply units and no terminator.
        resp[resplen[0]]=0;
        // A success status with an empty reply is reported as ERR_S8_EXECMD (-6).
        if(i==0)
        {
            // pData must hold the whole reply; its length is not compared with resplen.
            if(resplen[0]!=0){
                for(k=0;k<resplen[0];k++){
                    pData[k]=resp[k];
                }
            }
            else i=protocol_T6.ERR_S8_EXECMD;
        }
        return i;
    }

    public short fw_beep(int type,int on_time){
        short k;
        char[]  head,data,apdu,resp;
        int[] apdulen,resplen;
        if(mCurPortType==PT_SERIAL){
            return umf_javacall.fw_beep(type,(short)on_time);
        }
        head=new char[128];
        data=new char[128];
        apdu=new char[1024];
        resp=new char[1024];
        apdulen=new int[2];
        resplen=new int[2];

        for(k=0;k<2;k++){
            // on_time goes out as two bytes, low first, into both buffers: 300 (0x012C) becomes
            // 0x2C then 0x01, and bits above 16 are dropped.
            head[k] = data[k] = (char)(on_time>>(k*8));
        }
        // Command codes 0x36 and 0x57, each with the same two bytes.
        mProtocol.genSendBuf((char) 0x36,head,2,(char) 0x57,data,2,apdu,apdulen);
        return (short)mProtocol.common_transfer(type,apdu,apdulen[0],resp,resplen);
    }
    public short fw_led(int type, byte led_State, byte led_count){
        char[]  head,data,apdu,resp;
        int[] apdulen,resplen;
        if(mCurPortType==PT_SERIAL){
            // On the serial port type this returns ERR_FUNC without sending anything.
            return protocol_T6.ERR_FUNC;
        }
        head=new char[128];
        data=new char[128];
        apdu=new char[1024];
        resp=new char[1024];
        apdulen=new int[2];
        resplen=new int[2];

        // Only data carries the state and count; head is passed with length 2 but never filled.
        data[0]=(char)led_State;
        data[1]=(char)led_count;
        // Both command codes are 0xd4.
        mProtocol.genSendBuf((char) 0xd4,head,2,(char) 0xd4,data,2,apdu,apdulen);
        return (short)mProtocol.common_transfer(type,apdu,apdulen[0],resp,resplen);
    }

    public short _mf30w_swr_eeprom(int type, int offset, int data_len, char[] pData)
    {
        short k;
        char[]  head,data,apdu,resp;
        int[] apdulen,resplen;
        // The payload is a 2-byte offset, one length byte and the data, hence data_len + 3;
        // callers keep data_len at 100 or less so it fits the 128-char buffers.
        int apdu_len=data_len +3;
        head=new char[128];
        data=new char[128];
        apdu=new char[1024];
        resp=new char[1024];
        apdulen=new int[2];
        resplen=new int[2];

        // pl_javacall.ULToMultiByte packs offset into the first two units of each buffer; offset
        // bits above 16 do not fit.
        pl_javacall.ULToMultiByte(offset, head, 2, 1); //copy bytes
        pl_javacall.ULToMultiByte(offset, data, 2, 1); //copy bytes

        // The length byte and data follow the offset identically in head and data.
        head[2]= data[2] = (char)data_len;
        for(k=0;k<data_len;k++){
            head[k+3]= data[k+3] = pData[k];
        }
        // There is no port-type test here: fw_swr_eeprom calls this only after choosing the
        // protocol path.
        mProtocol.genSendBuf((char) 0x38,head,apdu_len,(char) 0x38,data,apdu_len,apdu,apdulen);
        return (short)mProtocol.common_transfer(type,apdu,apdulen[0],resp,resplen);
    }

    public short fw_swr_eeprom(int type, int offset, int data_len, char[] pData){
        char[]  debuf=new char[101];
        if(mCurPortType==PT_SERIAL){
            return umf_javacall.fw_swr_eeprom(type,offset,data_len,pData);
        }
        short j;
        short  repeat;
        int   i,k;
        short r=0;
        // writes are split into chunks of at most 100 bytes
        j=100;
        // A zero length sends nothing and reports success.
        if(data_len==0)
            return 0;
        else if(data_len<=j)
        {
            r=_mf30w_swr_eeprom(type,offset,data_len, pData);
        }
        else{
            // The chunk count rounds up: 250 bytes give 250/100 = 2 plus 1 for the remainder, so 3
            // chunks at offsets 0, 100 and 200 of lengths 100, 100 and 50.
            repeat = (short) (data_len/j);
            if( (data_len%j) != 0 )	repeat++;

            for( i=0 ; i< repeat; i++ ){
                // k is taken before j shrinks, so the last chunk still starts at 100 * i.
                k = j*i;
                if( i == (repeat-1) ) {
                    j = (short) (data_len - (repeat-1) * j);
                }

                // The chunk is copied into debuf because _mf30w_swr_eeprom always reads its data
                // from index 0.
                for(int ii=0;ii<j;ii++)
                {
                    debuf[ii]=pData[k+ii];
                }
                r=_mf30w_swr_eeprom(type,offset+k,j, debuf);

                // Stops at the first failing chunk; chunks already sent stay written.
                if(r!=0) return r;
            }
        }
        return r;
    }

    /**
     * Sends the 2-byte offset and a length byte under 0x37 and on success copies every reply unit
     * into pData, however many arrive, so pData must hold the full reply.
     */
    public short _mf30w_srd_eeprom(int type, int offset, int data_len, char[] pData)
    {
        short k;
        short r=0;
        char[]  head,data,apdu,resp;
        int[] apdulen,resplen;
        head=new char[128];
        data=new char[128];
        apdu=new char[1024];
        resp=new char[1024];
        apdulen=new int[2];
        resplen=new int[2];

        pl_javacall.ULToMultiByte(offset, head, 2, 1); //copy bytes
        pl_javacall.ULToMultiByte(offset, data, 2, 1); //copy bytes

        head[2]= data[2] = (char)data_len;

        mProtocol.genSendBuf((char) 0x37,head,3,(char) 0x37,data,3,apdu,apdulen);
        r=(short)mProtocol.common_transfer(type,apdu,apdulen[0],resp,resplen);
        if(r==0){
            for(k=0;k<resplen[0];k++){
                pData[k]=resp[k];
            }
        }
        return r;
    }

    public short fw_srd_eeprom(int type, int offset, int data_len, char[] pData){
        char[]  debuf=new char[61];
        if(mCurPortType==PT_SERIAL){
            return umf_javacall.fw_srd_eeprom(type,offset,data_len,pData);
        }
        short j;
        short repeat;
        int   i,k;
        short r=0;

        // reads are split into chunks of 60 bytes
        j=60;
        // A zero length sends nothing and returns 0.
        if(data_len==0)	return 0;
        else if(data_len<=j)
        {
            r=_mf30w_srd_eeprom(type,offset,data_len, pData);
        }
        else{
            // Rounds up like fw_swr_eeprom: 130 bytes give 3 chunks at offsets 0, 60 and 120,
            // copying 60, 60 and 10 bytes.
            repeat = (short) (data_len/j);
            if( (data_len%j) != 0 )	repeat++;

            for( i=0 ; i< repeat; i++ ){
                k = j*i;
                if( i == (repeat-1) ) {
                    j = (short) (data_len - (repeat-1) * j);
                }

                // Every request asks for 60 bytes, the last one included; only the first j of them
                // are copied into pData at position k.
                r=_mf30w_srd_eeprom(type,offset+k,60, debuf);
                if(r==0)
                {
                    for(int ii=0;ii<j;ii++){
                        pData[k+ii]=debuf[ii];
                    }
                }

                // A failed chunk ends the read with its status; pData keeps whatever earlier
                // chunks filled.
                if(r!=0) return r;
            }

        }
        return r;
    }

    // builds the 16-byte MAC and ENC key blocks for the given key slot
    public void fw_reset_loadkey_para(short key_num,char[] pData,char[] key_mac_tmp,char[] key_enc_tmp)
    {

        // h becomes the MAC block and y the ENC block; each receives 16 meaningful bytes below.
        char h[]=new char[64];
        char y[]=new char[64];
        char [] key128=new char[64];
        int mdata[]=new int[16];
        int rdata[]={0x00,0x00,0x00,0x00}; // TEA key placeholder
        pl_javacall j=new pl_javacall();

        // key_num picks six table bytes, the same in h and y, with bytes 4 and 5 repeating one
        // value; values outside 0–15 match no case and leave those bytes unset.
        switch(key_num)
        {
            case 0:
                h[0]=0xbd;
                y[0]=0xbd;
                h[1]=0xde;
                y[1]=0xde;
                h[2]=0x6f;
                y[2]=0x6f;
                h[3]=0x37;
                y[3]=0x37;
                h[4]=h[5]=0x83;
                y[4]=y[5]=0x83;
                break;
            case 1:
                h[0]=0x14;
                y[0]=0x14;
                h[1]=0x8a;
                y[1]=0x8a;
                h[2]=0xc5;
                y[2]=0xc5;
                h[3]=0xe2;
                y[3]=0xe2;
                h[4]=h[5]=0x28;
                y[4]=y[5]=0x28;
                break;
            case 2:
                h[0]=0x7d;
                y[0]=0x7d;
                h[1]=0x3e;
                y[1]=0x3e;
                h[2]=0x9f;
                y[2]=0x9f;
                h[3]=0x4f;
                y[3]=0x4f;
                h[4]=h[5]=0x95;
                y[4]=y[5]=0x95;
                break;
            case 3:
                h[0]=0xad;
                y[0]=0xad;
                h[1]=0xd6;
                y[1]=0xd6;
                h[2]=0x6b;
                y[2]=0x6b;
                h[3]=0x35;
                y[3]=0x35;
                h[4]=h[5]=0xc8;
                y[4]=y[5]=0xc8;
                break;
            case 4:
                h[0]=0xdf;
                y[0]=0xdf;
                h[1]=0xef;
                y[1]=0xef;
                h[2]=0x77;
                y[2]=0x77;
                h[3]=0xbb;
                y[3]=0xbb;
                h[4]=h[5]=0xe4;
                y[4]=y[5]=0xe4;
                break;
            case 5:
                h[0]=0x09;
                y[0]=0x09;
                h[1]=0x84;
                y[1]=0x84;
                h[2]=0x42;
                y[2]=0x42;
                h[3]=0x21;
                y[3]=0x21;
                h[4]=h[5]=0xbc;
                y[4]=y[5]=0xbc;
                break;
            case 6:
                h[0]=0x5f;
                y[0]=0x5f;
                h[1]=0xaf;
                y[1]=0xaf;
                h[2]=0xd7;
                y[2]=0xd7;
                h[3]=0xeb;
                y[3]=0xeb;
                h[4]=h[5]=0xa5;
                y[4]=y[5]=0xa5;
                break;
            case 7:
                h[0]=0x29;
                y[0]=0x29;
                h[1]=0x14;
                y[1]=0x14;
                h[2]=0x8a;
                y[2]=0x8a;
                h[3]=0xc5;
                y[3]=0xc5;
                h[4]=h[5]=0x9f;
                y[4]=y[5]=0x9f;
                break;
            case 8:
                h[0]=0xfa;
                y[0]=0xfa;
                h[1]=0xfd;
                y[1]=0xfd;
                h[2]=0xfe;
                y[2]=0xfe;
                h[3]=0x7f;
                y[3]=0x7f;
                h[4]=h[5]=0xff;
                y[4]=y[5]=0xff;
                break;
            case 9:
                h[0]=0x73;
                y[0]=0x73;
                h[1]=0x39;
                y[1]=0x39;
                h[2]=0x9c;
                y[2]=0x9c;
                h[3]=0xce;
                y[3]=0xce;
                h[4]=h[5]=0xbe;
                y[4]=y[5]=0xbe;
                break;
            case 10:
                h[0]=0xfc;
                y[0]=0xfc;
                h[1]=0x7e;
                y[1]=0x7e;
                h[2]=0xbf;
                y[2]=0xbf;
                h[3]=0xdf;
                y[3]=0xdf;
                h[4]=h[5]=0xbf;
                y[4]=y[5]=0xbf;
                break;
            case 11:
                h[0]=0xcf;
                y[0]=0xcf;
                h[1]=0xe7;
                y[1]=0xe7;
                h[2]=0x73;
                y[2]=0x73;
                h[3]=0x39;
                y[3]=0x39;
                h[4]=h[5]=0x51;
                y[4]=y[5]=0x51;
                break;
            case 12:
                h[0]=0xf7;
                y[0]=0xf7;
                h[1]=0xfb;
                y[1]=0xfb;
                h[2]=0x7d;
                y[2]=0x7d;
                h[3]=0x3e;
                y[3]=0x3e;
                h[4]=h[5]=0x5a;
                y[4]=y[5]=0x5a;
                break;
            case 13:
                h[0]=0xf2;
                y[0]=0xf2;
                h[1]=0x79;
                y[1]=0x79;
                h[2]=0x3c;
                y[2]=0x3c;
                h[3]=0x1e;
                y[3]=0x1e;
                h[4]=h[5]=0x8d;
                y[4]=y[5]=0x8d;
                break;
            case 14:
                h[0]=0xcf;
                y[0]=0xcf;
                h[1]=0xe7;
                y[1]=0xe7;
                h[2]=0x73;
                y[2]=0x73;
                h[3]=0x39;
                y[3]=0x39;
                h[4]=h[5]=0x45;
                y[4]=y[5]=0x45;
                break;
            case 15:
                h[0]=0xb7;
                y[0]=0xb7;
                h[1]=0xdb;
                y[1]=0xdb;
                h[2]=0x6d;
                y[2]=0x6d;
                h[3]=0xb6;
                y[3]=0xb6;
                h[4]=h[5]=0x7d;
                y[4]=y[5]=0x7d;
                break;
        }
        // Bytes 6–7 are fixed and differ between y and h.
        y[6]=0x78;
        y[7]=0xef;

        h[6]=0x8c;
        h[7]=0xf0;

        // Only pData[0..5] are read: 0–3 here and 4–5 further down.
        for (int i=0;i<4;i++){
            key128[i]= pData[i];
        }
        // Bytes 0–1 and 2–3 become two 16-bit words, high byte first: 0x12, 0x34 gives mdata[0] =
        // 0x1234.
        mdata[0]=key128[0];
        mdata[0]=(mdata[0]<<8)+key128[1];

        mdata[1]=key128[2];
        mdata[1]=(mdata[1]<<8)+key128[3];

        // fwcom_tea is called with rdata, 0x20 and mdata; y[8..11] are then taken from mdata, each
        // word split high byte first.
        j.fwcom_tea(rdata,(char)0x20,mdata);
        y[8]=(char) (mdata[0]>>8);
        y[9]=(char) (mdata[0]&0xff);
        y[10]=(char)(mdata[1]>>8);
        y[11]=(char)(mdata[1]&0xff);

        for (int i=0;i<4;i++)
        {
            // The MAC block carries the same four pData bytes in clear at 8–11, where the ENC
            // block has the fwcom_tea output.
            h[i+8]=key128[i];
        }
        for (int i=0;i<2;i++){
            // pData[4] and pData[5] land at 12–13 in both blocks.
            h[i+12]= y[i+12] = pData[i+4];
        }

        y[14]=0x8e;
        y[15]=0xc9;
        h[14]=0x0c;
        h[15]=0x00;

        // Exactly 16 chars are copied, so both output arrays need at least 16 entries.
        for (int i=0;i<16;i++)
        {
            key_mac_tmp[i] = h[i];
            key_enc_tmp[i] = y[i];
        }
    }

    public short fw_load_key(int type, short key_num, short file, char[] pData)
    {
        short i;

        char[]  head,data,apdu,resp;
        int[] apdulen,resplen;
        if(mCurPortType==PT_SERIAL){
            return umf_javacall.fw_load_key(type, key_num, file, pData);
        }
        head=new char[128];
        data=new char[128];
        apdu=new char[1024];
        resp=new char[1024];
        apdulen=new int[2];
        resplen=new int[2];

        char[] enc_tmp=new char[128];
        char[] mac_tmp=new char[128];

        // key_num and file go first in both buffers, followed by 16 derived bytes, 18 in all.
        head[0] = data[0] = (char)key_num;
        head[1] = data[1] = (char)file;
        // The file argument, not key_num, selects the table row in fw_reset_loadkey_para; pData
        // must supply six bytes.
        fw_reset_loadkey_para(file, pData,mac_tmp,enc_tmp);

        // data receives the ENC block and head the MAC block.
        for(i=0;i<16;i++)
        {
            data[i+2] =  enc_tmp[i] ;			//enc
            head[i+2] =  mac_tmp[i] ;			//mac
        }

        // Command code 0x4c goes with head and 0x2c with data.
        mProtocol.genSendBuf((char) 0x4c,head,18,(char) 0x2c,data,18,apdu,apdulen);
        return (short)mProtocol.common_transfer(type,apdu,apdulen[0],resp,resplen);
    }

    public short fw_request(int type, short interface_byte, int []date)
    {
        short i;
        if(mCurPortType==PT_SERIAL){
            return umf_javacall.fw_request(type, interface_byte,date);
        }

        char[]  head,data,apdu,resp;
        int[] apdulen,resplen;
        head=new char[128];
        data=new char[128];
        apdu=new char[1024];
        resp=new char[1024];
        apdulen=new int[2];
        resplen=new int[2];

        // interface_byte is the only parameter, sent in both buffers under 0x41.
        head[0] = data[0] = (char)interface_byte;
        mProtocol.genSendBuf((char) 0x41,head,1,(char) 0x41,data,1,apdu,apdulen);
        i=(short)mProtocol.common_transfer(type,apdu,apdulen[0],resp,resplen);

        // A transfer error is returned as is; a successful reply of any length other than 2 gives
        // ERR_TRANS and date stays untouched.
        if(i!=0){
            return i;
        }
        else if(resplen[0]!=2){
            return protocol_T6.ERR_TRANS;
        }
        for(int k=0;k<resplen[0];k++){
            // Each unit is narrowed to a signed byte before widening to int, so 0x80 arrives in
            // date as -128.
            date[k]=(byte)resp[k];
        }
        return i;
    }

public short fw_anticoll(int icdev, short model, int[] SerNr)
{
	short i;
	int[] rlen= new int[2];
	int[] slen = new int[2];
	char[] buffer= new char[1024];
	char[] KeyStr= new char[1024];
	char[] sendbuf=new char[128];
	char[] head=new char[128];
	short status;
	
	if (mCurPortType == PT_SERIAL) {
		return umf_javacall.fw_anticoll( icdev, model, SerNr);
	}
	// Both buffers start with model; sendbuf has 0x50 at index 1 and head 0xb4 at index 2, each
	// sent as five bytes under 0x42.
	sendbuf[0] = head[0] = (char) model;
	sendbuf[1] = 0x50;
	head[2] = 0xb4;
	head[3] = 0x00;
	sendbuf[3] = 0x00;
	head[4] = 0x00;
	sendbuf[4] = 0x00;
	mProtocol.genSendBuf((char) 0x42, sendbuf, 5,
				(char) 0x42, head, 5,
				KeyStr,
				slen);
	status = (short)mProtocol.common_transfer(icdev,KeyStr,slen[0],buffer,rlen);
	if (status == 0 ) 
	{
		// Success with an empty reply is turned into ERR_S8_EXECMD.
		if (rlen[0] == 0){
			return protocol_T6.ERR_S8_EXECMD;
		}
		// The first four reply bytes become SerNr[0] with buffer[0] least significant: 11 22 33 44
		// gives 0x44332211. A top byte of 0x80 or more makes the int negative.
		SerNr[0] = 0;
		for (i = 0; i < 4; ++i)
		{
			SerNr[0] += ((buffer[3-i] & 0x00ff) << (8*(3-i)));
		}		        
	}
	   
	return status;
}  

public short fw_select(int icdev, int SerNr, short[] Size)
{
char[] hex_buffer	= new char[1024];
char[] hex_key		= new char[1024]; 
int[]  length		= new int[2]; 
char[] sendbuf=new char[128];
char[] head=new char[128];
int[] rlen = new int[2];
short i;
short status;

if (mCurPortType == PT_SERIAL) {
	return umf_javacall.fw_select(icdev, SerNr, Size);
}

// SerNr is split low byte first, the reverse of fw_anticoll's packing, so its output can be passed
// straight in: 0x44332211 goes out as 11 22 33 44.
for (i = 0; i < 4; ++i)                  
  sendbuf[i] = head[i] = (char) (SerNr >> (8 * i) & 0x000000ff);

mProtocol.genSendBuf((char) 0x43, sendbuf, 4,
        (char) 0x43, head, 4,
        hex_key, length);


status = (short) mProtocol.common_transfer(icdev, hex_key, length[0],hex_buffer, rlen);

if (status == 0) {
// Size gets the first reply unit; the other reply units are ignored.
Size[0] = (short)hex_buffer[0];
}

return status;
}  

public short fw_card(int icdev, short Model, int[] SerNr) 
{
	short[] Size=new short[2];
	int[] TagType=new int[2];
	short status;

	// No port test of its own; each step decides serial or protocol itself. The TagType filled by
	// the request is discarded.
	status = fw_request(icdev, Model, TagType);

	if (status == 0 ) 
	{
	   // Anticoll always uses model 0, select runs only after a zero status, and the first failing
	   // step's status is returned.
	   status = fw_anticoll(icdev, (short) 0, SerNr);
	   if (status == 0) 
	      status = fw_select(icdev, SerNr[0], Size);
	}

	return status;
} 

public short fw_card_str(int icdev, short Model, char[] SerStr) 
{
int[] SerNr = new int[2];
short status;
short i;
char[] rdbuf=new char[8];
if (mCurPortType == PT_SERIAL) {
	return umf_javacall.fw_card_str(icdev, Model, SerStr);
}
// fw_card repeats the port decision for each of its three steps.
status = fw_card(icdev, Model, SerNr);

if (status == 0 ) 
{
  // SerNr[0] is unpacked low byte first, so 0x44332211 yields 11 22 33 44, and hex_a turns these 4
  // values into 8 hex chars.
  for (i = 0; i < 4; ++i)
     rdbuf[i] = (char) ((SerNr[0] >> (8 * i)) & 0x000000ff);

  hex_a(SerStr, rdbuf, 8);
}

return status;    
} 

public short fw_authentication(int icdev, short Mode, short SecNr)
{
	short status;
	char[] hex_buffer	= new char[1024];
	char[] buffer	= new char[1024];
	char[] sendbuf=new char[128];
	char[] head=new char[128];
	int[] rlen = new int[2];
	int[] slen = new int[2];


	if (mCurPortType == PT_SERIAL) {
		return umf_javacall.fw_authentication( icdev, Mode, SecNr);
	}
	// head keeps the original Mode and SecNr; only sendbuf is rewritten for high sectors.
	sendbuf[0] = head[0] = (char) Mode;
	sendbuf[1] = head[1] = (char) SecNr;
	// sectors above 15 are sent with a different address encoding
	if (SecNr > 0x0f) {
		sendbuf[1] =(char) ((sendbuf[1]) % 16);
		sendbuf[2] = (char) (SecNr * 4);
		// For 16–31 the second and third sendbuf bytes are SecNr mod 16 and SecNr * 4 (20 gives 4
		// and 80); from 32 up the third becomes (SecNr mod 16) * 16 + 128, so 33 gives 1 and 144.
		if (SecNr >= 32)
		      sendbuf[2] = (char) ((sendbuf[1])* 16 +128);
	} 

	// sendbuf goes with length 3 and head with length 2 under 0x44, so the rewritten bytes appear
	// only on the sendbuf side.
	mProtocol.genSendBuf((char) 0x44, sendbuf, 3,
        (char) 0x44, head, 2,
        hex_buffer, slen);
		
	status = (short)mProtocol.common_transfer(icdev,hex_buffer,slen[0],buffer,rlen);
	
	return status;
} 

public short fw_authentication_pass(int icdev, short Mode, short SecNr, char[] NKey)
{
	short status;
	char[] hex_buffer	= new char[1024];
	char[] buffer	= new char[1024];
	char[] sendbuf=new char[128];
	char[] head=new char[128];
	int[] rlen = new int[2];
	int[] slen = new int[2];

	if (mCurPortType == PT_SERIAL) {
		return umf_javacall.fw_authentication_pass( icdev, Mode, SecNr ,NKey );
	}

	sendbuf[0] = head[0] = (char) Mode;
	sendbuf[1] = head[1] = (char) SecNr;
	// head carries Mode, SecNr and six NKey chars, eight in all; NKey needs at least six entries.
	for (short i = 0;i < 6;i ++){
		head[2+i] = NKey[i];
	}
	
	
	// sectors above 15 are sent with a different address encoding
	if (SecNr > 0x0f) {
		sendbuf[1] =(char) ((sendbuf[1]) % 16);
		sendbuf[2] = (char) (SecNr * 4);
		if (SecNr >= 32)
		      sendbuf[2] = (char) ((sendbuf[1])* 16 +128);
	} 

	// sendbuf is passed with length 0 under 0x60, so its rewritten sector bytes are not framed;
	// only the 8-byte head is.
	mProtocol.genSendBuf((char) 0x60, sendbuf, 0,
        (char) 0x60, head, 8,
        hex_buffer, slen);
		
	status = (short)mProtocol.common_transfer(icdev,hex_buffer,slen[0],buffer,rlen);
	
	return status;
}

public short fw_write(int icdev, short Adr, char[] Data)
{
	char[] hex_buffer	= new char[1024];
	char[] buffer	= new char[1024];
	char[] sendbuf=new char[128];
	char[] head=new char[128];
	short status;
	int[] rlen = new int[2];
	int[] slen = new int[2];
	short i;

	if (mCurPortType == PT_SERIAL) {
	return umf_javacall.fw_write( icdev,  Adr,  Data);
	}
	// The length check comes after the serial branch, so it applies to the protocol path only;
	// Data shorter than 16 gets 0x8D.
	if (Data.length < 16)
	{
	return 0x8D;
	}

	// Only the first 16 chars are sent; longer arrays are accepted and the rest ignored.
	for (i = 0; i < 16; i++)
	{
	  sendbuf[i+1] = head[i+1] = Data[i];
	}

	sendbuf[0] = head[0] = (char) Adr;

	// Address plus 16 data chars, 17 units, go in both buffers under 0x47.
	mProtocol.genSendBuf((char) 0x47, sendbuf, 17,
						(char) 0x47, head, 17,
						hex_buffer, slen);
	
	status = (short)mProtocol.common_transfer(icdev,hex_buffer,slen[0],buffer,rlen);



	return status;
} 

public short fw_write_hex(int icdev, short Adr, char[] Data)
{
char[] hex_Data= new char[32];

if (mCurPortType == PT_SERIAL) {
	return umf_javacall.fw_write_hex( icdev,  Adr,  Data);
}
// One block needs 32 hex chars; shorter input returns 0x8D with nothing sent.
if (Data.length < 32)
  {
   return 0x8D;
  }

// a_hex returns the converted length, so 0 means a bad hex digit and is reported as 0x7D. Only the
// first 16 chars of hex_Data are then written.
if ((short)a_hex(hex_Data,Data,16) == 0) {
	return 0x7D;
}

// fw_write re-tests the port type, which is already known to be non-serial here.
return fw_write(icdev,Adr,hex_Data); 
}	 

public short fw_read(int icdev, short Adr, char[] Data)
{
char[] hex_buffer	= new char[1024];
char[] buffer	= new char[1024];
char[] sendbuf=new char[128];
char[] head=new char[128];
short status;
int[] rlen = new int[2];
int[] slen = new int[2];
short i;
if (mCurPortType == PT_SERIAL) {
return umf_javacall.fw_read(icdev, Adr, Data);
}
// Only the block address is sent, under 0x46.
sendbuf[0] = head[0] = (char) Adr;

mProtocol.genSendBuf((char) 0x46, sendbuf, 1,
						(char) 0x46, head, 1,
						hex_buffer, slen);

status = (short)mProtocol.common_transfer(icdev,hex_buffer,slen[0],buffer,rlen);


if (status == 0)
  {
  // Exactly 16 reply units are copied whatever the reply length, so Data must hold 16.
  for (i = 0; i < 16; i++)
     {
      Data[i] = buffer[i];
     }
  }


return status; 
}  

public short fw_read_hex(int icdev, short Adr, char[] Data)
{
char[] hex_Data= new char[32];
short status;

if (mCurPortType == PT_SERIAL) {
	return umf_javacall.fw_read_hex( icdev,  Adr,  Data);
}

// Data must hold 32 chars; otherwise 0x8D is returned without reading.
if (Data.length < 32){
	return 0x8D;
}

// Reads raw values into the 32-char scratch array, of which fw_read fills 16.
status = fw_read(icdev,Adr,hex_Data);

if (status == 0){
	// The 16 values become 32 hex chars in Data.
	hex_a(Data,hex_Data,32);
}

return status;
}	 

public short fw_changeKey(int icdev, short SecNr, char[] NKeyA, char[] AC, char[] NKeyB)
{
short i;
short E_Adr;
char[] E_Data=new char[128];

// Checked on both paths, since this method has no serial branch of its own; short arrays give
// 0x8D.
if (  (NKeyA.length < 6 ) || (AC.length < 4 ) || (NKeyB.length < 6 ))
  {
   return 0x8D;
  }

// Key A fills bytes 0–5 and key B bytes 10–15 of the block image.
for (i = 0; i < 6; ++i)
  {
   E_Data[i] = NKeyA[i];
   E_Data[i+10] = NKeyB[i];
  } 

// The four access chars fill bytes 6–9.
for (i = 0; i < 4; ++i)
  {
   E_Data[i+6] = AC[i];
  }

// sector trailer block
E_Adr = (short)(4 * SecNr + 3);

// The target is block 4 * SecNr + 3, so sector 2 writes block 11; E_Data has 128 chars but
// fw_write sends only the first 16.
return fw_write(icdev,E_Adr,E_Data);
}	 

public short fw_changeKey_hex(int icdev, short SecNr, char[] NKeyA, char[] AC, char[] NKeyB)
{
char[] hex_KeyA=new char[32];
char[] hex_KeyB=new char[32];
char[] hex_KeyC=new char[32];
short status;

if (mCurPortType == PT_SERIAL) {
	return umf_javacall.fw_changeKey_hex( icdev,  SecNr,  NKeyA,  AC,  NKeyB);
}
// The hex text lengths are twice the byte counts: 12, 8 and 12 chars.
if ( (NKeyA.length < 12)||(AC.length < 8)||(NKeyB.length <12))
{
	return 0x8D;
}

// Converts 12 hex chars into 6 values; the slen argument counts values produced, as in
// fw_write_hex.
a_hex(hex_KeyA, NKeyA, 6);

a_hex(hex_KeyB, AC, 4);

a_hex(hex_KeyC, NKeyB, 6);

// fw_changeKey then checks the converted lengths and writes the trailer block.
status = fw_changeKey(icdev,SecNr,hex_KeyA,hex_KeyB,hex_KeyC);
return status;
}	 

public short fw_initval(int icdev, short Adr, int Data)
{
char[] hex_Data= new char[17];
short status; 
short shift;  


	// Serial delegation comes first; the block layout below applies only to the protocol path.
	if (mCurPortType == PT_SERIAL) { 
	return umf_javacall.fw_initval( icdev,  Adr,  Data);
	}
// value block layout: value, inverted value, value, then address bytes
for (short i = 0;i<4;++i)
  {
	// Each char holds Data shifted by 0, 8, 16 and 24 bits, so its low byte is that byte of Data:
	// Data 5 gives low bytes 05 00 00 00, and the complement copy FA FF FF FF.
	shift = (short)(8 * i);
	hex_Data[0 + i] = (char) (Data >> shift);
	hex_Data[8 + i] = (char) (Data >> shift);
	hex_Data[4 + i] = (char) (~Data >> shift);
  }
// Address bytes: Adr at 12 and 14 and the low byte of its complement at 13 and 15, so Adr 4 gives
// 04 FB 04 FB.
hex_Data[12] = (char) Adr;
hex_Data[14] = (char) Adr;
hex_Data[13] = (char) (~Adr & 0x00ff);
hex_Data[15] = (char) (~Adr & 0x00ff);

// The target block is Adr, the same value stored at bytes 12–15.
status = fw_write(icdev,Adr,hex_Data); 

return status;
}	 

public short fw_increment(int icdev, short Adr, int Value)
{
char[] hex_buffer	= new char[1024];
char[] buffer	= new char[1024];
char[] sendbuf=new char[128];
char[] head=new char[128];
short status; 
int[] rlen = new int[2];
int[] slen = new int[2];



if (mCurPortType == PT_SERIAL) {
  return umf_javacall.fw_increment(icdev,Adr,Value);
}



// The address comes first, then the four bytes of Value.
sendbuf[0] = head[0] = (char) Adr;
for (short i = 0;i<4;++i)
  {
	// Value is sent least significant byte first; the low bytes of the chars for 300 are 2C 01 00
	// 00.
	sendbuf[i + 1] = head[i + 1] = (char) (Value >> 8 * i);
  }
// Five units go in both buffers under 0x48.
mProtocol.genSendBuf((char) 0x48, sendbuf, 5,
						(char) 0x48, head, 5,
						hex_buffer, slen);
status = (short)mProtocol.common_transfer(icdev,hex_buffer,slen[0],buffer,rlen);

return status;
}	 

public short fw_decrement(int icdev, short Adr, int Value)
{
	char[] hex_buffer	= new char[1024];
	char[] buffer	= new char[1024];
	char[] sendbuf=new char[128];
	char[] head=new char[128];
	
	short status; 
	int[] rlen = new int[2];
	int[] slen = new int[2];

if (mCurPortType == PT_SERIAL) {
  return umf_javacall.fw_decrement(icdev,Adr,Value);
}

// Same layout as fw_increment, under command code 0x49.
sendbuf[0] = head[0] = (char) Adr;
for (short i = 0 ; i < 4 ; ++i)
  {
    sendbuf[i+1] = head[i+1] = (char)(Value >> 8 * i);
  }
mProtocol.genSendBuf((char) 0x49, sendbuf, 5,
						(char) 0x49, head, 5,
						hex_buffer, slen);

status = (short)mProtocol.common_transfer(icdev,hex_buffer,slen[0],buffer,rlen);

return status;
}	 

public short fw_readval(int icdev, short Adr, int[] Value)
{
char[] hex_Data= new char[17];
short status;


if (mCurPortType == PT_SERIAL) {
	   return umf_javacall.fw_readval(icdev,Adr,Value);
}

// Reads the whole 16-char block; only the first four units are used.
status = fw_read(icdev,Adr,hex_Data);

if (status == 0)
  {
	Value[0] = 0;
	// Value is rebuilt from the low bytes of chars 0–3, least significant first, the inverse of
	// fw_initval: 05 00 00 00 gives 5.
	for(short i = 0 ; i < 4 ; ++ i)
      {
	   Value[0] += ((hex_Data[i] & 0x00ff) << (8 * i));
      }
  }

return status;
} 

public short fw_transfer(int icdev, short Adr)
{
char[] hex_buffer	= new char[1024];
char[] buffer	= new char[1024];
char[] sendbuf=new char[128];
char[] head=new char[128];
short status;
int[] rlen = new int[2];
int[] slen = new int[2];



if (mCurPortType == PT_SERIAL) 
{
    return umf_javacall.fw_transfer( icdev, Adr);
}

// A single address byte goes under 0x4b.
sendbuf[0] = head[0] = (char) Adr;

mProtocol.genSendBuf((char) 0x4b, sendbuf, 1,
						(char) 0x4b, head, 1,
						hex_buffer, slen);

status = (short)mProtocol.common_transfer(icdev,hex_buffer,slen[0],buffer,rlen);

return status;
} 

public short fw_restore(int icdev, short Adr)
{
char[] hex_buffer	= new char[1024];
char[] buffer	= new char[1024];
char[] sendbuf=new char[128];
char[] head=new char[128];
short status;
int[] rlen = new int[2];
int[] slen = new int[2];



if (mCurPortType == PT_SERIAL) 
{
      return umf_javacall.fw_restore(icdev,Adr);
}

// A single address byte goes under 0x4a.
sendbuf[0] = head[0] = (char) Adr;

mProtocol.genSendBuf((char) 0x4a, sendbuf, 1,
						(char) 0x4a, head, 1,
						hex_buffer, slen);

status = (short)mProtocol.common_transfer(icdev,hex_buffer,slen[0],buffer,rlen);

return status;
} 

public short fw_halt(int icdev)
{
char[] hex_buffer	= new char[1024];
char[] buffer	= new char[1024];
char[] sendbuf=new char[128];
char[] head=new char[128];
short status;
int[] rlen = new int[2];
int[] slen = new int[2];

if (mCurPortType == PT_SERIAL) {
	return umf_javacall.fw_halt( icdev);
}

// No parameters: both buffers go with length 0 under 0x45.
mProtocol.genSendBuf((char) 0x45, sendbuf, 0,
						(char) 0x45, head, 0,
						hex_buffer, slen);

status=(short)mProtocol.common_transfer(icdev,hex_buffer,slen[0],buffer,rlen);

return status;
} 

public short fw_reset(int icdev, int sec)
{
char[] hex_buffer	= new char[1024];
char[] buffer	= new char[1024];
char[] sendbuf=new char[128];
char[] head=new char[128];
short status;
int[] rlen = new int[2];
int[] slen = new int[2];

if (mCurPortType == PT_SERIAL) 
{
	return umf_javacall.fw_reset(icdev,sec);
}

for (short i = 0;i < 2;i++) 
{
	// sec goes high byte first, unlike the other multi-byte fields here: 500 (0x01F4) gives low
	// bytes 01 then F4.
	sendbuf[i] =  head[i] = (char) (sec >> 8 * (1 - i));
}

mProtocol.genSendBuf((char) 0x4e, sendbuf, 2,
						(char) 0x4e, head, 2,
						hex_buffer, slen);

status = (short)mProtocol.common_transfer(icdev,hex_buffer,slen[0],buffer,rlen);

return status;
} 

public short fw_read_ultralt(int icdev, short Adr, char[] Data)
{
char[] Mpro=new char[128];
short status;
short i;


// No serial branch here; fw_read makes the port choice and returns a 16-unit block, of which 4 are
// kept.
status=fw_read(icdev, Adr,Mpro);
if (status == 0){
	for (i=0;i<4;i++) 
	{
		// Data must hold 4 entries.
		Data[i]=Mpro[i];
	}
}
return status;
}  




public short fw_write_ultralt(int  icdev, short Adr, char[] Data)
{
char[] Mpro=new char[17];
short status;
short i;


// The 4 chars are padded to a 16-char block whose other 12 entries keep their default, then
// written with fw_write.
for (i=0;i<4;i++) 
{
	Mpro[i]=Data[i];
}
status=fw_write(icdev, Adr,Mpro);
return status;
}  



public short fw_anticoll2(int icdev, byte Cascadelevel, long[] SerNr)
{
     int[] rlen=new int[2];
	 int[] slen = new int[2];
     char[] buffer=new char[1024];
     char[] KeyStr=new char[1024];
     char[] sendbuf=new char[128];
     char[] head=new char[128];
     short  status;

	 char i;
	if (mCurPortType == PT_SERIAL) 
	{
    	return umf_javacall.fw_anticoll2(icdev,Cascadelevel,SerNr);
	}

      // Only head carries the cascade level, 0x50 and three zero bytes; sendbuf is passed
      // unfilled, and the codes are 0x00 and 0xb2.
      head[0] = (char)Cascadelevel;
	  head[1] = (char)0x50;
	  head[2] = 0;
	  head[3] = 0;
	  head[4] = 0;
   
       mProtocol.genSendBuf((char) 0x00, sendbuf, 5,(char) 0xb2, head, 5,KeyStr, slen);
       status = (short)mProtocol.common_transfer(icdev,KeyStr,slen[0],buffer,rlen); 
	  	if (status == 0)
	   {
		   if (rlen[0] == 0)
	        return protocol_T6.ERR_S8_EXECMD;

		  SerNr[0] = 0;
	      for (i = 0; i < 4; ++i)
	       {
	         // Same byte order as fw_anticoll, but the long cast keeps the result non-negative: FF
	         // FF FF FF gives 0xFFFFFFFF, not -1.
	         SerNr[0] += ((long)(buffer[3-i] & 0x00ff) << (8 *(3- i)));
	       }
	   }

	return status;

}  


public short fw_select2(int icdev, long SerNr)
{

     char[] hex_buffer	 = new char[1024];
     char[] hex_key        = new char[1024];
     int [] length=new  int[2]; 
     int [] rlen=new  int[2];
	 char[] sendbuf=new char[128];
     char[] head=new char[128];
     short status;
	 char i;


	if (mCurPortType == PT_SERIAL) {
    	return umf_javacall.fw_select2(icdev, SerNr);

	}
  
	// The low 32 bits of SerNr go low byte first into both buffers; higher bits are ignored.
	for (i = 0; i < 4; ++i)          
	  sendbuf[i] = head[i] =(char) ((SerNr >> ( 8 * i)) & 0x000000ff);

	mProtocol.genSendBuf((char) 0x00, sendbuf, 4,
	        (char) 0xb3, head, 4,
	        hex_key, length);
	// Codes are 0x00 and 0xb3; the reply content is not read, only the status returned.
	status = (short) mProtocol.common_transfer(icdev, hex_key, length[0],hex_buffer, rlen);
	
	return status;
}  


public short fw_reset_desfire(int icdev, byte[] outlen, byte[] outbuffer)
{
	
	char[] KeyStr		= new char[128];
	char[] hex_key		= new char[1024]; 
	char[] buffer		= new char[1024];
	int[] rlen = new int[2];
	int[] slen = new int[2];
	char[] sendbuf=new char[128];
	short status;
	char i;
	
	if (mCurPortType == PT_SERIAL) {
		return umf_javacall.fw_reset_desfire(icdev,outlen, outbuffer);
	}

	// KeyStr carries 0x60 and sendbuf 0x50, one byte each, under codes 0x00 and 0xa5.
	KeyStr[0] = (char) 0x60 ;
	sendbuf[0] = (char) 0x50 ;
	mProtocol.genSendBuf((char) 0x00, sendbuf, 1,(char) 0xa5, KeyStr, 1,hex_key, slen);
	status = (short) mProtocol.common_transfer(icdev, hex_key, slen[0],buffer, rlen);
	
	if (status == 0) {
		// outlen[0] counts the whole reply; unlike fw_apdu_desfire, no header is stripped.
		outlen[0] = (byte)rlen[0] ;
		// outlen is a signed byte, so a reply of 128 units or more gives a negative count and
		// copies nothing.
		for (i = 0; i < outlen[0] ; i ++){
			outbuffer[i] = (byte)buffer[i] ;
		}		
		// PCB used by the next APDU exchange
		GL_PCB = 0x02;
	}
	return status;

}

public short fw_apdu_desfire(int icdev,  byte inlen,  byte[] inbuffer,  byte[] outlen, byte[] outbuffer)
{
	// Sends data in frames of at most 58 bytes and leaves only the last reply's payload in outlen
	// and outbuffer. Longer input is cut into 58-byte pieces, each sent by a recursive call with
	// its own frame and reply. Every call ends by looping while bRedo is 1, sending continuation
	// frames until an ordinary reply arrives.
	char[] sendbuf		= new char[128];
	// KeyStr holds the four header chars followed by the data, hence inlen + 4 plus spare room.
	char[] KeyStr		= new char[inlen + 4 + 2];
	char[] hex_key		= new char[inlen + 8 + 2]; 
	char[] recvbuffer	= new char[1024];
	int[] rlen = new int[2];
	int[] slen = new int[2];
	// longest block sent in one exchange
	int PASS_MAX_LEN = 58;
	short status;
	char i;

	// The single 0x01 byte sent in continuation frames when GL_PCB is 0xf2.
	byte vka[]=new byte[1];
	vka[0]=1;
	// Holds one piece at a time for the recursive calls; 128 entries cover a 58-byte piece.
	byte[] recvbuffernum = new byte[128];
	if (mCurPortType == PT_SERIAL)
	{
		return umf_javacall.fw_apdu_desfire(icdev, inlen, inbuffer, outlen, outbuffer);
	}

	if (inlen <= PASS_MAX_LEN) {

		// Frame header: 0x07, length byte inlen + 2 (the next two bytes plus data), 0x00 and
		// GL_PCB, the same layout _mf30w_pro_apdu_base builds with device_addr in the first slot.
		KeyStr[0] = (char)0x07 ;
		KeyStr[1] = (char) (inlen + 2) ;
		KeyStr[2] = (char) 0x00 ;
		KeyStr[3] = GL_PCB ;

		for (i = 0; i < inlen; i ++)
		{
			KeyStr[4 + i] = (char) inbuffer[i];
		}


		// sendbuf goes unfilled with length 3 + inlen, and KeyStr, which holds the frame, with 4 +
		// inlen under 0xa6.
		mProtocol.genSendBuf((char) 0x00, sendbuf, 3 + inlen, (char) 0xa6, KeyStr, 4 + inlen, hex_key, slen);
		status = (short) mProtocol.common_transfer(icdev, hex_key, slen[0], recvbuffer, rlen);
		if (status == 0) {
			// A reply shorter than three units carries no payload and gives ERR_S8_EXECMD.
			if (rlen[0] < 3) {
				return protocol_T6.ERR_S8_EXECMD;
			}
			// The first three reply units are dropped; outbuffer[0] is reply unit 3, which every
			// caller treats as the card's status byte.
			outlen[0] = (byte)(rlen[0] - 3);
			for (i = 0; i < (short) outlen[0]; i ++)
			{
				outbuffer[ i] = (byte)recvbuffer[3 + i] ;
			}
		}
		// toggle the block number bit for the next exchange
		if ((GL_PCB & 0x01) != 0) {
			// Both branches run whatever the transfer status, so GL_PCB advances even after a
			// failed exchange.
			GL_PCB = (char) (GL_PCB & ~0x01);
		}
		else {
			GL_PCB = (char) (GL_PCB | 0x01);
		}


		// the card asks for more data to be fetched
		if (0x00f2 == recvbuffer[2] && 0x0001 == (recvbuffer[3])) {
			// bRedo starts the loop at the end of this call, and GL_PCB 0xf2 makes the next frame
			// carry the 0x01 byte.
			bRedo = 0x01;
			GL_PCB = 0x00f2;
		}
		else {

			// An ordinary reply clears bits 5–7 of GL_PCB (mask 0xe0); if the previous frame was a
			// continuation, GL_PCB restarts at 0x02.
			GL_PCB &= ~0xe0;
			if (0x01 == bRedo) {
				GL_PCB = 0x0002;		
			}
			bRedo = 0x00;
		}
	} 
	// data too long for one exchange: send it in chained blocks
	else { 
		
		// For example, 120 bytes give 120 / 58 = 2 with remainder 4, so three blocks of 58, 58 and
		// 4 are sent. inlen is a byte, so this branch covers lengths 59 to 127.
		int timesusb = inlen / (PASS_MAX_LEN);
		// Rounds up so a partial last piece gets its own frame.
		if (inlen % PASS_MAX_LEN != 0)
			timesusb += 1;

		for ( i = 0; i < timesusb; i ++) {

			if (i != timesusb - 1) {

				// chaining bit set on every block but the last
				GL_PCB |= 0x10;		
				for (short j = 0; j < PASS_MAX_LEN; j ++) {
					// Each piece is copied to index 0 of recvbuffernum, where the recursive call
					// reads it.
					recvbuffernum[j] = inbuffer[ i * PASS_MAX_LEN + j];
				}

				// The recursive call toggles GL_PCB itself, so successive pieces alternate the low
				// bit; each reply overwrites outlen and outbuffer.
				status = fw_apdu_desfire(icdev, (byte)(PASS_MAX_LEN), recvbuffernum, outlen, outbuffer);

			} else {

				// The final piece goes out with 0x10 cleared and holds inlen - 58 * i bytes.
				GL_PCB &= ~0x10;	
				for (short j = 0; j < inlen - PASS_MAX_LEN * i; j ++) {
					recvbuffernum[j]=inbuffer[ i * PASS_MAX_LEN + j];
				}
				status = fw_apdu_desfire(icdev, (byte) (inlen - PASS_MAX_LEN * i), recvbuffernum, outlen, outbuffer);
			}
			// Any failing piece aborts the remaining pieces.
			if (status != 0) 
				return status;
		}
	}
	// keep fetching while the card reports more data
	while (1 == bRedo) {
		// After an 0xf2 reply the continuation frame holds the single byte 0x01; otherwise it is
		// empty, and with inlen 0 nothing is read from the null buffer.
		if (0x00f2 == GL_PCB) {
			status = fw_apdu_desfire(icdev, (byte) 0x01, vka, outlen, outbuffer);
		} else {
			status = fw_apdu_desfire(icdev, (byte) 0x00, null, outlen, outbuffer);
		}
		// Each continuation call runs this loop too, so the innermost call that gets an ordinary
		// reply clears bRedo and every level then exits.
		if (status != 0)
			return status;
	}
	return 0;
}

	/**
	 * Reads key settings into gKeySetting, sends 0x0A and keynum, decrypts the card's 8-byte RndB
	 * with tripledecry_CBC, sends 0xAF with RndA followed by RndB rotated left after
	 * tripledecry_CBC_sendMode, then checks that the card's decrypted answer, rotated right,
	 * equals RndA. A mismatch or status-only reply gives ERR_S8_EXECMD. On success sessionkey gets
	 * 8 or 16 bytes and KeyType becomes 0x0a.
	 */
	public short fw_authen_desfire(int icdev, byte keynum, byte[] key,     
			               byte[] sessionkey) {
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_authen_desfire(icdev, keynum, key, sessionkey);
		}

		int i;
		int crc;
		short st;
		char[] _data = new char[64];
		char[] _data1 = new char[64];
		byte[] keysetting_len = new byte[2];
		byte[] keysetting = new byte[20];
		char[] _key = new char[17];
		byte[] send = new byte[3];
		byte[] sendbuf = new byte[20];
		byte[] RndA = new byte[17];
		char[] RndB = new char[17];
		byte[] RndBchg = new byte[17];
		char[] RndD = new char[64];
		byte[] rece = new byte[2];
		byte[] rcbuf = new byte[100];
		char[] uiv = new char[9];
		byte[] ucAuthBuff = new byte[20];
		char[] RndT = new char[20];

		char[] temp = new char[2];
		SecureRandom rnd = new SecureRandom();

		// Key settings are read first; their failure ends authentication before any challenge is
		// sent.
		st = fw_getKeySetting_desfire(icdev, keysetting_len, keysetting);
		if (st != 0) {
			return st;
		}
		gKeySetting[0] = keysetting[0];
		gKeySetting[1] = keysetting[1];
		// key must hold at least 16 bytes.
		for (i = 0; i < 16; i++) {
			_key[i] = (char) key[i];
		}

		send[0] = 0x0A;
		send[1] = keynum;
		st = fw_apdu_desfire(icdev, (byte) 2, send, rece, rcbuf);
		if (st != 0) {
			return st;
		}
		// rcbuf[0] is the status byte, so the encrypted challenge starts at index 1.
		for (i = 0; i < 8; i++) {
			_data[i] = (char) rcbuf[i + 1];
		}
		// The 8 bytes are rendered as 16 hex chars, the form tripledecry_CBC is given here with
		// length 16; RndB receives the 8 result bytes.
		pl_javacall._hex_a(_data1, _data, 16);
		pl_javacall.tripledecry_CBC(_key, uiv, _data1, 16, RndB);

		for (i = 0; i < 8; i++) {
			// RndA is 8 fresh bytes from SecureRandom on every call.
			RndA[i] = (byte) (255.0 * rnd.nextDouble());
		}
		// RndB rotated left by one byte
		for (i = 0; i < 7; i++) {
			RndBchg[i] = (byte) RndB[i + 1];
		}

		// After the loop i is 7, so RndB[0] lands in RndBchg[7], completing the left rotation.
		RndBchg[i] = (byte) RndB[0];
		// ucAuthBuff is RndA in 0–7 and the rotated RndB in 8–15.
		for (i = 0; i < 8; i++) {
			ucAuthBuff[i] = RndA[i];
			ucAuthBuff[8 + i] = RndBchg[i];
		}
        for(i = 0; i < 16; i++)
            _data[i] = (char) ucAuthBuff[i];

		// Sixteen bytes become 32 hex chars and pass through tripledecry_CBC_sendMode; the first
		// 16 output chars are sent.
		pl_javacall._hex_a(_data1, _data, 32);
		pl_javacall.tripledecry_CBC_sendMode(_key, uiv, _data1, 32, _data);

		// The frame is 0xaf plus 16 bytes, 17 in all.
		sendbuf[0] = (byte) 0xaf;
		for (i = 0; i < 16; i++)
			sendbuf[1 + i] = (byte) _data[i];

		st = fw_apdu_desfire(icdev, (byte) 17, sendbuf,
				rece, rcbuf);
		if (st != 0) {
			return st;
		}
		// A reply of only the status byte carries no answer block and is treated as failure.
		if (rece[0] == 0x01) {
			return protocol_T6.ERR_S8_EXECMD;
		}
		// The card's 8-byte answer starts after the status byte and is decrypted into RndD the
		// same way as RndB.
		for (i = 0; i < 8; i++) {
			_data[i] = (char) rcbuf[i + 1];
		}
		pl_javacall._hex_a(_data1, _data, 16);
		for (i = 0; i < 16; i++) {
			RndT[i] = _data1[i];
		}

		pl_javacall.tripledecry_CBC(_key, uiv, RndT, 16, RndD);

		// rotate the returned value right by one byte to compare it with RndA
		temp[0] = RndD[7];
		for (i = 7; i > 0; i--) {
			RndD[i] = RndD[i - 1];
		}
		RndD[0] = temp[0];

		// Bytewise comparison with RndA; the first difference fails the whole authentication.
		for (i = 0; i < 8; i++) {
			if (RndA[i] != (byte) RndD[i]) {
				return protocol_T6.ERR_S8_EXECMD;
			}
		}
		// crc is a flag here, not a checksum: it stays 1 only when key bytes 0–7 equal bytes 8–15.
		crc = 1;
		for (i = 0; i < 8; i++) {
			if (_key[i] != _key[8 + i]) {
				crc = 0;
				break;
			}
		}
		// Equal halves: sessionkey gets RndA[0..3] then RndB[0..3], 8 bytes; the outer loop
		// repeats the same copy.
		if (crc != 0) {
			for (i = 0; i < 2; i++) {
				for (int j = 0; j < 4; j++) {
					sessionkey[j] = RndA[0 + j];
				}
				for (int j = 0; j < 4; j++) {
					sessionkey[4 + j] = (byte) RndB[0 + j];
				}
			}

		} else {
			// Different halves: RndA 0–3, RndB 0–3, RndA 4–7, RndB 4–7, 16 bytes in all.
			int isess;
			for (i = 0, isess = 0; i < 2; i++) {
				for (int j = 0; j < 4; j++, isess++) {
					sessionkey[isess] = RndA[i * 4 + j];
				}
				for (int j = 0; j < 4; j++, isess++) {
					sessionkey[isess] = (byte) RndB[i * 4 + j];
				}
			}
		}

		// Later key-change and file methods read this to pick their 0x0a rules.
		KeyType = 0x0a;
		return (0);
	}

	/**
	 * Same three-frame exchange as fw_authen_desfire with 16-byte random values and
	 * pl_javacall.Cipher_CBC / InvCipher_CBC: command 0xaa, then 0xaf with RndA followed by RndB
	 * rotated left as 32 enciphered bytes, and the card's answer rotated right must equal RndA. On
	 * success sessionkey gets 16 bytes and KeyType becomes 0xaa.
	 */
	public short fw_authen_desfire_aes(int icdev, byte keynum, byte[] key,
			byte[] sessionkey) {
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_authen_desfire_aes(icdev, keynum, key,
					sessionkey);
		}
		char[] RndA = new char[128];
		byte[] sendbuf = new byte[3];
		char[] RndAB = new char[40];
		byte[] rBuff = new byte[17];
		char[] RndB = new char[17];
		char[] RndBchg = new char[17];
		byte[] rece = new byte[2];
		byte[] rcbuf = new byte[100];
		char[] _key = new char[17];
		char[] uiv = new char[20];
		byte[] keysetting_len = new byte[2];
		byte[] keysetting = new byte[128];
		SecureRandom rnd = new SecureRandom();

		short st = fw_getKeySetting_desfire(icdev, keysetting_len, keysetting);
		if (st != 0) {
			return st;
		}
		gKeySetting[0] = keysetting[0];
		gKeySetting[1] = keysetting[1];

		for (int i = 0; i < 16; i++)
			_key[i] = (char) key[i];

		sendbuf[0] = (byte) 0xaa;
		sendbuf[1] = keynum;
		st = fw_apdu_desfire(icdev, (byte) 2, sendbuf,
				rece, rcbuf);
		if (st != 0) {
			return st;
		}

		// The encrypted RndB sits after the status byte; InvCipher_CBC decrypts it in place with
		// uiv as IV.
		for (int i = 0; i < 16; i++)
			RndB[i] = (char) rcbuf[i + 1];

		pl_javacall.InvCipher_CBC(uiv, _key, RndB, 16);

		// The still-encrypted RndB becomes the IV for the outgoing 32 bytes, chaining the two
		// frames.
		for (int i = 0; i < 16; i++)
			uiv[i] = (char) rcbuf[i + 1];

		for (int i = 0; i < 16; i++) {
			// RndA, held in rBuff, is 16 random bytes from SecureRandom.
			rBuff[i] = (byte) (rnd.nextDouble() * 255);
		}

		// RndAB[1..32]: RndA followed by RndB rotated left by one byte
		for (int i = 0; i < 16; i++)
			RndAB[i + 1] = (char) rBuff[i];

		for (int i = 0; i < 15; i++)
			RndAB[17 + i] = RndB[i + 1];

		// RndB[0] moves to the end at RndAB[32], completing the left rotation.
		RndAB[32] = RndB[0];

		for (int i = 0; i < 32; i++)
			RndA[i] = RndAB[i + 1];

		// Cipher_CBC enciphers the 32 bytes in RndA in place; the code reads the result back from
		// the same array.
		pl_javacall.Cipher_CBC(uiv, _key, RndA, 32);

		// The ciphertext is sent, and its last block is the IV for the card's answer.
		for (int i = 0; i < 32; i++)
			RndAB[i + 1] = RndA[i];

		RndAB[0] = (char) 0xaf;

		// keysetting is reused as the 33-byte send buffer; its first two bytes were already saved
		// in gKeySetting.
		for (int i = 0; i < 33; i++)
			keysetting[i] = (byte) RndAB[i];

		st = fw_apdu_desfire(icdev, (byte) 33, keysetting,
				rece, rcbuf);
		if (st != 0) {
			return st;
		}
		// A status-only reply gives ERR_S8_EXECMD.
		if (rece[0] == 0x01)
			return protocol_T6.ERR_S8_EXECMD;

		for (int i = 0; i < 16; i++)
			RndBchg[i] = (char) rcbuf[i + 1];

		// The IV for the answer is the last 16 bytes of the ciphertext just sent, RndAB[17..32].
		for (int i = 0; i < 16; i++)
			uiv[i] = RndAB[i + 17];

		pl_javacall.InvCipher_CBC(uiv, _key, RndBchg, 16);

		// rotate the returned value right by one byte to compare it with RndA
		char temp = RndBchg[15];
		for (int i = 15; i > 0; i--)
			RndBchg[i] = RndBchg[i - 1];
		RndBchg[0] = temp;

		for (int i = 0; i < 16; i++)
			if (rBuff[i] != (byte) RndBchg[i])
				return protocol_T6.ERR_S8_EXECMD;

		// sessionkey is RndA 0–3, RndB 0–3, RndA 12–15 and RndB 12–15, 16 bytes in all.
		int isess = 0;
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 4; j++, isess++) {
				sessionkey[isess] = rBuff[i * 12 + j];
				
			}
			for (int j = 0; j < 4; j++, isess++) {
				sessionkey[isess] = (byte) RndB[i * 12 + j];
				
			}
		}

		
		// 0xaa routes later key-change, file-list and record-read calls onto their 0xaa rules.
		KeyType = 0xaa;
		return 0;
	}

	/**
	 * Sends 0x60, then 0xAF for as long as the reply's status byte is 0xAF and transfers succeed,
	 * appending each payload after its status byte to ver_inf. len_ver adds rcinf[0] - 1 per
	 * frame; copies are bounded by ver_inf.length.
	 */
	public short fw_getver_desfire(int icdev, byte[] len_ver, byte[] ver_inf) {
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_getver_desfire(icdev, len_ver, ver_inf);
		}

		byte[] cmd1 = new byte[1];
		byte[] cmd2 = new byte[1];
		short st;
		short i, k;
		byte[] buffer = new byte[300];
		byte[] rcinf = new byte[2];

		cmd1[0] = 0x60;
        cmd2[0] = (byte)0xaf;
		st = fw_apdu_desfire(icdev, (byte) 1, cmd1, rcinf,
				buffer);

		// buffer[0] is the status of the first frame; the loop below also requires a zero transfer
		// status.
		char ret = (char) buffer[0];
		// len_ver starts with the first frame's payload count.
		len_ver[0] = (byte) (rcinf[0] - 1);
		k = 0;
		// status 0xAF: further frames follow
		while (cmd2[0] == (byte) ret && 0 == st) {
			for (i = 0; i < rcinf[0] - 1 && i + 1 < buffer.length && k < ver_inf.length; i++) {
				ver_inf[k++] = buffer[i + 1];
			}

			st = fw_apdu_desfire(icdev, (byte) 1, cmd2, rcinf,
					buffer);
			ret = (char) buffer[0];
			len_ver[0] += (byte) (rcinf[0] - 1);
		}

		if (st != 0) {
			return st;
		}
		// The last frame, whose status ended the loop, is appended here; a failed transfer returns
		// before that.
		for (i = 0; i < rcinf[0] - 1 && i + 1 < buffer.length && k < ver_inf.length; i++) {
			ver_inf[k++] = buffer[i + 1];
		}
		return (0);
	}

	/**
	 * Sends 0x6a; a nonzero status byte is returned as the result. len gets the payload length in
	 * bytes, and that many bytes after the status are copied to aids, capped by both arrays.
	 */
	public short fw_getAIDs_desfire(int icdev, byte[] len, byte[] aids) {
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_getAIDs_desfire(icdev, len, aids);    
		}
		short st = 0;
		byte[] cmd = { 0x6a };
		byte[] rece = new byte[2];
		byte[] rcbuf = new byte[560];

		st = fw_apdu_desfire(icdev, (byte) 1, cmd, rece,
				rcbuf);
		if (st != 0) {
			return st;
		}

		if (rcbuf[0] != 0x00) {
			return rcbuf[0];
		}

		// rece[0] drops the status byte and is then reused as the countdown for the copy.
		rece[0]--;
		len[0] = rece[0];

		int i = 0;
		int iBuffLen = 1;
		while (rece[0] != 0 && i < aids.length && iBuffLen < rcbuf.length) {
			aids[i] = rcbuf[iBuffLen++];
			rece[0]--;
			i++;
		}

		return (0);
	}

	/**
	 * Sends 0x5a and the 3-byte aid, 4 bytes. After success, bPICCKEY records whether aid was 00
	 * 00 00, and KeyType returns to 0x0a.
	 */
	public short fw_selectApp_desfire(int icdev, byte[] aid) {
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_selectApp_desfire(icdev, aid);
		}
		short st = 0;
		byte[] cmd = new byte[10];
		byte[] rece = new byte[2];
		byte[] rcbuf = new byte[10];

		cmd[0] = 0x5a;
		for (int i = 1; i < 4; i++)
			cmd[i] = aid[i - 1];

		st = (short) fw_apdu_desfire(icdev, (byte) 4, cmd, rece, rcbuf);
		if (st != 0) {
			return st;
		}

		if (rcbuf[0] != 0x00) {
			return rcbuf[0];
		}
		// Tested on the copies in cmd, which equal aid[0..2].
		if (cmd[1] == 0x00 && cmd[2] == 0x00 && cmd[3] == 0x00) {
			bPICCKEY = true;

		} else {
			bPICCKEY = false;
		}
		KeyType = 0x0a;
		return (0);
	}
	/*
	 * 功 能:读主密钥设置
	 * 参数:icdev 通讯标识符
	 */

	public short fw_getKeySetting_desfire(int icdev, byte[] _keysetting_len,
			byte[] _keysetting) {
		// Sends 0x45 and copies the payload after the status byte into _keysetting, bounded by
		// both arrays; _keysetting_len gets the reply length minus 1. The authentication methods
		// keep the first two bytes in gKeySetting.
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_getKeySetting_desfire(icdev, _keysetting_len, _keysetting);
		}
		short st = 0;
		byte[] cmd = { 0x45 };
		byte[] rece = new byte[2];
		byte[] rcbuf = new byte[10];

		st = fw_apdu_desfire(icdev, (byte) 1, cmd, rece,
				rcbuf);
		if (st != 0) {
			return st;
		}
		if (rcbuf[0] != 0x00) {
			return rcbuf[0];
		}

		_keysetting_len[0] = (byte) (rece[0] - 1);
		for (int i = 0; i < rece[0] - 1 && i < _keysetting.length && i + 1 < rcbuf.length; i++) {
			_keysetting[i] = rcbuf[i + 1];
		}
		return (0);
	}

	/*
	 * 功 能：读指定密钥的版本
	 * 参数 icdev:通讯符
	 * keyno:密钥号
	 * _keyver:密钥版本
	 * */

	public short fw_getKeyver_desfire(int icdev, byte keyno, byte[] _keyver) {
		// Sends 0x64 and keyno; on success _keyver gets the single byte after the status.
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_getKeyver_desfire(icdev, keyno, _keyver);
		}
		short st = 0;
		byte[] cmd = new byte[4];
		byte[] rece = new byte[2];
		byte[] rcbuf = new byte[4];

		cmd[0] = 0x64;
		cmd[1] = keyno;

		st = fw_apdu_desfire(icdev, (byte) 2, cmd, rece, rcbuf);
		if (st != 0) {
			return st;
		}
		if (rcbuf[0] != 0x00) {
			return rcbuf[0];
		}
		_keyver[0] = rcbuf[1];
		return (0);
	}

	/**
	 * Six-byte frame: 0xca, three aid bytes, keysetting and maxKeys. A nonzero card status comes
	 * back as the return value.
	 */
	public short fw_createApp_desfire(int icdev, byte[] aid, byte keysetting,
			byte maxKeys) {
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_createApp_desfire(icdev, aid, keysetting, maxKeys);
		}
		short st = 0;
		byte[] snd = new byte[20];
		byte[] rece = new byte[2];
		byte[] rcbuf = new byte[30];

		snd[0] = (byte) 0xca;
		for (int i = 1; i < 4; i++)
			snd[i] = aid[i - 1];
		snd[4] = keysetting;
		snd[5] = maxKeys;

		st = fw_apdu_desfire(icdev, (byte) 6, snd, rece, rcbuf);
		if (st != 0) {
			return st;
		}

		if (rcbuf[0] != 0x00) {
			return rcbuf[0];
		}
		return (0);
	}

	/**
	 * Four-byte frame: 0xda and three aid bytes.
	 */
	public short fw_delAID_desfire(int icdev, byte[] polaid) {
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_delAID_desfire(icdev, polaid);
		}
		short st = 0;
		byte[] snd = new byte[20];
		byte[] rece = new byte[2];
		byte[] rcbuf = new byte[30];

		snd[0] = (byte) 0xda;
		for (int i = 1; i < 4; i++)
			snd[i] = polaid[i - 1];

		st = fw_apdu_desfire(icdev, (byte) 4, snd, rece, rcbuf);
		if (st != 0) {
			return st;
		}

		if (rcbuf[0] != 0x00) {
			return rcbuf[0];
		}
		return (0);
	}

	/**
	 * Builds an 8-byte block of keysetting, its two ComputeCrc bytes and five zeros, renders it as
	 * hex, runs it through tripledecry_CBC_sendMode with des2key as key and sends 0x54 followed by
	 * the 8 result bytes, 9 in all.
	 */
	public short fw_changeKeySetting_desfire(int icdev, byte keysetting,
			byte[] des2key) {
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_changeKeySetting_desfire(icdev, keysetting, des2key);
		}
		
		byte[] snd = new byte[20];
		byte[] rece = new byte[2];
		short st;
		byte[] rcbuf = new byte[30];
		char[] bigkey = new char[17];
		char[] uiv = new char[9];
		char[] cip = new char[20];
		char[] _pCrc = new char[2];
		char[] _pCrcw = new char[2];
		char[] _buffer = new char[128];

		snd[0] = 0x54;
		snd[1] = keysetting;

		bigkey[0] = (char) snd[1];

		// The CRC covers only the one keysetting byte.
		pl_javacall.ComputeCrc(1, bigkey, 1, _pCrc, _pCrcw);
		snd[2] = (byte) _pCrc[0];
		snd[3] = (byte) _pCrcw[0];
		for (int j = 0; j < 5; j++)
			snd[j + 4] = 0;
		// Copies snd[1..16], of which the first 8 matter; _hex_a is given 16, the hex length of 8
		// bytes, as elsewhere in this file.
		for (int j = 0; j < 16; j++)
			bigkey[j] = (char) snd[j + 1];
		pl_javacall._hex_a(cip, bigkey, 16);

		for (int j = 0; j < 16; j++)
			_buffer[j] = (char) des2key[j];
		pl_javacall.tripledecry_CBC_sendMode(_buffer, //key
				uiv, // iv
				cip, // ccdata
				16, // len
				bigkey);
		// The 8 processed bytes overwrite the plain block in snd[1..8].
		for (int j = 0; j < 8; j++)
			snd[j + 1] = (byte) bigkey[j];

		st = fw_apdu_desfire(icdev, (byte) 9, snd, rece, rcbuf);
		if (st != 0) {
			return st;
		}

		if (rcbuf[0] != 0x00) {
			return rcbuf[0];
		}

		return (0);
	}

	/**
	 * Changes key keyno with des2key as the enciphering key. old1key supplies the key bytes,
	 * placed directly or XORed with oldkey depending on gKeySetting. The cryptogram after 0xc4 and
	 * keyno is 32 bytes on the bPICCKEY with KeyType 0xaa path and 24 otherwise, making frames of
	 * 34 or 26.
	 */
	public short fw_changeKey_desfire(int icdev, byte[] des2key, byte[] oldkey,
					byte keyno,
					byte[] old1key)
	{
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_changeKey_desfire(icdev, des2key, oldkey, keyno, old1key);
		}
		short st = 0;
		byte[] snd = new byte[40];
		byte[] rece = new byte[2];
		byte[] rcbuf = new byte[30];
		char[] bigkey = new char[40];
		char[] _key = new char[17];
		char[] des2keyBuff = new char[128];
		char[] oldkeyBuff = new char[128];
        char[] _bigkey = new char[20];
        char[] uiv = new char[20];
		char[] _cip = new char[50];
		char[] _pCrc = new char[2];
		char[] _pCrcw = new char[2];

		char[] tempBuff = new char[128];
		char[] crcbuffer = new char[128];
		boolean bole;

		snd[0] = (byte) 0xc4;
		snd[1] = keyno;

		for (int i = 0; i < 16; i++) {
			bigkey[i] = des2keyBuff[i] = (char) old1key[i];
			_key[i] = (char) des2key[i];
		}
		// bole is true when the high nibble of gKeySetting[0] is 0x0e or equals keyno: 0xE1 gives
		// 0x0e, true for any keyno, and 0x21 is true for keyno 2. It therefore relies on an
		// earlier authentication having filled gKeySetting.
		bole = ((0x0e == ((gKeySetting[0] & 0xff) >> 4)) || (keyno == ((gKeySetting[0] & 0xff) >> 4)));

		if (bole) {
			// Direct form: the 16 old1key bytes follow 0xc4 and keyno in snd.
			for (int i = 0; i < 16; i++) {
				snd[i + 2] = (byte) bigkey[i];
			}

			// On the bPICCKEY with KeyType 0xaa path, a 4-byte CRC32 over the 18 bytes 0xc4, keyno
			// and key goes at 16–19.
			if (bPICCKEY && KeyType == 0xaa) {
				for (int i = 0; i < 18; i++)
					tempBuff[i] = (char) snd[i];

				// CRC32 over the command byte, the key number and the new key, stored after the key.
				pl_javacall.ComputeCrc32(tempBuff, 18, crcbuffer);
				for (int i = 0; i < 4; i++)
					bigkey[i + 16] = crcbuffer[i];
			} else {
				// Otherwise the two ComputeCrc bytes of old1key go at 16–17.
				for (int i = 0; i < 16; i++)
					tempBuff[i] = (char) old1key[i];

				pl_javacall.ComputeCrc(1, tempBuff, 16, _pCrc, _pCrcw);
				bigkey[16] = _pCrc[0];
				bigkey[17] = _pCrcw[0];
			}
		} else {
			// XOR form: bytes 0–15 are oldkey XOR old1key, then the CRC of that XOR at 16–17 and
			// the CRC of old1key alone at 18–19.
			for (int i = 0; i < 16; i++)
				bigkey[i] = _bigkey[i] = (char) (oldkey[i] ^ old1key[i]);
			pl_javacall.ComputeCrc(1, _bigkey, 16, _pCrc, _pCrcw);
			bigkey[16] = _pCrc[0];
			bigkey[17] = _pCrcw[0];
			for (int i = 0; i < 16; i++)
				tempBuff[i] = (char) old1key[i];
			pl_javacall.ComputeCrc(1, tempBuff, 16, _pCrc, _pCrcw);
			bigkey[18] = _pCrc[0];
			bigkey[19] = _pCrcw[0];
		}
		// Zero padding: 20–31 or 18–29 for the direct form, 20–23 for the XOR form.
		if (bole) {
			for (int i = 0; i < 12; i++) {
				if (bPICCKEY && KeyType == 0xaa) {
					bigkey[i + 20] = 0x00;
				} else {
					bigkey[i + 18] = 0x00;
				}
			}
		} else {
			for (int i = 0; i < 4; i++)
				bigkey[i + 20] = 0x00;
		}

		int len = 0;
		// 0xaa path: Cipher_CBC enciphers 32 bytes in place. Otherwise 24 bytes go as 48 hex chars
		// through tripledecry_CBC_sendMode.
		if (bPICCKEY && KeyType == 0xaa) {
			pl_javacall.Cipher_CBC(uiv, // iv
					_key, // key
					bigkey, // ccdata
					32 // len
					);

			for (int i = 0; i < 32; i++)
				snd[i + 2] = (byte) bigkey[i];
			len = 34;
		} else {
			pl_javacall._hex_a(_cip, bigkey, 48);
			pl_javacall.tripledecry_CBC_sendMode(_key, //key
					uiv, // iv
					_cip, // ccdata
					48, // len
					tempBuff);
			for (int i = 0; i < 24; i++)
				snd[i + 2] = (byte) tempBuff[i];
			len = 26;
		}

		// A nonzero card status is returned as the result.
		st = fw_apdu_desfire(icdev, (byte) len, snd, rece, rcbuf);
		if (st != 0) {
			return st;
		}

		if (rcbuf[0] != 0x00) {
			return rcbuf[0];
		}
		return (0);
	}

    /**
     * Changes a key with AuthenticateKey as the enciphering key. The key data are the 16
     * desFireDiversedData bytes plus desFireKeyVer, sent with one checksum when the same-key test
     * passes, otherwise XORed with oldKeyData and followed by two CRC32 values. KeyType is set to
     * 10 on success.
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


        if (mCurPortType == PT_SERIAL)
        {
        	return umf_javacall.fw_changeKey_desfire_aes( itype ,  AuthenticateKey , newKeyData ,
                            keyNo,desFireDiversedData ,  desFireKeyVer   );
        }

        cmd_changekey[0] = (byte)0xc4;

        // With bPICCKEY set the key-number byte is the literal 0x80 and keyNo is not sent.
        if(bPICCKEY)
            cmd_changekey[1] = (byte) 0x80;
        else
            cmd_changekey[1] = keyNo;

        for(int i=0;i<16;i++) {
        	cryptogram[i] = (char)desFireDiversedData[i];
        	cmd_desFireDiversedData[i] = (char)desFireDiversedData[i];
        	temp_AuthenticateKey[i] = (char)AuthenticateKey[i];
        }
        // The key version byte follows the 16 key bytes, making 17.
        cmd_desFireDiversedData[16] = (char)desFireKeyVer;



        // Same test as bole in fw_changeKey_desfire: the high nibble of gKeySetting[0] equals 14
        // or keyNo.
        if(14 == (gKeySetting[0] & 0xff) >>4 ||keyNo == (gKeySetting[0] & 0xff) >>4)
            flag = 1;

        if(1 == flag )
        {
            for(int i=0;i<17;i++)
                cmd_changekey[i+2] = (byte)cmd_desFireDiversedData[i];

                // bPICCKEY with KeyType 10: two ComputeCrc bytes over the 17 bytes go at 17–18;
                // otherwise a CRC32 over command, key number and the 17 bytes (19 in all) goes at
                // 17–20.
                if(bPICCKEY && (KeyType==10)) {
                    pl_javacall.ComputeCrc(1, cmd_desFireDiversedData , 17, cmd_crc_recv_b, crc_h);
                    cmd_desFireDiversedData[17] = cmd_crc_recv_b[0];
                    cmd_desFireDiversedData[18] = crc_h[0];
                }else
                {
                    for(int i=0;i<19;i++)
                        dataToCrc[i] = (char)cmd_changekey[i];
                    pl_javacall.ComputeCrc32(dataToCrc , 19, crc32Ret);

                    for(int i=0;i<4;i++)
                        cmd_desFireDiversedData[i + 17] = crc32Ret[i];

                }

        }else
        {
            for(int i=0;i<16;i++)
            {
                // XOR form: bytes 0–15 are newKeyData XOR oldKeyData, while byte 16 keeps the
                // version.
                cmd_desFireDiversedData[i] = xorKeyData[i] = (char)(newKeyData[i] ^oldKeyData[i]);
            }
            for(int i=0;i<17;i++)
                cmd_changekey[i+2] = (byte)cmd_desFireDiversedData[i];
           
            for(int i=0;i<19;i++)
                dataToCrc[i] = (char)cmd_changekey[i];

            // A CRC32 over command, key number and the 17 bytes goes at 17–20, then a CRC32 of the
            // unmodified desFireDiversedData bytes at 21–24.
            pl_javacall.ComputeCrc32(dataToCrc , 19, crc32Ret);

            for(int i=0;i<4;i++)
                cmd_desFireDiversedData[i + 17] = crc32Ret[i];

            pl_javacall.ComputeCrc32(cryptogram , 16, dataToCrc);

            for(int i=0;i<4;i++)
                cmd_desFireDiversedData[i + 21] = dataToCrc[i];

        }

        if(1 == flag ) //当前密钥和修改密钥使用同一密钥
        {
            // Padding covers 19–29 or 21–31 in the same-key form and 25–31 in the XOR form.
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
        // bPICCKEY with KeyType 10: 24 bytes as 48 hex chars through tripledecry_CBC_sendMode,
        // frame 26. Otherwise Cipher_CBC on 32 bytes in place, frame 34.
        if(bPICCKEY && (KeyType==10)) {
            cmdcrclen = 2 + 24;
            pl_javacall._hex_a(hexDataToCrc,cmd_desFireDiversedData,48);
            pl_javacall.tripledecry_CBC_sendMode(temp_AuthenticateKey,ivList,hexDataToCrc,48,dataToCrc);
            for (int  i=0;i<24;i++){
                cmd_changekey[i+2] = (byte)dataToCrc[i];
            }
        }else {
            cmdcrclen = 2 + 32;
            pl_javacall.Cipher_CBC(ivList,temp_AuthenticateKey,cmd_desFireDiversedData,32);
            for(int i=0;i<32;i++)
                cmd_changekey[i+2] = (byte)cmd_desFireDiversedData[i];
        }
        result = fw_apdu_desfire( itype ,(byte)cmdcrclen,cmd_changekey,cmd_ldata,mRecData );

        if (result != 0)
            return result;

        // A nonzero status byte is returned; KeyType changes only on success.
        if(mRecData[0]!=0)
        {
            return mRecData[0];
        }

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

        // Sends 0x6F. The payload length is the reply length minus the status byte, and minus 8
        // more when KeyType is 0xaa: a 12-unit reply gives 3 IDs on that path and 11 otherwise. A
        // zero count returns 0 without copying; a count larger than data gives ERR_S8_EXECMD.
        byte [] data_get_fids = {(byte)0x6F};
        byte [] rsp_get_fids_length = new byte[2];
        byte [] rsp_get_fids_data = new byte[256];
        short result;

        if (mCurPortType == PT_SERIAL)
        	 return umf_javacall.fw_getFileIDs_desfire( itype , length, data);

        result = fw_apdu_desfire( itype , (byte)data_get_fids.length,data_get_fids ,rsp_get_fids_length,rsp_get_fids_data);

        if (result != 0)
            return result;
        if (rsp_get_fids_data[0]!=0){
            return rsp_get_fids_data[0];
        }

        if(KeyType==(char)0xaa) {
            if (rsp_get_fids_length[0] < 9)return protocol_T6.ERR_S8_EXECMD;
            length[0] = (byte) (rsp_get_fids_length[0] - 1 -8); //states and crc8B
        } else {
            if (rsp_get_fids_length[0] < 1)return protocol_T6.ERR_S8_EXECMD;
            length[0] = (byte)(rsp_get_fids_length[0] - 1);//minus states
        }

        if (length[0]==0)
            return 0;
        if (length[0] > data.length || length[0] + 1 > rsp_get_fids_data.length)
            return protocol_T6.ERR_S8_EXECMD;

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
        // Sends 0xf5 and fid with length 2. Payload rules match fw_getFileIDs_desfire. Callers
        // read fidData[1] as the communication mode and compare fidData[2] and fidData[3] with
        // 0xEE.
        byte  [] cmd_get_fileproper = new byte[3];
        byte   []rsp_get_fileproper_length = new byte[2];
        byte   []rsp_get_fileproper_data = new byte[256];

        short result;


        if (mCurPortType == PT_SERIAL)
        	 return umf_javacall.fw_getFileProper( itype , fid,length, fidData);

        cmd_get_fileproper[0] = (byte)0xf5;
        cmd_get_fileproper[1] = fid;
        result = fw_apdu_desfire( itype , (byte)(cmd_get_fileproper.length-1),cmd_get_fileproper ,rsp_get_fileproper_length,rsp_get_fileproper_data);

        if (result != 0)
            return result;
        if (rsp_get_fileproper_data[0]!=0){
            return rsp_get_fileproper_data[0];
        }

        if( KeyType==(char)0xaa) {
            if (rsp_get_fileproper_length[0] < 9)return protocol_T6.ERR_S8_EXECMD;
            length[0] = (byte)(rsp_get_fileproper_length[0]-9);//include state and 8B
        } else {
            if (rsp_get_fileproper_length[0] < 1)return protocol_T6.ERR_S8_EXECMD;
            length[0] = (byte)(rsp_get_fileproper_length[0]-1);//include state byte
        }

        if (length[0]==0)
            return 0;
        if (length[0] > fidData.length || length[0] + 1 > rsp_get_fileproper_data.length)
            return protocol_T6.ERR_S8_EXECMD;
        for (int i=0;i<length[0];i++)
            fidData[i] = rsp_get_fileproper_data[i+1];

        return 0;


    }


    // The “Change File Settings” command.
    public short fw_changeFileSetting (int itype, byte fid,byte cmd_mode, byte[] data,byte [] mac){

        // The frame is 0x5f, fid, cmd_mode and data[0..1]. File properties are read after the
        // frame is built; their byte 2 decides between the plain 5-byte frame and a processed
        // 10-byte one.
        byte [] cmd_change_f_set = new byte[20] ;
        byte [] cmd_change_f_set_length = new byte[2] ;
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
        if (mCurPortType == PT_SERIAL)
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

        // A low nibble of 14 in property byte 2 sends the five bytes unchanged.
        if (14 == (byte)(f_setting[2]&0x0f)){
            result=fw_apdu_desfire( itype , (byte)0x05,cmd_change_f_set ,cmd_change_f_set_length,cmd_change_f_set_data );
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
                // Otherwise the three setting bytes get two ComputeCrc bytes at 5–6 and three
                // zeros, giving 8 bytes at 2–9.
                ms_data[i] = (char)cmd_change_f_set[2+i];
            }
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
            // The 8 bytes become 16 hex chars and go through tripledecry_CBC_sendMode with the
            // 16-byte mac argument as key; the 8 results replace bytes 2–9.
            pl_javacall._hex_a(a_key, ms_data, 16);
            for (int i=0;i<16;i++){
                ms_data[i] = (char)mac[i];
            }
            pl_javacall.tripledecry_CBC_sendMode(ms_data,s_data,a_key,16,r_data);


            for (int i=0;i<8;i++){
                cmd_change_f_set[i+2] = (byte)r_data[i];
            }

            // Ten bytes: command, fid and the 8 processed bytes.
            result=fw_apdu_desfire( itype , (byte)0x0a,cmd_change_f_set ,cmd_change_f_set_length,cmd_change_f_set_data );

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

        // Eight-byte frame: 0xcd, fid, cmd_mode, data[0..1] and mac[0..2], copied raw with no CRC
        // or cipher.
        byte [] cmd_create_data_file = new byte[50] ;
        byte [] cmd_create_data_file_length = new byte[2] ;
        byte [] cmd_create_data_file_data = new byte[40] ;
        short result;
        if (mCurPortType == PT_SERIAL)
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
                                cmd_create_data_file_length ,cmd_create_data_file_data);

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
        // Same 8-byte layout as fw_createDataFile_desfire with command byte 0xcb.
        byte [] cmd_create_data_file = new byte[50] ;
        byte [] cmd_create_data_file_length = new byte[2] ;
        byte [] cmd_create_data_file_data = new byte[40] ;
        short result;
        if (mCurPortType == PT_SERIAL)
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
                                cmd_create_data_file_length ,cmd_create_data_file_data);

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

        // Eighteen bytes (0x12): 0xCC, fid, mode, lowerLimit[0..1], upperLimit[0..3], value[0..3],
        // options[0..3] and limitedCredit; only two lowerLimit bytes are sent.
        byte[]  cmd_create_value_file = new byte[50] ;
        byte[]  cmd_create_value_file_length = new byte[2];
        byte[]  cmd_create_value_file_data = new byte[20];
        short  result=0;
        if (mCurPortType == PT_SERIAL)
        {
        	return umf_javacall.fw_createValueFile_desfire(itype,fid,cmd_mode,lowerLimit,upperLimit,value,options,limitedCredit);
        }
        cmd_create_value_file[0] = (byte)0xCC;      //INS Command code
        cmd_create_value_file[1] = (byte)fid;        //FileNo
        cmd_create_value_file[2] = cmd_mode;          //CMODE  Communication mechanism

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
                                cmd_create_value_file_length ,cmd_create_value_file_data);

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

        // Eleven bytes (0x0B): 0xC0, fid, mode, two recSize, three maxRecNum and three options
        // bytes.
        byte[]  cmd_create_cyr_rec = new byte[50] ;
        byte[]  cmd_create_cyr_rec_length = new byte[2];
        byte[]  cmd_create_cyr_rec_data = new byte[20];
        short  result=0;
        if (mCurPortType == PT_SERIAL)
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
        

        result=fw_apdu_desfire( itype ,(byte)0x0B,cmd_create_cyr_rec ,
                                cmd_create_cyr_rec_length ,cmd_create_cyr_rec_data);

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
        // Two-byte frame: 0xdf and fid.
        byte [] cmd_del_file = new byte[3] ;
        byte [] cmd_del_file_length = new byte[2] ;
        byte [] cmd_del_file_data = new byte[50] ;

        short result;
        if (mCurPortType == PT_SERIAL)
        	return  umf_javacall.fw_delFile_desfire(itype  ,fid) ;

        cmd_del_file[0] = (byte)0xdf;
        cmd_del_file[1] = fid;

        result = fw_apdu_desfire( itype , (byte)0x02,cmd_del_file ,cmd_del_file_length ,cmd_del_file_data );

        if (result != 0){
            return result;
        }
        if (cmd_del_file_data[0] != 0){
            return cmd_del_file_data[0];
        }
        return 0;
    }



    /**
     * mac needs 16 bytes. data is overwritten with the MACed or enciphered data,
     * which can grow by up to 9 bytes, so the caller's array must have room for that.
     */
    public short fw_write_desfire (int itype , byte fid ,  int file_no, int data_len ,
                                   byte [] data,  byte [] mac) {

    	// The header is 8 bytes, 0x3d, fid, 3 offset bytes and 3 length bytes, and the + 2 leaves
    	// room for a CRC.
    	int write_desfire_Len = data_len+8+2;
        // room for the 8-byte header plus MAC or CRC and padding
        byte [] cmd_write_desfire = new byte[write_desfire_Len + 8] ;
        byte [] cmd_write_desfire_length = new byte[2] ;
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

        if (mCurPortType == PT_SERIAL)
        {
        	return umf_javacall.fw_write_desfire(itype,fid,file_no,data_len,data,mac);
        }
        for (int i=0 ;i<data_len;i++)
            a_key[i] = (char)data[i];
        for (int i=0 ;i<16;i++)
            key_tdes[i] = (char)mac[i];

        cmd_write_desfire[0] = (byte)0x3d;      //INS Command code
        cmd_write_desfire[1] = (byte)fid;        //FileNo
        // ULToMultiByte's three units are written in reverse, unit i to index 4 - i; the length
        // uses the same reversal at 5–7.
        pl_javacall.ULToMultiByte(file_no,ret_data,3,1);//Offset
        for (int i=0;i<3;i++)
            cmd_write_desfire[4-i] = (byte)ret_data[i];

        pl_javacall.ULToMultiByte(data_len,ret_data,3,1);//Length

        for (int i=0;i<3;i++)
            cmd_write_desfire[7-i] = (byte)ret_data[i];


        // Communication mode (byte 1) and access bytes 2–3 of the file properties decide how data
        // is prepared.
        result = fw_getFileProper( itype , fid, cmd_fset, cmd_f_set );
        if ( result != 0 ){
            return result;
        }
        if ( 1 == cmd_f_set[1]){//Communication mode is MAC
            // MAC mode, unless both access bytes are 0xEE: getMAC over the data with mac as key, 4
            // MAC bytes appended and copied back into data.
            if (( 0xee != (cmd_f_set[2] & 0xff)) || (0xee != (cmd_f_set[3] & 0xff)) ){

                for(int i=0 ;i<16;i++){
                    ret_data[i] = (char)mac[i];
                }
                pl_javacall.getMAC(a_key, data_len, a_mac, ret_data);

                for (int i=0;i<4;i++)
                    a_key [data_len+i] = a_mac[i];

                data_len +=4;

                for (int i=0;i<data_len;i++){
                    data[i] = (byte)a_key[i];
                }
            }
        }
        if (3 == cmd_f_set[1]) {//Communication mode is encipher
            if (( 0xee != (cmd_f_set[2] & 0xff)) || (0xee != (cmd_f_set[3] & 0xff)) ){

                // Cipher mode, unless both access bytes are 0xEE: append two ComputeCrc bytes,
                // zero-pad to a multiple of 8 and process as hex with tripledecry_CBC_sendMode,
                // key_tdes coming from mac. 13 bytes become 15 with the CRC, then 16.
                pl_javacall.ComputeCrc( 1, a_key, data_len,cmd_crc_recv_b,cmd_crc_recv_a);
                a_key[data_len] = cmd_crc_recv_b[0];
                a_key[data_len + 1] = cmd_crc_recv_a[0];

                data_len += 2;
                int leff = data_len%8;
                int   j;

                if (0 != leff) {
                    j = 8 - leff ;
                } else {
                    j = 0 ;
                }

                for (int i=0;i<j;i++)
                    a_key [data_len + i] = 0x00;

                data_len += j;

                pl_javacall._hex_a(ms_data, a_key, data_len*2);
                pl_javacall.tripledecry_CBC_sendMode(key_tdes,s_data,ms_data,data_len*2,r_data);
                for (int i=0;i<data_len;i++){
                    data[i] = (byte)r_data[i];
                }
            }
        }
        // Over 52 bytes the first frame carries the 8-byte header and 52 data bytes (60 in all);
        // later frames start with 0xaf and carry 59 bytes while more than 59 remain, then one
        // frame with the rest. 130 bytes go as 52, 59 and 19.
        if ( data_len > 52 ){
            for (int i=0;i< 52;i++){
                cmd_write_desfire[8+i] = data[0+i];
            }
            result=fw_apdu_desfire( itype , (byte)60,cmd_write_desfire ,
                                    cmd_write_desfire_length,cmd_write_desfire_data );
            if (result != 0){
                return result;
            }
            // Status 0xAF and 0x00 both continue; anything else is returned.
            if ( ((0xaf &0xff)!= (cmd_write_desfire_data[0] &0xff)) &&(cmd_write_desfire_data[0]!=0)  ){
                return cmd_write_desfire_data[0];
            }

            data_len = data_len - 52 ;
            int io;
            cmd_write_desfire[0] = (byte)0xaf;//additional frame
            // io is the next unsent data index, starting at 52 and rising by 59 per full frame.
            for ( io= 52 ;  data_len > 59; io+=59 ) {
                for (int i=1;i<60;i++){
                    cmd_write_desfire[i] = data[io + i-1];
                }
                result=fw_apdu_desfire( itype , (byte)60,cmd_write_desfire ,
                                        cmd_write_desfire_length,cmd_write_desfire_data );
                if (result != 0){
                    return result;
                }
                if ( ((0xaf &0xff)!= (cmd_write_desfire_data[0] &0xff)) &&(cmd_write_desfire_data[0]!=0)  ){
                    return cmd_write_desfire_data[0];
                }
                data_len -= 59;
            }
            if (data_len>0){
                for (int i=1;i<data_len+1;i++){
                    cmd_write_desfire[i] = data[io + i-1];
                }
                result=fw_apdu_desfire( itype , (byte)(data_len+1),cmd_write_desfire ,
                                        cmd_write_desfire_length,cmd_write_desfire_data );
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
            // Up to 52 bytes fit in one frame of data_len + 8.
            for (int i=0;i< data_len;i++){
                cmd_write_desfire[8+ i] = data[0+i];
            }
            result=fw_apdu_desfire( itype , (byte)(data_len+8),cmd_write_desfire ,
                                    cmd_write_desfire_length,cmd_write_desfire_data );
            if (result != 0){
                return result;
            }
            if ( ((0xaf &0xff)!= (cmd_write_desfire_data[0] &0xff)) &&(cmd_write_desfire_data[0]!=0) ){
                return cmd_write_desfire_data[0];
            }
            return 0;	
        }


    } 

    /**
     * 描述：对寄存器文件进行读操作
     * 
     * @param pApplicationID
     * @param FileNo
     * @param offset
     * @param length
     * @param pData
     * @param curKey
     * @return short : 错误码
     */
    public short fw_read_desfire(int pApplicationID, byte FileNo, int offset,
	    int length, byte[] pData, byte[] curKey) {
		// pApplicationID is the handle passed on to fw_getFileProper and fw_apdu_desfire. The
		// method reads file properties, sends 0xBD with fid, offset and length, gathers the
		// payload of the first reply and every 0xAF continuation, decrypts it in cipher mode and
		// copies exactly length bytes to pData.
		byte Send[] = new byte[64];
		byte SendLen[] = new byte[2];
		byte Recv[] = new byte[128];
		byte ReadContionu[] = new byte[2];
		ReadContionu[0] = (byte) 0xAF;
		short ret = 0;
		byte FileProper[] = new byte[2];
		byte Recv1[] = new byte[60];
		char char_offset[] = new char[length + 8 + 2];
		byte byte_offset[] = new byte[length + 8 + 2];
		byte byte_Send3[] = { (byte) 0xAF };
		char cKey[] = new char[9];
		char pHex[] = new char[2 * (length + 8 + 2)];
		char pDestMsg[] = new char[length + 8 + 2];
		char cCurKey[] = new char[64];
		int len = 0;
	
		// 判断模块端口
		if (mCurPortType == PT_SERIAL) {
		    return umf_javacall.fw_read_desfire(pApplicationID, FileNo, offset, length, pData,
			    curKey);
		}

		for (int i = 0; i < 16; i++)
		    cCurKey[i] = (char) curKey[i];

		ret = fw_getFileProper(pApplicationID, FileNo, FileProper, Recv1);
		if (ret != 0) {
		    return (ret);
		}

		byte rsp_flag = Recv1[1];

		Send[0] = (byte) 0xBD;
		Send[1] = FileNo;

		pl_javacall.ULToMultiByte(offset, char_offset, 3, 1);
		for (int i = 0; i < 3; i++) {
		    Send[4 - i] = (byte) (char_offset[i]);
		}

		pl_javacall.ULToMultiByte(length, char_offset, 3, 1);
		for (int i = 0; i < 3; i++) {
		    Send[7 - i] = (byte) (char_offset[i]);
		}

		ret = fw_apdu_desfire(pApplicationID, (byte) 0x08, Send, SendLen, Recv);

		if (ret != 0) {
		    return (ret);
		} else {
		    if (((0xAF == ((Recv[0]) & 0xff))) || (Recv[0] == 0x00)) {
		    } else {
		    	return (Recv[0]);
		    }
		}

		byte retResult = Recv[0];
		len = 0;

		while ((ReadContionu[0] == retResult) && (ret == 0)) {
		    for (int i = 0; i < (SendLen[0] - 1) && len < byte_offset.length; i++, len++)
		    {
				byte_offset[len] = Recv[i + 1];
		    }

				ret = fw_apdu_desfire(pApplicationID, (byte) 0x01, byte_Send3, SendLen, Recv);
		    retResult = Recv[0];
		}

		if (ret != 0) {
		    return (ret);
		} else {
		    if ((0xAF == ((Recv[0]) & 0xff))) {
		    } else if (Recv[0] == 0x00) {

		    } else {
		    	return (Recv[0]);
		    }
		}

		for (int i = 0; i < (SendLen[0] - 1) && len < byte_offset.length; i++, len++)
		{
		    byte_offset[len] = Recv[i + 1];
		}

		if (rsp_flag == 3
			&& !((Recv1[2] & 0xff) == 0xEE && (Recv1[3] & 0xff) == 0xEE)) {
			for (int i = 0; i < len; i++) {
			    char_offset[i] = (char) byte_offset[i];
			}

	    	int nRetLen = len * 2;
			pl_javacall._hex_a(pHex, char_offset, nRetLen);
			pl_javacall.tripledecry_CBC(cCurKey, cKey, pHex, nRetLen, pDestMsg);

			for (int i = 0; i < len; i++) {
			    byte_offset[i] = (byte) pDestMsg[i];
			}
		}

		for (int i = 0; i < length; i++) {
		    pData[i] = byte_offset[i];
		}
	
		return 0;
    }

    /**
     * 描述：对数值型文件进行取值操作
     * 
     * @param pApplicationID
     * @param FileNo
     * @param pValue
     * @param curKey
     * @return short 错误码
     */
	public short fw_getvalue_desfire(int pApplicationID, byte FileNo,
		    int[] pValue, byte[] curKey) {
			byte Send[] = new byte[128];
			byte SendLen[] = new byte[2];
			byte Recv[] = new byte[200];
			short ret = 0;
			byte FileProper[] = new byte[2];
			byte Recv1[] = new byte[50];
			char cCurKey[] = new char[9];
			char pHex[] = new char[17];
			char pDestMsg[] = new char[8 + 1];
			char pDestMsg1[] = new char[4 + 1];
			char byte_Recv[] = new char[128];
			char pKey[] = new char[64];
	
			// 判断模块端口
			if (mCurPortType == PT_SERIAL) {
		    return umf_javacall.fw_getvalue_desfire(pApplicationID, FileNo, pValue, curKey);
			}
	
			for (int i = 0; i < 16; i++)
		    pKey[i] = (char) curKey[i];
	
			Send[0] = (byte) 0x6C;
			Send[1] = FileNo;
	
			ret = fw_apdu_desfire(pApplicationID, (byte) 0x02, Send, SendLen, Recv);
			if (ret != 0) {
		    return (ret);
			} else {
		    if ((Recv[0]) != 0x00) {
		    	return (Recv[0]);
		    }
			}
		
			ret = fw_getFileProper(pApplicationID, FileNo, FileProper, Recv1);
			if (ret != 0) {
		    return (ret);
			}
		
			if ((char) Recv1[1] == 0x03) {
		    if (!((Recv1[2] & 0xff) == 0xEE && (Recv1[3] & 0xff) == 0xEE)) {
				int i = 0;
		
		    	for (i = 0; i < 8; i++) {
				    byte_Recv[i] = (char) Recv[i + 1];
		    	}

		    	pl_javacall._hex_a(pHex, byte_Recv, 16);
		    	pl_javacall.tripledecry_CBC_sendMode(pKey, cCurKey, pHex, 16, pDestMsg);
		
		    	for (i = 0; i < 8; i++) {
				    Recv[i + 1] = (byte) pDestMsg[i];
		    	}
		    }
			}
		
			for (int i = 0; i < 4; i++) {
		    pDestMsg1[3 - i] = (char) Recv[i + 1];
			}
		
			pl_javacall.MultiByteToUL(pDestMsg1, 4, 1, pValue);
		
			return 0;
		}
	
    /**
     * 描述：贷值
     * 
     * @param pApplicationID
     *                应用ID
     * @param FileNo
     *                文件NO
     * @param Value
     *                要贷入的金额
     * @param curKey
     *                密钥
     * @return 错误码
     */
	public short fw_credit_desfire(int pApplicationID, byte FileNo, int Value,
		    byte[] curKey) {
		byte Send[] = new byte[128];
		byte SendLen[] = new byte[2];
		byte Recv[] = new byte[200];
		short ret = 0;
		char strPlain[] = new char[9];
		char bb[] = new char[5];
		char cKey[] = new char[9];
		char pDestMsg1[] = new char[8 + 1];
		char pHex[] = new char[17];
		char pKey[] = new char[64];
		char cCrcMsg[] = new char[2];
		char cErrMsg[] = new char[2];
		// 判断模块端口
		if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_credit_desfire(pApplicationID, FileNo, Value,
				    curKey);
			}
		
			for (int i = 0; i < 16; i++)
		    pKey[i] = (char) curKey[i];
		
			Send[0] = (byte) 0x0C;
			Send[1] = FileNo;
		
			pl_javacall.ULToMultiByte(Value, bb, 4, 0);
			for (int i = 0; i < 4; i++)
		    Send[i + 2] = (byte) bb[i];
		
			ret = fw_getFileProper(pApplicationID, FileNo, SendLen, Recv);
			if (ret != 0) {
		    return (ret);
			}
			char rsp_flag = (char) Recv[1];
		
		    if (rsp_flag == 0 || (char) 2 == rsp_flag) {
				ret = fw_apdu_desfire(pApplicationID, (byte) 0x06, Send, SendLen, Recv);
				if (ret != 0) {
				    return (ret);
				} else {
				    if (Recv[0] != 0x00) {
				    	return (Recv[0]);
				    }
				}
			}

			if (rsp_flag == 1) {
				for (int i = 0; i < 8; i++)
				    strPlain[i] = (char) Send[i + 2];
		
				pl_javacall.tripleencry_CBC_sendMode(pKey, cKey, strPlain, 8,
					pDestMsg1);
		
				for (int i = 0; i < 4; i++)
				    Send[i + 6] = (byte) pDestMsg1[i];
		
				if ((Recv[2] & 0xff) == 0xEE && (Recv[3] & 0xff) == 0xEE) {
				    ret = fw_apdu_desfire(pApplicationID, (byte) 0x06, Send, SendLen, Recv);
				} else {
				    ret = fw_apdu_desfire(pApplicationID, (byte) 0x0A, Send, SendLen, Recv);
				}
				if (ret != 0) {
				    return (ret);
				} else {
				    if (Recv[0] != 0x00) {
				    	return (Recv[0]);
				    }
				}
			}
		
			if (rsp_flag == 3) {
		    if ((Recv[2] & 0xff) == 0xEE && (Recv[3] & 0xff) == 0xEE) {
				ret = fw_apdu_desfire(pApplicationID, (byte) 0x06, Send, SendLen, Recv);
		
		    }
		     else {
		    	for (int i = 0; i < 4; i++)
				    strPlain[i] = (char) Send[i + 2];
		
				pl_javacall.ComputeCrc(1, strPlain, 4, cCrcMsg, cErrMsg);
		
		    	Send[6] = (byte) cCrcMsg[0];
		    	Send[7] = (byte) cErrMsg[0];
		
		    	for (int i = 0; i < 8; i++)
				    strPlain[i] = (char) Send[i + 2];
		
		    	pl_javacall._hex_a(pHex, strPlain, 16);
		    	pl_javacall.tripledecry_CBC_sendMode(pKey, cKey, pHex, 16, pDestMsg1);
		
		    	for (int i = 0; i < 8; i++)
				    Send[i + 2] = (byte) pDestMsg1[i];
		
				ret = fw_apdu_desfire(pApplicationID, (byte) 0x0A, Send, SendLen, Recv);
		    } 
				if (ret != 0) {
				    return (ret);
				} else {
				    if (Recv[0] != 0x00) {
				    	return (Recv[0]);
				    }
				}
			}
		
			ret = fw_commitTransfer_desfire(pApplicationID);
			if (ret != 0) {
		    return (ret);
			}
	
			return 0;
    }

    /**
     * 描述：扣值
     * 
     * @param pApplicationID
     *                应用ID
     * @param FileNo
     *                文件NO
     * @param Value
     *                要扣除的金额
     * @param curKey
     *                密钥
     * @return 错误码
     */
	public short fw_debit_desfire(int pApplicationID, byte FileNo, int Value,
		    byte[] curKey) {
		byte Send[] = new byte[128];
		byte SendLen[] = new byte[2];
		byte Recv[] = new byte[200];
		short ret = 0;
		char strPlain[] = new char[9];
		char bb[] = new char[5];
		char cKey[] = new char[9];
		char pDestMsg1[] = new char[8 + 1];
		char pHex[] = new char[17];
		char pKey[] = new char[64];
		char cCrcMsg[] = new char[2];
		char cErrMsg[] = new char[2];
	
		// 判断模块端口
		if (mCurPortType == PT_SERIAL) {
	    return umf_javacall.fw_debit_desfire(pApplicationID, FileNo, Value, curKey);
		}

		for (int i = 0; i < 16; i++)
    	pKey[i] = (char) curKey[i];

		Send[0] = (byte) 0xDC;
		Send[1] = FileNo;
	
		pl_javacall.ULToMultiByte(Value, bb, 4, 0);
		for (int i = 0; i < 4; i++)
	    Send[i + 2] = (byte) bb[i];
	
		ret = fw_getFileProper(pApplicationID, FileNo, SendLen, Recv);
		if (ret != 0) {
	    return (ret);
		}
		char rsp_flag = (char) Recv[1];
	
	    if (rsp_flag == 0 || (char) 2 == rsp_flag) {
			ret = fw_apdu_desfire(pApplicationID, (byte) 0x06, Send, SendLen, Recv);
			if (ret != 0) {
		    	return (ret);
			} else {
		    	if (Recv[0] != 0x00) {
			    	return (Recv[0]);
		    	}
			}
		}

		if (rsp_flag == 1) {
			for (int i = 0; i < 8; i++)
		    	strPlain[i] = (char) Send[i + 2];

			pl_javacall.tripleencry_CBC_sendMode(pKey, cKey, strPlain, 8,
				    pDestMsg1);
	
			for (int i = 0; i < 4; i++)
		    	Send[i + 6] = (byte) pDestMsg1[i];
	
			if ((Recv[2] & 0xff) == 0xEE && (Recv[3] & 0xff) == 0xEE) {
		    	ret = fw_apdu_desfire(pApplicationID, (byte) 0x06, Send, SendLen, Recv);
			} else {
		    	ret = fw_apdu_desfire(pApplicationID, (byte) 0x0A, Send, SendLen, Recv);
			}
			if (ret != 0) {
		    	return (ret);
			} else {
		    	if (Recv[0] != 0x00) {
			    	return (Recv[0]);
		    	}
			}
		}

		if (rsp_flag == 3) {
	    	if ((Recv[2] & 0xff) == 0xEE && (Recv[3] & 0xff) == 0xEE) {
				ret = fw_apdu_desfire(pApplicationID, (byte) 0x06, Send, SendLen, Recv);
			} else {
				for (int i = 0; i < 4; i++)
				    strPlain[i] = (char) Send[i + 2];
	
		    	pl_javacall.ComputeCrc(1, strPlain, 4, cCrcMsg, cErrMsg);
					
		    	Send[6] = (byte) cCrcMsg[0];
		    	Send[7] = (byte) cErrMsg[0];

		    	for (int i = 0; i < 8; i++)
				    strPlain[i] = (char) Send[i + 2];
	
		    	pl_javacall._hex_a(pHex, strPlain, 16);
		    	pl_javacall.tripledecry_CBC_sendMode(pKey, cKey, pHex, 16, pDestMsg1);

		    	for (int i = 0; i < 8; i++)
				    Send[i + 2] = (byte) pDestMsg1[i];
	
		    	ret = fw_apdu_desfire(pApplicationID, (byte) 0x0A, Send, SendLen, Recv);
			} 
			if (ret != 0) {
		    	return (ret);
			} else {
		    	if (Recv[0] != 0x00) {
			    	return (Recv[0]);
		    	}
			}
		}
	
		ret = fw_commitTransfer_desfire(pApplicationID);
		if (ret != 0) {
	    	return (ret);
		}

		return 0;
    }

    /**
     * 描述：写记录文件
     * 
     * @param pApplicationID
     *                应用ID
     * @param FileNo
     *                文件NO
     * @param offset
     *                文件偏移量
     * @param length
     *                长度
     * @param pData
     *                数据
     * @param curKey
     *                密钥
     * @return
     */
	public short fw_writeRecord_desfire(int pApplicationID, byte FileNo,
		    int offset, int length, byte[] pData, byte[] curKey) {
		// room for the 8-byte header plus MAC or CRC and padding
		byte Send[] = new byte[length + 8 + 2 + 8];
		byte SendLen[] = new byte[2];
		byte Recv[] = new byte[64];
		char pSource[] = new char[length + 8 + 2];
		char pMac[] = new char[4];
		byte fileProperty[] = new byte[2];
		byte fileMessage[] = new byte[60];
		char mac[] = new char[5];
		char hex[] = new char[2 * (length + 8 + 2) + 2];
		char strIV[] = new char[8 + 1];
		char pDestMsg[] = new char[length + 8 + 2];
		char pKey[] = new char[64];
		char cCrcMsg[] = new char[2];
		char cErrMsg[] = new char[2];
		short ret = 0;
	
		// 判断模块端口
		if (mCurPortType == PT_SERIAL) {
	    	return umf_javacall.fw_writeRecord_desfire(pApplicationID, FileNo, offset, length,
		    		pData, curKey);
		}

		int i = 0;
		for (i = 0; i < 16; i++)
	    	pKey[i] = (char) curKey[i];

		for (i = 0; i < length; i++)
	    	pSource[i] = (char) pData[i];
		
			Send[0] = (byte) 0x3B;
			Send[1] = FileNo;
		
			pl_javacall.ULToMultiByte(offset, pMac, 3, 1);
			for (i = 0; i < 3; i++)
		    Send[4 - i] = (byte) pMac[i];
		
			pl_javacall.ULToMultiByte(length, pMac, 3, 1);
			for (i = 0; i < 3; i++)
		    Send[7 - i] = (byte) pMac[i]; 
	
			ret = fw_getFileProper(pApplicationID, FileNo, fileProperty, fileMessage);
			if (ret != 0) {
		    	return (ret);
			}
	
			byte rsp_flag = fileMessage[1];
		
		    	if (((1 == rsp_flag) && !((fileMessage[2] & 0xff) == 0xEE
					    && (fileMessage[3] & 0xff) == 0xEE))) {
						pl_javacall.getMAC(pSource, length, mac, pKey);
		
		    			for (i = 0; i < 4; i++)
								pSource[length + i] = mac[i];
		
							length += 4;
		
		    			for (i = 0; i < length; i++)
								pData[i] = (byte) pSource[i];
				}
		
				if ((3 == rsp_flag)
				    && !((fileMessage[2] & 0xff) == 0xEE && (fileMessage[3] & 0xff) == 0xEE)) {
		
						pl_javacall.ComputeCrc(1, pSource, length, cCrcMsg, cErrMsg);
		
						pSource[length] = cCrcMsg[0];
						pSource[length + 1] = cErrMsg[0];
						int j = length + 2;
	
						// pad data plus CRC with zeros to a multiple of 8
		    			int tailLength = 0;
	
		    			if (0 != (j % 8)) {
								tailLength = 8 - (j % 8);
		    			}
		
		   	 			for (i = 0; i < tailLength; i++) {
								pSource[j + i] = 0;
		    			}
	
							length = j + tailLength;

					int nRetLen = length * 2;
					pl_javacall._hex_a(hex, pSource, nRetLen);
					pl_javacall.tripledecry_CBC_sendMode(pKey, strIV, hex, nRetLen, pDestMsg);
		
		   	 	for (int k = 0; k < length; k++)
								pData[k] = (byte) pDestMsg[k];
				}
	
	    	if (length > 52) {
				for (i = 0; i < 52; i++)
			    	Send[i + 8] = pData[i];

				int qq = i;
	
				ret = fw_apdu_desfire(pApplicationID, (byte) 0x3C, Send, SendLen, Recv);
		    	if (ret != 0) {
					return (ret);
				} else {
			    	if (((Recv[0]) & 0xff) == 0xAF) {
					} else if (Recv[0] == 0x00) {
					} else {
						return (Recv[0]);
			    	}
				}

		    	int length2 = length - 52;
		    	Send[0] = (byte) 0xAF;
		    	int p = 0;
		    	// The second frame carries at most 59 bytes, and no more than are left.
		    	int part = length2 > 59 ? 59 : length2;
		    	for (p = 0; p < part; p++, qq++) {
			    	Send[p + 1] = pData[qq];
				}
	
		    	ret = fw_apdu_desfire(pApplicationID, (byte) (part + 1), Send, SendLen, Recv);
		    	if (ret != 0) {
					return (ret);
					} else {
			    	if (((Recv[0]) & 0xff) == 0xAF) {
					} else if (Recv[0] == 0x00) {
					} else {
						return (Recv[0]);
			    	}
				}

		    	length2 -= part;
		    	int len1 = length2;
		    	if (len1 > 0) {
					for (i = 0; i < len1; i++)
			    	Send[i + 1] = pData[qq++];

					++len1;
	
					ret = fw_apdu_desfire(pApplicationID, (byte) len1, Send, SendLen, Recv);

					if (ret != 0) {
						return (ret);
					} else {
				    	if (((Recv[0]) & 0xff) == 0xAF) {
						} else if (Recv[0] == 0x00) {
						} else {
							return (Recv[0]);
				    	}
					}
		    	}
			} else {
		    	for (i = 0; i < length; i++)
				    Send[i + 8] = pData[i];

		    	length += 8;
	
		    	ret = fw_apdu_desfire(pApplicationID, (byte) length, Send, SendLen, Recv);
		    	if (ret != 0) {
						return (ret);
					} else {
			    	if (((Recv[0]) & 0xff) == 0xAF) {
						} else if (Recv[0] == 0x00) {

						} else {
							return (Recv[0]);
			    	}
				}
	    	}
	
			ret = fw_commitTransfer_desfire(pApplicationID);
			if (ret != 0) {
		    	return (ret);
			}
	
			return 0;
    }

    /**
     * 描述：读记录文件
     * 
     * @param pApplicationID
     *                应用ID
     * @param FileNo
     *                文件NO
     * @param offset
     *                偏移量
     * @param length
     *                长度
     * @param pData
     *                数据
     * @param pSizeOfRec
     *                记录的大小
     * @param pNumOfRec
     *                返回实际长度
     * @param curKey
     *                密钥
     * @return 错误码
     */
	public short fw_readRecord_desfire(int pApplicationID, byte FileNo,
		    int offset, int length, byte[] pData, int[] pSizeOfRec,
		    int[] pNumOfRec, byte[] curKey) {
		byte Send[] = new byte[128];
		byte SendLen[] = new byte[2];
		byte Recv[] = new byte[1024];
		byte ReadContionu[] = new byte[2];
		ReadContionu[0] = (byte) 0xAF;
		int len = 0;
		short ret = 0;
		byte FileProper[] = new byte[2];
		byte Recv1[] = new byte[60];
		char ch1[] = new char[4];
		char char_offset[] = new char[4];
		char byte_offset[];
		byte byte_Send3[] = { (byte) 0xAF };
		char cKey[] = new char[9];
		char pHex[];
		char pDestMsg[];
		char cCurKey[] = new char[64];
	
		// 判断模块端口
		if (mCurPortType == PT_SERIAL) {
	    	return umf_javacall.fw_readRecord_desfire(pApplicationID, FileNo, offset, length,
		    		pData, pSizeOfRec, pNumOfRec, curKey);
		}

		for (int i = 0; i < 16; i++)
	    	cCurKey[i] = (char) curKey[i];

		ret = fw_getFileProper(pApplicationID, FileNo, FileProper, Recv1);
		if (ret != 0) {
		    return (ret);
		}

		byte rsp_flag = Recv1[1];
	
		for (int i = 0; i < 3; i++)
	    	ch1[2 - i] = (char) Recv1[i + 4];

		pl_javacall.MultiByteToUL(ch1, 3, 1, pSizeOfRec);

		// 缓冲按读回的字节数分配: 记录数(0 为全部记录, 取文件当前记录数) 乘记录大小
		int numOfRec[] = { length };
		if (length == 0) {
			for (int i = 0; i < 3; i++)
				ch1[2 - i] = (char) Recv1[i + 10];
			pl_javacall.MultiByteToUL(ch1, 3, 1, numOfRec);
		}
		int bufLen = numOfRec[0] * pSizeOfRec[0] + 8 + 2;
		byte_offset = new char[bufLen];
		pHex = new char[2 * bufLen + 2];
		pDestMsg = new char[bufLen];
	
		Send[0] = (byte) 0xBB;
		Send[1] = FileNo;
	
		pl_javacall.ULToMultiByte(offset, char_offset, 3, 1);
		for (int i = 0; i < 3; i++)
	    	Send[4 - i] = (byte) char_offset[i];
	
		pl_javacall.ULToMultiByte(length, char_offset, 3, 1);
		for (int i = 0; i < 3; i++)
	    	Send[7 - i] = (byte) char_offset[i];
	
		ret = fw_apdu_desfire(pApplicationID, (byte) 0x08, Send, SendLen, Recv);
		
		if (ret != 0) {
		    return (ret);
		} else {
		    if (Recv[0] != 0x00 && (Recv[0] & 0xff) != 0xAF) {
		    	return (Recv[0]);
			}
		}
	
		byte retResult = Recv[0];
		len = 0;
		while ((ReadContionu[0] == retResult) && (ret == 0)) {

	    	for (int i = 0; i < (SendLen[0] - 1) && len < byte_offset.length; i++, len++)
			{
				byte_offset[len] = (char) Recv[i + 1];
			}
	
	    	ret = fw_apdu_desfire(pApplicationID, (byte) 0x01, byte_Send3, SendLen, Recv);
		    retResult = Recv[0];
		}
	
		if (ret != 0) {
		    return (ret);
		} else {
		    if (KeyType == 0xAA) {
		    	SendLen[0] -= 8;
				}
		}
	
		for (int i = 0; i < (SendLen[0] - 1) && len < byte_offset.length; i++, len++)
		{
		    byte_offset[len] = (char) Recv[i + 1];
		}
	
		int recMacLen = len;
	
		if (rsp_flag == 1
			&& !((Recv1[2] & 0xff) == 0xEE && (Recv1[3] & 0xff) == 0xEE)) {
	    	recMacLen = len - 4;
		}
	
		if (rsp_flag == 3
			&& !((Recv1[2] & 0xff) == 0xEE && (Recv1[3] & 0xff) == 0xEE)) {
	    	int nRetLen = len * 2;
			pl_javacall._hex_a(pHex, byte_offset, nRetLen);
			pl_javacall.tripledecry_CBC(cCurKey, cKey, pHex, nRetLen, pDestMsg);
			for (int i = 0; i < len; i++) {
		    	byte_offset[i] = pDestMsg[i];
			}

			int rlen = len - 2; // Remove CRC
			recMacLen = rlen - (rlen % pSizeOfRec[0]);
		}
	
		for (int i = 0; i < recMacLen; i++) {
	    	pData[i] = (byte) byte_offset[i];
		}
		pNumOfRec[0] = recMacLen;
		return 0;
	}

	public short fw_clearRecord_desfire(int cardhandle, byte fileNo) {
			short result = 0;
			byte[] transdata = new byte[4];
			byte[] crc_ok = new byte[2];
			byte[] outlen = new byte[20];
			
			if (mCurPortType == PT_SERIAL) {
			return umf_javacall.fw_clearRecord_desfire(cardhandle, fileNo);
			}
			
			transdata[0] = (byte)0xEB;
			transdata[1] = (byte)fileNo;
			result = fw_apdu_desfire(cardhandle, (byte)0x02, transdata,
			crc_ok, outlen);
			if (result != 0)
			return result;
			
			if (outlen[0] != 0)
			return ((short)outlen[0]);
			result = fw_commitTransfer_desfire(cardhandle);
			if (result != 0)
			return result;
			
			return (short)0;
	}
	
	public short fw_commitTransfer_desfire(int cardhandle) {
	        short result = 0;
	        byte[] transdata = new byte[1];
	        byte[] crc_ok = new byte[2];
	        byte[] outlen = new byte[15];
	        if (mCurPortType == PT_SERIAL) {
	        return umf_javacall.fw_commitTransfer_desfire(cardhandle);
	        }
	        transdata[0] = (byte) 0xC7;
	        result = fw_apdu_desfire(cardhandle, (byte) 0x01, transdata,
	        crc_ok, outlen);
	        if (result != 0)
	        return result;
	        if (outlen[0] != 0)
	        return ((short) outlen[0]);
	        return (short) 0;
     }
	
	public short fw_abortTransfer_desfire(int cardhandle){
    		short result = 0;
    		byte[] transdata = new byte[1];
    		byte[] crc_ok = new byte[2];
    		byte[] outlen = new byte[15];
    		if (mCurPortType == PT_SERIAL) {
    		return umf_javacall.fw_abortTransfer_desfire(cardhandle);
    		}
    		transdata[0] = (byte) 0xA7;
    		result = fw_apdu_desfire(cardhandle, (byte) 0x01,
    		transdata, crc_ok, outlen);
    		if (result != 0)
    		return result;
    		if (outlen[0] != 0)
    		return ((short) outlen[0]);
    		return (short) 0;
		}
	
	public short fw_formatPICC_desfire(int cardhandle) {
		short result;
		byte[] transdata = new byte[1];
		byte[] crc_ok = new byte[2];
		byte[] outlen = new byte[100];
		if (mCurPortType == PT_SERIAL) {
		return umf_javacall.fw_formatPICC_desfire(cardhandle);
		}
		transdata[0] = (byte) 0xFC;
		result = fw_apdu_desfire(cardhandle, (byte) 0x01, transdata,
		crc_ok, outlen);
		if (result != 0)
		return result;
		return (short) 0;
		}
	
	//=========================================================================
	public short fw_pro_reset(int ComHandle, char OutputData_len[], char OutputData[])
	{
		short errcode = 0x00 ;
		if (mCurPortType == PT_SERIAL) {
		return umf_javacall.fw_pro_reset(ComHandle, OutputData_len, OutputData);
		}
		
		char[] in = new char[128];
		char[] outStr = new char[128];
		char[] tran = new char[1024];
		char[] out = new char[1024]; 
		int[] tran_len = new int[2];
		int[] out_leo = new int[2];		
		outStr[0] = 0x50;
		in[0] = 0x50;						//Reset after Power on card, Reset
		mProtocol.genSendBuf((char) 0x00,outStr,1,(char) 0xa5,in,1, tran, tran_len);
		errcode = (short)mProtocol.common_transfer(ComHandle,tran,tran_len[0],out,
				                                  out_leo);	
		if (errcode == 0)
		{
		OutputData_len[0] = (char)out_leo[0];
		for (short cc=0; cc<(short)OutputData_len[0]; cc++)
		OutputData[cc] = out[cc];
		GL_PCB = (char) 0x02;
		}
		return errcode;
	}
	
	short _mf30w_pro_apdu_base(int ComHandle, int InputData_len, char[] InputData, 
			int out_le[], char[]OutputData, short device_addr, short buffer_size, 
			 boolean[] isCommandLink, char[] CommandLinkMode)
	{
			char []in_buf = new char[1024];
			char []out = new char[1024];
			char []out_buf = new char[1024];
			int[] tran_leo = new int[2] ;
			int[] out_leo = new int[2];
			char []CNS_buf = new char [1024];
		
			int input_buffer_len;
			short errcode;
			input_buffer_len = InputData_len + 4;
			out_buf[0] = (char)(device_addr);
			out_buf[1] = (char)(InputData_len+2);
			out_buf[2] = 0;
			out_buf[3] = GL_PCB;
			for (short cc=0; cc<InputData_len;cc++)
			{
						out_buf[4+cc] = InputData[cc];
			}
			
			 mProtocol.genSendBuf((char) 0x00,CNS_buf,InputData_len + 3 ,(char)0xa6,out_buf,input_buffer_len, in_buf,tran_leo);
			 errcode = (short)mProtocol.common_transfer(ComHandle, in_buf,tran_leo[0], out, out_leo);
			 if (errcode != 0)
			 return errcode;
			 
			 out_le[0]= out_leo[0];
			if (out_le[0] > 3)
				{ out_le[0] = out_le[0] - 3; }
			else {
				out_le[0] = 0x00;
				}
			for(short cc=0; cc<out_le[0]; cc++)
			{
				OutputData[cc] = out[3 + cc];
			}
			GL_PCB = (char)(out[2]);
			if ((char)0xF2 != GL_PCB) {
				GL_PCB = (char)(GL_PCB ^ 0x01);
			}
			
			if ((out[2] & 0xc0) == 0xc0)
					CommandLinkMode[0] = 0x02;
			else if ((out[2] & 0x80) == 0x80)
				    CommandLinkMode[0] = 0x01;
			else
    				CommandLinkMode[0] = 0x00;

			if(CommandLinkMode[0] == 0x00 || CommandLinkMode[0] == 0x01) {
				if (((char)0xF2 == out[2]) && (out[3] == 0x01))
	  			    {
						out_le[0] = 0;
		    				GL_PCB = (char)0xF2;
		    				isCommandLink[0] = true;
	    			    }
	    			else if ((out[2] & 0x10) != 0x00)
					{
	  					GL_PCB = (char)(GL_PCB & 0x0f);
						GL_PCB = (char)(GL_PCB | 0xa0);
	  					isCommandLink[0] = true;
	  				}
	    			else
					{
						GL_PCB = (char)(GL_PCB & ~0xa0);
						isCommandLink[0] = false;
					}
			} else if(CommandLinkMode[0] == 0x02) {
				GL_PCB = (char) (out[2] ^ 0x01); //如果是延时通知，PCB取反
				if (out_le[0] > 0)
		    	gl_WTXM_byte = out[3]; //延时通知，获取WTXM的值
		        out_le[0] = 0x00;
		        isCommandLink[0] = true;
		      }
			   
			return(errcode);
		}
	
	short _mf30w_pro_commandlink(int ComHandle, int InputData_len, char[] InputData, 
			char OutputData_len[], char []OutputData, short device_addr, short buffer_size)
	{
		char temp = (char)(buffer_size-2);
		boolean[] isCommandLink = new boolean [1] ;
		int out_leo[] = new int[2];
		char []in_buf = new char[temp+2];
		char []CommandLinkMode = new char[2];
		char []tmp_buff = new char[1024];
		short errcode;
		int recv_len;//received data length
		if (InputData_len > (temp))
		{
			int n = InputData_len / temp;
			if ((InputData_len % temp) != 0)
				n++;
			recv_len = 0;
			for (int cc = 0; cc < n; cc++)
			{
				if (cc != n - 1)
				{
					GL_PCB = (char)(GL_PCB | 0x10);
					for (int i = 0; i < temp; i++)
					{
						in_buf[i] = InputData[temp * cc + i];
					}
					errcode = _mf30w_pro_apdu_base(ComHandle, temp, in_buf, out_leo,
					tmp_buff, device_addr, buffer_size, isCommandLink,
					CommandLinkMode);
				}
				else
				{
					GL_PCB = (char)(GL_PCB & (char)0xEF);
			        for (int i=0; i< InputData_len-temp*(n-1);i++) {
				        in_buf[i] = InputData[temp*cc+i];}
					errcode = _mf30w_pro_apdu_base(ComHandle,
					InputData_len - temp * (n - 1), in_buf, out_leo,
					tmp_buff, device_addr, buffer_size, isCommandLink,
					CommandLinkMode);
				}
				if (errcode != 0x00)
				    return(errcode);
				for (int i = 0; i < out_leo[0]; i++) {
				    OutputData[recv_len + i] = tmp_buff[i]; }
				    recv_len += out_leo[0];
			}
		}
		else {
	        errcode = _mf30w_pro_apdu_base(ComHandle, InputData_len, InputData,
	        out_leo, OutputData, device_addr, buffer_size, isCommandLink,
	        CommandLinkMode);
			if (errcode != 0x00) return(errcode);
			recv_len = out_leo[0];
		}
			//------------------------------------------
		//Command Link
			while (isCommandLink[0] == true) {
				if (CommandLinkMode[0] == 0x02)
				{
					char[] WTXM_buff = new char[2];
					WTXM_buff[0] = (char) (gl_WTXM_byte & (char) 0x3F);
					errcode = _mf30w_pro_apdu_base(ComHandle, 0x01, WTXM_buff,
							out_leo, tmp_buff, device_addr,
							buffer_size, isCommandLink, CommandLinkMode); //ACK
				}
				else
				{
					if ((char) 0xF2 == GL_PCB) {
						char[] tmp_INdata = new char[2];
	          			tmp_INdata[0] = 0x01;
						errcode = _mf30w_pro_apdu_base(ComHandle,
						0x01, tmp_INdata, out_leo, tmp_buff,
						device_addr, buffer_size, isCommandLink,
						CommandLinkMode); //ACK
					}
					else {
						errcode = _mf30w_pro_apdu_base(ComHandle,
						0x00, null, out_leo, tmp_buff,
						device_addr, buffer_size, isCommandLink,
						CommandLinkMode); //ACK
					}
				}
				if (errcode != 0x00)
					return (errcode);
				for (int ii = 0; ii < out_leo[0]; ii++ )
				{
					OutputData[recv_len + ii] = tmp_buff[ii];
				}
				recv_len += out_leo[0];
		}
		OutputData_len[0] = (char)recv_len;
        return 0;
	}
	
	public short fw_pro_commandlink(int cardhandle, short CMD_len,
			char[] CMD, char OutputLen[], char[] OutputData,
			short device_addr, short buffer_size) {
		short result;// int
		if (mCurPortType == PT_SERIAL) {
		return umf_javacall.fw_pro_commandlink(cardhandle, CMD_len,
		CMD, OutputLen, OutputData, device_addr, buffer_size);
		}
		result = _mf30w_pro_commandlink(cardhandle, CMD_len, CMD, OutputLen,
		OutputData, device_addr, buffer_size);
		return result;
		}
	
	public short fw_MFPlusL3_AuthenL3Key(int cardhandle,
			char Mkey[], short gl_KeyNo)
	{
			char []CMD_buffer= new char[1024];
			char []RcvDate= new char[1024];
			char []RcvLen = new char[4];
			short errcode;
			short ICC_Type = 2;
			char []gl_EncRA = new char[16];
			char []gl_RB = new char[16];
			char []gl_RA = new char[16];
			char []gl_RRA = new char[16];
			char []cmd_buff = new char[32];
			char []CPS_buf = new char[16];
			char []tmp_key_MAC = new char [17];
			char []tmp_key_ENC = new char [17];
			gl_R_count = 0;
			gl_W_count = 0;
			CMD_buffer[0] = (char)0x70;
			CMD_buffer[1] = (char)(gl_KeyNo & 0xFF);
			CMD_buffer[2] = (char)((gl_KeyNo >> 8) & 0xFF);
			CMD_buffer[3] = (char)0x00;
			if(ICC_Type == 2)
			{
				        errcode =fw_pro_commandlink(cardhandle,(short)4,CMD_buffer,RcvLen,RcvDate,(short)9,(short)0x34);
             			if(errcode!=0)
             				return errcode;
			}
            if((0x0A != (char)RcvDate[0])&&(0x90 != (char)RcvDate[0]))
            {
            	        return (short)0x0102;
            }
		//解密E(RB)得到RB
		        for(short i=0;i<16;i++)
		        {
			            gl_EncRA[i] = (char)RcvDate[i+1];
		        }
		        pl_javacall.InvCipher_ECB(Mkey, gl_EncRA, 16);
		        for(short i=0; i<16; i++)
		        {
			            gl_RB[i] = (char)gl_EncRA[i];
		        }
// 产生随机数RA
                SecureRandom random = new SecureRandom();
                for(short i=0;i<4;i++)
                {
                	int seed_a = random.nextInt();
               	    for(short j=0;j<4;j++)
               	    {
               	    	gl_RA[i*4+j] = (char)((seed_a>>(j*8))&0xff);
               	    }
                }
                for(short i=0;i<16;i++)
                {
	            cmd_buff[i] = gl_RA[i];
                }
                for(short i=0;i<15;i++)
                {
                    cmd_buff[16+i] = gl_RB[i+1];
                }
                cmd_buff[31] = gl_RB[0];
                for(short i=0;i<16;i++)
                {
		            CPS_buf[i] = (char)0x00;
                }
//对RA||RB 加密
                pl_javacall.Cipher_CBC(CPS_buf , Mkey , cmd_buff, 32);
                CMD_buffer[0] = (char)0x72;
                for(short i=0;i<32;i++)
                {
                	CMD_buffer[1+i] = (char)cmd_buff[i];
                }
                if(ICC_Type == 2)
                {
                           errcode =fw_pro_commandlink(cardhandle,(short)33,CMD_buffer,RcvLen,RcvDate,(short)9,(short)0x34);
                           if(errcode!=0)
	            	       return errcode;
                }
            if((0x0A != (char)RcvDate[0])&&(0x90 != (char)RcvDate[0]))
                     return (short)0x0102;
		        for(short i=0;i<32;i++)
		        {
                    cmd_buff[i] = (char)RcvDate[i+1];
		        }
		        pl_javacall.InvCipher_CBC(CPS_buf, Mkey, cmd_buff, 32);
		        gl_RRA[0] = (char)cmd_buff[19];
		        for(short i=0;i<15;i++)
		        {
			           gl_RRA[i+1] = (char)cmd_buff[i+4];
		        }
		        for(short i=0;i<16;i++)
		        {
		        	if(gl_RA[i] != gl_RRA[i])
		        		return (short)(0x0401);
		        }
		        for(short i=0;i<4;i++)
		        {
		        	gl_TI[i] = (char)cmd_buff[i];
		        }
		//得到MAC KEY
		        for(short i=0;i<5;i++)
		        {
			           tmp_key_MAC[i]= (char)gl_RA[7+i];
		        }
		        for(short i=0;i<5;i++)
		        {
		        	tmp_key_MAC[i+5] = (char)gl_RB[7+i];
		        }
		        for(short i=0;i<5;i++)
		        {
		                tmp_key_MAC[i+10] = (char)((gl_RA[i])^(gl_RB[i]));
		        }
		        tmp_key_MAC[15]= (char)0x22;
		        pl_javacall.Cipher_ECB(Mkey, tmp_key_MAC, 16);
		        for(short i=0;i<16;i++)
		        {
		        	gl_key_MAC[i] = (char)tmp_key_MAC[i];
		        }
		//得到ENC KEY
		        for(short i=0;i<5;i++)
		        {
			            tmp_key_ENC[i]= (char)gl_RA[11+i];
		        }
		        for(short i=0;i<5;i++)
		        {
			            tmp_key_ENC[i+5] = (char)gl_RB[11+i];
		        }
		        for(short i=0;i<5;i++)
		        {
		                tmp_key_ENC[i+10] = (char)((gl_RA[i+4])^(gl_RB[i+4]));
		        }
		        tmp_key_ENC[15] = (char)0x11;
		        pl_javacall.Cipher_ECB(Mkey, tmp_key_ENC, 16);
		        for(short i=0;i<16;i++)
		        {
		        	gl_key_ENC[i] = (char)tmp_key_ENC[i];
		        }
		        return (short)0x0000;
	}
	
	
	
	short _mf30w_lcd_textClear(int ComHandle, int line,int start,int cls_len)
	{
			char []tran = new char[1024];
			int[] out_le = new int[2] ;
			int[] tran_le = new int[2] ;
			char []out = new char[1024];
			short errcode;
			char []CNS_buf = new char[128];
			char []CPS_buf = new char[128];

			CPS_buf[0] = (char)line;
			CPS_buf[1] = (char)start;
			CPS_buf[2] = (char)cls_len;
			CNS_buf[0] = (char)line;
			CNS_buf[1] = (char)start;
			CNS_buf[2] = (char)cls_len;
			mProtocol.genSendBuf((char) 0x95,CPS_buf,3, (char) 0x55,CNS_buf,3, tran, tran_le);
			errcode = (short)mProtocol.common_transfer(ComHandle, tran, tran_le[0], out, out_le);
			return (errcode);
	}
	
	public short fw_lcd_dispclear(int cardhandle) {
			short errcode;
			
			errcode = _mf30w_lcd_textClear(cardhandle, 1, 0, 18);
			if (errcode != 0)
			return errcode;
			
			errcode = _mf30w_lcd_textClear(cardhandle, 2, 0, 18);
			if (errcode != 0)
			return errcode;
			
			return 0;
	}
	
	int _mf30w_lcd_dispLine(int ComHandle, char[] inputStr,
			int Line, int Start, int input_len)
	{
			byte[] inStr;
			String str1;
			short errcode;
			char []tran = new char[1024];
			char []in_buf = new char[128];
			char []out = new char[1024];
			int[] out_le = new int[2];
			int[] tran_len = new int[2];
			char []CPS_buf = new char[128];
			if ((Line != 1) && (Line != 2))
			return 0x7D;
			if (input_len > 18)
			input_len = 18;
			char len;
			    char[] str = new char[128];
			    for (len = 0; len < input_len; len++) {
			    str[len] = (char) inputStr[len];
			    }
			str[len] = 0;
			str1 = String.valueOf(str);
	        try
	        {
	        	inStr = str1.getBytes("utf-8");
	        	str1 = new String(inStr, "utf-8");
	        	inStr = str1.getBytes("gbk");
	        	
	        	len = 0;
			while (inStr[len] != 0x00) {
	        	len++;
			} 
			} catch (UnsupportedEncodingException e) {
			inStr = new byte[128];
			len = 0x00;
			}	
			len += 3;
			in_buf[0] = (char) Line;
			in_buf[1] = (char) Start;
			in_buf[2] = (char) (len - 3);
			CPS_buf[0] = (char) Line;
			CPS_buf[1] = (char) Start;
			CPS_buf[2] = (char) (len - 3);
			for (short cc = 0; cc < (short) (len - 3); cc++) {
			in_buf[3 + cc] = (char) inStr[cc];
			CPS_buf[3 + cc] = (char) inStr[cc];
			}

			mProtocol.genSendBuf((char) 0x93, CPS_buf, len, (char) 0x53,
												in_buf, len, tran, tran_len);
			errcode = (short) mProtocol.common_transfer(ComHandle, tran, tran_len[0], out, out_le);
			return (errcode);
		}
	
	public short fw_lcd_dispstr(int cardhandle, char[] InString) {
    	short errcode = 0;
    	char[] dispStr1, dispStr2;
    	char len = 0;

    	dispStr1 = new char[256];
    	dispStr2 = new char[256];
    	
    	while ((len < 256) && (InString[len] != 0))
    	{
    	dispStr1[len] = InString[len];
    	len++;
    	}
    	if (len <= 18)//一屏完成显示
    	{
    	return (short)_mf30w_lcd_dispLine(cardhandle, dispStr1, 0x01, 0x00, len);
    	}
    	else
    	{//多屏显示，先显示第一屏内容
    	errcode = (short)_mf30w_lcd_dispLine(cardhandle, dispStr1, 0x01, 0x00, 18);
    	if (errcode != 0)
    	return errcode;
    	//显示第二屏
    	for (int v_ii=0; v_ii<(len-18); v_ii++)
    	dispStr2[v_ii] = dispStr1[v_ii+18];
    	return (short)_mf30w_lcd_dispLine(cardhandle, dispStr2, 0x02, 0x00, len-18);
    	}
    	}

    public short fw_PassIn(int cardhandle, short gl_pin_flag) {
		char[] in = new char[128];
		char[] outStr = new char[128];
		char[] tran = new char[1024];
		char[] out = new char[1024];
		int[] tran_len = new int[2];
		int[] out_len = new int[2];

        short errcode;
        in[0] = (char) gl_pin_flag;
        outStr[0] = (char) gl_pin_flag;
        mProtocol.genSendBuf((char) 0xc2, outStr, 1, (char) 0xc2, in, 1, tran,
                tran_len);
        errcode = (short) mProtocol.common_transfer(cardhandle, tran, tran_len[0], out, out_len);
        return (errcode);
    }

    public short fw_PassGet(int cardhandle, char[] output_len, char[] output_data) {
		char[] in = new char[128];
		char[] outStr = new char[128];
		char[] tran = new char[1024];
		char[] out = new char[1024];
		int[] tran_len = new int[2];
		int[] out_len = new int[2];

		short errcode = 0;
		mProtocol.genSendBuf((char) 0xc3, outStr, 0, (char) 0xc3, in, 0, tran, tran_len);
		errcode = (short) mProtocol.common_transfer(cardhandle, tran, tran_len[0], out, out_len);
		if (errcode == 0) {
			ConvertInputToPass(out, (char) out_len[0], output_data, output_len);
		}
		return errcode;
    }

    public short fw_PassCancel(int cardhandle) {
		char[] in = new char[128];
		char[] outStr = new char[128];
		char[] tran = new char[1024];
		char[] out = new char[1024];
		int[] tran_len = new int[2];
		int[] out_len = new int[2];

        short errcode;
        mProtocol.genSendBuf((char) 0xc4, outStr, 0, (char) 0xc4, in, 0, tran,
                tran_len);
        errcode = (short) mProtocol.common_transfer(cardhandle, tran, tran_len[0], out, out_len);
        return (errcode);
    }

    public short fw_CheckKeyValue(int cardhandle, char[] output_len, char[] output_data) {
		char[] in = new char[128];
		char[] outStr = new char[128];
		char[] tran = new char[1024];
		char[] out = new char[1024];
		int[] tran_len = new int[2];
		int[] out_len = new int[2];

        short errcode;
        mProtocol.genSendBuf((char) 0xc5, outStr, 0, (char) 0xc5, in, 0, tran,
                tran_len);
        errcode = (short) mProtocol.common_transfer(cardhandle, tran, tran_len[0], out, out_len);
        if (errcode == 0) {
			ConvertInputToPass(out, (char) out_len[0], output_data, output_len);
		}
        return (errcode);
    }

    //================================================================================

	public short fw_rdCardStatus(int cardhandle, int[] card_status) {
		if (mCurPortType == PT_SERIAL) {
		return umf_javacall.fw_rdCardStatus(cardhandle, card_status);
		}
		// ERR_FUNC is returned for every port type except PT_SERIAL.
		return protocol_T6.ERR_FUNC;
		}


    void MapInputToPass(char inputCode, char[] outputCode)
	{
		switch (inputCode)
		{
		case 0x5F:
						 
			 outputCode[0] = '7';
			 break;
		case 0x5E:
						 
			 outputCode[0] = '8';
			 break;
		case 0x5D:
						 
			 outputCode[0] = '9';
			 break;
		case 0x57:
						 
			 outputCode[0] = '4';
			 break;
		case 0x56:
						 
			 outputCode[0] = '5';
			 break;
		case 0x55:
						 
			 outputCode[0] = '6';
			 break;
		case 0x4F:
						 
			 outputCode[0] = '1';
			 break;
		case 0x4E:
						 
			 outputCode[0] = '2';
			 break;
		case 0x4D:
						 
			 outputCode[0] = '3';
			 break;
		case 0x54:
						 
			 outputCode[0] = '0';
			 break;
		case 0x4C:
					 
			 outputCode[0] = (char)0x0D;
			 break;
		case 0x47:
						 
			 outputCode[0] = 'p';
			 break;
		case 0x46:
						 
			 outputCode[0] = 'q';
			 break;
		case 0x45:
						 
			 outputCode[0] = 'r';
			 break;
		default:

			 outputCode[0] = (char)0x0;
			 break;
		}
	}
	void ConvertInputToPass(char inputBuf[], char inputLen,
			char[] outputBuf, char[] outputLen)
	{
		char[] outputchar = new char[1];
		char len;
		char cc;

	    len = 0;
	    for (cc = 0; cc < inputLen; cc++) {
	    MapInputToPass((char) inputBuf[cc], outputchar);
	    if (outputchar[0] != 0) {
	    	outputBuf[len] = (char) outputchar[0];
	    	len++;
	    }
	}
	outputLen[0] = (char) len;
	}
    //===============================================================================

	/*
	 *************************************************************
	 * 函数名称 : fw_read_4442 
	 * 功能介绍 : 读4442卡
	 * 输入参数 : pt:端口类型
	 *			 addr:数据地址
	 *			 len:读的长度
	 *			 
	 * 输出参数 : outadd:读出数据
	 * 返 回 值 : 成功:0 失败:错误码
	 *************************************************************
	 */
	
	public short fw_read_4442(int pt, char addr, char[] outadd, int len) {
		char[] sendCmd = new char[128];
		char[] sendBuf = new char[128];
		char[] TxBuf = new char[1024];
		char[] RxBuf = new char[1024];
		int[] txlen = new int[2];
		int[] rxlen = new int[2];
		short istatus;

		// 端口类型为1时直接调用 umf_javacall
		if (mCurPortType == PT_SERIAL)
			return umf_javacall.fw_read_4442(pt, (short) addr, outadd, len);

		// 单次读取
		if (len <= 0x1B) {
			sendCmd[0] = (char) addr;
			sendCmd[1] = (char) 0x00;
			sendCmd[2] = (char) len;

			sendBuf[0] = (char) 0x71;
			sendBuf[1] = (char) addr;
			sendBuf[2] = (char) len;

			mProtocol.genSendBuf((char) 0xb0, sendCmd, 3, (char) 0x70, sendBuf, 3, TxBuf, txlen);

			istatus = (short) mProtocol.common_transfer(pt, TxBuf, txlen[0], RxBuf, rxlen);

			if (istatus == 0) {
				for (short i = 0; i < len; i++)
					outadd[i] = RxBuf[i];
			}

			return istatus;
		}

		// 大于27字节时分块读取
		char[] temp = new char[len + 1];
		char[] temp1 = new char[28];
		char maxblock = 0x1B;
		char fileBlockNum = (char) (len / maxblock);
		if (len % maxblock != 0) {
			fileBlockNum++;
		}
		istatus = 0;
		for (int i = 0; i < fileBlockNum; i++) {
			if (i != (fileBlockNum - 1)) {
				istatus = fw_read_4442(pt, (char) (addr + i * maxblock), temp1, maxblock);
				if (istatus == 0) {
					for (int j = 0; j < maxblock; j++) {
						temp[i * maxblock + j] = temp1[j];
					}
				}
			} else {
				istatus = fw_read_4442(pt, (char) (addr + i * maxblock), temp1, len - i * maxblock);
				if (istatus == 0) {
					for (int j = 0; j < len - i * maxblock; j++) {
						temp[i * maxblock + j] = temp1[j];
					}
				}
			}
			if (istatus != 0)
				return istatus;
		}
		for (int i = 0; i < len; i++)
			outadd[i] = temp[i];
		return istatus;
	}
	
	/*
	 *************************************************************
	 * 函数名称 : fw_write_4442 
	 * 功能介绍 : 写4442卡
	 * 输入参数 : pt:端口类型
	 *			 addr:数据地址
	 *			 Writelen:写长度
	 *			 writebuf:写数据
	 *
	 *								 
	 * 输出参数 : 
	 *
	 * 返 回 值 : 成功:0 失败:错误码
	 *************************************************************
	 */
	public short fw_write_4442(int pt, char addr, char[] writebuf, int Writelen) {
		char[] sendCmd = new char[128];
		char[] sendBuf = new char[128];
		char[] TxBuf = new char[1024];
		char[] RxBuf = new char[1024];
		int[] txlen = new int[2];
		int[] rxlen = new int[2];
		short istatus;

		if (mCurPortType == PT_SERIAL) 
			return umf_javacall.fw_write_4442(pt, (short) addr, writebuf, Writelen);

		if (Writelen <= 0x1B) {
			sendCmd[0] = (char) addr;
			sendCmd[1] = (char) 0x00;
			sendCmd[2] = (char) Writelen;
			sendBuf[0] = (char) 0x72;
			sendBuf[1] = (char) addr;
			sendBuf[2] = (char) Writelen;
			for (short i = 0; i < Writelen; i++) {
				sendBuf[3 + i] = writebuf[i];
				sendCmd[3 + i] = writebuf[i];
			}
			
			mProtocol.genSendBuf((char) 0xb1, sendCmd, Writelen + 3, (char) 0x70, sendBuf, Writelen + 3, TxBuf, txlen);

			istatus = (short) mProtocol.common_transfer(pt, TxBuf, txlen[0], RxBuf, rxlen);
			return istatus;
		}

		// 大于27字节时分块写入
		char[] temp = new char[28];
		char maxblock = 0x1B;

		char fileBlockNum = (char) (Writelen / maxblock);
		if (Writelen % maxblock != 0)
			fileBlockNum++;

		istatus = 0;
		for (int i = 0; i < fileBlockNum; i++) {
			if (i != (fileBlockNum - 1)) {
				for (int j = 0; j < maxblock; j++) {
					temp[j] = writebuf[i * maxblock + j];
				}
				istatus = fw_write_4442(pt, (char) (addr + i * maxblock), temp, maxblock);
			} else {
				for (int j = 0; j < (Writelen - i * maxblock); j++) {
					temp[j] = writebuf[i * maxblock + j];
				}
				istatus = fw_write_4442(pt, (char) (addr + i * maxblock), temp, (Writelen - i * maxblock));
			}
			if (istatus != 0)
				return istatus;
		}
		return istatus;
	}
	
	/*
	 *************************************************************
	 * 函数名称 : fw_authentikey_4442 
	 * 功能介绍 : 密码验证
	 * 输入参数 : pt:端口类型
	 *			 addr:数据地址
	 *			 len:数据长度
	 *			 stylebuf:密码数据
	 *
	 *								 
	 * 输出参数 : 
	 *
	 * 返 回 值 : 成功:0 失败:错误码
	 *************************************************************
	 */
	public short fw_authentikey_4442(int pt, char addr, int len, char[] stylebuf) {
		char[] sendCmd = new char[128];
		char[] sendBuf = new char[128];
		char[] TxBuf = new char[1024];
		char[] RxBuf = new char[1024];
		int[] txlen = new int[2];
		int[] rxlen = new int[2];
		short istatus;

		if (mCurPortType == PT_SERIAL)
			return umf_javacall.fw_authentikey_4442(pt, (short) addr, len, stylebuf);

		sendBuf[0] = (char) 0x75;
		sendBuf[1] = (char) 0x00;
		sendBuf[2] = (char) 0x03;
		for (short i = 0; i < 3; i++) {
			sendBuf[3 + i] = (char) stylebuf[i];
			sendCmd[0 + i] = (char) stylebuf[i];
		}
		
		mProtocol.genSendBuf((char) 0xb2, sendCmd, 3, (char) 0x70, sendBuf, 6, TxBuf, txlen);

		istatus = (short) mProtocol.common_transfer(pt, TxBuf, txlen[0], RxBuf, rxlen);

		return istatus;
	}
	
	/*
	 *************************************************************
	 * 函数名称 : fw_changkey_4442 
	 * 功能介绍 : 修改密码
	 * 输入参数 : pt:端口类型
	 *			 addr:数据地址
	 *			 len:数据长度
	 *			 newstylevalue:新密码数据
	 *
	 *								 
	 * 输出参数 : 
	 *
	 * 返 回 值 : 成功:0 失败:错误码
	 *************************************************************
	 */
	public short fw_changkey_4442(int pt, char addr, int len, char[] newstylevalue) {
		char[] sendCmd = new char[128];
		char[] sendBuf = new char[128];
		char[] TxBuf = new char[1024];
		char[] RxBuf = new char[1024];
		int[] txlen = new int[2];
		int[] rxlen = new int[2];
		short istatus;

		if (mCurPortType == PT_SERIAL)
			return umf_javacall.fw_changkey_4442(pt, (short) addr, len, newstylevalue);

		sendBuf[0] = (char) 0x76;
		sendBuf[1] = (char) 0x00;
		sendBuf[2] = (char) 0x03;
		for (short i = 0; i < 3; i++) {
			sendBuf[3 + i] = newstylevalue[i];
			sendCmd[0 + i] = newstylevalue[i];
		}
		
		mProtocol.genSendBuf((char) 0xb4, sendCmd, 3, (char) 0x70, sendBuf, 6, TxBuf, txlen);
		
		istatus = (short) mProtocol.common_transfer(pt, TxBuf, txlen[0], RxBuf, rxlen);

		return istatus;
	}
	
	/*
	 *************************************************************
	 * 函数名称 : fw_cntReadError_4442 
	 * 功能介绍 : 验证错误计数
	 * 输入参数 : pt:端口类型
	 *
	 *								     
	 * 输出参数 : outbuf:错误计数
	 * 返 回 值 : 成功:0 失败:错误码
	 *************************************************************
	 */
	public short fw_cntReadError_4442(int pt, char[] outbuf) {
		
		char[] sendCmd = new char[128];
		char[] sendBuf = new char[128];
		char[] TxBuf = new char[1024];
		char[] RxBuf = new char[1024];
		int[] txlen = new int[2];
		int[] rxlen = new int[2];
		short istatus;

		if (mCurPortType == PT_SERIAL)
			return umf_javacall.fw_cntReadError_4442(pt, outbuf);

		sendBuf[0] = (char) 0x77;
		sendBuf[1] = (char) 0x00;
		sendBuf[2] = (char) 0x00;
		
		mProtocol.genSendBuf((char) 0xb3, sendCmd, 0, (char) 0x70, sendBuf, 3, TxBuf, txlen);
								   
		istatus = (short) mProtocol.common_transfer(pt, TxBuf, txlen[0], RxBuf, rxlen);
		if (istatus == 0)
			outbuf[0] = (char) RxBuf[0];

		return istatus;
	}
	
	/*
	 *************************************************************
	 * 函数名称 : fw_read_4428 
	 * 功能介绍 : 读4428卡
	 * 输入参数 : pt:端口类型
	 *			 addr:数据地址
	 *			 len:读的长度
	 *			 
	 * 输出参数 : outaddr:读出数据
	 * 返 回 值 : 成功:0 失败:错误码
	 *************************************************************
	 */
	public short fw_read_4428(int pt, char addr, char[] outaddr, int len) {
		char[] sendCmd = new char[128];
		char[] sendBuf = new char[128];

		char[] TxBuf = new char[1024];
		char[] RxBuf = new char[1024];
		int[] txlen = new int[2];
		int[] rxlen = new int[2];
		short istatus;

		// 端口类型为1时直接调用 umf_javacall
		if (mCurPortType == PT_SERIAL)
			return umf_javacall.fw_read_4428(pt, (short) addr, outaddr, len);

		// 单次读取
		if (len <= 0x1B) {
			sendCmd[0] = (char) addr;
			sendCmd[1] = (char) 0x00;
			sendCmd[2] = (char) len;

			sendBuf[0] = (char) 0x71;
			sendBuf[1] = (char) addr;
			sendBuf[2] = (char) len;

			mProtocol.genSendBuf((char) 0xb0, sendCmd, 3, (char) 0x70, sendBuf, 3, TxBuf, txlen);

			istatus = (short) mProtocol.common_transfer(pt, TxBuf, txlen[0], RxBuf, rxlen);
			if (istatus == 0) {
				for (short i = 0; i < len; i++)
					outaddr[i] = RxBuf[i];
			}

			return istatus;
		}

		// 大于27字节时分块读取
		char[] temp = new char[len + 1];
		char[] temp1 = new char[28];
		char maxblock = 0x1B;
		char fileBlockNum = (char) (len / maxblock);
		if (len % maxblock != 0) {
			fileBlockNum++;
		}
		istatus = 0;
		for (int i = 0; i < fileBlockNum; i++) {
			if (i != (fileBlockNum - 1)) {
				istatus = fw_read_4428(pt, (char) (addr + i * maxblock), temp1, maxblock);
				if (istatus == 0) {
					for (int j = 0; j < maxblock; j++) {
						temp[i * maxblock + j] = temp1[j];
					}
				}
			} else {
				istatus = fw_read_4428(pt, (char) (addr + i * maxblock), temp1, len - i * maxblock);
				if (istatus == 0) {
					for (int j = 0; j < len - i * maxblock; j++) {
						temp[i * maxblock + j] = temp1[j];
					}
				}
			}
			if (istatus != 0)
				return istatus;
		}
		for (int i = 0; i < len; i++)
			outaddr[i] = temp[i];

		return istatus;
	}
	
	/*
	 *************************************************************
	 * 函数名称 : fw_write_4428 
	 * 功能介绍 : 写4428卡
	 * 输入参数 : pt:端口类型
	 *			 addr:数据地址
	 *			 Writelen:写长度
	 *			 writebuf:写数据
	 *
	 *								 
	 * 输出参数 : 
	 *
	 * 返 回 值 : 成功:0 失败:错误码
	 *************************************************************
	 */
	public short fw_write_4428(int pt, char addr, char[] writebuf, int Writelen) {
		char[] sendCmd = new char[128];
		char[] sendBuf = new char[128];

		char[] TxBuf = new char[1024];
		char[] RxBuf = new char[1024];
		int[] txlen = new int[2];
		int[] rxlen = new int[2];
		short istatus;

		if (mCurPortType == PT_SERIAL)
			return umf_javacall.fw_write_4428(pt, (short) addr, writebuf, Writelen);

		if (Writelen <= 0x1B) {
			sendCmd[0] = (char) addr;
			sendCmd[1] = (char) 0x00;
			sendCmd[2] = (char) Writelen;

			sendBuf[0] = (char) 0x72;
			sendBuf[1] = (char) addr;
			sendBuf[2] = (char) Writelen;
			for (short i = 0; i < Writelen; i++) {
				sendBuf[3 + i] = writebuf[i];
				sendCmd[3 + i] = writebuf[i];
			}

			mProtocol.genSendBuf((char) 0xb1, sendCmd, Writelen + 3, (char) 0x70, sendBuf, Writelen + 3, TxBuf, txlen);

			istatus = (short) mProtocol.common_transfer(pt, TxBuf, txlen[0], RxBuf, rxlen);
			return istatus;
		}

		// 大于27字节时分块写入
		char[] temp = new char[28];
		char maxblock = 0x1B;

		char fileBlockNum = (char) (Writelen / maxblock);
		if (Writelen % maxblock != 0)
			fileBlockNum++;

		istatus = 0;
		for (int i = 0; i < fileBlockNum; i++) {
			if (i != (fileBlockNum - 1)) {
				for (int j = 0; j < maxblock; j++) {
					temp[j] = writebuf[i * maxblock + j];
				}
				istatus = fw_write_4428(pt, (char) (addr + i * maxblock), temp, maxblock);
			} else {
				for (int j = 0; j < (Writelen - i * maxblock); j++) {
					temp[j] = writebuf[i * maxblock + j];
				}
				istatus = fw_write_4428(pt, (char) (addr + i * maxblock), temp, (Writelen - i * maxblock));
			}
			if (istatus != 0)
				return istatus;
		}
		return istatus;
	}
	
	
	/*
	 *************************************************************
	 * 函数名称 : fw_authentikey_4428 
	 * 功能介绍 : 密码验证
	 * 输入参数 : pt:端口类型
	 *			 stylebuf:密码数据
	 *
	 *								 
	 * 输出参数 : 
	 *
	 * 返 回 值 : 成功:0 失败:错误码
	 *************************************************************
	 */
	public short fw_authentikey_4428(int pt, char[] stylebuf) {
		char[] sendCmd = new char[128];
		char[] sendBuf = new char[128];

		char[] TxBuf = new char[1024];
		char[] RxBuf = new char[1024];
		int[] txlen = new int[2];
		int[] rxlen = new int[2];
		short istatus;

		if (mCurPortType == PT_SERIAL) 
			return umf_javacall.fw_authentikey_4428(pt, stylebuf);

		sendBuf[0] = (char) 0x75;
		sendBuf[1] = (char) 0x00;
		sendBuf[2] = (char) 0x03;

		for (short i = 0; i < 3; i++) {
			sendBuf[3 + i] = stylebuf[i];
			sendCmd[0 + i] = stylebuf[i];
		}

		mProtocol.genSendBuf((char) 0xb2, sendCmd, 3, (char) 0x70, sendBuf, 6, TxBuf, txlen);

		istatus = (short) mProtocol.common_transfer(pt, TxBuf, txlen[0], RxBuf, rxlen);

		return istatus;
	}
	
	/*
	 *************************************************************
	 * 函数名称 : fw_changkey_4428 
	 * 功能介绍 : 修改密码
	 * 输入参数 : pt:端口类型
	 *			 newstylevalue:新密码数据
	 *
	 *								 
	 * 输出参数 : 
	 *
	 * 返 回 值 : 成功:0 失败:错误码
	 *************************************************************
	 */
	public short fw_changkey_4428(int pt, char[] newstylevalue) {
		char[] sendCmd = new char[128];
		char[] sendBuf = new char[128];
		char[] TxBuf = new char[1024];
		char[] RxBuf = new char[1024];
		int[] txlen = new int[2];
		int[] rxlen = new int[2];
		short istatus;

		if (mCurPortType == PT_SERIAL)
			return umf_javacall.fw_changkey_4428(pt, newstylevalue);

		sendBuf[0] = (char) 0x76;
		sendBuf[1] = (char) 0x00;
		sendBuf[2] = (char) 0x03;
		for (short i = 0; i < 3; i++) {
			sendBuf[3 + i] = newstylevalue[i];
			sendCmd[0 + i] = newstylevalue[i];
		}

		mProtocol.genSendBuf((char) 0xb4, sendCmd, 3, (char) 0x70, sendBuf,
									   6, TxBuf, txlen);

		istatus = (short) mProtocol.common_transfer(pt, TxBuf, txlen[0], RxBuf, rxlen);

		return istatus;
	}
	
	/*
	 *************************************************************
	 * 函数名称 : fw_cntReadError_4428 
	 * 功能介绍 : 验证错误计数
	 * 输入参数 : pt:端口类型
	 *
	 *								     
	 * 输出参数 : outbuf:错误计数
	 * 返 回 值 : 成功:0 失败:错误码
	 *************************************************************
	 */
	public short fw_cntReadError_4428(int pt, char[] outbuf) {
		char[] sendCmd = new char[128];
		char[] sendBuf = new char[128];
		char[] TxBuf = new char[1024];
		char[] RxBuf = new char[1024];
		int[] txlen = new int[2];
		int[] rxlen = new int[2];
		short istatus;

		if (mCurPortType == PT_SERIAL)
			return umf_javacall.fw_cntReadError_4428(pt, outbuf);

		sendBuf[0] = (char) 0x77;
		sendBuf[1] = (char) 0x00;
		sendBuf[2] = (char) 0x00;

		
		mProtocol.genSendBuf((char) 0xb3, sendCmd, 0, (char) 0x70, sendBuf, 3, TxBuf, txlen);
									 
		istatus = (short) mProtocol.common_transfer(pt, TxBuf, txlen[0], RxBuf, rxlen);
		if (istatus == 0)
			outbuf[0] = (char) RxBuf[0];


		return istatus;
	}
	
	/*
	 *************************************************************
	 * 函数名称 : Fill_FlagTXi
	 * 功能介绍 : 根据格式字节设置TAi~TDi存在标志
	 * 输入参数 : b:T0或TDi字节
	 *								 
	 * 输出参数 : fTAi, fTBi, fTCi, fTDi
	 *
	 * 返 回 值 : 无
	 *************************************************************
	 */
	public void Fill_FlagTXi(char b) {
		if((b & 0x10) != 0) 
			fTAi = 0x01;
		else 
			fTAi = 0x00;

		if((b & 0x20) != 0) 
			fTBi = 0x01;
		else 
			fTBi = 0x00;

		if((b & 0x40) != 0) 
			fTCi = 0x01;
		else 
			fTCi = 0x00;

		if((b & 0x80) != 0) 
			fTDi = 0x01;
		else 	
			fTDi = 0x00;
	}
	

	// 解析ATR, 返回最后一个TDi中的协议类型
	public char Get_ProtocolType_FromATR(char[] atr, int len) {
		short TXi_cnt, T0_pos;
		char protocol =  0x00;

		if (len > atr.length)
			len = atr.length;
		if (len < 2) 
			return 0x00;
		
		Fill_FlagTXi(atr[1]);
		TXi_cnt = (short) (fTAi + fTBi + fTCi + fTDi);
		T0_pos = (short) (TXi_cnt + 2);

		short i = 0;
		while (i < TXi_cnt) {
			if((fTDi != 0x00) && (i == (TXi_cnt - 0x01))) {
				if (T0_pos - 0x01 >= len)
					break;
				Fill_FlagTXi(atr[T0_pos - 0x01]);
				TXi_cnt = (short) (fTAi + fTBi + fTCi + fTDi);
				protocol = (char) (atr[T0_pos - 0x01] & 0x0F);
				T0_pos += TXi_cnt;
				i = 0x00;
				continue;
			}
			i++;
		}
		
		return protocol;
	}
	
	/*
	 *************************************************************
	 * 函数名称 : fw_cpureset
	 * 功能介绍 : 复位CPU卡
	 * 输入参数 : pt:端口类型
	 *								 
	 * 输出参数 : atr:
	 *			 atrlen:
	 *
	 * 返 回 值 : 成功:0 失败:错误码
	 *************************************************************
	 */
	public short fw_cpureset(int pt, byte[] atrlen, byte[] atr) {
		char[] sendCmd = new char[128];
		char[] sendBuf = new char[128];
		char[] TxBuf = new char[1024];
		char[] RxBuf = new char[1024];
		int[] txlen = new int[2];
		int[] rxlen = new int[2];
		short istatus;

		if (mCurPortType == PT_SERIAL)
			return umf_javacall.fw_cpureset(pt, atrlen, atr);

					 
		mProtocol.genSendBuf((char) 0xb3, sendCmd, 0, (char) 0x7e, sendBuf, 0, TxBuf, txlen);

		istatus = (short) mProtocol.common_transfer(pt, TxBuf, txlen[0], RxBuf, rxlen);

		if (istatus == 0) {
			atrlen[0] = (byte) fitLength(rxlen[0] - 1, Math.min(atr.length, sendBuf.length), RxBuf.length - 1);

			for (short i = 0; i < atrlen[0]; i++) {
				atr[i] = (byte) RxBuf[i + 1];
				sendBuf[i] = RxBuf[i + 1];
			}
			gl_protocol_type = Get_ProtocolType_FromATR(sendBuf, atrlen[0]);
			ApduFlag = 0x40;
		}

		return istatus;
	}
	
	/*
	 *************************************************************
	 * 函数名称 : fw_setcpu
	 * 功能介绍 : APDU卡上电或下电
	 * 输入参数 : pt:端口类型
	 *			 type:上电或下电类型
	 * 输出参数 : 无
	 *
	 * 返 回 值 : 成功:0x00 失败:错误码
	 *************************************************************
	 */
	public short fw_setcpu(int pt, byte type) {
		char[] sendCmd = new char[128];
		char[] sendBuf = new char[128];
		char[] TxBuf = new char[1024];
		char[] RxBuf = new char[1024];
		int[] txlen = new int[2];
		int[] rxlen = new int[2];
		short istatus;

		if (mCurPortType == PT_SERIAL) 
			return umf_javacall.fw_setcpu(pt, type);

		sendBuf[0] = (char) type;
		
		mProtocol.genSendBuf((char) 0xb3, sendCmd, 0, (char) 0x83, sendBuf, 1, TxBuf, txlen);
		
		istatus = (short) mProtocol.common_transfer(pt, TxBuf, txlen[0], RxBuf, rxlen);

		return istatus;
	}
	
	/*
	 *************************************************************
	 * 函数名称 : fw_cpuapdu
	 * 功能介绍 : 发送APDU指令
	 * 输入参数 : pt:端口类型
	 *			 sendlen:
	 *			 sendbuf:
	 *
	 * 输出参数 : recvlen:
	 *			 recvbuf:
	 *
	 * 返 回 值 : 成功:0 失败:错误码
	 *************************************************************
	 */
	
	public short fw_cpuapdu(int pt,byte sendlen,byte[] sendbuf, byte[] recvlen ,byte[] recvbuf) {	
		char[] sendCmd = new char[128];
		char[] sendBuf = new char[128];
		char[] TxBuf = new char[1024];
		char[] RxBuf = new char[1024];
		char[] temp = new char[1024];
		int[] txlen = new int[2];
		int[] rxlen = new int[2];
		short istatus;
		int len;

		if (mCurPortType == PT_SERIAL)
			return umf_javacall.fw_cpuapdu(pt, sendlen, sendbuf, recvlen, recvbuf);

		if (gl_protocol_type == 0) {
			sendBuf[0] = (char) sendlen;
			for (short i = 0; i < sendlen; i++)
				sendBuf[i + 1] = (char) sendbuf[i];
			len = sendlen + 1;
		} else {
			if (ApduFlag != 0x00) {
				ApduFlag = 0x00;
			} else {
				ApduFlag = 0x40;
			}
			sendBuf[0] = (char) (sendlen + 4);
			sendBuf[1] = 0x00;
			sendBuf[2] = (char) ApduFlag;
			sendBuf[3] = (char) sendlen;
			for (short i = 0; i < sendlen; i++)
				sendBuf[i + 4] = (char) sendbuf[i];
			for (short i = 0; i < (sendlen + 3); i++)
				temp[i] = sendBuf[i + 1];
			sendBuf[sendlen + 4] = (char) pl_javacall.genXor(temp, (sendlen + 3));

			len = sendlen + 5;
		}
		
		mProtocol.genSendBuf((char) 0xb3, sendCmd, 0, (char) 0x7d, sendBuf,
									   len, TxBuf, txlen);
		
		istatus = (short) (mProtocol.common_transfer(pt, TxBuf, txlen[0], RxBuf, rxlen));
		if (istatus == 0) {
			if (gl_protocol_type == 0) {
				recvlen[0] = (byte) fitLength(rxlen[0] - 1, recvbuf.length, RxBuf.length - 1);
				for (short i = 0; i < recvlen[0]; i++)
					recvbuf[i] = (byte) RxBuf[i + 1];
			} else {
				recvlen[0] = (byte) fitLength(rxlen[0] - 5, recvbuf.length, RxBuf.length - 4);
				for (short i = 0; i < recvlen[0]; i++)
					recvbuf[i] = (byte) RxBuf[i + 4];
			}
		}

		return istatus;
	}
	
	/*
	 *************************************************************
	 * 函数名称 : fw_setcpupara
	 * 功能介绍 : CPU卡参数设置
	 * 输入参数 : pt:端口类型
	 *			 para1:
	 *			 para2:
	 *			 para3:
	 * 输出参数 : 无
	 *
	 * 返 回 值 : 成功:0x00 失败:错误码
	 *************************************************************
	 */
	public short fw_setcpupara(int pt,byte para1, byte para2, byte para3) {	
		if (mCurPortType == PT_SERIAL)
			return umf_javacall.fw_setcpupara(pt, para1, para2, para3);
		return ErrorCode.ERR_NO_FUNC;
	}
	
	/*
	 *************************************************************
	 * 函数名称 : fw_config_card
	 * 功能介绍 : 15693卡参数配置
	 * 输入参数 : pt:端口类型
	 *			 Afi:
	 *
	 * 输出参数 : 无
	 *
	 * 返 回 值 : 成功:0x00 失败:错误码
	 *************************************************************
	 */
	public short fw_config_card(int pt,byte Afi) {
		if (mCurPortType == PT_SERIAL) 
			return umf_javacall.fw_config_card(pt, Afi);
		
		char[] sendCmd = new char[128];
		char[] sendBuf = new char[128];
		char[] TxBuf = new char[1024];
		char[] RxBuf = new char[1024];
		int[] txlen = new int[2];
		int[] rxlen = new int[2];
		
		sendBuf[0] = (char) Afi;
		mProtocol.genSendBuf((char) 0x60, sendCmd, 1, (char) 0x87, sendBuf, 1, TxBuf, txlen);
		
		return (short) mProtocol.common_transfer(pt, TxBuf, txlen[0], RxBuf, rxlen);
	}
	
	/*
	 *************************************************************
	 * 函数名称 : fw_inventory
	 * 功能介绍 : 15693卡寻卡
	 * 输入参数 : pt:端口类型
	 *		     state:
	 *			 first_block:
	 *			 nbr_block:
	 * 输出参数 : uidlen:
	 *			 uidbuf:
	 *
	 * 返 回 值 : 成功:0x00 失败:错误码
	 *************************************************************
	 */
	public short fw_inventory(int pt,byte state, byte first_block, byte nbr_block, byte[] uidlen, byte[] uidbuf) {
		if (mCurPortType == PT_SERIAL) 
			return umf_javacall.fw_inventory(pt, state, first_block, nbr_block,uidlen, uidbuf);

		char[] sendCmd = new char[128];
		char[] sendBuf = new char[128];
		char[] TxBuf = new char[1024];
		char[] RxBuf = new char[1024];
		int[] txlen = new int[2];
		int[] rxlen = new int[2];
		short istatus;
		sendBuf[0] = (char) state;
		sendBuf[1] = (char) first_block;
		sendBuf[2] = (char) nbr_block;

		mProtocol.genSendBuf((char) 0x60, sendCmd, 0, (char) 0x91, sendBuf, 3, TxBuf, txlen);
		
		istatus = (short) mProtocol.common_transfer(pt, TxBuf, txlen[0], RxBuf, rxlen);
		if (istatus == 0) {
			if (rxlen[0] > 1 || RxBuf[0] > 1) {
				uidlen[0] = (byte) fitLength(RxBuf[0] - 1, uidbuf.length, RxBuf.length - 2);
				for (short i = 0; i < uidlen[0]; i++)
					uidbuf[i] = (byte) RxBuf[i + 1 + 1];
			} else
				return 0x201;
		}

		return istatus;
	}
	
	/*
	 *************************************************************
	 * 函数名称 : fw_stay_quiet
	 * 功能介绍 : 15693卡静默
	 * 输入参数 : pt:端口类型
	 *		     flag:
	 *			 targetuid:
	 *
	 * 输出参数 : 无
	 *
	 * 返 回 值 : 成功:0x00 失败:错误码
	 *************************************************************
	 */
	public short fw_stay_quiet(int pt,byte flag, byte[] targetuid) {
		if (mCurPortType == PT_SERIAL)
			return umf_javacall.fw_stay_quiet(pt, flag, targetuid);

		char[] sendCmd = new char[128];
		char[] sendBuf = new char[128];
		char[] TxBuf = new char[1024];
		char[] RxBuf = new char[1024];
		int[] txlen = new int[2];
		int[] rxlen = new int[2];
		
		sendBuf[0] = (char) flag;
		for (short i = 0; i < 8; i++)
			sendBuf[1 + i] = (char) targetuid[i];
		
		mProtocol.genSendBuf((char) 0x20, sendCmd, 0, (char) 0x92, sendBuf, 9, TxBuf, txlen);
		
		return (short) mProtocol.common_transfer(pt, TxBuf, txlen[0], RxBuf, rxlen);
	}
	
	/*
	 *************************************************************
	 * 函数名称 : fw_select_uid
	 * 功能介绍 : 15693卡选卡
	 * 输入参数 : pt:端口类型
	 *		     flag:
	 *			 targetuid:
	 *
	 * 输出参数 : 无
	 *
	 * 返 回 值 : 成功:0x00 失败:错误码
	 *************************************************************
	 */
	private static int fitLength(int n, int destLen, int srcAvail) {
		return Math.max(0, Math.min(n, Math.min(destLen, srcAvail)));
	}

	public short fw_select_uid(int pt,byte flag, byte[] targetuid) {
		if (mCurPortType == PT_SERIAL)
			return umf_javacall.fw_select_uid(pt, flag, targetuid);
		
		char[] sendCmd = new char[128];
		char[] sendBuf = new char[128];
		char[] TxBuf = new char[1024];
		char[] RxBuf = new char[1024];
		int[] txlen = new int[2];
		int[] rxlen = new int[2];
		
		sendBuf[0] = (char) flag;
		for (short i = 0; i < 8; i++)
			sendBuf[1 + i] = (char) targetuid[i];
		
		mProtocol.genSendBuf((char) 0x20, sendCmd, 0, (char) 0x93, sendBuf, 9, TxBuf, txlen);
		
		return (short) mProtocol.common_transfer(pt, TxBuf, txlen[0], RxBuf, rxlen);
	}

public short fw_reset_to_ready(int nPort, byte bTagType, byte[] sUID){
	if(mCurPortType == PT_SERIAL)
	{
		return umf_javacall.fw_reset_to_ready(nPort, bTagType,sUID);
	}
	else
	{
		char sTmpCmdData[] = new char[128];
		char sTmpData[] = new char[128];
		char sSendBuf[] = new char[1024];
		char sRetRecdData[] = new char[1024];
		int sSendLen[] = new int[2];
		int nRevRecdLen[] = new int[2];
		sTmpData[0] = (char)bTagType;
		short i;
		for(i=0; i<8; i++){
		   sTmpData[i+1] = (char)sUID[i];
		}
		mProtocol.genSendBuf((char) 0x20, sTmpCmdData, 0, (char)0x94, sTmpData, 9, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}

public short fw_readblock(int nPort, byte bAddr, byte bNum, byte bKeyType, 
						  byte[] sPWD, byte[] bLen, byte[] sData){
	if(mCurPortType == PT_SERIAL)
	{
		return umf_javacall.fw_readblock(nPort, bAddr, bNum, bKeyType, sPWD, bLen, sData);
	}
	else
	{
			char sTmpCmdData[] = new char[128];
			char sTmpData[] = new char[128];
			char sSendBuf[] = new char[1024];
			char sRetRecdData[] = new char[1024];
			int sSendLen[] = new int[2];
			int nRevRecdLen[] = new int[2];
			sTmpData[0] = (char)bAddr;
			sTmpData[1] = (char)bNum;
			sTmpData[2] = (char)bKeyType;
			short i;
			for(i=0; i<8; i++){
				sTmpData[i+3] = (char)sPWD[i];
			}
			mProtocol.genSendBuf((char) 0x20, sTmpCmdData, 0, (char)0x95, sTmpData, 11, sSendBuf, sSendLen);
			short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
			if(s == 0){
				// A reply of any length other than 5 units is rejected with ERR_NO_USERDATA before
				// bLen or sData are touched.
				if(nRevRecdLen[0] != 5)
					return ErrorCode.ERR_NO_USERDATA;
				bLen[0] = (byte)sRetRecdData[0];
				for(i=0; i<bLen[0]; i++)
					sData[i] = (byte)sRetRecdData[i+1];
				return s;
			}
			else{
				return s;
			}
		}
	}


public short fw_writeblock(int nPort, byte bKeyType, byte bAddr, byte bNum, byte[] sPWD,
		                   byte bLen, byte[] sData){
	if(mCurPortType == PT_SERIAL)
	{
		return umf_javacall.fw_writeblock(nPort, bKeyType, bAddr, bNum, sPWD, bLen, sData);
	}
	else
	{
			/****************************************************************/
			/*                                                              */
			/*   ISO15693 Write Blocks Command                              */
			/*                                                                                                                      */
			/*   Parameters :                                               */
			/*       bKeyType [IN]  Key type                                */
			/*       bAddr [IN]  First block address                        */
			/*       bNum  [IN]  Block Number to be written                 */
			/*       sPWD [IN]  Password or Tag UID                         */
			/*       bLen  [IN]  Data length                                */
			/*       sData[IN]   the data                                   */
			/*                                                              */
			/*   Return :                                   SUCCE/FAIL      */
		 /****************************************************************/
		char sTmpCmdData[] = new char[128];
		char sTmpData[] = new char[128];
		char sSendBuf[] = new char[1024];
		char sRetRecdData[] = new char[1024];
		byte sTmpData2[] = new byte[5];
		int sSendLen[] = new int[2];
		int nRevRecdLen[] = new int[2];
		short s = 0;
		// Block counts outside 1..6 are refused with ERR_NO_USERDATA before anything is sent.
		if(bNum < 1 || bNum > 6){
			return ErrorCode.ERR_NO_USERDATA;
		}
		else{
			if(bNum!=1)
			{
				short i, j;
				for(i=0; i<bNum; i++){
					for(j=0; j<4; j++)
						sTmpData2[j] = sData[i*4+j];
					s = fw_writeblock(nPort, bKeyType, (byte)(bAddr+i), (byte)1, sPWD, (byte)4, sTmpData2);
					if(s!=0)return s;
				}
				return s;
			}
			else{
				sTmpData[0] = (char)bKeyType;
				sTmpData[1] = (char)bAddr;
				sTmpData[2] = (char)bNum;
				short i;
				for(i=0; i<bLen; i++){
					sTmpData[i+3] = (char)sData[i];
				}
				for(i=0; i<8; i++){
				   sTmpData[bLen + 3 + i] = (char)sPWD[i];
				}
				mProtocol.genSendBuf((char) 0x20, sTmpCmdData, 0, (char)0x96, sTmpData, 15, sSendBuf, sSendLen);
				s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
				return s;
			}
		}
	}
}

public short fw_lock_block(int nPort, byte bKeyType, byte bAddr, byte[] sPWD){
	if(mCurPortType == PT_SERIAL)
	{
		return umf_javacall.fw_lock_block(nPort, bKeyType, bAddr, sPWD);
	}
	else
	{
	/****************************************************************/
	/*   ISO15693 Lock Block Command                                */
	/*                                                              */
	/*   Parameters :                                               */
	/*       bKeyType [IN]  Key type                                */
	/*       bAddr [IN]  block address                              */
	/*       sPWD [IN]  Password or Tag UID                         */
	/*                                                              */
	/*                                                  SUCCE/FAIL  */
	/****************************************************************/	
		char sTmpCmdData[] = new char[128];
		char sTmpData[] = new char[128];
		char sSendBuf[] = new char[1024];
		char sRetRecdData[] = new char[1024];
		int sSendLen[] = new int[2];
		int nRevRecdLen[] = new int[2];
		sTmpData[0] = (char)bKeyType;
		sTmpData[1] = (char)bAddr;
		short i;
		for(i=0; i<8; i++){
		   sTmpData[i+2] = (char)sPWD[i];
		}
		mProtocol.genSendBuf((char) 0x20, sTmpCmdData, 0, (char)0x97, sTmpData, 10, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
		}
	}


public short fw_write_afi(int nPort, byte bKeyType, byte bAfi, byte[] sPWD){
	if(mCurPortType == PT_SERIAL)
	{
		return umf_javacall.fw_write_afi(nPort, bKeyType, bAfi, sPWD);
	}
	else
	{
	/****************************************************************/
	/*   Write AFI                                                  */
	/*                                                              */
	/*   Parameters :                                               */
	/*       bKeyType [IN]  Key type                                */
	/*       bAfi  [IN]  the value of AFI ( 0~ff)                   */
	/*       sPWD [IN]  Password or Tag UID                         */        
	/*                                                              */
	/*                                              SUCCE/FAIL      */
	/****************************************************************/
		char sTmpCmdData[] = new char[128];
		char sTmpData[] = new char[128];
		char sSendBuf[] = new char[1024];
		char sRetRecdData[] = new char[1024];
		int sSendLen[] = new int[2];
		int nRevRecdLen[] = new int[2];
		sTmpData[0] = (char)bKeyType;
		sTmpData[1] = (char)bAfi;
		short i;
		for(i=0; i<8; i++){
		   sTmpData[i+2] = (char)sPWD[i];
		}
		mProtocol.genSendBuf((char) 0x20, sTmpCmdData, 0, (char)0x98, sTmpData, 10, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}


public short fw_lock_afi(int nPort, byte bKeyType, byte bAfi, byte[] sPWD){
	if(mCurPortType == PT_SERIAL)
	{
		return umf_javacall.fw_lock_afi(nPort, bKeyType, bAfi, sPWD);
	}
	else
	{
	/****************************************************************/
	/*   Lock AFI                                                   */
	/*                                                              */
	/*   Parameters :                                               */
	/*       bKeyType [IN]  Key type                                */
	/*       bAfi  [IN]  the value of AFI ( 0~ff)                   */
	/*       sPWD [IN]  Password or Tag UID                         */
	/*                                                              */
	/*                                              SUCCE/FAIL      */
	/****************************************************************/
		char sTmpCmdData[] = new char[128];
		char sTmpData[] = new char[128];
		char sSendBuf[] = new char[1024];
		char sRetRecdData[] = new char[1024];
		int sSendLen[] = new int[2];
		int nRevRecdLen[] = new int[2];
		sTmpData[0] = 0x0E;
		sTmpData[1] = (char)bKeyType;
		short i;
		for(i=0; i<8; i++){
		   sTmpData[i+2] = (char)sPWD[i];
		}
		mProtocol.genSendBuf((char) 0x20, sTmpCmdData, 0, (char)0x99, sTmpData, 10, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}



public short fw_write_dsfid(int nPort, byte bKeyType, byte bDsfid, byte[] sPWD){
	if(mCurPortType == PT_SERIAL)
	{
		return umf_javacall.fw_write_dsfid(nPort, bKeyType, bDsfid, sPWD);
	}
	else
	{
	/****************************************************************/
	/*   Write DSFID                                                */
	/*                                                              */
	/*   Parameters :                                               */
	/*       bKeyType [IN]  Key type                                */
	/*       bDsfid [IN] the value of DSFID ( 0~ff)                 */
	/*       sPWD [IN]  Password or Tag UID                         */
	/*                                                              */
	/*                                              SUCCE/FAIL      */
	/****************************************************************/
		char sTmpCmdData[] = new char[128];
		char sTmpData[] = new char[128];
		char sSendBuf[] = new char[1024];
		char sRetRecdData[] = new char[1024];
		int sSendLen[] = new int[2];
		int nRevRecdLen[] = new int[2];
		sTmpData[0] = (char)bKeyType;
		sTmpData[1] = (char)bDsfid;
		short i;
		for(i=0; i<8; i++){
		   sTmpData[i+2] = (char)sPWD[i];
		}
		mProtocol.genSendBuf((char) 0x20, sTmpCmdData, 0, (char)0x9a, sTmpData, 10, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}


public short fw_lock_dsfid(int nPort, byte bKeyType, byte bDsfid, byte[] sPWD){
	if(mCurPortType == PT_SERIAL)
	{
		return umf_javacall.fw_lock_dsfid(nPort, bKeyType, bDsfid, sPWD);
	}
	else
	{
	/****************************************************************/
	/*   Lock DSFID                                                 */
	/*                                                              */
	/*   Parameters :                                               */
	/*       bKeyType [IN]  Key type                                */
	/*       sPWD [IN]  Password or Tag UID                         */
	/*                                                              */
	/*                                              SUCCE/FAIL      */
	/****************************************************************/
		char sTmpCmdData[] = new char[128];
		char sTmpData[] = new char[128];
		char sSendBuf[] = new char[1024];
		char sRetRecdData[] = new char[1024];
		int sSendLen[] = new int[2];
		int nRevRecdLen[] = new int[2];
		sTmpData[0] = (char)bKeyType;
		sTmpData[1] = (char)bDsfid;
		short i;
		for(i=0; i<8; i++){
		   sTmpData[i+2] = (char)sPWD[i];
		}
		mProtocol.genSendBuf((char) 0x20, sTmpCmdData, 0, (char)0x9b, sTmpData, 10, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}

public short fw_get_systeminfo(int nPort, byte bKeyType, byte[] sPWD, byte[] bLen, byte[] sData){
	if(mCurPortType == PT_SERIAL)
	{
		return umf_javacall.fw_get_systeminfo(nPort, bKeyType, sPWD, bLen, sData);
	}
	else
	{
	/********************************************************************/
	/*  Get SystemInfo                                                  */
	/*                                                                  */
	/*  Parameters:                                                     */
	/*       bKeyType [IN]   key type                                   */
	/*       sPWD [IN]  Password or Tag UID                             */
	/*                                                                  */
	/*  Return:                                                SUCCE/FAIL*/
	/********************************************************************/	
		char sTmpCmdData[] = new char[128];
		char sTmpData[] = new char[128];
		char sSendBuf[] = new char[1024];
		char sRetRecdData[] = new char[1024];
		int sSendLen[] = new int[2];
		int nRevRecdLen[] = new int[2];
		sTmpData[0] = (char)bKeyType;
		short i;
		for(i=0; i<8; i++){
		   sTmpData[i+1] = (char)sPWD[i];
		}
		mProtocol.genSendBuf((char) 0x20, sTmpCmdData, 0, (char)0x9c, sTmpData, 9, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		if(s == 0){
			bLen[0] = (byte)nRevRecdLen[0];
			for(i=0; i<bLen[0]; i++){
				sData[i] = (byte)sRetRecdData[i];
			}
			return s;
		}
		else
		{
			return s;
		}
	}
}

public short fw_get_securityinfo(int nPort, byte bKeyType, byte bAddr, byte bNum, byte[] sPWD, byte[] bLen, byte[] sData){
	if(mCurPortType == PT_SERIAL)
	{
		return umf_javacall.fw_get_securityinfo(nPort, bKeyType, bAddr, bNum, sPWD, bLen, sData);
	}
	else
	{
		char sTmpCmdData[] = new char[128];
		char sTmpData[] = new char[128];
		char sSendBuf[] = new char[1024];
		char sRetRecdData[] = new char[1024];
		int sSendLen[] = new int[2];
		int nRevRecdLen[] = new int[2];
		sTmpData[0] = (char)bKeyType;
		sTmpData[1] = (char)bAddr;
		sTmpData[2] = (char)bNum;
		short i;
		for(i=0; i<8; i++){
			sTmpData[i+3] = (char)sPWD[i];
		}
		mProtocol.genSendBuf((char) 0x20, sTmpCmdData, 0, (char)0x9d, sTmpData, 11, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		if(s == 0){
			bLen[0] = (byte)nRevRecdLen[0];
			for(i=0; i<bLen[0]; i++){
				sData[i] = (byte)sRetRecdData[i];
			}
			return s;
		}
		else{
			return s;
		}
	}
}

public short fw_set_password(int nPort, byte[] sPWD, byte bKeyType, byte[] sNewPWD){
	if(mCurPortType == PT_SERIAL)
	{
		return umf_javacall.fw_set_password(nPort, sPWD, bKeyType, sNewPWD);
	}
	else
	{
	/****************************************************************/
	/*   Set Password                                               */
	/*                                                              */
	/*   Parameters :                                               */
	/*       sPWD [IN]  Old password                                */
	/*       sNewPWD[IN] New password                               */
	/*       bKeyType[IN] KEY TYPE                                  */
	/*                                                              */
	/*   Return :                                    SUCCE/FAIL     */
	/****************************************************************/
		char sTmpCmdData[] = new char[128];
		char sTmpData[] = new char[128];
		char sSendBuf[] = new char[1024];
		char sRetRecdData[] = new char[1024];
		int sSendLen[] = new int[2];
		int nRevRecdLen[] = new int[2];
		short i;
		for(i=0; i<8; i++){
		   sTmpData[i] = (char)sPWD[i];
		}
		sTmpData[8] = (char)bKeyType;
		for(i=0; i<4; i++){
			sTmpData[i+9] = (char)sNewPWD[i];
		}
		mProtocol.genSendBuf((char) 0x20, sTmpCmdData, 0, (char)0x9e, sTmpData, 13, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}


public short fw_write_password(int nPort, byte[] sPWD, byte bKeyType, byte[] sNewPWD){
	if(mCurPortType == PT_SERIAL)
	{
		return umf_javacall.fw_write_password(nPort, sPWD, bKeyType, sNewPWD);
	}
	else
		{
	/****************************************************************/
	/*   Write Password                                             */
	/*                                                              */
	/*   Parameters :                                               */
	/*       sPWD [IN]  Old password                                */
	/*       sNewPWD[IN] New password                               */
	/*       bKeyType[IN] KEY TYPE                                  */
	/*                                                              */
	/*   Return :                                    SUCCE/FAIL     */
	/****************************************************************/
		char sTmpCmdData[] = new char[128];
		char sTmpData[] = new char[128];
		char sSendBuf[] = new char[1024];
		char sRetRecdData[] = new char[1024];
		int sSendLen[] = new int[2];
		int nRevRecdLen[] = new int[2];
		short i;
		for(i=0; i<8; i++){
		   sTmpData[i] = (char)sPWD[i];
		}
		sTmpData[8] = (char)bKeyType;
		for(i=0; i<4; i++){
		   sTmpData[i+9] = (char)sNewPWD[i];
		}
		mProtocol.genSendBuf((char) 0x20, sTmpCmdData, 0, (char)0x9f, sTmpData, 13, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}

public short fw_icode_64bitProtect(int nPort, byte sPWD[]){
	if(mCurPortType == PT_SERIAL)
	{
		return umf_javacall.fw_icode_64bitProtect(nPort, sPWD);
	}
	else
		{
	/****************************************************************/
	/*    Set ICODE 64-bit Password Protection Condition            */
	/*                                                              */
	/*    Parameters :                                              */
	/*       sPWD [IN]  Password or Tag UID                         */
	/*                                                              */
	/*    Return :                                                  */
	/*       SUCCE/FAIL                                             */
	/****************************************************************/
		char sTmpCmdData[] = new char[128];
		char sTmpData[] = new char[128];
		char sSendBuf[] = new char[1024];
		char sRetRecdData[] = new char[1024];
		int sSendLen[] = new int[2];
		int nRevRecdLen[] = new int[2];
		short i;
		for(i=0; i<8; i++){
		   sTmpData[i] = (char)sPWD[i];
		}
		mProtocol.genSendBuf((char) 0x20, sTmpCmdData, 0, (char)0xa0, sTmpData, 8, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}


public short fw_protect_page(int nPort, byte[] sPWD, byte bPass, byte bProt){
	if(mCurPortType == PT_SERIAL)
	{
		return umf_javacall.fw_protect_page(nPort, sPWD, bPass, bProt);
	}
	else
		{
	/****************************************************************/
	/*  Set Memory Block PASSWORD Protection Condition              */
	/*                                                              */
	/*  Parameters :                                                */                                             
	/*      sPWD [IN]  Old password                                 */
	/*      bPass [IN]  Protection Password number                  */
	/*      bProt [IN]  Protection Condition                        */
	/*                                                              */
	/*  Return :                                    SUCCE/FAIL      */
	/****************************************************************/
		char sTmpCmdData[] = new char[128];
		char sTmpData[] = new char[128];
		char sSendBuf[] = new char[1024];
		char sRetRecdData[] = new char[1024];
		int sSendLen[] = new int[2];
		int nRevRecdLen[] = new int[2];
		short i;
		for(i=0; i<8; i++){
		   sTmpData[i] = (char)sPWD[i];
		}
		sTmpData[8] = (char)bPass;
		sTmpData[9] = (char)bProt;
		mProtocol.genSendBuf((char) 0x20, sTmpCmdData, 0, (char)0xa1, sTmpData, 10, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}


public short fw_request_b(int nPort, byte bKeyType, byte bLen, byte bOffSet, byte[] sData){
	if(mCurPortType == PT_SERIAL)
	{
		return umf_javacall.fw_request_b(nPort, bKeyType, bLen, bOffSet, sData);
	}
	else
		{
	/****************************************************************/
	/*  command function of request ISO14443B tag                   */
	/*                                                              */
	/*  Parameters :                                                */                                             
	/*      nPort [IN] The port that the tag reader is connected to */
	/*      sData [OUT] RecData                                     */
	/*                                                              */                                          
	/*  Return SUCCE/FAIL                                           */
	/****************************************************************/        
		char sTmpCmdData[] = new char[128];
		char sTmpData[] = new char[128];
		char sSendBuf[] = new char[1024];
		char sRetRecdData[] = new char[1024];
		int sSendLen[] = new int[2];
		int nRevRecdLen[] = new int[2];
		sTmpData[0] = (char)bKeyType;
		sTmpData[1] = (char)bLen;
		sTmpData[2] = (char)bOffSet;
		mProtocol.genSendBuf((char) 0x20, sTmpCmdData, 0, (char)0x88, sTmpData, 3, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		if(s == 0){
			short i;
			for(i=0; i<nRevRecdLen[0]; i++){
				sData[i] = (byte)sRetRecdData[i];
			}
				return s;
		}
		else{
			 return s;
		}
	}
}


public short fw_attrib(int nPort, byte[] sData, byte bTR1){
	if(mCurPortType == PT_SERIAL)
	{
		return umf_javacall.fw_attrib(nPort, sData, bTR1);
	}
	else
		{
	/****************************************************************/
	/*  select the ISO14443B tag to be communicated                 */
	/*                                                              */
	/*  Parameters :                                                */                                             
	/*      nPort [IN] The port that the tag reader is connected to */
	/*      sData [IN] 4 bytes sent to the tag                      */
	/*      bTR1  [IN] byte sent after sData                        */
	/*                                                              */
	/*  Return : SUCCE/FAIL                                         */
	/****************************************************************/
		char sTmpCmdData[] = new char[128];
		char sTmpData[] = new char[128];
		char sSendBuf[] = new char[1024];
		char sRetRecdData[] = new char[1024];
		int sSendLen[] = new int[2];
		int nRevRecdLen[] = new int[2];
		short i;
		for(i=0; i<4; i++){
		   sTmpData[i] = (char)sData[i];
		}
		sTmpData[4] = (char)bTR1;
		mProtocol.genSendBuf((char) 0x20, sTmpCmdData, 0, (char)0x8a, sTmpData, 5, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}



public short fw_check_at(int nPort, byte bKeyFrom, byte[] sPWD){
	if(mCurPortType == PT_SERIAL)
	{
		return umf_javacall.fw_check_at(nPort, bKeyFrom, sPWD);
	}
	else
		{
	/****************************************************************/
	/*  Check PassWord                                              */
	/*  Parameters:                                                 */                                            
	/*      nPort [IN] The port that the tag reader is connected to */
	/*      bKeyFrom [IN]  The key to be used in authentication     */
	/*      sPWD [IN]  Password or Tag UID                          */
	/*                                                              */
	/*  Return SUCC/FAIL                                            */
	/****************************************************************/
		char sTmpCmdData[] = new char[128];
		char sTmpData[] = new char[128];
		char sSendBuf[] = new char[1024];
		char sRetRecdData[] = new char[1024];
		int sSendLen[] = new int[2];
		int nRevRecdLen[] = new int[2];
		sTmpData[0] = 0x06;
		sTmpData[1] = (char)bKeyFrom;
		short i;
		for(i=0; i<8; i++){
			sTmpData[i+2] = (char)sPWD[i];
		}
		mProtocol.genSendBuf((char) 0x20, sTmpCmdData, 0, (char)0x89, sTmpData, 10, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}


public short fw_read_at(int nPort, byte bKeyFrom, byte[] sPWD, byte recvData[]){
	if(mCurPortType == PT_SERIAL)
	{
		return umf_javacall.fw_read_at(nPort, bKeyFrom, sPWD, recvData);
	}
	else
		{
	/****************************************************************/
	/*  Read Data                                                   */
	/*  Parameters:                                                 */                                            
	/*      nPort [IN]     The port that the tag reader is connected to */
	/*      bKeyFrom [IN]  The key to be used in authentication     */
	/*      sPWD [IN]  Password or Tag UID                          */
	/*      recvData [OUT] 8 bytes of received data                 */
	/*                                                              */
	/*  Return SUCC/FAIL                                            */
	/****************************************************************/
		char sTmpCmdData[] = new char[128];
		char sTmpData[] = new char[128];
		char sSendBuf[] = new char[1024];
		char sRetRecdData[] = new char[1024];
		int sSendLen[] = new int[2];
		int nRevRecdLen[] = new int[2];
		sTmpData[0] = 0x04;
		sTmpData[1] = (char)bKeyFrom;
		short i;
		for(i=0; i<8; i++){
			sTmpData[i+2] = (char)sPWD[i];
		}
		mProtocol.genSendBuf((char) 0x20, sTmpCmdData, 0, (char)0x89, sTmpData, 10, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		if(s == 0){
			for(i=0; i<8; i++){
				recvData[i] = (byte)sRetRecdData[i+2];
			}
			return s;
		}
		else
		{
			return s;
		}
	}
}



public short fw_write_at(int nPort, byte bKeyFrom, byte[] sPWD){
	if(mCurPortType == PT_SERIAL)
	{
		return umf_javacall.fw_write_at(nPort, bKeyFrom, sPWD);
	}
	else
		{
	/****************************************************************/
	/*  Write Data                                                  */
	/*  Parameters:                                                 */                                            
	/*      nPort [IN]  The port that the tag reader is connected to */
	/*      bKeyFrom [IN]  The key to be used in authentication     */
	/*      sPWD [IN]  Password or Tag UID                          */
	/*                                                              */
	/*  Return SUCC/FAIL                                            */
	/****************************************************************/
		char sTmpCmdData[] = new char[128];
		char sTmpData[] = new char[128];
		char sSendBuf[] = new char[1024];
		char sRetRecdData[] = new char[1024];
		int sSendLen[] = new int[2];
		int nRevRecdLen[] = new int[2];
		sTmpData[0] = 0x03;
		sTmpData[1] = (char)bKeyFrom;
		short i;
		for(i=0; i<8; i++){
			sTmpData[i+2] = (char)sPWD[i];
		}
		mProtocol.genSendBuf((char) 0x20, sTmpCmdData, 0, (char)0x89, sTmpData, 10, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}


public short fw_changekey_at(int nPort, byte[] sPWD){
	if(mCurPortType == PT_SERIAL)
	{
		return umf_javacall.fw_changekey_at(nPort, sPWD);
	}
	else
		{
	/****************************************************************/
	/*  Change Blocks' Keys                                         */
	/*  Parameters                                                  */                                             
	/*      nPort [IN]  The port that the tag reader is connected to */
	/*      sPWD [IN]  Password or Tag UID                          */
	/*                                                              */
	/*  Return SUCC/FAIL                                            */
	/****************************************************************/
		char sTmpCmdData[] = new char[128];
		char sTmpData[] = new char[128];
		char sSendBuf[] = new char[1024];
		char sRetRecdData[] = new char[1024];
		int sSendLen[] = new int[2];
		int nRevRecdLen[] = new int[2];
		sTmpData[0] = 0x03;
		sTmpData[1] = 0x03;
		short i;
		for(i=0; i<8; i++){
			sTmpData[i+2] = (char)sPWD[i];
		}
		mProtocol.genSendBuf((char) 0x20, sTmpCmdData, 0, (char)0x89, sTmpData, 10, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}

public short fw_lock_at(int nPort, byte bKeyFrom, byte[] sPWD){
	if(mCurPortType == PT_SERIAL)
	{
		return umf_javacall.fw_lock_at(nPort, bKeyFrom, sPWD);
	}
	else
		{
	/****************************************************************/
	/*  Lock Blocks' Keys ,can't be changed                         */
	/*  Parameters                                                  */                                             
	/*      nPort [IN] The port that the tag reader is connected to */
	/*      bKeyFrom [IN]   The key to be used in authentication    */
	/*      sPWD [IN]  Password or Tag UID                          */
	/*                                                              */
	/*  Return SUCC/FAIL                                            */
	/****************************************************************/
		char sTmpCmdData[] = new char[128];
		char sTmpData[] = new char[128];
		char sSendBuf[] = new char[1024];
		char sRetRecdData[] = new char[1024];
		int sSendLen[] = new int[2];
		int nRevRecdLen[] = new int[2];
		sTmpData[0] = 0x02;
		sTmpData[1] = (char)bKeyFrom;
		short i;
		for(i=0; i<8; i++){
			sTmpData[i+2] = (char)sPWD[i];
		}
		mProtocol.genSendBuf((char) 0x20, sTmpCmdData, 0, (char)0x89, sTmpData, 10, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}

public short fw_CommandLink_at(int nPort, byte[] sSrcData, int nSrcLen, byte[] sRetData, int[] nRetLen)
{
	if(mCurPortType == PT_SERIAL)
	{
		return umf_javacall.fw_CommandLink_at(nPort, sSrcData, nSrcLen, sRetData, nRetLen);
	}
	else
		{
		/****************************************************************/
		/*  Execute Command                                             */                                             
		/*  Parameters                                                  */
		/*      nPort [IN]  The port that the tag reader is connected to*/
		/*      sSrcData [IN]  Source Data                              */
		/*      nSrcLen [IN] Length of  Source Data                     */
		/*      sRetData [Out] Received Data from Tag                   */
		/*      nRetLen [Out] Length of  Received Data                  */
		/*                                                              */                                           
		/*  Return SUCC/FAIL                                            */
		/****************************************************************/	
		char sTmpCmdData[] = new char[128];
		char sSrcBuf[] = new char[2048];
		char sSendBuf[] = new char[2048];
		char sRetRecdData[] = new char[2048];
		int sSendLen[] = new int[2];
		int nRevRecdLen[] = new int[2];
		short i;
		short s;
		for(i=0; i<nSrcLen; i++){
			sSrcBuf[i] = (char)sSrcData[i];
		}
		mProtocol.genSendBuf((char) 0x20, sTmpCmdData, 0, (char)0x89, sSrcBuf, nSrcLen, sSendBuf, sSendLen);
		s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		if(s == 0){
			nRetLen[0] = nRevRecdLen[0];
			for(i=0; i<(nRetLen[0] % 2048); i++){
				sRetData[i] = (byte)sRetRecdData[i];
			}
			return s;
		}
		else{
			return s;
		}
	}
}

public short fw_halt_at(int nPort, byte bKeyFrom, byte[] sPWD){
	if(mCurPortType == PT_SERIAL)
	{
		return umf_javacall.fw_halt_at(nPort, bKeyFrom, sPWD);
	}
	else
		{
	/****************************************************************/
	/*  Halt Tag                                                    */
	/*  Parameters:                                                 */                                             
	/*      nPort [IN] The port that the tag reader is connected to */
	/*      bKeyFrom [IN]  The key to be used in authentication     */
	/*      sPWD [IN]  Password or Tag UID                          */
	/*                                                              */
	/*  Return SUCC/FAIL                                            */
	/****************************************************************/
		char sTmpCmdData[] = new char[128];
		char sTmpData[] = new char[128];
		char sSendBuf[] = new char[1024];
		char sRetRecdData[] = new char[1024];
		int sSendLen[] = new int[2];
		int nRevRecdLen[] = new int[2];
		sTmpData[0] = '\n';
		sTmpData[1] = (char)bKeyFrom;
		short i;
		for(i=0; i<8; i++){
			sTmpData[i+2] = (char)sPWD[i];
		}
		mProtocol.genSendBuf((char) 0x20, sTmpCmdData, 0, (char)0x89, sTmpData, 10, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}

public short fw_count_at(int nPort, byte bKeyFrom, byte[] sPWD){
	if(mCurPortType == PT_SERIAL)
	{
		return umf_javacall.fw_count_at(nPort, bKeyFrom, sPWD);
	}
	else
		{
	/****************************************************************/
	/*  Counter　incremental                                        */
	/*  Parameters:                                                 */                                             
	/*      nPort [IN] The port that the tag reader is connected to */
	/*      bKeyFrom [IN]  The key to be used in authentication     */
	/*      sPWD [IN]  Password or Tag UID                          */
	/*                                                              */
	/*  Return SUCC/FAIL                                            */
	/****************************************************************/
		char sTmpCmdData[] = new char[128];
		char sTmpData[] = new char[128];
		char sSendBuf[] = new char[1024];
		char sRetRecdData[] = new char[1024];
		int sSendLen[] = new int[2];
		int nRevRecdLen[] = new int[2];
		sTmpData[0] = 0x0E;
		sTmpData[1] = (char)bKeyFrom;
		short i;
		for(i=0; i<8; i++){
			sTmpData[i+2] = (char)sPWD[i];
		}
		mProtocol.genSendBuf((char) 0x20, sTmpCmdData, 0, (char)0x89, sTmpData, 10, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}
}
