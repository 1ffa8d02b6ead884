/*
 * Frames reader commands, sends them to a card-reader device over a serial, USB or Bluetooth port,
 * and collects the device's reply data and status byte. protocol_open picks the port type and
 * keeps it in m_portType, which protocol_close and the transfer methods later read.
 * rfab_CommonTransfer builds a frame with genSendBuf and sends it either through
 * rfab_bluetoothInfo or through the chunked USB path in rfab_usbInfo and SENDLAST. Frame building
 * and reply checking share gl_packageIndex: each frame carries its low byte, and a reply that
 * echoes it moves the counter on by one. USB transfers need _setTransPara to set a positive chunk
 * length first.
 */
package Lib.LCReader.comPro;

import FWPubLib.pl_javacall;

import Lib.Error.ErrorCode;
import Lib.Transfer.Bluetooth;
import Lib.Transfer.SerialPort;
import Lib.Transfer.USB;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * 
 * @brief 与读写设备通讯的协议基类。
 * 实现了打开端口操作；关闭端口操作；USB分包收发等；
 * */
public class protocol
{
	/****************connection type****************/
	public final static char  port_serial    = 0x0001;
	/**
	 * Port type codes compared against the portType given to protocol_open; any value other than
	 * these three leaves the returned handle at -1.
	 */
	public final static char  port_usb       = 0x0002;
	public final static char  port_bluetooth = 0x0003;
	public static final boolean stateControler = false;
	/**********************************************/
	/*******************帧头宏定义*****************/
	public static final byte STX = 0x02;
	public static final byte ETX = 0x03;
	public static final byte NAK = 0x15;
	public static final byte DLE = 0x10;
	
	/**
	 * Command codes are placed in PROTOCOL_CMM.CMD and written by genSendBuf as the 2-byte CMD
	 * field of a frame.
	 */
	public static final char   COMPRO_GETVER    = 0;
	public static final char   COMPRO_GET_MAXUSER_MEMSIZE =  2;
	public static final char   COMPRO_RFLASH= 3;
	public static final char   COMPRO_WFLASH= 4;
	
	public static final char   COMPRO_REQUEST       = 0x1000; /*M1 卡操作*/
	public static final char   COMPRO_M1AUTHENPASS  = 0x1001;
	public static final char   COMPRO_M1READ        = 0x1002;
	public static final char   COMPRO_M1WRITE       = 0x1003;
	public static final char   COMPRO_HALT          = 0x1004;
	public static final char   COMPRO_M1READ_CONV   = 0x1005;
	public static final char   COMPRO_M1WRITE_CONV  = 0x1006;
	public static final char   COMPRO_INITVAL       = 0x1007;
	public static final char   COMPRO_INCREMENT     = 0x1008;
	public static final char   COMPRO_DECREMENT     = 0x1009;
	public static final char   COMPRO_READVAL       = 0x100a;
	public static final char   COMPRO_READ_TAG      = 0x1010;
	public static final char   COMPRO_WRITE_TAG     = 0x1011;
	public static final char   COMPRO_CLCPU_ATR     = 0x101e;
	public static final char   COMPRO_CLCPU_APDU    = 0x101f;
	public static final char   COMPRO_RF_RST	    = 0x102e;   /*RF*/
	public static final char   COMPRO_RF_ANT        = 0x102f;
	public static final char   SETROPARA            = 0x1030;
	public static final char   GETROPARA           	= 0x1031;
    public static final char   SET_APPEND_DATA		= 0x1032;
    public static final char   GET_APPEND_DATA		= 0x1033;
	public static final char   COMPRO_READER_MODE 	= 0x1036;
	public static final char   GET_READER_MODE 	= 0x1037;
	
	
	public static final char   CMD_ICC_GET_CARDST	= 0x1800;
	public static final char   CMD_ICC_GET_ATR		= 0x1880;
	public static final char   CMD_ICC_APDU			= 0x1881;
	
	public static final char   COMPRO_BEEP          = 0xff00; /*蜂鸣器*/
	public static final char   COMPRO_LED           = 0xff01; /*LED*/
	
	public static final char	COMPRO_SET_PWR_OFF_TIME	= 0xfffe;
	public static final char   COMPRO_GET_POWER     = 0xff10;
	public static final char   COMPRO_POWER_OFF     = 0xffff;
	public static final char   COMPRO_SET_BTNAME	= 0x0110;
	
	public static final char   COMPRO_GET_DATATYPE_AUTOREP  = 0x00f4;
	public static final char   COMPRO_SET_DATATYPE_AUTOREP  = 0x00f3;
	
	public static final char	CMD_SET_IDTOBJ_RESP = 0x00f1;
	public static final char   	CMD_GET_IDTOBJ_RESP = 0x00f2;

	public static final char CMD_15693_REQ 			= 0x1060;
	public static final char CMD_15693_EXCH_COMMOM 	= 0x1061;
	public static final char CMD_15693_EXCH_CUSTOM 	= 0x1062;
	
