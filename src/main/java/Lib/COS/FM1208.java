/*
 * Drives a smart card's file system and keys by building raw command byte arrays (CLA, INS, P1,
 * P2, length, data), sending each through CPUAPDU_FUNC over whichever reader transport was
 * supplied, and passing the response length to FM1208_GetTokenErrorType, which turns the two
 * trailing status bytes into 0 or a negative error code. Every public method returns that code, or
 * a transport or ErrorCode.ERR_PARA value, unchanged. Secured variants encrypt data with DES or
 * 3DES from pl_javacall, fetch a fresh card random through FWTokenGetRnd, and append a 4-byte MAC
 * whose initial value comes from that random, so the random fetch comes right before the protected
 * command. Methods given a nonzero dirID select the parent directory first; the rest act on
 * whatever is currently selected on the card. Byte values 0..255 are carried in Java chars
 * throughout.
 */
package Lib.COS;

import FWPubLib.pl_javacall;

import Lib.Error.ErrorCode;
import Lib.LCReader.T6.function_T6;
import Lib.LCReader.comPro.Function_comPro;

public class FM1208 {

	public final static long FWCOS_SEC_ALW = 0x00;/* 任意 */

	public final static long FWCOS_SEC_USER = 0x01;/* 用户身份验证 */

	public final static long FWCOS_SEC_SO = 0x0A;/* 系统维护管理员身份验证 */

	public final static long FWCOS_SEC_NEVER = 0xEF;/* 不可操作 */

	public final static boolean fMaskSec = true;

	/**
	 * Largest Le accepted by FWCosReadBinaryFile; FWCosAddKeyEx compares EF against this minus one
	 * (239, 0xEF), and the other read and write methods check the same 240 as a literal.
	 */
	public final static int MAX_SIZE_FILE = 240;

	/**
	 * Key-type codes passed as KeyType or keyType; each add, update and verify method switches on
	 * them to pick header bytes, and a code missing from a given method's switch makes that method
	 * return ErrorCode.ERR_PARA.
	 */
	public final static int FW_KEYTYPE_FILEPROTECT = 0x01;

	public final static int FW_KEYTYPE_EXVERIFY = 0x02;

	public final static int FW_KEYTYPE_PIN = 0x03;

	public final static int FW_KEYTYPE_UNLOCK = 0x04;

	public final static int FW_KEYTYPE_CREDIT = 0x05;

	public final static int FW_KEYTYPE_DEBIT = 0x06;

	public final static int FW_KEYTYPE_PURCHASE = 0x07;

	public final static int FW_KEYTYPE_OVERDRAWLIMIT = 0x08;

	public final static int FW_KEYTYPE_INTERNAL = 0x09;

	public final static int FW_KEYTYPE_RELOADPIN = 0x0A;

	boolean IscreatendMF = false;

	char cardstatus = 0;

	int gl_curDevType = 0; // 设备类型

	/**
	 * Contactless transport; when non-null, CPUAPDU_FUNC uses it and never reaches call_comPro.
	 */
	private function_T6 call_contactLess = null;

	private Function_comPro call_comPro = null;

	/**
	 * Supplies the DES and 3DES ECB, MAC and cipher-length helpers used by every secured method.
	 */
	private pl_javacall publib = new pl_javacall();

	/**
	 * Either transport may be null; with both null every command ends in ErrorCode.ERR_NO_FUNC
	 * from CPUAPDU_FUNC before any byte is sent.
	 */
	public FM1208(int aDevType, function_T6 a_call_contactLess,
			Function_comPro a_call_comPro) {
		gl_curDevType = aDevType;
		this.call_contactLess = a_call_contactLess;
		this.call_comPro = a_call_comPro;
	}

	/**
	 * Single send path for every command: the contactless transport wins when both are set. A
	 * nonzero return is a transport-level failure that callers hand back without examining a
	 * status word, while on zero callers pass swca[0] to FM1208_GetTokenErrorType. The trailing 9
	 * and 52 go unchanged to both transports, and lnUSBDevice is narrowed to int.
	 */
	public int CPUAPDU_FUNC(long lnUSBDevice, int ldwCmdLength, char cmd[],
			char swca[], // [out]
			char pvResponse[] // [out]
	) {
		/*
		 * ldwCmdLength 表示command的长度, pvResponse 返回的数据部分,
		 * swca[0] 返回报文的长度(含状态字)
		 */
		// 发CPU卡命令
		if (call_contactLess != null) {
			return call_contactLess.fw_pro_commandlink((int) lnUSBDevice,
					(short) ldwCmdLength, cmd, swca, pvResponse, (short) 9,
					(short) 52);
		} else if (call_comPro != null) {
			return call_comPro.lc_pro_commandlink((int) lnUSBDevice,
					(short) ldwCmdLength, cmd, swca, pvResponse, (short) 9,
					(short) 52);
		}
		return ErrorCode.ERR_NO_FUNC;
	}

	/**
	 * Reads only the last two response bytes, at iRecvLen - 2 and iRecvLen - 1, and writes 0 for
	 * success or an error code into errorCodes[0]; callers pass the swca[0] length from
	 * CPUAPDU_FUNC. Example: a four-byte random followed by its status gives iRecvLen 6, so
	 * indexes 4 and 5 are tested.
	 */
	void FM1208_GetTokenErrorType(char pvAck[], char iRecvLen,
			long[] errorCodes) {
		char[] swca = { 0xff, 0xff, 0xff };
		// Lengths below 2 clamp the indexes to 0 so pvAck is never indexed negatively; a length of
		// 1 makes both status bytes come from pvAck[0].
		char SWCAIndex = (iRecvLen >= 1) ? (char) (iRecvLen - 1) : 0; // 状态字第二字节的位置
		char SWCAIndexTmp = (iRecvLen >= 2) ? (char) (iRecvLen - 2) : 0; // 状态字第一字节的位置

		// The 0xff mask keeps each byte in 0..255 so the char comparisons below match the hex
		// literals.
		swca[0] = (char) (0xff & pvAck[SWCAIndexTmp]); // 返回状态的第一个字节
		swca[1] = (char) (0xff & pvAck[SWCAIndex]); // 返回状态的第二个字节

		/* 检测卡回复，错误码为 int 型，赋给 long 时按符号扩展 */
		if (((swca[0] == 0x90)) && swca[1] == 0) {
			/* pass */
			errorCodes[0] = 0;
		} else if (swca[0] == 0x61) {
			/* pass */
			errorCodes[0] = 0;
		} else if ((swca[0] == 0x63) && ((swca[1] >= 0xc0) && (swca[1] <= //
				0xcf))) {
			/* 密钥校验错 */
			errorCodes[0] = 0x80000000 | 0x00616300 | (0x00ff & swca[1]);
		} else if ((swca[0] == 0x65) && (swca[1] == 0x81)) {
			// Each error code ORs 0x80000000 with 0x0061 and the two status bytes, so 65 81 gives
			// 0x80616581, and the 63 Cx branch above keeps the low byte, turning 63 C3 into
			// 0x806163C3; every error is therefore negative and never equals the 0 success value.
			errorCodes[0] = 0x80000000 | 0x00616581;
		} else if ((swca[0] == 0x67) && (swca[1] == 0)) {
			/* 长度错 */
			errorCodes[0] = 0x80000000 | 0x00616700;
		} else if ((swca[0] == 0x69) && (swca[1] == 0x01)) {
			errorCodes[0] = 0x80000000 | 0x00616901;
		} else if ((swca[0] == 0x69) && (swca[1] == 0x81)) {
			errorCodes[0] = 0x80000000 | 0x00616981;
		} else if ((swca[0] == 0x69) && (swca[1] == 0x82)) {
			/* 安全状态不满足 */
			errorCodes[0] = 0x80000000 | 0x00616982;
		} else if ((swca[0] == 0x69) && (swca[1] == 0x83)) {
			errorCodes[0] = 0x80000000 | 0x00616983;
		} else if ((swca[0] == 0x69) && (swca[1] == 0x85)) {
			/* 使用条件不满足 */
			errorCodes[0] = 0x80000000 | 0x00616985;
		} else if ((swca[0] == 0x69) && (swca[1] == 0x88)) {
			/* 安全信息不正确 */
			errorCodes[0] = 0x80000000 | 0x00616988;
		} else if ((swca[0] == 0x6a) && (swca[1] == 0x80)) {
			errorCodes[0] = 0x80000000 | 0x00616A80;
		} else if ((swca[0] == 0x6a) && (swca[1] == 0x81)) {
			errorCodes[0] = 0x80000000 | 0x00616A81;
		} else if ((swca[0] == 0x6a) && (swca[1] == 0x82)) {
			/* 未发现文件 */
			errorCodes[0] = 0x80000000 | 0x00616A82;
		} else if ((swca[0] == 0x6a) && (swca[1] == 0x83)) {
			/* 记录没找到 */
			errorCodes[0] = 0x80000000 | 0x00616A83;
		} else if ((swca[0] == 0x6a) && (swca[1] == 0x84)) {
			/* 文件空间不足 */
			errorCodes[0] = 0x80000000 | 0x00616A84;
		} else if ((swca[0] == 0x6a) && (swca[1] == 0x86)) {
			/* 参数出错误 */
			errorCodes[0] = 0x80000000 | 0x00616A86;
		} else if ((swca[0] == 0x6b) && (swca[1] == 0x00)) {
			errorCodes[0] = 0x80000000 | 0x00616B00;
		} else if ((swca[0] == 0x6d) && (swca[1] == 0x00)) {
			/* 该功能不支持 */
			errorCodes[0] = 0x80000000 | 0x00616D00;
		} else if ((swca[0] == 0x6e) && (swca[1] == 0x00)) {
			/* 该类卡片不支持 */
			errorCodes[0] = 0x80000000 | 0x00616E00;
		} else if ((swca[0] == 0x6f) && (swca[1] == 0x00)) {
			/* 未知错误 */
			errorCodes[0] = 0x80000000 | 0x00616F00;
		}

		else if ((swca[0] == 0x93) && (swca[1] == 0x02)) {
			errorCodes[0] = 0x80000000 | 0x00619302;
		} else if ((swca[0] == 0x93) && (swca[1] == 0x03)) {
			errorCodes[0] = 0x80000000 | 0x00619303;
		} else if ((swca[0] == 0x94) && (swca[1] == 0x03)) {
			errorCodes[0] = 0x80000000 | 0x00619403;
		} else {
			// Any status pair not listed above, including a short response whose clamped bytes
			// match none of the branches, maps to 0x8061FFFF.
			errorCodes[0] = 0x80000000 | 0x0061FFFF;
		}
		return;
	}

	/*****************************************************************
	 // 函数名: FWTokenGetRnd
	 // 描述:   获取随机数
	 // 输入:   length - 要获取的随机数长度
	 // 输出:   data   - 返回的随机数
	 *****************************************************************/
	public long FWTokenGetRnd(long lnUSBDevice, long length, char[] data) {
		/* 出口*/
		long[] errorCodes = new long[2];
		/* 本地变量 */
		char[] pCmd = new char[256];
		// Card random: a 5-byte command whose last header byte is the requested count, then the
		// first len response bytes are copied to data; the status word sits after them in pvAck.
		// The secured methods ask for 4 bytes and FM1208_exVerify for 4 or 8, and any transport or
		// status failure is returned before data is touched.
		char[] pvAck = new char[256]; // [out]
		char[] swca = new char[2]; // 卡处理结果

		/* 参数检查 */
		if (length < 4) {
			// Counts below 4 are refused; the 4-byte requests made elsewhere in this class sit
			// exactly at that floor.
			return ErrorCode.ERR_PARA;
		}

		/* 组织数据 */
		int iSendLen = 5;
		// The count travels as one byte, so it must stay within 255, and data must have room for
		// len entries.
		char len = (char) length;
		pCmd[0] = 0x00; // cmd
		pCmd[1] = (char) 0x84; // INS
		pCmd[2] = 0x00; // P1
		pCmd[3] = 0x00; // P2
		pCmd[4] = len; // L

		// do command

		errorCodes[0] = CPUAPDU_FUNC(lnUSBDevice, iSendLen, pCmd, swca, pvAck);
		if (errorCodes[0] != 0) {
			return errorCodes[0];
		}
		/* 分析数据 */
		FM1208_GetTokenErrorType(pvAck, swca[0], errorCodes);
		if (errorCodes[0] != 0) {
			return errorCodes[0];
		}
		// Reached only after a success status, so data is left as it was on any error.
		for (int i = 0; i < len; ++i) {
			data[i] = pvAck[i];
		}

		return errorCodes[0];
	}

