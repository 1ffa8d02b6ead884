package Lib.LCReader.T6;

import FWPubLib.pl_javacall;

import jcumf.umf_javacall;

public class function_T6 {

	public char fTAi,fTBi,fTCi,fTDi;
	// 当前串口的类型
	private char mCurPortType = '\u0001';
	// APDU 帧标志, 在0x00与0x40之间切换
	public int ApduFlag;
	public int gl_protocol_type;
	private protocol_T6 mProtocol;
	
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
		if (mCurPortType == '\u0001')
			return umf_javacall.fw_read_4442(pt, (short) addr, outadd, len);

		// 单次读取
		if (len <= 0x1B) {
			sendCmd[0] = (char) addr;
			sendCmd[1] = (char) 0x00;
			sendCmd[2] = (char) len;

			sendBuf[0] = 'q';
			sendBuf[1] = (char) addr;
			sendBuf[2] = (char) len;

			mProtocol.genSendBuf('°', sendCmd, 3, 'p', sendBuf, 3, TxBuf, txlen);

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

		if (mCurPortType == '\u0001') 
			return umf_javacall.fw_write_4442(pt, (short) addr, writebuf, Writelen);

		if (Writelen <= 0x1B) {
			sendCmd[0] = (char) addr;
			sendCmd[1] = (char) 0x00;
			sendCmd[2] = (char) Writelen;
			sendBuf[0] = 'r';
			sendBuf[1] = (char) addr;
			sendBuf[2] = (char) Writelen;
			for (short i = 0; i < Writelen; i++) {
				sendBuf[3 + i] = writebuf[i];
				sendCmd[3 + i] = writebuf[i];
			}
			
			mProtocol.genSendBuf('±', sendCmd, Writelen + 3, 'p', sendBuf, Writelen + 3, TxBuf, txlen);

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

		if (mCurPortType == '\u0001')
			return umf_javacall.fw_authentikey_4442(pt, (short) addr, len, stylebuf);

		sendBuf[0] = 'u';
		sendBuf[1] = (char) 0x00;
		sendBuf[2] = (char) 0x03;
		for (short i = 0; i < 3; i++) {
			sendBuf[3 + i] = (char) stylebuf[i];
			sendCmd[0 + i] = (char) stylebuf[i];
		}
		
		mProtocol.genSendBuf('²', sendCmd, 3, 'p', sendBuf, 6, TxBuf, txlen);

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

		if (mCurPortType == '\u0001')
			return umf_javacall.fw_changkey_4442(pt, (short) addr, len, newstylevalue);

		sendBuf[0] = 'v';
		sendBuf[1] = (char) 0x00;
		sendBuf[2] = (char) 0x03;
		for (short i = 0; i < 3; i++) {
			sendBuf[3 + i] = newstylevalue[i];
			sendCmd[0 + i] = newstylevalue[i];
		}
		
		mProtocol.genSendBuf('´', sendCmd, 3, 'p', sendBuf, 6, TxBuf, txlen);
		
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

		if (mCurPortType == '\u0001')
			return umf_javacall.fw_cntReadError_4442(pt, outbuf);

		sendBuf[0] = 'w';
		sendBuf[1] = (char) 0x00;
		sendBuf[2] = (char) 0x00;
		
		mProtocol.genSendBuf('³', sendCmd, 0, 'p', sendBuf, 3, TxBuf, txlen);
								   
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
		if (mCurPortType == '\u0001')
			return umf_javacall.fw_read_4428(pt, (short) addr, outaddr, len);

		// 单次读取
		if (len <= 0x1B) {
			sendCmd[0] = (char) addr;
			sendCmd[1] = (char) 0x00;
			sendCmd[2] = (char) len;

			sendBuf[0] = 'q';
			sendBuf[1] = (char) addr;
			sendBuf[2] = (char) len;

			mProtocol.genSendBuf('°', sendCmd, 3, 'p', sendBuf, 3, TxBuf, txlen);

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

		if (mCurPortType == '\u0001')
			return umf_javacall.fw_write_4428(pt, (short) addr, writebuf, Writelen);

		if (Writelen <= 0x1B) {
			sendCmd[0] = (char) addr;
			sendCmd[1] = (char) 0x00;
			sendCmd[2] = (char) Writelen;

			sendBuf[0] = 'r';
			sendBuf[1] = (char) addr;
			sendBuf[2] = (char) Writelen;
			for (short i = 0; i < Writelen; i++) {
				sendBuf[3 + i] = writebuf[i];
				sendCmd[3 + i] = writebuf[i];
			}

			mProtocol.genSendBuf('±', sendCmd, Writelen + 3, 'p', sendBuf, Writelen + 3, TxBuf, txlen);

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

		if (mCurPortType == '\u0001') 
			return umf_javacall.fw_authentikey_4428(pt, stylebuf);

		sendBuf[0] = 'u';
		sendBuf[1] = (char) 0x00;
		sendBuf[2] = (char) 0x03;

		for (short i = 0; i < 3; i++) {
			sendBuf[3 + i] = stylebuf[i];
			sendCmd[0 + i] = stylebuf[i];
		}

		mProtocol.genSendBuf('²', sendCmd, 3, 'p', sendBuf, 6, TxBuf, txlen);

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

		if (mCurPortType == '\u0001')
			return umf_javacall.fw_changkey_4428(pt, newstylevalue);

		sendBuf[0] = 'v';
		sendBuf[1] = (char) 0x00;
		sendBuf[2] = (char) 0x03;
		for (short i = 0; i < 3; i++) {
			sendBuf[3 + i] = newstylevalue[i];
			sendCmd[0 + i] = newstylevalue[i];
		}

		mProtocol.genSendBuf('´', sendCmd, 3, 'p', sendBuf,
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

		if (mCurPortType == '\u0001')
			return umf_javacall.fw_cntReadError_4428(pt, outbuf);

		sendBuf[0] = 'w';
		sendBuf[1] = (char) 0x00;
		sendBuf[2] = (char) 0x00;

		
		mProtocol.genSendBuf('³', sendCmd, 0, 'p', sendBuf, 3, TxBuf, txlen);
									 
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

		if (mCurPortType == '\u0001')
			return umf_javacall.fw_cpureset(pt, atrlen, atr);

					 
		mProtocol.genSendBuf('³', sendCmd, 0, '~', sendBuf, 0, TxBuf, txlen);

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

		if (mCurPortType == '\u0001') 
			return umf_javacall.fw_setcpu(pt, type);

		sendBuf[0] = (char) type;
		
		mProtocol.genSendBuf('³', sendCmd, 0, (char) 0x83, sendBuf, 1, TxBuf, txlen);
		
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

		if (mCurPortType == '\u0001')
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
		
		mProtocol.genSendBuf('³', sendCmd, 0, (char) 0x7d, sendBuf,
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
		if (mCurPortType == '\u0001')
			return umf_javacall.fw_setcpupara(pt, para1, para2, para3);
		return 261;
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
		if (mCurPortType == '\u0001') 
			return umf_javacall.fw_config_card(pt, Afi);
		
		char[] sendCmd = new char[128];
		char[] sendBuf = new char[128];
		char[] TxBuf = new char[1024];
		char[] RxBuf = new char[1024];
		int[] txlen = new int[2];
		int[] rxlen = new int[2];
		
		sendBuf[0] = (char) Afi;
		mProtocol.genSendBuf('`', sendCmd, 1, (char) 0x87, sendBuf, 1, TxBuf, txlen);
		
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
		if (mCurPortType == '\u0001') 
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

		mProtocol.genSendBuf('`', sendCmd, 0, (char) 0x91, sendBuf, 3, TxBuf, txlen);
		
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
		if (mCurPortType == '\u0001')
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
		
		mProtocol.genSendBuf(' ', sendCmd, 0, (char) 0x92, sendBuf, 9, TxBuf, txlen);
		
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
		if (mCurPortType == '\u0001')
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
		
		mProtocol.genSendBuf(' ', sendCmd, 0, (char) 0x93, sendBuf, 9, TxBuf, txlen);
		
		return (short) mProtocol.common_transfer(pt, TxBuf, txlen[0], RxBuf, rxlen);
	}
}