	// ISO 15693 TAG OPERATION        
	public static final char ISO15693_INVENTORY        		= 0x0001;
	public static final char ISO15693_STAY_QUIET       		= 0x0002;
	public static final char ISO15693_READ_SINGLE_BLOCK    	= 0x0020;
	public static final char ISO15693_WRITE_SINGLE_BLOCK   	= 0x0021;
	public static final char ISO15693_LOCK_BLOCK           	= 0x0022;
	public static final char ISO15693_READ_MULTIPLE_BLOCKS 	= 0x0023;
	public static final char ISO15693_WRITE_MULTIPLE_BLOCKS	= 0x0024;
	public static final char ISO15693_SELECT               	= 0x0025;
	public static final char ISO15693_RESET_TO_READY       	= 0x0026;
	public static final char ISO15693_WRITE_AFI            	= 0x0027;
	public static final char ISO15693_LOCK_AFI             	= 0x0028;
	public static final char ISO15693_WRITE_DSFID          	= 0x0029;
	public static final char ISO15693_LOCK_DSFID           	= 0x002A;
	public static final char ISO15693_GET_SYSTEM_INFO      	= 0x002B;
	public static final char ISO15693_GET_MULTIPLE_BLOCK_SECURITY = 0x002C;
	
	public static final char ISO15693_GET_RANDDOM      		= 0x00B2;
	public static final char ISO15693_SET_PASS         		= 0x00B3;
	public static final char ISO15693_WRITE_PASS       		= 0x00B4;
	public static final char ISO15693_LOCK_PASS        		= 0x00B5;
	public static final char ISO15693_PROTECT_PAGE     		= 0x00B6;
	public static final char ISO15693_PROTECT_64BIT    		= 0x00BB;
	
	/**
	 * Same value as the CMD that rfab_usbTrans_send_next puts in its empty frame, which asks the
	 * device for the next reply chunk.
	 */
	public static final char COMPRO_MULTY_NEXT		= 0xFeff;
	
	/*******************FM30数据域宏定义*****************/
	public static final byte   FM30TAG              = 5;
	public static final byte   FM30MASK             = 16;

	/**
	 * Byte widths of the fields of an outgoing frame; genSendBuf adds them to get the length
	 * field, the checksum span and the total frame length.
	 */
	public static final char FW30W_UART_TX_STXLEN = 1;
	public static final char FW30W_UART_TX_INXLEN = 1;

	public static final char FW30W_UART_TX_DEVLEN = 2;
	public static final char FW30W_UART_TX_CMDLEN = 2;
	public static final char FW30W_UART_TX_LENLEN = 2;
	public static final char FW30W_UART_TX_CHKLEN = 1;


	public static final char FW30W_UART_RX_STXLEN = 1;
	public static final char FW30W_UART_RX_INXLEN = 1;

	public static final char FW30W_UART_RX_DEVLEN = 2;
	public static final char FW30W_UART_RX_CMDLEN = 2;
	public static final char FW30W_UART_RX_LENLEN = 2;

	public static final char FW30W_UART_RX_CHKLEN = 1;
	public static final char FW30W_UART_RX_STLEN = 1;

	/**
	 * Offsets of the outgoing frame fields; data starts at 8, after STX, index, length, device
	 * code and CMD.
	 */
	public static final char FW30W_UART_TX_ADR_STX = 0;
	public static final char FW30W_UART_TX_ADR_INX = 1;
	public static final char FW30W_UART_TX_ADR_LEN = 2;

	public static final char FW30W_UART_TX_ADR_DEV = 4;
	public static final char FW30W_UART_TX_ADR_CMD = 6;
	public static final char FW30W_UART_TX_ADR_DATA = 8;

	/**
	 * Offsets in a reply frame: the layout matches an outgoing frame up to CMD, then a 1-byte
	 * status at 8 comes before the data at 9.
	 */
	public static final char FW30W_UART_RX_ADR_STX = 0;
	public static final char FW30W_UART_RX_ADR_INX = 1;
	public static final char FW30W_UART_RX_ADR_LEN = 2;

	public static final char FW30W_UART_RX_ADR_DEV = 4;
	public static final char FW30W_UART_RX_ADR_CMD = 6;
	public static final char FW30W_UART_RX_ADR_ST = 8;
	public static final char FW30W_UART_RX_ADR_DATA = 9;

	public static final char FW30W_UART_TX_VAL_STX = 0xAA;
	public static final char FW30W_UART_TX_VAL_DEV = 0x00;

	public static final char FW30W_UART_RX_VAL_STX = 0xAA;
	/*****数据队列大小***********/
	public static final int MAX_TRANSFER_LEN                 = 256;	

