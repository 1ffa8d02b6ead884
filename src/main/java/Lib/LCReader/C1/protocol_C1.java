package Lib.LCReader.C1;

import Lib.Transfer.SerialPort;
import Lib.Transfer.USB;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Frames and transfers reader commands over a serial port or USB. The port type stored by
 * protocol_open decides which framing, transfer and close path every later call takes.
 */
public class protocol_C1 {

	/** 串口port */
	public static final char	port_serial = 0x00;
	/** USB port */
	public static final char	port_usb = 0x01;

	/** USB缓冲溢出 */
	public static final char	USBOVERFLOW = 0x82;

	/** 错误码
	 * ERR_TRANS			通信错误
	 * ERR_TIMEOUT			超时
	 * ERR_HANDLE			串口句柄有误
	 * ERR_NO_SUPPORT_FUNC	不支持该功能
	 * ERR_S3HT_CHECK		返回数据校验错误
	 * ERR_S3HT_LEN			返回数据长度错误
	 * ERR_S3HT_EXECMD		命令执行错误
	 */
	public static final int 	ERR_TRANS = 80;				//通信错误
	public static final int 	ERR_TIMEOUT = 96;			//超时
	public static final int 	ERR_HANDLE = -1;			//串口句柄有误
	public static final int 	ERR_NO_SUPPORT_FUNC = 97;	//不支持该功能
	public static final int 	ERR_S3HT_CHECK = -133;		//返回数据校验错误
	public static final int 	ERR_S3HT_LEN = -143;		//返回数据长度错误
	public static final int 	ERR_S3HT_EXECMD = -152;		//命令执行错误

	/** S3HTC/HB Para define  串口包头 */
	public static final byte	S3HT_SERIAL_STX = 5;

	/** S3HTC/HB Para define  USB包头*/
	public static final byte	S3HT_USB_STX1 = 2;
	public static final byte	S3HT_USB_STX2 = 2;
	public static final char	S3HT_USB_STXLEN = 0x02;
	public static final char	S3HT_USB_RP_ADR_SW = S3HT_USB_STXLEN;
	public static final char	S3HT_USB_RP_ADR_SW1 = S3HT_USB_STXLEN;
	public static final char	S3HT_USB_RP_ADR_SW2 = S3HT_USB_RP_ADR_SW1 + 1 ;
	public static final char	S3HT_USB_RP_ADR_RLEN = S3HT_USB_RP_ADR_SW1 + 0x02;
	/**
	 * Response offsets: STX at 0-1, SW1 at 2, SW2 at 3, big-endian length at 4-5, data from 6.
	 */
	public static final char	S3HT_USB_RP_ADR_DATA = S3HT_USB_RP_ADR_SW1 + 0x04;

	/**USB返回包头长度*/
	public static final char	S3HT_USB_RP_STXLEN	 = 0x02;
	public static final char	S3HT_USB_RP_LEN_SW1 = 1;
	public static final char	S3HT_USB_RP_LEN_SW2 = 1;
	public static final char	S3HT_USB_RP_LEN_SW  = ( S3HT_USB_RP_LEN_SW1 + S3HT_USB_RP_LEN_SW2 );
	public static final char	S3HT_USB_RP_LEN_RLEN = 0x02;
	public static final char	S3HT_USB_RP_LEN_CHK  = 0x01;

	/**
	 * Both USB STX bytes (2, 2) read as one 16-bit value.
	 */
	public static final char	S3HT_USB_VAL_STX = 0x0202;
	/*Response buffer:
	  char[0-1] = STX
	  char[2] = SW1
	  char[3] = SW2
	  char[4-5] = LEN
	  char[6] ... = DATA
     */

	/** S3HTC/HB Para define  USB返回数据索引 */
	public static final char	S3HT_USB_RP_ADR_STX	 = 0x00;

	/** S3HTC/HB Para define  串口ips数据包头 */
	public static final byte	STX  = 0x02;
	public static final byte	ETX  = 0x03;
	public static final byte	DLE  = 0x10;
	public static final byte	NAK  = 0x15;

