package Lib.LCReader.T6;

import java.security.SecureRandom;

import FWPubLib.pl_javacall;

import jcumf.umf_javacall;

/**
 * Each public method hands the call to umf_javacall when mCurPortType is 0x01; otherwise it builds
 * the DESFire command frames itself and sends them through fw_apdu_desfire. The static fields
 * carry state from authenticate and select calls into fw_changeKey_desfire.
 */
public class function_T6{
	/**
	 * 0x0a after a DES authenticate or an application select, 0xaa after an AES authenticate;
	 * fw_changeKey_desfire reads it to choose AES or DES framing.
	 */
	public static char KeyType = 0x0a;
	/**
	 * True only while the selected AID is 00 00 00.
	 */
	public static boolean bPICCKEY = true;
	/**
	 * Copied from the key settings read at the start of each authenticate; fw_changeKey_desfire
	 * uses the high nibble of byte 0.
	 */
	public static byte gKeySetting[] = new byte[2];
	
	private char mCurPortType = 0x01; 
	
	/**
	 * key must hold at least 16 bytes. sessionkey must hold 8 bytes for a key whose two halves are
	 * equal, otherwise 16. Returns -6 when the card's reply is missing or does not match RndA.
	 */
	public short fw_authen_desfire(int icdev, byte keynum, byte[] key,     
			               byte[] sessionkey) {
		if (mCurPortType == 0x01) {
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

		st = fw_getKeySetting_desfire(icdev, keysetting_len, keysetting);
		if (st != 0) {
			return st;
		}
		gKeySetting[0] = keysetting[0];
		gKeySetting[1] = keysetting[1];
		// Only the first 16 bytes of key are used.
		for (i = 0; i < 16; i++) {
			_key[i] = (char) key[i];
		}

		send[0] = 0x0A;
		send[1] = keynum;
		st = fw_apdu_desfire(icdev, (byte) 2, send, rece, rcbuf);
		if (st != 0) {
			return st;
		}
		for (i = 0; i < 8; i++) {
			_data[i] = (char) rcbuf[i + 1];
		}
		pl_javacall._hex_a(_data1, _data, 16);
		pl_javacall.tripledecry_CBC(_key, uiv, _data1, 16, RndB);

		for (i = 0; i < 8; i++) {
			// 255.0 * nextDouble() is below 255, so each byte is 0..254.
			RndA[i] = (byte) (255.0 * rnd.nextDouble());
		}
		// RndB rotated left by one byte
		for (i = 0; i < 7; i++) {
			RndBchg[i] = (byte) RndB[i + 1];
		}

		// The loop leaves i at 7, so the first byte of RndB goes last: b0..b7 becomes b1..b7,b0.
		RndBchg[i] = (byte) RndB[0];
		for (i = 0; i < 8; i++) {
			ucAuthBuff[i] = RndA[i];
			ucAuthBuff[8 + i] = RndBchg[i];
		}
        for(i = 0; i < 16; i++)
            _data[i] = (char) ucAuthBuff[i];

		pl_javacall._hex_a(_data1, _data, 32);
		pl_javacall.tripledecry_CBC_sendMode(_key, uiv, _data1, 32, _data);

		sendbuf[0] = (byte) 0xaf;
		for (i = 0; i < 16; i++)
			sendbuf[1 + i] = (byte) _data[i];

		st = fw_apdu_desfire(icdev, (byte) 17, sendbuf,
				rece, rcbuf);
		if (st != 0) {
			return st;
		}
		// rece[0] counts the status byte as well, so 1 means the card sent no data.
		if (rece[0] == 0x01) {
			return -6;
		}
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

		for (i = 0; i < 8; i++) {
			if (RndA[i] != (byte) RndD[i]) {
				return -6;
			}
		}
		// crc stays 1 only when the first 8 key bytes equal the last 8.
		crc = 1;
		for (i = 0; i < 8; i++) {
			if (_key[i] != _key[8 + i]) {
				crc = 0;
				break;
			}
		}
		// The outer loop writes the same 8 bytes twice: RndA[0..3] followed by RndB[0..3].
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
			// The 16-byte key is RndA[0..3], RndB[0..3], RndA[4..7], RndB[4..7].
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

		KeyType = 0x0a;
		return (0);
	}

	/**
	 * key must hold at least 16 bytes and sessionkey at least 16. Returns -6 when the card's reply
	 * is missing or does not match RndA.
	 */
	public short fw_authen_desfire_aes(int icdev, byte keynum, byte[] key,
			byte[] sessionkey) {
		if (mCurPortType == 0x01) {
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

		for (int i = 0; i < 16; i++)
			RndB[i] = (char) rcbuf[i + 1];

		// Decrypted with the initial uiv, which is all zeros. The received ciphertext then becomes
		// the IV for the next step.
		pl_javacall.InvCipher_CBC(uiv, _key, RndB, 16);

		for (int i = 0; i < 16; i++)
			uiv[i] = (char) rcbuf[i + 1];

		for (int i = 0; i < 16; i++) {
			// Each byte lies in 0..254 for the same reason as in the DES path.
			rBuff[i] = (byte) (rnd.nextDouble() * 255);
		}

		// RndAB[1..32]: RndA followed by RndB rotated left by one byte
		for (int i = 0; i < 16; i++)
			RndAB[i + 1] = (char) rBuff[i];

		for (int i = 0; i < 15; i++)
			RndAB[17 + i] = RndB[i + 1];

		RndAB[32] = RndB[0];

		for (int i = 0; i < 32; i++)
			RndA[i] = RndAB[i + 1];

		pl_javacall.Cipher_CBC(uiv, _key, RndA, 32);

		RndAB[0] = (char) 0xaf;

		for (int i = 0; i < 33; i++)
			keysetting[i] = (byte) RndAB[i];

		st = fw_apdu_desfire(icdev, (byte) 33, keysetting,
				rece, rcbuf);
		if (st != 0) {
			return st;
		}
		if (rece[0] == 0x01)
			return -6;

		for (int i = 0; i < 16; i++)
			RndBchg[i] = (char) rcbuf[i + 1];

		for (int i = 0; i < 16; i++)
			uiv[i] = RndAB[i + 17];

		pl_javacall.InvCipher_CBC(uiv, _key, RndBchg, 16);

		// rotate the returned value right by one byte to compare it with RndA
		char temp = RndBchg[15];
		for (int i = 15; i > 0; i--)
			RndBchg[i] = RndBchg[i - 1];
		RndBchg[0] = temp;

		for (int i = 0; i < 16; i++)
			if (rBuff[i] != RndBchg[i])
				return -6;

		// i * 12 gives offsets 0 and 12, so the key is rBuff[0..3], RndB[0..3], rBuff[12..15],
		// RndB[12..15].
		int isess = 0;
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 4; j++, isess++) {
				sessionkey[isess] = rBuff[i * 12 + j];
				
			}
			for (int j = 0; j < 4; j++, isess++) {
				sessionkey[isess] = (byte) RndB[i * 12 + j];
				
			}
		}

		
		KeyType = 0xaa;
		return 0;
	}