	/*****************************************************************
	 文件系统
	 *****************************************************************/
	/*****************************************************************
	 // 函数名: FWCosCreateKeyFile
	 // 描述:    创建KEY文件
	 // 参数: fileID[IN]  文件标识
	 //       EF[IN]      EF标识
	 //       FILESIZE    文件大小
	 //       TD1         管理密钥对应的密钥标识
	 // 输出结果:
	 *****************************************************************/
	public long FWCosCreateKeyFile(long lnUSBDevice, short fileID, // sFile
			short EF, short FILESIZE, long TD1) {
		/* 出口*/
		long[] errorCodes = new long[2];
		/* LOCAL*/
		char pCmd[] = new char[256];
		// Sends one 12-byte create command: header 80 E0, P1 and P2 from EF, length 7, then the
		// seven descriptor bytes built in pbTmp. No selection is sent first, so it acts on
		// whatever is currently selected on the card.
		char pvAck[] = new char[256]; // [out]
		char swca[] = new char[2]; // 卡处理结果
		int i;
		char[] pbTmp = new char[512];
		int cnt = 0;

		int iLenSend = 0;
		char cASE2;
		char cASE3;
		char Len;

		// EF supplies P1 and P2, high byte first: EF 0x0001 gives P1 00, P2 01.
		cASE2 = (char) ((EF >> 8) & 0xff); // P1
		cASE3 = (char) (EF & 0xff); // P2

		/* 组织数据 */
		pbTmp[0] = 0x3f;

		// File size goes big-endian into bytes 1 and 2: FILESIZE 0x0120 gives 01 20.
		pbTmp[1] = (char) ((FILESIZE >> 8) & 0xff); // 文件空间大小
		pbTmp[2] = (char) (FILESIZE & 0xff);
		// Only the low five bits of fileID are kept, so 0x21 becomes 0x01; the check below
		// restores 0x95 whole because masking would turn it into 0x15.
		pbTmp[3] = (char) (fileID & 0x1f);
		if (fileID == 0x95)
			pbTmp[3] = (char) 0x95;

		// TD1 fills the low nibble under a forced 0xF0, so TD1 2 gives 0xF2; TD1 values 0..0x0F
		// map to 0xF0..0xFF.
		pbTmp[4] = (char) (0xf0 | TD1);
		pbTmp[5] = (char) 0xff;
		pbTmp[6] = (char) 0xff;
		cnt = 7;
		Len = (char) cnt;

		pCmd[0] = 0x80;
		pCmd[1] = (char) 0xe0;
		pCmd[2] = cASE2;
		pCmd[3] = cASE3;
		pCmd[4] = Len;
		for (i = 0; i < Len; i++)
			pCmd[i + 5] = pbTmp[i];

		// Total sent = 5 header bytes + 7 data bytes = 12.
		iLenSend = 5 + Len;

		// do command
		errorCodes[0] = CPUAPDU_FUNC(lnUSBDevice, iLenSend, pCmd, swca, pvAck);
		if (errorCodes[0] != 0)
			return errorCodes[0];

		/* 分析数据 */
		FM1208_GetTokenErrorType(pvAck, swca[0], errorCodes);
		if (errorCodes[0] != 0) {
			return errorCodes[0];
		}
		return errorCodes[0];
	}

	/*****************************************************************
	 // 函数名: FWCosAddKey
	 // 描述:    添加密钥
	 // 参数:
	 // KeyType      密钥类型
	 // keyEV[IN]    密钥值
	 // keylen 密钥的长度，只能是16或8，PIN 不超过8.
	 // 输出结果:
	 *****************************************************************/
	public long FWCosAddKey(long lnUSBDevice, char KeyType, char[] keyEV,
			long keylen) {
		/* 出口*/
		long[] errorCodes = new long[2];

		/* LOCAL*/
		char pCmd[] = new char[256];
		// Installs one key: a five-byte attribute header chosen by KeyType followed by the key
		// value, sent with header 80 D4 01 00. FW_KEYTYPE_INTERNAL has no case in this switch and
		// is rejected here, whereas FWCosAddKeyEx accepts it and also lets the caller set P2, the
		// EF byte, access and version.
		char pvAck[] = new char[256]; // [out]
		char swca[] = new char[2]; // 卡处理结果
		int i;
		char[] keyData = new char[512];
		int cnt = 0;

		int iLenSend = 0;
		char keyDataLen;

		// Non-PIN keys must be exactly 8 or 16 bytes; a PIN may be any length up to 8, checked
		// next, and a length of 0 passes both checks.
		if (keylen != 16 && keylen != 8 && FW_KEYTYPE_PIN != KeyType) {
			return ErrorCode.ERR_PARA;
		}

		if (FW_KEYTYPE_PIN == KeyType) {
			if (keylen > 8) {
				return ErrorCode.ERR_PARA;
			}
		}
		// Each case sets the five attribute bytes that precede the key value; a KeyType outside
		// the listed codes reaches default and returns ErrorCode.ERR_PARA before anything is sent.
		switch (KeyType) {
		case FW_KEYTYPE_FILEPROTECT:
			keyData[0] = (char) 0xf6;
			keyData[1] = (char) 0xf0;
			keyData[2] = (char) 0xf0;
			keyData[3] = (char) 0xff;
			keyData[4] = (char) 0xff;
			break;

		case FW_KEYTYPE_EXVERIFY:
			keyData[0] = (char) 0xf9;
			keyData[1] = (char) 0xf0;
			keyData[2] = (char) 0xf0;
			keyData[3] = (char) 0xaa;
			keyData[4] = (char) 0xff;
			break;

		case FW_KEYTYPE_PIN:
			keyData[0] = (char) 0x3a;
			keyData[1] = (char) 0xf0;
			keyData[2] = (char) 0xef;
			keyData[3] = (char) 0x01;
			keyData[4] = (char) 0xff;
			break;

		case FW_KEYTYPE_UNLOCK:
			keyData[0] = (char) 0xf7;
			keyData[1] = (char) 0xf0;
			keyData[2] = (char) 0xaa;
			keyData[3] = (char) 0xff;
			keyData[4] = (char) 0x33;
			break;

		case FW_KEYTYPE_CREDIT:
			keyData[0] = (char) 0xff;
			keyData[1] = (char) 0xf0;
			keyData[2] = (char) 0xf0;
			keyData[3] = (char) 0x01;
			keyData[4] = (char) 0x00;
			break;

		case FW_KEYTYPE_DEBIT:
			keyData[0] = (char) 0x3d;
			keyData[1] = (char) 0xf0;
			keyData[2] = (char) 0xf0;
			keyData[3] = (char) 0x01;
			keyData[4] = (char) 0x01;
			break;

		case FW_KEYTYPE_PURCHASE:
			keyData[0] = (char) 0xfe;
			keyData[1] = (char) 0xf0;
			keyData[2] = (char) 0xf0;
			keyData[3] = (char) 0x01;
			keyData[4] = (char) 0x00;
			break;

		case FW_KEYTYPE_OVERDRAWLIMIT:
			keyData[0] = (char) 0x3c;
			keyData[1] = (char) 0xf0;
			keyData[2] = (char) 0xf0;
			keyData[3] = (char) 0x01;
			keyData[4] = (char) 0x01;
			break;

		case FW_KEYTYPE_RELOADPIN:
			keyData[0] = (char) 0xf8;
			keyData[1] = (char) 0xf0;
			keyData[2] = (char) 0xaa;
			keyData[3] = (char) 0xff;
			keyData[4] = (char) 0x33;
			break;

		default:
			return ErrorCode.ERR_PARA;
		}

		// Key bytes start at offset 5, right after the attribute header; keyEV must hold at least
		// keylen entries.
		cnt = 5;
		for (i = 0; i < keylen; ++i) {
			keyData[i + cnt] = keyEV[i];
		}
		// Length byte counts header plus key: a 16-byte key gives 21, an 8-byte key 13.
		keyDataLen = (char) (keylen + 5);

		pCmd[0] = 0x80;
		pCmd[1] = 0xD4;
		pCmd[2] = 0x01;
		pCmd[3] = 0x00;
		pCmd[4] = keyDataLen;
		for (i = 0; i < keyDataLen; i++)
			pCmd[i + 5] = keyData[i];

		// Bytes sent = 5 + length, so 26 for a 16-byte key.
		iLenSend = 5 + keyDataLen;

		// do command
		errorCodes[0] = CPUAPDU_FUNC(lnUSBDevice, iLenSend, pCmd, swca, pvAck);
		if (errorCodes[0] != 0)
			return errorCodes[0];

		/* 分析数据 */
		FM1208_GetTokenErrorType(pvAck, swca[0], errorCodes);
		if (errorCodes[0] != 0) {
			return errorCodes[0];
		}
		return errorCodes[0];
	}

