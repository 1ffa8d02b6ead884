/*
 * Opens a serial device file for byte-level reading and writing after setting its line mode with
 * the stty command. The constructor either leaves both streams open or throws. Callers use the two
 * streams directly and close them with ReleaseSerial.
 */
package Lib.Transfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 串口: 以读写方式打开设备文件, 设为原始模式并设置波特率
 */
public class SerialPort {

    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        // The access check runs before stty, so a device without read and write permission fails
        // with SecurityException and no process is started.
        if (!device.canRead() || !device.canWrite())
            throw new SecurityException("no read/write access to " + device);
        // 原始模式, 无回显, 8 位数据, 设置速度
        Process stty = new ProcessBuilder("stty", "-F", device.getPath(), "raw", "-echo", "cs8", "-cstopb",
                "-parenb", "-crtscts", String.valueOf(baudrate)).redirectErrorStream(true).start();
        try {
            // The constructor waits for stty to exit. A non-zero exit code or an interrupt while
            // waiting becomes IOException, and in both cases no stream is opened.
            if (stty.waitFor() != 0)
                throw new IOException("cannot set " + device + " to raw " + baudrate);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        mFileInputStream = new FileInputStream(device);
        mFileOutputStream = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void ReleaseSerial() {
        try {
            mFileInputStream.close();
            mFileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