	public static final byte	FM30MASK = 0x10;

	/** USB通信句柄 */
	private USB       m_usb;

	/**串口通信句柄*/
	private SerialPort m_serial;
	private InputStream m_InputStream;
	private OutputStream m_OutputStream;

	/**保存Log，调试用*/
	int save_log = 0;

	/** USB 最大的一次传输数据长度 */
	private int lenOnceTransUSB = 0;

	/**
	 * 通信port类型:串口port or USB port*/
	private char m_portType;


	/**
	 * Only the USB handle is made here; the serial port is created in protocol_open.
	 */
	public protocol_C1(Context context){
		m_usb = new USB(context);
	}

	/***
	 * 设置USB通信参数为外部传入值
	 */
	public void _setTransPara(int transLen, int intVid, int intPid)
	{
		// This starts at 0 and sizes every USB packet, so it must be set before any USB transfer.
		// The chunking uses 64-char buffers and 31-byte payload steps after a marker byte, which
		// fits a value of 32.
		lenOnceTransUSB = transLen;
		
		//设置Device VID 和 PID
		m_usb.setDevicePara(intVid, intPid);
	}

	/**
	 * 打开串口。 根据传入的参数类型初始化串口相关信息，
	 * 当串口类型为串口port时：包括打开串口，配置串口
	 * 当串口类型为USB port时：包括打开USB、hid初始化、配置endpoint
	 * 串口port拥有的参数为1）pcName ：串口device名称
	 * 						 2）baudrate ：波特率
	 * USB port不需要参数
	 * 
	 * @param:	protocol_C1Way:		协议类型	
	 * 			pcName:				串口device名称
	 * 			baudrate:			波特率
	 * @return  ERR_HANDLE 		串口更改失败
	 * 			0				正常
	 */
	public int protocol_open( int protocol_C1Way, char[] pcName, int baudrate){
		int ret = 0;

		/** 通信port:串口or USB */
		this.m_portType = (char) protocol_C1Way;

		// Any value other than port_serial selects USB.
		if ( this.m_portType == port_serial){
			/** 打开串口port */
			try {
				m_serial = new SerialPort(new File(String.valueOf(pcName)), baudrate, 0);   

				if ( m_serial == null){
					return ERR_HANDLE;
				}    

				m_InputStream = m_serial.getInputStream();
				m_OutputStream = m_serial.getOutputStream();

			} catch (SecurityException e) {
				e.printStackTrace();
				return ERR_HANDLE;
			} catch (IOException e) {
				e.printStackTrace();
				return ERR_HANDLE;
			}

		}else{
			/** 调用USB lib库，打开usb（VID，PID），hid初始化，配置endpoint */
			ret = m_usb.usbOpen();

			/** 设置Device VID 和 PID */
			m_usb.setDevicePara(0x471,0xa112);

		}

		return ret;
	}


	/**
	 * 关闭设备。根据当前的端口类型，关闭串口或USB设备。
	 * 
	 * @param:	sfd:	 文件描述符
	 * @return:	int:     返回值
	 */
	public int protocol_close( int sfd){

		if ( this.m_portType == port_serial){
			m_serial.ReleaseSerial();
		}else{
			// sfd is used only on the USB path.
			m_usb.usbClose (sfd);
		}
		return 0;
	}

