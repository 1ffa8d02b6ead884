/*
 * Talks to a card reader over a serial port, USB or Bluetooth, framing each command as STX, LEN,
 * DEV, CMD, byte-stuffed data and an XOR checksum. protocol_open picks the transport from the type
 * code and keeps it in m_portType, which protocol_close later reads to release the same transport.
 * dev_authen, rfab_CommonTransfer and rfab_commInfo exchange frames only over Bluetooth (handle
 * 1). genSendBuf builds each frame, and rfab_readBytes reads the reply one byte at a time. For
 * Bluetooth, the connection counts as open only after dev_authen passes its challenge-response
 * check.
 */
package Lib.Reader.MT;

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
import java.util.Random;

public class protocol_rf_abV2 
{

	
    public static final int  ERR_HANDLE        =  -1;
    public static final int  ERR_TRANS         =  80;
    public static final int  ERR_TIMEOUT       =  96;
    public static final int  ERR_PARA          =  125;
    public static final int  ERR_FUNC          =  157;

    public static final int ERR_S8_EXECMD   = -6;
    public static final int ERR_S8_LEN      = 0x8d;

    /**
     * Command description consumed by genSendBuf, which reads only CMD, DATALEN and pData; DATALEN
     * must not exceed pData.length.
     */
    public static class PROTOCOL_CMM
    {
        public int  STX;
        public int  DATALEN;
        public int  CMD ;
        public int  CHK;
        public int  TYPECMDLEN;
        public byte pData[];
    }
    
    
	public static final char FW30W_UART_RX_VAL_STX = 0xaabb;
	public static final char FW30W_UART_TX_VAL_STX = 0xaabb;
    public static final char FW30W_UART_TX_VAL_DEV  = 0x0000;
    
    public static final char FW30W_UART_TX_ADR_STX     	= 0x0000;
	public static final char FW30W_UART_TX_STXLEN 		= 2;
	public static final char FW30W_UART_TX_ADR_DEV    	= 0x0004;
	public static final char FW30W_UART_TX_DEVLEN 		= 2;
	public static final char FW30W_UART_TX_ADR_LEN    	= 0x0002;
	public static final char FW30W_UART_TX_LENLEN 		= 2;
	public static final char FW30W_UART_TX_ADR_CMD    	= 0x0006;
	public static final char FW30W_UART_TX_CMDLEN 		= 2;
	public static final char FW30W_UART_TX_ADR_DATA   	= 0x0008;
	public static final char FW30W_UART_TX_CHKLEN 		= 1;
	public static final char FW30W_UART_MASK   			= 0x00AA;

	/**
	 * Reply frames put a one-byte status at offset 8 ahead of the data, so reply data starts at 9
	 * instead of 8 as in outgoing frames.
	 */
	public static final char FW30W_UART_RX_ADR_STX     	= 0x0000;
	public static final char FW30W_UART_RX_STXLEN 		= 2;
	public static final char FW30W_UART_RX_ADR_DEV    	= 0x0004;
	public static final char FW30W_UART_RX_DEVLEN 		= 2;
	public static final char FW30W_UART_RX_ADR_LEN    	= 0x0002;
	public static final char FW30W_UART_RX_LENLEN 		= 2;
	public static final char FW30W_UART_RX_ADR_CMD    	= 0x0006;
	public static final char FW30W_UART_RX_CMDLEN 		= 2;
	public static final char FW30W_UART_RX_ADR_ST  		= 0x0008;
	public static final char FW30W_UART_RX_STLEN  		= 1;
	public static final char FW30W_UART_RX_ADR_DATA   	= 0x0009;
	public static final char FW30W_UART_RX_CHKLEN 		= 1;



    

	
	
