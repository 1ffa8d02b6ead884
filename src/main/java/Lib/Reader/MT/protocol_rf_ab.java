/*
 * Builds, sends and parses framed command packets for an RF card reader: the link can be opened
 * over a serial port, USB or Bluetooth, but frames are exchanged only over Bluetooth. A caller
 * fills a PROTOCOL_CMM with a command code and data and passes it to rfab_CommonTransfer. That
 * method has genSendBuf write the 0xAABB start word, length, device word, command, byte-stuffed
 * data and an XOR checksum. It then has rfab_commInfo send the frame and read the reply byte by
 * byte through rfab_readBytes and rfab_readOneByte. protocol_open must run first: it records the
 * port type that protocol_close later dispatches on, and for Bluetooth it ends by running
 * dev_authen, a challenge and response exchange that uses this same transfer path.
 */
package Lib.Reader.MT;

import FWPubLib.pl_javacall;

import Lib.Error.ErrorCode;
import Lib.Transfer.Bluetooth;
import Lib.Transfer.SerialPort;
import Lib.Transfer.USB;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * Each instance holds one connection at a time, and m_portType, set by protocol_open, selects
 * which transport protocol_close releases.
 */
public class protocol_rf_ab {
    public static final byte DLE = 0x10;
    public static final int ERR_FUNC = 157;
    public static final int ERR_HANDLE = -1;
    public static final int ERR_PARA = 125;
    public static final int ERR_S8_EXECMD = -6;
    public static final int ERR_S8_LEN = 141;
    public static final int ERR_TIMEOUT = 96;
    public static final int ERR_TRANS = 80;
    public static final byte ETX = 3;
    public static final byte FM30MASK = 0x10;
    public static final byte FM30TAG = 5;
    /**
     * Stuffing marker: genSendBuf follows each data byte equal to this value with an inserted
     * 0x00, and rfab_commInfo drops the byte that follows it in a reply.
     */
    public static final char FW30W_UART_MASK = 0xaa;
    /**
     * Reply frame offsets: start word at 0, length at 2, device at 4, command at 6, status at 8,
     * data from 9; rfab_commInfo reads the status from offset 8.
     */
    public static final char FW30W_UART_RX_ADR_CMD = 6;
    public static final char FW30W_UART_RX_ADR_DATA = 9;
    public static final char FW30W_UART_RX_ADR_DEV = 4;
    public static final char FW30W_UART_RX_ADR_LEN = 2;
    public static final char FW30W_UART_RX_ADR_ST = 8;
    public static final char FW30W_UART_RX_ADR_STX = 0;
    public static final char FW30W_UART_RX_CHKLEN = 1;
    public static final char FW30W_UART_RX_CMDLEN = 2;
    public static final char FW30W_UART_RX_DEVLEN = 2;
    public static final char FW30W_UART_RX_LENLEN = 2;
    public static final char FW30W_UART_RX_STLEN = 1;
    public static final char FW30W_UART_RX_STXLEN = 2;
    public static final char FW30W_UART_RX_VAL_STX = 0xaabb;
    /**
     * Request frame offsets that genSendBuf hard-codes: start word 0, length 2, device word 4
     * (always 0), command 6, data from 8, with one checksum byte after the stuffed data.
     */
    public static final char FW30W_UART_TX_ADR_CMD = 6;
    public static final char FW30W_UART_TX_ADR_DATA = 8;
    public static final char FW30W_UART_TX_ADR_DEV = 4;
    public static final char FW30W_UART_TX_ADR_LEN = 2;
    public static final char FW30W_UART_TX_ADR_STX = 0;
    public static final char FW30W_UART_TX_CHKLEN = 1;
    public static final char FW30W_UART_TX_CMDLEN = 2;
    public static final char FW30W_UART_TX_DEVLEN = 2;
    public static final char FW30W_UART_TX_LENLEN = 2;
    public static final char FW30W_UART_TX_STXLEN = 2;
    public static final char FW30W_UART_TX_VAL_DEV = 0;
    public static final char FW30W_UART_TX_VAL_STX = 0xaabb;
    public static final int MAX_TRANSFER_LEN = 256;
    public static final byte NAK = 0x15;
    /**
     * Command codes are written high byte first into bytes 6 and 7 of a request; dev_authen sends
     * RFAB_DEVVERIFY.
     */
    public static final char RFAB_ANT = 0x0c01;
    public static final char RFAB_ANTICOLL = 0x0202;
    public static final char RFAB_BEEP = 0x0601;
    public static final char RFAB_DECREMENT = 0x0c02;
    public static final char RFAB_DEVVERIFY = 0x0103;
    public static final char RFAB_GETVER = 0x0401;
    public static final char RFAB_HALT = 0x0402;
    public static final char RFAB_INCREMENT = 0x0d02;
    public static final char RFAB_INITVAL = 0x0a02;
    public static final char RFAB_M1AUTHENPASS = 0x0702;
    public static final char RFAB_M1READ = 0x0802;
    public static final char RFAB_M1READ_CONV = 0x0806;
    public static final char RFAB_M1WRITE = 0x0902;
    public static final char RFAB_M1WRITE_CONV = 0x0906;
    public static final char RFAB_READER_MODE = 0x0106;
    public static final char RFAB_READVAL = 0x0b02;
    public static final char RFAB_REQUEST = 0x0102;
    public static final char RFAB_RFLASH = 0x0a06;
    public static final char RFAB_SELECT = 0x0302;
    public static final char RFAB_WFLASH = 0x0b06;
    public static final byte STX = 2;
    public static final char USBOVERFLOW = 0x82;
    /**
     * These are the values protocol_open accepts as interfaceType; any other value makes it return
     * -1.
     */
    public static final char port_bluetooth = 3;
    public static final char port_serial = 1;
    public static final char port_usb = 2;
    public static final boolean stateControler = false;
    int gl_Transfer_bufIn_len;
    int gl_Transfer_bufOut_len;
    /**
     * These are set only when a serial port is opened, and the frame exchange in rfab_commInfo
     * never uses them.
     */
    private InputStream m_InputStream;
    private OutputStream m_OutputStream;
    private char m_portType;
    private SerialPort m_serial;
    int size;
    /**
     * ShowLog writes nothing while this is 0, its initial value.
     */
    int save_log = 0;
    private int lenOnceTransUSB = 0;
    private USB m_usb;
    public Bluetooth m_bluetooth;

