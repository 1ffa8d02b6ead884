/*
 * Shares one client for three devices: the UHF module, the barcode decoder and the comPro IC card
 * reader. Each slow job runs on its own thread, and its results reach the caller only through the
 * callback interfaces. Those callbacks come on worker or decoder threads, not on the caller's
 * thread. Volatile flags carry the handoff between callers and workers: initFlag tracks opening,
 * looping stops inventory, and icScanning stops card polling. The UHF calls must come in order
 * (init, then switchReader, then stopReader or disConnect). IC scanning needs initIcScan before
 * icStartScan.
 */
package com.library.mlethe.hqkj.uhf;

import android.app.Activity;
import android.content.Context;

import com.dawn.decoderapijni.SoftEngine;
import com.library.mlethe.hqkj.uhf.callback.DecoderCallback;
import com.library.mlethe.hqkj.uhf.callback.IcScanCallback;
import com.library.mlethe.hqkj.uhf.callback.ReaderCallback;
import com.library.mlethe.hqkj.uhf.callback.ReaderInitCallback;
import com.library.mlethe.hqkj.uhf.callback.StopCallback;

import java.util.List;

import Lib.LCReader.comPro.Function_comPro;
import Lib.LCReader.comPro.protocol;
import rfid.uhf.UhfModule;

/**
 * UHF 读写器, 扫码头和 IC 卡读卡器的单例客户端
 */
public class UHFClient {

    private static UHFClient instance;

    // UHF: 0 未初始化, 1 初始化中, 2 已初始化
    private volatile int initFlag = 0;
    private UhfModule uhfModule;
    private volatile boolean looping = false;
    private Thread readerThread;

    // 扫码
    private boolean openScan = false;

    // IC 卡
    private Function_comPro icReader;
    private int icHandle = -1;
    private volatile boolean icScanning = false;

    public static synchronized UHFClient getInstance() {
        if (instance == null) {
            instance = new UHFClient();
        }
        return instance;
    }

    public int getInitFlag() {
        return initFlag;
    }