	/**
	 * 串口指令转换：根据指令，指令参数长度，指令参数内容来组装数据
	 * 
	 * @param:	cmd: 	命令字符
	 * 			pdata:	参数内容
	 * 			pLen:	参数长度
	 * 			sSend:	发送缓存地址
	 * 			iLen:	sSend长度
	 */
	public void s3ht_uart_genSendBuf( char cmd,char[] pdata,int pLen, char[] sSend, int[] iLen){

		//S3HTC/HB串口指令包长：命令&参数长度 + 指令字符头 +STX+Len+VAX+TAIL
		iLen[0] = ( pLen + 2 + 1 ) + 2;

		//指令字符包头
		sSend[0] = S3HT_SERIAL_STX;

		//指令
		sSend[1] = cmd;
		//参数长度
		sSend[2] = (char) pLen;

		//参数内容
		int tempLen = 0;
		for ( tempLen = 0; tempLen < pLen; tempLen++ ){
			sSend[tempLen + 3] = pdata[tempLen];
		}

		// The XOR covers the header, command, length and data, that is the first pLen + 3 bytes;
		// DLE and ETX are outside it.
		int srclen = ( pLen + 2 + 1 );
		int mValue = 0x00;
		for ( int i = 0; i < srclen; i++ ){
			mValue ^= sSend[i];
		}
		//指令数据包校验数据
		sSend[ tempLen + 3] = (char) ( mValue );

		//指令尾
		sSend[ tempLen + 4] = (char) ( DLE );
		sSend[ tempLen + 5] = (char) ( ETX );

		// The final frame is STX, cmd, len, data, XOR, DLE, ETX: pLen + 6 bytes, e.g. 8 for pLen
		// 2. sSend must hold that many, and pLen must fit in one char.
		iLen[0]++;
	}


	/**
	 * USB指令转换：根据指令，指令参数长度，指令参数内容来组装数据
	 * 
	 * @param:	cmd: 	命令字符
	 * 			pdata:	参数内容
	 * 			pLen:	参数长度
	 * 			sSend:	发送缓存地址
	 * 			iLen：	sSend长度
	 * 			
	 * @return:	iLen:	指令长度
	 * 			sSend:  转换后的待发送数据
	 */
	public void s3ht_usb_genSendBuf( char cmd,char[] pdata,int pLen, char[] sSend, int[] iLen){
		// S3HTC/HB串口指令包长：命令&参数长度 + STX+Len+VAX+CMD2
		iLen[0] = ( pLen + 5) + 1;

		//包头：2个0x02
		sSend[0] = S3HT_USB_STX1;
		sSend[1] = S3HT_USB_STX2;

		//指令
		sSend[2] = cmd;

		//参数长度
		sSend[3] = (char) (pLen >> 8);
		sSend[4] = (char) (pLen);


		//参数内容
		//字符长度 + 包头SW1,SW2 + 命令CMD + 长度 + PDATA[pLen]
		for (int i = 0; i < pLen; i++){
			sSend[5+i] = (char) (pdata[i]&0xff);
		}

		// 校验数据

		int mValue = 0x00;
		// The XOR starts at index 2, so it covers the command, both length bytes and the data but
		// not the two STX bytes. Frame total is pLen + 6.
		for ( int i = 0; i < ( pLen + 3) ; i++ ){
			mValue ^= sSend[i+2];
		}

		//指令数据包校验数据
		sSend[( pLen + 5)] = (char) ( mValue&0xff );

	}

	/**
	 * 
	 * 指令组包：根据协议的类型，选择转化组包，组织要发送的数据
	 * 
	 * @param:	cmd: 	命令字符
	 * 			pdata:	参数内容
	 * 			pLen:	参数长度
	 * 			sSend:	发送缓存地址
	 * 			iLen：	sSend长度
	 */
	public void genSendBuf( char cmd,char[] pdata,int pLen, char usb_cmd, char[] usb_pdata,int usb_pLen, char[] sSend, int[] iLen){

		// Callers pass both the serial and the USB form of a command; only the one matching the
		// open port is framed.
		if ( this.m_portType == port_serial){
			//以串口的方式组包
			s3ht_uart_genSendBuf( cmd, pdata, pLen, sSend, iLen);
		}else{
			//以USB的方式组包
			s3ht_usb_genSendBuf( usb_cmd, usb_pdata, usb_pLen, sSend, iLen);
		}
	}