	/*************错误码******************/
	public static final int   ERR_TIMEOUT                    = 38;	
	public static final int   ERR_FUNC                       = 255;
	public static final int   ERR_AUTHEN_CLS                 = 0x12;
	public static final int   ERR_READ_CARD                  = 0x13;
	public static final int   ERR_WRITE_CARD                 = 0x14;
	public static final int   ERR_RST_CTL_CARD               = 0x15;
	public static final int   ERR_FIND_NO_CARD               = 0x10;
	public static final int   ERR_CPUCARD_TRANS_TIMEOUT      = 0x16;
	public static final int   ERR_RF_CMD_EXE                 = 0x17;
	public static final int   ERR_TRANS_FRM_LEN_LEAK         = 0x08;
	/**
	 * Returned by SENDLAST, rfab_bluetoothInfo and rfab_bluetoothReceive when the reply claims
	 * more bytes than the destination buffer can hold.
	 */
	public static final int   ERR_TRANS_FRM_LEN_EXP          = 0x02;
	public static final int   ERR_TRANS_INVALID_USER_LEN     = 0x04;
	public static final int   ERR_TRANS_INVALID_CMD          = 0x03;
	public static final int   ERR_TRANS_INVALID_HEAD         = 0x01;
	public static final int   ERR_TRANS_INVALID_DEVICE_CODE  = 0x05;
	public static final int   ERR_TRANS_INVALID_RCC          = 0x06;
	public static final int   ERR_TRANS_PORT_BUSY            = 7;
	
	public static final int   ERR_IVALID_USER_DATA           = 0x18;
	public static final int	  ERR_IVALID_VALUE 				 = 0x19;
	/**
	 * ShowLog writes nothing while this stays 0.
	 */
	int save_log = 0;

	int gl_Transfer_bufOut_len;
	int gl_Transfer_bufIn_len;
	int size;

	/**
	 * Size of one USB transfer chunk, set only by _setTransPara; SENDLAST and rfab_usbInfo divide
	 * by it, so it must be positive before any USB transfer.
	 */
	private  int lenOnceTransUSB = 0;

	private char m_portType;
	/**
	 * Frame sequence counter: genSendBuf writes its low byte into every frame, and it only
	 * advances when a reply carries the same byte.
	 */
	private int  gl_packageIndex = 0;

	
	private InputStream m_InputStream;
	private OutputStream m_OutputStream;

	private USB m_usb;
	public Bluetooth m_bluetooth;
	private SerialPort  m_serial;
	
	/**********************************************/
	public static class PROTOCOL_CMM 
	{
		/**
		 * Of these fields, genSendBuf reads only CMD, DATALEN and pData; pData must hold at least
		 * DATALEN bytes.
		 */
		public int        STX;
		public int 	TYPECMDLEN; 	/*the CMD length*/
		public int        CMD;			/*cmd code*/
		public int        DATALEN;		/*data length*/
		public byte[]         pData;		/*point to buffer*/
		public int        CHK;			/*CheckSum*/
	};
	
	public void _setTransPara(int lenonceTrans,int idVendor,int iProduct)
	{
		// The USB device must already exist, as the constructor creates it, so this may be called
		// before protocol_open.
		lenOnceTransUSB = lenonceTrans;
		m_usb.setDevicePara(idVendor,iProduct);	
	}
	

	public protocol(Activity context,Handler mHandler) 
	{
		m_usb = new USB(context);
		m_bluetooth = new Bluetooth(context,mHandler);
	}

	public int protocol_open(int portType, char[] portName, int baudrate)
	{
		// Stays -1 on any failure or unknown port type, and becomes 1 on a serial or Bluetooth
		// success.
		int dwHandle  = - 1;

		m_portType = (char)portType;

		if(m_portType == port_serial){
			try { 
				// portName is turned into a device file path; a SecurityException or IOException
				// is only printed and the method returns -1.
				m_serial = new SerialPort(new File(String.valueOf(portName)), baudrate, 0);

				m_InputStream = m_serial.getInputStream();
				m_OutputStream = m_serial.getOutputStream();

				dwHandle  = 1;
			}
			catch (SecurityException e1) { 
				e1.printStackTrace();
			} catch (IOException e1) { 
				e1.printStackTrace();
			}
		}else if(m_portType == port_usb){
			// For USB the handle is whatever usbOpen returns.
			dwHandle = m_usb.usbOpen();
		}
		else if(m_portType == port_bluetooth)
		{
			long last_sec, c_sec;
			boolean time_out = false;
			boolean connected = false;

			// The connect request only starts the attempt; the loop below polls the state until it
			// reports connected, times out or reaches an unlisted state.
			m_bluetooth.connect(String.valueOf(portName));
			last_sec = System.currentTimeMillis();
			// The loop polls with no sleep between checks.
			while(connected==false && time_out==false)
			{
				c_sec = System.currentTimeMillis();	

				switch (m_bluetooth.getState())
				{
					case Bluetooth.STATE_NONE:	/*idle: restart it, then check the wait time*/
						m_bluetooth.start();
					case Bluetooth.STATE_CONNECTING:
						// The 60000 ms limit is counted from the connect call, and on expiry the
						// Bluetooth link is stopped through protocol_close.
						if(c_sec - last_sec > 60000)
						{
							time_out = true;
							protocol_close(1);
						}
						break;
					case Bluetooth.STATE_CONNECTED:
						dwHandle = 1;
						connected = true;
						break;
					default: 
						/*any other state ends the wait*/
						time_out = true;
						break;
				}
			}        	
		}
		return dwHandle;
	}

