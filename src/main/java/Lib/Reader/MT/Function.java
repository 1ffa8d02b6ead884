/*
 * Drives a contactless card reader. Each operation either forwards to the native serial calls in
 * ab_javacall or, for other port types, builds a PROTOCOL_CMM frame (command, data length, data
 * bytes) and sends it with protocol_rf_ab.rfab_CommonTransfer. Reply bytes come back in a 255-byte
 * buffer with their count in iLen[0], and are copied into the caller's arrays. The path is chosen
 * by mCurPortType, which lc_init_ex sets, so lc_init_ex must run before the other calls for USB or
 * Bluetooth to be used. Every call returns a status where 0 means success, and a reply of the
 * wrong length is turned into 0x201 here. Single values are passed out through element 0 of caller
 * arrays.
 */
package Lib.Reader.MT;

import FWPubLib.pl_javacall;

import Lib.General.Convert;

import android.app.Activity;
import android.os.Handler;

import jAB.ab_javacall;

/**
 * One instance holds one port-type choice, shared by every method: calls on any channel follow the
 * mCurPortType set by the most recent lc_init_ex.
 */
public class Function {
	public static final char PT_SERIAL = 0x01;// 串口类型
	public static final char PT_USB = 0x02;// USB类型
	public static final char PT_BLUETOOTH = 0x03;// 蓝牙类型

	/**
	 * Created once in the constructor and used by every non-serial request; it is public, so
	 * callers can also reach the protocol layer directly.
	 */
	public protocol_rf_ab mProtocol;

	/**
	 * Defaults to PT_SERIAL, so until lc_init_ex runs every method forwards to ab_javacall.
	 */
	private char mCurPortType = PT_SERIAL;

	// 函数说明：构造函数,初始化变量

	public Function(Activity activity, Handler mHandler) {
		mProtocol = new protocol_rf_ab(activity, mHandler);

	}

	// 函数说明：打开仪表对象
	// 输入参数：iChannelNo 通道号,同时作为端口类型
	// pPortPar 仪表参数
	// iParLen pPortPar实际长度
	// 输出参数：无
	public int lc_init_ex(int iChannelNo, // 通道号
			char[] pPortPar, // 串口端口号
			int iParLen) // pPortPar实际长度
	{
		// The channel number doubles as the port type: 1 goes to the native serial init, and any
		// other value (2, 3 or anything else) goes to protocol_open. The char cast keeps only the
		// low 16 bits.
		mCurPortType = (char) iChannelNo;
		if (mCurPortType == PT_SERIAL) {
			return ab_javacall.lc_init_ex(iChannelNo, pPortPar, iParLen);
		} else {
			return mProtocol.protocol_open(iChannelNo, pPortPar, iParLen);
		}

	}

	// 函数说明：关闭仪表对象
	// 输入参数：iChannelNo 通道号
	// 输出参数：无
	public int lc_exit(int iChannelNo) {
		// The path is chosen by the type stored by the last lc_init_ex, not by the iChannelNo
		// passed here.
		if (mCurPortType == PT_SERIAL) {
			return ab_javacall.lc_exit(iChannelNo);
		} else {
			return mProtocol.protocol_close(iChannelNo);
		}
	}

	// 函数说明：ASC码转换成HEX码
	// 输入参数：pIn 输入的ASC字符串
	// iLen 输入参数的实际长度
	// 输出参数：pOut 保存转换后的HEX码
	public int a_hex(char[] pOut, // 保存转换后的HEX码
			char[] pIn, // 输入的ASC字符串
			int iLen) // 输入参数的实际长度
	{
		Convert convet = new Convert();
		// Convert takes the input array first and the output second, the reverse of this method's
		// parameter order.
		return convet.asc2hex(pIn, pOut, iLen);
	}

	// 函数说明：HEX码转换成ASC码
	// 输入参数：pIn 输入的HEX码
	// iLen 输入参数的实际长度
	// 输出参数：pOut 保存转换后的ASC码
	public int hex_a(char[] pOut, // 保存转换后的ASC码
			char[] pIn, // 输入的HEX码
			int iLen) // 输入参数的实际长度
	{
		Convert convet = new Convert();
		// The count passed on is iLen halved, so iLen counts output characters, two per input
		// byte; lc_card_str passes 8, so 4 serial-number bytes are converted.
		return convet.hex2asc(pIn, pOut, iLen / 2);
	}

