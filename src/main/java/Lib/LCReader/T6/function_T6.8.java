package Lib.LCReader.T6;

import jcumf.umf_javacall;

/**
 * Each fw_ call either forwards to the umf_javacall routine of the same name when mCurPortType is
 * 1, or builds a frame with mProtocol.genSendBuf under its own command code and sends it with
 * common_transfer. The framed path reads reply data only when the status is 0.
 */
public class function_T6{
	
/**
 * Starts at 1 and nothing in this class reassigns it, so calls take the native path until
 * something outside changes it.
 */
private char mCurPortType = 1;
/**
 * Every framed branch dereferences this, so it must be set before mCurPortType leaves 1.
 */
private protocol_T6 mProtocol;


/**
 * Framed payload is the tag type followed by 8 UID bytes under command 0x94, so sUID needs at
 * least 8 elements.
 */
public short fw_reset_to_ready(int nPort, byte bTagType, byte[] sUID){
	if(mCurPortType == 1)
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
		// A (char) cast of a negative byte sign-extends, so (byte)0x9A becomes 0xFF9A. The same
		// holds for every byte copied into a char buffer in this class.
		sTmpData[0] = (char)bTagType;
		short i;
		for(i=0; i<8; i++){
		   sTmpData[i+1] = (char)sUID[i];
		}
		// Length 9 is 1 type byte plus 8 UID bytes. sTmpCmdData goes in with length 0 here and in
		// every other call.
		mProtocol.genSendBuf(' ', sTmpCmdData, 0, (char)0x94, sTmpData, 9, sSendBuf, sSendLen);
		// common_transfer returns an int, and the cast keeps only its low 16 bits. Every framed
		// method returns it the same way.
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}

/**
 * Framed payload is address, block count, key type and 8 password bytes, 11 units under command
 * 0x95. sPWD needs at least 8 elements.
 */
public short fw_readblock(int nPort, byte bAddr, byte bNum, byte bKeyType, 
						  byte[] sPWD, byte[] bLen, byte[] sData){
	if(mCurPortType == 1)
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
			mProtocol.genSendBuf(' ', sTmpCmdData, 0, (char)0x95, sTmpData, 11, sSendBuf, sSendLen);
			short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
			if(s == 0){
				// A reply of any length other than 5 units is rejected with 513 before bLen or
				// sData are touched.
				if(nRevRecdLen[0] != 5)
					return 513;
				// The first reply unit is the data length and the data follows it. A reply of 04 a
				// b c d sets bLen[0]=4 and sData[0..3]=a..d. A length unit of 0x80 or more becomes
				// a negative byte, so the loop copies nothing.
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


/**
 * Writes bNum blocks starting at bAddr. The framed path handles only one block per frame and
 * splits larger counts itself.
 */
public short fw_writeblock(int nPort, byte bKeyType, byte bAddr, byte bNum, byte[] sPWD,
		                   byte bLen, byte[] sData){
	if(mCurPortType == 1)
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
		// Block counts outside 1..6 are refused with 513 before anything is sent.
		if(bNum < 1 || bNum > 6){
			return 513;
		}
		else{
			// More than one block is sent as bNum separate one-block calls of 4 bytes each, so
			// sData must hold bNum*4 bytes and bLen is not read on this path. With bAddr=10 and
			// bNum=3, block 10 gets sData[0..3], block 11 gets [4..7] and block 12 gets [8..11].
			if(bNum!=1)
			{
				short i, j;
				for(i=0; i<bNum; i++){
					for(j=0; j<4; j++)
						sTmpData2[j] = sData[i*4+j];
					// The recursive call always takes the bNum==1 branch. bAddr+i wraps within a
					// byte, so bAddr=127 with i=1 gives -128.
					s = fw_writeblock(nPort, bKeyType, (byte)(bAddr+i), (byte)1, sPWD, (byte)4, sTmpData2);
					// The first failing block ends the loop and its status is returned. Blocks
					// written before it stay written.
					if(s!=0)return s;
				}
				// Reached only when every block returned 0.
				return s;
			}
			else{
				// Frame layout is key type, address, count, bLen data bytes and then 8 password
				// bytes.
				sTmpData[0] = (char)bKeyType;
				sTmpData[1] = (char)bAddr;
				sTmpData[2] = (char)bNum;
				short i;
				for(i=0; i<bLen; i++){
					sTmpData[i+3] = (char)sData[i];
				}
				for(i=0; i<8; i++){
				   // The password starts right after the data, at offset bLen+3, so with bLen=4 it
				   // fills units 7..14.
				   sTmpData[bLen + 3 + i] = (char)sPWD[i];
				}
				// 15 counts 3 leading bytes, 4 data bytes and 8 password bytes. That matches the
				// bLen of 4 that the multi-block path passes.
				mProtocol.genSendBuf(' ', sTmpCmdData, 0, (char)0x96, sTmpData, 15, sSendBuf, sSendLen);
				s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
				return s;
			}
		}
	}
}

/**
 * Framed payload is key type, block address and 8 password bytes, 10 units under command 0x97.
 */
public short fw_lock_block(int nPort, byte bKeyType, byte bAddr, byte[] sPWD){
	if(mCurPortType == 1)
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
		mProtocol.genSendBuf(' ', sTmpCmdData, 0, (char)0x97, sTmpData, 10, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
		}
	}


/**
 * Framed payload is key type, AFI value and 8 password bytes, 10 units under command 0x98.
 */
public short fw_write_afi(int nPort, byte bKeyType, byte bAfi, byte[] sPWD){
	if(mCurPortType == 1)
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
		mProtocol.genSendBuf(' ', sTmpCmdData, 0, (char)0x98, sTmpData, 10, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}


/**
 * Framed payload is under command 0x99, 10 units in all.
 */
public short fw_lock_afi(int nPort, byte bKeyType, byte bAfi, byte[] sPWD){
	if(mCurPortType == 1)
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
		// The first unit is the fixed value 0x0E, key type moves to the second slot and the
		// password follows at offset 2.
		sTmpData[0] = 0x0E;
		sTmpData[1] = (char)bKeyType;
		short i;
		for(i=0; i<8; i++){
		   sTmpData[i+2] = (char)sPWD[i];
		}
		mProtocol.genSendBuf(' ', sTmpCmdData, 0, (char)0x99, sTmpData, 10, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}



/**
 * Framed payload is key type, DSFID and 8 password bytes under command 0x9a.
 */
public short fw_write_dsfid(int nPort, byte bKeyType, byte bDsfid, byte[] sPWD){
	if(mCurPortType == 1)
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
		mProtocol.genSendBuf(' ', sTmpCmdData, 0, (char)0x9a, sTmpData, 10, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}


/**
 * Same layout as fw_write_dsfid, sent under command 0x9b instead.
 */
public short fw_lock_dsfid(int nPort, byte bKeyType, byte bDsfid, byte[] sPWD){
	if(mCurPortType == 1)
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
		mProtocol.genSendBuf(' ', sTmpCmdData, 0, (char)0x9b, sTmpData, 10, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}

/**
 * Framed payload is key type and 8 password bytes under command 0x9c. The whole reply is copied to
 * sData, which must be as long as the reply.
 */
public short fw_get_systeminfo(int nPort, byte bKeyType, byte[] sPWD, byte[] bLen, byte[] sData){
	if(mCurPortType == 1)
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
		mProtocol.genSendBuf(' ', sTmpCmdData, 0, (char)0x9c, sTmpData, 9, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		if(s == 0){
			// The reply length is narrowed to a byte, so 300 becomes 44. Lengths 128..255 turn
			// negative, and then the copy loop runs zero times.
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

/**
 * Same payload order as fw_readblock except that key type comes first, under command 0x9d. The
 * reply is copied whole, with the same byte narrowing of its length as fw_get_systeminfo.
 */
public short fw_get_securityinfo(int nPort, byte bKeyType, byte bAddr, byte bNum, byte[] sPWD, byte[] bLen, byte[] sData){
	if(mCurPortType == 1)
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
		mProtocol.genSendBuf(' ', sTmpCmdData, 0, (char)0x9d, sTmpData, 11, sSendBuf, sSendLen);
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

/**
 * Framed payload is 8 old-password bytes, the key type, then 4 new-password bytes, 13 units under
 * command 0x9e. sNewPWD needs at least 4 elements.
 */
public short fw_set_password(int nPort, byte[] sPWD, byte bKeyType, byte[] sNewPWD){
	if(mCurPortType == 1)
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
		mProtocol.genSendBuf(' ', sTmpCmdData, 0, (char)0x9e, sTmpData, 13, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}


/**
 * Builds the same 13-unit frame as fw_set_password and differs only in command code 0x9f.
 */
public short fw_write_password(int nPort, byte[] sPWD, byte bKeyType, byte[] sNewPWD){
	if(mCurPortType == 1)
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
		mProtocol.genSendBuf(' ', sTmpCmdData, 0, (char)0x9f, sTmpData, 13, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}

/**
 * Framed payload is just the 8 bytes of sPWD under command 0xa0.
 */
public short fw_icode_64bitProtect(int nPort, byte sPWD[]){
	if(mCurPortType == 1)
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
		mProtocol.genSendBuf(' ', sTmpCmdData, 0, (char)0xa0, sTmpData, 8, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}


/**
 * Framed payload is 8 password bytes, then bPass and bProt, 10 units under command 0xa1.
 */
public short fw_protect_page(int nPort, byte[] sPWD, byte bPass, byte bProt){
	if(mCurPortType == 1)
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
		mProtocol.genSendBuf(' ', sTmpCmdData, 0, (char)0xa1, sTmpData, 10, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}


/**
 * Framed payload is key type, bLen and bOffSet, 3 units under command 0x88. Every reply unit is
 * copied into sData.
 */
public short fw_request_b(int nPort, byte bKeyType, byte bLen, byte bOffSet, byte[] sData){
	if(mCurPortType == 1)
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
		mProtocol.genSendBuf(' ', sTmpCmdData, 0, (char)0x88, sTmpData, 3, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		if(s == 0){
			short i;
			// The copy runs over the full reply length, so sData must be at least that long.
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


/**
 * Framed payload is the first 4 bytes of sData followed by bTR1, 5 units under command 0x8a.
 */
public short fw_attrib(int nPort, byte[] sData, byte bTR1){
	if(mCurPortType == 1)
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
		mProtocol.genSendBuf(' ', sTmpCmdData, 0, (char)0x8a, sTmpData, 5, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}



public short fw_check_at(int nPort, byte bKeyFrom, byte[] sPWD){
	if(mCurPortType == 1)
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
		// Every _at call shares command 0x89 and differs by this first unit: 0x06 here, 0x04 read,
		// 0x03 write, 0x02 lock, 0x0A halt and 0x0E count. The key selector and 8 password bytes
		// follow.
		sTmpData[0] = 0x06;
		sTmpData[1] = (char)bKeyFrom;
		short i;
		for(i=0; i<8; i++){
			sTmpData[i+2] = (char)sPWD[i];
		}
		mProtocol.genSendBuf(' ', sTmpCmdData, 0, (char)0x89, sTmpData, 5, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}


public short fw_read_at(int nPort, byte bKeyFrom, byte[] sPWD, byte recvData[]){
	if(mCurPortType == 1)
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
		mProtocol.genSendBuf(' ', sTmpCmdData, 0, (char)0x89, sTmpData, 10, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		if(s == 0){
			// Reply units 0 and 1 are skipped and units 2..9 go to recvData[0..7], whatever
			// nRevRecdLen holds. recvData needs 8 elements.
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
	if(mCurPortType == 1)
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
		mProtocol.genSendBuf(' ', sTmpCmdData, 0, (char)0x89, sTmpData, 10, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}


public short fw_changekey_at(int nPort, byte[] sPWD){
	if(mCurPortType == 1)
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
		// With both leading units fixed at 0x03, this frame is identical to fw_write_at called
		// with bKeyFrom of 3.
		sTmpData[0] = 0x03;
		sTmpData[1] = 0x03;
		short i;
		for(i=0; i<8; i++){
			sTmpData[i+2] = (char)sPWD[i];
		}
		mProtocol.genSendBuf(' ', sTmpCmdData, 0, (char)0x89, sTmpData, 10, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}

public short fw_lock_at(int nPort, byte bKeyFrom, byte[] sPWD){
	if(mCurPortType == 1)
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
		mProtocol.genSendBuf(' ', sTmpCmdData, 0, (char)0x89, sTmpData, 10, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}

/**
 * Sends nSrcLen raw bytes from sSrcData under command 0x89 and returns the raw reply. sSrcBuf
 * holds 2048 units, so a longer nSrcLen throws ArrayIndexOutOfBoundsException.
 */
public short fw_CommandLink_at(int nPort, byte[] sSrcData, int nSrcLen, byte[] sRetData, int[] nRetLen)
{
	if(mCurPortType == 1)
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
		mProtocol.genSendBuf(' ', sTmpCmdData, 0, (char)0x89, sSrcBuf, nSrcLen, sSendBuf, sSendLen);
		s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		if(s == 0){
			// nRetLen[0] reports the full reply length even when fewer bytes are copied below.
			nRetLen[0] = nRevRecdLen[0];
			// The copy count is the length modulo 2048, so a 2050-unit reply copies 2 bytes and a
			// 2048-unit reply copies none. sRetData must hold up to 2047 bytes.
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
	if(mCurPortType == 1)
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
		// '\n' puts the value 0x0A in the first unit.
		sTmpData[0] = '\n';
		sTmpData[1] = (char)bKeyFrom;
		short i;
		for(i=0; i<8; i++){
			sTmpData[i+2] = (char)sPWD[i];
		}
		mProtocol.genSendBuf(' ', sTmpCmdData, 0, (char)0x89, sTmpData, 10, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}

public short fw_count_at(int nPort, byte bKeyFrom, byte[] sPWD){
	if(mCurPortType == 1)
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
		// The value 0x0E in the first unit sets this frame apart from the other 0x89 calls.
		sTmpData[0] = 0x0E;
		sTmpData[1] = (char)bKeyFrom;
		short i;
		for(i=0; i<8; i++){
			sTmpData[i+2] = (char)sPWD[i];
		}
		mProtocol.genSendBuf(' ', sTmpCmdData, 0, (char)0x89, sTmpData, 10, sSendBuf, sSendLen);
		short s = (short)mProtocol.common_transfer(nPort, sSendBuf, sSendLen[0], sRetRecdData, nRevRecdLen);
		return s;
	}
}
}
