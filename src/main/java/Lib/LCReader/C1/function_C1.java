/*
 * Drives an IC card reader through one of two paths: native s3ht_javacall functions when the
 * current port type is PT_SERIAL, or frames built and exchanged by protocol_C1 for any other port
 * type. IC_InitPort_Ex records the port type in mCurPortType, and every later call branches on it,
 * so it has to run first; until then the serial path is used. On the protocol path each method
 * fills a body whose first four chars carry parameters (mostly zeros), has genSendBuf wrap it with
 * a command code, sends it with common_transfer, and copies the reply into caller arrays.
 * IC_CpuReset stores the card's protocol type, and IC_CpuApdu reads it to choose T=0 or T=1
 * framing.
 */
package Lib.LCReader.C1;

import Lib.General.Convert;

import android.content.Context;

import js3ht.s3ht_javacall;

public class function_C1 {

	/**
	 * Port type codes stored in mCurPortType. Any value other than PT_SERIAL, PT_USB included,
	 * sends calls through mProtocol.
	 */
	public static final char PT_SERIAL           = 1;		// 使用串口
	public static final char PT_USB              = 2;		// 使用USB

	/**
	 * Defaults to serial, so calls made before IC_InitPort_Ex go to the native library.
	 */
	private char mCurPortType = PT_SERIAL;
	private protocol_C1 mProtocol;
	/**
	 * Set from the first reply char of a successful IC_CpuReset. IC_CpuApdu uses T=0 framing when
	 * it is 0, which is also its value before any reset, and T=1 framing for anything else.
	 */
	private char cpuCard_proType;

	/**
	 * The protocol object is built with the Context even when only the serial path will be used.
	 */
	public function_C1(Context extraData){
		mProtocol = new protocol_C1(extraData);
	}
	/**
	 * Timing and retry limits go only to mProtocol. Serial calls go straight to s3ht_javacall and
	 * never pass through mProtocol.
	 */
	public void SetTransPara(int waitTime,int txWaitSpan,
			int nak_max){
		mProtocol._setTransPara(waitTime, txWaitSpan, nak_max);
	}

	public long configLogFile(char[] LogString){
		return s3ht_javacall.configLogFile(LogString);
	}

	/**
	 * The port type is narrowed to char before it is stored, and the stored value then chooses the
	 * path for IC_ExitComm and every card command. The serial branch passes the PT_SERIAL constant
	 * rather than nPortType.
	 */
	public int IC_InitPort_Ex(int nPortType ,char[] sPortName,int ulBaudRate){
		mCurPortType = (char)nPortType;

		if (mCurPortType == PT_SERIAL) {
			return s3ht_javacall.IC_InitPort_Ex(PT_SERIAL ,sPortName,  ulBaudRate);
		} 
		else{
			return mProtocol.protocol_open(nPortType ,sPortName,  ulBaudRate );
		}
	}

	/**
	 * Closes through the same path that IC_InitPort_Ex chose, so mCurPortType must not change
	 * between opening and closing.
	 */
	public void IC_ExitComm(int icdev){
		if (mCurPortType == PT_SERIAL) {
			s3ht_javacall.IC_ExitComm(icdev);
		} else {
			mProtocol.protocol_close(icdev);
		}
	}

	/**
	 * Protocol path: command 0xB0 with an empty head and a body of four zero chars. On success the
	 * reply is copied into verStr, which must hold at least receiverSaveLen[0] chars.
	 */
	public int IC_ReadVer(int icdev,
			char[] verStr) {
		char sendDataHead[] = new char[10];
		char sendDataBody[] = new char[10];
		char sendDataEntire[] = new char[1024];
		char receiverDataHead[] = new char[1024];
		// Single-slot arrays act as out parameters. genSendBuf writes the frame length into
		// sendDataLen[0], and common_transfer writes the reply length into receiverSaveLen[0].
		int sendDataLen[] = new int[2];
		int receiverSaveLen[] = new int[2];
		int ret = 0;

		if (mCurPortType == PT_SERIAL) {
			return s3ht_javacall.IC_ReadVer(icdev, verStr);
		}
		else{
			sendDataBody[0] = 0;
			sendDataBody[1] = 0;
			sendDataBody[2] = 0;
			sendDataBody[3] = 0;

			mProtocol.genSendBuf((char)0xB0, sendDataHead, 0, (char)0xB0,
					sendDataBody, 4, sendDataEntire, sendDataLen);

			ret = mProtocol.common_transfer(icdev, sendDataEntire, sendDataLen[0],
					receiverDataHead, receiverSaveLen);

			if (ret == 0) {
				// The 0 is written only into the local reply buffer. The copy stops before it, so
				// verStr receives exactly receiverSaveLen[0] chars and no terminator.
				receiverDataHead[receiverSaveLen[0]] = 0;
				for (int i = 0; i < receiverSaveLen[0]; i++) {
					verStr[i] = receiverDataHead[i];
				}
			}
			return ret;
		}
	}