	/*****************************************************************
	 // 函数名: FWCosAddKeyEx
	 // 描述:    添加密钥
	 // 参数:
	 // KeyType      密钥类型
	 // keyid        命令的P2
	 // keyEV[IN]    密钥值
	 // keylen 密钥的长度，只能是16或8，PIN 不超过8.
	 // EF[IN]       密钥数据的第3字节
	 // AccessC      密钥访问条件
	 // Ver          密钥版本号[1...0xF]
	 // Option       选项，不超过2

	 // 输出结果;
	 *****************************************************************/
	public long FWCosAddKeyEx(long lnUSBDevice, char KeyType, char keyid,
			char[] keyEV, long keylen, char EF, char AccessC, char Ver,
			char Option) {
		/* 出口*/
		long[] errorCodes = new long[2];

		/* LOCAL*/
		char pCmd[] = new char[256];
		// Same command as FWCosAddKey but with keyid as P2, the EF byte, access byte and a
		// version-derived byte set by the caller, and with FW_KEYTYPE_INTERNAL allowed. All range
		// checks run before any byte is sent, so a refused argument never reaches the card.
		char pvAck[] = new char[256]; // [out]
		char swca[] = new char[2]; // 卡处理结果
		int i;
		char PK;
		char[] keyData = new char[512];
		int cnt = 0;

		int iLenSend = 0;
		char keyDataLen;

		if (keylen != 16 && keylen != 8 && FW_KEYTYPE_PIN != KeyType) {
			return ErrorCode.ERR_PARA;
		}

		if (FW_KEYTYPE_PIN == KeyType) {
			if (keylen > 8) {
				return ErrorCode.ERR_PARA;
			}
		}

		if (Option > 2) {
			return ErrorCode.ERR_PARA;
		}

		// Ver must be 1..0xF because it is written into both nibbles of PK below.
		if (Ver < 1 || Ver > 0xF) {
			return ErrorCode.ERR_PARA;
		}

		// PK repeats Ver in both nibbles: Ver 3 gives 0x33, Ver 0xF gives 0xFF.
		PK = (char) (((Ver << 4) & 0xF0) | (Ver & 0x0F));

		switch (KeyType) {
		case FW_KEYTYPE_FILEPROTECT:
			keyData[0] = (char) 0xf6;
			keyData[1] = (char) 0xf0;
			// EF is merged under 0xF0, so EF 2 becomes 0xF2; EF 239 (0xEF) is written as 0xEF
			// because an OR with 0xF0 would give 0xFF.
			keyData[2] = (char) (EF | 0xf0);
			if (EF == MAX_SIZE_FILE - 1) {
				keyData[2] = (char) 0xef;
			}
			keyData[3] = (char) 0xff;
			keyData[4] = PK;
			break;

		case FW_KEYTYPE_EXVERIFY:
			keyData[0] = (char) 0xf9;
			keyData[1] = (char) 0xf0;
			keyData[2] = (char) (EF | 0xf0);
			if (EF == MAX_SIZE_FILE - 1) {
				keyData[2] = (char) 0xef;
			}
			keyData[3] = AccessC;
			keyData[4] = PK;
			break;

		case FW_KEYTYPE_PIN:
			keyData[0] = (char) 0x3a;
			keyData[1] = (char) 0xf0;
			keyData[2] = (char) 0xef;
			keyData[3] = AccessC;
			keyData[4] = PK;
			break;

		case FW_KEYTYPE_UNLOCK:
			keyData[0] = (char) 0xf7;
			keyData[1] = (char) 0xf0;
			// In this and the later cases EF is stored unmasked, so EF 2 stays 0x02.
			keyData[2] = EF;
			if (EF == MAX_SIZE_FILE - 1) {
				keyData[2] = (char) 0xef;
			}
			keyData[3] = (char) 0xff;
			keyData[4] = PK;
			break;

		case FW_KEYTYPE_CREDIT:
			keyData[0] = (char) 0xff;
			keyData[1] = (char) 0xf0;
			keyData[2] = EF;
			if (EF == MAX_SIZE_FILE - 1) {
				keyData[2] = (char) 0xef;
			}
			keyData[3] = (char) 0x01;
			keyData[4] = (char) 0x01;
			break;

		case FW_KEYTYPE_DEBIT:
			keyData[0] = (char) 0xfd;
			keyData[1] = (char) 0xf0;
			keyData[2] = EF;
			if (EF == MAX_SIZE_FILE - 1) {
				keyData[2] = (char) 0xef;
			}
			keyData[3] = (char) 0x01;
			keyData[4] = (char) 0x01;
			break;

		case FW_KEYTYPE_PURCHASE:
			keyData[0] = (char) 0xfe;
			keyData[1] = (char) 0xf0;
			keyData[2] = EF;
			if (EF == MAX_SIZE_FILE - 1) {
				keyData[2] = (char) 0xef;
			}
			keyData[3] = (char) 0x01;
			keyData[4] = (char) 0x01;
			break;

		case FW_KEYTYPE_OVERDRAWLIMIT:
			keyData[0] = (char) 0xfc;
			keyData[1] = (char) 0xf0;
			keyData[2] = EF;
			if (EF == MAX_SIZE_FILE - 1) {
				keyData[2] = (char) 0xef;
			}
			keyData[3] = (char) 0x01;
			keyData[4] = (char) 0x01;
			break;

		// The internal key type writes fixed bytes 0x03 and 0x00 where other types put the access
		// byte and PK.
		case FW_KEYTYPE_INTERNAL:
			keyData[0] = (char) 0xf4;
			keyData[1] = (char) 0xf0;
			keyData[2] = EF;
			if (EF == MAX_SIZE_FILE - 1) {
				keyData[2] = (char) 0xef;
			}
			keyData[3] = (char) 0x03;
			keyData[4] = (char) 0x00;
			break;

		case FW_KEYTYPE_RELOADPIN:
			keyData[0] = (char) 0xf8;
			keyData[1] = (char) 0xf0;
			keyData[2] = EF;
			if (EF == MAX_SIZE_FILE - 1) {
				keyData[2] = (char) 0xef;
			}
			keyData[3] = (char) 0xff;
			keyData[4] = PK;
			break;

		default:
			return ErrorCode.ERR_PARA;
		}

		cnt = 5;
		for (i = 0; i < keylen; ++i) {
			keyData[i + cnt] = keyEV[i];
		}
		keyDataLen = (char) (keylen + 5);

		pCmd[0] = 0x80;
		pCmd[1] = 0xD4;
		pCmd[2] = 0x01;
		// keyid goes out as P2, where FWCosAddKey always sends 0x00.
		pCmd[3] = keyid;
		pCmd[4] = keyDataLen;
		for (i = 0; i < keyDataLen; i++)
			pCmd[i + 5] = keyData[i];

		iLenSend = 5 + keyDataLen;

		// do command
		errorCodes[0] = CPUAPDU_FUNC(lnUSBDevice, iLenSend, pCmd, swca, pvAck);
		if (errorCodes[0] != 0)
			return errorCodes[0];

		/* 分析数据 */
		FM1208_GetTokenErrorType(pvAck, swca[0], errorCodes);
		if (errorCodes[0] != 0) {
			return errorCodes[0];
		}
		return errorCodes[0];
	}

	/*****************************************************************
	 // 函数名: FWCosUpdateKey
	 // 描述:      修改密钥
	 // 参数: keyType    密钥类型
	 //       oldKey[IN] 旧密钥
	 //       newKey[IN] 新密钥
	 // 输出结果:
	 *****************************************************************/
	public long FWCosUpdateKey(long lnUSBDevice, char oldKey[], long oldKeyLen,
			char newKey[], long newKeyLen, long keyType) {
		/* 出口*/
		long[] errorCodes = new long[2];
		/* LOCAL*/
		char pCmd[] = new char[256];
		// Replaces a key with a secured command: the new key's attribute header and value are
		// encrypted under oldKey, then a 4-byte MAC chained from a fresh card random is appended.
		// Order: build plaintext in pbTmp, encrypt into tmpKey, fetch the random, MAC header plus
		// ciphertext, then send header, ciphertext and MAC. An 8-byte old key selects single DES
		// and a 16-byte one 3DES.
		char pvAck[] = new char[256]; // [out]
		char swca[] = new char[2]; // 卡处理结果
		int i;
		char[] pbTmp = new char[256];
		int P2 = 0;
		char Len;
		int iLenSend = 0;

		// Working copy of oldKey, with room for 16 bytes.
		char[] key = new char[17];
		char[] tmpKey = new char[4 * 64];
		char cKeyMode = 0xff;
		char[] IV = new char[9];
		int iCryptLen = 0;
		int nMacLen = 4;
		char[] randData = new char[nMacLen + 1];
		char[] pMacData = new char[256];
		char[] MAC = new char[nMacLen + 1];
		char[] EncryptKey = new char[256];

		if (newKeyLen != 16 && newKeyLen != 8)
			return ErrorCode.ERR_PARA;
		if (oldKeyLen != 16 && oldKeyLen != 8)
			return ErrorCode.ERR_PARA;

		// keyType is narrowed to char before matching; only the six listed types pass, each fixing
		// the P2 sent and the five attribute bytes.
		switch ((char) keyType) {
		case FW_KEYTYPE_FILEPROTECT:
			P2 = 0x36;
			pbTmp[0] = (char) 0xf6;
			pbTmp[1] = (char) 0xf0;
			pbTmp[2] = (char) 0xf0;
			pbTmp[3] = (char) 0xff;
			pbTmp[4] = (char) 0xff;
			break;

		case FW_KEYTYPE_EXVERIFY:
			P2 = 0x39;
			pbTmp[0] = (char) 0xf9;
			pbTmp[1] = (char) 0xf0;
			pbTmp[2] = (char) 0xf0;
			pbTmp[3] = (char) 0xaa;
			pbTmp[4] = (char) 0xff;
			break;

		case FW_KEYTYPE_PIN:
			P2 = 0x3a;
			pbTmp[0] = (char) 0xfa;
			pbTmp[1] = (char) 0xf0;
			pbTmp[2] = (char) 0xef;
			pbTmp[3] = (char) 0x01;
			pbTmp[4] = (char) 0xff;
			break;

		case FW_KEYTYPE_UNLOCK:
			P2 = 0x3b;
			pbTmp[0] = (char) 0xfb;
			pbTmp[1] = (char) 0xf0;
			pbTmp[2] = (char) 0x02;
			pbTmp[3] = (char) 0xff;
			pbTmp[4] = (char) 0xff;
			break;

		case FW_KEYTYPE_CREDIT:
			P2 = 0x3f;
			pbTmp[0] = (char) 0xff;
			pbTmp[1] = (char) 0xf0;
			pbTmp[2] = (char) 0xf0;
			pbTmp[3] = (char) 0x01;
			pbTmp[4] = (char) 0x00;
			break;

		case FW_KEYTYPE_PURCHASE:
			P2 = 0x3e;
			pbTmp[0] = (char) 0xfe;
			pbTmp[1] = (char) 0xf0;
			pbTmp[2] = (char) 0xf0;
			pbTmp[3] = (char) 0x01;
			pbTmp[4] = (char) 0x00;
			break;

		default:
			return ErrorCode.ERR_PARA;
		}
		for (i = 0; i < newKeyLen; ++i) {
			pbTmp[i + 5] = newKey[i];
		}
		// Plaintext length = 5 attribute bytes + new key: 21 for a 16-byte key, 13 for an 8-byte
		// key.
		Len = (char) (newKeyLen + 5);

		// This header is replaced before sending by the one built after encryption, whose length
		// byte counts ciphertext plus MAC.
		pCmd[0] = (char) 0x84;
		pCmd[1] = 0x0E;
		pCmd[2] = (char) P2;
		pCmd[3] = 0x00;
		pCmd[4] = Len;
		for (i = 0; i < Len; i++)
			pCmd[i + 5] = pbTmp[i];

		iLenSend = 5 + Len;

		/* 初始化密钥 */
		for (i = 0; i < oldKeyLen; ++i) {
			key[i] = oldKey[i];
		}

		/* 加密模式选择 */
		if (16 == oldKeyLen) {
			// Mode 3 selects 3DES below and 1 single DES; since lengths other than 8 and 16 were
			// rejected, the 0xff start value is always replaced.
			cKeyMode = 3;
		} else if (8 == oldKeyLen) {
			cKeyMode = 1;
		}

		{

			EncryptKey = new char[256];

			iCryptLen = 0;
			// Encryption input is the length byte followed by the plaintext: for a 16-byte new
			// key, 21 then 21 bytes, 22 in all.
			EncryptKey[iCryptLen] = Len;
			iCryptLen++;
			for (i = 0; i < Len; ++i) {
				EncryptKey[iCryptLen] = pbTmp[i];
				iCryptLen++;
			}
			if (1 == cKeyMode) {
				errorCodes[0] = publib.ic_encrypt_ECB(key, EncryptKey,
						(short) iCryptLen, tmpKey, IV);
				EncryptKey = null;
				if (errorCodes[0] != 0) {
					return errorCodes[0];
				}
			} else {
				errorCodes[0] = publib.ic_encrypt_3DES_ECB(key, EncryptKey,
						(short) iCryptLen, tmpKey);
				EncryptKey = null;
				if (errorCodes[0] != 0) {
					return errorCodes[0];
				}
			}
			// Len now becomes the ciphertext length GetCipherReLen reports for the 22-byte (or
			// 14-byte) input, and every later step uses it.
			Len = (char) publib.GetCipherReLen(iCryptLen);

		}

		// The random is fetched only after encryption; its 4 bytes become the first half of the
		// MAC initial value.
		errorCodes[0] = FWTokenGetRnd(lnUSBDevice, nMacLen, randData);
		if (errorCodes[0] != 0)
			return errorCodes[0];

		// IV = 4 random bytes then 4 zero bytes, 8 in all.
		for (i = 0; i < nMacLen; ++i) {
			IV[i] = randData[i];
			IV[i + nMacLen] = 0;
		}

		// MAC input: the final header with length = ciphertext + 4 MAC bytes, then the ciphertext;
		// this header must match the one sent, or the MAC would cover different bytes.
		pbTmp[0] = (char) 0x84;
		pbTmp[1] = 0x0E;
		pbTmp[2] = (char) P2;
		pbTmp[3] = 0x00;
		pbTmp[4] = (char) (Len + nMacLen);
		for (i = 0; i < Len; i++) {
			pbTmp[i + 5] = tmpKey[i];
		}

		{
			iCryptLen = 0;

			if (1 == cKeyMode) {
				// Len + nMacLen + 1 equals 5 header bytes + Len ciphertext bytes.
				iCryptLen = Len + nMacLen + 1;
				errorCodes[0] = publib.ic_encrypt_ECB(key, pbTmp,
						(short) iCryptLen, pMacData, IV);
				if (errorCodes[0] != 0) {
					return errorCodes[0];
				}
				for (i = 0; i < nMacLen; ++i) {
					// With single DES the MAC is the first 4 bytes of the last 8-byte output
					// block, found at GetCipherReLen(iCryptLen) - 8.
					MAC[i] = pMacData[publib.GetCipherReLen(iCryptLen) - 8 + i];
				}
			} else {
				iCryptLen = Len + nMacLen + 1;
				errorCodes[0] = publib.ic_encrypt_3DES_ECB_MAC(key, pbTmp,
						(short) iCryptLen, pMacData, IV);
				if (errorCodes[0] != 0) {
					return errorCodes[0];
				}

				// With 3DES the helper leaves the MAC at the start of pMacData, so the first 4
				// bytes are taken.
				for (i = 0; i < nMacLen; ++i) {
					MAC[i] = pMacData[i];
				}
			}

		}

		// Data field = ciphertext then MAC, overwriting the MAC input in pbTmp.
		for (i = 0; i < Len; ++i) {
			pbTmp[i] = tmpKey[i];
		}
		for (i = 0; i < nMacLen; ++i) {
			pbTmp[Len + i] = MAC[i];
		}

		pCmd[0] = (char) 0x84;
		pCmd[1] = 0x0E;
		pCmd[2] = (char) P2;
		pCmd[3] = 0x00;
		pCmd[4] = (char) (Len + nMacLen);
		for (i = 0; i < Len + nMacLen; i++)
			pCmd[i + 5] = pbTmp[i];

		// Bytes sent = 5 header + ciphertext + 4 MAC.
		iLenSend = 5 + Len + nMacLen;

		// do command
		errorCodes[0] = CPUAPDU_FUNC(lnUSBDevice, iLenSend, pCmd, swca, pvAck);
		if (errorCodes[0] != 0)
			return errorCodes[0];

		/* 分析数据 */
		FM1208_GetTokenErrorType(pvAck, swca[0], errorCodes);
		if (errorCodes[0] != 0) {
			return errorCodes[0];
		}
		return errorCodes[0];
	}

