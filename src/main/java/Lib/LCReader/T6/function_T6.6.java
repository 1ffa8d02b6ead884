package Lib.LCReader.T6;

import FWPubLib.pl_javacall;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import jcumf.umf_javacall;

public class function_T6 {
	
	private char mCurPortType = 1;

    public static char GL_PCB = 0x12;
    /* WTXM value from the last wait-time-extension request */
    public static char gl_WTXM_byte;
    private char []gl_key_MAC = new char[17];
    private char []gl_key_ENC = new char[17];
    private char []gl_TI = new char[10];
    private protocol_T6 mProtocol;
    
    private short gl_W_count = 0;
    private short gl_R_count = 0;
	
	public short fw_clearRecord_desfire(int cardhandle, byte fileNo) {
			short result = 0;
			byte[] transdata = new byte[4];
			byte[] crc_ok = new byte[2];
			byte[] outlen = new byte[20];
			
			// Port type 1 hands the call to umf_javacall; the frame-level code below is used only
			// for other port types.
			if (mCurPortType == 1) {
			return umf_javacall.fw_clearRecord_desfire(cardhandle, fileNo);
			}
			
			// A record clear is followed at once by a commit. A non-zero card status in outlen[0]
			// is returned without committing.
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
	        if (mCurPortType == 1) {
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
    		if (mCurPortType == 1) {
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
		if (mCurPortType == 1) {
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
		if (mCurPortType == 1) {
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
		// After a successful reset the next block starts from PCB 0x02.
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
			// The frame sent is address, length, 0, PCB, data. The length byte counts PCB and data
			// plus one; for example a 4-byte APDU gives length 6 and 8 bytes in total.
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
			 
			 // The first three reply bytes are a header whose third byte is the card's PCB. Only
			 // the bytes after it are returned, and a reply of 3 bytes or fewer yields no data.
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
			// The next PCB is the received one with bit 0 toggled, except 0xF2, which is kept as
			// is. GL_PCB is static, so this sequence state is shared by every instance.
			GL_PCB = (char)(out[2]);
			if ((char)0xF2 != GL_PCB) {
				GL_PCB = (char)(GL_PCB ^ 0x01);
			}
			
			// Mode 2 means the top two PCB bits are both set; mode 1 means only bit 7 is set.
			// Every other PCB counts as mode 0.
			if ((out[2] & 0xc0) == 0xc0)
					CommandLinkMode[0] = 0x02;
			else if ((out[2] & 0x80) == 0x80)
				    CommandLinkMode[0] = 0x01;
			else
    				CommandLinkMode[0] = 0x00;

			if(CommandLinkMode[0] == 0x00 || CommandLinkMode[0] == 0x01) {
				// 0xF2 with a first data byte of 0x01 discards the data and asks the caller to
				// answer with 0x01.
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
				// In a wait-time-extension reply the PCB is flipped. The WTXM byte is saved for
				// the echo, and no data is returned.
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
		// Input longer than buffer_size-2 is split into frames of that size. For example,
		// buffer_size 0x34 gives 50-byte frames, so 120 bytes go as 50, 50 and 20.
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
					// Every frame except the last carries chaining bit 0x10; the last frame clears
					// it.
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
				// Data from every frame's reply is appended to OutputData at recv_len. OutputData
				// must therefore hold the whole reply, including all follow-up blocks.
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
					// The WTXM value is echoed with its top two bits cleared.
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
						// This sends an empty block that carries only the PCB prepared by the
						// previous reply.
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
		if (mCurPortType == 1) {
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
			// Both counters restart at zero on every authentication because they belong to the new
			// session keys.
			gl_R_count = 0;
			gl_W_count = 0;
			CMD_buffer[0] = (char)0x70;
			// The key number is sent low byte first; for example 0x4001 becomes 0x01, 0x40.
			CMD_buffer[1] = (char)(gl_KeyNo & 0xFF);
			CMD_buffer[2] = (char)((gl_KeyNo >> 8) & 0xFF);
			CMD_buffer[3] = (char)0x00;
			if(ICC_Type == 2)
			{
				        errcode =_mf30w_pro_commandlink(cardhandle,4,CMD_buffer,RcvLen,RcvDate,(short)9,(short)0x34);
             			if(errcode!=0)
             				return errcode;
			}
            // Status bytes 0x0A and 0x90 are both accepted. Anything else returns 0x0102 before
            // any decryption.
            if((0x0A != (char)RcvDate[0])&&(0x90 != (char)RcvDate[0]))
            {
            	        return (short)0x0102;
            }
		//解密E(RB)得到RB
		        for(short i=0;i<16;i++)
		        {
			            gl_EncRA[i] = (char)RcvDate[i+1];
		        }
		        // The card's first reply is one status byte followed by E(RB). After this
		        // decryption the 16 bytes are treated as RB.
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
               	    	gl_RA[i*4+j] = (char)((seed_a>>j)&0xff);
               	    }
                }
                for(short i=0;i<16;i++)
                {
	            cmd_buff[i] = gl_RA[i];
                }
                // RB goes into the second half rotated left by one byte: RB[1..15] followed by
                // RB[0]. RA stays unrotated in the first 16 bytes.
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
                           errcode =_mf30w_pro_commandlink(cardhandle,33,CMD_buffer,RcvLen,RcvDate,(short)9,(short)0x34);
                           if(errcode!=0)
	            	       return errcode;
                }
            if((0x0A != (char)RcvDate[0])&&(0x90 != (char)RcvDate[0]))
                     return (short)0x0102;
		        for(short i=0;i<32;i++)
		        {
                    cmd_buff[i] = (char)RcvDate[i];
		        }
		        pl_javacall.InvCipher_CBC(CPS_buf, Mkey, cmd_buff, 32);
		        // The decrypted reply carries TI in bytes 0..3, then RA rotated left by one byte
		        // in bytes 4..19. RRA undoes that rotation so it can be compared byte by byte with
		        // the RA that was sent; any mismatch returns 0x0401.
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
			
			// Each call clears 18 positions starting at column 0.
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
			// Input is capped at 18 characters before conversion. After GBK encoding the byte
			// count can still be up to twice that.
			if (input_len > 18)
			input_len = 18;
			char len;
			    char[] str = new char[128];
			    for (len = 0; len < input_len; len++) {
			    str[len] = (char) inputStr[len];
			    }
			str[len] = 0;
			// The buffer is zero after the text, so the GBK bytes contain a zero there. Counting
			// stops at that first zero.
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
    	
    	// InString must contain a zero within its length or be at least 256 long. Scanning stops
    	// at the first zero or at 256 characters.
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
        // The flag is sent as a single byte, so only its low 8 bits reach the device.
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
		if (mCurPortType == 1) {
		return umf_javacall.fw_rdCardStatus(cardhandle, card_status);
		}
		// Status 157 is returned for every port type except 1.
		return 157;
		}


    /**
     * This maps keypad codes to digits, 0x0D or the letters p, q and r. Unknown codes give 0.
     */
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
	    // Codes that map to 0 are dropped, so outputLen can be smaller than inputLen.
	    if (outputchar[0] != 0) {
	    	outputBuf[len] = (char) outputchar[0];
	    	len++;
	    }
	}
	outputLen[0] = (char) len;
	}
    //===============================================================================

}