	/**
	 * Sends a command with no data and copies the reply into pData one byte per char. pData must
	 * hold at least iLen[0] chars, and an empty reply becomes 0x201.
	 */
	public int lc_getver(int iChannelNo, // 通道号
			char[] pData) // 版本信息
	{
		int iStatus = 0;
		int iLen[] = new int[2];
		// iLen[0] receives the reply length from rfab_CommonTransfer; only element 0 of iLen is
		// ever read, here and in the other methods.
		byte[] pBuf = new byte[255];

		if (mCurPortType == PT_SERIAL) {
			return ab_javacall.lc_getver(iChannelNo, pData);
		}

		protocol_rf_ab.PROTOCOL_CMM pCmm = new protocol_rf_ab.PROTOCOL_CMM();

		pCmm.CMD = protocol_rf_ab.RFAB_GETVER;
		pCmm.DATALEN = 0;
		pCmm.pData = new byte[pCmm.DATALEN];

		iStatus = mProtocol.rfab_CommonTransfer(iChannelNo, pCmm, pBuf,
				iLen);

		if (iStatus == 0) {
			if (iLen[0] != 0) {
				for (int iIndex = 0; iIndex < iLen[0]; iIndex++) {
					// Casting a negative byte to char sign-extends it: a reply byte 0x80 is stored
					// as 0xFF80, not 0x0080.
					pData[iIndex] = (char) pBuf[iIndex];
				}
			} else
				iStatus = 0x201; /* ERROR_LEN */
		}

		// The status is narrowed to 16 bits and then widened back to int.
		return (short) iStatus;
	}

	public int lc_setReaderMode(int iChannelNo, // 通道号
			byte uc_mode) // 读卡器模式
	{
		// Only the transfer status is returned; any reply bytes are ignored.
		short iStatus = 0;
		int iLen[] = new int[2];
		byte[] pBuf = new byte[255];

		if (mCurPortType == PT_SERIAL) {
			return ab_javacall.lc_setReaderMode(iChannelNo, uc_mode);
		}

		protocol_rf_ab.PROTOCOL_CMM pCmm = new protocol_rf_ab.PROTOCOL_CMM();
		pCmm.CMD = protocol_rf_ab.RFAB_READER_MODE;
		pCmm.DATALEN = 1;
		pCmm.pData = new byte[pCmm.DATALEN];
		pCmm.pData[0] = uc_mode;
		iStatus = (short) mProtocol.rfab_CommonTransfer(iChannelNo, pCmm, pBuf,
				iLen);

		return iStatus;
	}

	public int lc_beep(int iChannelNo, // 通道号
			int iTime) // 蜂鸣时间
	{
		short iStatus = 0;
		int iLen[] = new int[2];
		byte[] pBuf = new byte[255];

		if (mCurPortType == PT_SERIAL) {
			return ab_javacall.lc_beep(iChannelNo, iTime);
		}

		protocol_rf_ab.PROTOCOL_CMM pCmm = new protocol_rf_ab.PROTOCOL_CMM();
		pCmm.CMD = protocol_rf_ab.RFAB_BEEP;
		pCmm.DATALEN = 2;
		pCmm.pData = new byte[pCmm.DATALEN];

		for (int iIndex = 0; iIndex < 2; iIndex++) {
			// The time goes out low byte first and only 16 bits are kept: iTime 300 (0x012C) is
			// sent as {0x2C, 0x01}.
			pCmm.pData[iIndex] = (byte) (iTime >> (iIndex * 8));
		}

		iStatus = (short) mProtocol.rfab_CommonTransfer(iChannelNo, pCmm, pBuf,
				iLen);

		return iStatus;
	}

	public int lc_request(int iChannelNo, // 通道号
			byte uc_Mode, // 模式
			int[] puATQ) // 返回的卡类型
	{
		int iStatus = 0;
		int iLen[] = new int[2];
		byte[] pBuf = new byte[255];

		if (mCurPortType == PT_SERIAL) {
			return ab_javacall.lc_request(iChannelNo, uc_Mode, puATQ);
		}

		protocol_rf_ab.PROTOCOL_CMM pCmm = new protocol_rf_ab.PROTOCOL_CMM();

		// 设置命令
		pCmm.CMD = protocol_rf_ab.RFAB_REQUEST;
		// 设置命令长度
		pCmm.DATALEN = 1;
		// Mode 0 sends 0x26, and any other mode value sends 0x52.
		pCmm.pData = new byte[pCmm.DATALEN];
		// 设置命令值
		if (uc_Mode == 0)
			pCmm.pData[0] = 0x26;
		else
			pCmm.pData[0] = 0x52;

		iStatus = mProtocol.rfab_CommonTransfer(iChannelNo, pCmm, pBuf,
				iLen);

		if (iStatus == 0) {
			// The result is reset first, because the loop adds into it. pBuf[1] becomes the high
			// byte and pBuf[0] the low byte, so {0x04, 0x00} gives 0x0004. The & 0xff stops sign
			// extension, and the reply length is not checked.
			puATQ[0] = 0;
			// 卡类型采用小端模式传回，所以按小端模式处理
			for (int iIndex = 0; iIndex < 2; iIndex++) {
				puATQ[0] += (pBuf[1 - iIndex] & 0xff) << ((1 - iIndex) * 8);
			}
		}

		return iStatus;
	}

