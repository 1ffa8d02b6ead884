/*
 * Gives one set of card-reader operations over two transports. When mCurPortType equals PT_SERIAL,
 * nearly every method passes its arguments unchanged to the matching native comproCall function.
 * Otherwise it builds a protocol.PROTOCOL_CMM frame (command code, payload length, payload) and
 * exchanges it through the shared mProtocol object. lc_init_ex sets mCurPortType and later calls
 * read it, so it must run first; until then the constructor's PT_SERIAL default sends everything
 * to the native library. On the protocol path most methods fill a fresh receive buffer through
 * rfab_CommonTransfer, return any nonzero status at once, and check the reply length before
 * copying into the caller's arrays. The ISO 15693 helpers frame their requests through
 * lc_15693_command, and lc_updateKey writes through lc_write.
 */
package Lib.LCReader.comPro;

import FWPubLib.pl_javacall;

import Lib.Error.ErrorCode;
import Lib.General.Convert;

import android.app.Activity;
import android.os.Handler;

import lc.comproCall;

// Serial ports go through the native library; USB and Bluetooth use the packet protocol.
// Commands without a protocol equivalent return ERR_NO_FUNC on non-serial ports.
public class Function_comPro
{
    /**
     * Port type codes compared against mCurPortType. Only PT_SERIAL is ever tested in this class,
     * so any other stored value, including PT_USB, PT_BLUETOOTH or an unexpected number, takes the
     * protocol path.
     */
    public static final char PT_SERIAL = 0x01;
    public static final char PT_USB = 0x02;
    public static final char PT_BLUETOOTH = 0x03;
    /**
     * Transport chosen by the most recent lc_init_ex call and read by almost every method to pick
     * native or protocol handling. lc_exit does not reset it, so after closing, calls still follow
     * the last chosen path.
     */
    private char mCurPortType;

    /**
     * One protocol object per instance, created in the constructor and reused for every non-serial
     * open, transfer and close, including across several lc_init_ex calls.
     */
    public protocol mProtocol;

    /**
     * Starts in serial mode. The Activity and Handler are only handed to the protocol object,
     * which is built here even if only serial ports are ever used.
     */
    public Function_comPro(Activity act, Handler handler)
    {
        mCurPortType = PT_SERIAL;
        mProtocol = new protocol(act, handler);
    }

    /**
     * Forwards the command timeout, byte timeout and retry count to the protocol object whatever
     * the port type. On a non-serial port lc_init_ex overwrites these with its own fixed values,
     * so call this after lc_init_ex for the values to stay in effect.
     */
    public void SetTransPara(int iCmdTimeoutValue, int iByteTimeoutValue, int iRetryNum)
    {
        mProtocol._setTransPara(iCmdTimeoutValue, iByteTimeoutValue, iRetryNum);
    }

    /**
     * Opens the port and returns the open status from whichever path was chosen. The port type is
     * stored before the open is attempted, so it changes even when the open fails.
     */
    public int lc_init_ex(int iComType, char[] cOpenStr, int iLen)
    {
        int rtn;
        // The int is cast to char, so for example iComType 1 selects the native path and 2 or 3
        // select the protocol path; only the value 1 means serial.
        mCurPortType = (char)iComType;

        if (mCurPortType == PT_SERIAL)
        {
            rtn = comproCall.lc_init_ex(iComType, cOpenStr, iLen);
        }
        else
        {
            rtn = mProtocol.protocol_open(iComType, cOpenStr, iLen);
            // Fixed transfer parameters are applied right after every non-serial open, even when
            // protocol_open returned an error, replacing anything set earlier through
            // SetTransPara.
            mProtocol._setTransPara(32, 0x471, 0xa112);
        }

        return rtn;
    }

    /**
     * Closes through the path chosen by the last lc_init_ex, so the handle must belong to that
     * same transport; the native and protocol handles are never mixed here.
     */
    public int lc_exit(int icomhandle)
    {
        if (mCurPortType == PT_SERIAL)
        {
            return comproCall.lc_exit(icomhandle);
        }
        else
        {
            return mProtocol.protocol_close(icomhandle);
        }
    }

    /**
     * Pure conversion through a new Convert instance; it never touches the port and behaves the
     * same for every port type.
     */
    public int asc_hex(char[] cSource, char[] cDstbuf,
            int iSourceLen)
    {
        return (new Convert().asc2hex(cSource, cDstbuf, iSourceLen));
    }

    /**
     * Reverse of asc_hex, also delegated to a new Convert instance and independent of the port
     * type.
     */
    public int hex_asc(char[] cSource, char[] cDstBuf,
            int iSourceLen)
    {
        return (new Convert().hex2asc(cSource, cDstBuf, iSourceLen));
    }

    /**
     * Protocol command 2 with an empty payload. A reply of at least 4 bytes is decoded from its
     * first four bytes by MultiByteToUL with order flag 0 into iMemSize[0] and gives 0; a shorter
     * reply gives ERR_NO_USERDATA and leaves iMemSize untouched. lc_readval passes order flag 1
     * for its 4-byte decode.
     */
    public int lc_getFlashUserMemSize(int icomhandle, int[] iMemSize) {
        int rtn;
        // Only index 0 of this two-slot array is read back, as the reply length reported by the
        // transfer.
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];
        // Holds the four reply bytes as chars, because MultiByteToUL takes a char array.
        char[] CdstBuf = new char[5];

        if (mCurPortType == PT_SERIAL) {
            return comproCall.lc_getFlashUserMemSize(icomhandle, iMemSize);
        }

        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();
        send.CMD = 2;
        send.DATALEN = 0;

        send.pData = new byte[send.DATALEN];
        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;

        if (iRcvlen[0] >= 4) {
            for (int i = 0; i < 4; i++)
                CdstBuf[i] = (char) cRcvBuf[i];
            pl_javacall.MultiByteToUL(CdstBuf, 4, 0, iMemSize);
            return 0;
        }