	public int protocol_close(int handle )
	{
		// Uses the port type from the last protocol_open call; the handle is only passed on for
		// USB, and the result is always 0.
		if( m_portType == port_serial)
		{
			m_serial.ReleaseSerial();
		}else if(m_portType == port_usb){
			m_usb.usbClose(handle);
		}
		else if(m_portType == port_bluetooth)
		{
			m_bluetooth.stop();
		}
		return 0;
	}

	void ShowLog(String TAG,byte[] bytes,int len,String errmsg,int ErrChk)
	{
		// With ErrChk 0 the first len bytes are logged one per line as two-digit hex, for example
		// 0x0A as "0a"; otherwise only errmsg is logged.
		if(save_log==0)
			return;
		if( ErrChk == 0)
		{
			int  i;
			String hex ;
			Log.d(TAG,">>> "+len+"<<<");

			for(i=0;i<len;i++)
			{
				hex = Integer.toHexString(bytes[i] & 0xff);
				if(1 == (hex.length() ))
				{
					hex = "0"+hex;
				}
				Log.d(TAG,hex);
			}
		}else{
			Log.d(TAG,errmsg);
		}
	}

	/*******************************************/
	/* Wait for Reply
	 * Purpose: receive function
	 */
	int rfab_readOneByte(long fd, byte[] bytes)
	{
		int code;
		char []       buf = new char[128];
		
		int     fiamay_rev_time;
		long l_lastTime;

		// Polls the USB receive for up to 1000 ms but keeps only the first received char, and on
		// timeout returns ErrorCode.ERR_TIMEOUT, not this class's ERR_TIMEOUT.
		fiamay_rev_time = 1000;
		int len = lenOnceTransUSB;
		l_lastTime = System.currentTimeMillis();

		while(System.currentTimeMillis() - l_lastTime <= fiamay_rev_time)
		{
			buf[0] = 0;
			code = m_usb.usb_onceReceive((int) fd, buf, len);
			if( 0 == code )
			{	
				bytes[0] = (byte) buf[0];
				return code;
			}
		}
		/*nothing received within the wait time*/
		code = ErrorCode.ERR_TIMEOUT;
		
		return code;
	}

	/*
	 * receive length-known-data through rfab_readOneByte()
	 */
	public int rfab_readBytes( long fd, byte[] rece_data, int len )
	{
		int code = 0;
		byte[] onceBytes = new byte[2];
		int     i;

		// Stops at the first failed byte and returns that code, leaving the bytes already read in
		// rece_data.
		for (i = 0; i < len; i++) 
		{
			code = rfab_readOneByte( fd, onceBytes);
			if (code != 0) 
			{
				break;
			}

			rece_data[i] = onceBytes[0];
		}

		return code;
	}
	
	int rfab_usb_onceSend( int fd, byte[] buf, int len )
	{
		return 0;
	}

	int rfab_tcpip_onceSend( int fd, byte[] buf, int len )
	{
		return 0;
	}

	int rfab_usb_onceReceive( int fd, byte[] buf, int[] bLen )
	{
		int code;
		int i,len;
		char[] tempUart = new char[128];

		// Bluetooth reads a whole variable-length frame, while the USB branch always reports
		// exactly lenOnceTransUSB bytes; the copy reads tempUart up to that length, so it must not
		// exceed 128.
		if(m_portType == port_bluetooth)
		{
			return rfab_bluetoothReceive(buf, bLen);
		}

		len = lenOnceTransUSB;
		tempUart[0] = 0;
		code = m_usb.usb_onceReceive(fd, tempUart, len);

		if(0 == code)
		{
			bLen[0] = len;
			for(i=0;i<len;i++)
			{
				buf[i] = (byte) tempUart[i];
			}
		}

		return code;
	}

	int rfab_tcpip_onceReceive( int fd, byte[] buf, int len )
	{
		return 0;
	}


