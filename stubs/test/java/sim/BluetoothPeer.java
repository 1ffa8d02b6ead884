/*
 * Bytes are taken one at a time and frameLength is asked after each, so reply always gets exactly
 * one frame; the daemon thread ends quietly at end of stream or on an IOException.
 */
package sim;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Device stand-in: the reader's end of the RFCOMM socket that the app opens to an address. A
 * thread takes the app's bytes from {@code ShadowBluetoothSocket}'s pipes, hands each whole
 * request frame to the reader and writes its reply back.
 */
public final class BluetoothPeer {

    public interface Reader {
        /** the length of the frame these bytes begin, or 0 while it is incomplete */
        int frameLength(byte[] f);

        /** the reply to a whole frame, or null for none */
        byte[] reply(byte[] frame);
    }

    /** the stream to the app, for what the reader sends by itself */
    public static OutputStream attach(String mac, Reader reader) throws IOException {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        InputStream fromApp = shadow.getOutputStreamSink();
        OutputStream toApp = shadow.getInputStreamFeeder();
        Thread t = new Thread(() -> {
            try {
                ByteArrayOutputStream f = new ByteArrayOutputStream();
                int b;
                while ((b = fromApp.read()) >= 0) {
                    f.write(b);
                    byte[] fr = f.toByteArray();
                    int n = reader.frameLength(fr);
                    if (n > 0 && fr.length >= n) {
                        f.reset();
                        byte[] r = reader.reply(fr);
                        if (r != null) {
                            toApp.write(r);
                            toApp.flush();
                        }
                    }
                }
            } catch (IOException e) {
                // the app closed the socket
            }
        });
        t.setDaemon(true);
        t.start();
        return toApp;
    }
}