    /**
     * Type codes compared against m_portType in protocol_open and protocol_close.
     */
    public static final char port_serial    = 1;
    public static final char port_usb       = 2;
    public static final char port_bluetooth = 3;
    /**
     * Size of the send buffer in rfab_CommonTransfer, so 8 header bytes plus stuffed data plus 1
     * checksum byte must fit in it.
     */
    public static final int MAX_TRANSFER_LEN   = 256;
    public static final boolean stateControler = false;
    private char m_portType;
	private InputStream  m_InputStream;
	private OutputStream m_OutputStream;
	/**
	 * ShowLog prints nothing while this is 0.
	 */
	int save_log           = 0; 
	private SerialPort m_serial;
	private USB m_usb;
	public Bluetooth m_bluetooth;
	int gl_Transfer_bufIn_len;
	int size;
	int gl_Transfer_bufOut_len;
	public static final byte STX               = 0x02;
	public static final byte FM30MASK          = 0x10;
	public static final byte FM30TAG           = 0x05;
	public static final byte DLE               = 0x10;
	public static final byte ETX               = 0x03;
	public static final byte NAK               = 0x15;
	private int lenOnceTransUSB = 0;
	
	public static final char RFAB_GETVER        =0x0000;
	public static final char RFAB_RFLASH        =0x0001;
	public static final char RFAB_WFLASH        =0x0002;
	public static final char RFAB_ANT           =0x0c01;
	public static final char RFAB_POWER_OFF     =0x00ff;
	public static final char RFAB_REQUEST       =0x0100;
	public static final char RFAB_M1AUTHENPASS  =0x0101;
	public static final char RFAB_M1READ        =0x0102;
	public static final char RFAB_M1WRITE       =0x0103;
	public static final char RFAB_HALT          =0x0104;
	public static final char RFAB_M1READ_CONV   =0x0105;
	public static final char RFAB_M1WRITE_CONV  =0x0106;
	public static final char RFAB_CLCPU_ATR     =0x011e;   
	public static final char RFAB_CLCPU_APDU    =0x011f;
	public static final char RFAB_RF_RST        =0x012e;
	public static final char RFAB_RF_ANT        =0x012f;
	public static final char RFAB_READER_MODE   =0x0106;
	public static final char RFAB_GET_POWER     =0x0010;
	public static final char RFAB_LOADKEY       =0x010e;
	public static final char RFAB_SET_PWR_OFF_TIME   = 0x00fe;
	public static final char RFAB_BEEP          =0x0200;
	public static final char RFAB_LED           =0x0201;
	public static final char RFAB_SET_BTNAME    =0x0210;

	public static final char USBOVERFLOW = 0x82;



