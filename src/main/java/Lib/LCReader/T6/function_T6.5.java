package Lib.LCReader.T6;

import FWPubLib.pl_javacall;

import jcumf.umf_javacall;

public class function_T6 {
    public static char KeyType = 0x0a;

    /* Port type channel. */
	private char mCurPortType = 0x01;
	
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
		char pHex[] = new char[12];
		char pDestMsg[] = new char[length + 8 + 2];
		char cCurKey[] = new char[64];
		int len = 0;
	
		// 判断模块端口
		if (mCurPortType == 0x01) {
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
			&& !(Recv1[2] == 0xEE && Recv1[3] == 0xEE)) {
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
			if (mCurPortType == 0x01) {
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
		    if (!(Recv1[2] == 0xEE && Recv1[3] == 0xEE)) {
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
		if (mCurPortType == 0x01) {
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
		
				if (Recv[2] == 0xEE && Recv[3] == 0xEE) {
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
		    if (Recv[2] == 0xEE && Recv[3] == 0xEE) {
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
		if (mCurPortType == 0x01) {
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
	
			if (Recv[2] == 0xEE && Recv[3] == 0xEE) {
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
	    	if (Recv[2] == 0xEE && Recv[3] == 0xEE) {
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
		byte Send[] = new byte[length + 8 + 2];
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
		if (mCurPortType == 0x01) {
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
		
		    	if (((1 == rsp_flag) && !(fileMessage[2] == 0xEE
					    && fileMessage[3] == 0xEE))) {
						pl_javacall.getMAC(pSource, length, mac, pKey);
		
		    			for (i = 0; i < 4; i++)
								pSource[length + i] = mac[i];
		
							length += 4;
		
		    			for (i = 0; i < length; i++)
								pData[i] = (byte) pSource[i];
				}
		
				if ((3 == rsp_flag)
				    && !(fileMessage[2] == 0xEE && fileMessage[3] == 0xEE)) {
		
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
		    	for (p = 0; p < 59; p++, qq++) {
			    	Send[p + 1] = pData[qq];
				}
	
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

		    	length2 -= 59;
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
		char byte_offset[] = new char[length + 8 + 2];
		byte byte_Send3[] = { (byte) 0xAF };
		char cKey[] = new char[9];
		char pHex[] = new char[2 * (length + 8 + 2) + 2];
		char pDestMsg[] = new char[length + 8 + 2];
		char cCurKey[] = new char[64];
	
		// 判断模块端口
		if (mCurPortType == 0x01) {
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
		    if (SendLen[0] == 0x00 && Recv[0] != 0xAF) {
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
			&& !(Recv1[2] == 0xEE && Recv1[3] == 0xEE)) {
	    	recMacLen = len - 4;
		}
	
		if (rsp_flag == 3
			&& !(Recv1[2] == 0xEE && Recv1[3] == 0xEE)) {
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
}