	/***
	 *  
	 * 指令数据收发,串口方式收发数据
	 * 
	 * @param:	sSend:	发送命令
	 * 			SLen:	发送命令长度
	 * 			pbuffer:	response数据
	 * 			pLen:	response数据长度
	 * 
	 * @return: status 
	 * 			ERR_TRANS: 通信错误
	 * 			ERR_TIMEOUT: 超时
	 */
	public int s3ht_uart_common_transfer (char[] sSend, int SLen, char[] pbuffer, int[] pLen){

		int status = 0;
		int err = 0;

		// Frames longer than 512 bytes do not fit sndbuf.
		byte[] readbuf = new byte[512];
		byte[] writebuf = new byte[512];
		byte[] sndbuf = new byte[512];

		int index=0;

		ShowLog("uart_common_transfer", null,0, " start========================================================>",1 );

		// Write
		try {
			// Handshake: send STX and wait for DLE before the frame goes out. Any other reply ends
			// the call with ERR_TRANS.
			writebuf[0] = STX;
			m_OutputStream.write(writebuf, 0, 1);
			m_OutputStream.flush();		

			//Read start code
			try {
				err = readStreamByte ( m_InputStream,  readbuf );
			} catch (Exception e) {
				e.printStackTrace();
				err = ERR_TRANS;
			} 
			if ( err != 0){ return err; }

			ShowLog("uart_common_transfer, Read:",readbuf, 1, "",0);

			//只接受DLE
			if ( 16 != readbuf[0]){
				return ERR_TRANS;
			}

			//Write sSend
			for ( index = 0; index < SLen; index++) {
				sndbuf[index] = (byte) sSend[index];
			}	

			m_OutputStream.write(sndbuf, 0, SLen);

			ShowLog("uart_common_transfer, Write:",sndbuf, SLen, "",0);

			// Read end code
			try {
				err = readStreamByte ( m_InputStream, readbuf );
			} catch (Exception e) {
				e.printStackTrace();
				err = ERR_TRANS;
			} 

			if ( err != 0){ return err; }
			ShowLog("uart_common_transfer, Read:",readbuf, 1, "",0);


			// Read FC
			try {
				// The byte after the end code is read but not checked. The device then gets a DLE
				// before it starts its response with STX.
				err = readStreamByte ( m_InputStream,  readbuf );
			} catch (Exception e) {
				e.printStackTrace();
				err = ERR_TRANS;
			}
			if ( err != 0){
				return err;	
			}
			ShowLog("uart_common_transfer, Read:",readbuf, 1, "",0);

			// Write DLE
			sndbuf[0] = DLE;
			m_OutputStream.write(sndbuf, 0, 1);
			ShowLog("uart_common_transfer, Write:",sndbuf, 1, "",0);

			// Read STX
			try {
				err = readStreamByte ( m_InputStream,  readbuf );
			} catch (Exception e) {
				e.printStackTrace();
				err = ERR_TRANS;
			}
			if ( err != 0){
				return err;	
			}
			ShowLog("uart_common_transfer, Read:",readbuf, 1, "",0);

			//只接受STX
			if ( STX != readbuf[0]){
				return ERR_TRANS;
			}

			// Read command status
			try {
				err = readStreamByte ( m_InputStream,  readbuf );
			} catch (Exception e) {
				e.printStackTrace();
				err = ERR_TRANS;
			}
			if ( err != 0){
				return err;	
			}
			// readbuf is signed, so a status of 0x80 or more comes back negative.
			status=readbuf[0];
			ShowLog("uart_common_transfer, Read:",readbuf, 1, "",0);

			// Read Response len 
			try {
				err = readStreamByte ( m_InputStream,  readbuf );
			} catch (Exception e) {
				e.printStackTrace();
				err = ERR_TRANS;
			}
			if ( err != 0){
				return err;	
			}
			ShowLog("uart_common_transfer, Read:",readbuf, 1, "",0);

			// The length counts data bytes after un-stuffing.
			int len1 = readbuf[0] & 0xff;

			pLen[0] = len1;

			// Read response data
			for (  index = 0 ; index < len1 ; index++)
			{
				try {
					err = readStreamByte ( m_InputStream,  readbuf );
				} catch (Exception e) {
					e.printStackTrace();
					err = ERR_TRANS;
				}
				if ( err != 0){
					return err;	
				}

				ShowLog("uart_common_transfer, Read:",readbuf, 1, "",0);
				pbuffer[index] = (char) (readbuf[0] & 0xff);

				// 如果数据包中的数据与指令中的序列相同，则需要去掉其中的DLE
				if ( DLE == readbuf[0]){
					try {
						err = readStreamByte ( m_InputStream,  readbuf );
					} catch (Exception e) {
						e.printStackTrace();
						err = ERR_TRANS;
					} 
					if ( err != 0){
						return err;	
					}
					ShowLog("uart_common_transfer, Read:",readbuf, 1, "",0);
				}
			}

			// Read DLE,ETX,XOR
			for (  int j = 0 ; j < 3 ; j++)
			{

				// Trailer DLE, ETX and XOR are consumed without being checked.
				try {
					err = readStreamByte ( m_InputStream,  readbuf );
				} catch (Exception e) {
					e.printStackTrace();
					err = ERR_TRANS;
				}
				if ( err != 0){
					return err;	
				}
				ShowLog("uart_common_transfer, Read:",readbuf, index, "",0);

			}

			// Write DLE
			sndbuf[0] = DLE;
			// This final DLE acknowledges the response.
			m_OutputStream.write(sndbuf, 0, 1);
			ShowLog("uart_common_transfer, Write:",sndbuf, 1, "",0);

			return status;

		} catch (IOException e) {
			status = ERR_TRANS;
		}
		return status;
	}

