/*
 * Manages up to 128 USB devices that match a configured vendor and product ID, giving each an
 * integer handle from 1 to 128 and doing one-shot bulk transfers on it. usbOpen lists the attached
 * devices and opens matching ones whose device path is not yet known. It copies each into the
 * first free slot of the linked table, then hands out the handle of one slot not yet given out, so
 * each call returns at most one new handle. usb_onceSend and usb_onceReceive first copy the slot
 * for their handle into the single set of current-device fields, then transfer through those
 * fields. usbClose closes the connection and empties the slot so its path and handle can be
 * reused.
 */
package Lib.Transfer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

public class USB {

    /********************** Constant Variable **************************/
    public final static int MAX_USB_DEV_SUPPORT= 128;

    /*********************** Attribute ***********************************/
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";
    /**
     * Usb 信息块
     */
    private UsbManager usbManager;
    /**
     * Current-device fields: ResetDeviceOperating overwrites them before each transfer, so they
     * always describe the last handle selected.
     */
    private UsbDevice usbDevice = null;
    private UsbInterface usbInterface;
    private UsbDeviceConnection connection = null;
    private UsbEndpoint inEndpoint = null;
    private UsbEndpoint outEndpoint = null;

    /**
     * 活动上下文
     */
    private Context hostAct;

    /**
     * Linked table: a slot with an empty usbDevPath is free; a filled slot at index i has handle i
     * + 1, a free one has -1.
     */
    public USBDeviceInfo[] usbDevices_linked;
    /**
     * Counts devices newly opened by usbOpen; deleteUSBDevice lowers it but never below zero.
     */
    private int USBDevicesMountedNum;
    /**
     * Counts handles handed out by usbOpen, capped at MAX_USB_DEV_SUPPORT, and lowered by each
     * matched delete.
     */
    private int USBDevicesLinkedNum;
    private char m_portType;

    private OutputStream m_OutputStream;
    private InputStream m_InputStream;

    private int m_vendorID;
    private int m_productID;

    public USB(Context host_activity) {
        // Defaults used until setDevicePara replaces them; usbOpen compares them with each
        // attached device's IDs.
        m_vendorID = 0x471;
        m_productID = 0xa112;
        USBDevicesMountedNum = 0;
        USBDevicesLinkedNum = 0;

        // Both arrays get MAX_USB_DEV_SUPPORT + 1 entries but only indices 0 to
        // MAX_USB_DEV_SUPPORT - 1 are filled; every loop and handle lookup stays inside that
        // range, so the last entry is never read.
        usbDevices_linked = new USBDeviceInfo[MAX_USB_DEV_SUPPORT + 1];
        hostAct = host_activity;
        for( int i = 0; i < MAX_USB_DEV_SUPPORT; i++)
        {
            usbDevices_linked[i] = new USBDeviceInfo();
            usbDevices_linked[i].m_fCustomSoftwareLink = false;
            usbDevices_linked[i].usbHandle = -1;
        }
        usbDevices_mount = new USBDeviceInfo[MAX_USB_DEV_SUPPORT+1];
        for( int i = 0; i < MAX_USB_DEV_SUPPORT; i++)
        {
            usbDevices_mount[i] = new USBDeviceInfo();
        }
        ClearUSBDeviceInfo(usbDevices_mount);
    }

    /*Clear the USB handle*/
    public void ClearUSBDeviceInfo(USBDeviceInfo[] usbDevices_mount)
    {
        // Only handles and the mount count are reset; paths and device references are left as they
        // were.
        for( int i = 0; i < MAX_USB_DEV_SUPPORT; i++)
        {
            usbDevices_mount[i].usbHandle = -1;
        }
        USBDevicesMountedNum = 0;
    }

    /**
     * 参数配置
     *
     * @param vendorID
     * @param productID
     */
    public void setDevicePara(int vendorID, int productID) {
        // Takes effect on the next usbOpen scan; devices already in linked slots keep their
        // handles.
        m_vendorID = vendorID;
        m_productID = productID;
    }

    /**
     * 保存已经连接好的设备信息
     */
    public class USBDeviceInfo {
        /**
         * Set once findUnusedUSBDevice has handed this slot's handle to a caller, so the same
         * handle is not returned twice; deleteUSBDevice clears it.
         */
        public boolean m_fCustomSoftwareLink;
        public UsbDevice usbDevice;
        public UsbInterface usbInterface;
        public UsbDeviceConnection connection;
        public UsbEndpoint outEndpoint;
        public UsbEndpoint inEndpoint;
        public OutputStream m_OutputStream;
        public InputStream m_InputStream;
        public int usbHandle;
        /**
         * Device name from UsbDevice.getDeviceName, used as the identity key when comparing
         * scanned devices with linked slots.
         */
        public String usbDevPath;
        public USBDeviceInfo()
        {
            usbHandle = -1;
            usbDevPath = "";
        }
    }

