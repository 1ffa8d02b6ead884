package sim;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Device stand-in: a simulated T6 or C1 reader on the far end of a pty pair made by socat. The
 * app opens {@link #path()}; the reader answers the serial exchange: STX is answered with DLE,
 * the frame {@code 05 CMD LEN DATA CHK DLE ETX} with two bytes, the app's DLE with the reply (the
 * T6's {@code 05 ST LEN DATA CHK DLE ETX}, the C1's {@code STX ST LEN DATA DLE ETX XOR}, each DLE
 * in the data doubled), and the reply is acknowledged with DLE.
 */
public class SerialReader implements AutoCloseable {

    static final int STX = 0x02, DLE = 0x10, ETX = 0x03;

    private final T6Reader t6;
    private final C1Reader c1;
    private final Process socat;
    private final File dir;
    private final Thread thread;

    private SerialReader(T6Reader t6, C1Reader c1) throws Exception {
        this.t6 = t6;
        this.c1 = c1;
        dir = Files.createTempDirectory("pty").toFile();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/app", "pty,raw,echo=0,link=" + dir + "/reader")
                .redirectErrorStream(true).start();
        File reader = new File(dir, "reader");
        for (int i = 0; i < 200 && !(reader.exists() && new File(dir, "app").exists()); i++)
            Thread.sleep(20);
        InputStream in = new FileInputStream(reader);
        OutputStream out = new FileOutputStream(reader);
        thread = new Thread(() -> serve(in, out));
        thread.setDaemon(true);
        thread.start();
    }

    public static SerialReader t6(T6Reader reader) throws Exception {
        return new SerialReader(reader, null);
    }

    public static SerialReader c1(C1Reader reader) throws Exception {
        return new SerialReader(null, reader);
    }

    /** the tty the app opens */
    public char[] path() {
        return new File(dir, "app").getPath().toCharArray();
    }

    private static int next(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0)
            throw new IOException("closed");
        return b;
    }

    private void serve(InputStream in, OutputStream out) {
        try {
            while (true) {
                if (next(in) != STX)
                    continue;
                out.write(DLE);
                byte[] head = {(byte) next(in), (byte) next(in), (byte) next(in)};
                byte[] data = new byte[head[2] & 0xff];
                for (int i = 0; i < data.length; i++)
                    data[i] = (byte) next(in);
                for (int i = 0; i < 3; i++) // check, DLE, ETX
                    next(in);
                out.write(new byte[] {DLE, STX});
                out.flush();
                int cmd = head[1] & 0xff, st = 0;
                byte[] d = new byte[0];
                try {
                    d = t6 != null ? t6.command(cmd == 0x4F ? 0x80 : cmd == 0x36 ? 0x57 : cmd, data)
                            : c1.command(cmd, T6Reader.cat(new byte[cmd == 0xB2 ? 2 : 4], data)); // the USB body's layout
                } catch (Card.Fail e) {
                    st = e.status;
                }
                if (next(in) != DLE)
                    continue;
                ByteArrayOutputStream r = new ByteArrayOutputStream();
                r.write(t6 != null ? 0x05 : STX);
                r.write(st);
                r.write(d.length);
                byte x = 0;
                for (byte b : d) {
                    r.write(b);
                    if (b == DLE)
                        r.write(DLE);
                    x ^= b;
                }
                r.write(t6 != null ? new byte[] {x, DLE, ETX} : new byte[] {DLE, ETX, x});
                out.write(r.toByteArray());
                out.flush();
                next(in); // the app's DLE
            }
        } catch (IOException e) {
            // socat ended
        }
    }

    @Override
    public void close() {
        socat.destroy();
        for (File f : dir.listFiles())
            f.delete();
        dir.delete();
    }
}