	public int IC_GetRand(int icdev,
			int rand_len, char[] rand_buffer) {
		char sendDataHead[] = new char[10];
		char sendDataBody[] = new char[10];
		char sendDataEntire[] = new char[1024];
		char receiverDataHead[] = new char[1024];
		int sendDataLen[] = new int[2];
		int receiverSaveLen[] = new int[2];
		int ret = 0;

		if (mCurPortType == PT_SERIAL) {
			// The serial path has no random-number call and returns -0x85 without touching the
			// device.
			return -0x85;
		}
		else{
			// rand_len is carried both in head[0] and in body[4].
			sendDataHead[0] = (char)rand_len;
			sendDataBody[0] = 0;
			sendDataBody[1] = 0;
			sendDataBody[2] = 0;
			sendDataBody[3] = 0;
			sendDataBody[4] = sendDataHead[0];

			// Command 0xDA. For rand_len 8 the head is {8} with length 1, and the body is
			// 0,0,0,0,8 with length 5.
			mProtocol.genSendBuf((char)0xda, sendDataHead, 1, (char)0xda,
					sendDataBody, 5, sendDataEntire, sendDataLen);

			ret = mProtocol.common_transfer(icdev, sendDataEntire, sendDataLen[0],
					receiverDataHead, receiverSaveLen);

			if (ret == 0) {
				// The whole reply is copied whatever rand_len was, so rand_buffer has to fit the
				// reply length.
				for (int i = 0; i < receiverSaveLen[0]; i++) {
					rand_buffer[i] = receiverDataHead[i];
				}
			}
			return ret;
		}
	}
	/**
	 * Always native, whatever the port type. It does no device I/O in this class and only passes
	 * the three arrays through.
	 */
	public int IC_Encrypt_DriverCard(char[] rand_str, char[] encrypted_str, int card_no){
		return s3ht_javacall.IC_Encrypt_DriverCard(rand_str, encrypted_str, card_no);
	}

	public int IC_HandShake(int icdev,
			int rand_len, char[] rand_str, char[] encrypted_str, char[] card_no) {
		char sendDataHead[] = new char[1024];
		char sendDataBody[] = new char[1024];
		char sendDataEntire[] = new char[1024];
		char receiverDataHead[] = new char[1024];
		int sendDataLen[] = new int[2];
		int receiverSaveLen[] = new int[2];
		int ret = 0;
		int rand_lenTemp = rand_len;

		if (mCurPortType == PT_SERIAL) {
			// Serial returns the same -0x85 code that IC_GetRand uses.
			return -0x85;
		}
		else{
			short i =0;

			// Body length is the random data plus the four leading zero chars. For rand_len 8 the
			// body is 12 chars long.
			rand_lenTemp = rand_lenTemp + 4;

			sendDataBody[0] = 0;
			sendDataBody[1] = 0;
			sendDataBody[2] = 0;
			sendDataBody[3] = 0;

			// rand_str must hold at least rand_len chars. The same chars also go into head from
			// index 0.
			for (i =0; i<rand_len;i++ ) {
				sendDataHead[i] = rand_str[i];
				// A rand_len above 1020 would run past the 1024-char body and throw
				// ArrayIndexOutOfBoundsException.
				sendDataBody[4+i] = rand_str[i];
			}

			// Command 0xDB, with the random chars as both the head (rand_len long) and the body
			// payload.
			mProtocol.genSendBuf((char)0xdb, sendDataHead, rand_len, (char)0xdb,
					sendDataBody, rand_lenTemp, sendDataEntire, sendDataLen);

			ret = mProtocol.common_transfer(icdev, sendDataEntire, sendDataLen[0],
					receiverDataHead, receiverSaveLen);

			if (ret == 0) {
				// The reader's reply goes into encrypted_str, which must fit receiverSaveLen[0]
				// chars.
				for (i = 0; i < receiverSaveLen[0]; i++) {
					encrypted_str[i] = receiverDataHead[i];
				}	
			}
			return ret;
		}
	}

	public int IC_DevBeep(int icdev,
			int _10ms) {
		char sendDataHead[] = new char[10];
		char sendDataBody[] = new char[10];
		char sendDataEntire[] = new char[1024];
		char receiverDataHead[] = new char[1024];
		int sendDataLen[] = new int[2];
		int receiverSaveLen[] = new int[2];

		if (mCurPortType == PT_SERIAL) {
			return s3ht_javacall.IC_DevBeep(icdev, _10ms);
		}
		else{
			// The duration is split big-endian into two chars. For 300 (0x012C) the head is
			// 0x01,0x2C and the body is 0,0,0x01,0x2C. The high char is not masked, so values
			// above 0xFFFF carry extra bits into head[0].
			sendDataHead[0] = (char)(_10ms >> 8);
			sendDataHead[1] = (char)(_10ms);

			sendDataBody[0] = 0;
			sendDataBody[1] = 0;
			sendDataBody[2] = sendDataHead[0];
			sendDataBody[3] = sendDataHead[1];

			// Command 0xB2. The transfer's own return code is the result.
			mProtocol.genSendBuf((char)0xb2, sendDataHead, 2, (char)0xb2,
					sendDataBody, 4, sendDataEntire, sendDataLen);

			return mProtocol.common_transfer(icdev, sendDataEntire, sendDataLen[0],
					receiverDataHead, receiverSaveLen);
		}
	}

	public int IC_Status(int icdev) {
		char sendDataHead[] = new char[10];
		char sendDataBody[] = new char[10];
		char sendDataEntire[] = new char[1024];
		char receiverDataHead[] = new char[1024];
		int sendDataLen[] = new int[2];
		int receiverSaveLen[] = new int[2];

		if (mCurPortType == PT_SERIAL) {
			return s3ht_javacall.IC_Status(icdev);
		}
		else{
			sendDataBody[0] = 0;
			sendDataBody[1] = 0;
			sendDataBody[2] = 0;
			sendDataBody[3] = 0;

			// Command 0xB3 with a four-zero body.
			mProtocol.genSendBuf((char)0xb3, sendDataHead, 0, (char)0xb3,
					sendDataBody, 4, sendDataEntire, sendDataLen);

			 // A failed transfer returns its error code; otherwise the first reply char is the status.
			 int ret = mProtocol.common_transfer(icdev, sendDataEntire, sendDataLen[0],
					receiverDataHead, receiverSaveLen);
			 if (ret != 0)
				 return ret;

			// The status comes back as an int from 0 to 65535. The reply buffer starts
			// zero-filled, so a reply that wrote nothing there yields 0.
			return (int)receiverDataHead[0];
		}
	}