	public int lc_anticoll(int iChannelNo, // 通道号
			byte ucBcnt, // 设置防碰撞财数
			long[] pSnr) // 返回的卡序列号
	{
		int iStatus = 0;
		int iLen[] = new int[2];
		byte[] pBuf = new byte[255];
		// Holds the 4 serial-number bytes before MultiByteToUL turns them into one int.
		char[] pChar = new char[8];
		int[] pInt = new int[2];

		if (mCurPortType == PT_SERIAL) {
			return ab_javacall.lc_anticoll(iChannelNo, ucBcnt, pSnr);
		}

		protocol_rf_ab.PROTOCOL_CMM pCmm = new protocol_rf_ab.PROTOCOL_CMM();

		// 设置命令
		pCmm.CMD = protocol_rf_ab.RFAB_ANTICOLL;
		// 设置命令长度
		pCmm.DATALEN = 0;
		pCmm.pData = new byte[pCmm.DATALEN];

		iStatus = mProtocol.rfab_CommonTransfer(iChannelNo, pCmm, pBuf,
				iLen);

		if (iStatus == 0) {
			// The serial number must be exactly 4 bytes; any other length fails with 0x201.
			if (iLen[0] != 0x04) {
				iStatus = 0x201;
			} else {
				for (int iIndex = 0; iIndex < iLen[0]; iIndex++) {
					pChar[iIndex] = (char) pBuf[iIndex];
				}
				pl_javacall.MultiByteToUL(pChar, 4, 0, pInt);
				// Widening int to long sign-extends it, so a value with its top bit set becomes
				// negative. lc_select and lc_card_str use only the low 4 bytes, so they see the
				// same bits either way.
				pSnr[0] = pInt[0];
			}
		}
		return iStatus;
	}

	public int lc_select(int iChannelNo, // 通道号
			long puSnr, // 设置序列号
			byte[] puSAK) // 返回的SAK字节
	{
		int iStatus = 0;
		int iLen[] = new int[2];
		byte[] pBuf = new byte[255];

		if (mCurPortType == PT_SERIAL) {
			return ab_javacall.lc_select(iChannelNo, puSnr, puSAK);
		}

		protocol_rf_ab.PROTOCOL_CMM pCmm = new protocol_rf_ab.PROTOCOL_CMM();

		// 设置命令
		pCmm.CMD = protocol_rf_ab.RFAB_SELECT;
		// 设置命令长度
		pCmm.DATALEN = 0x04;
		pCmm.pData = new byte[pCmm.DATALEN];
		// 采用小端方式发送，所以要按小端模式处理
		for (int iIndex = 0; iIndex < 4; iIndex++) { /* 4:卡序列号长度 */
			// The serial number is sent low byte first: 0x11223344 goes out as 44 33 22 11, and
			// bits above 32 are ignored.
			pCmm.pData[iIndex] = (byte) ((puSnr >> (iIndex * 8)) & 0xff);
		}

		iStatus = mProtocol.rfab_CommonTransfer(iChannelNo, pCmm, pBuf,
				iLen);

		if (iStatus == 0) {
			// Only the first reply byte is kept as the SAK; the reply length is not checked.
			puSAK[0] = pBuf[0];
		}

		return iStatus;
	}

	/**
	 * Chains request, anticollision and select, stopping at the first nonzero status and returning
	 * it. pSnr[0] keeps the anticollision serial even if select then fails.
	 */
	public int lc_card(int iChannelNo, byte uc_Mode, long[] pSnr) {
		int iRet = 0;
		byte[] pSAK = new byte[2];
		int[] puATQ = new int[2];

		iRet = lc_request(iChannelNo, uc_Mode, puATQ);

		if (iRet == 0) {
			// On the non-serial path the count argument is not put into the frame at all.
			iRet = lc_anticoll(iChannelNo, (byte) 0, pSnr);

			if (iRet == 0)
				iRet = lc_select(iChannelNo, pSnr[0], pSAK);
		}

		return iRet;
	}

	public int lc_card_str(int iChannelNo, byte uc_Mode, char[] pSnr) {
		int iRet = 0;
		long[] pTempSnr = new long[2];
		char[] pChar = new char[8];
		iRet = lc_card(iChannelNo, uc_Mode, pTempSnr);

		if (iRet == 0) {
			for (int iIndex = 0; iIndex < 4; iIndex++) { /* 4卡序列号占用4个字节 */
				// The low 4 bytes of the serial are unpacked low byte first: 0x11223344 gives
				// {0x44, 0x33, 0x22, 0x11}. hex_a then converts those 4 bytes into characters in
				// pSnr.
				pChar[iIndex] = (char) ((pTempSnr[0] >> (iIndex * 8)) & 0xff);
			}
			Function.this.hex_a(pSnr, pChar, 8);/* 返回卡序列号 */
		}
		return iRet;
	}