	/*****************************************************************
	 // 函数名: FWCosCreateDirectory
	 // 描述:    创建目录
	 // 输入: dirID[IN]  目录标识
	 //       TD1        管理密钥对应的密钥标识
	 //       TD2        使用密钥对应的密钥标识
	 // 输出结果:
	 *****************************************************************/
	public long FWCosCreateDirectory(long lnUSBDevice, short dirID, short EF,
			long TD1, long TD2) {
		/* 出口*/
		long[] errorCodes = new long[2];

		/* LOCAL*/
		char pCmd[] = new char[256];
		// Creates a directory in one command: header 80 E0 with P1 and P2 from EF and length 7,
		// and dirID big-endian in data bytes 1 and 2.
		char pvAck[] = new char[256]; // [out]
		char swca[] = new char[2]; // 卡处理结果
		int i;
		char cASE2;
		char cASE3;
		char Len;
		char[] pbTmp = new char[1024];
		int cnt = 0;
		int iLenSend = 0;

		cASE2 = (char) ((EF >> 8) & 0xff); // P1
		cASE3 = (char) (EF & 0xff); // P2

		/* 组织数据 */
		pbTmp[0] = 0x38;
		pbTmp[1] = (char) ((dirID >> 8) & 0xff);
		pbTmp[2] = (char) (dirID & 0xff);
		// TD1 and TD2 fill the low nibble under 0xF0, so TD1 1 gives 0xF1; 0xEF is kept as is
		// because 0xEF | 0xF0 would be 0xFF.
		pbTmp[3] = (char) (TD1 | 0xf0); // 管理密钥对应的密钥标识
		if (TD1 == 0xef) {
			pbTmp[3] = (char) 0xef;
		}
		pbTmp[4] = (char) (TD2 | 0xf0); // 使用密钥对应的密钥标识
		if (TD2 == 0xef) {
			pbTmp[4] = (char) 0xef;
		}
		pbTmp[5] = (char) 0x01;
		pbTmp[6] = (char) 0xff;
		pbTmp[7] = (char) 0xff;

		/* 其它未用 */
		pbTmp[8] = (char) 0xa0;
		pbTmp[9] = (char) 0x00;
		pbTmp[10] = (char) 0x00;
		pbTmp[11] = (char) 0x00;
		pbTmp[12] = (char) 0x03;
		pbTmp[13] = (char) 0x86;
		pbTmp[14] = (char) 0x98;
		pbTmp[15] = (char) 0x07;
		pbTmp[16] = (char) 0x01;

		cnt = 7;
		Len = (char) cnt;

		pCmd[0] = (char) 0x80;
		pCmd[1] = (char) 0xe0;
		pCmd[2] = cASE2;
		pCmd[3] = cASE3;
		pCmd[4] = Len;
		for (i = 0; i < Len; i++)
			pCmd[i + 5] = pbTmp[i];

		// 12 bytes in all: 5 header + 7 data.
		iLenSend = 5 + Len;

		// do command
		errorCodes[0] = CPUAPDU_FUNC(lnUSBDevice, iLenSend, pCmd, swca, pvAck);
		if (errorCodes[0] != 0)
			return errorCodes[0];

		/* 分析数据 */
		FM1208_GetTokenErrorType(pvAck, swca[0], errorCodes);
		if (errorCodes[0] != 0) {
			return errorCodes[0];
		}
		return errorCodes[0];
	}

	/*****************************************************************
	 // 函数名: FWCosActiveDirectory
	 // 描述:    激活目录
	 // 参数:   dirID - 文件标识
	 // 输出结果:
	 *****************************************************************/
	public long FWCosActiveDirectory(long lnUSBDevice, short dirID) {
		/* 出口*/
		long[] errorCodes = new long[2];

		/* LOCAL*/
		char pCmd[] = new char[256];
		// Sends header 80 E0 01 01 with a seven-byte data field whose first two bytes name the
		// directory; the other five keep the array's zero default.
		char pvAck[] = new char[256]; // [out]
		char swca[] = new char[2]; // 卡处理结果
		int i;
		char[] pbTmp = new char[1024];
		char Len;
		int iLenSend = 0;

		// dirID 0 is replaced by 3F 00, so 0 cannot be sent as a directory identifier itself.
		if (dirID != 0) {
			pbTmp[0] = (char) ((dirID >> 8) & 0xff); // 高位
			pbTmp[1] = (char) (dirID & 0xff);
		} else {
			pbTmp[0] = (char) 0x3F; // 高位
			pbTmp[1] = (char) 0x00;
		}

		Len = 7;

		pCmd[0] = (char) 0x80;
		pCmd[1] = (char) 0xe0;
		pCmd[2] = 0x01;
		pCmd[3] = 0x01;
		pCmd[4] = Len;
		for (i = 0; i < Len; i++)
			pCmd[i + 5] = pbTmp[i];

		iLenSend = 5 + Len;

		// do command
		errorCodes[0] = CPUAPDU_FUNC(lnUSBDevice, iLenSend, pCmd, swca, pvAck);
		if (errorCodes[0] != 0)
			return errorCodes[0];

		/* 分析数据 */
		FM1208_GetTokenErrorType(pvAck, (char) swca[0], errorCodes);
		if (errorCodes[0] != 0) {
			return errorCodes[0];
		}
		return errorCodes[0];
	}

	/*****************************************************************
	 // 函数名: FWCosCreateBinaryFile
	 // 描述:    创建透明文件
	 // 参数: dirID[IN]    父目录标识，为0时不选择目录
	 //       fileID[IN]   文件标识(命令的P1、P2)
	 //       EF[IN]       文件空间大小
	 //       fileType[IN] 文件类型(0..2)
	 //       TD1          管理密钥对应的密钥标识
	 //       TD2          使用密钥对应的密钥标识
	 // 输出结果:
	 *****************************************************************/
	public long FWCosCreateBinaryFile(long lnUSBDevice, short dirID,
			short fileID, short EF, char fileType, long TD1, long TD2, long TD3) {
		/* 出口*/
		long[] errorCodes = new long[2];

		/* LOCAL*/
		char pCmd[] = new char[256];
		// Optionally selects the parent, then creates a transparent file with header 80 E0, fileID
		// as P1 and P2, and length 7; EF is the file size and TD1 and TD2 the key identifiers. A
		// failed selection returns its error and nothing is created.
		char pvAck[] = new char[256]; // [out]
		char swca[] = new char[2]; // 卡处理结果
		int i;
		char Len;
		char[] pbTmp = new char[1024];
		int cnt = 0;
		int iLenSend = 0;

		// 文件类型检查
		if (fileType > 0x02) {
			return ErrorCode.ERR_PARA;
		}
		// 选择父目录
		if (dirID != 0) {
			errorCodes[0] = FWCosSelectDirectory(lnUSBDevice, dirID);
			if (errorCodes[0] != 0) {
				return errorCodes[0];
			}
		}

		/* 组织数据 */
		pbTmp[0] = 0x28;
		// Size goes big-endian: EF 0x00F0 gives 00 F0.
		pbTmp[1] = (char) ((EF >> 8) & 0xff); // 高位
		pbTmp[2] = (char) (EF & 0xff);

		// Same 0xF0 merge and 0xEF exception as in FWCosCreateDirectory.
		pbTmp[3] = (char) (TD1 | 0xf0); // 管理密钥对应的密钥标识
		if (TD1 == 0xef) {
			pbTmp[3] = (char) 0xef;
		}
		pbTmp[4] = (char) (TD2 | 0xf0); // 使用密钥对应的密钥标识
		if (TD2 == 0xef) {
			pbTmp[4] = (char) 0xef;
		}

		pbTmp[5] = (char) 0xff;
		// fileType 0 keeps type byte 0x28 with 0x80 in byte 6; 1 switches to 0xA8 and 2 to 0xE8,
		// both with 0xFF in byte 6.
		pbTmp[6] = (char) 0x80;
		if (0x01 == fileType) {
			pbTmp[0] = (char) 0xa8;
			pbTmp[6] = (char) 0xff;
		} else if (0x02 == fileType) {
			pbTmp[0] = (char) 0xe8;
			pbTmp[6] = (char) 0xff;
		}

		cnt = 7;
		Len = (char) cnt;

		pCmd[0] = (char) 0x80;
		pCmd[1] = (char) 0xe0;
		// fileID is split into P1 and P2, high byte first: 0x0005 gives 00 05.
		pCmd[2] = (char) ((fileID >> 8) & 0xff); // 操作ID的高位
		pCmd[3] = (char) (fileID & 0xff);
		pCmd[4] = Len;
		for (i = 0; i < Len; i++)
			pCmd[i + 5] = pbTmp[i];

		iLenSend = 5 + Len;

		// do command
		errorCodes[0] = CPUAPDU_FUNC(lnUSBDevice, iLenSend, pCmd, swca, pvAck);
		if (errorCodes[0] != 0)
			return errorCodes[0];

		/* 分析数据 */
		FM1208_GetTokenErrorType(pvAck, swca[0], errorCodes);
		if (errorCodes[0] != 0) {
			return errorCodes[0];
		}
		return errorCodes[0];
	}