	void FillMaskDataToCmdBuffer(byte[] SCmdBuffer,byte[] RCmdBuffer,int uDesAddr,int uDataLength,int[] nGenDataLen)
	{
		// Copies uDataLength bytes from the start of SCmdBuffer to RCmdBuffer at uDesAddr, and
		// always reports a generated length of 0.
		int uIndex=0,uDataIndex=0;
		/*message-body:Data*/
		while(uDataIndex < uDataLength)
		{
			RCmdBuffer[uDesAddr+uDataIndex] = SCmdBuffer[uIndex];
			uIndex++;
			uDataIndex++;
		}
		nGenDataLen[0] = 0;		
	}

	
	/**********定义帧结构**************/
	void genSendBuf(PROTOCOL_CMM ptrCmm, byte[] uCMD, int[] nCmdLen)
	{
		/*
			frame structure
			STX(0xAA)(1 byte)           + 
			package index(1 byte)       +
			DATALENGTH(2 bytes)         + 
			device code(2 bytes)        +
			CMD(2 bytes)                +
			DATA(Datalength bytes)      + 
			CHK(1 byte:XOR)
										
			NOTE::CHK is the XOR of all bytes after STX
		*/
		char []Tems = new char[16];
		int i,index;
		char uCheckXOR;
		index 			= 0;
		/*message-head*/
		/*STX-ID*/
		pl_javacall.ULToMultiByte(0xaa,Tems, FW30W_UART_TX_STXLEN,1);	/*STX-ID*/
		for(i=0;i<FW30W_UART_TX_STXLEN;i++)
		{
			uCMD[index+i] = (byte) (Tems[i] & 0xFF);
		}
		index = index + FW30W_UART_TX_STXLEN;

		// Only the low byte of gl_packageIndex fits in this 1-byte field; the counter itself is
		// not changed here.
		pl_javacall.ULToMultiByte(gl_packageIndex,Tems, FW30W_UART_TX_INXLEN,1);	/*package index*/
		i=0;
		while(i<FW30W_UART_TX_INXLEN)
		{
			uCMD[index+i] = (byte) (Tems[i] & 0xFF);
			i++;
		}
		index = index + FW30W_UART_TX_INXLEN;

		// The length field counts data, device code and CMD but not STX, index, itself or the
		// checksum; with DATALEN 3 it is 3+2+2 = 7.
		pl_javacall.ULToMultiByte(ptrCmm.DATALEN+FW30W_UART_TX_CMDLEN+FW30W_UART_TX_DEVLEN,Tems,FW30W_UART_TX_LENLEN,1);	/*PACKAGE_LENGTH*/
		for(i=0;i<FW30W_UART_TX_LENLEN;i++)
		{
			uCMD[index+i] = (byte) (Tems[i] & 0xFF);
		}
		index = index + FW30W_UART_TX_LENLEN;

		// The device code is always written as 0.
		pl_javacall.ULToMultiByte(0, Tems, FW30W_UART_TX_DEVLEN,1);	/*device code*/
		for(i=0;i<FW30W_UART_TX_DEVLEN;i++)
		{
			uCMD[index+i] = (byte) (Tems[i] & 0xFF);
		}
		index = index + FW30W_UART_TX_DEVLEN;

		/*CMD type*/
		pl_javacall.ULToMultiByte(ptrCmm.CMD,Tems,FW30W_UART_TX_CMDLEN,1);	/*TypeCMD*/
		for(i=0;i<FW30W_UART_TX_CMDLEN;i++)
		{
			uCMD[index+i] = (byte) (Tems[i] & 0xFF);
		}
		index = index+FW30W_UART_TX_CMDLEN;
		/*message-body:Data*/
		i=0;
		while(i<ptrCmm.DATALEN)
		{
			uCMD[index+i] = (byte)(ptrCmm.pData[i]&0xFF);
			i++;
		}

		/*XOR checksum over all bytes after STX*/
		uCheckXOR = 0;
		// The XOR starts at uCMD[1], just past STX, and spans index, length, device code, CMD and
		// data; with DATALEN 3 that is uCMD[1] through uCMD[10].
		for(i=0;i<ptrCmm.DATALEN+FW30W_UART_TX_INXLEN+FW30W_UART_TX_CMDLEN+FW30W_UART_TX_LENLEN+FW30W_UART_TX_DEVLEN;i++)
		{
			uCheckXOR ^= uCMD[1+i];
		}		

		pl_javacall.ULToMultiByte(uCheckXOR,Tems,FW30W_UART_TX_CHKLEN,1);
		// The checksum goes right after the data; with DATALEN 3 index becomes 8+3 = 11.
		index = index+ptrCmm.DATALEN;
		/*CHECKSUM*/

		for(i=0;i<FW30W_UART_TX_CHKLEN;i++)
		{
			uCMD[index+i] = (byte)(Tems[i]&0xFF);
		}

		// Total frame size is DATALEN plus 9 header and checksum bytes, so DATALEN 3 gives 12.
		nCmdLen[0]	= ptrCmm.DATALEN + FW30W_UART_TX_STXLEN + FW30W_UART_TX_INXLEN + FW30W_UART_TX_LENLEN + FW30W_UART_TX_DEVLEN + FW30W_UART_TX_CMDLEN + FW30W_UART_TX_CHKLEN;		
	}
	