	/**
	 * Frame is 8 bytes: key type, block number, then 6 key bytes, so pKey must hold at least 6
	 * bytes.
	 */
	public int lc_authenticate(int iChannelNo, // 通道号
			byte keyType, // 校验密匙类型
			byte secnr, // 需要校验的扇区
			byte[] pKey // 存放密码的数组
	) {
		int iStatus;
		int iLen[] = new int[2];
		byte[] pBuf = new byte[255];

		if (mCurPortType == PT_SERIAL)
			return ab_javacall.lc_authenticate(iChannelNo, keyType, secnr, pKey);

		protocol_rf_ab.PROTOCOL_CMM pCmm = new protocol_rf_ab.PROTOCOL_CMM();
		// 设置命令
		pCmm.CMD = protocol_rf_ab.RFAB_M1AUTHENPASS;
		// 设置命令长度
		pCmm.DATALEN = 8;
		pCmm.pData = new byte[pCmm.DATALEN];

		pCmm.pData[0] = keyType; /* 密匙类型 */
		pCmm.pData[1] = secnr; /* 块号 */

		for (int iIndex = 0; iIndex < 6; iIndex++) { /* 6:密匙长度 */
			pCmm.pData[iIndex + 2] = pKey[iIndex];
		}

		iStatus = mProtocol.rfab_CommonTransfer(iChannelNo, pCmm, pBuf,
				iLen);

		if (iStatus == 0) {
			iStatus = 0;
		}

		return iStatus;
	}

	/**
	 * Reads one block; the reply must be exactly 16 bytes or the status becomes 0x201, and pData
	 * must hold 16 bytes.
	 */
	public int lc_mfRead(int iChannelNo, // 通道号
			byte secnr, // 输入扇区
			byte[] pData) // 返回数据
	{
		int iStatus = 0;
		int iLen[] = new int[2];
		byte[] pBuf = new byte[255];

		if (mCurPortType == PT_SERIAL)
			return ab_javacall.lc_mfRead(iChannelNo, secnr, pData);

		protocol_rf_ab.PROTOCOL_CMM pCmm = new protocol_rf_ab.PROTOCOL_CMM();
		// 设置命令
		pCmm.CMD = protocol_rf_ab.RFAB_M1READ;
		// 设置命令长度
		pCmm.DATALEN = 1;
		pCmm.pData = new byte[pCmm.DATALEN];

		// 设置数据块
		pCmm.pData[0] = secnr;
		iStatus = mProtocol.rfab_CommonTransfer(iChannelNo, pCmm, pBuf,
				iLen);

		if (iStatus == 0) {
			if (iLen[0] == 16) {
				for (int iIndex = 0; iIndex < 16; iIndex++) { /* 16:扇区长度 */
					pData[iIndex] = pBuf[iIndex];
				}
			} else
				iStatus = 0x201; /* ERROR_LEN */
		}

		return iStatus;
	}

	/**
	 * On the non-serial path this sends the same RFAB_M1READ frame as lc_mfRead, with the same
	 * 16-byte reply rule; only the serial call differs.
	 */
	public int lc_read_NTag(int iChannelNo, // 通道号
			byte secnr, // 输入扇区
			byte[] pData) // 返回数据
	{
		int iStatus = 0;
		int iLen[] = new int[2];
		byte[] pBuf = new byte[255];

		if (mCurPortType == PT_SERIAL)
			return ab_javacall.lc_read_NTag(iChannelNo, secnr, pData);

		protocol_rf_ab.PROTOCOL_CMM pCmm = new protocol_rf_ab.PROTOCOL_CMM();
		// 设置命令
		pCmm.CMD = protocol_rf_ab.RFAB_M1READ;
		// 设置命令长度
		pCmm.DATALEN = 1;
		pCmm.pData = new byte[pCmm.DATALEN];

		// 设置数据块
		pCmm.pData[0] = secnr;
		iStatus = mProtocol.rfab_CommonTransfer(iChannelNo, pCmm, pBuf,
				iLen);

		if (iStatus == 0) {
			if (iLen[0] == 16) {
				for (int iIndex = 0; iIndex < 16; iIndex++) { /* 16:扇区长度 */
					pData[iIndex] = pBuf[iIndex];
				}
			} else
				iStatus = 0x201; /* ERROR_LEN */
		}

		return iStatus;
	}