	/*****************************************************************
	 // 函数名: FWCosCreateRecordFile
	 // 描述:  创建记录文件
	 // 参数: dirID[IN]    父目录标识，为0时不选择目录
	 //       recType[IN]  记录文件类型(0..2)
	 //       fileID[IN]   文件标识(命令的P1、P2)
	 //       recNum[IN]   记录个数
	 //       EF[IN]       低字节写入文件数据的第3字节
	 //       fileType[IN] 文件类型(0..2)
	 //       TD1          管理密钥对应的密钥标识
	 //       TD2          使用密钥对应的密钥标识
	 //       TD3          未使用
	 *****************************************************************/
	public long FWCosCreateRecordFile(long lnUSBDevice, short dirID,
			char recType, short fileID, char recNum, short EF, char fileType,
			long TD1, long TD2, long TD3) {

		/* 出口*/
		long[] errorCodes = new long[2];

		/* LOCAL*/
		char pCmd[] = new char[256];
		// Creates a record file after optionally selecting the parent: recType picks the type
		// byte, recNum and EF's low byte fill bytes 1 and 2, and fileType 1 or 2 changes the top
		// bits of the type byte. A failed parent selection returns before anything is created.
		char pvAck[] = new char[256]; // [out]
		char swca[] = new char[2]; // 卡处理结果
		int i;
		char Len;
		char[] pbTmp = new char[512];
		int cnt = 0;

		/* 文件类型检查 */
		if (fileType > 0x02) {
			return ErrorCode.ERR_PARA;
		}
		/* 选择父目录 */
		if (dirID != 0) {
			errorCodes[0] = FWCosSelectDirectory(lnUSBDevice, dirID);
			if (errorCodes[0] != 0) {
				return errorCodes[0];
			}
		}

		/* 组织数据 */
		switch ((char) recType) {
		case 0: {
			pbTmp[0] = 0x2a;
			break;
		}
		case 1: {
			pbTmp[0] = 0x2e;
			break;
		}
		case 2: {
			pbTmp[0] = 0x2c;
			break;
		}
		// A recType above 2 leaves type byte 0, the array default, and the fileType overrides
		// below leave it at 0 as well.
		default:
			break;
		}

		// recNum is one byte and EF contributes only its low byte: EF 0x0120 gives 0x20.
		pbTmp[1] = (char) recNum; // 记录个数
		pbTmp[2] = (char) (EF & 0xff);
		pbTmp[3] = (char) (TD1 | 0xf0); // 管理密钥对应的密钥标识
		if (TD1 == 0xef) {
			pbTmp[3] = (char) 0xef;
		}
		pbTmp[4] = (char) (TD2 | 0xf0); // 使用密钥对应的密钥标识
		if (TD2 == 0xef) {
			pbTmp[4] = (char) 0xef;
		}
		pbTmp[5] = (char) 0xff;
		pbTmp[6] = (char) 0xff;

		// fileType 2 maps types 0, 1, 2 to 0xEA, 0xEE, 0xEC and fileType 1 to 0xAA, 0xAE, 0xAC,
		// the same low bits as 0x2A, 0x2E, 0x2C with different top bits.
		if (0x02 == fileType) {

			if (recType == 0) {
				pbTmp[0] = (char) 0xea;
			} else if (recType == 1) {
				pbTmp[0] = (char) 0xee;
			} else if (recType == 2) {
				pbTmp[0] = (char) 0xec;
			}

			pbTmp[6] = (char) 0xff;
		}

		if (0x01 == fileType) {

			if (recType == 0) {
				pbTmp[0] = (char) 0xaa;
			} else if (recType == 1) {
				pbTmp[0] = (char) 0xae;
			} else if (recType == 2) {
				pbTmp[0] = (char) 0xac;
			}

			pbTmp[6] = (char) 0xff;
		}

		cnt = 7;
		Len = (char) cnt;

		pCmd[0] = (char) 0x80;
		pCmd[1] = (char) 0xe0;
		pCmd[2] = (char) ((fileID >> 8) & 0xff); // 操作ID的高位
		pCmd[3] = (char) (fileID & 0xff);
		pCmd[4] = Len;
		for (i = 0; i < Len; i++) {
			pCmd[i + 5] = pbTmp[i];
		}

		// do command
		errorCodes[0] = CPUAPDU_FUNC(lnUSBDevice, Len + 5, pCmd, swca, pvAck);
		if (errorCodes[0] != 0)
			return errorCodes[0];

		/* 分析数据 */
		FM1208_GetTokenErrorType(pvAck, swca[0], errorCodes);
		if (errorCodes[0] != 0) {
			return errorCodes[0];
		}
		return errorCodes[0];
	}

	/*****************************************************************
	 // 函数名: FWCosSelecteApp
	 // 描述:    选择应用
	 // 参数:   无
	 *****************************************************************/
	public long FWCosSelecteApp(long lnUSBDevice) {

		/* 出口*/
		long[] errorCodes = new long[2];
		/* LOCAL*/
		char pCmd[] = new char[256];
		// Selects identifier 3F 00 with P1 and P2 00 00, length 2 and a trailing Le 00, eight
		// bytes in all; FWCosSelectDirectory and FWCosSelectFile send the same command without Le.
		char pvAck[] = new char[256]; // [out]
		char swca[] = new char[2]; // 卡处理结果
		char[] pbTmp = new char[1024];

		// 组织数据,org the data
		pbTmp[0] = 0x3f;
		pbTmp[1] = 0x00;

		pCmd[0] = 0x00;
		pCmd[1] = (char) 0xa4;
		pCmd[2] = (char) 0;
		pCmd[3] = (char) 0;
		pCmd[4] = (char) 2;

		int iLenSend = 5;
		for (int i = 0; i < 2; i++, ++iLenSend) {
			pCmd[iLenSend] = (char) pbTmp[i];
		}
		// Le 00 is counted in iLenSend, bringing it to 8.
		pCmd[iLenSend] = 0x00; // Le
		++iLenSend;

		// do command

		errorCodes[0] = CPUAPDU_FUNC(lnUSBDevice, iLenSend, pCmd, swca, pvAck);
		if (errorCodes[0] != 0)
			return errorCodes[0];

		/* 分析数据 */
		FM1208_GetTokenErrorType(pvAck, swca[0], errorCodes);
		if (errorCodes[0] != 0) {
			return errorCodes[0];
		}
		return errorCodes[0];
	}

	/*****************************************************************
	 // 函数名: FWCosSelectDirectory
	 // 描述:   选择目录
	 // 入: dirID[IN] 目录标识
	 *****************************************************************/
	public long FWCosSelectDirectory(long lnUSBDevice, short dirID) {
		/* 出口*/
		long[] errorCodes = new long[2];

		/* LOCAL*/
		char pCmd[] = new char[256];
		// Seven-byte select with dirID big-endian as data and no Le; FWCosCreateBinaryFile and
		// FWCosCreateRecordFile call it to set the parent before creating.
		char pvAck[] = new char[256]; // [out]
		char swca[] = new char[2];
		char[] pbTmp = new char[1024];

		pbTmp[0] = (char) ((dirID >> 8) & 0xff); // 高位
		pbTmp[1] = (char) (dirID & 0xff);

		pCmd[0] = 0x00;
		pCmd[1] = (char) 0xa4;
		pCmd[2] = (char) 0;
		pCmd[3] = (char) 0;
		pCmd[4] = (char) 2;

		// iLenSend ends at 7: 5 header bytes plus 2 identifier bytes.
		int iLenSend = 5;
		for (int i = 0; i < 2; i++, ++iLenSend) {
			pCmd[iLenSend] = (char) pbTmp[i];
		}

		// do command

		errorCodes[0] = CPUAPDU_FUNC(lnUSBDevice, iLenSend, pCmd, swca, pvAck);
		if (errorCodes[0] != 0)
			return errorCodes[0];

		/* 分析数据 */
		FM1208_GetTokenErrorType(pvAck, swca[0], errorCodes);
		if (errorCodes[0] != 0) {
			return errorCodes[0];
		}
		return errorCodes[0];
	}

	/*****************************************************************
	 // 函数名: FWCosSelectFile
	 // 描述:    选择文件
	 // 参数：  fileID - 文件标识
	 *****************************************************************/
	public long FWCosSelectFile(long lnUSBDevice, short fileID) {

		/* 出口*/
		long[] errorCodes = new long[2];

		/* LOCAL*/
		char pCmd[] = new char[256];
		// Same seven-byte select as FWCosSelectDirectory: fileID 0x0015 gives data 00 15, and any
		// response data is not returned to the caller.
		char pvAck[] = new char[256]; // [out]
		char swca[] = new char[2]; // 卡处理结果
		char[] pbTmp = new char[256];

		// 组织数据,org the data
		pbTmp[0] = (char) ((fileID >> 8) & 0xff); // 高位
		pbTmp[1] = (char) (fileID & 0xff);

		pCmd[0] = 0x00;
		pCmd[1] = (char) 0xa4;
		pCmd[2] = (char) 0;
		pCmd[3] = (char) 0;
		pCmd[4] = (char) 2;

		int iLenSend = 5;
		for (int i = 0; i < 2; i++, ++iLenSend) {
			pCmd[iLenSend] = (char) pbTmp[i];
		}

		// do command

		errorCodes[0] = CPUAPDU_FUNC(lnUSBDevice, iLenSend, pCmd, swca, pvAck);
		if (errorCodes[0] != 0)
			return errorCodes[0];

		/* 分析数据 */
		FM1208_GetTokenErrorType(pvAck, swca[0], errorCodes);
		if (errorCodes[0] != 0) {
			return errorCodes[0];
		}
		return errorCodes[0];
	}

	/*****************************************************************
	 // 函数名: FM1208_exVerify
	 // 描述:   外部认证
	 // mode 0: 取4字节随机数补零至8字节后加密(8字节密钥用单DES，否则3DES)
	 // 其它:   取8字节随机数后用3DES加密，密钥必须为16字节
	 *****************************************************************/
	public long FM1208_exVerify(long lnUSBDevice, char mode, char[] key,
			long keyLen) {
		/* 出口*/
		long[] errorCodes = new long[2];

		/* LOCAL*/
		char pCmd[] = new char[256];
		// Proves knowledge of key to the card: fetches a card random, encrypts it with key, and
		// sends the 8-byte cryptogram under header 00 82 00 with mode as P2, 13 bytes in all. Both
		// branches end in the same send and status check.
		char pvAck[] = new char[256]; // [out]
		char swca[] = new char[2]; // 卡处理结果
		// Holds the random; 9 entries leave room for 8 bytes.
		char tmpRand[] = new char[8 + 1];

		if (mode == 0)
			// Encrypt
		{
			// Get Rand
			char randKey[] = new char[8];
			char cryptData[] = new char[512];
			char Len;

			// Mode 0 asks for 4 bytes, the smallest count FWTokenGetRnd accepts, then pads them
			// with 4 zeros to one 8-byte block.
			errorCodes[0] = FWTokenGetRnd(lnUSBDevice, 4, tmpRand);
			if (0 != errorCodes[0]) {
				return errorCodes[0];
			}

			{
				for (int i = 0; i < 4; ++i) {
					tmpRand[i + 4] = 0x00;
				}
				Len = 8;

				// An 8-byte key uses single DES with randKey as the IV argument; any other length
				// goes to 3DES, so keyLen is expected to be 16 there.
				if (8 == keyLen) {
					errorCodes[0] = publib.ic_encrypt_ECB(key, tmpRand,
							(short) Len, cryptData, randKey);

					if (0 != errorCodes[0])
						return errorCodes[0];

				} else {
					errorCodes[0] = publib.ic_encrypt_3DES_ECB(key, tmpRand,
							(short) Len, cryptData);
					if (0 != errorCodes[0])
						return errorCodes[0];

				}
			}

			// 组织数据
			Len = 8;
			pCmd[0] = (char) 0x00;
			pCmd[1] = (char) 0x82;
			pCmd[2] = (char) 0;
			pCmd[3] = mode;
			pCmd[4] = Len;
			for (int i = 0; i < Len; ++i) {
				pCmd[i + 5] = cryptData[i];
			}
		}
		// 随机方式
		else {
			// Other modes require a 16-byte key and encrypt a full 8-byte random with 3DES.
			if (keyLen != 16) {
				return ErrorCode.ERR_PARA;
			}

			errorCodes[0] = FWTokenGetRnd(lnUSBDevice, 8, tmpRand);
			if (0 != errorCodes[0]) {
				return errorCodes[0];
			}

			char Len = 8;
			char cryptData[] = new char[512];
			{
				errorCodes[0] = publib.ic_encrypt_3DES_ECB(key, tmpRand,
						(short) Len, cryptData);
				if (0 != errorCodes[0])
					return errorCodes[0];

			}

			// 组织数据
			pCmd[0] = (char) 0x00;
			pCmd[1] = (char) 0x82;
			pCmd[2] = (char) 0;
			pCmd[3] = mode;
			pCmd[4] = Len;
			for (int i = 0; i < Len; ++i) {
				pCmd[i + 5] = cryptData[i];
			}
		}

		// do command
		errorCodes[0] = CPUAPDU_FUNC(lnUSBDevice, 13, pCmd, swca, pvAck);
		if (errorCodes[0] != 0)
			return errorCodes[0];

		/* 分析数据 */
		FM1208_GetTokenErrorType(pvAck, swca[0], errorCodes);
		if (errorCodes[0] != 0) {
			return errorCodes[0];
		}
		return errorCodes[0];

	}