	/**********************************/
	void rfab_usbTrans_send_next( int fd, int bLen )
	{
		byte[] snd_data = new byte[255];
		char[] tempSnd = new char[255];
		int i;
		int[] uSendLen = new int[2];

		PROTOCOL_CMM mCMM = new protocol.PROTOCOL_CMM();

		// An empty frame is 10 bytes long, yet a full lenOnceTransUSB chars are sent, so the chunk
		// length must not exceed the 255-char buffer; the send result is not checked.
		mCMM.CMD 				= 0xfeff;
		mCMM.DATALEN 			= 0;
		mCMM.pData  			= new byte[mCMM.DATALEN];
		genSendBuf(mCMM,snd_data,uSendLen);
		i=0;
		while(i < uSendLen[0])
		{
			tempSnd[i]=((char)(snd_data[i]));
			i++;
		}

		m_usb.usb_onceSend( fd, tempSnd, lenOnceTransUSB );
	}

	/*****************************************/

	int rfab_usbTrans_rev_next( int fd, int len )
	{
		char[] temData = new char[256];

		// The reply content is dropped; only whether a chunk arrived matters.
		if(0 != m_usb.usb_onceReceive( fd, temData, lenOnceTransUSB ))
		{
			return ERR_TIMEOUT;
		}
		return 0;
	}


	int SENDLAST(int fd, int len,char[] buf,int[] nRltLen,byte[] rltBuf)
	{
		int code;
		int i=0;
		char [] commandBuf = new char[128];
		int len_once_trans = lenOnceTransUSB;
		int datalen;
		char[] tempLen = new char[16];
		int iTmpLen=0;
		int nPackages;
		boolean bTimeout = true;
		int[] uCurPackage = new int[2];

		// buf must already hold the last part of the frame; exactly one chunk of lenOnceTransUSB
		// chars goes out whatever len is.
		code = m_usb.usb_onceSend( fd, buf, len_once_trans );

		if(0 !=	code)
		{			
			return ERR_TIMEOUT;

		}
		/****************************/
		code = m_usb.usb_onceReceive( fd, commandBuf, len_once_trans );
		/****************************/
		if(0 != code)
		{			
			return ERR_TIMEOUT;
		}
		/*status byte of the reply*/
		int status = commandBuf[FW30W_UART_RX_ADR_ST];

		// The reply's 2-byte length field is decoded, and 5 is taken off for the length field,
		// device code and status, giving the data length; a field value of 30 gives 25 data bytes.
		for(i=0;i<FW30W_UART_RX_LENLEN;i++)
		{
			tempLen[i] = commandBuf[FW30W_UART_RX_ADR_LEN+i];
		}
		pl_javacall.MultiByteToUL(tempLen,FW30W_UART_RX_LENLEN,1,uCurPackage);
		//将第二个和第三个字节转成一个字
		datalen = uCurPackage[0]-FW30W_UART_RX_LENLEN-FW30W_UART_RX_DEVLEN-FW30W_UART_RX_STLEN;

		// Fails before any copying if the data cannot fit in rltBuf.
		if(datalen > rltBuf.length)
		{
			return ERR_TRANS_FRM_LEN_EXP;
		}

		nRltLen[0] = datalen;


		/***************************************************/
		for(i=0;i<FW30W_UART_RX_INXLEN;i++)
		{
			tempLen[i] = commandBuf[FW30W_UART_RX_ADR_INX+i];
		}
		pl_javacall.MultiByteToUL(tempLen,FW30W_UART_RX_INXLEN,1,uCurPackage);
		// A reply whose index byte differs from the counter's low byte makes the method return 5
		// in place of the status, and leaves the counter unchanged.
		if((uCurPackage[0]&0xFF) == (gl_packageIndex%256))
		{
			bTimeout = false;
			gl_packageIndex++;
		}else{
			bTimeout = true;
		}		
		/*the first frame holds at most 23 data bytes after the 9-byte header*/
		if(datalen <= 22)
		{
			// Up to 22 data bytes are taken from the first chunk alone, starting at offset 9, and
			// no more chunks are requested.
			i=0;
			while(i < datalen)
			{
				rltBuf[i] = (byte) (commandBuf[i+FW30W_UART_RX_ADR_DATA]);
				i++;
			}
			if( bTimeout )
			{
				return 5;
			}
			return status;
		}

		//第一包数据的处理方式
		i=0;
		// Longer replies take exactly 23 bytes from the first chunk, and the rest is split into
		// chunks of lenOnceTransUSB bytes.
		while(i < 23)
		{
			rltBuf[iTmpLen] = (byte) (commandBuf[i+FW30W_UART_RX_ADR_DATA]);
			i++;
			iTmpLen++;
		}

		datalen = datalen-23;

		// Rounds up: 70 remaining bytes with 32-byte chunks give 3 chunks, and 25 remaining bytes
		// give 1.
		nPackages = datalen/len_once_trans;
		if(datalen%len_once_trans != 0)
		{
			nPackages = nPackages+1;
		}
		// Every chunk except the last is requested with an empty frame and copied in full; with 70
		// remaining and 32-byte chunks, two chunks copy 64 bytes and leave 6.
		while(nPackages > 1)
		{
			rfab_usbTrans_send_next(fd, len_once_trans );
			commandBuf[0] = 0;

			code = m_usb.usb_onceReceive( fd, commandBuf, len_once_trans );
			if(0 != code)
			{
				return ERR_TIMEOUT;
			}

			i=0;
			while(i < len_once_trans)
			{
				rltBuf[iTmpLen] = (byte) (commandBuf[i]);
				i++;
				iTmpLen++;
			}

			datalen = datalen-len_once_trans;
			nPackages--;
		}

		/*last frame*/
		rfab_usbTrans_send_next(fd, len_once_trans );
		// The last chunk is requested the same way, but only the leftover datalen bytes are copied
		// from it.
		commandBuf[0] = 0;
		code = m_usb.usb_onceReceive( fd, commandBuf, len_once_trans );
		if(0 != code)
		{
			return ERR_TIMEOUT;
		}
		i=0;
		while(i < datalen)
		{
			rltBuf[iTmpLen] = (byte) (commandBuf[i]);
			i++;
			iTmpLen++;
		}

		// The status is returned only if the first chunk carried the expected package index.
		if( bTimeout )
		{
			return 5;
		}

		return  status;	
	}
	