	/**
	 * Authentication and read go in one frame laid out as lc_authenticate's (key type, block, 6
	 * key bytes), and the reply must be 16 bytes.
	 */
	public int lc_read_convenient(int iChannelNo, // 通道号
			byte keyType, byte secnr, // 输入扇区
			byte[] pKey, byte[] pData) // 返回数据
	{
		int iStatus = 0;
		int iLen[] = new int[2];
		byte[] pBuf = new byte[255];

		if (mCurPortType == PT_SERIAL)
			return ab_javacall.lc_read_convenient(iChannelNo, keyType, secnr,
					pKey, pData);

		protocol_rf_ab.PROTOCOL_CMM pCmm = new protocol_rf_ab.PROTOCOL_CMM();
		// 设置命令
		pCmm.CMD = protocol_rf_ab.RFAB_M1READ_CONV;
		// 设置命令长度
		pCmm.DATALEN = 8; // 2+密码
		pCmm.pData = new byte[8];

		// 设置数据块
		pCmm.pData[0] = keyType;
		pCmm.pData[1] = secnr;

		for (int i = 0; i < 6; i++) {
			pCmm.pData[2 + i] = pKey[i];
		}

		iStatus = mProtocol.rfab_CommonTransfer(iChannelNo, pCmm, pBuf,
				iLen);

		if (iStatus == 0) {
			if (iLen[0] == 16) {
				for (int iIndex = 0; iIndex < 16; iIndex++) { /* 16:扇区长度 */
					pData[iIndex] = pBuf[iIndex];
				}
			} else
				iStatus = 0x201; /* ERROR_LEN */
		}

		return iStatus;
	}

	/**
	 * Frame is the block number followed by 16 data bytes, 17 in all; pData must supply at least
	 * 16 bytes.
	 */
	public int lc_mfWrite(int iChannelNo, // 通道号
			byte secnr, // 输入块
			byte[] pData) // 写入数据
	{
		int iStatus = 0;
		int iLen[] = new int[2];
		byte[] pBuf = new byte[255];
		if (mCurPortType == PT_SERIAL)
			return ab_javacall.lc_mfWrite(iChannelNo, secnr, pData);

		protocol_rf_ab.PROTOCOL_CMM pCmm = new protocol_rf_ab.PROTOCOL_CMM();
		// 设置命令
		pCmm.CMD = protocol_rf_ab.RFAB_M1WRITE;
		// 设置命令长度
		pCmm.DATALEN = 17;
		pCmm.pData = new byte[pCmm.DATALEN];
		// 设置数据块
		pCmm.pData[0] = secnr;

		for (int iIndex = 0; iIndex < 16; iIndex++) { /* 16:扇区长度 */
			pCmm.pData[iIndex + 1] = pData[iIndex];
		}

		iStatus = mProtocol.rfab_CommonTransfer(iChannelNo, pCmm, pBuf,
				iLen);

		if (iStatus == 0) {
			iStatus = 0;
		}
		return iStatus;
	}

	/**
	 * On the non-serial path this is the same RFAB_M1WRITE frame as lc_mfWrite.
	 */
	public int lc_write_NTag(int iChannelNo, // 通道号
			byte secnr, // 输入块
			byte[] pData) // 写入数据
	{
		int iStatus = 0;
		int iLen[] = new int[2];
		byte[] pBuf = new byte[255];
		if (mCurPortType == PT_SERIAL)
			return ab_javacall.lc_write_NTag(iChannelNo, secnr, pData);

		protocol_rf_ab.PROTOCOL_CMM pCmm = new protocol_rf_ab.PROTOCOL_CMM();
		// 设置命令
		pCmm.CMD = protocol_rf_ab.RFAB_M1WRITE;
		// 设置命令长度
		pCmm.DATALEN = 17;
		pCmm.pData = new byte[pCmm.DATALEN];
		// 设置数据块
		pCmm.pData[0] = secnr;

		for (int iIndex = 0; iIndex < 16; iIndex++) { /* 16:扇区长度 */
			pCmm.pData[iIndex + 1] = pData[iIndex];
		}

		iStatus = mProtocol.rfab_CommonTransfer(iChannelNo, pCmm, pBuf,
				iLen);

		if (iStatus == 0) {
			iStatus = 0;
		}
		return iStatus;
	}

	/**
	 * Frame offsets: 0 is the key type, 1 the block, 2 to 7 the key and 8 to 23 the 16 data bytes.
	 */
	public int lc_write_convenient(int iChannelNo, // 通道号
			byte keyType, // 密匙类型
			byte secnr, // 输入块
			byte[] pKey, // 密码
			byte[] pData) // 写入数据
	{
		int iStatus = 0;
		int iLen[] = new int[2];
		byte[] pBuf = new byte[255];
		if (mCurPortType == PT_SERIAL)
			return ab_javacall.lc_write_convenient(iChannelNo, keyType, secnr,
					pKey, pData);

		protocol_rf_ab.PROTOCOL_CMM pCmm = new protocol_rf_ab.PROTOCOL_CMM();
		// 设置命令
		pCmm.CMD = protocol_rf_ab.RFAB_M1WRITE_CONV;
		// 设置命令长度
		pCmm.DATALEN = 24; // 2+6+16
		pCmm.pData = new byte[24];
		// 设置数据块
		pCmm.pData[0] = keyType;
		pCmm.pData[1] = secnr;

		for (int iIndex = 0; iIndex < 6; iIndex++) {
			pCmm.pData[iIndex + 2] = pKey[iIndex];
		}

		for (int iIndex = 0; iIndex < 16; iIndex++) { /* 16:扇区长度 */
			pCmm.pData[iIndex + 8] = pData[iIndex];
		}

		iStatus = mProtocol.rfab_CommonTransfer(iChannelNo, pCmm, pBuf,
				iLen);

		if (iStatus == 0) {
			iStatus = 0;
		}
		return iStatus;
	}

