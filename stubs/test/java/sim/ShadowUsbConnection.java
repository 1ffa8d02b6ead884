package sim;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Device stand-in: a shadow of UsbDeviceConnection that hands bulk OUT packets to a simulated
 * reader and returns its reply packets on IN. {@link #attach} plugs the reader in as the device
 * VID 0x0471 PID 0xA112 (interface 0, endpoint 0 IN, endpoint 1 OUT), with permission.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbConnection {

    /** a simulated reader on the USB bus */
    public interface Peer {
        /** one OUT packet */
        void out(byte[] packet, int len);

        /** the next IN packet, or null when the reader has nothing to send */
        byte[] in();
    }

    private static Peer peer;

    public static void attach(Context context, Peer reader) {
        peer = reader;
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0);
        UsbInterface intf = new UsbInterface(0, 0, "reader", 0xff, 0, 0);
        intf.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration conf = new UsbConfiguration(1, "reader", 0x80, 50);
        conf.setInterfaces(new Parcelable[] {intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0471, 0xA112, 0, 0, 0, "sim", "reader", "1.0",
                new UsbConfiguration[] {conf}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        ShadowUsbManager usb = Shadow.extract(context.getSystemService(Context.USB_SERVICE));
        usb.addOrUpdateUsbDevice(device, true);
    }

    /** unplugs the reader: later transfers fail */
    public static void detach() {
        peer = null;
    }

    /**
     * This always succeeds, whatever the interface, while the platform call can fail and return
     * false.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        // The timeout is ignored and nothing blocks: with no reply ready, the IN transfer fails at
        // once with -1, where the platform bulkTransfer waits up to the timeout.
        if (peer == null)
            return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            peer.out(buffer, length);
            return length;
        }
        byte[] p = peer.in();
        if (p == null)
            return -1;
        int n = Math.min(length, p.length);
        System.arraycopy(p, 0, buffer, 0, n);
        return n;
    }
}