	/**
	 * The USB and Bluetooth helpers exist from construction, while the serial port is created only
	 * when protocol_open is called with port_serial.
	 */
	public protocol_rf_abV2(Activity parent, Handler parentHandler)
	{
		m_usb = new USB(parent);
		m_bluetooth = new Bluetooth(parent, parentHandler);
	}
    /**
     * Returns 1 when the port is ready and -1 on failure or an unknown type, except for USB, which
     * returns whatever usbOpen returns.
     */
    public int protocol_open(int type, char [] portString, int baud)
	{
	// Stored before any branch runs, so a later protocol_close acts on the transport chosen here
	// even if opening failed.
	m_portType = (char)type;
        File readfile;
        int ret = -1;
        int retVal = 0;

        if(port_serial == m_portType)
        {
        	try
        	{
        		readfile = new File(String.valueOf(portString));
				m_serial = new SerialPort(readfile, baud, 0);
				m_InputStream = m_serial.getInputStream();
				m_OutputStream = m_serial.getOutputStream();
				retVal = 1;
				// Reached only when the serial file and its streams opened without exception;
				// otherwise the stack trace is printed and ret stays -1.
				ret = retVal;
			}
        	catch (SecurityException e)
        	{
				e.printStackTrace();
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
        }
        else if(port_usb == m_portType)
        {
       		ret = m_usb.usbOpen();
        }
        else if(port_bluetooth == m_portType)
        {
        	
        	m_bluetooth.connect(String.valueOf(portString));
        	
        	long startTime = System.currentTimeMillis();
        	
        	
        	// Busy-polls the connection state with no sleep until it connects, fails or 60000 ms
        	// pass since connect was called.
        	while(true)
        	{
        		// any other state aborts
        		switch(m_bluetooth.getState())
        		{
        		case Bluetooth.STATE_NONE:
        			m_bluetooth.start();
        			// then wait for the connection like STATE_CONNECTING
        		case Bluetooth.STATE_CONNECTING:
        			if(System.currentTimeMillis() - startTime > 60000)
        			{
        				protocol_close(1);
        				return -1;
        			}
        			break;
        		case Bluetooth.STATE_CONNECTED:
        			// A connection is accepted only if authentication returns 0, and that 0 is
        			// mapped to this method's success value 1.
        			ret = dev_authen(1);
        			if(0 == ret)
		    		{
		    		ret = 1;
		    		}
		    		else
		    		{
		    			protocol_close(1);
		    			ret = -1;
		    		}
		    		return ret;
        		default:
            		return -1;
        		}
        	}
        }
        return ret;
	}
	/**
	 * Always returns 0; the argument is passed only to the USB close.
	 */
	public int protocol_close(int type)
	{
	        int ret = 0;

	        if(port_serial == m_portType)
	        {
	        	m_serial.ReleaseSerial();
		}
		else if(port_usb == m_portType)
		{
			m_usb.usbClose(type);
		}
		else  if(port_bluetooth == m_portType)
		{
		    m_bluetooth.stop();
		}
		return (short)ret;
	}
	/**
	 * With format 0, logs the length and then each byte as hex on its own line, padding one-digit
	 * values with a leading zero; any other format logs only head.
	 */
	void ShowLog(String description, byte[] buffer,int buf_len, String head, int format)
	{
		int len;
		String stringBuf;

		if(save_log == 0)
			return;
		if (format == 0) {
			Log.d(description, ">>> " + buf_len + "<<<");
			for (len = 0; len < buf_len; len++){
				stringBuf = Integer.toHexString(buffer[len]);
				if (1 ==  stringBuf.length())
					stringBuf = "0" + stringBuf;
				Log.d(description, stringBuf);
			}
		} else {
			Log.d(description, head);
		}
	}
	
	// Copies data into the command buffer, inserting 0x00 after every mask byte
	void FillMaskDataToCmdBuffer(byte[] outData, byte[] cmdOffset, int offsetIndex, int length, int[] maskCount)
	{ 
		int nSrc, nDesc;
		int counter;

		nSrc = 0;
		nDesc = 0;
		counter = 0;

		while (nSrc < length)
		{
			cmdOffset[nDesc + offsetIndex] = outData[nSrc];
			nDesc ++;
			if (outData[nSrc] == (byte)FW30W_UART_MASK)
			{
				cmdOffset[nDesc + offsetIndex] = 0x00;
				nDesc++;
				counter++;
			}
			nSrc++;
		}
		maskCount[0] = counter;
	}
	// Frame: STX(2) LEN(2) DEV(2) CMD(2) DATA(n) BCC(1)
	void genSendBuf(PROTOCOL_CMM pSendCmm, byte[] SendBuf, int [] SendLength)
	{
		int i;
		char [] ascLen = new char[16];
		int [] maskCount = new int[2];


		for (i = 0; i<FW30W_UART_TX_STXLEN; i++)
		{
			// Writes the start code high byte first.
			SendBuf[FW30W_UART_TX_ADR_STX + i] = (byte)(FW30W_UART_TX_VAL_STX>>((FW30W_UART_TX_STXLEN - i - 1) * 8));
		}

		// LEN is DATALEN + 2 + 2 + 1 and does not count stuffed zero bytes; with DATALEN 4 it is
		// 9.
		pl_javacall.ULToMultiByte(pSendCmm.DATALEN + FW30W_UART_TX_LENLEN + FW30W_UART_TX_CMDLEN + FW30W_UART_TX_CHKLEN, ascLen, FW30W_UART_TX_LENLEN, (short) 0);
		for (i = 0; i < FW30W_UART_TX_LENLEN; i++)
		{
			SendBuf[FW30W_UART_TX_ADR_LEN + i] = (byte)(ascLen[i]&0xff);
		}

		pl_javacall.ULToMultiByte(FW30W_UART_TX_VAL_DEV, ascLen, FW30W_UART_TX_DEVLEN, (short) 1);
		for (i = 0; i < FW30W_UART_TX_DEVLEN; i++)
		{
			SendBuf[FW30W_UART_TX_ADR_DEV + i] = (byte)(ascLen[i]&0xff);
		}

		for (i = 0; i<FW30W_UART_TX_CMDLEN; i++)
		{
			SendBuf[FW30W_UART_TX_ADR_CMD + i] = (byte)(pSendCmm.CMD >> ((FW30W_UART_TX_CMDLEN - i - 1) * 8));
		}

		// Data starts at offset 8 and may grow by one byte per mask byte, which shifts where the
		// checksum goes.
		FillMaskDataToCmdBuffer(pSendCmm.pData, SendBuf, FW30W_UART_TX_ADR_DATA, pSendCmm.DATALEN, maskCount);

		char bcc = 0;

		// XORs every byte from offset 2 up to the end of the stuffed data, covering LEN, DEV, CMD
		// and DATA but not STX; with 4 data bytes and no mask bytes this covers offsets 2 to 11.
		for (i = 0; i < FW30W_UART_TX_LENLEN + FW30W_UART_TX_DEVLEN + pSendCmm.DATALEN + maskCount[0] + FW30W_UART_TX_CMDLEN; i++){
			bcc ^= SendBuf[i + FW30W_UART_TX_ADR_LEN];
		}
		for (i = 0; i<FW30W_UART_TX_CHKLEN; i++)
			SendBuf[FW30W_UART_TX_ADR_DATA + pSendCmm.DATALEN + maskCount[0] + i ] = (byte)(bcc>>((FW30W_UART_TX_CHKLEN - i - 1)*8));
		// Example: 4 data bytes with one mask byte give 8 + 4 + 1 + 1 = 14 bytes to send.
		SendLength[0] = FW30W_UART_TX_ADR_DATA + pSendCmm.DATALEN + maskCount[0] + FW30W_UART_TX_CHKLEN;        
	}
	// Returns ERR_TIMEOUT when no byte arrives within one second
	int rfab_readOneByte(long lHandle, byte[] bufOneChar)
	{
		int ret = 0;
		
		long startTime = System.currentTimeMillis(); 
		// Polls in a tight loop; any result other than "no data", success or error, is returned at
		// once.
		while(System.currentTimeMillis()-startTime <= 1000)
		{	
			ret =  m_bluetooth.read(bufOneChar,1);	
	        if(ret != ErrorCode.ERR_NODATA_FOR_GET)
	        {
	        	return ret;
	        }			
		}
		return ErrorCode.ERR_TIMEOUT;
	}
	/**
	 * Each byte gets its own one-second wait, so len bytes can take up to len seconds. Stops at
	 * the first non-zero result and returns it, keeping the bytes already stored in pchar; returns
	 * 0 when len is 0.
	 */
	public int rfab_readBytes(long lHandle,byte[] pchar, int len)
	{
		byte[] inBuffer = new byte[2];
		int i;
		int result = 0;
		for(i = 0; i < len; i++)
		{
			result = rfab_readOneByte(lHandle,inBuffer);
			if(result == 0)     
			{
				pchar[i]=inBuffer[0];                    
			}
			else
			{
				break;
			}
		}
	return result;
	}
	/**
	 * Only handle 1, Bluetooth, is served; any other handle gives ErrorCode.ERR_NOLINK without
	 * sending anything.
	 */
	int rfab_commInfo(long lHandle, int CmdLength, byte[] gl_Transfer_bufIn,  int[] OutLen,  byte[] bufOut )
	{
		if(lHandle == 1)
		{
			byte gl_rx_buf[] = new byte[1024];
			char [] ascLen = new char[16];
			int[] lengthByte = new int[2];
			byte[] charBuffer = new byte[16];
			int i = 0;
			int result = 0;
			int rxIndex = 0;
			int outIndex = 0;
			result = m_bluetooth.write(gl_Transfer_bufIn, 0, CmdLength);
			if(result != 0)
				{
				return result;
				}
			// Reads the 2-byte start code and 2-byte LEN first, because LEN tells how many more
			// bytes follow.
			result = rfab_readBytes(lHandle,gl_rx_buf,FW30W_UART_RX_STXLEN + FW30W_UART_RX_LENLEN); 
			if(result != 0)
				{
				return result;
				}
			for(i = 0; i < FW30W_UART_RX_LENLEN; i++)
			{      		
				ascLen[i] = (char) gl_rx_buf[FW30W_UART_RX_ADR_LEN + i];              	
			}                  	
			pl_javacall.MultiByteToUL(ascLen,FW30W_UART_RX_LENLEN, (byte)1,lengthByte);
			rxIndex = FW30W_UART_RX_STXLEN + FW30W_UART_RX_LENLEN;
			// Rejects a LEN that would overrun the 1020 bytes left in the receive buffer, or whose
			// data part (LEN minus 6 for DEV, CMD, status and checksum) would overrun bufOut.
			if(lengthByte[0] > gl_rx_buf.length - rxIndex
				|| lengthByte[0] - (FW30W_UART_RX_DEVLEN + FW30W_UART_RX_CMDLEN + FW30W_UART_RX_STLEN + FW30W_UART_RX_CHKLEN) > bufOut.length)
			{
				return ERR_S8_LEN;
			}
			for (i = 0; i < lengthByte[0]; i++)
			{
				result = rfab_readBytes(lHandle, charBuffer, 1);
				if(result != 0)
				{
					return result;					
				}
				gl_rx_buf[rxIndex] = charBuffer[0];
				rxIndex++;
				// payload follows DEV, CMD and status; the last byte is the checksum
				if(i >= (FW30W_UART_RX_DEVLEN + FW30W_UART_RX_CMDLEN + FW30W_UART_RX_STLEN))
				{
					// Example: LEN 9 reads i from 0 to 8 and copies i = 5, 6 and 7, so OutLen
					// becomes 3 and the checksum at i = 8 is left out.
					if(i != lengthByte[0] -1)
					{
						bufOut[outIndex++] = gl_rx_buf[rxIndex - 1];
					}
				}			
			}
			OutLen[0] = outIndex;
		// A non-zero reader status becomes the return value even though the data was already
		// copied; being a signed byte, values from 0x80 up come back negative.
		if(gl_rx_buf[FW30W_UART_RX_ADR_ST] != 0)
		{
			return (int)gl_rx_buf[FW30W_UART_RX_ADR_ST];
		}
		return 0;
		}
		else
		{
			return ErrorCode.ERR_NOLINK;
		}
		
	}
	/**
	 * Frames the command into a fresh buffer and passes its real length, so the handle picks the
	 * transport and ByteCtr[0] receives the reply data length.
	 */
	int rfab_CommonTransfer(int handle,PROTOCOL_CMM sproCmd, byte[] recvDat, int [] ByteCtr)
	{
		byte[] sendCmdBuf = new byte[MAX_TRANSFER_LEN];       	
		int [] dwTemp = new int[2];  
		genSendBuf(sproCmd,sendCmdBuf,dwTemp);
		return rfab_commInfo(handle,dwTemp[0],sendCmdBuf,ByteCtr,recvDat);
	} 
	/**
	 * Returns 0 on success, a transport or reader status code, 0x201 when the reply carries no
	 * data, or 0x301 when the reply does not match.
	 */
	public int dev_authen(int handle)
	{
		int rc = 0;
		int [] bytectr = new int[2]; 		
        byte[] recvDat = new byte[255];
        int[] pSrc = new int[4];
        int[] pkey = new int[4];
        PROTOCOL_CMM sproCmd = new PROTOCOL_CMM();


        int[] rand_entrpy  = new int[4];
        Random r = new Random();
		
        short binDesLen = 4;

        // TEA key shared with the reader
        pkey[0] = 0x00;
        pkey[1] = 0x00;
        pkey[2] = 0x00;
        pkey[3] = 0x00;

        sproCmd.CMD        = 0x0103;
        sproCmd.DATALEN    = binDesLen;
        sproCmd.pData      = new byte[sproCmd.DATALEN];

        int i = 0;
        for(i = 0; i < 2; i++)
        {
            rand_entrpy[i] = r.nextInt();
        }
        // Only the low 16 bits of each random int are sent, high byte first; for 0x12345678 the
        // bytes are 0x56, 0x78.
        sproCmd.pData[0]                 = (byte)( (rand_entrpy[0] >> 8) & 0xFF);
        sproCmd.pData[1]                 = (byte)(rand_entrpy[0] & 0xFF);
        sproCmd.pData[2]                 = (byte)( (rand_entrpy[1] >> 8) & 0xFF);
        sproCmd.pData[3]                 = (byte)(rand_entrpy[1] & 0xFF);

        rc = rfab_CommonTransfer(handle,sproCmd,recvDat,bytectr);
        if(0 != rc)
        {
            return (short)rc;
        }

        if(bytectr[0] != 0)
        {
			// The full random ints go in here, not just the 16 bits sent, while entries 2 and 3
			// keep Java's default 0.
			pSrc[0] = rand_entrpy[0];
			pSrc[1] = rand_entrpy[1];
			pSrc[2] = rand_entrpy[2];
			pSrc[3] = rand_entrpy[3];

			// pSrc is read back after this call, so the comparison uses its contents as fwcom_tea
			// leaves them.
			pl_javacall.fwcom_tea(pkey, (char) 32, pSrc);

            // Each word's two low bytes are compared low byte first, the reverse of the order the
            // challenge was sent in; any mismatch sets 0x301.
            if( (byte)(pSrc[0]&0xff) != recvDat[0])
                rc = 0x301;
            if( (byte)( (pSrc[0] >> 8) & 0xff ) != recvDat[1])
                rc = 0x301;
            if( (byte)(pSrc[1] & 0xFF) != recvDat[2])
                rc = 0x301;
            if( (byte)( (pSrc[1] >> 8) & 0xff) != recvDat[3])
                rc = 0x301;
        }
        else
        {
            rc = 0x201;
        }

	    // Cast to short, so the caller receives a 16-bit value.
	    return (short)rc;
	}
	void rfab_fw_usbTrans_send_next(int prtHandle,int len)
	{
		
	}
	public void _setTransPara(int cmd, int param,int handle)
	{
		
	}
	
	int rfab_fw_tcpipInfo( int prtHandle, int cmdLen, byte[] inputBuffer, int[] length ,  byte[] OutBuffer)
    {
		
	    return 0;
    }
	
	int rfab_tcpip_onceSend( int prtHandle, byte[] buf, int len)
    {
		
		return 0;
    }
	
	int rfab_tcpip_onceReceive( int prtHandle, byte[] buf, int len)
    {
		
		return 0;
    }

	int rfab_fw_usbInfo( int prtHandle, int cmdLen, char[] inputBuffer, int[] length ,  char[] OutBuffer)
    {
		
		return 0;
    }
	
	int rfab_fw_usbInfo( int prtHandle, int cmdLen, byte[] inputBuffer, int[] length ,  byte[] OutBuffer)
    {
		
		return 0;
    }
	
	int rfab_usb_onceSend( int prtHandle, byte[] buf, int len)
    {
		
		return 0;
    }
	
	int rfab_usbTrans_rev_next(int prtHandle,int len)
    {
		
		return 0;
    }

	int rfab_usb_onceReceive( int prtHandle, byte[] buf, int len)
    {
		
		return 0;
    }
	
}