	public int IC_SetCardSeat(int icdev,
								int slot ) {
		char sendDataHead[] = new char[512];
		char sendDataBody[] = new char[512];
		char sendDataEntire[] = new char[1024];
		char receiverDataHead[] = new char[1024];
		int sendDataLen[] = new int[2];
		int receiverSaveLen[] = new int[2];
		char selectCard = 0xCA;

		if (mCurPortType == PT_SERIAL) {
			return s3ht_javacall.IC_SetCardSeat(icdev, slot);
		}
		else{
			// Slots 0 to 5 map to select codes 0xCA to 0xCF, so slot 3 sends 0xCD. Any other slot
			// keeps the initial 0xCA and therefore selects the same seat as slot 0.
			switch (slot) {

				case 0:
					selectCard = 0xCA;
					break;
				case 1:
					selectCard = 0xCB;
					break;
				case 2:
					selectCard = 0xCC;
					break;
				case 3:
					selectCard = 0xCD;
					break;
				case 4:
					selectCard = 0xCE;
					break;
				case 5:
					selectCard = 0xCF;
					break;
				default:
					break;
			}
			sendDataBody[0] = 0;
			sendDataBody[1] = 0;
			sendDataBody[2] = 0;
			sendDataBody[3] = 0;
			sendDataBody[4] = selectCard;

			// Command 0x40 with the select code in body[4]. IC_Choose_24Cxx, IC_Choose_4442 and
			// IC_Choose_4428 send the same command with 0xC0, 0xC2 and 0xC3.
			mProtocol.genSendBuf((char)0x40, sendDataHead, 0, (char)0x40,
					sendDataBody, 5, sendDataEntire, sendDataLen);

			return mProtocol.common_transfer(icdev, sendDataEntire, sendDataLen[0],
					receiverDataHead, receiverSaveLen);
	   }
	}

	public int IC_CpuReset(int icdev,
			char[] Len, char[] rx) {
		char sendDataHead[] = new char[512];
		char sendDataBody[] = new char[512];
		char sendDataEntire[] = new char[1024];
		char receiverDataHead[] = new char[1024];
		int sendDataLen[] = new int[2];
		int receiverSaveLen[] = new int[2];
		int ret = 0;

		if (mCurPortType == PT_SERIAL) {
			return s3ht_javacall.IC_CpuReset(icdev, Len, rx);
		}
		else{
			sendDataBody[0] = 0;
			sendDataBody[1] = 0;
			sendDataBody[2] = 0;
			sendDataBody[3] = 0;

			// Command 0x70 with a four-zero body.
			mProtocol.genSendBuf((char)0x70, sendDataHead, 0, (char)0x70,
					sendDataBody, 4, sendDataEntire, sendDataLen);

			ret = mProtocol.common_transfer(icdev, sendDataEntire, sendDataLen[0],
					receiverDataHead, receiverSaveLen);


			if (ret == 0) {

				// An empty reply returns 0xff and leaves cpuCard_proType and Len untouched.
				if (receiverSaveLen[0] < 1) {
					return 0xff;
				}

				// The reply's first char is kept as the protocol type, and the rest goes to rx.
				// For a 12-char reply, Len[0] becomes 11 and rx receives reply chars 1 to 11.
				cpuCard_proType = receiverDataHead[0];
				Len[0] = (char)(receiverSaveLen[0] - 1) ;

				for (int i =0;i<Len[0];i++){
					rx[i] = receiverDataHead[i+1];
				}
			}
			return ret;
		}
	}

	public int IC_CpuApdu(int icdev,
			int slen, char[] sAPDU,
			int[] rlen, char[] rAPDU) {
		char sendDataHead[] = new char[1024];
		char sendDataBody[] = new char[1024];
		char sendDataEntire[] = new char[1024];
		char receiverDataHead[] = new char[1024];
		int sendDataLen[] = new int[2];
		int receiverSaveLen[] = new int[2];
		int ret = 0;
		int dataLen = 0;

		if (mCurPortType == PT_SERIAL) {
			return s3ht_javacall.IC_CpuApdu(icdev, slen, sAPDU, rlen, rAPDU);
		}
		else{
			// The choice depends on state from the last IC_CpuReset. Without a reset, the default
			// 0 picks T=0.
			if (cpuCard_proType == 0) {               //T=0
				// T=0 sends the four zero chars followed by the APDU chars, each masked to its low
				// byte.
				dataLen = slen + 4;

				sendDataBody[0] = 0;
				sendDataBody[1] = 0;
				sendDataBody[2] = 0;
				sendDataBody[3] = 0;

				for (int i=0;i<slen;i++){
					sendDataBody[i+4] = (char)(sAPDU[i] & 0xff);
				}
			}
			else{                                      //T=1
				char temp = 0;

				// T=1 lays out a block of two zero chars, the length, the APDU and an XOR check
				// char, in the ISO 7816 T=1 order NAD, PCB, LEN, information field and LRC. For
				// slen 5, body[4..6] is 0,0,5, the APDU fills body[7..11], the XOR of body[4..11]
				// goes to body[12], and dataLen is 13.
				dataLen = slen + 7 + 1;

				sendDataBody[0] = 0;
				sendDataBody[1] = 0;
				sendDataBody[2] = 0;
				sendDataBody[3] = 0;
				sendDataBody[4] = 0;
				sendDataBody[5] = 0;
				sendDataBody[6] = (char)slen;


				for (int i=0;i<slen;i++){
					sendDataBody[i+7] = (char)(sAPDU[i] & 0xff);
				}

				for (int i=0;i<slen+3;i++){
					temp ^= sendDataBody[i+4];
				}

				sendDataBody[slen+7] = temp;
			}

			// Unlike the other commands, the head given to genSendBuf is the raw APDU itself with
			// length slen, and the command code is 0x75.
			mProtocol.genSendBuf((char)0x75, sAPDU, slen, (char)0x75,
					sendDataBody, dataLen, sendDataEntire, sendDataLen);

			ret = mProtocol.common_transfer(icdev, sendDataEntire, sendDataLen[0],
					receiverDataHead, receiverSaveLen);

			if (ret == 0) {
				// An empty reply returns 0xfe and leaves rlen unset. rlen[0] is written only on
				// success with data.
				if (receiverSaveLen[0] == 0) {
					return 0xfe;
				}

				for (int i =0;i < receiverSaveLen[0];i++){
					rAPDU[i] = (char)(receiverDataHead[i] & 0xff);
				}

				rlen[0] = receiverSaveLen[0];
			}
			return ret;
		}
	}
	