	void ShowLog(String tag, byte []buf, int buflen, String str, int choice)
	{

		String hex;
		// Nothing is logged unless save_log is nonzero. A nonzero choice logs str; otherwise each
		// byte of buf is logged in hex.
		if(0 == save_log)
			return;

		if( 0 != choice)
		{
			Log.d(tag, str);
		}
		else {
			Log.d(tag, ">>> "+ buflen + "<<<");
			for(int i = 0; i < buflen; i++)
			{
				hex = Integer.toHexString(buf[i]);	
				if(1 == hex.length())
				{
					hex = "0"+hex;
				}
				Log.d(tag, hex);
			}			
		}
	}

	/**
	 * 字节数据读取
	 * 
	 * @param:	m_InputStream: 	InputStream
	 * 			buf:	接受数据
	 * @return: 0:通信正常
	 * 			96	ERR_TIMOUT 通信超时
	 */
	public int readStreamByte ( InputStream m_InputStream,  byte[] buf) throws Exception
	{
		int checkfail = 0;
		int length = m_InputStream.available();
		// Polls available() every 10 ms, up to 100 times, so a silent port times out after about
		// one second with 96 (ERR_TIMEOUT). Each call reads exactly one byte.
		int time=100;
		while (length == 0)
		{
			ShowLog("uart_common_transfer", null,0, "read:::::" + length, 1);	
			if ( time <= 0)
			{
				ShowLog("uart_common_transfer", null,0, "read:: TIMEOUT!!!!!" + length, 1);	
				checkfail =96;
				break;
			}
			SystemClock.sleep(10);    
			length = m_InputStream.available();
			time--;
		}

		if ( checkfail == 0)
		{
			length = m_InputStream.read();
			buf[0] = (byte)length;
		}

		return checkfail;
	}