        return ErrorCode.ERR_NO_USERDATA;
    }

    /**
     * Protocol command 3 asks for iLen bytes starting at iNetAddr. Both values travel as single
     * bytes truncated to 8 bits. For example iLen 16 and iNetAddr 2 give the payload {0x10, 0x02}.
     */
    public int lc_srd_flash(int icomhandle,int iNetAddr,int iLen, byte[] cData) {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];

        // The native call receives iLen and cData directly, so the reply-length rule below applies
        // only to the protocol path.
        if (mCurPortType == PT_SERIAL) {
            return comproCall.lc_srd_flash(icomhandle,iNetAddr,iLen,cData);
        }
        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();

        send.CMD = 3;
        send.DATALEN = 2;
        send.pData = new byte[send.DATALEN];
        send.pData[0] = (byte)iLen;
        send.pData[1] = (byte)iNetAddr;
        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf,
                iRcvlen);
        // A nonzero transfer status is returned unchanged and cData is not touched.
        if (rtn != 0)
            return rtn;

        // The reply must be exactly iLen bytes; any other length returns ERR_NO_USERDATA and
        // leaves cData unchanged. cData must hold iLen bytes.
        if(iRcvlen[0] == iLen)
        {
            for(int i=0;i<iLen;i++)
                cData[i] = cRcvBuf[i];
            return 0;
        }
        else
        {
            return ErrorCode.ERR_NO_USERDATA;
        }
    }

    /**
     * Protocol command 0 with an empty payload. The reply bytes are copied into cData as chars and
     * followed by a '\0' terminator, so cData needs one more slot than the reply length.
     */
    public int lc_getver(int icomhandle,char[] cData) {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];

        if (mCurPortType == PT_SERIAL) {
            return comproCall.lc_getver(icomhandle,cData);
        }
        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();
        send.CMD = 0;
        send.DATALEN = 0;
        send.pData = new byte[send.DATALEN];
        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf,
                iRcvlen);
        if (rtn != 0)
            return rtn;

        // The >= test keeps room for the terminator. For a 10-byte reply cData must have at least
        // 11 elements, otherwise ERR_NO_USERDATA is returned and cData is left as it was.
        if (iRcvlen[0] > cRcvBuf.length || iRcvlen[0] >= cData.length)
            return ErrorCode.ERR_NO_USERDATA;

        int i;
        for (i = 0; i < iRcvlen[0]; i++) {
            cData[i] = (char) cRcvBuf[i];
        }
        // After the loop i equals the reply length, so the terminator lands right after the last
        // copied char; an empty reply gives just '\0' in cData[0].
        cData[i] = '\0';

        return 0;
    }

    public int lc_devReboot(int icomhandle) {
        if (mCurPortType == PT_SERIAL) {
            return comproCall.lc_devReboot(icomhandle);
        } else {
            return ErrorCode.ERR_NO_FUNC;
        }
    }

    /**
     * Protocol command 4. The payload is a length byte, an address byte, then the iLen bytes of
     * cWritebuf, so DATALEN is 2 + iLen; for iLen 4 that is 6 bytes. cWritebuf must hold at least
     * iLen bytes.
     */
    public int lc_swr_flash(int icomhandle, int iNetAddr, int iLen,
            byte[] cWritebuf) {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];
        if (mCurPortType == PT_SERIAL) {
            return comproCall.lc_swr_flash(icomhandle, iNetAddr, iLen, cWritebuf);
        }
        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();

        send.CMD = 4;
        send.DATALEN = 2 + iLen;
        send.pData = new byte[send.DATALEN];
        send.pData[0] = (byte) (iLen);
        send.pData[1] = (byte) iNetAddr;

        for (int i = 0; i < iLen; i++)
            send.pData[i + 2] = cWritebuf[i];

        // The reply content is never examined; success means only that the transfer itself
        // returned 0.
        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;

        return 0;
    }

    public int lc_setAddress(int icomhandle, int iAdd) {
        if (mCurPortType == PT_SERIAL)
        {
            return comproCall.lc_setAddress(icomhandle, iAdd);
        } else {
            return ErrorCode.ERR_NO_FUNC;
        }
    }

    public int lc_getAddress(int icomhandle, int[] iAdd) {
        if (mCurPortType == PT_SERIAL)
        {
            return comproCall.lc_getAddress(icomhandle, iAdd);
        } else {
            return ErrorCode.ERR_NO_FUNC;
        }
    }

    public int lc_setBaudRate(int icomhandle, int iBaudRate) {
        if (mCurPortType == PT_SERIAL) {
            return comproCall.lc_setBaudRate(icomhandle, iBaudRate);
        } else {
            return ErrorCode.ERR_NO_FUNC;
        }
    }

    public int lc_SetDevPassword(int icomhandle,byte btype,byte[] password)
    {
        if (mCurPortType == PT_SERIAL) {
            return comproCall.lc_SetDevPassword(icomhandle,btype,password);
        } else {
            return ErrorCode.ERR_NO_FUNC;
        }
    }

    /**
     * Protocol command 0x1030 sends the first iSize bytes of readOnlyPara as the whole payload, so
     * iSize 0 sends an empty payload. Any reply data is discarded.
     */
    public int lc_setReadOnlyPara(int icomhandle, byte[] readOnlyPara, int iSize) {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];

        if (mCurPortType == PT_SERIAL) {
            return comproCall.lc_setReadOnlyPara(icomhandle, readOnlyPara, iSize);
        }
        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();

        send.CMD = 0x1030;
        send.DATALEN = iSize;
        send.pData = new byte[send.DATALEN];
        for (int i = 0; i < iSize; i++)
            send.pData[i] = readOnlyPara[i];

        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;

        return 0;
    }

    /**
     * Protocol command 0x1031 with an empty payload. The reply is copied into readOnlyPara, and
     * its length is stored in iSize[0].
     */
    public int lc_getReadOnlyPara(int icomhandle, byte[] readOnlyPara, int[] iSize) {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];

        if (mCurPortType == PT_SERIAL) {
            return comproCall.lc_getReadOnlyPara(icomhandle, readOnlyPara, iSize);
        }

        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();
        send.CMD = 0x1031;
        send.DATALEN = 0;
        send.pData = new byte[send.DATALEN];
        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;

        // The bounds check and the copy below use the low 8 bits of the reply length, so
        // readOnlyPara must hold that many bytes or ERR_NO_USERDATA is returned before anything is
        // written.
        if ((iRcvlen[0] & 0xff) > cRcvBuf.length || (iRcvlen[0] & 0xff) > readOnlyPara.length)
            return ErrorCode.ERR_NO_USERDATA;

        iSize[0] = iRcvlen[0];
        for (int i = 0; i < (iRcvlen[0] & 0xff); i++)
            readOnlyPara[i] = cRcvBuf[i];

        return 0;
    }

    /**
     * Protocol command 0x1032 sends the first bData bytes of pData. bData is a signed byte, so a
     * length of 0x80 or more is negative and the new byte[] call throws NegativeArraySizeException
     * before any transfer.
     */
    public int lc_setAppendData(int icomhandle, byte[] pData, byte bData) {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];

        if (mCurPortType == PT_SERIAL)
        {
            return comproCall.lc_setAppendData(icomhandle, pData, bData);
        }
        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();

        send.CMD = 0x1032;
        send.DATALEN = bData;
        send.pData = new byte[send.DATALEN];
        for (int i = 0; i < bData; i++)
            send.pData[i] = pData[i];

        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;

        return 0;
    }

    /**
     * Protocol command 0x1033 with an empty payload. The reply goes into pData and its length into
     * bData[0].
     */
    public int lc_getAppendData(int icomhandle, byte[] pData, byte[] bData) {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];

        if (mCurPortType == PT_SERIAL)
        {
            return comproCall.lc_getAppendData(icomhandle, pData, bData);
        }
        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();
        send.CMD = 0x1033;
        send.DATALEN = 0;
        send.pData = new byte[send.DATALEN];
        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;

        if (iRcvlen[0] > cRcvBuf.length || iRcvlen[0] > pData.length)
            return ErrorCode.ERR_NO_USERDATA;

        // Only the low 8 bits of the length fit. For example a 200-byte reply stores (byte)200,
        // which reads as -56 unless the caller masks it with 0xff.
        bData[0] = (byte) (iRcvlen[0] & 0xff);
        for (int i = 0; i < iRcvlen[0]; i++)
            pData[i] = cRcvBuf[i];

        return 0;
    }

    /**
     * Protocol command 243. The payload is bType followed by shTime, encoded into two bytes by
     * ULToMultiByte with order flag 1. The reply is ignored once the transfer succeeds.
     */
    public int lc_set_AutoReportDataType(int icomhandle, byte bType, short shTime) {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];
        char[] cdstBuf = new char[4];

        if (mCurPortType == PT_SERIAL) {
            return comproCall.lc_set_AutoReportDataType(icomhandle, bType, shTime);
        }

        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();
        send.CMD = 243;
        send.DATALEN = 3;
        send.pData = new byte[send.DATALEN];
        send.pData[0] = bType;
        // The short is widened to int for the conversion, and only the first two converted chars
        // are copied into the payload as bytes.
        pl_javacall.ULToMultiByte(shTime, cdstBuf, 2, 1);
        for (int i = 0; i < 2; i++)
            send.pData[i + 1] = (byte)cdstBuf[i];

        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;

        return 0;
    }

    /**
     * Protocol command 244 with an empty payload. Byte 0 of the reply is the type and bytes 1 and
     * 2 are the time, decoded with order flag 1 to match the encoding in
     * lc_set_AutoReportDataType.
     */
    public int lc_get_AutoReportDataType(int icomhandle, byte[] bType, short[] shTime) {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];
        char[] cdstBuf = new char[4];
        int[] iTime = new int[2];

        if (mCurPortType == PT_SERIAL) {
            return comproCall.lc_get_AutoReportDataType(icomhandle, bType, shTime);
        }
        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();
        send.CMD = 244;
        send.DATALEN = 0;
        send.pData = new byte[send.DATALEN];
        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;

        // No length is checked before this read. On an empty reply the fresh receive buffer still
        // holds zeros, so bType[0] becomes 0; masking with 0xff and casting back to byte leaves
        // the value unchanged.
        bType[0] = (byte) (cRcvBuf[0] & 0xff);
        // A reply shorter than 3 bytes still returns 0, but shTime keeps whatever the caller put
        // in it.
        if (iRcvlen[0] < 3)
            return 0;
        else {
            for (int i = 0; i < 2; ++i)
                cdstBuf[i] = (char) cRcvBuf[i + 1];
            pl_javacall.MultiByteToUL(cdstBuf, 2, 1, iTime);
            // Only the low 16 bits of the decoded value are kept; for example a decoded 0x0001F4
            // becomes 500.
            shTime[0] = (short) (iTime[0] & 0xffff);
            return 0;
        }
    }

    /**
     * Same frame layout as lc_setAppendData under protocol command 241: the first bData bytes of
     * pData form the whole payload, and the reply is discarded.
     */
    public int lc_set_identifyResponsePara(int icomhandle, byte[] pData, byte bData) {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];

        if (mCurPortType == PT_SERIAL)
        {
            return comproCall.lc_set_identifyResponsePara(icomhandle, pData, bData);
        }
        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();

        send.CMD = 241;
        send.DATALEN = bData;
        send.pData = new byte[send.DATALEN];
        for (int i = 0; i < bData; i++)
            send.pData[i] = pData[i];

        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;

        return 0;
    }

    /**
     * Same reply handling as lc_getAppendData under protocol command 242: pData must hold the
     * whole reply, and bData[0] receives the low 8 bits of its length.
     */
    public int lc_get_identifyResponsePara(int icomhandle, byte[] pData, byte[] bData) {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];

        if (mCurPortType == PT_SERIAL)
        {
            return comproCall.lc_get_identifyResponsePara(icomhandle, pData, bData);
        }
        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();
        send.CMD = 242;
        send.DATALEN = 0;
        send.pData = new byte[send.DATALEN];
        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;

        if (iRcvlen[0] > cRcvBuf.length || iRcvlen[0] > pData.length)
            return ErrorCode.ERR_NO_USERDATA;

        bData[0] = (byte) (iRcvlen[0] & 0xff);
        for (int i = 0; i < iRcvlen[0]; i++)
        {
            pData[i] = cRcvBuf[i];
        }

        return 0;
    }

    /**
     * Protocol command 0x1036 with the single mode byte as payload.
     */
    public int lc_setReaderMode(int icomhandle, byte mode) {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];

        if (mCurPortType == PT_SERIAL)
        {
            return comproCall.lc_setReaderMode(icomhandle, mode);
        }
        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();

        send.CMD = 0x1036;
        send.DATALEN = 1;
        send.pData = new byte[send.DATALEN];
        send.pData[0] = mode;
        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);

        // Unlike most methods here, the transfer status is returned directly rather than mapped to
        // 0. The short cast keeps codes from -32768 to 32767 unchanged.
        return (short) rtn;
    }

    /**
     * Protocol command 0x1037 with an empty payload. mode[0] takes the first reply byte without a
     * length check, so an empty reply yields 0 from the zero-filled buffer.
     */
    public int lc_getReaderMode(int icomhandle, byte[] mode) {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];

        if (mCurPortType == PT_SERIAL)
        {
            return comproCall.lc_getReaderMode(icomhandle, mode);
        }
        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();
        send.CMD = 0x1037;
        send.DATALEN = 0;
        send.pData = new byte[send.DATALEN];
        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;

        mode[0] = cRcvBuf[0];

        return 0;
    }

    /**
     * On the protocol path pData and bData go straight to rfab_usb_onceReceive, and its status is
     * returned unchanged with no length or bounds check here.
     */
    public int lc_getAutoReturnedData(int icomhandle, byte[] pData, int[] bData) {
        int rtn;

        if (mCurPortType == PT_SERIAL)
        {
            return comproCall.lc_getAutoReturnedData(icomhandle, pData, bData);
        }

        // Nothing is sent. This reads once through rfab_usb_onceReceive: one USB packet, or one
        // frame on Bluetooth.
        rtn = mProtocol.rfab_usb_onceReceive(icomhandle, pData, bData);

        return rtn;
    }

    /**
     * Protocol command 0xFF00. delaytime is encoded into two bytes by ULToMultiByte with order
     * flag 1, and the transfer status comes back through the same short cast as lc_setReaderMode.
     */
    public int lc_beep(int icomhandle, int delaytime) {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];
        char[] cdstBuf = new char[4];

        if (mCurPortType == PT_SERIAL) {
            return comproCall.lc_beep(icomhandle, delaytime);
        }

        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();

        send.CMD = 0xFF00;
        send.DATALEN = 2;
        send.pData = new byte[send.DATALEN];
        pl_javacall.ULToMultiByte(delaytime, cdstBuf, 2, 1);
        for (int i = 0; i < 2; i++)
            send.pData[i] = (byte) cdstBuf[i];
        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);

        return (short) rtn;
    }

    /**
     * Serial only; on other port types this returns ERR_NO_FUNC without any I/O.
     */
    public int lc_led(int icomhandle, int time, int multi)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_led(icomhandle, time, multi);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_setANT(int icomhandle, byte setstate)
    {
        if(mCurPortType == PT_SERIAL)
        {
            return comproCall.lc_setANT(icomhandle,setstate);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    /**
     * Protocol command 0x102E. delaytime is encoded into two bytes with order flag 0, whereas
     * lc_beep passes order flag 1 for its two-byte time, so the two time fields are not built the
     * same way.
     */
    public int lc_rfReset(int icomhandle, int delaytime) {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];
        char[] cdstBuf = new char[8];

        if (mCurPortType == PT_SERIAL) {
            return comproCall.lc_rfReset(icomhandle, delaytime);
        }
        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();

        send.CMD = 0x102E;
        send.DATALEN = 2;
        send.pData = new byte[send.DATALEN];
        pl_javacall.ULToMultiByte(delaytime, cdstBuf, 2, 0);
        for (int i = 0; i < 2; i++)
        {
            send.pData[i] = (byte) cdstBuf[i];
        }
        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;

        return 0;
    }

    /**
     * Protocol command 0x1000 with one request byte: bMode 0 sends 0x26 and any other value sends
     * 0x52. A reply of at least 6 bytes is split into a 2-byte serial, a state byte, and the
     * remaining bytes as card data.
     */
    public int lc_card(int icomhandle, byte bMode, byte[] pData, byte[] bDataLen, int[] iSerial, byte[] bState)
    {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];

        if (mCurPortType == PT_SERIAL)
        {
            return comproCall.lc_card(icomhandle, bMode, pData, bDataLen, iSerial, bState);
        }
        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();

        send.CMD = 0x1000;
        send.DATALEN = 1;
        send.pData = new byte[send.DATALEN];
        if (bMode == 0)
            send.pData[0] = 0x26;
        else
            send.pData[0] = 0x52;

        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;
        // Replies shorter than 6 bytes return ERR_NO_USERDATA before any output is written.
        if (iRcvlen[0] < 6)
            return ErrorCode.ERR_NO_USERDATA;
        iSerial[0] = 0;
        // Builds iSerial from bytes 0 and 1 with byte 1 as the high byte. For example a reply
        // starting 0x44 0x00 gives iSerial 0x0044.
        for (int i = 0; i < 2; i++)
        {
            iSerial[0] += (cRcvBuf[1 - i] & 0xff) << ((1 - i) * 8);
        }
        // iSerial and bState are already written at this point, so they keep their new values even
        // if the next check returns ERR_NO_USERDATA.
        bState[0] = cRcvBuf[2];
        if (iRcvlen[0] > cRcvBuf.length || iRcvlen[0] - 3 > pData.length)
            return ErrorCode.ERR_NO_USERDATA;
        // The card data count is the reply length minus the three header bytes; for example a
        // 10-byte reply gives 7 data bytes taken from offset 3.
        bDataLen[0] = (byte) (iRcvlen[0] - 3);
        for (int i = 0; i < bDataLen[0]; i++)
            pData[i] = cRcvBuf[i + 3];
        return 0;
    }

    /**
     * Protocol command 0x1001 with an 8-byte payload: key type, block number, then the first 6
     * bytes of pKey. pKey must have at least 6 elements. The reply is ignored.
     */
    public int lc_authentication(int icomhandle, byte bKeyType, byte bBlockNo, byte[] pKey) {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];

        if (mCurPortType == PT_SERIAL)
        {
            return comproCall.lc_authentication(icomhandle, bKeyType, bBlockNo, pKey);
        }
        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();

        send.CMD = 0x1001;
        send.DATALEN = 8;
        send.pData = new byte[send.DATALEN];

        send.pData[0] = bKeyType;
        send.pData[1] = bBlockNo;
        for (int i = 0; i < 6; i++)
            send.pData[i + 2] = pKey[i];

        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;
        return 0;
    }

    /**
     * Protocol command 0x1002 reads one block. The reply must be exactly 16 bytes, which are
     * copied to pData; pData must hold 16, and any other length returns ERR_NO_USERDATA.
     */
    public int lc_read(int icomhandle, byte bBlockNo, byte[] pData) {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];
        if (mCurPortType == PT_SERIAL)
        {
            return comproCall.lc_read(icomhandle, bBlockNo, pData);
        }
        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();
        send.CMD = 0x1002;
        send.DATALEN = 1;
        send.pData = new byte[send.DATALEN];

        send.pData[0] = bBlockNo;
        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;

        if (iRcvlen[0] != 16)
            return ErrorCode.ERR_NO_USERDATA;

        for (int i = 0; i < 16; i++)
            pData[i] = cRcvBuf[i];

        return 0;
    }

    /**
     * Protocol command 0x1005 with a 9-byte payload: sector, block, the fixed byte 0x01 at index
     * 2, then 6 key bytes at indexes 3 to 8. The reply must be exactly 16 bytes, as in lc_read.
     */
    public int lc_read_convenient(int icomhandle, byte bSector, byte bBlock, byte[] pKey, byte[] pData) {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];
        if (mCurPortType == PT_SERIAL)
        {
            return comproCall.lc_read_convenient(icomhandle, bSector, bBlock, pKey, pData);
        }
        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();
        send.CMD = 0x1005;
        send.DATALEN = 9;
        send.pData = new byte[send.DATALEN];
        send.pData[0] = bSector;
        send.pData[1] = bBlock;
        send.pData[2] = 0x01;
        for (int i = 0; i < 6; i++)
            send.pData[i + 3] = pKey[i];
        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;

        if (iRcvlen[0] != 16)
            return ErrorCode.ERR_NO_USERDATA;

        for (int i = 0; i < 16; i++)
            pData[i] = cRcvBuf[i];

        return 0;
    }

    /**
     * Protocol command 0x1003 with a 17-byte payload: the block number, then the first 16 bytes of
     * pData. The reply is ignored.
     */
    public int lc_write(int icomhandle, byte bBlockNo, byte[] pData) {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];
        if (mCurPortType == PT_SERIAL)
        {
            return comproCall.lc_write(icomhandle, bBlockNo, pData);
        }
        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();
        send.CMD = 0x1003;
        send.DATALEN = 17;
        send.pData = new byte[send.DATALEN];

        send.pData[0] = bBlockNo;
        for (int i = 0; i < 16; i++)
            send.pData[i + 1] = pData[i];
        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;
        return 0;
    }

    /**
     * Protocol command 0x1006 with a 25-byte payload: sector, block, key at indexes 2 to 7, data
     * at indexes 8 to 23, and the fixed 0x01 last at index 24. In lc_read_convenient that byte
     * sits before the key instead.
     */
    public int lc_write_convenient(int icomhandle, byte bSector, byte bBlock, byte[] pKey, byte[] pData) {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];
        if (mCurPortType == PT_SERIAL)
        {
            return comproCall.lc_write_convenient(icomhandle, bSector, bBlock, pKey, pData);
        }
        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();
        send.CMD = 0x1006;
        send.DATALEN = 25;
        send.pData = new byte[send.DATALEN];

        send.pData[0] = bSector;
        send.pData[1] = bBlock;
        for (int i = 0; i < 6; i++)
            send.pData[i + 2] = pKey[i];
        for (int i = 0; i < 16; i++)
            send.pData[i + 8] = pData[i];
        send.pData[24] = 0x01;
        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;

        return 0;
    }

    /**
     * Protocol command 0x1007. The payload is the block byte followed by iValue as four bytes from
     * ULToMultiByte with order flag 1; lc_readval decodes with the same flag, so a written value
     * reads back unchanged.
     */
    public int lc_initval(int icomhandle, byte bBlock, int iValue) {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];
        char[] cdstBuf = new char[8];

        if (mCurPortType == PT_SERIAL) {
            return comproCall.lc_initval(icomhandle, bBlock, iValue);
        }

        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();
        send.CMD = 0x1007;
        send.DATALEN = 5;
        send.pData = new byte[send.DATALEN];

        send.pData[0] = bBlock;
        pl_javacall.ULToMultiByte(iValue, cdstBuf, 4, 1);
        for (int i = 0; i < 4; i++)
            send.pData[i + 1] = (byte) cdstBuf[i];
        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;

        return 0;
    }

    /**
     * Same 5-byte layout as lc_initval under protocol command 0x1008; only the transfer status is
     * reported.
     */
    public int lc_increment(int icomhandle, byte bBlock, int iValue) {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];
        char[] cdstBuf = new char[8];
        if (mCurPortType == PT_SERIAL) {
            return comproCall.lc_increment(icomhandle, bBlock, iValue);
        }
        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();
        send.CMD = 0x1008;
        send.DATALEN = 5;
        send.pData = new byte[send.DATALEN];

        send.pData[0] = bBlock;
        pl_javacall.ULToMultiByte(iValue, cdstBuf, 4, 1);

        for (int i = 0; i < 4; i++)
            send.pData[i + 1] = (byte) cdstBuf[i];
        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;

        return 0;
    }

    /**
     * Same 5-byte layout as lc_initval under protocol command 0x1009.
     */
    public int lc_decrement(int icomhandle, byte bBlock, int iValue) {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];
        char[] cdstBuf = new char[8];
        if (mCurPortType == PT_SERIAL) {
            return comproCall.lc_decrement(icomhandle, bBlock, iValue);
        }

        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();
        send.CMD = 0x1009;
        send.DATALEN = 5;
        send.pData = new byte[send.DATALEN];

        send.pData[0] = bBlock;
        pl_javacall.ULToMultiByte(iValue, cdstBuf, 4, 1);
        for (int i = 0; i < 4; i++)
            send.pData[i + 1] = (byte) cdstBuf[i];
        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;
        return 0;
    }

    /**
     * Protocol command 0x100A with the block byte. The reply must be exactly 4 bytes, which
     * MultiByteToUL decodes with order flag 1 into iValue[0]; any other length returns
     * ERR_NO_USERDATA.
     */
    public int lc_readval(int icomhandle, byte bBlock, int[] iValue) {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];
        char[] cdstBuf = new char[8];
        if (mCurPortType == PT_SERIAL)
        {
            return comproCall.lc_readval(icomhandle, bBlock, iValue);
        }
        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();
        send.CMD = 0x100A;
        send.DATALEN = 1;
        send.pData = new byte[send.DATALEN];

        send.pData[0] = bBlock;
        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;

        if (iRcvlen[0] != 4)
            return ErrorCode.ERR_NO_USERDATA;

        for (int i = 0; i < 4; i++)
            cdstBuf[i] = (char) cRcvBuf[i];
        pl_javacall.MultiByteToUL(cdstBuf, 4, 1, iValue);
        return 0;
    }

    /**
     * Builds a 16-byte trailer from key A, four access bytes and key B, and writes it with
     * lc_write to the block computed from bRegion. Regions 40 and above return ERR_PARA before
     * anything is sent.
     */
    public int lc_updateKey(int icomhandle,byte bRegion,byte[] key_a,byte[] bit,byte[] key_b)
    {
        if (mCurPortType == PT_SERIAL)
        {
            return comproCall.lc_updateKey(icomhandle, bRegion, key_a, bit, key_b);
        }
        int iCheck;
        int rtn;
        // Has 17 slots, but lc_write copies only the first 16 into its frame.
        byte[] bTmp = new byte[17];

        // Sector trailer: key A, access bits, key B
        for (int i = 0; i < 6; i++)
        {
            // Key A fills bytes 0 to 5 and key B fills bytes 10 to 15 in the same pass, so each
            // key array needs 6 bytes.
            bTmp[i] = key_a[i];
            bTmp[i + 10] = key_b[i];
        }

        // The four access bytes go between the keys, at bytes 6 to 9.
        for (int i = 0; i < 4; i++)
            bTmp[i + 6] = bit[i];

        // Trailer block number of the sector
        if (bRegion < 32)
            iCheck = bRegion * 4 + 3;
        else if (bRegion < 40)
            iCheck = 128 + (bRegion - 31) * 16 - 1;
        else
            return ErrorCode.ERR_PARA;
        // Worked block numbers from the rule above: region 0 gives 3, region 31 gives 127, region
        // 32 gives 128 + 16 - 1 = 143, and region 39 gives 128 + 8 * 16 - 1 = 255. 255 is sent as
        // the byte 0xFF. Because the block goes through lc_write, the current port type decides
        // the path again there.
        rtn = lc_write(icomhandle, (byte)iCheck, bTmp);
        return rtn;
    }

    /**
     * Protocol command 0x1010 with a single address byte; the whole reply is copied into pOut.
     */
    public int lc_read_NTag(int icomhandle, byte bAdd, byte[] pOut) {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];

        if (mCurPortType == PT_SERIAL) {
            return comproCall.lc_read_NTag(icomhandle, bAdd, pOut);
        }

        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();
        send.CMD = 0x1010;
        send.DATALEN = 1;
        send.pData = new byte[send.DATALEN];

        send.pData[0] = bAdd;
        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;

        // pOut must hold the whole reply, or ERR_NO_USERDATA is returned before anything is copied.
        if (iRcvlen[0] > cRcvBuf.length || iRcvlen[0] > pOut.length)
            return ErrorCode.ERR_NO_USERDATA;

        for (int i = 0; i < iRcvlen[0]; i++) {
            pOut[i] = cRcvBuf[i];
        }
        return 0;
    }

    /**
     * Protocol command 0x1011 with a 5-byte payload: the address, then the first 4 bytes of pIn.
     * The reply is ignored.
     */
    public int lc_write_NTag(int icomhandle, byte bAdd, byte[] pIn) {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];
        if (mCurPortType == PT_SERIAL) {
            return comproCall.lc_write_NTag(icomhandle, bAdd, pIn);
        }
        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();
        send.CMD = 0x1011;
        send.DATALEN = 5;
        send.pData = new byte[send.DATALEN];

        send.pData[0] = bAdd;
        for (int i = 0; i < 4; i++)
            send.pData[i + 1] = pIn[i];
        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;
        return 0;
    }

    public int lc_tag_authenPwd(int icomhandle, byte[] bPwd)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_tag_authenPwd(icomhandle, bPwd);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_tag_setPwd(int icomhandle, byte btype, byte[] bPwd, byte EAS, byte ASK, byte bEPC, boolean bAll)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_tag_setPwd(icomhandle, btype, bPwd, EAS, ASK, bEPC, bAll);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    /**
     * Protocol command 0x101E with an empty payload. The reply bytes are widened to chars in p,
     * and the reply length goes into length[0].
     */
    public int lc_pro_reset(int icomhandle, char[] length, char[] p)
    {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];

        if (mCurPortType == PT_SERIAL)
        {
            return comproCall.lc_pro_reset(icomhandle, length, p);
        }
        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();
        send.CMD = 0x101E;
        send.DATALEN = 0;
        send.pData = new byte[send.DATALEN];
        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;

        // p must hold the whole reply, otherwise ERR_NO_USERDATA is returned and length and p are
        // left unchanged.
        if (iRcvlen[0] > cRcvBuf.length || iRcvlen[0] > p.length)
            return ErrorCode.ERR_NO_USERDATA;

        length[0] = (char)iRcvlen[0];
        for (int i = 0; i < iRcvlen[0]; i++)
        {
            p[i] = (char)cRcvBuf[i];
        }
        return 0;
    }

    /**
     * Protocol command 0x101F. It is the only non-15693 command here with a 1024-byte receive
     * buffer, so its replies may be longer than the 255 bytes the other methods allow.
     */
    public int lc_pro_commandlink(int icomhandle, short cmdLen, char[] cmd, char[] outLen, char[] pout, short level, short advanced)
    {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[1024];

        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_pro_commandlink(icomhandle, cmdLen, cmd, outLen, pout, level, advanced);
        }

        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();
        send.CMD = 0x101F;
        // Payload is level, advanced, then cmdLen bytes of cmd; each char keeps only its low 8
        // bits.
        send.DATALEN = cmdLen+2;
        // For example cmdLen 5 gives a 7-byte payload, and cmd must hold at least cmdLen chars.
        send.pData = new byte[send.DATALEN];

        send.pData[0] = (byte)level;
        send.pData[1] = (byte)advanced;
        for(int i=0;i<cmdLen;i++)
        send.pData[i+2]=(byte)cmd[i];
        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;

        // pout must hold the whole reply; outLen[0] gets its length as a char.
        if (iRcvlen[0] > cRcvBuf.length || iRcvlen[0] > pout.length)
            return ErrorCode.ERR_NO_USERDATA;

        outLen[0] = (char)iRcvlen[0];
        // outLen[0] equals the reply length, which is at most 1024, so it drives the same number
        // of copies as iRcvlen[0].
        for (int i = 0; i < outLen[0]; i++)
        {
            pout[i] = (char)cRcvBuf[i];
        }
        return 0;
    }

    /**
     * Serial only; every method from here through lc_NFC_ReadTag passes its arguments unchanged to
     * the native library and returns ERR_NO_FUNC on other port types.
     */
    public int lc_getPBOC_PAN(int icomhandle, byte option, char[] p1)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_getPBOC_PAN(icomhandle, option, p1);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_ultralt_C_authen(int icomhandle, byte[] p1)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_ultralt_C_authen(icomhandle, p1);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_ultralt_C_changePwd(int icomhandle,byte[] p1,byte[] p2)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_ultralt_C_changePwd(icomhandle, p1, p2);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_ultralt_C_setSafePage(int icomhandle, int page,boolean p)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_ultralt_C_setSafePage(icomhandle, page, p);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_ultralt_C_lockPage(int icomhandle, int page)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_ultralt_C_lockPage(icomhandle, page);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_authen_desfire(int icomhandle, byte keyNo, byte[] p, byte[] p2)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_authen_desfire(icomhandle, keyNo, p, p2);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_authen_desfire_aes(int icomhandle, byte keyNo, byte[] p, byte[] p2)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_authen_desfire_aes(icomhandle, keyNo, p, p2);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_getver_desfire(int icomhandle, byte[] p1, byte[] p2)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_getver_desfire(icomhandle, p1, p2);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_getAIDs_desfire(int icomhandle, byte[] p1, byte[] p2)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_getAIDs_desfire(icomhandle, p1, p2);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_selectApp_desfire(int icomhandle, byte[] p)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_selectApp_desfire(icomhandle, p);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_getKeySetting_desfire(int icomhandle, byte[] p1, byte[] p2)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_getKeySetting_desfire(icomhandle, p1, p2);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_getKeyver_desfire(int icomhandle, byte keyNo, byte[] p1)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_getKeyver_desfire(icomhandle, keyNo, p1);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_createApp_desfire(int icomhandle, byte[] p1, byte p2, byte p3)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_createApp_desfire(icomhandle, p1, p2, p3);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_delAID_desfire(int icomhandle, byte[] p1)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_delAID_desfire(icomhandle, p1);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_changeKeySetting_desfire(int icomhandle, byte p1, byte[] p2)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_changeKeySetting_desfire(icomhandle, p1, p2);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_changeKey_desfire(int icomhandle, byte[] p1, byte[] p2, byte p3, byte[] p4)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_changeKey_desfire(icomhandle, p1, p2, p3, p4);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_changeKey_desfire_aes(int icomhandle, byte[] p1, byte[] p2, byte p3, byte[] p4, byte version)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_changeKey_desfire_aes(icomhandle, p1, p2, p3, p4, version);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_getFileIDs_desfire(int icomhandle, byte[] p1, byte[] p2)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_getFileIDs_desfire(icomhandle, p1, p2);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_getFileProper(int icomhandle, byte p, byte[] p1, byte[] p2)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_getFileProper(icomhandle, p, p1, p2);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_changeFileSetting(int icomhandle, byte p, byte mode, byte[] p1, byte[] p2)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_changeFileSetting(icomhandle, p, mode, p1, p2);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_createDataFile_desfire(int icomhandle, byte p, byte mode, byte[] p1, byte[] p2)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_createDataFile_desfire(icomhandle, p, mode, p1, p2);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_createBackupDataFile_desfire(int icomhandle,byte p,byte mode,byte[] p1,byte[] p2)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_createBackupDataFile_desfire(icomhandle, p, mode, p1, p2);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_createValueFile_desfire(int icomhandle, byte p, byte mode, byte[] p1, byte[] p2, byte[] cValue, byte[] p3, byte isValue )
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_createValueFile_desfire(icomhandle, p, mode, p1, p2, cValue, p3, isValue);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_createCsyRecord_desfire(int icomhandle, byte p, byte mode, byte[] p1, byte[] p2, byte[] p3)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_createCsyRecord_desfire(icomhandle, p, mode, p1, p2, p3);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_delFile_desfire(int icomhandle, byte p)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_delFile_desfire(icomhandle, p);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_write_desfire(int icomhandle, byte p, int Type, int length, byte[] p1, byte[] p2)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_write_desfire(icomhandle, p, Type, length, p1, p2);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_read_desfire(int icomhandle, byte p, int Type, int length, byte[] p1, byte[] p2)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_read_desfire(icomhandle, p, Type, length, p1, p2);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_getvalue_desfire(int icomhandle, byte p, int[] revt, byte[] p1)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_getvalue_desfire(icomhandle, p, revt, p1);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_credit_desfire(int icomhandle, byte p, int value, byte[] p1)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_credit_desfire(icomhandle, p, value, p1);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_debit_desfire(int icomhandle, byte p, int value, byte[] p1)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_debit_desfire(icomhandle, p, value, p1);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_writeRecord_desfire(int icomhandle, byte p, int Type, int length, byte[] p1, byte[] p2)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_writeRecord_desfire(icomhandle, p, Type, length, p1, p2);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_readRecord_desfire(int icomhandle, byte p, int Type, int size, byte[] p1, int[] revtLen,int[] revtNum, byte[] p2)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_readRecord_desfire(icomhandle, p, Type, size, p1, revtLen, revtNum, p2);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_clearRecord_desfire(int icomhandle, byte p)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_clearRecord_desfire(icomhandle, p);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_commitTransfer_desfire(int icomhandle)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_commitTransfer_desfire(icomhandle);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_abortTransfer_desfire(int icomhandle)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_abortTransfer_desfire(icomhandle);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_formatPICC_desfire(int icomhandle)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_formatPICC_desfire(icomhandle);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_MFPlusL0_WritePerso(int icomhandle, byte[] p, short Type)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_MFPlusL0_WritePerso(icomhandle, p, Type);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_MFPlusL0_CommitPerso(int icomhandle)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_MFPlusL0_CommitPerso(icomhandle);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_MFPlusL1_AuthenKeyL1(int icomhandle, byte[] p)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_MFPlusL1_AuthenKeyL1(icomhandle, p);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_MFPlusL1_SwitchToL2(int icomhandle, byte[] p)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_MFPlusL1_SwitchToL2(icomhandle, p);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_MFPlusL1_SwitchToL3(int icomhandle, byte[] p)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_MFPlusL1_SwitchToL3(icomhandle, p);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_MFPlusL2_SwitchToL3(int icomhandle, byte[] p)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_MFPlusL2_SwitchToL3(icomhandle, p);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_MFPlusL3_AuthenL3Key(int icomhandle, byte[] p, short keyno)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_MFPlusL3_AuthenL3Key(icomhandle, p, keyno);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_MFPlusL3_AuthenSectorKey(int icomhandle, char type, int sect, byte[] p)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_MFPlusL3_AuthenSectorKey(icomhandle, type, sect, p);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_MFPlusL3_UpdateKey(int icomhandle, int key, byte[] p)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_MFPlusL3_UpdateKey(icomhandle, key, p);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_MFPlusL3_ReadWithPlain(int icomhandle, int address, byte length, byte[] p)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_MFPlusL3_ReadWithPlain(icomhandle, address, length, p);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_MFPlusL3_WriteWithPlain(int icomhandle, int address, byte length, byte[] p)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_MFPlusL3_WriteWithPlain(icomhandle, address, length, p);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_MFPlusL3_ReadWithEncrypt(int icomhandle, int address, byte len, byte[] p, byte key_index)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_MFPlusL3_ReadWithEncrypt(icomhandle, address, len, p, key_index);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_MFPlusL3_WriteWithEncrypt(int icomhandle,int address,byte len,byte[] p,byte key_index)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_MFPlusL3_WriteWithEncrypt(icomhandle, address, len, p, key_index);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_MFPlusL3_InitVal(int icomhandle, int address, long value)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_MFPlusL3_InitVal(icomhandle, address, value);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_MFPlusL3_ReadVal(int icomhandle, int address, long[] p)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_MFPlusL3_ReadVal(icomhandle, address, p);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_MFPlusL3_Increment(int icomhandle, int address, long value)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_MFPlusL3_Increment(icomhandle, address, value);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_MFPlusL3_Decrement(int icomhandle, int address, long value)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_MFPlusL3_Decrement(icomhandle, address, value);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_findTypeB(int icomhandle, byte[] p1, byte[] p2)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_findTypeB(icomhandle, p1, p2);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_typeB_command(int icomhandle,int cmdlen, byte[] cmd, byte[] outlen, byte[] out)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_typeB_command(icomhandle, cmdlen, cmd, outlen, out);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_NFC_FormatCard_WithURI(int icomhandle, int capacity, int rfInterface, char[] CC, char[] MfAkey, boolean MfBkey)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_NFC_FormatCard_WithURI(icomhandle, capacity, rfInterface, CC, MfAkey, MfBkey);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_NFC_FormatCard_WithText(int icomhandle, int capacity, char[] languageCode, char[] Text, int encoding, char[] CC, boolean MfAkey)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_NFC_FormatCard_WithText(icomhandle, capacity, languageCode, Text, encoding, CC, MfAkey);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_NFC_FormatCard_WithSmartPoster(int icomhandle, int capacity, char[] languageCode, char[] Text, int encoding, int UriCapacity, char[] URI, char[] CC, boolean MfAkey)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_NFC_FormatCard_WithSmartPoster(icomhandle, capacity, languageCode, Text, encoding, UriCapacity, URI, CC, MfAkey);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_NFC_FormatCard_WithContact(int icomhandle, int capacity, char[] commaName, char[] familyName, char[] middleName, char[] prefix, char[] suffix, char[] carrierPrn, char[] email, char[] formatedName, char[] note, char[] nickname, char[] photoURI, char[] postalAddress, char[] title, int encoding, char[] CC, boolean MfAkey)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_NFC_FormatCard_WithContact(icomhandle, capacity, commaName, familyName, middleName, prefix, suffix, carrierPrn, email, formatedName, note, nickname, photoURI, postalAddress, title, encoding, CC, MfAkey);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_NFC_ReadTag(int icomhandle, int max_len, int min_number, char[] p, int[] length, char[] encoding)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_NFC_ReadTag(icomhandle, max_len, min_number, p, length, encoding);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    /**
     * Protocol command 0x1060 with the AFI byte as the whole payload.
     */
    public int lc_find15693(int icomhandle,byte Afi,byte[] pout,byte[] outLen)
    {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];

        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_find15693(icomhandle, Afi, pout, outLen);
        }
        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();

        send.CMD = 0x1060;
        send.DATALEN = 1;
        send.pData = new byte[send.DATALEN];

        send.pData[0] = Afi;

        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;

        // pout receives the raw reply, and outLen[0] the low 8 bits of its length.
        if (iRcvlen[0] > cRcvBuf.length || iRcvlen[0] > pout.length)
            return ErrorCode.ERR_NO_USERDATA;

        // outLen is a byte, so a reply longer than 127 bytes shows up as a negative length unless
        // masked.
        outLen[0] = (byte)iRcvlen[0];
        for (int i = 0; i < iRcvlen[0]; i++)
        {
            pout[i] = (byte)cRcvBuf[i];
        }

        return 0;
    }

    /**
     * Shared framing for the ISO 15693 helpers below. The mode byte is the selector each helper
     * sets, and cmd carries its command bytes. For example cmdLen 1 gives a 10-byte payload. On a
     * serial port the call goes to the native function instead, so the helpers follow the port
     * type through this method.
     */
    public int lc_15693_command(int icomhandle, byte mode, byte[] uid, int cmdLen, byte[] cmd,int[] rLen, byte[] pout)
    {
        int rtn;
        int[] iRcvlen = new int[2];
        // A 1024-byte receive buffer, so the real limit on a reply is usually the caller's pout
        // length.
        byte[] cRcvBuf = new byte[1024];
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_15693_command(icomhandle, mode, uid, cmdLen, cmd, rLen, pout);
        }
        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();

        send.CMD = 0x1061;
        // Payload is mode, the 8-byte uid, then cmdLen command bytes, so uid needs at least
        // 8 bytes and cmd at least cmdLen.
        send.DATALEN = 9+cmdLen;
        send.pData = new byte[send.DATALEN];

        send.pData[0] = mode;
        for (int i = 0; i < 8; i++)
            send.pData[i + 1] = uid[i];
        for (int i = 0; i < cmdLen; i++)
            send.pData[i + 9] = cmd[i];

        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;

        // Both the receive buffer and pout bound the reply. Helpers that pass a 16-byte pOut get
        // ERR_NO_USERDATA for any longer reply.
        if (iRcvlen[0] > cRcvBuf.length || iRcvlen[0] > pout.length)
            return ErrorCode.ERR_NO_USERDATA;

        // rLen[0] gets the full int length, while the helpers that report a length copy it into a
        // byte.
        rLen[0] =iRcvlen[0];
        for (int i = 0; i < iRcvlen[0]; i++)
        {
            pout[i] = (byte)cRcvBuf[i];
        }

        return 0;
    }

    /**
     * Protocol command 0x1062. It is like lc_15693_command but adds ICCode at index 1, which moves
     * the uid to indexes 2 to 9 and the command bytes to index 10 on, so DATALEN is 10 + cmdLen.
     */
    public int lc_15693_command_custom(int icomhandle, byte mode , byte ICCode, byte[] uid, int cmdLen, byte[] cmd, int[] rLen, byte[] pout)
    {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[1024];
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_15693_command_custom(icomhandle, mode, ICCode, uid, cmdLen, cmd, rLen, pout);
        }
        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();

        send.CMD = 0x1062;
        send.DATALEN = 10+cmdLen;
        send.pData = new byte[send.DATALEN];

        send.pData[0] = mode;
        send.pData[1] = ICCode;
        for (int i = 0; i < 8; i++)
            send.pData[i + 2] = uid[i];
        for (int i = 0; i < cmdLen; i++)
            send.pData[i + 10] = cmd[i];

        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;

        if (iRcvlen[0] > cRcvBuf.length || iRcvlen[0] > pout.length)
            return ErrorCode.ERR_NO_USERDATA;

        rLen[0] =iRcvlen[0];
        for (int i = 0; i < iRcvlen[0]; i++)
        {
            pout[i] = (byte)cRcvBuf[i];
        }

        return 0;
    }

    /**
     * On the protocol path this sends mode 0x02 through lc_15693_command with no command bytes;
     * the cmd array is passed but cmdLen 0 means none of it is copied.
     */
    public int lc_15693_stay_quiet(int icomhandle, byte[] p)
    {
        int rtn;
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_15693_stay_quiet(icomhandle, p);
        }
        // Cast needed to store the int literal in a byte; the value stays 0x02.
        byte bFlag = (byte)(0x02);
        byte[] cmd = new byte[3];
        int[] rLen = new int[2];
        byte[] pOut = new byte[16];
        rtn = lc_15693_command(icomhandle, bFlag, p, 0, cmd, rLen, pOut);
        return rtn;
    }

    /**
     * Mode 0x25 with no command bytes; p supplies the 8-byte uid.
     */
    public int lc_15693_select_uid(int icomhandle, byte[] p)
    {
        int rtn;
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_15693_select_uid(icomhandle, p);
        }
        byte bFlag = 0x25;
        byte[] cmd = new byte[3];
        int[] rLen = new int[2];
        byte[] pOut = new byte[16];
        rtn = lc_15693_command(icomhandle, bFlag, p, 0, cmd, rLen, pOut);
        return rtn;
    }

    /**
     * Mode 0x26 with no command bytes, framed like lc_15693_select_uid.
     */
    public int lc_15693_reset_to_ready(int icomhandle, byte[] p)
    {
        int rtn;
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_15693_reset_to_ready(icomhandle, p);
        }
        byte bFlag = 0x26;
        byte[] cmd = new byte[3];
        int[] rLen = new int[2];
        byte[] pOut = new byte[16];
        rtn = lc_15693_command(icomhandle, bFlag, p, 0, cmd, rLen, pOut);
        return rtn;
    }

    public int lc_15693_readBlock(int icomhandle, byte[] p, byte idx, byte BlockNo, byte[] pLen, byte[] pOut)
    {
        if (mCurPortType == PT_SERIAL)
        {
            return comproCall.lc_15693_readBlock(icomhandle, p, idx, BlockNo, pLen, pOut);
        }

        int rtn;
        byte bFlag;
        int len;
        byte[] cmd = new byte[3];
        int[] rLen = new int[2];

        // Only 1..6 blocks are accepted; anything else returns ERR_PARA before a frame is built.
        if(BlockNo <= 0 || BlockNo > 6)
            return ErrorCode.ERR_PARA;

        // Single block read, or multiple block read with a block count
        bFlag = 0x20;
        len = 1;
        if(BlockNo > 1)
        {
            // For example BlockNo 3 with idx 5 sends mode 0x23 and cmd {5, 3}, while BlockNo 1
            // with idx 5 sends mode 0x20 and cmd {5}.
            bFlag = 0x23;
            len = 2;
        }

        cmd[0] = idx;
        if(BlockNo > 1)
            cmd[1] = BlockNo;

        // pOut receives the raw reply; if pOut is shorter than the reply, lc_15693_command returns
        // ERR_NO_USERDATA.
        rtn = lc_15693_command(icomhandle, bFlag, p, len, cmd, rLen, pOut);

        if(rtn != 0)
            return rtn;

        // Only the low 8 bits of the reply length are reported in pLen[0]; the reply bytes
        // themselves are already in pOut.
        pLen[0] = (byte)rLen[0];

        return rtn;
    }

    public int lc_15693_writeBlock(int icomhandle, byte[] p, byte idx, byte BlockNo, byte pLen, byte[] pIn)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_15693_writeBlock(icomhandle, p, idx, BlockNo, pLen, pIn);
        }

        int rtn;
        byte bFlag;
        int m;
        // Block number, block count and up to six 4-byte blocks
        byte[] cmd = new byte[2 + 6 * 4];
        int[] rLen = new int[2];
        byte[] pOut = new byte[16];
        byte[] bUID = new byte[16];

        // pLen must be exactly four bytes per block, and at most 6 blocks fit in cmd; otherwise
        // ERR_PARA is returned and nothing is sent.
        if(BlockNo > 6 || pLen != BlockNo*4)
            return ErrorCode.ERR_PARA;

        // 0x21 writes one block and 0x24 several; the frame differs in whether a count byte
        // follows idx.
        bFlag = 0x21;
        if(BlockNo > 1)
            bFlag = 0x24;

        // Copies the first 8 bytes of p, so p must hold at least 8. Masking with 0xff and casting
        // back to byte leaves each value unchanged.
        for(m = 0;m < 8;m++)
            bUID[m] = (byte)(p[m]&0xff);

        cmd[0] = idx;

        // For example BlockNo 1 with pLen 4 gives cmd {idx, d0..d3} and cmdLen 5. BlockNo 2 with
        // pLen 8 gives cmd {idx, 2, d0..d7} and cmdLen 10. BlockNo 0 with pLen 0 passes the
        // earlier check and takes the multi-block branch with cmd {idx, 0}.
        if(BlockNo == 1)
        {
            for(m = 0;m < pLen;m++)
                cmd[1+m] = pIn[m];
        }
        else
        {
            cmd[1] = BlockNo;
            for(m = 0;m < pLen;m++)
                cmd[2+m] = pIn[m];
        }

        if(BlockNo == 1)
            rtn = lc_15693_command(icomhandle, bFlag, bUID, pLen+1, cmd, rLen, pOut);
        else
            rtn = lc_15693_command(icomhandle, bFlag, bUID, pLen+2, cmd, rLen, pOut);

        return rtn;
    }

    /**
     * Mode 0x22 with one command byte, the block index.
     */
    public int lc_15693_lock_block(int icomhandle, byte[] p, byte idx)
    {
        if(mCurPortType==PT_SERIAL)
            return comproCall.lc_15693_lock_block(icomhandle, p, idx);

        int rtn;
        byte bFlag;
        byte[] cmd = new byte[3];
        int[] rLen = new int[2];
        byte[] pOut = new byte[16];

        bFlag = 0x22;
        cmd[0] = idx;

        rtn = lc_15693_command(icomhandle, bFlag, p, 1, cmd, rLen, pOut);

        return rtn;
    }

    /**
     * Mode 0x27 with one command byte; the BlockNo argument is sent as that byte as it stands.
     */
    public int lc_15693_write_afi(int icomhandle, byte[] p, byte BlockNo)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_15693_write_afi(icomhandle, p, BlockNo);
        }

        int rtn;
        byte bFlag;
        byte[] cmd = new byte[3];
        int[] rLen = new int[2];
        byte[] pOut = new byte[16];

        bFlag = 0x27;
        cmd[0] = BlockNo;

        rtn = lc_15693_command(icomhandle, bFlag, p, 1, cmd, rLen, pOut);

        return rtn;
    }

    /**
     * Mode 0x28 with no command bytes.
     */
    public int lc_15693_lock_afi(int icomhandle, byte[] p)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_15693_lock_afi(icomhandle, p);
        }

        int rtn;
        byte bFlag;
        byte[] cmd = new byte[3];
        int[] rLen = new int[2];
        byte[] pOut = new byte[16];

        bFlag = 0x28;

        rtn = lc_15693_command(icomhandle, bFlag, p, 0, cmd, rLen, pOut);

        return rtn;
    }

    /**
     * Mode 0x29 with one command byte, taken from BlockNo.
     */
    public int lc_15693_write_dsfid(int icomhandle, byte[] p, byte BlockNo)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_15693_write_dsfid(icomhandle, p, BlockNo);
        }

        int rtn;
        byte bFlag;
        byte[] cmd = new byte[3];
        int[] rLen = new int[2];
        byte[] pOut = new byte[16];

        bFlag = 0x29;
        cmd[0] = BlockNo;

        rtn = lc_15693_command(icomhandle, bFlag, p, 1, cmd, rLen, pOut);

        return rtn;
    }

    /**
     * Mode 0x2a with no command bytes.
     */
    public int lc_15693_lock_dsfid(int icomhandle, byte[] p)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_15693_lock_dsfid(icomhandle, p);
        }

        int rtn;
        byte bFlag;
        byte[] cmd = new byte[3];
        int[] rLen = new int[2];
        byte[] pOut = new byte[16];

        bFlag = 0x2a;
        rtn = lc_15693_command(icomhandle, bFlag, p, 0, cmd, rLen, pOut);

        return rtn;
    }

    /**
     * Mode 0x2b with no command bytes.
     */
    public int lc_15693_get_systemInfo(int icomhandle, byte[] p, byte[] Len, byte[] Out)
    {
        if(mCurPortType==PT_SERIAL)
            return comproCall.lc_15693_get_systemInfo(icomhandle, p, Len, Out);

        int rtn;
        byte bFlag;
        byte[] cmd = new byte[3];
        int[] rLen = new int[2];

        bFlag = 0x2b;
        // The system information reply goes straight into Out, so Out must hold the whole reply or
        // ERR_NO_USERDATA is returned.
        rtn = lc_15693_command(icomhandle, bFlag, p, 0, cmd, rLen, Out);
        if(rtn != 0)
            return rtn;
        // Len[0] holds only the low 8 bits of the reply length; it is written only on success.
        Len[0] = (byte)rLen[0];

        return rtn;
    }

    /**
     * Mode 0x2c with two command bytes: the first index and the count. The reply goes straight
     * into Out, and its length into Len[0] on success.
     */
    public int lc_15693_get_securityInfo(int icomhandle, byte[] p, byte idx, byte count, byte[] Len, byte[] Out)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_15693_get_securityInfo(icomhandle, p, idx, count, Len, Out);
        }

        int rtn;
        byte bFlag;
        byte[] cmd = new byte[3];
        int[] rLen = new int[2];

        bFlag = 0x2c;
        cmd[0] = idx;
        cmd[1] = count;

        rtn = lc_15693_command(icomhandle, bFlag, p, 2, cmd, rLen, Out);

        if(rtn != 0)
            return rtn;
        Len[0] = (byte)rLen[0];

        return rtn;
    }

    /**
     * Has no port-type check of its own. On a serial port lc_15693_command routes mode 0xb2 to the
     * native function, and on other ports it frames it; either way pOut receives the reply.
     */
    public int _compro_15693_getRandom(int icomhandle, byte[] p,byte[] pOut)
    {
        int rtn;
        byte bFlag;
        byte[] cmd = new byte[3];
        int[] rLen = new int[2];

        bFlag = (byte)(0xb2);
        rtn = lc_15693_command(icomhandle, bFlag, p, 0, cmd, rLen, pOut);

        return rtn;
    }

    /**
     * Fetches a random value from the tag with _compro_15693_getRandom, masks the 4-byte password
     * with it, and sends mode 0xb3 with the password type and the masked bytes, 5 command bytes in
     * all.
     */
    public int lc_15693set_password(int icomhandle, byte[] p, byte passwordType, byte[] pPassword)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_15693set_password(icomhandle, p, passwordType, pPassword);
        }

        int rtn;
        // The random-number reply lands in this 5-byte buffer, so lc_15693_command returns
        // ERR_NO_USERDATA for any reply longer than 5 bytes.
        byte[] Random = new byte[5];
        byte bFlag;
        int m;
        byte[] cmd = new byte[5];
        int[] rLen = new int[2];
        byte[] pOut = new byte[16];

        bFlag = (byte)(0xb3);
        // A failed random read returns its status before pPassword is modified or anything else is
        // sent.
        rtn = _compro_15693_getRandom(icomhandle, p, Random);
        if(rtn != 0)
            return rtn;

        // Mask the password with the tag's random number
        for(int i = 0;i < 4;i++)
        {
            // Bytes 0 and 2 are XORed with Random[0] and bytes 1 and 3 with Random[1]. For example
            // Random 0x12 0x34 and password 00 00 00 00 give 12 34 12 34. The caller's pPassword
            // array is overwritten with the masked bytes.
            if(i%2 == 0)
                pPassword[i] = (byte)(Random[0] ^ pPassword[i]);
            else
                pPassword[i] = (byte)(Random[1] ^ pPassword[i]);
        }

        cmd[0] = passwordType;
        for(m = 0;m < 4;m++)
            cmd[1+m] = pPassword[m];
        rtn = lc_15693_command(icomhandle, bFlag, p, 5, cmd, rLen, pOut);

        return rtn;
    }

    /**
     * Mode 0xb4 with the password type and the first 4 bytes of pPassword, 5 command bytes sent as
     * given with no random masking.
     */
    public int lc_15693_write_password(int icomhandle, byte[] p, byte passwordType, byte[] pPassword)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_15693_write_password(icomhandle, p, passwordType, pPassword);
        }

        int rtn;
        byte bFlag;
        int m;
        byte[] cmd = new byte[5];
        int[] rLen = new int[2];
        byte[] pOut = new byte[16];

        bFlag = (byte)(0xb4);

        cmd[0] = passwordType;
        for(m = 0;m < 4;m++)
            cmd[1+m] = pPassword[m];
        rtn = lc_15693_command(icomhandle, bFlag, p, 5, cmd, rLen, pOut);

        return rtn;
    }

    /**
     * Mode 0xbb with no command bytes.
     */
    public int lc_15693_icode_64bitProtect(int icomhandle, byte[] p)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_15693_icode_64bitProtect(icomhandle,p);
        }

        int rtn;
        byte bFlag;
        byte[] cmd = new byte[3];
        int[] rLen = new int[2];
        byte[] pOut = new byte[16];

        bFlag = (byte)(0xbb);
        rtn = lc_15693_command(icomhandle, bFlag, p, 0, cmd, rLen, pOut);

        return rtn;
    }

    /**
     * Mode 0xb6 with two command bytes, Page then PageProtect.
     */
    public int lc_15693_protect_page(int icomhandle, byte[] p, byte Page, byte PageProtect)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_15693_protect_page(icomhandle, p, Page, PageProtect);
        }

        int rtn;
        byte bFlag;
        byte[] cmd = new byte[3];
        int[] rLen = new int[2];
        byte[] pOut = new byte[16];

        bFlag = (byte)(0xb6);
        cmd[0] = Page;
        cmd[1] = PageProtect;
        rtn = lc_15693_command(icomhandle, bFlag, p, 2, cmd, rLen, pOut);

        return rtn;
    }

    /**
     * Protocol command 0x1004 with an empty payload; only the transfer status is reported.
     */
    public int lc_halt(int icomhandle)
    {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];

        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_halt(icomhandle);
        }
        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();

        send.CMD = 0x1004;
        send.DATALEN = 0;
        send.pData = new byte[send.DATALEN];

        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if (rtn != 0)
            return rtn;
        return 0;
    }

    public int lc_findTypeF(int icomhandle, short iLen, byte[] p1, byte[] p2)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_findTypeF(icomhandle, iLen, p1, p2);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_typeF_command(int icomhandle,int inLen, byte[] cmdin, byte[] outLen, byte[] cmdout)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_typeF_command(icomhandle, inLen, cmdin, outLen, cmdout);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_setNB_serverIP(int icomhandle,byte[] p)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_setNB_serverIP(icomhandle,p);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_getNB_serverIP(int icomhandle,byte[] p)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_getNB_serverIP(icomhandle,p);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_setNB_serverPort(int icomhandle,int iPort)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_setNB_serverPort(icomhandle,iPort);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_getNB_serverPort(int icomhandle,int[] iPort)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_getNB_serverPort(icomhandle,iPort);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_setNB_URL(int icomhandle,byte[] p)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_setNB_URL(icomhandle,p);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    public int lc_getNB_URL(int icomhandle,byte[] p)
    {
        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_getNB_URL(icomhandle,p);
        }

        return ErrorCode.ERR_NO_FUNC;
    }

    /**
     * Protocol command 0x1800 with the low byte of slot as payload. state[0] takes the first reply
     * byte without a length check, so an empty reply yields 0.
     */
    public int lc_iccGetCardState(int icomhandle, short slot, byte[] state)
    {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];

        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_iccGetCardState(icomhandle, slot, state);
        }

        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();
        send.CMD = 0x1800;
        send.DATALEN = 1;
        send.pData = new byte[send.DATALEN];
        send.pData[0] = (byte) (slot & 0xff);

        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if(rtn != 0)
            return rtn;

        if(rtn == 0)
            state[0] = cRcvBuf[0];

        return 0;
    }

    /**
     * Protocol command 0x1880 with the low byte of slot. The ATR is the whole reply, and atr must
     * be long enough for it or ERR_NO_USERDATA is returned.
     */
    public int lc_iccGetATR(int icomhandle, short slot, byte[] atr, byte[] atrLen)
    {
        int rtn;
        int[] iRcvlen = new int[2];
        byte[] cRcvBuf = new byte[255];

        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_iccGetATR(icomhandle, slot, atr, atrLen);
        }

        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();
        send.CMD = 0x1880;
        send.DATALEN = 1;
        send.pData = new byte[send.DATALEN];
        send.pData[0] = (byte) (slot & 0xff);

        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, iRcvlen);
        if(rtn != 0)
            return rtn;

        if(iRcvlen[0] > cRcvBuf.length || iRcvlen[0] > atr.length)
            return ErrorCode.ERR_NO_USERDATA;

        if(rtn == 0)
        {
            // atrLen[0] gets the low 8 bits of the ATR length.
            atrLen[0] = (byte) (iRcvlen[0] & 0xff);
            for(int i = 0; i < iRcvlen[0]; i++)
                atr[i] = cRcvBuf[i];
            return 0;
        }
        return 0;
    }

    /**
     * Protocol command 0x1881 sends the slot and an APDU and returns the raw reply in cmdout,
     * limited to 255 bytes by the receive buffer here.
     */
    public int lc_icc_APDU(int icomhandle, short slot,int inlen,byte[] cmdin,int[] outlen,byte[] cmdout)
    {
        int rtn;
        byte[] cRcvBuf = new byte[255];

        if(mCurPortType==PT_SERIAL)
        {
            return comproCall.lc_icc_APDU(icomhandle, slot, inlen, cmdin, outlen, cmdout);
        }

        protocol.PROTOCOL_CMM send = new protocol.PROTOCOL_CMM();
        send.CMD = 0x1881;
        // Payload is the slot byte followed by inlen bytes of cmdin.
        send.DATALEN = 1+inlen;

        send.pData = new byte[send.DATALEN];
        send.pData[0] = (byte) (slot & 0xff);
        // cmdin must hold at least inlen bytes; for example inlen 5 gives a 6-byte payload.
        for(int i=0;i<inlen;i++)
            send.pData[i+1] = cmdin[i];

        // outlen doubles as the receive-length output, so the transfer writes it even when the
        // bounds check below then returns ERR_NO_USERDATA.
        rtn = mProtocol.rfab_CommonTransfer(icomhandle, send, cRcvBuf, outlen);
        if(rtn != 0)
            return rtn;

        if(outlen[0] > cRcvBuf.length || outlen[0] > cmdout.length)
            return ErrorCode.ERR_NO_USERDATA;

        if(rtn == 0)
        {
            // The copy length is the one the transfer stored in outlen[0], so on success outlen
            // already reports the reply size to the caller.
            for(int i = 0; i < outlen[0]; i++)
                cmdout[i] = cRcvBuf[i];
            return 0;
        }

        return 0;
    }
}