	public int IC_GetPBOC_PAN(int icdev,
			int outlen,char[] hexPan) {
		char sendDataHead[] = new char[1024];
		char sendDataBody[] = new char[1024];
		char sendDataEntire[] = new char[1024];
		char receiverDataHead[] = new char[1024];
		int sendDataLen[] = new int[2];
		int receiverSaveLen[] = new int[2];
		
		if (mCurPortType == PT_SERIAL) {
			// The serial path always returns ERR_NO_SUPPORT_FUNC without talking to the reader.
			return protocol_C1.ERR_NO_SUPPORT_FUNC;
		}
		else{
			sendDataBody[0] = 0;
			sendDataBody[1] = 0;
			sendDataBody[2] = 0;
			sendDataBody[3] = 0;
			// Command 0xC0 with the requested length in body[4].
			sendDataBody[4] = (char)outlen;

			mProtocol.genSendBuf((char)0xC0, sendDataHead, 0, (char)0xc0,
					sendDataBody, 5, sendDataEntire, sendDataLen);

			int ret = mProtocol.common_transfer(icdev, sendDataEntire, sendDataLen[0],
					receiverDataHead, receiverSaveLen);

			if (ret == 0) {

				if (receiverSaveLen[0] == 0) {
					return 0xfe;
				}

				for (int i =0;i < receiverSaveLen[0];i++){
					hexPan[i] = (char)(receiverDataHead[i] & 0xff);
				}

				// A 0 is appended after the copied reply, so hexPan needs room for the reply
				// length plus one.
				hexPan[receiverSaveLen[0]] = 0;
			}
			return ret;
		}
	}
	
	public int hex2asc(char[] hex, char[] asc, int len){
		// A new Convert instance is made on each call. The result comes from its hex2asc.
		return (new Convert()).hex2asc(hex, asc, len);
	}
	
	public int asc2hex(char[] asc, char[] hex, int len){
		return (new Convert()).asc2hex(asc, hex, len);
	}

	public int IC_Read(int icdev,
			int _Offset,int Len,char[] data) {
		char sendDataHead[] = new char[512];
		char sendDataBody[] = new char[512];
		char sendDataEntire[] = new char[1024];
		char receiverDataHead[] = new char[1024];
		int sendDataLen[] = new int[2];
		int receiverSaveLen[] = new int[2];
		int ret = 0;
		// Offset and length are truncated to 16 bits and sent big-endian. Offset 0x1ff with length
		// 1 gives a body of 0x01,0xFF,0x00,0x01.
		short _OffsetTemp = (short)_Offset;
		short LenTemp = (short)Len;


		if (mCurPortType == PT_SERIAL) {
			return s3ht_javacall.IC_Read(icdev, _Offset, Len, data);
		}
		else{
			sendDataBody[0] = (char)((_OffsetTemp >> 8) & 0xff);
			sendDataBody[1] = (char)(_OffsetTemp & 0xff);
			sendDataBody[2] = (char)((LenTemp >> 8) & 0xff);
			sendDataBody[3] = (char)(LenTemp & 0xff);

			// Command 0x41. The whole reply is copied into data, which must fit receiverSaveLen[0]
			// chars whatever Len asked for.
			mProtocol.genSendBuf((char) 0x41, sendDataHead, 0, (char) 0x41,
					sendDataBody, 4, sendDataEntire, sendDataLen);

			ret = mProtocol.common_transfer(icdev, sendDataEntire, sendDataLen[0],
					receiverDataHead, receiverSaveLen);


			if (ret == 0) {
				for (int i = 0; i < receiverSaveLen[0]; i++) {
					data[i] = receiverDataHead[i];
				}
			}
			return ret;
		}
	}