	public int lc_halt(int iChannelNo) {
		int iStatus = 0;
		int iLen[] = new int[2];
		byte[] pBuf = new byte[255];

		if (mCurPortType == PT_SERIAL)
			return ab_javacall.lc_halt(iChannelNo);

		// 设置命令
		protocol_rf_ab.PROTOCOL_CMM pCmm = new protocol_rf_ab.PROTOCOL_CMM();
		pCmm.CMD = protocol_rf_ab.RFAB_HALT;
		// 设置命令长度
		pCmm.DATALEN = 0;
		pCmm.pData = new byte[pCmm.DATALEN];

		iStatus = mProtocol.rfab_CommonTransfer(iChannelNo, pCmm, pBuf,
				iLen);

		if (iStatus == 0) {
			iStatus = 0;
		}

		return iStatus;
	}

	/**
	 * Rewrites a sector's trailer block with the combined authenticate-and-write command, using
	 * the old key to authenticate. pNewKey supplies all 16 bytes written to the block, not only a
	 * 6-byte key.
	 */
	public int lc_updateKey(int iChannelNo, // 通道号
			byte keyType, // A或B
			byte secnr, // 扇区号
			byte[] pOldKey, // 原密码
			byte[] pNewKey) // 新密码
	{
		int iStatus = 0;
		int iLen[] = new int[2];
		byte[] pBuf = new byte[255];
		if (mCurPortType == PT_SERIAL)
			return ab_javacall.lc_updateKey(iChannelNo, keyType, secnr, pOldKey,
					pNewKey);

		protocol_rf_ab.PROTOCOL_CMM pCmm = new protocol_rf_ab.PROTOCOL_CMM();
		// 设置命令
		pCmm.CMD = protocol_rf_ab.RFAB_M1WRITE_CONV;
		// 设置命令长度
		pCmm.DATALEN = 24;
		pCmm.pData = new byte[pCmm.DATALEN];

		// 设置数据块: 密钥类型, 扇区尾块
		pCmm.pData[0] = keyType;
		// Maps a sector to its last block. Sectors below 32 have 4 blocks, so sector 5 gives 5*4+3
		// = 23. From sector 32 on, sectors have 16 blocks starting at 0x80, so sector 33 gives
		// 128+16+15 = 159. The & 0xff reads secnr as unsigned, and sectors 0 to 39 fit in one
		// byte.
		pCmm.pData[1] = (byte) ((secnr & 0xff) < 32 ? (secnr & 0xff) * 4 + 3 : 0x80 + ((secnr & 0xff) - 32) * 16 + 15);

		for (int iIndex = 0; iIndex < 6; iIndex++) { /* 6:密匙长度 */
			pCmm.pData[iIndex + 2] = pOldKey[iIndex];
		}

		for (int iIndex = 0; iIndex < 16; iIndex++) { /* 16:扇区长度 */
			pCmm.pData[iIndex + 8] = pNewKey[iIndex];
		}

		iStatus = mProtocol.rfab_CommonTransfer(iChannelNo, pCmm, pBuf,
				iLen);

		if (iStatus == 0) {
			iStatus = 0;
		}
		return iStatus;
	}

	public int lc_initval(int iChannelNo, // 通道号
			byte secnr, // 输入块
			int Value) // 写入初值
	{
		int iStatus = 0;
		int iLen[] = new int[2];
		byte[] pBuf = new byte[255];
		char[] pChar = new char[8];

		if (mCurPortType == PT_SERIAL)
			return ab_javacall.lc_initval(iChannelNo, secnr, Value);

		protocol_rf_ab.PROTOCOL_CMM pCmm = new protocol_rf_ab.PROTOCOL_CMM();
		// 设置命令
		pCmm.CMD = protocol_rf_ab.RFAB_INITVAL;
		// 设置命令长度
		pCmm.DATALEN = 5;
		pCmm.pData = new byte[pCmm.DATALEN];
		// 设置数据块
		pCmm.pData[0] = secnr;
		// ULToMultiByte spreads Value over 4 chars of pChar; each is narrowed to a byte after the
		// block number, giving a 5-byte frame.
		pl_javacall.ULToMultiByte(Value, pChar, 4, 0);

		for (int iIndex = 0; iIndex < 4; iIndex++) { /* 4:钱包长度长度 */
			pCmm.pData[iIndex + 1] = (byte) pChar[iIndex];
		}

		iStatus = mProtocol.rfab_CommonTransfer(iChannelNo, pCmm, pBuf,
				iLen);

		if (iStatus == 0) {
			iStatus = 0;
		}
		return iStatus;

	}

