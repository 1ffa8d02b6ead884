package sim;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Device stand-in: the USB side of a simulated reader. Request frames come in 32-byte packets (a
 * first byte of 0x82 marks a packet that more follow, and takes the place of the frame's STX);
 * a reply that does not fit one packet goes out the same way.
 */
public abstract class UsbReader implements ShadowUsbConnection.Peer {

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> replies = new ArrayDeque<>();
    /** a raw packet to answer the next request with, in place of the reader's own reply */
    public byte[] rawReply;

    /** the length of the frame these bytes begin, or 0 while its header is incomplete */
    protected abstract int frameLength(byte[] f);

    /** handles one whole request frame, replying with {@link #reply} */
    protected abstract void onFrame(byte[] f);

    @Override
    public void out(byte[] packet, int len) {
        if (frame.size() == 0)
            frame.write(0x02);
        frame.write(packet, 1, len - 1);
        byte[] f = frame.toByteArray();
        int n = frameLength(f);
        if (n == 0 || f.length < n)
            return;
        frame.reset();
        onFrame(Arrays.copyOf(f, n));
        if (rawReply != null) {
            replies.clear();
            replies.add(rawReply);
            rawReply = null;
        }
    }

    @Override
    public byte[] in() {
        return replies.poll();
    }

    /**
     * head, data and tail in one packet when they fit; else the head and the data that fits,
     * marked 0x82, then the rest of the data and the tail in packets of 31 bytes after a marker
     * byte, ceil((data left + 1) / 31) of them.
     */
    protected void reply(byte[] head, byte[] data, byte[] tail) {
        int first = 32 - head.length;
        byte[] p = new byte[32];
        System.arraycopy(head, 0, p, 0, head.length);
        System.arraycopy(data, 0, p, head.length, Math.min(first, data.length));
        if (head.length + data.length + tail.length <= 32) {
            System.arraycopy(tail, 0, p, head.length + data.length, tail.length);
            replies.add(p);
            return;
        }
        p[0] = (byte) 0x82;
        replies.add(p);
        byte[] rest = T6Reader.cat(Arrays.copyOfRange(data, first, data.length), tail);
        int packets = (data.length - first + 1 + 30) / 31;
        for (int k = 0; k < packets; k++) {
            p = new byte[32];
            p[0] = (byte) (k == packets - 1 ? 0x02 : 0x82);
            if (31 * k < rest.length)
                System.arraycopy(rest, 31 * k, p, 1, Math.min(31, rest.length - 31 * k));
            replies.add(p);
        }
    }
}