	public int IC_Write(int icdev,
			int _Offset,int Len,char[] data) {
		char sendDataHead[] = new char[512];
		char sendDataBody[] = new char[512];
		char sendDataEntire[] = new char[1024];
		char receiverDataHead[] = new char[1024];
		int sendDataLen[] = new int[2];
		int receiverSaveLen[] = new int[2];
		int LenTemp = Len;

		if (mCurPortType == PT_SERIAL) {
			return s3ht_javacall.IC_Write(icdev, _Offset, Len, data);
		}
		else{
			// Body length is the data plus four header chars. Bytes 2 and 3 stay zero, so the
			// length reaches the reader only through the body size.
			LenTemp = LenTemp + 4;

			// Offset 0x7f with Len 1 gives a body of 0x00,0x7F,0,0,data[0] with length 5. Len
			// above 508 would run past the 512-char body.
			sendDataBody[0] = (char)(((char)_Offset >> 8) & 0xff);
			sendDataBody[1] = (char)(((char)_Offset) & 0xff);
			sendDataBody[2] = 0x00;
			sendDataBody[3] = 0x00;

			for (int i = 0;i<Len;i++) {
				 sendDataBody[i+4] = data[i];
			}

			// Command 0x42. The transfer code is returned and the reply is not read.
			mProtocol.genSendBuf((char)0x42, sendDataHead, 0, (char)0x42,
					sendDataBody, LenTemp, sendDataEntire, sendDataLen);

			return mProtocol.common_transfer(icdev, sendDataEntire, sendDataLen[0],
					receiverDataHead, receiverSaveLen);
		}
	}
	
	public int IC_Erase(int icdev,
			int _Offset,int Len) {

		if (mCurPortType == PT_SERIAL) {
			return s3ht_javacall.IC_Erase(icdev, _Offset, Len);
		}
		else{
			// Protocol ports get ERR_NO_SUPPORT_FUNC without any I/O.
			return protocol_C1.ERR_NO_SUPPORT_FUNC;//暂不支持USB
		}
	}

	public int  IC_Choose_24Cxx(int icdev) {
		char sendDataHead[] = new char[512];
		char sendDataBody[] = new char[512];
		char sendDataEntire[] = new char[1024];
		char receiverDataHead[] = new char[1024];
		int sendDataLen[] = new int[2];
		int receiverSaveLen[] = new int[2];
		char _24Cxx_X = (char)0xC0;

		if (mCurPortType == PT_SERIAL) {
			return s3ht_javacall.IC_Choose_24Cxx(icdev);
		}
		else{
			sendDataBody[0] = 0;
			sendDataBody[1] = 0;
			sendDataBody[2] = 0;
			sendDataBody[3] = 0;
			sendDataBody[4] = _24Cxx_X;

			mProtocol.genSendBuf((char)0x40, sendDataHead, 0, (char)0x40,
					sendDataBody, 5, sendDataEntire, sendDataLen);

			return mProtocol.common_transfer(icdev, sendDataEntire, sendDataLen[0],
					receiverDataHead, receiverSaveLen);
		}
	}
	
	/**
	 * Probes the last byte of a 128-byte part at 0x7f. It reads the byte, writes it back plus one,
	 * reads again and compares the low 8 bits. It then writes the original value back and ignores
	 * that write's result. Any failing step returns ERR_S3HT_CHECK.
	 */
	private int IC_Check_24C01(int icdev){
		char[] wbuffer = new char[8];
		char[] rbuffer = new char[8];
		int ret;

		ret = IC_Read( icdev, 0x7f,1, wbuffer);
		if( ret != 0 )
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}
		rbuffer[0] = (char) (wbuffer[0]+1);