    /**
     * Scratch table refilled from index 0 on every usbOpen; its entries are copied into linked
     * slots, and both then refer to the same connection object.
     */
    USBDeviceInfo[] usbDevices_mount = null;

    private static final boolean fDebug = true;
    int save_log = 0;
    int size;

    /**
     * Linear scan returning the zero-based slot index, not the handle, of the linked slot with the
     * same path, or -1 when none has it.
     */
    private int matchUSBDevice(USBDeviceInfo usbDevices) {
        int index = -1;

        for (int i = 0; i < MAX_USB_DEV_SUPPORT; i++) {
            if (usbDevices.usbDevPath.equals(usbDevices_linked[i].usbDevPath)) {
                if(usbDevices.usbDevPath!="")
                {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * 只要此设备还连接不上就添加
     */
    private int fillUSBDevice(USBDeviceInfo usbDevices) {
        // Uses the first slot with an empty path: with slots 0 and 1 taken, the device goes to
        // slot 2 and gets handle 3. Returns -1 when all slots hold a path.
        int index=-1;
        for (int i = 0; i < MAX_USB_DEV_SUPPORT; i++) {


            if (usbDevices_linked[i].usbDevPath.equals(""))
            {
                usbDevices_linked[i].usbDevPath = usbDevices.usbDevPath;

                //设置句柄值
                index = usbDevices_linked[i].usbHandle = i + 1;
                usbDevices_linked[i].usbDevice = usbDevices.usbDevice;
                usbDevices_linked[i].usbInterface = usbDevices.usbInterface;
                usbDevices_linked[i].connection = usbDevices.connection;
                usbDevices_linked[i].inEndpoint = usbDevices.inEndpoint;
                usbDevices_linked[i].outEndpoint = usbDevices.outEndpoint;
                usbDevices_linked[i].m_OutputStream = usbDevices.m_OutputStream;
                usbDevices_linked[i].m_InputStream = usbDevices.m_InputStream;
                break;
            }
        }

        return index;
    }

    /**
     * Delete the USB device information block
     */
    private int deleteUSBDevice(int usbHandle) {
        int i;
        // The mount count drops even when no slot carries the given handle.
        if (USBDevicesMountedNum > 0)
            USBDevicesMountedNum--;
        for (i = 0; i < MAX_USB_DEV_SUPPORT; i++) {
            //未匹配进行下一个
            if (usbDevices_linked[i].usbHandle != usbHandle)
                continue;
            //已连接回收掉
            if (usbDevices_linked[i].connection != null) {
                // After the connection closes, the slot is emptied so fillUSBDevice can give the
                // same path and handle to a later device.
                usbDevices_linked[i].connection.close();
                Log.i("readerlog", "device closed: " + usbHandle);
            } else {
                Log.i("readerlog", "Close a offline handle!!!");
            }
            //分配给当前句柄的用途活联接节点相关信息进行恢复
            usbDevices_linked[i].usbDevice = null;
            usbDevices_linked[i].usbInterface = null;
            usbDevices_linked[i].connection = null;
            usbDevices_linked[i].outEndpoint = null;
            usbDevices_linked[i].inEndpoint = null;
            usbDevices_linked[i].usbHandle = -1;
            usbDevices_linked[i].usbDevPath = "";
            usbDevices_linked[i].m_fCustomSoftwareLink = false;
            USBDevicesLinkedNum--;
            // The return value is 0 whether or not a slot matched.
            return 0;
        }
        return 0;
    }

    /**
     * 从设备节点找到连接的总方法
     * 通过未占用句柄找删掉的
     */
    private int findUnusedUSBDevice() {
        // Returns the first slot that holds a device but has not been handed out, and marks it.
        // With devices in slots 0 and 1, the first usbOpen returns 1, the second returns 2, and a
        // third returns -1 unless a new device appears.
        int i, index = -1;
        for (i = 0; i < MAX_USB_DEV_SUPPORT; i++) {
            if (usbDevices_linked[i].m_fCustomSoftwareLink == false && !usbDevices_linked[i].usbDevPath .equals("")) {
                usbDevices_linked[i].m_fCustomSoftwareLink = true;//块已被占用
                index = usbDevices_linked[i].usbHandle;
                break;
            }
        }
        return index;
    }

    private int ResetDeviceOperating(int usbHandle) {
        if (usbHandle == -1)
            return -1;
        if (usbHandle > MAX_USB_DEV_SUPPORT)
            return -1;

        int i;
        // Handle 5 selects slot 4; the copied references stay in the current-device fields until
        // the next selection.
        i = usbHandle - 1;
        usbDevice = usbDevices_linked[i].usbDevice;
        usbInterface = usbDevices_linked[i].usbInterface;
        connection = usbDevices_linked[i].connection;
        inEndpoint = usbDevices_linked[i].inEndpoint;
        outEndpoint = usbDevices_linked[i].outEndpoint;
        m_OutputStream = usbDevices_linked[i].m_OutputStream;
        m_InputStream = usbDevices_linked[i].m_InputStream;
        return usbHandle;
    }

    /*
    * 接收广播类
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    // Stores the device named in the permission broadcast into the current-device
                    // field; usbOpen registers this receiver and removes it again before scanning.
                    usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                }
            }
        }
    };

    /**
     * Returns a newly handed-out handle from 1 to MAX_USB_DEV_SUPPORT, or -1 when there is no
     * context or service, when any step throws, or when no unhanded device remains.
     */
    public int usbOpen() {
        UsbDevice m = null;
        int mount_index = 0;
        int usbHandle = 0;

        if (hostAct == null)
            return -1;
        usbManager = (UsbManager) hostAct
                .getSystemService(Context.USB_SERVICE);
        if (usbManager == null)
            return -1;
        PendingIntent mPermissionIntent;
        try {
            /*******************注册接收器*********************/

            mPermissionIntent = PendingIntent.getBroadcast(hostAct, 0, new Intent(
                    ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            hostAct.registerReceiver(mUsbReceiver, filter);

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        try {
            String print_str;
            // Removed before the scan, so permission results that arrive after usbOpen returns do
            // not reach mUsbReceiver.
            hostAct.unregisterReceiver(mUsbReceiver);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

            /*读器配置信息*/
            while (deviceIterator.hasNext()) {
                m = deviceIterator.next();
                print_str = "vid:" + m.getVendorId() + "   pid:" + m.getProductId() + "   " + m.getDeviceName();

                Log.i("readerlog", print_str);

                if (m_vendorID == m.getVendorId() && m_productID == m.getProductId()) {

                    if (m.getInterfaceCount() > 0) {


                        if (mount_index < MAX_USB_DEV_SUPPORT) {
                            // requestPermission only starts the request and returns at once; the
                            // scan does not wait for the user's answer.
                            if (!usbManager.hasPermission(m))
                                usbManager.requestPermission(m, mPermissionIntent);

                            usbDevices_mount[mount_index].usbDevPath = m.getDeviceName();
                            usbDevices_mount[mount_index].usbDevice = m;
                            // Only interface 0 is used, and endpoints are picked by index:
                            // endpoint 1 as OUT and endpoint 0 as IN. An interface with fewer than
                            // two endpoints makes getEndpoint throw, and the outer catch returns
                            // -1.
                            usbDevices_mount[mount_index].usbInterface = m.getInterface(0);
                            usbDevices_mount[mount_index].outEndpoint = m.getInterface(0).getEndpoint(1);
                            usbDevices_mount[mount_index].inEndpoint = m.getInterface(0).getEndpoint(0);

                            /*扫描到的新设备，不在操作列表中的情况*/
                            if (-1 == matchUSBDevice(usbDevices_mount[mount_index])) {
                                // Only a device path that is not already in a linked slot is
                                // opened. A device that stays plugged in across calls keeps its
                                // existing connection. requestPermission does not block, so
                                // without granted permission openDevice can return null here,
                                // and the scan goes on with the next device.
                                usbDevices_mount[mount_index].connection = usbManager.openDevice(m);
                                if (usbDevices_mount[mount_index].connection == null) {
                                    Log.i("readerlog", "openDevice failed");
                                    // mount_index is not advanced, so the next matching device
                                    // overwrites this scratch entry.
                                    continue;
                                }

                                // The handle from fillUSBDevice is also kept in the scratch entry.
                                usbHandle = fillUSBDevice(usbDevices_mount[mount_index]);
                                usbDevices_mount[mount_index].usbHandle = usbHandle;
                                mount_index++;
                                String show = "Insert usb node,valid nodes=" + mount_index;

                                Log.i("readerlog", show);
                                USBDevicesMountedNum++;
                            }
                            String ok = "match usb ok,valid nodes=" + USBDevicesMountedNum;

                            Log.i("readerlog", ok);
                        } else {
                            Log.i("readerlog", ">>>>>>>>>>>>>>> reader number achieve max! <<<<<<<<<<<<");
                            // Stops scanning once MAX_USB_DEV_SUPPORT devices have been newly
                            // mounted in this call.
                            break;
                        }
                    } else {
                        Log.i("readerlog", ">>>>>>>>>>>>>>> reader interface is 0 <<<<<<<<<<<<");

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        // Runs even when the scan opened nothing, so a device linked by an earlier call but not
        // yet handed out can still be returned.
        int nRet = findUnusedUSBDevice();
        if (nRet != -1) {
            if (USBDevicesLinkedNum < MAX_USB_DEV_SUPPORT)
                USBDevicesLinkedNum++;
        }
        return nRet;
    }

    public int usb_onceSend(int usbHandle, char[] send_qh, int ucSendLen) {
        int ret;
        int indexinByte;
        byte[] send_array;
        Boolean mask = false;

        // Points the current-device fields at this handle's slot; handles above
        // MAX_USB_DEV_SUPPORT or equal to -1 stop here.
        ret = ResetDeviceOperating(usbHandle);
        if (-1 == ret)
            return -1;
        try {
            if (connection != null) {

                // Claiming with force true detaches any kernel driver from the interface; the
                // claim is repeated on every transfer.
                mask = connection.claimInterface(usbInterface, true);
                if (mask) {
                    // Each char keeps only its low 8 bits: 0x1A5 is sent as 0xA5. The array has
                    // one extra zero byte that bulkTransfer does not send; ucSendLen larger than
                    // send_qh.length throws and yields -1.
                    send_array = new byte[ucSendLen + 1];

                    for (indexinByte = 0; indexinByte < ucSendLen; indexinByte++)
                    {
                        send_array[indexinByte] = (byte) send_qh[indexinByte];
                    }
                    // Waits up to 10000 ms and returns the byte count sent or a negative value; a
                    // positive but short count still counts as success.
                    ret = connection.bulkTransfer(outEndpoint, send_array, ucSendLen, 10000);
                    if (ret < 0)
                        return -1;
                    else {
                        // Logs all ucSendLen + 1 bytes, including the unsent trailing zero.
                        for (indexinByte = 0; indexinByte < send_array.length; indexinByte++) {
                            Log.d("readerlog", "send: " + Integer.toHexString((int) (send_array[indexinByte]) & 0xff));
                        }
                    }

                } else

                {
                    Log.d("readerlog", "usb_onceSend err, claimInterface failed!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    return -1;
                }
            }
            else

            {
                Log.e("readerlog", "usb_onceSend err, connection is nullxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
                return -1;
            }

        } catch (Exception e) {

            e.printStackTrace();

            return -1;
        }

        return 0;
    }
    /***
     * 单次数据读取
     */
    public int usb_onceReceive(int usbHandle, char[] rev_qh, int size) {
        // One byte larger than size, but at most size bytes are requested from the device.
        byte[] data2_recv = new byte[size + 1];
        int indexinByte = 0;
        int ret, length;

        ret = ResetDeviceOperating(usbHandle);
        if(-1 == ret)
        {
            return -1;
        }
        try {
            if (connection != null) {
                boolean mask = connection.claimInterface(usbInterface, true);
                if (mask) {
                    try {
                        // -1 means failure or timeout; any other value is taken as the number of
                        // bytes received.
                        length = connection.bulkTransfer(inEndpoint, data2_recv, size, 10000);
                        if (-1 == length)
                            return -1;
                        for (indexinByte = 0; indexinByte < length; indexinByte++) {
                            // Masking turns the signed byte into an unsigned char, so byte -1
                            // becomes 255. rev_qh must hold at least length chars, and the method
                            // returns 0 rather than the count, so the caller must know how many
                            // arrived.
                            rev_qh[indexinByte] = (char)(data2_recv[indexinByte]&0xff);
                        }
                        // Logs the whole buffer, including bytes beyond the received length.
                        for (indexinByte = 0; indexinByte < data2_recv.length; indexinByte++) {
                            Log.d("readerlog", "rev:" + Integer.toHexString((int) (data2_recv[indexinByte]) & 0xff));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        return -1;
                    }
                }
                else
                {
                    Log.d("readerlog", "usb_onceReceive err, claimInterface failed!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    return -1;
                }
            }
            else {
                Log.e("readerlog", "usb_onceReceive err, connection is nullxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    public void usbClose(int usbHandle) {
        // Only handles from 1 to MAX_USB_DEV_SUPPORT reach deleteUSBDevice; 0, negative or larger
        // values are ignored.
        if (usbHandle > MAX_USB_DEV_SUPPORT)
            return ;
        if(usbHandle<1)
        {
            return ;
        }

        Log.d("readerlog", "usbClose:"+usbHandle);
        deleteUSBDevice(usbHandle);
    }
}