	public int lc_increment(int iChannelNo, // 通道号
			byte secnr, // 块号
			int Value) // 写入增值的值整型
	{
		int iStatus = 0;
		int iLen[] = new int[2];
		byte[] pBuf = new byte[255];
		char[] pChar = new char[8];

		if (mCurPortType == PT_SERIAL)
			return ab_javacall.lc_increment(iChannelNo, secnr, Value);

		protocol_rf_ab.PROTOCOL_CMM pCmm = new protocol_rf_ab.PROTOCOL_CMM();

		// 设置命令
		pCmm.CMD = protocol_rf_ab.RFAB_INCREMENT;
		// 设置命令长度
		pCmm.DATALEN = 5;
		pCmm.pData = new byte[pCmm.DATALEN];
		pCmm.pData[0] = secnr;

		// Same 5-byte layout as lc_initval: the block number, then 4 value bytes.
		pl_javacall.ULToMultiByte(Value, pChar, 4, 0);

		for (int iIndex = 0; iIndex < 4; iIndex++) { /* 4:钱包长度长度 */
			pCmm.pData[iIndex + 1] = (byte) pChar[iIndex];
		}

		iStatus = mProtocol.rfab_CommonTransfer(iChannelNo, pCmm, pBuf,
				iLen);

		if (iStatus == 0) {
			iStatus = 0;
		}
		return iStatus;
	}

	public int lc_decrement(int iChannelNo, // 通道号
			byte secnr, // 块号
			int Value) // 写入减值的值整型
	{
		int iStatus = 0;
		int iLen[] = new int[2];
		byte[] pBuf = new byte[255];
		char[] pChar = new char[8];

		if (mCurPortType == PT_SERIAL)
			return ab_javacall.lc_decrement(iChannelNo, secnr, Value);

		protocol_rf_ab.PROTOCOL_CMM pCmm = new protocol_rf_ab.PROTOCOL_CMM();

		// 设置命令
		pCmm.CMD = protocol_rf_ab.RFAB_DECREMENT;
		// 设置命令长度
		pCmm.DATALEN = 5;
		pCmm.pData = new byte[pCmm.DATALEN];
		pCmm.pData[0] = secnr;

		// Same 5-byte layout as lc_increment, with only the command code changed.
		pl_javacall.ULToMultiByte(Value, pChar, 4, 0);

		for (int iIndex = 0; iIndex < 4; iIndex++) { /* 4:钱包长度长度 */
			pCmm.pData[iIndex + 1] = (byte) pChar[iIndex];
		}

		iStatus = mProtocol.rfab_CommonTransfer(iChannelNo, pCmm, pBuf,
				iLen);

		if (iStatus == 0) {
			iStatus = 0;
		}
		return iStatus;
	}

	public int lc_readval(int iChannelNo, // 通道号
			byte secnr, // 输入块
			int[] puiValue) // 返回读块钱包值
	{
		int iStatus = 0;
		int iLen[] = new int[2];
		byte[] pBuf = new byte[255];
		char[] pChar = new char[8];

		if (mCurPortType == PT_SERIAL)
			return ab_javacall.lc_readval(iChannelNo, secnr, puiValue);

		protocol_rf_ab.PROTOCOL_CMM pCmm = new protocol_rf_ab.PROTOCOL_CMM();
		// 设置命令
		pCmm.CMD = protocol_rf_ab.RFAB_READVAL;
		// 设置命令长度
		pCmm.DATALEN = 1;
		pCmm.pData = new byte[pCmm.DATALEN];
		// 设置数据块
		pCmm.pData[0] = secnr;

		iStatus = mProtocol.rfab_CommonTransfer(iChannelNo, pCmm, pBuf,
				iLen);

		if (iStatus == 0) {
			// The value reply must be exactly 4 bytes; otherwise 0x201 is returned and puiValue is
			// left untouched.
			if (iLen[0] == 4) { /* 4:钱包长度长度 */
				for (int iIndex = 0; iIndex < 4; iIndex++) { /* 4:钱包字节长度 */
					pChar[iIndex] = (char) pBuf[iIndex];
				}
				// The 4 reply bytes are combined into one number written to puiValue.
				pl_javacall.MultiByteToUL(pChar, 4, 0, puiValue);
			} else
				iStatus = 0x201; /* ERROR_LEN */
		}
		return iStatus;
	}