		ret = IC_Write( icdev, 0x7f, 1, rbuffer);
		if( ret != 0 )
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}

		ret = IC_Read( icdev, 0x7f,1, rbuffer);
		if( ret != 0 )
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}
		// The + binds before &, so both sides are compared modulo 256. A stored 0xFF writes 0x100,
		// and both sides of the check become 0x00.
		if( (rbuffer[0]&0xff) !=  (wbuffer[0]+1&0xff))
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}

		IC_Write( icdev, 0x7f, 1, wbuffer);

		return 0;
	}
	/**
	 * Same read, increment, verify and restore steps as the 24C01 probe, at 0xff, the last address
	 * of 256 bytes.
	 */
	private int IC_Check_24C02(int icdev){
		char[] wbuffer = new char[8];
		char[] rbuffer = new char[8];
		int ret;

		ret = IC_Read( icdev, 0xff,1, wbuffer);
		if( ret != 0 )
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}
		rbuffer[0] = (char) (wbuffer[0]+1);

		ret = IC_Write( icdev, 0xff, 1, rbuffer);
		if( ret != 0 )
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}

		ret = IC_Read( icdev, 0xff,1, rbuffer);
		if( ret != 0 )
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}
		if( (rbuffer[0]&0xff) !=  (wbuffer[0]+1&0xff))
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}

		IC_Write( icdev, 0xff, 1, wbuffer);

		return 0;
	}
	/**
	 * Same steps at 0x1ff, the last address of 512 bytes.
	 */
	private int IC_Check_24C04(int icdev){
		char[] wbuffer = new char[8];
		char[] rbuffer = new char[8];
		int ret;

		ret = IC_Read( icdev, 0x1ff,1, wbuffer);
		if( ret != 0 )
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}
		rbuffer[0] = (char) (wbuffer[0]+1);

		ret = IC_Write( icdev, 0x1ff, 1, rbuffer);
		if( ret != 0 )
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}

		ret = IC_Read( icdev, 0x1ff,1, rbuffer);
		if( ret != 0 )
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}
		if( (rbuffer[0]&0xff) !=  (wbuffer[0]+1&0xff))
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}

		IC_Write( icdev, 0x1ff, 1, wbuffer);

		return 0;
	}
	/**
	 * Same steps at 0x3ff, the last address of 1024 bytes.
	 */
	private int IC_Check_24C08(int icdev){
		char[] wbuffer = new char[8];
		char[] rbuffer = new char[8];
		int ret;

		ret = IC_Read( icdev, 0x3ff,1, wbuffer);
		if( ret != 0 )
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}
		rbuffer[0] = (char) (wbuffer[0]+1);

		ret = IC_Write( icdev, 0x3ff, 1, rbuffer);
		if( ret != 0 )
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}

		ret = IC_Read( icdev, 0x3ff,1, rbuffer);
		if( ret != 0 )
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}
		if( (rbuffer[0]&0xff) !=  (wbuffer[0]+1&0xff))
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}

		IC_Write( icdev, 0x3ff, 1, wbuffer);

		return 0;
	}
	/**
	 * Same steps at 0x7ff, the last address of 2048 bytes.
	 */
	private int IC_Check_24C16(int icdev){
		char[] wbuffer = new char[8];
		char[] rbuffer = new char[8];
		int ret;

		ret = IC_Read( icdev, 0x7ff,1, wbuffer);
		if( ret != 0 )
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}
		rbuffer[0] = (char) (wbuffer[0]+1);

		ret = IC_Write( icdev, 0x7ff, 1, rbuffer);
		if( ret != 0 )
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}

		ret = IC_Read( icdev, 0x7ff,1, rbuffer);
		if( ret != 0 )
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}
		if( (rbuffer[0]&0xff) !=  (wbuffer[0]+1&0xff))
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}

		IC_Write( icdev, 0x7ff, 1, wbuffer);

		return 0;
	}
	/**
	 * Same steps at 0xfff, the last address of 4096 bytes.
	 */
	private int IC_Check_24C32(int icdev){
		char[] wbuffer = new char[8];
		char[] rbuffer = new char[8];
		int ret;

		ret = IC_Read( icdev, 0xfff,1, wbuffer);
		if( ret != 0 )
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}
		rbuffer[0] = (char) (wbuffer[0]+1);

		ret = IC_Write( icdev, 0xfff, 1, rbuffer);
		if( ret != 0 )
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}

		ret = IC_Read( icdev, 0xfff,1, rbuffer);
		if( ret != 0 )
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}
		if( (rbuffer[0]&0xff) !=  (wbuffer[0]+1&0xff))
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}

		IC_Write( icdev, 0xfff, 1, wbuffer);

		return 0;
	}
	/**
	 * Same steps at 0x1fff, the last address of 8192 bytes.
	 */
	private int IC_Check_24C64(int icdev){
		char[] wbuffer = new char[8];
		char[] rbuffer = new char[8];
		int ret;

		ret = IC_Read( icdev, 0x1fff,1, wbuffer);
		if( ret != 0 )
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}
		rbuffer[0] = (char) (wbuffer[0]+1);

		ret = IC_Write( icdev, 0x1fff, 1, rbuffer);
		if( ret != 0 )
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}

		ret = IC_Read( icdev, 0x1fff,1, rbuffer);
		if( ret != 0 )
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}
		if( (rbuffer[0]&0xff) !=  (wbuffer[0]+1&0xff))
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}

		IC_Write( icdev, 0x1fff, 1, wbuffer);

		return 0;
	}
	/**
	 * Probes sizes from smallest to largest and returns the index of the first probe that fails: 1
	 * for 24C02 up to 6 for 24C64, and 7 when every probe passes. It returns ERR_S3HT_CHECK when
	 * even 24C01 fails, and it never returns 0.
	 */
	public int IC_Check_24Cxx(int icdev){
		int ret;

		// Each probe goes through IC_Read and IC_Write, so it follows whichever port path
		// mCurPortType selects. A later probe runs only after every earlier one has passed.
		ret = IC_Check_24C01(icdev);
		if( ret != 0 )
		{
			return protocol_C1.ERR_S3HT_CHECK;
		}

		ret = IC_Check_24C02(icdev);
		if( ret != 0 )
		{
			return 1;
		}

		ret = IC_Check_24C04(icdev);
		if( ret != 0 )
		{
			return 2;
		}

		ret = IC_Check_24C08(icdev);
		if( ret != 0 )
		{
			return 3;
		}

		ret = IC_Check_24C16(icdev);
		if( ret != 0 )
		{
			return 4;
		}

		ret = IC_Check_24C32(icdev);
		if( ret != 0 )
		{
			return 5;
		}

		ret = IC_Check_24C64(icdev);
		if( ret != 0 )
		{
			return 6;
		}

		return 7;
	}

	public int  IC_Choose_4442(int icdev) {
		char sendDataHead[] = new char[512];
		char sendDataBody[] = new char[512];
		char sendDataEntire[] = new char[1024];
		char receiverDataHead[] = new char[1024];
		int sendDataLen[] = new int[2];
		int receiverSaveLen[] = new int[2];
		char _IC_Choose_4442 = (char)0xC2;

		if (mCurPortType == PT_SERIAL) {
			return s3ht_javacall.IC_Choose_4442( icdev );
		}
		else{
			sendDataBody[0] = 0;
			sendDataBody[1] = 0;
			sendDataBody[2] = 0;
			sendDataBody[3] = 0;
			sendDataBody[4] = _IC_Choose_4442;

			// Command 0x40 with select code 0xC2 in body[4].
			mProtocol.genSendBuf((char)0x40, sendDataHead, 0, (char)0x40,
					sendDataBody, 5, sendDataEntire, sendDataLen);

			return mProtocol.common_transfer(icdev, sendDataEntire, sendDataLen[0],
					receiverDataHead, receiverSaveLen);
		}
	}
	public int IC_ReadCount_SLE4442(int icdev) {
		char sendDataHead[] = new char[512];
		char sendDataBody[] = new char[512];
		char sendDataEntire[] = new char[1024];
		char receiverDataHead[] = new char[1024];
		int sendDataLen[] = new int[2];
		int receiverSaveLen[] = new int[2];

		if (mCurPortType == PT_SERIAL) {
			return s3ht_javacall.IC_ReadCount_SLE4442( icdev );
		}
		else{
			sendDataBody[0] = 0;
			sendDataBody[1] = 0;
			sendDataBody[2] = 0;
			sendDataBody[3] = 0;

			// Command 0x6A with a four-zero body. IC_ReadCount_SLE4428 sends the same frame.
			mProtocol.genSendBuf((char)0x6A, sendDataHead, 0, (char)0x6A,
					sendDataBody, 4, sendDataEntire, sendDataLen);

			// The transfer's return code is discarded. After a failure the result is whatever is
			// left in receiverDataHead[0], which is 0 if nothing was written.
			mProtocol.common_transfer(icdev, sendDataEntire, sendDataLen[0],
					receiverDataHead, receiverSaveLen);

			return (int)receiverDataHead[0];
		}
	}
	public int IC_CheckPass_SLE4442(int icdev,
			char[] password) {
		char sendDataHead[] = new char[512];
		char sendDataBody[] = new char[512];
		char sendDataEntire[] = new char[1024];
		char receiverDataHead[] = new char[1024];
		int sendDataLen[] = new int[2];
		int receiverSaveLen[] = new int[2];

		// A password shorter than 3 chars is rejected with ERR_S3HT_LEN before any port is used. Only the
		// first 3 chars are sent.
		if (password.length < 3) {
			return protocol_C1.ERR_S3HT_LEN;
		}

		if (mCurPortType == PT_SERIAL) {
			return s3ht_javacall.IC_CheckPass_SLE4442( icdev,password );
		}
		else{
			// Body[0] is 0x01 and the next three chars are zero, then the password follows.
			// Command 0x61 with a body length of 7.
			sendDataBody[0] = 0x01;
			sendDataBody[1] = 0;
			sendDataBody[2] = 0;
			sendDataBody[3] = 0;

			for (int i = 0; i < 3; i++) {
				sendDataBody[i + 4] = password[i];
			}

			mProtocol.genSendBuf((char)0x61, sendDataHead, 0, (char)0x61,
					sendDataBody, 7, sendDataEntire, sendDataLen);

			return mProtocol.common_transfer(icdev, sendDataEntire, sendDataLen[0],
					receiverDataHead, receiverSaveLen);
		}
	}
	public int IC_ChangePass_SLE4442(int icdev,
			char[] password) {
		char sendDataHead[] = new char[512];
		char sendDataBody[] = new char[512];
		char sendDataEntire[] = new char[1024];
		char receiverDataHead[] = new char[1024];
		int sendDataLen[] = new int[2];
		int receiverSaveLen[] = new int[2];

		// Same 3-char minimum as the check call. The new password is sent with the same 0x01
		// prefix layout under command 0x62.
		if (password.length < 3) {
			return protocol_C1.ERR_S3HT_LEN;
		}

		if (mCurPortType == PT_SERIAL) {
			return s3ht_javacall.IC_ChangePass_SLE4442( icdev,password );
		}
		else{
			sendDataBody[0] = 0x01;
			sendDataBody[1] = 0;
			sendDataBody[2] = 0;
			sendDataBody[3] = 0;

			for (int i = 0; i < 3; i++) {
				sendDataBody[i + 4] = password[i];
			}

			mProtocol.genSendBuf((char)0x62, sendDataHead, 0, (char)0x62,
					sendDataBody, 7, sendDataEntire, sendDataLen);

			return mProtocol.common_transfer(icdev, sendDataEntire, sendDataLen[0],
					receiverDataHead, receiverSaveLen);
		}
	}

	public int  IC_Choose_4428(int icdev) {
		char sendDataHead[] = new char[512];
		char sendDataBody[] = new char[512];
		char sendDataEntire[] = new char[1024];
		char receiverDataHead[] = new char[1024];
		int sendDataLen[] = new int[2];
		int receiverSaveLen[] = new int[2];
		char _IC_Choose_4428 = (char)0xC3;

		if (mCurPortType == PT_SERIAL) {
			return s3ht_javacall.IC_Choose_4428( icdev );
		}
		else{
			sendDataBody[0] = 0;
			sendDataBody[1] = 0;
			sendDataBody[2] = 0;
			sendDataBody[3] = 0;
			sendDataBody[4] = _IC_Choose_4428;

			// Command 0x40 with select code 0xC3.
			mProtocol.genSendBuf((char)0x40, sendDataHead, 0, (char)0x40,
					sendDataBody, 5, sendDataEntire, sendDataLen);

			return mProtocol.common_transfer(icdev, sendDataEntire, sendDataLen[0],
					receiverDataHead, receiverSaveLen);
		}
	}
	public int IC_ReadCount_SLE4428(int icdev) {
		char sendDataHead[] = new char[512];
		char sendDataBody[] = new char[512];
		char sendDataEntire[] = new char[1024];
		char receiverDataHead[] = new char[1024];
		int sendDataLen[] = new int[2];
		int receiverSaveLen[] = new int[2];

		if (mCurPortType == PT_SERIAL) {
			return s3ht_javacall.IC_ReadCount_SLE4428( icdev );
		}
		else{
			sendDataBody[0] = 0;
			sendDataBody[1] = 0;
			sendDataBody[2] = 0;
			sendDataBody[3] = 0;

			mProtocol.genSendBuf((char)0x6A, sendDataHead, 0, (char)0x6A,
					sendDataBody, 4, sendDataEntire, sendDataLen);

			// As in the 4442 version, the transfer result is ignored and the first reply char is
			// returned.
			mProtocol.common_transfer(icdev, sendDataEntire, sendDataLen[0],
					receiverDataHead, receiverSaveLen);

			return (int)receiverDataHead[0];
		}
	}
	public int IC_CheckPass_SLE4428(int icdev,
			char[] password) {
		char sendDataHead[] = new char[512];
		char sendDataBody[] = new char[512];
		char sendDataEntire[] = new char[1024];
		char receiverDataHead[] = new char[1024];
		int sendDataLen[] = new int[2];
		int receiverSaveLen[] = new int[2];

		// A password shorter than 2 chars is rejected with ERR_S3HT_LEN. Only the first 2 chars go after
		// the 0x03, 0xFE prefix.
		if (password.length < 2) {
			return protocol_C1.ERR_S3HT_LEN;
		}

		if (mCurPortType == PT_SERIAL) {
			return s3ht_javacall.IC_CheckPass_SLE4428( icdev,password );
		}
		else{
			sendDataBody[0] = 0x03;
			sendDataBody[1] = (char)0xFE;
			sendDataBody[2] = 0;
			sendDataBody[3] = 0;

			for (int i = 0; i < 2; i++) {
				sendDataBody[i + 4] = password[i];
			}

			// Command 0x61 with a body length of 6: 0x03, 0xFE, two zeros and two password chars.
			mProtocol.genSendBuf((char)0x61, sendDataHead, 0, (char)0x61,
					sendDataBody, 6, sendDataEntire, sendDataLen);

			return mProtocol.common_transfer(icdev, sendDataEntire, sendDataLen[0],
					receiverDataHead, receiverSaveLen);
		}
	}
	public int IC_ChangePass_SLE4428(int icdev,char[] password) {
		char sendDataHead[] = new char[512];
		char sendDataBody[] = new char[512];
		char sendDataEntire[] = new char[1024];
		char receiverDataHead[] = new char[1024];
		int sendDataLen[] = new int[2];
		int receiverSaveLen[] = new int[2];

		// Same 2-char minimum. The new password uses the 0x03, 0xFE layout under command 0x62.
		if (password.length < 2) {
			return protocol_C1.ERR_S3HT_LEN;
		}

		if (mCurPortType == PT_SERIAL) {
			return s3ht_javacall.IC_ChangePass_SLE4428( icdev,password );
		}
		else{

			sendDataBody[0] = 0x03;
			sendDataBody[1] = (char)0xFE;
			sendDataBody[2] = 0;
			sendDataBody[3] = 0;

			for (int i = 0; i < 2; i++) {
				sendDataBody[i + 4] = password[i];
			}

			mProtocol.genSendBuf((char)0x62, sendDataHead, 0, (char)0x62,
					sendDataBody, 6, sendDataEntire, sendDataLen);

			return mProtocol.common_transfer(icdev, sendDataEntire, sendDataLen[0],
					receiverDataHead, receiverSaveLen);
		}
	}

	/**
	 * The 102 card calls below exist only on the serial path. Every other port type gets
	 * ERR_NO_SUPPORT_FUNC.
	 */
	public int IC_Choose_102(int icdev) {

		if (mCurPortType == PT_SERIAL) {
			return s3ht_javacall.IC_Choose_102( icdev );
		}
		else{
			return protocol_C1.ERR_NO_SUPPORT_FUNC;//暂且不支持USB
		}
	}
	
	public int IC_ReadErrorCnt_102(int icdev,char[] password) {

		if (mCurPortType == PT_SERIAL) {
			return s3ht_javacall.IC_ReadErrorCnt_102( icdev,password );
		}
		else{
			return protocol_C1.ERR_NO_SUPPORT_FUNC;//暂且不支持USB
		}
	}
	
	public int IC_CheckUserCode_102(int icdev,char[] password) {

		if (mCurPortType == PT_SERIAL) {
			return s3ht_javacall.IC_CheckUserCode_102( icdev,password );
		}
		else{
			return protocol_C1.ERR_NO_SUPPORT_FUNC;//暂且不支持USB
		}
	}
	
	/**
	 * index is passed to the native call unchanged. This class does not check its range.
	 */
	public int IC_CheckFuseCode_102(int icdev,int index,char[] password) {

		if (mCurPortType == PT_SERIAL) {
			return s3ht_javacall.IC_CheckFuseCode_102( icdev,index, password
					);
		}
		else{
			return protocol_C1.ERR_NO_SUPPORT_FUNC;//暂且不支持USB
		}
	}
	
	public int IC_ChangeUserCode_102(int icdev,char[] password) {

		if (mCurPortType == PT_SERIAL) {
			return s3ht_javacall.IC_ChangeUserCode_102( icdev,password );
		}
		else{
			return protocol_C1.ERR_NO_SUPPORT_FUNC;//暂且不支持USB
		}
	}
	
	/**
	 * As with the other 102 calls, protocol ports get ERR_NO_SUPPORT_FUNC without any device I/O.
	 */
	public int IC_ChangeFuseCode_102(int icdev,int index, char[] password) {

		if (mCurPortType == PT_SERIAL) {
			return s3ht_javacall.IC_ChangeFuseCode_102( icdev,index,password
					);
		}
		else{
			return protocol_C1.ERR_NO_SUPPORT_FUNC;//暂且不支持USB
		}
	}

}