	/*****************************************************************
	 // 函数名: FWCosVerifyKey
	 // 描述:  密钥认证
	 // 参数:  key - 密钥值
	 // keyLen - 密钥长度
	 // keyType - 密钥类型
	 // 输出结果: 无
	 *****************************************************************/
	public long FWCosVerifyKey(long lnUSBDevice, char[] key, long keyLen,
			long keyType) {
		/* 出口*/
		long[] errorCodes = new long[2];
		/* LOCAL*/
		char pCmd[] = new char[256];
		// Sends key in clear as the data of header 00 20 00 00; external-authentication keys are
		// diverted to FM1208_exVerify mode 0 instead, and unlisted types return
		// ErrorCode.ERR_PARA.
		char pvAck[] = new char[256]; // [out]
		char swca[] = new char[2]; // 卡处理结果
		char[] pbTmp = new char[512];
		int i;

		/* 常规使用,general use */
		switch ((int) keyType) {

		// File-protect and unlock keys pass with no length check; keyLen is then used as given.
		case FW_KEYTYPE_FILEPROTECT:
			break;
		case FW_KEYTYPE_EXVERIFY:
			errorCodes[0] = FM1208_exVerify(lnUSBDevice, (char) 0, key, keyLen);
			return errorCodes[0];
		case FW_KEYTYPE_PIN: {
			// A PIN must be 2..8 bytes.
			if (keyLen < 2 || keyLen > 8) {
				return ErrorCode.ERR_PARA;
			}
			/* pass*/
			break;
		}
		case FW_KEYTYPE_UNLOCK:
			break;
		// 非法
		default:
			return ErrorCode.ERR_PARA;
		}
		// 组织数据
		for (i = 0; i < keyLen; ++i) {
			pbTmp[i] = key[i];
		}

		// Length byte = keyLen: a 6-byte PIN gives 6 and 11 bytes sent.
		char Len = (char) keyLen;
		pCmd[0] = (char) 0x00;
		pCmd[1] = 0x20;
		pCmd[2] = (char) 0;
		pCmd[3] = (char) 0;
		pCmd[4] = Len;
		for (i = 0; i < Len; ++i)
			pCmd[i + 5] = pbTmp[i];
		int iSendLen = 5 + Len;

		// do command
		errorCodes[0] = CPUAPDU_FUNC(lnUSBDevice, iSendLen, pCmd, swca, pvAck);
		if (errorCodes[0] != 0)
			return errorCodes[0];

		/* 分析数据 */
		FM1208_GetTokenErrorType(pvAck, swca[0], errorCodes);
		if (errorCodes[0] != 0) {
			return errorCodes[0];
		}
		return errorCodes[0];
	}

	/*****************************************************************
	 // 函数名: FWCosReadBinaryFile
	 // 描述:    透明文件读取数据
	 // 参数: fileID[IN] -文件标识(未使用)
	 //       offSet[IN] -在文件的偏移量
	 //       Le[IN]     -所读取得数据长度
	 //       mode[IN]   -读取设置，0：明文模式，  1:明文加MAC模式 2:密文模式
	 //       key[IN]    -读取密钥
	 //       klens[IN]  -密钥长度 8,16字节。
	 // 输出: out[OUT] -返回数据
	 *****************************************************************/
	public long FWCosReadBinaryFile(long lnUSBDevice, short fileID,
			char[] out, short offSet, short Le, char mode, char[] key,
			long kLens) {
		/* 出口*/
		long[] errorCodes = new long[2];
		/* LOCAL*/
		char pCmd[] = new char[256];
		// Reads Le bytes at offSet of the currently selected transparent file. Mode 0 sends a
		// 5-byte read; mode 1 adds a MAC; mode 2 sends the encrypted length byte plus a MAC. On
		// success the first Le response bytes are copied to out as received.
		char pvAck[] = new char[256]; // [out]
		char swca[] = new char[2]; // 卡处理结果

		// 组织数据,org the data
		char cASE2 = (char) ((offSet >> 8) & 0x7f);
		// P1 takes offSet's high byte with bit 7 cleared and P2 the low byte: offSet 0x0105 gives
		// 01 05.
		char cASE3 = (char) (offSet & 0xff);
		char Len = 0;

		if (mode > 2) {
			return ErrorCode.ERR_PARA;
		}
		// Preliminary length for the secured modes, Le in mode 1 and 0x0C in mode 2; both are
		// recomputed further down before sending.
		Len = (mode == 1) ? (char) (Le & 0xff) : 0;
		Len = (mode == 2) ? 0x0C : Len;

		// Le above 240 is refused, so the copy into out never exceeds 240 entries.
		if (Le > MAX_SIZE_FILE) {
			return ErrorCode.ERR_PARA;
		}

		pCmd[0] = (char) 0x00;
		pCmd[1] = (char) 0xb0;
		pCmd[2] = cASE2;
		pCmd[3] = cASE3;
		pCmd[4] = Len;

		// In mode 0 byte 4 carries Le, e.g. 0x10 for 16 bytes.
		if (mode == 0) {
			pCmd[4] = (char) Le;
		}

		int iLenSend = 0;
		int iCryptLen = 0;
		if (mode != 0) {

			char[] pbTmp = new char[256];
			char[] pCryptData = new char[1024];
			char[] key8Byte = new char[17];
			int i;
			char[] randData = new char[16];
			int macLen = 4;
			char[] MAC = new char[macLen + 1];
			char cKeyMode;
			char[] pbMac = new char[256];
			char[] pbTmp_temp = new char[256];
			{
				for (i = 0; i < kLens; ++i) {
					key8Byte[i] = key[i];
				}
				// 8-byte keys use single DES, any other length 3DES.
				cKeyMode = (kLens == 8) ? (char) 0x01 : (char) 0x03;
				iCryptLen = 0;
				// Mode 2 encrypts a single byte, the requested length Le, and iCryptLen becomes
				// the ciphertext length GetCipherReLen(1) reports.
				if (2 == mode) {
					// 只加密长度字节
					pbTmp_temp[0] = (char) Le;
					iCryptLen = 1;

					if (1 == cKeyMode) {
						errorCodes[0] = publib.ic_encrypt_ECB(key8Byte,
								pbTmp_temp, (short) iCryptLen, pCryptData,
								randData);
						if (errorCodes[0] != 0) {
							return errorCodes[0];
						}
					} else {
						errorCodes[0] = publib.ic_encrypt_3DES_ECB(key8Byte,
								pbTmp_temp, (short) iCryptLen, pCryptData);
						if (errorCodes[0] != 0) {
							return errorCodes[0];
						}
					}
					iCryptLen = publib.GetCipherReLen(iCryptLen);
				}
			}
			char cKeyacMode;
			cKeyacMode = (kLens == 8) ? (char) 0x01 : (char) 0x03;
			// MAC scheme shared by every secured method: 4 card random bytes plus 4 zeros form the
			// initial value, the MAC covers the 5-byte header plus data, and its first 4 bytes are
			// appended. The random is fetched here, after any encryption, right before the command
			// it protects.
			errorCodes[0] = FWTokenGetRnd(lnUSBDevice, macLen, pbTmp);
			if (errorCodes[0] != 0)
				return errorCodes[0];
			for (i = 0; i < macLen; ++i) {
				randData[i] = pbTmp[i];
				randData[i + macLen] = 0;
			}
			// MAC input header: in mode 1 the length byte is Le and no data follows, since
			// iCryptLen stays 0; in mode 2 it is ciphertext length + 4.
			pbTmp[0] = 0x00;
			pbTmp[1] = (char) 0xb0;
			pbTmp[2] = cASE2;
			pbTmp[3] = cASE3;
			if (1 == mode) {
				pbTmp[4] = (char) Le;
			}
			if (2 == mode) {
				pbTmp[4] = (char) (iCryptLen + macLen);
			}

			for (i = 0; i < iCryptLen; ++i) {
				pbTmp[i + 5] = pCryptData[i];
			}

			// Single DES: the MAC is the first 4 bytes of the last 8-byte output block, at
			// GetCipherReLen(iCryptLen + 5) - 8; in mode 1 that is the block covering the 5 header
			// bytes alone.
			if (1 == cKeyacMode) {
				errorCodes[0] = publib.ic_encrypt_ECB(key8Byte, pbTmp,
						(short) (iCryptLen + 5), pbMac, randData);
				if (errorCodes[0] != 0)
					return errorCodes[0];
				for (i = 0; i < macLen; ++i) {
					MAC[i] = pbMac[publib.GetCipherReLen(iCryptLen + 5) - 8 + i];
				}
			} else {
				// 3DES: ic_encrypt_3DES_ECB_MAC leaves the MAC at the start of pbMac.
				errorCodes[0] = publib.ic_encrypt_3DES_ECB_MAC(key8Byte, pbTmp,
						(short) (iCryptLen + 5), pbMac, randData);
				if (errorCodes[0] != 0)
					return errorCodes[0];
				for (i = 0; i < macLen; ++i) {
					MAC[i] = pbMac[i];
				}
			}

			// Final length byte: Le for mode 1, ciphertext + 4 for mode 2.
			Len = (1 == mode) ? (char) Le : (char) (iCryptLen + macLen);
			for (i = 0; i < iCryptLen; ++i) {
				pbTmp[i] = pCryptData[i];
			}
			// pbTmp becomes the data field: ciphertext followed by the MAC at offset iCryptLen,
			// which is 0 in mode 1.
			for (i = 0; i < macLen; ++i) {
				pbTmp[iCryptLen + i] = MAC[i];
			}

			pCmd[0] = (char) 0x00;
			pCmd[1] = (char) 0xb0;
			pCmd[2] = cASE2;
			pCmd[3] = cASE3;
			pCmd[4] = Len;

			iLenSend = 5 + Len;
			for (i = 0; i < Len; ++i) {
				pCmd[i + 5] = pbTmp[i];
			}
		} else {
			iLenSend = 5;
		}

		// do command
		errorCodes[0] = CPUAPDU_FUNC(lnUSBDevice, iLenSend, pCmd, swca, pvAck);
		if (errorCodes[0] != 0)
			return errorCodes[0];

		/* 分析数据 */
		FM1208_GetTokenErrorType(pvAck, swca[0], errorCodes);
		if (errorCodes[0] != 0) {
			return errorCodes[0];
		}

		// Copies exactly Le bytes from the start of the response; out must have room for them.
		for (int i = 0; i < Le; ++i) {
			out[i] = pvAck[i];
		}
		return errorCodes[0];
	}

	/*****************************************************************
	 // 函数名: FWCosUpdateBinaryFile
	 // 描述:    文件写入数据
	 // 参数: fileID[IN] -文件标识(未使用)
	 //       offSet[IN] -在文件的偏移量
	 //       data[IN]   -写入数据
	 //       leng[IN]   -写入数据长度
	 //       mode[IN]   -写入设置，0：明文模式， 1：明文加MAC模式  2:密文模式
	 //       key[IN]    -密钥
	 //       klens[IN]  -密钥长度 8,16字节
	 *****************************************************************/

