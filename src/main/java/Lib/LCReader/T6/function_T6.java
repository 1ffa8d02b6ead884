package Lib.LCReader.T6;

import FWPubLib.pl_javacall;

import Lib.General.Convert;

import android.content.Context;

import jcumf.umf_javacall;

/**
 * This class sends reader commands either straight through umf_javacall on the serial port type or
 * as frames built by genSendBuf and sent through protocol_T6. Each framed command fills parallel
 * head and data buffers.
 */
public class function_T6 {

    public static final int CRC_A=1;
    public static final int CRC_B=2;
    public static final char FDEL=0xf2;
    /**
     * GL_PCB and KeyType are static and not final, so a change made through one instance is seen
     * by all of them.
     */
    public static char GL_PCB=0x12;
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

    public static final char T_AES=0xaa;
    public static final char T_DES=0x0a;

    public static boolean bPICCKEY=true;
    public static char f_SBlock;
    public static char gl_WTXM_byte;
    public static byte[] gKeySetting=new byte[2];

    public char fTAi;
    public char fTBi;
    public char fTCi;
    public char fTDi;

    /**
     * This defaults to PT_SERIAL, so calls made before fw_init_ex go to umf_javacall.
     */
    private char mCurPortType = 1;

    public static final char PT_SERIAL=1;
    public static final char PT_USB=2;

    private char[] gl_key_MAC=new char[17];
    private char[] gl_key_ENC=new char[17];
    private char[] gl_TI=new char[10];
    private short gl_W_count=0,gl_R_count=0;
    final public int LCD_LINE_BUFFER_SIZE = 18;

    public static int    bRedo;

    final char CPU_FADR_ATR_TA_IN_T0         = 0x10;
    final char CPU_FADR_ATR_TB_IN_T0         = 0x20;
    final char CPU_FADR_ATR_TC_IN_T0         = 0x40;
    final char CPU_FADR_ATR_TD_IN_T0         = 0x80;

    public static final short PLUS_FG=0x34;  //52
    public static final short PLUS_TT=0x09;