    /**
     * Request descriptor: genSendBuf reads only CMD, DATALEN and pData, and pData must hold at
     * least DATALEN bytes; the other fields are not read by the code here.
     */
    public static class PROTOCOL_CMM {
        public int CHK;
        public int CMD;
        public int DATALEN;
        public int STX;
        public int TYPECMDLEN;
        public byte[] pData;

        public PROTOCOL_CMM() {
        }
    }

    /**
     * Creates the USB and Bluetooth helpers up front so either can be opened later; the serial
     * port object is created only by protocol_open.
     */
    public protocol_rf_ab(Context context, Handler handler) {
        this.m_usb = new USB(context);
        this.m_bluetooth = new Bluetooth(context, handler);
    }

    /**
     * Returns 1 when a serial or Bluetooth link is ready, whatever usbOpen returns for USB, and -1
     * on failure or an unknown type; fileAdr is a device path for serial and an address for
     * Bluetooth.
     */
    public int protocol_open(int interfaceType, char[] fileAdr, int baudrate) {
        this.m_portType = (char) interfaceType;
        if (port_serial == this.m_portType) {
            try {
                // The port is opened with the given baud rate and flags 0; a SecurityException or
                // IOException leaves the streams unset and returns -1.
                this.m_serial = new SerialPort(new File(String.valueOf(fileAdr)), baudrate, 0);
                this.m_InputStream = this.m_serial.getInputStream();
                this.m_OutputStream = this.m_serial.getOutputStream();
                return 1;
            } catch (SecurityException e) {
                e.printStackTrace();
                return -1;
            } catch (IOException e2) {
                e2.printStackTrace();
                return -1;
            }
        } else if (port_usb == this.m_portType) {
            return this.m_usb.usbOpen();
        } else {
            if (port_bluetooth == this.m_portType) {
                int test_st = -1;
                this.m_bluetooth.connect(String.valueOf(fileAdr));
                boolean flag = false;
                long timenow = System.currentTimeMillis();
                // wait up to 60 s for the connection, then authenticate the device
                while (true) {
                    // The link state is busy-polled with no sleep. STATE_NONE restarts the helper
                    // and falls through into the timeout check, so a link that never leaves NONE
                    // or CONNECTING fails after 60000 ms.
                    switch (this.m_bluetooth.getState()) {
                        case Bluetooth.STATE_NONE:
                            this.m_bluetooth.start();
                        case Bluetooth.STATE_CONNECTING:
                            if (System.currentTimeMillis() - timenow > 60000) {
                                flag = true;
                                test_st = -1;
                                protocol_close(1);
                                break;
                            } else {
                                break;
                            }
                        case Bluetooth.STATE_CONNECTED:
                            // Authentication runs on port 1, the only port rfab_commInfo serves,
                            // and a failed check closes the link before returning -1.
                            if (dev_authen(1) == 0) {
                                test_st = 1;
                            } else {
                                test_st = -1;
                                protocol_close(1);
                            }
                            flag = true;
                            break;
                        // Any other state ends the attempt at once with -1, without closing the
                        // link.
                        default:
                            flag = true;
                            test_st = -1;
                            break;
                    }
                    if (flag) {
                        return test_st;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Dispatches on the type remembered by protocol_open, not on the argument, which is only
     * forwarded to usbClose; before any open m_portType is 0, no branch matches, and it returns 0
     * as it always does.
     */
    public int protocol_close(int interfaceType) {
        if (port_serial == this.m_portType) {
            this.m_serial.ReleaseSerial();
        } else if (port_usb == this.m_portType) {
            this.m_usb.usbClose(interfaceType);
        } else if (port_bluetooth == this.m_portType) {
            this.m_bluetooth.stop();
        }
        return 0;
    }

    public void _setTransPara(int interfaceType, int onceRXBuffSize, int onceTXBuffSize) {
    }

    /**
     * With type 0 it dumps LogLen bytes of LogInfo in hex, one per line, and otherwise it logs
     * LogContent. Single-digit values are padded, so 0x05 prints 05, while a negative byte such as
     * 0xAA is sign-extended by Integer.toHexString and prints ffffffaa.
     */
    void ShowLog(String LogName, byte[] LogInfo, int LogLen, String LogContent, int type) {
        if (this.save_log != 0) {
            if (type == 0) {
                Log.d(LogName, ">>> " + LogLen + "<<<");
                for (int ii = 0; ii < LogLen; ii++) {
                    String str = Integer.toHexString(LogInfo[ii]);
                    if (1 == str.length()) {
                        str = "0" + str;
                    }
                    Log.d(LogName, str);
                }
                return;
            }
            Log.d(LogName, LogContent);
        }
    }

    /**
     * Copies len bytes of cmdb1 into cmdb2 starting at stpos, inserting a 0x00 after each mask
     * byte, and reports in count[0] how many were inserted, so cmdb2 needs room for up to 2*len
     * bytes from stpos. Example: {0x12, 0xAA, 0x34} at stpos 8 fills positions 8 to 11 with 12 AA
     * 00 34 and sets count[0] to 1.
     */
    void FillMaskDataToCmdBuffer(byte[] cmdb1, byte[] cmdb2, int stpos, int len, int[] count) {
        int iPos = stpos;
        int iReLen = 0;
        int i = 0;
        // every mask byte (0xAA) in the data is followed by an inserted 0x00
        while (i < len) {
            int iPos2 = iPos + 1;
            cmdb2[iPos] = cmdb1[i];
            if (cmdb1[i] == (byte) FW30W_UART_MASK) {
                iPos = iPos2 + 1;
                cmdb2[iPos2] = 0;
                iReLen++;
            } else {
                iPos = iPos2;
            }
            i++;
        }
        count[0] = iReLen;
    }

    /**
     * sendBuf must hold DATALEN plus the stuffing count plus 9 bytes, and sendlen[0] receives the
     * full frame length.
     */
    void genSendBuf(PROTOCOL_CMM cmd, byte[] sendBuf, int[] sendlen) {
        int i;
        int[] MaskLen = new int[2];
        char[] CalBuf = new char[16];
        for (i = 0; i < 2; i++) {
            sendBuf[i] = (byte) (FW30W_UART_TX_VAL_STX >> ((1 - i) * 8));
        }
        // The length field counts the device word, command word, unstuffed data and checksum,
        // DATALEN + 5, so inserted stuffing bytes are not included.
        pl_javacall.ULToMultiByte(((cmd.DATALEN + 2) + 2) + 1, CalBuf, 2, 1);
        for (i = 0; i < 2; i++) {
            sendBuf[i + 2] = (byte) (CalBuf[i] & 0xff);
        }
        // The device word is always 0.
        pl_javacall.ULToMultiByte(0, CalBuf, 2, 0);
        for (i = 0; i < 2; i++) {
            sendBuf[i + 4] = (byte) (CalBuf[i] & 0xff);
        }
        for (i = 0; i < 2; i++) {
            sendBuf[i + 6] = (byte) (cmd.CMD >> ((1 - i) * 8));
        }
        FillMaskDataToCmdBuffer(cmd.pData, sendBuf, 8, cmd.DATALEN, MaskLen);
        char CHK = 0;
        // The XOR checksum covers DATALEN + 4 + MaskLen[0] bytes from offset 4, so it spans the
        // device word through the stuffed data and skips the start word and length. Example:
        // DATALEN 4 with no 0xAA bytes XORs offsets 4 to 11, writes the checksum at 12 and sets
        // sendlen[0] to 13.
        for (i = 0; i < (cmd.DATALEN + 4) + MaskLen[0]; i++) {
            CHK = (char) (CHK ^ sendBuf[i + 4]);
        }
        for (i = 0; i < 1; i++) {
            sendBuf[(cmd.DATALEN + 8) + MaskLen[0]] = (byte) (CHK >> ((0 - i) * 8));
        }
        sendlen[0] = ((cmd.DATALEN + 8) + MaskLen[0]) + 1;
    }

    /**
     * Polls the Bluetooth helper for one byte and retries only while it reports
     * ERR_NODATA_FOR_GET. Any other code, including 0 for success, is returned at once, and after
     * 1000 ms without data it returns ERR_TIMEOUT. The port argument is not used.
     */
    int rfab_readOneByte(long port, byte[] outBuf) {
        long begintime = System.currentTimeMillis();
        int retLen = 0;
        do {
            retLen = this.m_bluetooth.read(outBuf, 1);
            if (retLen != ErrorCode.ERR_NODATA_FOR_GET) {
                return retLen;
            }
        } while (System.currentTimeMillis() - begintime <= 1000);
        return ErrorCode.ERR_TIMEOUT;
    }

    /**
     * Fills outBuf[0..size) one byte at a time, each byte with its own 1000 ms limit, and stops at
     * the first nonzero code, leaving earlier bytes in place; size 0 returns 0.
     */
    public int rfab_readBytes(long port, byte[] outBuf, int size) {
        int retLen = 0;
        byte[] iTemp = new byte[2];
        for (int i = 0; i < size; i++) {
            retLen = rfab_readOneByte(port, iTemp);
            if (retLen == 0) {
                outBuf[i] = iTemp[0];
            } else {
                return retLen;
            }
        }
        return retLen;
    }

    /**
     * Sends a frame and decodes the reply, serving only port 1; any other port gives ERR_NOLINK.
     * On success retLen[0] is the count of data bytes placed in recvBuf, and the result is 0 or
     * the reply's nonzero status byte.
     */
    int rfab_commInfo(long port, int sendLen, byte[] sendBuf, int[] retLen, byte[] recvBuf) {
        if (port == 1) {
            int ii = 0;
            byte[] iBuf = new byte[1024];
            char[] CalBuf = new char[16];
            byte[] iTemp = new byte[16];
            int[] RevLen = new int[2];
            int retLen2 = this.m_bluetooth.write(sendBuf, 0, sendLen);
            if (retLen2 != 0) {
                return retLen2;
            }
            int i;
            int i2;
            int iBufPos;
            // The first four bytes are the start word and the length field; the start word is not
            // checked.
            retLen2 = rfab_readBytes(port, iBuf, 4);
            if (retLen2 != 0) {
                return retLen2;
            }
            for (i = 0; i < 2; i++) {
                CalBuf[i] = (char) iBuf[i + 2];
            }
            // RevLen[0] counts logical bytes after the header, excluding stuffing bytes, so the
            // loop below runs that many times.
            pl_javacall.MultiByteToUL(CalBuf, 2, 0, RevLen);
            i2 = 0;
            iBufPos = 4;
            while (true) {
                if (i2 >= RevLen[0]) {
                    break;
                }
                // iBuf is 1024 bytes and recvBuf has the caller's size; overrunning either ends
                // the exchange with ERR_S8_LEN.
                if (iBufPos >= iBuf.length) {
                    return ERR_S8_LEN;
                }
                retLen2 = rfab_readBytes(port, iTemp, 1);
                if (retLen2 != 0) {
                    return retLen2;
                }
                iBuf[iBufPos] = iTemp[0];
                // The first five logical bytes (device, command and status) and the last one (the
                // checksum) stay only in iBuf, and the rest are payload. Example: RevLen 7 gives
                // header indexes 0 to 4, one payload byte at index 5 and the checksum at 6, so
                // retLen[0] ends as 1.
                if (i2 < 5 || i2 == RevLen[0] - 1) {
                    i = ii;
                } else {
                    if (ii >= recvBuf.length) {
                        return ERR_S8_LEN;
                    }
                    recvBuf[ii] = iBuf[iBufPos];
                    i = ii + 1;
                }
                // a mask byte is followed by an inserted byte that is skipped
                if (iBuf[iBufPos] == (byte) FW30W_UART_MASK) {
                    iBufPos++;
                    if (iBufPos >= iBuf.length) {
                        return ERR_S8_LEN;
                    }
                    retLen2 = rfab_readBytes(port, iTemp, 1);
                    if (retLen2 != 0) {
                        return retLen2;
                    }
                    iBuf[iBufPos] = iTemp[0];
                }
                iBufPos++;
                ii = i;
                i2++;
            }
            retLen[0] = ii;
            // Offset 8 holds the status byte, and its signed value becomes the result, so a status
            // above 0x7F comes back negative.
            if (iBuf[8] != 0) {
                return iBuf[8];
            }
            return 0;
        } else {
            return ErrorCode.ERR_NOLINK;
        }
    }

    int rfab_usbTrans_rev_next(int offset, int leftlen) {
        return 0;
    }

    void rfab_fw_usbTrans_send_next(int offset, int leftlen) {
    }

    /**
     * The frame is built in a fixed 256-byte buffer, so a request's data plus stuffing bytes must
     * stay within 247 bytes.
     */
    int rfab_CommonTransfer(int port, PROTOCOL_CMM ro_Cmd, byte[] recvBuf, int[] recvLen) {
        byte[] sendBuf = new byte[256];
        int[] sendLen = new int[2];
        genSendBuf(ro_Cmd, sendBuf, sendLen);
        return rfab_commInfo(port, sendLen[0], sendBuf, recvLen, recvBuf);
    }

    int rfab_tcpip_onceReceive(int port, byte[] tcpBuf, int size) {
        return 0;
    }

    int rfab_tcpip_onceSend(int port, byte[] tcpBuf, int size) {
        return 0;
    }

    int rfab_usb_onceReceive(int port, byte[] usbBuf, int size) {
        return 0;
    }

    int rfab_usb_onceSend(int port, byte[] usbBuf, int size) {
        return 0;
    }

    int rfab_fw_usbInfo(int port, int sendLen, char[] sendBuf, int[] recvlen, char[] recvBuf) {
        return 0;
    }

    int rfab_fw_usbInfo(int port, int sendLen, byte[] sendBuf, int[] recvLen, byte[] recvBuf) {
        return 0;
    }

    int rfab_fw_tcpipInfo(int port, int sendLen, byte[] sendBuf, int[] recvLen, byte[] recvBuf) {
        return 0;
    }

    /**
     * Returns 0 when the reply matches the challenge, ERR_SHAKE_AUTHEN on any byte mismatch,
     * ERR_NO_USERDATA when the reply carries no data, or the transfer error; each result is
     * narrowed to short.
     */
    public int dev_authen(int port) {
        int[] recvLen = new int[2];
        byte[] pReceiveBuf = new byte[255];
        int[] TEA_KEY = new int[]{0, 0, 0, 0};
        int[] randdata = new int[4];
        Random generator = new Random();
        PROTOCOL_CMM ro_Cmd = new PROTOCOL_CMM();
        ro_Cmd.CMD = RFAB_DEVVERIFY;
        ro_Cmd.DATALEN = 4;
        ro_Cmd.pData = new byte[ro_Cmd.DATALEN];
        // Only randdata[0] and randdata[1] are drawn, and only their low 16 bits are sent.
        for (int i = 0; i < 2; i++) {
            randdata[i] = generator.nextInt();
        }
        // The challenge goes out high byte first, so randdata[0] = 0x1234ABCD sends 0xAB and then
        // 0xCD.
        ro_Cmd.pData[0] = (byte) ((randdata[0] >> 8) & 0xff);
        ro_Cmd.pData[1] = (byte) (randdata[0] & 0xff);
        ro_Cmd.pData[2] = (byte) ((randdata[1] >> 8) & 0xff);
        ro_Cmd.pData[3] = (byte) (randdata[1] & 0xff);
        int nReturn = rfab_CommonTransfer(port, ro_Cmd, pReceiveBuf, recvLen);
        if (nReturn != 0) {
            return (short) nReturn;
        }
        if (recvLen[0] != 0) {
            // the device must answer with the TEA-encrypted challenge
            pl_javacall.fwcom_tea(TEA_KEY, ' ', randdata);
            // The expected reply is randdata as left by fwcom_tea, in the opposite byte order (low
            // byte first). All four comparisons run, and any one mismatch sets the error.
            if (((byte) (randdata[0] & 0xff)) != pReceiveBuf[0]) {
                nReturn = ErrorCode.ERR_SHAKE_AUTHEN;
            }
            if (((byte) ((randdata[0] >> 8) & 0xff)) != pReceiveBuf[1]) {
                nReturn = ErrorCode.ERR_SHAKE_AUTHEN;
            }
            if (((byte) (randdata[1] & 0xff)) != pReceiveBuf[2]) {
                nReturn = ErrorCode.ERR_SHAKE_AUTHEN;
            }
            if (((byte) ((randdata[1] >> 8) & 0xff)) != pReceiveBuf[3]) {
                nReturn = ErrorCode.ERR_SHAKE_AUTHEN;
            }
            return (short) nReturn;
        }
        nReturn = ErrorCode.ERR_NO_USERDATA;
        return (short) nReturn;
    }
}