	/**
	 * USB数据发送并读取返回数据
	 * 
	 * @param:	sfd: 	文件描述符
	 * 			len:发送数据长度
	 * 			buffer:发送数据缓冲区
	 * 			pBufLen:返回数据长度
	 * 			pbuffer:接受数据缓冲区
	 * 
	 * @return: 0:通信正常
	 * 			80：通信失败
	 * 			ERR_S3HT_EXECMD: 命令执行错误
	 * 			ERR_S3HT_LEN: 返回数据长度错误
	 */
	int s3ht_fw_usbInfo( int sfd, int len, char[] buffer,int[] pBufLen,char[] pbuffer){
		int ret = 0;
		int bufLen = lenOnceTransUSB;
		int index = 0;
		int indexBuf = 0;
		int tmpsize = 0 ;
		char buf_tmp[] = new char[64];


		// 数据包长度 小于 USB缓冲区
		if ( len < 33){

			// Frames shorter than 33 bytes go out as a single packet.
			for( tmpsize = 0 ; tmpsize < len ; tmpsize++){
				buf_tmp[tmpsize] = buffer[indexBuf++];
			}
			ret = SENDLAST( sfd , len, buf_tmp, pBufLen,pbuffer);


			return ret;
		}else{

			// 第一包的发送
			for( tmpsize = 0 ; tmpsize < bufLen ; tmpsize++){
				buf_tmp[tmpsize] = buffer[indexBuf++];
			}


			// The frame's first byte (an STX) is overwritten with USBOVERFLOW to mark that more
			// packets follow.
			buf_tmp[0] = USBOVERFLOW;

			ret = m_usb.usb_onceSend(sfd, buf_tmp, bufLen);
			if ( ret != 0 ){
				return ERR_TRANS;
			}

			index += bufLen;

			int ndataLen = len - bufLen;

			// Remaining bytes go in 31-byte payloads after a one-byte marker: nNum is the rest
			// divided by 31, rounded up. With bufLen 32 and len 100: 68 remain, nNum = 3, so two
			// middle packets take 62 and the last carries 6.
			int nNum = ndataLen / 31;

			if ( ndataLen % 31 != 0 ){
				nNum++;
			}

			while ( 1 != nNum ){
				buf_tmp[0] = USBOVERFLOW;
				for( tmpsize = 0 ; tmpsize < 31 ; tmpsize++)
				{
					buf_tmp[tmpsize + 1] = buffer[indexBuf++];
				}

				ret = m_usb.usb_onceSend(sfd, buf_tmp, bufLen);

				if ( ret != 0 ){
					return ERR_TRANS;
				}

				index += 31;

				nNum--;
			}

			//最后一包的发送
			tmpsize = len - index;

			// The last packet is marked with STX instead of USBOVERFLOW; SENDLAST sends it and
			// reads the reply.
			buf_tmp[0] = S3HT_USB_STX1;
			for ( int i = 0 ; i < tmpsize ; i++){
				buf_tmp[i + 1] = buffer[indexBuf++];	
			}

			ret = SENDLAST( sfd, len , buf_tmp    , pBufLen , pbuffer);
			if ( ret != 0 ){
				return ret;
			}
		}
		return 0;
	}