	/**
	 * The frame is {length, address}, each cut to one byte, so bufferlen 300 is sent as 44. The
	 * reply must be exactly bufferlen bytes, and pbuffer must hold them.
	 */
	public int lc_srd_flash(int nChannel, int addr, int bufferlen,
			byte[] pbuffer) {
		int iStatus = 0;
		int iLen[] = new int[2];
		byte[] pBuf = new byte[255];
		if (mCurPortType == PT_SERIAL)
			return ab_javacall.lc_srd_flash(nChannel, addr, bufferlen, pbuffer);

		protocol_rf_ab.PROTOCOL_CMM pCmm = new protocol_rf_ab.PROTOCOL_CMM();
		// 设置命令
		pCmm.CMD = protocol_rf_ab.RFAB_RFLASH;
		// 设置命令长度
		pCmm.DATALEN = 2;
		pCmm.pData = new byte[pCmm.DATALEN];
		// 设置数据块
		pCmm.pData[0] = (byte) bufferlen;
		pCmm.pData[1] = (byte) addr;

		iStatus = mProtocol.rfab_CommonTransfer(nChannel, pCmm, pBuf,
				iLen);

		if (iStatus == 0) {
			if (iLen[0] == bufferlen) {
				for (int iIndex = 0; iIndex < bufferlen; iIndex++) {
					pbuffer[iIndex] = pBuf[iIndex];
				}
			} else
				iStatus = 0x201; /* ERROR_LEN */
		}

		return iStatus;
	}

	/**
	 * The frame is the one-byte length, the one-byte address and then bufferlen data bytes, so
	 * DATALEN is 2 + bufferlen.
	 */
	public int lc_swr_flash(int nChannel, int addr, int bufferlen,
			byte[] pbuffer) {
		int iStatus = 0;
		int iLen[] = new int[2];
		byte[] pBuf = new byte[255];

		if (mCurPortType == PT_SERIAL)
			return ab_javacall.lc_swr_flash(nChannel, addr, bufferlen, pbuffer);

		protocol_rf_ab.PROTOCOL_CMM pCmm = new protocol_rf_ab.PROTOCOL_CMM();
		// 设置命令
		pCmm.CMD = protocol_rf_ab.RFAB_WFLASH;
		// 设置命令长度
		pCmm.DATALEN = 2 + bufferlen;
		pCmm.pData = new byte[pCmm.DATALEN];
		// 设置数据块
		pCmm.pData[0] = (byte) bufferlen;
		pCmm.pData[1] = (byte) addr;

		// 数据紧跟在长度和地址之后
		for (int iIndex = 0; iIndex < bufferlen; iIndex++) {
			pCmm.pData[iIndex + 2] = pbuffer[iIndex];
		}

		iStatus = mProtocol.rfab_CommonTransfer(nChannel, pCmm, pBuf,
				iLen);

		if (iStatus == 0) {
			iStatus = 0;
		}
		return iStatus;
	}

	public int lc_setANT(int iChannelNo, // 通道号
			byte Value) // 写入采用模式设置
	{
		int iStatus = 0;
		int iLen[] = new int[2];
		byte[] pBuf = new byte[255];

		if (mCurPortType == PT_SERIAL)
			return ab_javacall.lc_setANT(iChannelNo, Value);

		// 设置命令
		protocol_rf_ab.PROTOCOL_CMM pCmm = new protocol_rf_ab.PROTOCOL_CMM();
		pCmm.CMD = protocol_rf_ab.RFAB_ANT;
		// 设置命令长度
		pCmm.DATALEN = 1;
		pCmm.pData = new byte[pCmm.DATALEN];
		// Only the transfer status is returned; any reply bytes are ignored.
		pCmm.pData[0] = Value;

		iStatus = mProtocol.rfab_CommonTransfer(iChannelNo, pCmm, pBuf,
				iLen);

		if (iStatus == 0) {
			iStatus = 0;
		}

		return iStatus;
	}

	/**
	 * * 帖卡感应时，发送卡序和卡类型 * 输入参数： *iChannelNo:通道号 * 输出参数： *pData:返回的数据
	 * *puiDataLen:返回的数据长度
	 * 
	 * @param nChannel
	 * @param pData
	 * @param puiDataLen
	 * @return
	 */
	public int lc_getAutoReturnedData(int nChannel, byte[] pData,
			int[] puiDataLen) {
		int iStatus = 0;
		// Only pBuf[0] is used; each call reads a single byte.
		byte[] pBuf = new byte[2];

		if (mCurPortType == PT_SERIAL)
			return ab_javacall.lc_getAutoReturnedData(nChannel, pData,
					puiDataLen);

		// 逐字节读取，直到读取失败时退出
		puiDataLen[0] = 0;
		// Reads until rfab_readOneByte returns nonzero, with no upper bound, so pData must be
		// large enough for every byte that arrives before a read fails.
		while ((iStatus = mProtocol.rfab_readOneByte(nChannel, pBuf)) == 0) {
			pData[puiDataLen[0]] = pBuf[0];
			puiDataLen[0]++;
		}

		// With no bytes read the failing status is returned; once any byte has arrived the status
		// that ended the loop is dropped and 0 is returned.
		if (0 == puiDataLen[0])
			return iStatus;

		return 0;
	}

}
