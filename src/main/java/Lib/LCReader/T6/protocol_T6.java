/*
 * Frames commands for a reader device and exchanges them over either a serial port or USB.
 * protocol_open picks the port and stores it in m_portType, and genSendBuf, common_transfer and
 * protocol_close then branch on that stored value. The caller builds a frame with genSendBuf and
 * hands it to common_transfer. On serial, s8_uart_common_transfer runs a byte-by-byte handshake
 * and reads each reply byte through the polling readStreamByte. On USB, s8_fw_usbInfo splits the
 * frame into packets of lenOnceTransUSB bytes, and SENDLAST sends the final packet and rebuilds a
 * reply that may span several packets, so _setTransPara must run before any USB transfer.
 */
package Lib.LCReader.T6;

import Lib.Transfer.SerialPort;
import Lib.Transfer.USB;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class protocol_T6 {
    public  static final byte NAK  = 0x15;
    public  static final byte STX  = 0x02;
    public  static final byte ETX  = 0x03;
    public  static final byte DLE  = 0x10;

    /**
     * FM30TAG is the byte s8_uart_common_transfer requires right after it sends its second DLE;
     * any other byte aborts with ERR_TRANS.
     */
    public  static final byte FM30MASK = 0x10;
    public  static final byte FM30TAG = 0x05;


    /**
     * Of these, the transfer methods below return ERR_TRANS on an I/O error or a broken handshake,
     * ERR_TIMEOUT when readStreamByte gets no byte, and ERR_S8_LEN when a reply's declared length
     * exceeds the output buffer or packet size.
     */
    public static final int ERR_HANDLE    = -1;
    public static final int ERR_S8_EXECMD = -6;
    public static final int ERR_TRANS     = 0x50;
    public static final int ERR_PARA      = 0x7d;
    public static final int ERR_FUNC      = 0x9d;
    public static final int ERR_S8_LEN    = 0x8d;
    public static final int ERR_TIMEOUT   = 0x60;

    /**
     * Values for protocol_open's type argument; any value other than port_serial is handled as
     * USB.
     */
    public static final char port_serial = 0x00;
    public static final char port_usb = 0x01;

    /**
     * USB request layout: header bytes at 0 and 1, command at 2, data length at 3, data from 4,
     * then one checksum byte.
     */
    public static final char  FW30W_USB_CMDLEN 		= 1;
    public static final char  FW30W_USB_LENLEN 		= 1;
    public static final char  FW30W_USB_CHKLEN 		= 1;
    public static final char  FW30W_USB_STXLEN 		= 2;
    public static final char  FW30W_USB_STX1LEN 	= 1;
    public static final char  FW30W_USB_STX2LEN 	= 1;
    public static final char  FW30W_USB_ADR_STX 	= 0;
    public static final char  FW30W_USB_ADR_STX1 	= 0;
    public static final char  FW30W_USB_ADR_STX2 	= 1;
    public static final char  FW30W_USB_VAL_STX 	= 0x0205;
    public static final char  FW30W_USB_ADR_LEN 	= 3;
    public static final char  FW30W_USB_ADR_CMD 	= 2;
    public static final char  FW30W_USB_ADR_DATA 	= 4;

    /**
     * USB reply layout, matching SENDLAST's indexing: status word at 2, reply length at 3, reply
     * data from 4.
     */
    public static final char  FW30W_USB_RP_ADR_STX 	= 0;
    public static final char  FW30W_USB_RP_ADR_SW 	= 2;
    public static final char  FW30W_USB_RP_ADR_RLEN = 3;
    public static final char  FW30W_USB_RP_ADR_DATA = 4;
    public static final char  FW30W_USB_RP_LEN_STX 	= 2;
    public static final char  FW30W_USB_RP_LEN_SW 	= 1;
    public static final char  FW30W_USB_RP_LEN_RLEN = 1;
    public static final char  FW30W_USB_RP_LEN_CHK 	= 1;

    /**
     * UART request layout: one header byte at 0, command at 1, data length at 2, data from 3.
     */
    public static final char  FW30W_UART_TX_CMDLEN 	    = 1;
    public static final char  FW30W_UART_TX_LENLEN 	    = 1;
    public static final char  FW30W_UART_TX_CHKLEN 	    = 1;
    public static final char  FW30W_UART_TX_STXLEN 	    = 1;
    public static final char  FW30W_UART_TX_ADR_STX 	= 0;
    public static final char  FW30W_UART_TX_ADR_CMD 	= 1;
    public static final char  FW30W_UART_TX_ADR_LEN 	= 2;
    public static final char  FW30W_UART_TX_ADR_DATA    = 3;
    public static final char  FW30W_UART_TX_VAL_STX 	= 0x0005;


    private InputStream      m_InputStream;
    private OutputStream     m_OutputStream;
    private SerialPort       m_serial;
    /**
     * Set by protocol_open; every later call branches on it.
     */
    private char             m_portType;
    private USB		         m_usb;
    int size;

    /**
     * First byte of a USB packet that is followed by more packets of the same message; both
     * directions use it.
     */
    public static final char USBOVERFLOW = 0x82;

    /**
     * USB packet size, zero until _setTransPara sets it; s8_fw_usbInfo and SENDLAST use it as the
     * size of every send and receive.
     */
    private int lenOnceTransUSB = 0;

    /**
     * Logging switch for ShowLog; while it is 0 nothing is logged.
     */
    int save_log = 0;

    /**
     * Creates the USB helper at construction, whichever port type protocol_open later receives.
     */
    public protocol_T6(Context context)
    {
        m_usb = new USB(context);
    }

    /**
     * Stores the USB packet size and passes the vendor and product ids to the USB helper; call it
     * before USB transfers so the packet size is nonzero.
     */
    public void _setTransPara(int lenonceTrans, int idVendor , int iProduct)
    {
        lenOnceTransUSB = lenonceTrans;
        m_usb.setDevicePara(idVendor,iProduct);
    }

    /**
     * Serial returns 0 on success or -1 if opening the port throws; USB returns usbOpen's result
     * unchanged.
     */
    public int protocol_open(int type,char[] usPort, int iPortPara)//0--串口，1--USB
    {
        int ret =0;

        m_portType = (char)type;
        if(m_portType == port_serial)
        {
            try {
                // String.valueOf(char[]) makes a String from every element of the array, so the
                // array must hold exactly the device path characters.
                m_serial = new SerialPort(new File(String.valueOf(usPort)),iPortPara,0);
                if(m_serial == null)
                    ret = -1;
                else
                {
                    m_InputStream = m_serial.getInputStream();
                    m_OutputStream = m_serial.getOutputStream();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
                ret = -1;
            } catch (IOException e) {
                e.printStackTrace();
                ret = -1;
            }
        }
        else
        {
            ret = m_usb.usbOpen();
        }
        return ret;
    }

    /**
     * iHandle is used only for USB; the result is 0 for either port.
     */
    public int protocol_close(int iHandle)
    {
        if(m_portType == port_serial)
            m_serial.ReleaseSerial();
        else
            m_usb.usbClose(iHandle);

        return 0;
    }

    /**
     * Builds a serial frame: 0x05, cmd, iLen, data, XOR checksum, DLE, ETX. With iLen = 2,
     * T6length = 1+1+2+1 = 5, the checksum covers indices 0..4, and the frame is 8 bytes.
     */
    public void s8_uart_genSendBuf(char cmd, char[] pucData, int iLen, char[] send_buf, int[] len_out)
    {
        int i;
        char T6length;
        T6length = (char)(FW30W_UART_TX_CMDLEN+FW30W_UART_TX_LENLEN+iLen+FW30W_UART_TX_CHKLEN);

        len_out[0] = FW30W_UART_TX_STXLEN+T6length+FW30W_UART_TX_CHKLEN;
        send_buf[FW30W_UART_TX_ADR_STX] = FW30W_UART_TX_VAL_STX;
        send_buf[FW30W_UART_TX_ADR_CMD] = cmd;
        send_buf[FW30W_UART_TX_ADR_LEN] = (char)iLen;
        for (i=0; i<iLen; i++)
            send_buf[FW30W_UART_TX_ADR_DATA+i] = pucData[i];

        char chksum = 0;
        for(i=0; i<T6length; i++)
            chksum ^= send_buf[i];
        // The checksum sits right after the data, so DLE and ETX land at iLen+4 and iLen+5;
        // send_buf needs at least iLen+6 slots.
        send_buf[FW30W_UART_TX_ADR_DATA+iLen] = chksum;

        //send DLE ETX
        send_buf[FW30W_UART_TX_ADR_DATA+iLen + 1] = DLE;
        send_buf[FW30W_UART_TX_ADR_DATA+iLen + 2] = ETX;
        // len_out already counts STX through the checksum plus one extra byte for the DLE; this
        // increment adds the ETX.
        len_out[0]++;

        return ;
    }


    /**
     * Builds a USB frame: 0x02, 0x05 (the two bytes of FW30W_USB_VAL_STX), cmd, iLen, data, XOR
     * checksum. With iLen = 2, T6length = 5, len_out = 7 and the checksum goes at index 6.
     */
    public void s8_usb_genSendBuf(char cmd, char[] pucData, int iLen, char[] send_buf, int[] len_out)
    {
        int i;
        char T6length;
        T6length = (char)(FW30W_USB_CMDLEN+FW30W_USB_LENLEN+iLen+FW30W_USB_CHKLEN);

        len_out[0]                         = FW30W_USB_STXLEN+T6length;
        send_buf[FW30W_USB_ADR_STX1]	   = (char)(FW30W_USB_VAL_STX >> 8);
        send_buf[FW30W_USB_ADR_STX2]       = (char)(FW30W_USB_VAL_STX & 0xFF);
        send_buf[FW30W_USB_ADR_CMD]        = cmd;
        send_buf[FW30W_USB_ADR_LEN] 	   = (char)iLen;

        for (i=0; i<iLen; i++)
            send_buf[FW30W_USB_ADR_DATA + i] = pucData[i];

        char chksum = 0;

        // The checksum starts at index 1, so it skips the leading 0x02 but covers 0x05, cmd,
        // length and data; with iLen = 2 that is indices 1..5.
        for (i=FW30W_USB_ADR_STX2; i<T6length+FW30W_USB_ADR_STX2; i++){
            chksum ^= send_buf[i];
        }
        send_buf[FW30W_USB_ADR_DATA + iLen] = chksum;
        return ;
    }

    /**
     * Callers pass both a serial and a USB command set, and only the set for the opened port type
     * is used; send_buf needs iLen+6 slots for serial or iusbLen+5 for USB.
     */
    public void genSendBuf(char cmd, char[] pucData,int iLen ,char cmd_usb, char[] pusbData,int iusbLen,char[] send_buf, int[] len_out)
    {
        if(m_portType == port_serial)
            s8_uart_genSendBuf(cmd, pucData, iLen, send_buf, len_out);
        else
            s8_usb_genSendBuf(cmd_usb,pusbData, iusbLen, send_buf, len_out);
    }

    /**
     * Type 0 writes len bytes of data one per log line in hex, after a line with the count; any
     * other type writes only strInfo.
     */
    void ShowLog(String tag, byte[] data, int len, String strInfo, int type)
    {
        if(save_log == 0)
            return;

        if(type == 0)
        {
            Log.d(tag, ">>> " + len +"<<<");
            String strTmp;
            for(int i=0; i<len; i++)
            {
                strTmp = Integer.toHexString(data[i]);
                if(1 == strTmp.length())
                    strTmp = "0" + strTmp;
                Log.d(tag, strTmp);
            }
        }
        else
            Log.d(tag, strInfo);
    }

    /**
     * Polls available() every 10 ms, at most 100 times (about one second), before giving up with
     * ERR_TIMEOUT. When a byte arrives it stores one byte in byData[0] and returns 0.
     */
    public int readStreamByte(InputStream InputStream,byte[] byData) throws Exception
    {
        int time_out = 100;
        int available = InputStream.available();
        int i = 0;
        while(available == 0)
        {
            ShowLog("uart_common_transfer", null, 0, "read:::::" + available, 1);
            if(i >= time_out) {
                ShowLog("uart_common_transfer", null, 0, "read:: TIMEOUT!!!!!" + available, 1);
                return ERR_TIMEOUT;
            }
            SystemClock.sleep(10);
            i++;
            available = InputStream.available();
        }
        byData[0] = (byte)InputStream.read();
        return 0;
    }

    /**
     * Serial exchange. It sends STX and expects DLE, sends the frame, sends DLE, then expects
     * FM30TAG, a status byte, a length byte and that many DLE-stuffed data bytes, and finally
     * acknowledges with DLE. It returns the status byte, or an error code if any read fails or
     * times out.
     */
    public int s8_uart_common_transfer(char[] data,int SendLength,char[] rData,int[] length)
    {
        int ret = 0;
        byte status = 0;

        byte[] recBuf  = new byte[512];
        byte[] sendBuf = new byte[512];
        byte[] dataBuf = new byte[512];

        ShowLog("uart_common_transfer", sendBuf, 0, " start========================================================>", 1);

        try {
            // A lone STX asks the device to accept a frame; it must answer DLE before the frame is
            // written.
            sendBuf[0] = STX;
            m_OutputStream.write(sendBuf,0,1);
            m_OutputStream.flush();

            try {
                ret = readStreamByte(m_InputStream, recBuf);
            } catch (Exception e) {
                e.printStackTrace();
                ret = ERR_TRANS;
            }
            if (ret != 0) {
                return ret;
            }

            ShowLog("uart_common_transfer, Read:", recBuf, 1, "", 0);

            // Check if it is DLE
            if( DLE != recBuf[0])
                return ERR_TRANS;

            for( int i = 0; i < SendLength; i++)
                dataBuf[i] = (byte)data[i];

            m_OutputStream.write(dataBuf, 0, SendLength);
            ShowLog("uart_common_transfer, Write:", dataBuf, SendLength, "", 0);

            // The two bytes after the frame are read and logged but not checked.
            for(int i = 0; i < 2; i++){
                try {
                    ret = readStreamByte(m_InputStream, recBuf);
                } catch (Exception e) {
                    e.printStackTrace();
                    ret = ERR_TRANS;
                }
                if (ret != 0) {
                    return ret;
                }

                ShowLog("uart_common_transfer, Read:", recBuf, 1, "", 0);
            }

            // The DLE acknowledges the device's reply so it starts sending the reply frame.
            sendBuf[0] = DLE;
            m_OutputStream.write(sendBuf,0,1);
            ShowLog("uart_common_transfer, Write:", sendBuf, 1, "", 0);

            try {
                ret = readStreamByte(m_InputStream, recBuf);
            } catch (Exception e) {
                e.printStackTrace();
                ret = ERR_TRANS;
            }
            if (ret != 0) {
                return ret;
            }

            ShowLog("uart_common_transfer, Read:", recBuf, 1, "", 0);

            //FM30 Tag
            if(FM30TAG !=  recBuf[0])
                return ERR_TRANS;


            try {
                ret = readStreamByte(m_InputStream, recBuf);
            } catch (Exception e) {
                e.printStackTrace();
                ret = ERR_TRANS;
            }
            if (ret != 0) {
                return ret;
            }

            status = recBuf[0];
            ShowLog("uart_common_transfer, Read:", recBuf, 1, "", 0);


            try {
                ret = readStreamByte(m_InputStream, recBuf);
            } catch (Exception e) {
                e.printStackTrace();
                ret = ERR_TRANS;
            }
            if (ret != 0) {
                return ret;
            }
            ShowLog("uart_common_transfer, Read:", recBuf, 1, "", 0);
            // The length byte is masked to 0..255 and must fit in rData, otherwise the call
            // returns ERR_S8_LEN with length set to 0.
            length[0] = recBuf[0] & 0xff;

            int len = length[0];
            if (len > rData.length) {
                length[0] = 0;
                return ERR_S8_LEN;
            }
            int j = 0;
            int i = 0;
            // Each DLE in the data is stored once and the byte after it is read and discarded, so
            // a stuffed DLE DLE pair yields one DLE and still counts as one of len bytes.
            while (i < len){
                try {
                    ret = readStreamByte(m_InputStream, dataBuf);
                } catch (Exception e) {
                    e.printStackTrace();
                    ret = ERR_TRANS;
                }
                if (ret != 0) {
                    return ret;
                }
                ShowLog("uart_common_transfer, Read:", dataBuf, 1, "", 0);
                rData[j++] = (char)(dataBuf[0] & 0xff);
                if(dataBuf[0] == DLE){
                    try {
                        ret = readStreamByte(m_InputStream, dataBuf);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ret = ERR_TRANS;
                    }
                    if (ret != 0) {
                        return ret;
                    }
                    ShowLog("uart_common_transfer, Read:", dataBuf, 1, "", 0);
                }
                i++;
            }

            // Three trailing bytes after the data are read without being checked.
            for(i = 0; i < 3; i++){
                try {
                    ret = readStreamByte(m_InputStream, recBuf);
                } catch (Exception e) {
                    e.printStackTrace();
                    ret = ERR_TRANS;
                }
                if (ret != 0) {
                    return ret;
                }
                ShowLog("uart_common_transfer, Read:", recBuf, j, "", 0);
            }

            sendBuf[0] = DLE;
            m_OutputStream.write(sendBuf,0,1);

            ShowLog("uart_common_transfer, Write:", sendBuf, 1, "", 0);

        } catch (IOException e) {
            return ERR_TRANS;
        }

        // Status is a signed byte, so device values 0x80 and above come back negative.
        return  status;
    }

    /**
     * USB send. A frame of at most lenOnceTransUSB bytes goes straight to SENDLAST. A longer frame
     * is sent as packets: every packet before the last starts with USBOVERFLOW, the first carries
     * lenOnceTransUSB bytes, later ones carry lenOnceTransUSB-1 data bytes, and the last one
     * starts with STX. DataBuf holds 128 chars, which bounds the packet size.
     */
    int s8_fw_usbInfo(int iHandle, int iLen, char[] pucData, int[] piRLen, char[] pucRData)
    {
        int rcv_pck_len_left = 0;
        char data_len =0;
        char[] DataBuf = new char[128];
        int i = 0,j = 0;
        int k = 0;
        int nResult = 0;
        int DataLen = 0;
        int PackAmount = 0;
        int pack_len_left = 0;
        int nLenOnceTransUSB = lenOnceTransUSB;

        // If the data fits in one packet then don't split
        if (iLen < (nLenOnceTransUSB + 1)) {
            while(i < iLen){
                DataBuf[i] = pucData[j];
                i++;
                j++;
            }
            return SENDLAST(iHandle, iLen, DataBuf, piRLen,pucRData);
        }

        // First packet: the overflow mark takes the place of the first byte
        i = 0;
        j = 0;
        while(i < nLenOnceTransUSB){
            DataBuf[i] = pucData[j];
            i++;
            j++;
        }
        DataBuf[0] = USBOVERFLOW;		//	USB OVERFLOW MARK

        nResult = m_usb.usb_onceSend(iHandle,DataBuf, nLenOnceTransUSB);


        if(nResult!=0)
            return ERR_TRANS;

        pack_len_left = nLenOnceTransUSB;
        data_len = (char)nLenOnceTransUSB;
        rcv_pck_len_left = iLen -nLenOnceTransUSB;			//after the first pack the remaining data


        //Calculate how many packets left (packet size less the mark each)
        PackAmount = rcv_pck_len_left/(nLenOnceTransUSB - 1);
        if(rcv_pck_len_left%(nLenOnceTransUSB - 1)!=0)
            PackAmount += 1;


        // Sends every remaining packet except the last. In the example this runs once, sending
        // pucData[64..126] and leaving pack_len_left = data_len = 127.
        while(1 != PackAmount) {


            DataBuf[0] = USBOVERFLOW;
            k = 0;
            while (k < nLenOnceTransUSB - 1) {
                DataBuf[k + 1] = pucData[pack_len_left + k];
                k++;
            }

            nResult = m_usb.usb_onceSend(iHandle,DataBuf, nLenOnceTransUSB);

            if (nResult != 0)
                return ERR_TRANS;

            PackAmount--;
            pack_len_left += (nLenOnceTransUSB - 1);
            data_len += (nLenOnceTransUSB - 1);

        }

        // Example: 150 - 127 = 23 bytes go into the STX-marked final packet, from pucData[127]
        // onward.
        DataLen = iLen - data_len;					//calculate the last packet data
        DataBuf[0] = STX;

        k = 0;
        while(k < DataLen){
            DataBuf[k + 1] = pucData[pack_len_left + k];
            k++;
        }

        return SENDLAST(iHandle, iLen, DataBuf, piRLen,pucRData);
    }




    /**
     * Sends one packet, then receives the reply. A nonzero status at index 2 is returned as is.
     * Otherwise the length at index 3 says how many data bytes to collect into pszDataDecode, from
     * one packet or from several if the first reply packet starts with USBOVERFLOW. Returns 0 on
     * success.
     */
    int SENDLAST(int pusbHandle, int DataLen, char[] pusbBuf, int[] rcv_len, char[] pszDataDecode)
    {
        int  nResult = 0;
        char[] usb_buf = new char[128];
        int rcv_pck_len_left=0;
        int  result = 0;
        int k = 0,j=0;
        int len_once_trans = lenOnceTransUSB;


        nResult = m_usb.usb_onceSend(pusbHandle,pusbBuf,len_once_trans);
        if(nResult!=0)
            return ERR_TRANS;

        nResult = m_usb.usb_onceReceive(pusbHandle,usb_buf, len_once_trans);
        if(nResult!=0)
            return ERR_TRANS;

        result = usb_buf[2];
        if( result!=0 )
            return result;



        rcv_len[0] = usb_buf[3];
        rcv_pck_len_left = rcv_len[0];
        k = 0;
        j = 0;
        // Single reply packet: the length must fit both the packet and pszDataDecode, and data is
        // copied from offset 4.
        if(USBOVERFLOW != usb_buf[0]) {										//Received data is less than one packet
            if(rcv_pck_len_left>len_once_trans || rcv_pck_len_left>pszDataDecode.length){
                rcv_len[0]=0;
                return ERR_S8_LEN;
            }
            while(k<rcv_pck_len_left){
                pszDataDecode[j] = usb_buf[k+4];
                k++;
                j++;
            }

        }
        else
        {
            int nFirstPackDataLen,nRestLen,nRelativePackNum;
            // A multi-packet reply holds len_once_trans-4 data bytes in its first packet and
            // len_once_trans-1 in each later one, after its marker byte. With size 64 and length
            // 150, the first packet gives 60 bytes, 90 remain, ceil(91/63) = 2, the loop reads one
            // 63-byte packet and the final packet supplies 27 bytes.
            nFirstPackDataLen = len_once_trans - 4 ;
            // A multi-packet reply shorter than one full first packet, or longer than
            // pszDataDecode, is refused with ERR_S8_LEN.
            if(rcv_pck_len_left>pszDataDecode.length || rcv_pck_len_left<nFirstPackDataLen){
                rcv_len[0]=0;
                return ERR_S8_LEN;
            }
            k = 0;
            j = 0;
            while( k<nFirstPackDataLen){
                pszDataDecode[j++] = usb_buf[k+4];
                k++;
            }


            nRestLen = rcv_pck_len_left - nFirstPackDataLen;
            nRelativePackNum = nRestLen + 1;

            if(nRelativePackNum%(len_once_trans-1)==0) //Decide how much packets left
                nRelativePackNum = nRelativePackNum/(len_once_trans-1);
            else
                nRelativePackNum = nRelativePackNum/(len_once_trans-1) +1;

            while( 1!=nRelativePackNum) {
                usb_buf[0] = 0;
                nResult = m_usb.usb_onceReceive(pusbHandle,usb_buf, len_once_trans);
                if(nResult!=0)
                    return ERR_TRANS;

                k = 0;
                while (k < len_once_trans - 1) {
                    pszDataDecode[j++] = usb_buf[k + 1];
                    k++;
                }
                nRelativePackNum--;
                nRestLen -= (len_once_trans - 1);
            }

            usb_buf[0] = 0;
            nResult = m_usb.usb_onceReceive(pusbHandle,usb_buf, len_once_trans);
            if(nResult!=0)
                return ERR_TRANS;
            k = 0;
            while(k<nRestLen){
                pszDataDecode[j++] = usb_buf[k+1];		//pack usb data
                k++;
            }
        }

        return 0;
    }

    /**
     * Dispatches on the port type chosen at open. The USB path uses iHandle; the serial path uses
     * the streams opened by protocol_open.
     */
    public int common_transfer(int iHandle, char[] data,int SendLength,char[] rData,int[] length)
    {
        int ret = -1;

        if(m_portType == port_serial)
            ret =s8_uart_common_transfer(data,SendLength,rData,length);
        else
        {
            ret =s8_fw_usbInfo(iHandle,SendLength,data,length,rData);
        }

        return ret;
    }
}