	/*
	 * uSndLen下发字节数
	 * SndBuf下发字节正文
	 * TRCode上传字节数
	 * RcvBuf上传字节正文
	 */
	int rfab_usbInfo(int fd, int uSndLen, byte[] SndBuf, int[] TRCode, byte[] RcvBuf)
	{
		int code;
		char[] tempChar = new char[128];
		int i,j,k;
		int uExtendLen, uCount,nTemLenHalf;
		int len = lenOnceTransUSB;	//最大可处理接收长度

		// A frame that fits in one chunk goes straight to SENDLAST, which sends it and reads the
		// whole reply.
		if(uSndLen < (len+1))
		{
			i=0;k=0;
			while(i < uSndLen)
			{
				tempChar[i] = (char)SndBuf[k];
				k++;
				i++;
			}
			code = SENDLAST(fd,uSndLen, tempChar, TRCode, RcvBuf);

			return code;
		}

		// Longer frames go out as a first full chunk, and each chunk is acknowledged by one
		// received chunk before the next is sent.
		i=0;k=0;
		while(i < len)
		{
			tempChar[i] = (char)SndBuf[k];
			i++;
			k++;
		}
		code = m_usb.usb_onceSend( fd, tempChar, len );

		if(0 != code)
		{
			return ERR_TIMEOUT;
		}


		code = rfab_usbTrans_rev_next(fd, len);
		if(0 != code)
		{
			return ERR_TIMEOUT;
		}

		// uExtendLen counts frame bytes already sent; uCount is the number of chunks left, rounded
		// up, and is at least 1 because uSndLen is larger than len here.
		uExtendLen = len + 0;
		nTemLenHalf=0;
		nTemLenHalf = uSndLen - len;
		uCount=0;
		uCount = nTemLenHalf/len ;

		if( 0 != (nTemLenHalf%len) )
		{
			uCount=uCount+1;
		}
		// Sends all remaining chunks but the last; with uSndLen 100 and len 32, uCount is 3, so
		// bytes 32 to 95 go out here and uExtendLen ends at 96.
		while( 1 !=	uCount )
		{
			i=0;j=0;
			while(i < len)
			{
				tempChar[i] = (char)SndBuf[j+uExtendLen];
				i++;
				j++;
			}
			code = m_usb.usb_onceSend( fd, tempChar, len );

			if(0 != code )
			{
				return ERR_TIMEOUT;
			}

			code = rfab_usbTrans_rev_next( fd, len );

			if(0 != code)
			{
				return ERR_TIMEOUT;
			}

			uExtendLen=uExtendLen+len;

			uCount--;
		}

		// The final partial chunk, 4 bytes in the example, is copied to the start of tempChar and
		// handed to SENDLAST.
		uCount = uSndLen - uExtendLen;
		i=0;j=0;
		while(i<uCount)
		{
			tempChar[i] = (char)SndBuf[j+uExtendLen];
			i++;
			j++;
		}
		code = SENDLAST( fd,uSndLen, tempChar, TRCode, RcvBuf);

		return code;
    }