    public int ApduFlag=0;
    public int gl_protocol_type=0;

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
        mProtocol._setTransPara(mode,datalen,resetflag);
    }

    public function_T6(Context context ){
        // Each instance owns its own protocol_T6, built from the given Context.
        mProtocol=new protocol_T6(context);
    }

    public int fw_init_ex(int type,char[] dev_path,int baund){
        int i;
        // Every later call routes on mCurPortType, so only type 1 (PT_SERIAL) uses umf_javacall
        // and any other value goes through protocol_T6.
        mCurPortType=(char)type;
        if(mCurPortType==PT_SERIAL){
            i=umf_javacall.fw_init_ex(type,dev_path,baund);
        }
        else{
            i=mProtocol.protocol_open(type,dev_path,baund);
        }
        return i;
    }

    public void  fw_exit(int type){
        // Routing uses the type recorded by fw_init_ex, not the type passed here.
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
        return CvtFunc.asc2hex(hexdata,buffer,slen);
    }

    public int hex_a(char[] buffer , char[] ascdata, int slen)
    {
        Convert CvtFunc = new Convert();
        // slen is halved before the call, so slen 8 passes 4, while a_hex passes slen unchanged.
        return CvtFunc.hex2asc(ascdata,buffer,slen/2);
    }

    public short fw_getver(int type,char[] pData){
        short i;
        int k;
        char[]  head,data,apdu,resp;
        int[] apdulen,resplen;
        if(mCurPortType==PT_SERIAL){
            return umf_javacall.fw_getver(type,pData);
        }
        head=new char[128];
        data=new char[128];
        apdu=new char[1024];
        resp=new char[1024];
        apdulen=new int[2];
        resplen=new int[2];
        mProtocol.genSendBuf('O',head,0,'\u0080',data,0,apdu,apdulen);
        i=(short)mProtocol.common_transfer(type,apdu,apdulen[0],resp,resplen);
        // This terminates the reply with zero, so resplen must stay below the 1024 entries of
        // resp.
        resp[resplen[0]]=0;
        // A success status with an empty reply is reported as -6.
        if(i==0)
        {
            if(resplen[0]!=0){
                for(k=0;k<resplen[0];k++){
                    // pData must hold as many entries as the reply length.
                    pData[k]=resp[k];
                }
            }
            else i=-6;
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

        // on_time is sent low byte first, so 300 (0x012C) goes out as 0x2C and then 0x01.
        for(k=0;k<2;k++){
            head[k] = data[k] = (char)(on_time>>(k*8));
        }
        mProtocol.genSendBuf('6',head,2,'W',data,2,apdu,apdulen);
        return (short)mProtocol.common_transfer(type,apdu,apdulen[0],resp,resplen);
    }
    public short fw_led(int type, byte led_State, byte led_count){
        char[]  head,data,apdu,resp;
        int[] apdulen,resplen;
        if(mCurPortType==PT_SERIAL){
            // On the serial port type this returns 0x9d without sending anything.
            return 0x9d;
        }
        head=new char[128];
        data=new char[128];
        apdu=new char[1024];
        resp=new char[1024];
        apdulen=new int[2];
        resplen=new int[2];

        data[0]=(char)led_State;
        data[1]=(char)led_count;
        mProtocol.genSendBuf('\u00d4',head,2,'\u00d4',data,2,apdu,apdulen);
        return (short)mProtocol.common_transfer(type,apdu,apdulen[0],resp,resplen);
    }

    public short _mf30w_swr_eeprom(int type, int offset, int data_len, char[] pData)
    {
        short k;
        char[]  head,data,apdu,resp;
        int[] apdulen,resplen;
        // The payload is a two-byte offset, a length and the data, which makes data_len + 3
        // entries. head and data hold 128 entries, so data_len must stay at or below 125.
        int apdu_len=data_len +3;
        head=new char[128];
        data=new char[128];
        apdu=new char[1024];
        resp=new char[1024];
        apdulen=new int[2];
        resplen=new int[2];

        // head and data carry identical copies of the same payload.
        pl_javacall.ULToMultiByte(offset, head, 2, 1); //copy bytes
        pl_javacall.ULToMultiByte(offset, data, 2, 1); //copy bytes

        head[2]= data[2] = (char)data_len;
        for(k=0;k<data_len;k++){
            head[k+3]= data[k+3] = pData[k];
        }
        mProtocol.genSendBuf('\u0038',head,apdu_len,'\u0038',data,apdu_len,apdu,apdulen);
        return (short)mProtocol.common_transfer(type,apdu,apdulen[0],resp,resplen);
    }

    public short fw_swr_eeprom(int type, int offset, int data_len, char[] pData){
        // debuf has room for one full 100-byte chunk.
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
        if(data_len==0)
            return 0;
        else if(data_len<=j)
        {
            r=_mf30w_swr_eeprom(type,offset,data_len, pData);
        }
        else{
            // repeat is data_len / 100 rounded up.
            repeat = (short) (data_len/j);
            if( (data_len%j) != 0 )	repeat++;

            // k = j*i is computed before the last pass shrinks j, so every chunk starts at a
            // multiple of 100. For example, data_len 250 gives repeat 3 and chunks of 100, 100 and
            // 50 bytes at offset, offset+100 and offset+200.
            for( i=0 ; i< repeat; i++ ){
                k = j*i;
                if( i == (repeat-1) ) {
                    j = (short) (data_len - (repeat-1) * j);
                }

                for(int ii=0;ii<j;ii++)
                {
                    debuf[ii]=pData[k+ii];
                }
                r=_mf30w_swr_eeprom(type,offset+k,j, debuf);

                // A failing chunk ends the loop at once, and chunks already sent before it stay
                // written.
                if(r!=0) return r;
            }
        }
        return r;
    }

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

        mProtocol.genSendBuf('7',head,3,'7',data,3,apdu,apdulen);
        r=(short)mProtocol.common_transfer(type,apdu,apdulen[0],resp,resplen);
        if(r==0){
            // pData receives resplen entries, which may differ from data_len, so it must be sized
            // for the reply.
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
        if(data_len==0)	return 0;
        else if(data_len<=j)
        {
            r=_mf30w_srd_eeprom(type,offset,data_len, pData);
        }
        else{
            repeat = (short) (data_len/j);
            if( (data_len%j) != 0 )	repeat++;

            // This uses the same split as the write path, with 60-byte chunks. For example,
            // data_len 130 gives repeat 3 and chunks at offsets 0, 60 and 120, and only 10 bytes
            // of the last reply are copied.
            for( i=0 ; i< repeat; i++ ){
                k = j*i;
                if( i == (repeat-1) ) {
                    j = (short) (data_len - (repeat-1) * j);
                }

                r=_mf30w_srd_eeprom(type,offset+k,60, debuf);
                if(r==0)
                {
                    for(int ii=0;ii<j;ii++){
                        pData[k+ii]=debuf[ii];
                    }
                }

                // On failure, pData keeps whatever the earlier chunks already filled in.
                if(r!=0) return r;
            }

        }
        return r;
    }

    // builds the 16-byte MAC and ENC key blocks for the given key slot
    public void fw_reset_loadkey_para(short key_num,char[] pData,char[] key_mac_tmp,char[] key_enc_tmp)
    {

        char h[]=new char[64];
        char y[]=new char[64];
        char [] key128=new char[64];
        int mdata[]=new int[16];
        int rdata[]={0x00,0x00,0x00,0x00}; // TEA key placeholder
        pl_javacall j=new pl_javacall();

        // Only key_num 0 to 15 fill entries 0 to 5, and any other value leaves them zero while the
        // rest of both blocks is still built.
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
        y[6]=0x78;
        y[7]=0xef;

        h[6]=0x8c;
        h[7]=0xf0;

        for (int i=0;i<4;i++){
            key128[i]= pData[i];
        }
        // pData entries 0 to 3 are packed high byte first into two 16-bit words before fwcom_tea
        // changes them in place, so 0x12 and 0x34 become 0x1234.
        mdata[0]=key128[0];
        mdata[0]=(mdata[0]<<8)+key128[1];

        mdata[1]=key128[2];
        mdata[1]=(mdata[1]<<8)+key128[3];

        j.fwcom_tea(rdata,(char)0x20,mdata);
        // The changed words are split back high byte first into y[8..11], while h[8..11] keep the
        // unchanged input bytes.
        y[8]=(char) (mdata[0]>>8);
        y[9]=(char) (mdata[0]&0xff);
        y[10]=(char)(mdata[1]>>8);
        y[11]=(char)(mdata[1]&0xff);

        for (int i=0;i<4;i++)
        {
            h[i+8]=key128[i];
        }
        // pData entries 4 and 5 go unchanged into both blocks, so pData must hold at least 6
        // entries and both outputs at least 16.
        for (int i=0;i<2;i++){
            h[i+12]= y[i+12] = pData[i+4];
        }

        y[14]=0x8e;
        y[15]=0xc9;
        h[14]=0x0c;
        h[15]=0x00;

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

        head[0] = data[0] = (char)key_num;
        head[1] = data[1] = (char)file;
        // The file argument, not key_num, picks the key block table, and key_num only goes into
        // the first byte of the frame.
        fw_reset_loadkey_para(file, pData,mac_tmp,enc_tmp);

        // The ENC block goes into the data copy and the MAC block into the head copy, each after
        // the key_num and file bytes, giving 18 entries.
        for(i=0;i<16;i++)
        {
            data[i+2] =  enc_tmp[i] ;			//enc
            head[i+2] =  mac_tmp[i] ;			//mac
        }

        mProtocol.genSendBuf((char) '\u004c',head,18,',',data,18,apdu,apdulen);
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

        head[0] = data[0] = (char)interface_byte;
        mProtocol.genSendBuf((char) 'A',head,1,(char) 'A',data,1,apdu,apdulen);
        i=(short)mProtocol.common_transfer(type,apdu,apdulen[0],resp,resplen);

        if(i!=0){
            return i;
        }
        else if(resplen[0]!=2){
            return 80;
        }
        for(int k=0;k<resplen[0];k++){
            // Each entry passes through a byte cast, so values from 0x80 up arrive negative (0x84
            // becomes -124). date must hold 2 entries.
            date[k]=(byte)resp[k];
        }
        return i;
    }
}
