/*
 * Runs a Bluetooth RFCOMM client whose connection and reading happen on one background thread,
 * while callers write and poll from their own threads. connect replaces any earlier session, and
 * the worker stores the socket and its output stream only if it is still the current thread.
 * Received bytes go into a shared queue that read drains. mThread marks the live worker, and a
 * worker that finds itself replaced exits without touching the state. Every state change is also
 * posted to the Handler.
 */
package Lib.Transfer;

import Lib.Error.ErrorCode;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.UUID;

/**
 * 蓝牙串口 (SPP, RFCOMM) 客户端: 后台连接, 接收的数据存入缓冲, read 不阻塞
 */
public class Bluetooth {

    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    /** Handler 消息: 状态改变, arg1 为新状态 */
    public static final int MESSAGE_STATE_CHANGE = 1;

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * This may be null, and then state changes are only stored.
     */
    private final Handler mHandler;
    /**
     * An unbounded byte queue filled by the worker and drained by read, guarded by its own monitor
     * rather than by this.
     */
    private final ArrayDeque<Byte> mRecv = new ArrayDeque<Byte>();
    private int mState = STATE_NONE;
    private String mAddress;
    private BluetoothSocket mSocket;
    private OutputStream mOutStream;
    private Thread mThread;

    public Bluetooth(Context context, Handler handler) {
        mHandler = handler;
    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        mState = state;
        if (mHandler != null)
            mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /** 在后台连接 mac 地址的设备 */
    public synchronized void connect(String mac) {
        // Stopping first ends the old worker and empties the queue, so no bytes from an earlier
        // link reach the new one.
        stop();
        mAddress = mac;
        setState(STATE_CONNECTING);
        mThread = new Thread(new Runnable() {
            public void run() {
                work();
            }
        });
        mThread.start();
    }

    /** 重新连接上一次的地址 */
    public synchronized void start() {
        if (mAddress != null)
            connect(mAddress);
    }

    /**
     * Clearing mThread before closing the socket makes a worker still inside socket.connect or the
     * read loop see it has been replaced, so it drops out without changing the state again.
     */
    public synchronized void stop() {
        if (mThread != null)
            mThread.interrupt();
        mThread = null;
        closeSocket();
        synchronized (mRecv) {
            mRecv.clear();
        }
        // Listeners are only told when the state actually moves to STATE_NONE, so repeated stops
        // send nothing more.
        if (mState != STATE_NONE)
            setState(STATE_NONE);
    }

    private synchronized void closeSocket() {
        try {
            if (mSocket != null)
                mSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mSocket = null;
        mOutStream = null;
    }

    private void work() {
        // The thread captures its own identity so every later check can tell whether stop or a
        // newer connect has replaced it.
        Thread me = Thread.currentThread();
        InputStream in;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            adapter.cancelDiscovery();
            BluetoothSocket socket = adapter.getRemoteDevice(mAddress).createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            synchronized (this) {
                // If the session was replaced during the blocking connect, the fresh socket is
                // closed and the newer session's state is left alone.
                if (mThread != me) {
                    socket.close();
                    return;
                }
                mSocket = socket;
                mOutStream = socket.getOutputStream();
                in = socket.getInputStream();
                setState(STATE_CONNECTED);
            }
        } catch (Exception e) {
            synchronized (this) {
                if (mThread == me) {
                    mThread = null;
                    setState(STATE_NONE);
                }
            }
            return;
        }
        byte[] buf = new byte[1024];
        try {
            int n;
            // The loop ends when the stream reports end of input, when this worker is replaced, or
            // when the read fails (for example after stop closes the socket).
            while (mThread == me && (n = in.read(buf)) > 0) {
                synchronized (mRecv) {
                    for (int i = 0; i < n; i++)
                        mRecv.add(buf[i]);
                }
            }
        } catch (IOException e) {
            // 连接断开
        }
        // Only the current worker tears down, so a worker replaced by connect cannot close the new
        // session's socket.
        synchronized (this) {
            if (mThread == me) {
                mThread = null;
                closeSocket();
                setState(STATE_NONE);
            }
        }
    }

    /** 成功返回 0 */
    public int write(byte[] b, int off, int len) {
        OutputStream out;
        synchronized (this) {
            // The stream is taken under the lock but written outside it, so a slow write does not
            // block getState or stop.
            out = mState == STATE_CONNECTED ? mOutStream : null;
        }
        if (out == null)
            return -1;
        try {
            out.write(b, off, len);
            out.flush();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** 不阻塞: 取到 n 个字节返回 0, 不足 n 个返回 ERR_NODATA_FOR_GET */
    public int read(byte[] b, int n) {
        synchronized (mRecv) {
            if (mRecv.size() < n)
                return ErrorCode.ERR_NODATA_FOR_GET;
            for (int i = 0; i < n; i++)
                b[i] = mRecv.poll();
        }
        return 0;
    }
}