	/**
	 * 发送命令，接受命令
	 * 
	 * @param:	sfd: 	文件描述符
	 * 			totalLen: 数据字符总长度
	 * 			buffer:	  发送数据缓冲区		
	 * 			pBufLen:  返回数据长度
	 * 			pbuffer:  接受数据缓冲区
	 * @return: 0:  正常
	 * 			80:	命令发送失败
	 * 			ERR_S3HT_EXECMD: 命令执行错误
	 * 			ERR_S3HT_LEN: 返回数据长度错误
	 */
	int SENDLAST ( int sfd , int totalLen, char[] buffer,int[] pBufLen,char[] pbuffer){

		int ret = 0;
		int bufLen = lenOnceTransUSB;
		int bufLenSize = bufLen;
		int index = 0;
		int indexBuf = 0;
		int tmpSize = 0;
		char buf_tmp[] = new char[64];

		ret = m_usb.usb_onceSend(sfd, buffer, bufLenSize);
		if ( ret != 0 ){
			return ERR_TRANS;
		}

		ret = m_usb.usb_onceReceive ( sfd, buf_tmp, bufLenSize );
		if ( ret != 0 ){
			return ERR_TRANS;
		}

		int errorCheckCode;

		// buf_tmp[3] is SW2. Any nonzero value is reported as a command failure before the length
		// is read.
		if ( buf_tmp[3] != 0 ){
			errorCheckCode = ERR_S3HT_EXECMD;
			return errorCheckCode;
		}

		int len1 = ( buf_tmp[4] << 8 ) + buf_tmp[5];


		pBufLen[0] = len1;


		// A USBOVERFLOW marker means the response spans packets. The first holds bufLen - 6 data
		// bytes, each later one bufLen - 1 after a marker byte. With bufLen 32 and len1 100: 26,
		// then 31 and 31, then 12.
		if ( USBOVERFLOW == buf_tmp[0] ){
			index = bufLen - S3HT_USB_RP_ADR_DATA;

			// pBufLen is reset to 0 on every length error.
			if ( len1 < index || len1 > pbuffer.length )
			{
				pBufLen[0] = 0;
				return ERR_S3HT_LEN;
			}

			for ( tmpSize = 0; tmpSize < index; tmpSize++) {
				pbuffer[indexBuf++] = buf_tmp[tmpSize + S3HT_USB_RP_ADR_DATA];
			}


			int ndatalen = len1 - index;

			int nNum = ( ndatalen + 1 ) / ( bufLenSize - 1 );
			if ( ( ndatalen + 1 ) % ( bufLenSize - 1 ) != 0 ){
				nNum++;
			}

			int tmpLen = ndatalen;

			while (  1 != nNum ){
				buf_tmp[0] = 0;
				ret = m_usb.usb_onceReceive ( sfd, buf_tmp, bufLenSize );
				if ( ret != 0 ){
					return ERR_TRANS;
				}

				for ( int i = 0 ; i < bufLenSize - 1; i++ ){
					pbuffer[indexBuf++] = buf_tmp[i+1];
				}

				tmpLen -= bufLenSize - 1;

				nNum--;
			}


			len1 = tmpLen;


			// The buffer is cleared in full before the last packet; the middle ones only reset the
			// marker byte.
			for ( tmpSize = 0 ; tmpSize < bufLenSize; tmpSize++){
				buf_tmp[tmpSize] = 0;
			}

			ret = m_usb.usb_onceReceive ( sfd, buf_tmp, bufLenSize );
			if ( ret != 0 ){
				return ERR_TRANS;
			}

			for ( int i = 0; i < len1; i++ ){
				pbuffer[indexBuf++] = buf_tmp[i + 1];
			}

		}else{
			// For a single-packet reply, len1 is bounded by bufLen and by pbuffer.
			if ( len1 > bufLen || len1 > pbuffer.length )
			{
				pBufLen[0] = 0;
				// S3HTC/HB_STX ERROR
				return ERR_S3HT_LEN;
			}

			for ( tmpSize = 0; tmpSize < len1; tmpSize++){
				pbuffer[indexBuf++] = buf_tmp[S3HT_USB_RP_ADR_DATA + tmpSize];
			}
		}


		return 0;	
	}


	/**
	 * 根据协议类型，发送并接收命令
	 * 
	 * @param:	sfd: 		文件描述符
	 * 			sSend: 		数据包
	 * 			SLen:	    数据包长度
	 * 			pbuffer：		返回数据缓存地址
	 * 			pLen：      返回数据长度
	 * @return: 0:通信正常
	 * 			80:	命令发送失败
	 * 			ERR_S3HT_EXECMD: 命令执行错误
	 * 			ERR_S3HT_LEN: 返回数据长度错误
	 */
	public int common_transfer( int sfd,  char[] sSend, int SLen, char[] pbuffer, int[] pLen){

		int status;

		// The serial path returns the device's status byte, while the USB path returns 0 once SW2
		// is zero, so the result means different things per port.
		if ( this.m_portType == port_serial){
			// 调用uart 方式发送命令
			status = s3ht_uart_common_transfer( sSend, SLen, pbuffer, pLen);
		}else{
			// 调用USB 方式发送命令

			status = s3ht_fw_usbInfo( sfd, SLen, sSend, pLen, pbuffer);

		}

		return status;
	}

}