	/**
	 * A status of 0xAF means more frames follow. Each one is requested with the single byte 0xAF
	 * until another status or a transport error arrives.
	 */
	public short fw_getver_desfire(int icdev, byte[] len_ver, byte[] ver_inf) {
		if (mCurPortType == 0x01) {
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

		char ret = (char) buffer[0];
		// The status byte is left out of each frame's count. The sum is kept in one byte, so it
		// wraps modulo 256.
		len_ver[0] = (byte) (rcinf[0] - 1);
		k = 0;
		// status 0xAF: further frames follow
		while (cmd2[0] == (byte) ret && 0 == st) {
			// The copy stops at the end of ver_inf, even if len_ver reports more bytes.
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
		for (i = 0; i < rcinf[0] - 1 && i + 1 < buffer.length && k < ver_inf.length; i++) {
			ver_inf[k++] = buffer[i + 1];
		}
		return (0);
	}

	public short fw_getAIDs_desfire(int icdev, byte[] len, byte[] aids) {
		if (mCurPortType == 0x01) {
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

		// A non-zero card status is returned to the caller as the result.
		if (rcbuf[0] != 0x00) {
			return rcbuf[0];
		}

		// Drops the status byte, so len is the number of AID bytes (three per application).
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
	 * aid must hold at least 3 bytes.
	 */
	public short fw_selectApp_desfire(int icdev, byte[] aid) {
		if (mCurPortType == 0x01) {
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
		// AID 00 00 00 marks the card level, which fw_changeKey_desfire treats differently when
		// KeyType is 0xaa.
		if (cmd[1] == 0x00 && cmd[2] == 0x00 && cmd[3] == 0x00) {
			bPICCKEY = true;

		} else {
			bPICCKEY = false;
		}
		// Any earlier AES session type is cleared by a select.
		KeyType = 0x0a;
		return (0);
	}
	/*
	 * 功 能:读主密钥设置
	 * 参数:icdev 通讯标识符
	 */

	public short fw_getKeySetting_desfire(int icdev, byte[] _keysetting_len,
			byte[] _keysetting) {
		if (mCurPortType == 0x01) {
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
		// The copy is bounded by both buffers, whatever length the card reports.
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
		if (mCurPortType == 0x01) {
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

	public short fw_createApp_desfire(int icdev, byte[] aid, byte keysetting,
			byte maxKeys) {
		if (mCurPortType == 0x01) {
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

	public short fw_delAID_desfire(int icdev, byte[] polaid) {
		if (mCurPortType == 0x01) {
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

	public short fw_changeKeySetting_desfire(int icdev, byte keysetting,
			byte[] des2key) {
		if (mCurPortType == 0x01) {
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

		// The plain block is the setting byte, two CRC bytes and five zeros, 8 bytes in all. It is
		// encrypted with des2key, and 0x54 plus 8 cipher bytes gives the 9-byte frame.
		bigkey[0] = (char) snd[1];

		pl_javacall.ComputeCrc(1, bigkey, 1, _pCrc, _pCrcw);
		snd[2] = (byte) _pCrc[0];
		snd[3] = (byte) _pCrcw[0];
		for (int j = 0; j < 5; j++)
			snd[j + 4] = 0;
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
	 * des2key, oldkey and old1key must each hold at least 16 bytes. gKeySetting must come from an
	 * earlier authenticate.
	 */
	public short fw_changeKey_desfire(int icdev, byte[] des2key, byte[] oldkey,
					byte keyno,
					byte[] old1key)
	{
		if (mCurPortType == 0x01) {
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
		// Takes the first branch when the high nibble of the key settings is 0x0E or equals keyno.
		bole = ((0x0e == (gKeySetting[0] >> 4)) || (keyno == (gKeySetting[0] >> 4)));

		if (bole) {
			for (int i = 0; i < 16; i++) {
				snd[i + 2] = (byte) bigkey[i];
			}

			if (bPICCKEY && KeyType == 0xaa) {
				for (int i = 0; i < 18; i++)
					tempBuff[i] = (char) snd[i];

				pl_javacall.ComputeCrc32(crcbuffer, 18, crcbuffer);
				for (int i = 0; i < 2; i++)
					bigkey[i + 16] = tempBuff[i];
			} else {
				for (int i = 0; i < 16; i++)
					tempBuff[i] = (char) old1key[i];

				pl_javacall.ComputeCrc(1, tempBuff, 16, _pCrc, _pCrcw);
				bigkey[16] = _pCrc[0];
				bigkey[17] = _pCrcw[0];
			}
		} else {
			for (int i = 0; i < 16; i++)
				bigkey[i] = _bigkey[i] = (char) (oldkey[i] ^ oldkeyBuff[i]);
			pl_javacall.ComputeCrc(1, _bigkey, 16, _pCrc, _pCrcw);
			for (int i = 0; i < 16; i++)
				tempBuff[i] = (char) old1key[i];
			pl_javacall.ComputeCrc(1, tempBuff, 16, _pCrc, _pCrcw);
		}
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

		// The AES frame is 2 header bytes plus 32 cipher bytes (34). The DES frame is 2 plus 24
		// (26).
		int len = 0;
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

		st = fw_apdu_desfire(icdev, (byte) len, snd, rece, rcbuf);
		if (st != 0) {
			return st;
		}

		if (rcbuf[0] != 0x00) {
			return rcbuf[0];
		}
		return (0);
	}
}