	public long FWCosUpdateBinaryFile(long lnUSBDevice, short fileID,
			short offSet, char[] data, short leng, char mode, char[] key,
			long kLens) {
		/* 出口*/
		long[] errorCodes = new long[2];
		/* LOCAL*/
		char pCmd[] = new char[256];
		// Writes leng bytes at offSet of the current transparent file. Mode 0 sends the data as
		// is; mode 1 sends it in clear followed by a 4-byte MAC; mode 2 sends a length-prefixed
		// encryption of it followed by a MAC, both under key. 8-byte keys use single DES, others
		// 3DES.
		char pvAck[] = new char[256]; // [out]
		char swca[] = new char[2]; // 卡处理结果

		// 组织数据,org the data
		char cASE2 = (char) ((offSet >> 8) & 0xff);
		char cASE3 = (char) (offSet & 0xff);
		char Len = 0;
		char[] pbTmp = new char[1024];
		char[] pCryptData = new char[4096];
		char[] key8Byte = new char[17];
		int i;
		char[] randData = new char[16];
		int macLen = 4;
		char[] MAC = new char[macLen + 1];
		char cKeyMode;
		char[] pbMac = new char[256];
		int cnt = 0;
		char[] pbTmp_temp = new char[256];

		// 命令的 CLA: 0 明文模式, 4 带MAC
		int P2;
		// P2 here holds the CLA: 0x04 for modes 1 and 2, 0x00 for mode 0; it also leads the MAC
		// input, so both copies must agree.
		P2 = (mode != 0) ? 0x04 : 0x00;

		// With this cap, mode 1 gives at most a length byte of 244.
		if (leng > 240) {
			return ErrorCode.ERR_PARA;
		}

		if (mode > 2) {
			return ErrorCode.ERR_PARA;
		}

		// 密文模式,cipher mode
		if (mode != 0) {

			for (i = 0; i < kLens; ++i) {
				key8Byte[i] = key[i];
			}
			cKeyMode = (kLens == 8) ? (char) 0x01 : (char) 0x03;

			int iCryptLen = 0;
			// Mode 1 MACs the clear data, so iCryptLen is just leng.
			if (1 == mode)
			{
				for (i = 0; i < leng; ++i) {
					pCryptData[i] = data[i];
				}
				iCryptLen = leng;
			}
			if (2 == mode) {
				{
					// Mode 2 encrypts the length byte plus the data, leng + 1 bytes: 10 data bytes
					// make an 11-byte input.
					pbTmp_temp[0] = (char) leng;

					for (i = 0; i < leng; ++i) {
						pbTmp_temp[i + 1] = data[i];
					}

					if (1 == cKeyMode) {
						errorCodes[0] = publib.ic_encrypt_ECB(key8Byte,
								pbTmp_temp, (short) (leng + 1), pCryptData,
								randData);
						if (errorCodes[0] != 0) {
							return errorCodes[0];
						}
					} else {
						errorCodes[0] = publib.ic_encrypt_3DES_ECB(key8Byte,
								pbTmp_temp, (short) (leng + 1), pCryptData);
						if (errorCodes[0] != 0) {
							return errorCodes[0];
						}
					}
					iCryptLen = publib.GetCipherReLen(leng + 1);
				}
			}

			int cKeyacMode = (kLens == 8) ? 0x01 : 0x03;

			// Same MAC scheme as FWCosReadBinaryFile; the random's 4 bytes land in pbTmp and are
			// overwritten by the header right after.
			errorCodes[0] = FWTokenGetRnd(lnUSBDevice, macLen, pbTmp);
			if (errorCodes[0] != 0)
				return errorCodes[0];

			for (i = 0; i < macLen; ++i) {
				randData[i] = pbTmp[i];
				randData[i + macLen] = 0;
			}
			cnt = 0;

			pbTmp[cnt] = (char) P2;
			cnt++;
			pbTmp[cnt] = (char) 0xd6;
			cnt++;
			pbTmp[cnt] = cASE2;
			cnt++;
			pbTmp[cnt] = cASE3;
			cnt++;

			// Length byte in the MAC input: leng + 4 in mode 1, ciphertext + 4 in mode 2, matching
			// the Len sent below; mode 1 with 10 bytes gives 14.
			pbTmp[cnt] = (char) (((1 == mode) ? leng : iCryptLen) + macLen);
			cnt++;

			for (i = 0; i < iCryptLen; ++i) {
				pbTmp[i + 5] = pCryptData[i];
				cnt++;
			}

			// Same single DES and 3DES MAC extraction as in FWCosReadBinaryFile.
			if (1 == cKeyacMode) {
				errorCodes[0] = publib.ic_encrypt_ECB(key8Byte, pbTmp,
						(short) (iCryptLen + 5), pbMac, randData);
				if (errorCodes[0] != 0)
					return errorCodes[0];
				for (i = 0; i < macLen; ++i) {
					MAC[i] = pbMac[publib.GetCipherReLen(iCryptLen + 5) - 8 + i];
				}
			} else {
				errorCodes[0] = publib.ic_encrypt_3DES_ECB_MAC(key8Byte, pbTmp,
						(short) (iCryptLen + 5), pbMac, randData);
				if (errorCodes[0] != 0)
					return errorCodes[0];
				for (i = 0; i < macLen; ++i) {
					MAC[i] = pbMac[i];
				}
			}

			// Data field = first Len - 4 bytes, data or ciphertext, then the MAC.
			Len = (char) (((1 == mode) ? leng : iCryptLen) + macLen);
			int keyLen = Len - macLen;
			for (i = 0; i < keyLen; ++i) {
				pbTmp[i] = pCryptData[i];
			}
			for (i = 0; i < macLen; ++i) {
				pbTmp[keyLen + i] = MAC[i];
			}
		}
		// 非密文模式
		else {
			// Mode 0: the length byte is leng and the data is copied unchanged; no key or random
			// is used.
			Len = (char) leng;
			for (i = 0; i < leng; ++i) {
				pbTmp[i] = data[i];
			}
		}

		// 下发指令
		pCmd[0] = (char) P2;
		pCmd[1] = (char) 0xd6;
		pCmd[2] = cASE2;
		pCmd[3] = cASE3;
		pCmd[4] = Len;
		for (i = 0; i < Len; ++i) {
			pCmd[i + 5] = pbTmp[i];
		}

		// Mode 1 with 10 bytes sends 5 + 14 = 19 bytes.
		int iLenSend = 5 + Len;

		// do command
		errorCodes[0] = CPUAPDU_FUNC(lnUSBDevice, iLenSend, pCmd, swca, pvAck);
		if (errorCodes[0] != 0)
			return errorCodes[0];

		/* 分析数据 */
		FM1208_GetTokenErrorType(pvAck, swca[0], errorCodes);
		if (errorCodes[0] != 0) {
			return errorCodes[0];
		}
		return errorCodes[0];
	}

	/*****************************************************************
	 // 函数名: FWCosReadRecord
	 // 描述:     记录文件读取数据
	 // 参数: mode[IN]   -0、1: 返回数据从第0字节开始
	 //                    2: 多读2字节，跳过返回数据的前2字节
	 //       recNum[IN] -低5位放在P2的高5位
	 //       fileID[IN] -命令的P1
	 //       reclen[IN] -所读取得数据长度
	 // 输出: out[OUT] -返回数据
	 *****************************************************************/
	public long FWCosReadRecord(long lnUSBDevice, char mode, char recNum,
			char fileID, char[] out, short reclen) {
		/* 出口*/
		long[] errorCodes = new long[2];
		/* LOCAL*/
		char pCmd[] = new char[256];
		// Reads one record with fileID as P1 and recNum encoded into P2, as a 5-byte command
		// carrying the expected length. No MAC or encryption is applied in any mode; modes 0 and 1
		// behave the same.
		char pvAck[] = new char[256]; // [out]
		char swca[] = new char[2]; // 卡处理结果
		int i;

		// 组织数据,org the data
		int P1 = recNum;
		// P2 = recNum's low five bits shifted up by 3, OR 0x04: recNum 3 gives 0x04 | 0x18 = 0x1C,
		// and recNum 32 wraps to give 0x04.
		int P2 = 0x04 | ((P1 & 0x1f) << 3);
		char Len = 0;

		if (mode != 0 && mode != 1 && mode != 2) {
			return ErrorCode.ERR_PARA;
		}

		if (reclen > 240) {
			return ErrorCode.ERR_PARA;
		}
		Len = (char) reclen;
		// Mode 2 asks for 2 extra bytes; with the 240 cap the expected length stays at most 242.
		Len = (2 == mode) ? (char) (Len + 2) : Len;

		pCmd[0] = (char) 0x00;
		pCmd[1] = (char) 0xb2;
		pCmd[2] = fileID;
		pCmd[3] = (char) P2;
		pCmd[4] = Len;

		int iLenSend = 5;

		// do command
		errorCodes[0] = CPUAPDU_FUNC(lnUSBDevice, iLenSend, pCmd, swca, pvAck);
		if (errorCodes[0] != 0)
			return errorCodes[0];

		/* 分析数据 */
		FM1208_GetTokenErrorType(pvAck, swca[0], errorCodes);
		if (errorCodes[0] != 0) {
			return errorCodes[0];
		}

		// Mode 2 drops the first 2 response bytes; on success out receives reclen bytes in every
		// mode.
		if (2 == mode) {
			for (i = 0; i < reclen; ++i) {
				out[i] = pvAck[i + 2];
			}
		} else {
			for (i = 0; i < reclen; ++i) {
				out[i] = pvAck[i];
			}
		}

		return errorCodes[0];
	}

	/*****************************************************************
	 // 函数名: FWCosUpdateRecord
	 // 描述:记录文件写入数据
	 // 参数: encryptMode - 0: 原始数据  1: 数据前加标签和长度
	 //       recID  - 低5位放在P2的高5位
	 //       fileID - 命令的P1
	 //       data   - 写入数据
	 //       Len    - 写入数据长度
	 //       mode   - 0:明文模式
	 //                1:明文加MAC模式
	 //                2:密文模式
	 //       key, kLens - 密钥及其长度
	 *****************************************************************/
	public long FWCosUpdateRecord(long lnUSBDevice, char encryptMode,
			char recID, char fileID, char[] data, short Len, char mode,
			char[] key, long kLens) {
		/* 出口*/
		long[] errorCodes = new long[2];

		/* LOCAL*/
		char pCmd[] = new char[256];
		// Overwrites record recID of file fileID. mode picks clear, clear plus MAC, or encrypted
		// plus MAC; encryptMode 1 wraps the data in a tag and length first, with tag 0xAA in the
		// secured modes and 0xBB in clear mode. The record number goes into P2 as in
		// FWCosReadRecord.
		char pvAck[] = new char[256]; // [out]
		char swca[] = new char[2]; // 卡处理结果

		// 组织数据,org the data
		int P1 = recID;
		int P2 = 0x04 | ((P1 & 0x1f) << 3);
		char LenDES = 0;
		int i;
		char[] pbTmp = new char[512];
		char[] temp = new char[256];
		char[] pCryptData = new char[512];
		char[] key8Byte = new char[17];
		char[] randData = new char[16];
		int macLen = 4;
		char[] MAC = new char[macLen + 1];
		char[] pbMac = new char[256];

		if (encryptMode != 0 && encryptMode != 1) {
			return ErrorCode.ERR_PARA;
		}

		if (mode > 2) {
			return ErrorCode.ERR_PARA;
		}

		// cASE2 is the CLA: 0x04 when a MAC is added, 0x00 otherwise, and it also leads the MAC
		// input.
		char cASE2 = (char) ((mode == 0) ? 0x00 : 0x04); // CLA
		if (Len > 240) {
			return ErrorCode.ERR_PARA;
		}

		// pbTmp starts as the raw data; the mode 0, encryptMode 0 path sends it untouched.
		for (i = 0; i < Len; ++i) {
			pbTmp[i] = data[i];
		}
		char cKeyMode;
		if (mode != 0)
		{
			for (i = 0; i < kLens; ++i) {
				key8Byte[i] = key[i];
			}
			cKeyMode = (kLens == 8) ? (char) 0x01 : (char) 0x03;

			int iCryptLen = 0;
			if (1 == mode) {
				if (0 == encryptMode) {
					for (i = 0; i < Len; ++i) {
						pCryptData[i] = data[i];
					}
					iCryptLen = Len;
				} else if (1 == encryptMode) {
					// Mode 1, encryptMode 1: MAC data is AA, Len, data, so Len 5 gives 7 bytes.
					pCryptData[0] = (char) 0xaa;
					pCryptData[1] = (char) Len;
					for (i = 0; i < Len; ++i) {
						pCryptData[i + 2] = data[i];
					}
					iCryptLen = Len + 2;
				}
			}
			if (2 == mode) {
				if (0 == encryptMode) {
					// Mode 2, encryptMode 0: the encryption input is Len followed by the data, Len
					// + 1 bytes.
					temp[0] = (char) Len;
					for (i = 0; i < Len; ++i) {
						temp[i + 1] = data[i];
					}
					if (1 == cKeyMode) {
						errorCodes[0] = publib.ic_encrypt_ECB(key8Byte, temp,
								(short) (Len + 1), pCryptData, randData);
						if (errorCodes[0] != 0)
							return errorCodes[0];
					} else {
						errorCodes[0] = publib.ic_encrypt_3DES_ECB(key8Byte,
								temp, (short) (Len + 1), pCryptData);
						if (errorCodes[0] != 0)
							return errorCodes[0];
					}
					iCryptLen = publib.GetCipherReLen(Len + 1);
				} else if (1 == encryptMode) {
					// Mode 2, encryptMode 1: the encryption input is Len + 2, AA, Len, then the
					// data, Len + 3 bytes; for Len 5 it starts 07 AA 05.
					temp[0] = (char) (Len + 2);
					temp[1] = (char) 0xaa;
					temp[2] = (char) Len;
					for (i = 0; i < Len; ++i) {
						temp[i + 3] = data[i];
					}
					if (1 == cKeyMode) {
						errorCodes[0] = publib.ic_encrypt_ECB(key8Byte, temp,
								(short) (Len + 3), pCryptData, randData);
						if (errorCodes[0] != 0)
							return errorCodes[0];
					} else {
						errorCodes[0] = publib.ic_encrypt_3DES_ECB(key8Byte,
								temp, (short) (Len + 3), pCryptData);
						if (errorCodes[0] != 0)
							return errorCodes[0];
					}
					iCryptLen = publib.GetCipherReLen(Len + 3);
				}
			}

			// 计算MAC
			{
				char cKeyacMode;
				cKeyacMode = (kLens == 8) ? (char) 0x01 : (char) 0x03;
				// Same MAC scheme as FWCosReadBinaryFile; the random briefly fills pbTmp, which is
				// rebuilt as the MAC input right after.
				errorCodes[0] = FWTokenGetRnd(lnUSBDevice, macLen, pbTmp);
				if (errorCodes[0] != 0)
					return errorCodes[0];

				for (i = 0; i < macLen; ++i) {
					randData[i] = pbTmp[i];
					randData[i + macLen] = 0;
				}

				// The MAC input header matches the one sent: fileID as P1 and length = iCryptLen +
				// 4.
				pbTmp[0] = cASE2;
				pbTmp[1] = (char) 0xdc;
				pbTmp[2] = fileID;
				pbTmp[3] = (char) P2;
				pbTmp[4] = (char) (iCryptLen + macLen);

				for (i = 0; i < iCryptLen; ++i) {
					pbTmp[i + 5] = pCryptData[i];
				}

				if (1 == cKeyacMode) {
					errorCodes[0] = publib.ic_encrypt_ECB(key8Byte, pbTmp,
							(short) (iCryptLen + 5), pbMac, randData);
					if (errorCodes[0] != 0)
						return errorCodes[0];
					for (i = 0; i < macLen; ++i) {
						MAC[i] = pbMac[publib.GetCipherReLen(iCryptLen + 5) - 8
								+ i];
					}
				} else {
					errorCodes[0] = publib.ic_encrypt_3DES_ECB_MAC(key8Byte,
							pbTmp, (short) (iCryptLen + 5), pbMac, randData);
					if (errorCodes[0] != 0)
						return errorCodes[0];
					for (i = 0; i < macLen; ++i) {
						MAC[i] = pbMac[i];
					}
				}

				// Data field = iCryptLen bytes then the 4-byte MAC.
				LenDES = (char) (iCryptLen + 4);
				for (i = 0; i < iCryptLen; ++i) {
					pbTmp[i] = pCryptData[i];
				}
				for (i = 0; i < 4; ++i) {
					pbTmp[i + iCryptLen] = MAC[i];
				}
			}
		} else if (1 == encryptMode) {
			// 明文模式下数据前加 0xbb 和长度
			LenDES = (char) (Len + 2);
			temp[0] = (char) 0xbb;
			temp[1] = (char) Len;
			for (i = 0; i < Len; ++i) {
				temp[i + 2] = pbTmp[i];
			}
			for (i = 0; i < LenDES; ++i) {
				pbTmp[i] = temp[i];
			}
		} else {
			LenDES = (char) Len;
		}

		// 下发指令
		pCmd[0] = cASE2;
		pCmd[1] = (char) 0xdc;
		pCmd[2] = fileID;
		pCmd[3] = (char) P2;
		pCmd[4] = LenDES;
		for (i = 0; i < LenDES; ++i) {
			pCmd[i + 5] = pbTmp[i];
		}

		int iLenSend = 5 + LenDES;

		// do command
		errorCodes[0] = CPUAPDU_FUNC(lnUSBDevice, iLenSend, pCmd, swca, pvAck);
		if (errorCodes[0] != 0)
			return errorCodes[0];

		/* 分析数据 */
		FM1208_GetTokenErrorType(pvAck, swca[0], errorCodes);
		if (errorCodes[0] != 0) {
			return errorCodes[0];
		}
		return errorCodes[0];
	}