	/*
	 * 蓝牙: 发送整帧, 读回应帧, 返回状态字节 ST
	 */
	int rfab_bluetoothInfo(int uSndLen, byte[] SndBuf, int[] TRCode, byte[] RcvBuf)
	{
		int code,i;
		byte[] frame = new byte[1024];
		int[] frameLen = new int[2];

		// The whole frame is written at once; a write or receive failure code is returned
		// unchanged.
		code = m_bluetooth.write(SndBuf, 0, uSndLen);
		if(0 != code)
		{
			return code;
		}
		code = rfab_bluetoothReceive(frame, frameLen);
		if(0 != code)
		{
			return code;
		}
		// Data length is the frame length minus the 9-byte header and the checksum, so a 15-byte
		// frame gives 5 data bytes copied from offset 9.
		TRCode[0] = frameLen[0] - FW30W_UART_RX_ADR_DATA - FW30W_UART_RX_CHKLEN;
		if(TRCode[0] > RcvBuf.length)
		{
			return ERR_TRANS_FRM_LEN_EXP;
		}
		for(i=0;i<TRCode[0];i++)
		{
			RcvBuf[i] = frame[i+FW30W_UART_RX_ADR_DATA];
		}
		// The status byte at offset 8 is returned as 0 to 255; unlike SENDLAST, a package index
		// mismatch does not change the result.
		return frame[FW30W_UART_RX_ADR_ST] & 0xFF;
	}

	/*
	 * 蓝牙: 读一帧, 先读 STX、包序号和长度, 再读其余字节
	 */
	int rfab_bluetoothReceive(byte[] frame, int[] frameLen)
	{
		int code,i,len;
		char[] tempLen = new char[16];
		int[] uCurPackage = new int[2];
		// The first 4 bytes are STX, index and length; the length field says how many more bytes
		// follow before the checksum.
		int headLen = FW30W_UART_RX_STXLEN+FW30W_UART_RX_INXLEN+FW30W_UART_RX_LENLEN;

		code = rfab_bluetoothReadBytes(frame, 0, headLen);
		if(0 != code)
		{
			return code;
		}
		for(i=0;i<FW30W_UART_RX_LENLEN;i++)
		{
			tempLen[i] = (char)(frame[FW30W_UART_RX_ADR_LEN+i] & 0xFF);
		}
		pl_javacall.MultiByteToUL(tempLen,FW30W_UART_RX_LENLEN,1,uCurPackage);
		// A length field of 10 gives a 4+10+1 = 15-byte frame, so 11 more bytes are read.
		len = headLen + uCurPackage[0] + FW30W_UART_RX_CHKLEN;
		if(len > frame.length)
		{
			return ERR_TRANS_FRM_LEN_EXP;
		}
		code = rfab_bluetoothReadBytes(frame, headLen, len - headLen);
		if(0 != code)
		{
			return code;
		}
		// Neither STX nor the checksum is checked; only a matching index byte advances the shared
		// counter.
		if((frame[FW30W_UART_RX_ADR_INX] & 0xFF) == (gl_packageIndex%256))
		{
			gl_packageIndex++;
		}
		frameLen[0] = len;
		return 0;
	}

	/*
	 * 蓝牙: 读 len 个字节, 每个字节最多等 1 秒
	 */
	int rfab_bluetoothReadBytes(byte[] buf, int off, int len)
	{
		int i,code;
		byte[] one = new byte[2];
		long l_lastTime;

		// Each byte gets its own 1000 ms window, restarted per byte, so a slow but steady stream
		// never times out as a whole.
		for(i=0;i<len;i++)
		{
			l_lastTime = System.currentTimeMillis();
			do
			{
				code = m_bluetooth.read(one, 1);
			}while(ErrorCode.ERR_NODATA_FOR_GET == code && System.currentTimeMillis() - l_lastTime <= 1000);
			// Any code other than 0 after polling, whether a timeout or another read error, is
			// reported as this class's ERR_TIMEOUT.
			if(0 != code)
			{
				return ERR_TIMEOUT;
			}
			buf[off+i] = one[0];
		}
		return 0;
	}

	int rfab_fw_tcpipInfo(int fd, int uSndLen, byte[] SndBuf, int[] TRCode, byte[] RcvBuf)
	{
		return 0;
	}

	int rfab_fw_usbInfo(int fd, int uSndLen, char[] SndBuf, int[] TRCode, char[] RcvBuf)
	{
		return 0;
	}

	void rfab_fw_usbTrans_send_next( int fd, int bLen )
	{
	}

	int rfab_CommonTransfer(int fd, PROTOCOL_CMM pCmm,byte[] RltBuf,int[] RltLen)
	{
		int code;
		int[]   nCmdLen = new int[2];
		// 1024 bytes bound the frame; genSendBuf writes DATALEN plus 10 bytes, so DATALEN must not
		// exceed 1014.
		byte[]   uCmdBuf = new byte[1024];

		/*build the frame, then send it*/
		genSendBuf(pCmm,uCmdBuf,nCmdLen);
		// Every port type other than Bluetooth, serial included, goes through rfab_usbInfo and the
		// USB object.
		if(m_portType == port_bluetooth)
		{
			code = rfab_bluetoothInfo(nCmdLen[0], uCmdBuf, RltLen, RltBuf);
		}
		else
		{
			code = rfab_usbInfo(fd,nCmdLen[0], uCmdBuf, RltLen, RltBuf);
		}

		return code;
	}

}