    /**
     * 后台打开 UHF 模块, 回调 onSuccess 或 onFail 之一
     */
    public synchronized void init(Context context, ReaderInitCallback callback) {
        // The flag is set to 1 before the thread starts, so a caller polling getInitFlag sees
        // initialization under way at once.
        initFlag = 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                UhfModule module = new UhfModule();
                if (module.open()) {
                    // The module is stored before the flag becomes 2, so a caller that sees 2
                    // finds uhfModule set.
                    uhfModule = module;
                    initFlag = 2;
                    callback.onSuccess();
                } else {
                    initFlag = 0;
                    callback.onFail();
                }
            }
        }).start();
    }

    public boolean isLooping() {
        return looping;
    }

    /**
     * 设置功率后在子线程盘点: isSingle 为 true 时盘点一轮, 否则循环到 stopReader
     */
    public synchronized void switchReader(boolean isSingle, int power, ReaderCallback callback) {
        // The module is captured now, so calling before init has finished gives onFail(-1) with no
        // onStart.
        UhfModule module = uhfModule;
        looping = true;
        readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int ret = module == null ? -1 : module.setPower(power);
                // A non-zero setPower result is passed to onFail unchanged, and onStart and onStop
                // are then never called.
                if (ret != 0) {
                    looping = false;
                    callback.onFail(ret);
                    return;
                }
                callback.onStart();
                do {
                    List<UhfModule.Tag> tags = module.inventory();
                    // A failed inventory round ends the job with onFail(-1) and no onStop.
                    if (tags == null) {
                        looping = false;
                        callback.onFail(-1);
                        return;
                    }
                    for (UhfModule.Tag tag : tags) {
                        callback.onSuccess(tag.epc, tag.rssi);
                    }
                    // Continuous mode pauses 100 ms between rounds. An interrupt during that pause
                    // ends the loop early but still leads to onStop.
                    if (!isSingle) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                } while (!isSingle && looping);
                looping = false;
                callback.onStop();
            }
        });
        readerThread.start();
    }

    /**
     * 结束盘点循环, 等循环的 onStop 之后回调
     */
    public void stopReader(StopCallback callback) {
        Thread thread;
        synchronized (this) {
            thread = readerThread;
        }
        // This fails without waiting when no inventory thread exists or the loop has already ended
        // on its own.
        if (thread == null || !looping) {
            callback.onFail();
            return;
        }
        looping = false;
        try {
            // It waits up to 3 s. Success is reported only once the thread has ended, so onSuccess
            // always follows the loop's onStop, and a thread still alive after the wait gives
            // onFail.
            thread.join(3000);
        } catch (InterruptedException e) {
            callback.onFail();
            return;
        }
        if (thread.isAlive()) {
            callback.onFail();
        } else {
            callback.onSuccess();
        }
    }

    /**
     * The lock is held for the whole wait of up to 3 s, and the module is closed only after the
     * inventory thread has had that time to finish.
     */
    public synchronized void disConnect() {
        looping = false;
        if (readerThread != null) {
            try {
                readerThread.join(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            readerThread = null;
        }
        if (uhfModule != null) {
            uhfModule.close();
            uhfModule = null;
        }
        initFlag = 0;
    }

    /**
     * 打开扫码头 (未打开时), 设置扫码回调并开始解码
     */
    public synchronized boolean startScan(Context context, DecoderCallback callback) {
        SoftEngine engine = SoftEngine.getInstance();
        if (!engine.isOpen()) {
            // The decoder is set up once, in the app's private "nlscan" directory, and later calls
            // reuse the open engine.
            String path = context.getDir("nlscan", Context.MODE_PRIVATE).getAbsolutePath();
            if (!engine.initSoftEngine(path) || !engine.Open()) {
                return false;
            }
        }
        engine.setScanningCallback(new SoftEngine.ScanningCallback() {
            @Override
            public int onScanningCallback(int event, int busyCode, byte[] bytes, int length) {
                // The text starts at offset 128 of the buffer: a length of 140 gives a
                // 12-character string. A null buffer or a length of 128 or less is reported as
                // onFail with the event and busy codes.
                if (bytes != null && length > 128) {
                    callback.onSuccess(new String(bytes, 128, length - 128));
                } else {
                    callback.onFail(event, busyCode);
                }
                return 0;
            }
        });
        // openScan holds whether decoding actually started, not just that it was requested.
        openScan = engine.StartDecode();
        return openScan;
    }

    public synchronized boolean isOpenScan() {
        return openScan;
    }

    public synchronized boolean stopScan(Context context) {
        // The flag is cleared even if StopDecode fails.
        openScan = false;
        return SoftEngine.getInstance().StopDecode();
    }

    /**
     * 在 USB 上打开 comPro 读卡器
     */
    public synchronized boolean initIcScan(Activity activity) {
        icReader = new Function_comPro(activity, null);
        icHandle = icReader.lc_init_ex(Function_comPro.PT_USB, new char[0], 0);
        // Only a handle above zero counts as opened, and icStartScan checks the same rule.
        return icHandle > 0;
    }

    /**
     * 1 已开始, 2 正在扫描, 3 未初始化; 子线程寻卡, 新卡的 UID (十六进制) 回调 onResult,
     * 读卡器不应答时回调 onInterrupt
     */
    public synchronized int icStartScan(IcScanCallback callback) {
        if (icHandle <= 0) {
            return 3;
        }
        if (icScanning) {
            return 2;
        }
        icScanning = true;
        // The reader and handle are copied, so a later initIcScan does not change the loop that is
        // already running.
        Function_comPro reader = icReader;
        int handle = icHandle;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String last = null;
                byte[] data = new byte[32];
                byte[] len = new byte[1];
                int[] serial = new int[1];
                byte[] state = new byte[1];
                while (icScanning) {
                    // The reader is polled every 200 ms. Only ERR_TIMEOUT ends the loop, with
                    // onInterrupt, and any other non-zero result counts as no card present.
                    int rtn = reader.lc_card(handle, (byte) 1, data, len, serial, state);
                    if (rtn == protocol.ERR_TIMEOUT) {
                        icScanning = false;
                        callback.onInterrupt();
                        return;
                    }
                    String uid = null;
                    if (rtn == 0) {
                        StringBuilder sb = new StringBuilder();
                        // The first len[0] bytes become uppercase hex: 0x04, 0xA1 becomes "04A1".
                        for (int i = 0; i < len[0]; i++) {
                            sb.append(String.format("%02X", data[i] & 0xff));
                        }
                        uid = sb.toString();
                        if (!uid.equals(last)) {
                            callback.onResult(uid);
                        }
                    }
                    // last becomes null whenever no card is read, so the same card is reported
                    // again after it leaves and comes back.
                    last = uid;
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }).start();
        return 1;
    }

    public void icStopScan() {
        // The polling thread sees this at its next check and ends without any callback.
        icScanning = false;
    }
}