	/*****************************************************************
	 // 函数名: FWCosAppendRecord
	 // 描述:     记录文件添加记录
	 // 参数: recNum - 低5位放在P2的高5位
	 //       data[IN]  - 写入数据
	 //       leng - 写入数据长度
	 //       encryptMode   - 0:明文模式
	 //                       1:明文加MAC模式
	 //                       2:密文模式
	 //       key, kLens - 密钥及其长度
	 *****************************************************************/
	public long FWCosAppendRecord(long lnUSBDevice, char recNum, char[] data,
			short leng, char encryptMode, char[] key, long kLens) {
		/* 出口*/
		long[] errorCodes = new long[2];
		/* LOCAL*/
		char pCmd[] = new char[256];
		// Appends a record to the current record file with P1 00 and P2 built from recNum as in
		// FWCosReadRecord; here encryptMode plays the role mode has in the other write methods: 0
		// clear, 1 clear plus MAC, 2 encrypted plus MAC.
		char pvAck[] = new char[256]; // [out]
		char swca[] = new char[2]; // 卡处理结果

		// 组织数据,org the data
		int P1 = recNum;
		// recNum 1 gives P2 0x04 | 0x08 = 0x0C.
		int P2 = 0x04 | ((P1 & 0x1f) << 3);
		// CLA 0x04 for modes 1 and 2; it is recomputed to the same value before the MAC.
		char cASE2 = (char) (encryptMode != 0 ? 0x04 : 0);
		char cASE3 = (char) P2;
		char Len = 0;
		int i;
		char[] pbTmp = new char[512];
		char[] temp = new char[256];
		char[] pCryptData = new char[256];
		char[] key8Byte = new char[17];
		char[] randData = new char[16];
		int macLen = 4;
		char[] MAC = new char[macLen + 1];
		char cKeyMode;
		char[] pbMac = new char[256];

		if (leng > 240) {
			return ErrorCode.ERR_PARA;
		}
		if (encryptMode > 2) {
			return ErrorCode.ERR_PARA;
		}

		for (i = 0; i < leng; ++i) {
			pbTmp[i] = data[i];
		}
		if (encryptMode != 0) {
			for (i = 0; i < kLens; ++i) {
				key8Byte[i] = key[i];
			}
			cKeyMode = (kLens == 8) ? (char) 0x01 : (char) 0x03;

			int iCryptLen = 0;
			if (1 == encryptMode) {
				for (i = 0; i < leng; ++i) {
					pCryptData[i] = pbTmp[i];
				}
				iCryptLen = leng;
			}
			if (2 == encryptMode) {
				{
					// Mode 2 encrypts leng + 1 bytes: the length byte then the data.
					temp[0] = (char) leng;
					for (i = 0; i < leng; ++i) {
						temp[i + 1] = pbTmp[i];
					}

					if (1 == cKeyMode) {
						errorCodes[0] = publib.ic_encrypt_ECB(key8Byte, temp,
								(short) (leng + 1), pCryptData, randData);
						if (errorCodes[0] != 0)
							return errorCodes[0];
					} else {
						errorCodes[0] = publib.ic_encrypt_3DES_ECB(key8Byte,
								temp, (short) (leng + 1), pCryptData);
						if (errorCodes[0] != 0)
							return errorCodes[0];
					}
					iCryptLen = publib.GetCipherReLen(leng + 1);
				}
			}

			{
				// Same MAC scheme as FWCosReadBinaryFile; both the encryption and the MAC choose
				// single DES or 3DES from the one cKeyMode.
				errorCodes[0] = FWTokenGetRnd(lnUSBDevice, macLen, pbTmp);
				if (errorCodes[0] != 0)
					return errorCodes[0];
				pbTmp[macLen] = 0x00;

				for (i = 0; i < macLen; ++i) {
					randData[i] = pbTmp[i];
					randData[i + macLen] = 0;
				}
				cASE2 = (char) (encryptMode != 0 ? 0x04 : 0);
				int cnt = 0;
				pbTmp[cnt] = cASE2;
				cnt++;
				pbTmp[cnt] = (char) 0xe2;
				cnt++;
				pbTmp[cnt] = 0x00;
				cnt++;
				pbTmp[cnt] = (char) P2;
				cnt++;
				pbTmp[cnt] = (char) (iCryptLen + macLen);
				cnt++;

				for (i = 0; i < iCryptLen; ++i) {
					pbTmp[i + 5] = pCryptData[i];
					cnt++;
				}

				if (1 == cKeyMode) {
					errorCodes[0] = publib.ic_encrypt_ECB(key8Byte, pbTmp,
							(short) (iCryptLen + 5), pbMac, randData);
					if (errorCodes[0] != 0)
						return errorCodes[0];
					for (i = 0; i < macLen; ++i) {
						MAC[i] = pbMac[publib.GetCipherReLen(iCryptLen + 5) - 8
								+ i];
					}
				} else {
					errorCodes[0] = publib.ic_encrypt_3DES_ECB_MAC(key8Byte,
							pbTmp, (short) (iCryptLen + 5), pbMac, randData);
					if (errorCodes[0] != 0)
						return errorCodes[0];
					for (i = 0; i < macLen; ++i) {
						MAC[i] = pbMac[i];
					}
				}

				// keyLen works out to iCryptLen, so the data field is the MAC input's data
				// followed by 4 MAC bytes, and Len is iCryptLen + 4.
				int keyLen = iCryptLen + macLen - 4;
				Len = (char) (iCryptLen + 4);
				for (i = 0; i < keyLen; ++i) {
					pbTmp[i] = pCryptData[i];
				}
				for (i = 0; i < macLen; ++i) {
					pbTmp[keyLen + i] = MAC[i];
				}
			}
		} else {
			// Mode 0: Len = leng, and pbTmp already holds the copied data.
			Len = (char) leng;
		}

		// 下发指令
		pCmd[0] = cASE2;
		pCmd[1] = (char) 0xe2;
		pCmd[2] = 0x00;
		// cASE3 is the P2 computed from recNum.
		pCmd[3] = cASE3;
		pCmd[4] = Len;
		for (i = 0; i < Len; ++i) {
			pCmd[i + 5] = pbTmp[i];
		}

		int iLenSend = 5 + Len;

		// do command
		errorCodes[0] = CPUAPDU_FUNC(lnUSBDevice, iLenSend, pCmd, swca, pvAck);
		if (errorCodes[0] != 0)
			return errorCodes[0];

		/* 分析数据 */
		FM1208_GetTokenErrorType(pvAck, swca[0], errorCodes);
		if (errorCodes[0] != 0) {
			return errorCodes[0];
		}
		return errorCodes[0];
	}

	/*****************************************************************
	 // 函数名: FWCosDeleteFileSys
	 // 描述:    删除整个文件系统
	 // 参数:
	 *****************************************************************/
	public long FWCosDeleteFileSys(long lnUSBDevice) {
		/* 出口*/
		long[] errorCodes = new long[2];

		/* LOCAL*/
		char pCmd[] = new char[256];
		// Sends the 5-byte header 80 0E 00 00 00 with no data and no key or MAC; the result rests
		// only on the transport and the status word.
		char pvAck[] = new char[256]; // [out]
		char swca[] = new char[2]; // 卡处理结果
		char[] pbTmp = new char[256];
		char Len = 0x00;

		pCmd[0] = (char) 0x80;
		pCmd[1] = 0x0e;
		pCmd[2] = 0x00;
		pCmd[3] = 0x00;
		pCmd[4] = (char) 0;
		// Len is 0, so 5 bytes go out and the copy loop does nothing.
		int iLenSend = 5 + Len;
		for (int i = 0; i < Len; ++i) {
			pCmd[i + 5] = pbTmp[i];
		}

		// do command

		errorCodes[0] = CPUAPDU_FUNC(lnUSBDevice, iLenSend, pCmd, swca, pvAck);
		if (errorCodes[0] != 0)
			return errorCodes[0];

		/* 分析数据 */
		FM1208_GetTokenErrorType(pvAck, swca[0], errorCodes);
		if (errorCodes[0] != 0) {
			return errorCodes[0];
		}
		return errorCodes[0];
	}
}
