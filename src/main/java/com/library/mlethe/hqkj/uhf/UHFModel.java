/*
 * Bridges handheld-device hardware to a uni-app page through JS-callable methods. It covers a
 * SoftEngine barcode decoder driven by the Cm60 methods, a UHF tag reader, scanner and IC card
 * scanner reached through the UHFClient singleton, and an IDCardReader on a serial port, plus MD5
 * and PasswordEncoder helpers. Replies are fastjson JSONObjects carrying a "status" and a "msg",
 * passed to the caller's UniJSCallback: invoke sends a final reply, and invokeAndKeepAlive is used
 * where later events such as scan results arrive on the same callback. The decoder is prepared by
 * initScanCm60 before the other Cm60 calls, and initIdReader stores the idCardReader field that
 * startReadSingle and freeIdReader use. UHF and scanner state live in UHFClient, so those methods
 * only query it and forward.
 */
package com.library.mlethe.hqkj.uhf;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.dawn.decoderapijni.SoftEngine;
import com.hc.so.HcPowerCtrl;
import com.library.mlethe.hqkj.uhf.callback.DecoderCallback;
import com.library.mlethe.hqkj.uhf.callback.IcScanCallback;
import com.library.mlethe.hqkj.uhf.callback.ReaderCallback;
import com.library.mlethe.hqkj.uhf.callback.ReaderInitCallback;
import com.library.mlethe.hqkj.uhf.callback.StopCallback;
import com.library.mlethe.hqkj.uhf.utils.Md5Util;
import com.library.mlethe.hqkj.uhf.utils.PasswordEncoder;
import com.library.mlethe.hqkj.uhf.utils.SoundUtil;
import com.zkteco.android.biometric.core.device.TransportType;
import com.zkteco.android.biometric.module.idcard.IDCardReader;
import com.zkteco.android.biometric.module.idcard.IDCardReaderFactory;
import com.zkteco.android.biometric.module.idcard.exception.IDCardReaderException;
import com.zkteco.android.biometric.module.idcard.meta.IDCardInfo;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Hardware state mostly lives in the SoftEngine and UHFClient singletons, fetched afresh on each
 * call; this class itself holds the idCardReader handle, and mUniSDKInstance supplies the Android
 * Context used for sound, vibration and device setup.
 */
public class UHFModel extends UniModule {

    /**
     * @param uniJSCallback 模块回调
     * @param appKey        AppKey
     * @param apiKey        ApiKey
     */
    @UniJSMethod
    public void setScanCm60Parameter(UniJSCallback uniJSCallback,String appKey,String apiKey , String channelID) {
        // ScanSet's result decides the reply: only 1 counts as success (200); any other value,
        // such as 0 or a negative code, is echoed after "错误码 = " in a 201 message whose text asks
        // the caller to initialise first.
        int ret = SoftEngine.getInstance().ScanSet(appKey , apiKey , channelID);
        JSONObject data = new JSONObject();
        if(ret ==1){
            data.put("status", 200);
            data.put("msg", "设置成功") ;
        }else {
            data.put("status", 201);
            data.put("msg", "设置失败，请先初始化"+",错误码 = " + ret) ;
        }
        uniJSCallback.invoke(data);
    }

    /**
     * CM60扫码枪，初始化
     *
     * @param uniJSCallback 模块回调
     */
    @UniJSMethod
    public void initScanCm60(UniJSCallback uniJSCallback) {
        // The sound is loaded before the engine is opened so that startScanCm60 with sound = true
        // can play it; loading happens even when openCm60 later fails.
        SoundUtil.getInstance().init(mUniSDKInstance.getContext(),R.raw.dingdj5);
        // openCm60 reports true only when both initSoftEngine and Open succeed, so either step
        // failing gives 201.
        boolean  ret = openCm60(mUniSDKInstance.getContext());
        JSONObject data = new JSONObject();
        if(ret){
            data.put("status", 200);
            data.put("msg", "二维cm60已初始化成功,版本2") ;
        }else {
            data.put("status", 201);
            data.put("msg", "二维cm60初始化失败") ;
        }
        uniJSCallback.invoke(data);
    }

    /**
     * @param uniJSCallback 模块回调
     * @param sound         播放音乐
     */
    @UniJSMethod
    public void startScanCm60(UniJSCallback uniJSCallback, boolean sound , boolean vibrator ) {
        boolean ret = false;
        // The StartDecode result only picks the first reply, 200 or 201; the scanning callback
        // below is registered either way.
        ret = SoftEngine.getInstance().StartDecode();
        JSONObject data = new JSONObject();
        if (ret) {
            data.put("status", 200);
            data.put("msg", "扫描-调用成功") ;
        }else {
            data.put("status", 201);
            data.put("msg", "扫描调用失败");
        }
        // Kept alive because each later decode event reuses this same callback with status 203.
        uniJSCallback.invokeAndKeepAlive(data);
        // Registered on every startScanCm60 call; sound and vibrator are captured from that call,
        // so changing them needs another startScanCm60.
        SoftEngine.getInstance().setScanningCallback(new SoftEngine.ScanningCallback() {
            @Override
            public int onScanningCallback(int event, int busyCode, byte[] bytes, int length) {
                // A null buffer is ignored: no reply is sent, and 0 is returned as on the normal
                // path.
                if (bytes == null) {
                    return 0;
                }
                int end = 0;
                while(bytes[end] != 0)
                {
                    end++;
                }
                // The decoded text starts at byte offset 128 and runs to length, so length must be
                // at least 128. For example, length = 140 yields the 12 bytes at offsets 128..139,
                // decoded with the platform default charset.
                String text = new String(bytes, 128, length - 128);
                // Decoded text travels in "msg" under status 203, not in a "data" key as the
                // startScan replies use.
                JSONObject data = new JSONObject();
                data.put("status", 203);
                data.put("msg", text) ;
                uniJSCallback.invokeAndKeepAlive(data);
                if(sound){//响声
                    SoundUtil.getInstance().play();
                }
                if(vibrator){//震动
                    // The Vibrator service is looked up from the module's Context on each event.
                    Vibrator vib = (Vibrator) mUniSDKInstance.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    // 参数是震动时间(long类型)，表示震动0.3s
                    vib.vibrate(300);
                }
                return 0;
            }
        });
    }

    @UniJSMethod
    public void stopCm60(UniJSCallback uniJSCallback){
        // StopDecode only halts decoding, while closeCm60 calls Close; both send identical
        // messages, so the caller tells them apart only by which method it invoked.
        boolean ret = SoftEngine.getInstance().StopDecode();
        JSONObject data = new JSONObject();
        if(ret){
            data.put("status", 200);
            data.put("msg", "扫描关闭成功");
        }else{
            data.put("status", 201);
            data.put("msg", "扫描关闭失败");
        }
        uniJSCallback.invoke(data);
    }

    @UniJSMethod
    public void closeCm60(UniJSCallback uniJSCallback){
        boolean ret = SoftEngine.getInstance().Close();
        JSONObject data = new JSONObject();
        if(ret){
            data.put("status", 200);
            data.put("msg", "扫描关闭成功");
        }else{
            data.put("status", 201);
            data.put("msg", "扫描关闭失败");
        }
        uniJSCallback.invoke(data);
    }
    /**
     * 硬扫Cm60，打开
     */
    public boolean openCm60(Context context ){
        // getDir returns an app-private directory named "nlscan", creating it when absent, and its
        // absolute path is the working path handed to initSoftEngine.
        String path = context.getDir("nlscan", Context.MODE_PRIVATE).getAbsolutePath();
        boolean ret = SoftEngine.getInstance().initSoftEngine(path);
        // Open is tried only after initSoftEngine succeeds; the log lines tell which step failed,
        // with "2失败" marking the init step.
        if(ret){
            boolean ret2 = SoftEngine.getInstance().Open();
            if(ret2){
                Log.e("TAG", "openCm60: 成功");
                return true;
            }
            Log.e("TAG", "openCm60: 失败");
            return false;
        }
        Log.e("TAG", "openCm60: 2失败");
        return false;
    }



















    ExecutorService mExecutorService;

    boolean bStopped = true;


    // 初始化UHF
    @UniJSMethod
    public void uhfInit(UniJSCallback uniJSCallback) {
        // The singleton carries init progress across calls, which getInitFlag reads below.
        UHFClient uhfClient = UHFClient.getInstance();
        // 初始化SDK电源
        HcPowerCtrl hcPowerCtrl = new HcPowerCtrl();
        // The identity control and power lines are switched on at every call, control first,
        // before the init flag is checked, so an already initialised reader also gets them
        // re-enabled.
        hcPowerCtrl.identityCtrl(1);
        hcPowerCtrl.identityPower(1);
        int initFlag = uhfClient.getInitFlag();
        // getInitFlag is read as three cases: 0 starts init and the reply comes later from
        // ReaderInitCallback (200 or 201); 1 replies 202 at once; any other value replies 203.
        if (initFlag == 0) {
            uhfClient.init(mUniSDKInstance.getContext(), new ReaderInitCallback() {
                @Override
                public void onSuccess() {
                    JSONObject data = new JSONObject();
                    data.put("status", 200);
                    data.put("msg", "初始化成功");
                    uniJSCallback.invoke(data);
                }

                @Override
                public void onFail() {
                    JSONObject data = new JSONObject();
                    data.put("status", 201);
                    data.put("msg", "初始化失败");
                    uniJSCallback.invoke(data);

                }
            });
        } else if (initFlag == 1) {
            JSONObject data = new JSONObject();
            data.put("status", 202);
            data.put("msg", "正在初始化中");
            uniJSCallback.invoke(data);
        } else {
            JSONObject data = new JSONObject();
            data.put("status", 203);
            data.put("msg", "已初始化成功");
            uniJSCallback.invoke(data);
        }

    }

    /**
     * 判断当前正在执行的状态
     *
     * @param uniJSCallback 异步回调
     */
    @UniJSMethod
    public void isRunning(UniJSCallback uniJSCallback) {
        UHFClient uhfClient = UHFClient.getInstance();
        JSONObject data = new JSONObject();
        // Unlike the other replies, "status" here is the boolean from isLooping, not a numeric
        // code.
        boolean flag = uhfClient.isLooping();
        data.put("status", flag);
        data.put("msg", flag ? "正在扫描中" : "未开始扫描");
        uniJSCallback.invoke(data);
    }

    @UniJSMethod
    public void switchReader(JSONObject options, UniJSCallback uniJSCallback) {
        UHFClient uhfClient = UHFClient.getInstance();
        // Acts as a toggle: when no loop is running it starts one, otherwise it stops the current
        // one and replies 100 or 101 instead of the scan codes.
        if (!uhfClient.isLooping()) {
            try {
                // A null options object, or any exception from reading "isSingle" and "power" or
                // from starting the reader, lands in the catch below with status 203 and the
                // exception message.
                uhfClient.switchReader(options.getBoolean("isSingle"), options.getInteger("power"), new ReaderCallback() {
                    @Override
                    public void onStart() {
                        JSONObject data = new JSONObject();
                        data.put("status", 0);
                        data.put("msg", "开始扫描");
                        uniJSCallback.invokeAndKeepAlive(data);
                    }

                    @Override
                    public void onSuccess(String epc, int rssi) {
                        JSONObject data = new JSONObject();
                        data.put("status", 200);
                        data.put("epc", epc);
                        data.put("rssi", rssi);
                        data.put("msg", "扫描成功");
                        uniJSCallback.invokeAndKeepAlive(data);
                    }

                    @Override
                    public void onFail(int code) {
                        JSONObject data = new JSONObject();
                        data.put("status", 201);
                        data.put("code", code);
                        data.put("msg", "扫描失败");
                        uniJSCallback.invoke(data);
                    }

                    @Override
                    public void onStop() {
                        JSONObject data = new JSONObject();
                        data.put("status", 202);
                        data.put("msg", "停止扫描");
                        uniJSCallback.invoke(data);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                JSONObject data = new JSONObject();
                data.put("status", 203);
                data.put("msg", "数据错误，" + e.getMessage());
                uniJSCallback.invoke(data);
            }
        } else {
            // The stop replies use 100 and 101, which differ from the 200/201 scan events sent on
            // the same callback by the start branch.
            uhfClient.stopReader(new StopCallback() {
                @Override
                public void onSuccess() {
                    JSONObject data = new JSONObject();
                    data.put("status", 100);
                    data.put("msg", "停止扫描成功");
                    uniJSCallback.invoke(data);
                }

                @Override
                public void onFail() {
                    JSONObject data = new JSONObject();
                    data.put("status", 101);
                    data.put("msg", "停止扫描失败");
                    uniJSCallback.invoke(data);
                }
            });
        }
    }

    @UniJSMethod
    public void startReader(JSONObject options, UniJSCallback uniJSCallback) {
        UHFClient uhfClient = UHFClient.getInstance();
        // Same start path and status codes as switchReader, but a running loop is left alone and
        // answered with 203.
        if (!uhfClient.isLooping()) {
            try {
                uhfClient.switchReader(options.getBoolean("isSingle"), options.getInteger("power"), new ReaderCallback() {
                    @Override
                    public void onStart() {
                        JSONObject data = new JSONObject();
                        data.put("status", 0);
                        data.put("msg", "开始扫描");
                        uniJSCallback.invokeAndKeepAlive(data);
                    }

                    @Override
                    public void onSuccess(String epc, int rssi) {
                        JSONObject data = new JSONObject();
                        data.put("status", 200);
                        data.put("epc", epc);
                        data.put("rssi", rssi);
                        data.put("msg", "扫描成功");
                        uniJSCallback.invokeAndKeepAlive(data);
                    }

                    @Override
                    public void onFail(int code) {
                        JSONObject data = new JSONObject();
                        data.put("status", 201);
                        data.put("code", code);
                        data.put("msg", "扫描失败");
                        uniJSCallback.invoke(data);
                    }

                    @Override
                    public void onStop() {
                        JSONObject data = new JSONObject();
                        data.put("status", 202);
                        data.put("msg", "停止扫描");
                        uniJSCallback.invoke(data);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                JSONObject data = new JSONObject();
                data.put("status", 203);
                data.put("msg", "数据错误，" + e.getMessage());
                uniJSCallback.invoke(data);
            }
        } else {
            JSONObject data = new JSONObject();
            data.put("status", 203);
            // Status 203 is also the catch's code above, so a caller must read "msg" to tell
            // "already scanning" from a data error.
            data.put("msg", "正在扫描中");
            uniJSCallback.invoke(data);
        }
    }

    @UniJSMethod
    public void stopReader(UniJSCallback uniJSCallback) {
        UHFClient uhfClient = UHFClient.getInstance();
        // When no loop is running nothing is sent back, so the callback is never invoked.
        if (uhfClient.isLooping()) {
            uhfClient.stopReader(new StopCallback() {
                @Override
                public void onSuccess() {
                    JSONObject data = new JSONObject();
                    data.put("status", 200);
                    data.put("msg", "停止扫描成功");
                    uniJSCallback.invoke(data);
                }

                @Override
                public void onFail() {
                    JSONObject data = new JSONObject();
                    data.put("status", 201);
                    data.put("msg", "停止扫描失败");
                    uniJSCallback.invoke(data);
                }
            });
        }
    }

    @UniJSMethod
    public void disConnect(UniJSCallback uniJSCallback) {
        UHFClient uhfClient = UHFClient.getInstance();
        // The reply is 200 whatever happens inside disConnect, as it returns no value here; only a
        // thrown exception would prevent the reply.
        uhfClient.disConnect();
        JSONObject data = new JSONObject();
        data.put("status", 200);
        data.put("msg", "断开连接成功");
        uniJSCallback.invoke(data);
    }

    @UniJSMethod
    public void md5Encode(JSONObject options, UniJSCallback uniJSCallback) {
        try {
            // A missing "encoding" defaults to "UTF-8" and a missing "uppercase" to false; for
            // options {content: "abc"} the call is MD5Encode("abc", "UTF-8", false). A null or
            // empty result replies 202, and an exception replies 201.
            String result = Md5Util.MD5Encode(options.getString("content"), options.containsKey("encoding") ? options.getString("encoding") : "UTF-8", options.containsKey("uppercase") ? options.getBoolean("uppercase") : false);
            if (result == null || result.isEmpty()) {
                JSONObject data = new JSONObject();
                data.put("status", 202);
                data.put("msg", "加密失败");
                uniJSCallback.invoke(data);
            } else {
                JSONObject data = new JSONObject();
                data.put("status", 200);
                data.put("data", result);
                data.put("msg", "加密成功");
                uniJSCallback.invoke(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject data = new JSONObject();
            data.put("status", 201);
            data.put("msg", "数据错误，" + e.getMessage());
            uniJSCallback.invoke(data);
        }
    }

    @UniJSMethod
    public void encode(JSONObject options, UniJSCallback uniJSCallback) {
        try {
            String result = PasswordEncoder.encode(options.getString("content"));
            // A null result would throw on isEmpty and be answered by the catch with 201; an empty
            // string gives 202.
            if (result.isEmpty()) {
                JSONObject data = new JSONObject();
                data.put("status", 202);
                data.put("msg", "加密失败");
                uniJSCallback.invoke(data);
            } else {
                JSONObject data = new JSONObject();
                data.put("status", 200);
                data.put("data", result);
                data.put("msg", "加密成功");
                uniJSCallback.invoke(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject data = new JSONObject();
            data.put("status", 201);
            data.put("msg", "数据错误，" + e.getMessage());
            uniJSCallback.invoke(data);
        }
    }

    @UniJSMethod
    public void isOpenScan(UniJSCallback uniJSCallback) {
        UHFClient uhfClient = UHFClient.getInstance();
        // Only reports UHFClient's flag; no hardware call is made here.
        boolean flag = uhfClient.isOpenScan();
        if (flag) {
            JSONObject data = new JSONObject();
            data.put("status", 200);
            data.put("msg", "已开始扫描");
            uniJSCallback.invoke(data);
        } else {
            JSONObject data = new JSONObject();
            data.put("status", 201);
            data.put("msg", "未开启扫描");
            uniJSCallback.invoke(data);
        }
    }

    @UniJSMethod
    public void startScan(UniJSCallback uniJSCallback) {
        UHFClient uhfClient = UHFClient.getInstance();
        // Decoded values arrive later as 200 with the value under "data"; onFail is empty, so
        // decode failures send nothing to the page.
        boolean flag = uhfClient.startScan(mUniSDKInstance.getContext(), new DecoderCallback() {
            @Override
            public void onSuccess(String value) {
                JSONObject data = new JSONObject();
                data.put("status", 200);
                data.put("data", value);
                data.put("msg", "扫描成功");
                uniJSCallback.invokeAndKeepAlive(data);
            }

            @Override
            public void onFail(int code, int busyCode) {

            }
        });
        // The start acknowledgement uses 300 and keeps the callback alive, so 200 on this callback
        // comes only from a decoded value.
        if (flag) {
            JSONObject data = new JSONObject();
            data.put("status", 300);
            data.put("msg", "开始扫描");
            uniJSCallback.invokeAndKeepAlive(data);
        } else {
            JSONObject data = new JSONObject();
            data.put("status", 201);
            data.put("msg", "开始扫描失败");
            uniJSCallback.invoke(data);
        }
    }

    @UniJSMethod
    public void stopScan(UniJSCallback uniJSCallback) {
        UHFClient uhfClient = UHFClient.getInstance();
        boolean flag = uhfClient.isOpenScan();
        // stopScan is called only when a scan is open: not open gives 201, a failed stop 202, and
        // a successful one 200.
        if (flag) {
            boolean rs = uhfClient.stopScan(mUniSDKInstance.getContext());
            if (rs) {
                JSONObject data = new JSONObject();
                data.put("status", 200);
                data.put("msg", "已停止扫描");
                uniJSCallback.invoke(data);
            } else {
                JSONObject data = new JSONObject();
                data.put("status", 202);
                data.put("msg", "停止扫描失败");
                uniJSCallback.invoke(data);
            }
        } else {
            JSONObject data = new JSONObject();
            data.put("status", 201);
            data.put("msg", "未开启扫描");
            uniJSCallback.invoke(data);
        }
    }

    @UniJSMethod
    public void initIcScan(UniJSCallback uniJSCallback) {
        try {
            UHFClient uhfClient = UHFClient.getInstance();
            // The cast needs the module's Context to be an Activity; any other Context throws
            // ClassCastException, which the catch answers with 201 and the exception message.
            boolean flag = uhfClient.initIcScan((Activity) mUniSDKInstance.getContext());
            JSONObject data = new JSONObject();
            if (flag) {
                data.put("status", 200);
                data.put("msg", "初始化成功");
            } else {
                data.put("status", 202);
                data.put("msg", "初始化失败");
            }
            uniJSCallback.invoke(data);
        } catch (Exception e) {
            JSONObject data = new JSONObject();
            data.put("status", 201);
            data.put("msg", e.getMessage());
            uniJSCallback.invoke(data);
        }
    }

    @UniJSMethod
    public void icStartScan(UniJSCallback uniJSCallback) {
        try {
            UHFClient uhfClient = UHFClient.getInstance();
            // Card results (200 with "data") and device disconnection (205) both keep the callback
            // alive, so either can arrive after the start acknowledgement.
            int flag = uhfClient.icStartScan(new IcScanCallback() {
                @Override
                public void onResult(String value) {
                    JSONObject data = new JSONObject();
                    data.put("status", 200);
                    data.put("data", value);
                    data.put("msg", "识别成功");
                    uniJSCallback.invokeAndKeepAlive(data);
                }

                @Override
                public void onInterrupt() {
                    JSONObject data = new JSONObject();
                    data.put("status", 205);
                    data.put("msg", "识别设备连接断开");
                    uniJSCallback.invokeAndKeepAlive(data);
                }
            });
            JSONObject data = new JSONObject();
            // icStartScan's return code maps as follows: 1 gives 300 with the callback kept alive,
            // 2 gives 203 (already running), 3 gives 204 (not initialised), and anything else
            // gives 202.
            if (flag == 1) {
                data.put("status", 300);
                data.put("msg", "方法已执行");
                uniJSCallback.invokeAndKeepAlive(data);
            } else if (flag == 2) {
                data.put("status", 203);
                data.put("msg", "扫描正在执行中");
                uniJSCallback.invoke(data);
            } else if (flag == 3) {
                data.put("status", 204);
                data.put("msg", "IC卡扫描未初始化");
                uniJSCallback.invoke(data);
            } else {
                data.put("status", 202);
                data.put("msg", "执行扫描失败");
                uniJSCallback.invoke(data);
            }
        } catch (Exception e) {
            JSONObject data = new JSONObject();
            data.put("status", 201);
            data.put("msg", e.getMessage());
            uniJSCallback.invoke(data);
        }
    }

    @UniJSMethod
    public void icStopScan(UniJSCallback uniJSCallback) {
        try {
            UHFClient uhfClient = UHFClient.getInstance();
            // Any return without an exception is reported as 200; an exception gives 201 with its
            // message.
            uhfClient.icStopScan();
            JSONObject data = new JSONObject();
            data.put("status", 200);
            data.put("msg", "方法已执行");
            uniJSCallback.invoke(data);
        } catch (Exception e) {
            JSONObject data = new JSONObject();
            data.put("status", 201);
            data.put("msg", e.getMessage());
            uniJSCallback.invoke(data);
        }
    }

    @UniJSMethod
    public void initIdReader(UniJSCallback uniJSCallback) {
        HcPowerCtrl hcPowerCtrl = new HcPowerCtrl();
        // Here power is switched on before control, the opposite order to uhfInit, and the calling
        // thread is then blocked for 150 ms before the reader is created.
        hcPowerCtrl.identityPower(1);
        hcPowerCtrl.identityCtrl(1);
        SystemClock.sleep(150);
        Log.e("TAG", "initIdReader: " );
        // Serial transport settings read by IDCardReaderFactory: the device node and a baud rate
        // of 115200.
        Map<String, Object> idrparams = new HashMap<>();
        idrparams.put("param.key.serialname","/dev/ttysWK1");
        idrparams.put("param.key.baudrate",115200);
        // Overwrites the field on each call; a null result skips open and is reported as 201
        // below.
        idCardReader = IDCardReaderFactory.createIDCardReader(mUniSDKInstance.getContext(), TransportType.SERIALPORT, idrparams);
        try {
            // A reader that fails to open is dropped, so the reply below is 201.
            if (idCardReader != null)
                idCardReader.open(0);//打开读卡器;
        } catch (IDCardReaderException e) {
            e.printStackTrace();
            IDCardReaderFactory.destroy(idCardReader);
            idCardReader = null;
        }
        JSONObject data = new JSONObject();
        // Success is judged only by the field being non-null after the open attempt.
        if (idCardReader!=null) {
            // 成功
            data.put("status", 200);
            data.put("msg", "初始化成功，版本3");
            Log.e("TAG", "成功: " );
        }else {
            data.put("status", 201);
            Log.e("TAG", "失败: " );
            data.put("msg", "初始化失败");
        }
        uniJSCallback.invoke(data);
    }

    /**
     * 读取身份证信息
     * @param uniJSCallback 客户回调
     */
    @UniJSMethod
    public void startReadSingle(UniJSCallback uniJSCallback) {
        // startReadSingle needs a prior successful initIdReader; without it the reply is 201 and
        // no hardware call is made.
        if (idCardReader == null) {
            JSONObject data = new JSONObject();
            data.put("status", 201);
            data.put("msg", "读卡失败3 == 未初始化");
            uniJSCallback.invoke(data);
            return;
        }
        try
        {
            // The read runs in a fixed order: findCard, selectCard, an 80 ms pause, then
            // readCardEx. A failure at any step replies 201 and returns, with "读卡失败3" marking the
            // stages before the read itself.
            idCardReader.findCard(0);
            idCardReader.selectCard(0);
        }
        catch (IDCardReaderException e)
        {
            JSONObject data = new JSONObject();
            data.put("status", 201);
            data.put("msg", "读卡失败3 == " + e.getMessage());
            uniJSCallback.invoke(data);
            return;
        }
        try {
            Thread.sleep(80);
        } catch (InterruptedException e) {
            e.printStackTrace();
            JSONObject data = new JSONObject();
            data.put("status", 201);
            data.put("msg", "读卡失败3 == " + e.getMessage());
            uniJSCallback.invoke(data);
            return;
        }
        int nReturn;
        try
        {
            // A readCardEx exception replies "读卡失败 = " followed by the exception message, while an
            // unexpected return code gets the same prefix followed by the code.
            nReturn = idCardReader.readCardEx(0, 0);
        }catch (IDCardReaderException e)
        {
            JSONObject data = new JSONObject();
            data.put("status", 201);
            data.put("msg", "读卡失败 = " + e.getMessage());
            uniJSCallback.invoke(data);
            return;
        }
        // Return values 1 and 3 reply with the card's text; any other value replies 201 with it.
        if((nReturn == 1) || (nReturn == 3))
        {
            if(nReturn == 1 || (nReturn == 3))
            {
                // All fields come from getLastIDCardInfo, taken straight after readCardEx returned
                // 1 or 3.
                IDCardInfo idCardInfo = idCardReader.getLastIDCardInfo();
                String name  = idCardInfo.getName();//姓名
                String strNation = idCardInfo.getNation();//民族
                String strBirth = idCardInfo.getBirth();//出生日期
                String province = idCardInfo.getAddress();//住址
                String cardno = idCardInfo.getId();//证件号
                String end = idCardInfo.getValidityTime();//有效期限
                String strIssueAt = idCardInfo.getDepart();
                // The birth string is cut at fixed positions: characters 0–3 give the year, 5–6
                // the month and 8–9 the day, while characters 4 and 7 are skipped. A string
                // shorter than ten characters throws StringIndexOutOfBoundsException, which no
                // catch in this method handles.
                String year = strBirth.substring(0,4);
                String month = strBirth.substring(5,7);
                String day = strBirth.substring(8,10);


                // The address is sent under "address" and the validity period under "strEffext";
                // year, month and day are sent as the substrings taken above.
                JSONObject data = new JSONObject();
                data.put("status", 200);
                data.put("msg", "读证2成功");
                data.put("name", name);
                data.put("idNumber", cardno);
                data.put("sex", idCardInfo.getSex());
                data.put("address", province);
                data.put("strNation", strNation);
                data.put("strIssueAt", strIssueAt);
                data.put("strEffext", end);
                data.put("year", year);
                data.put("month", month);
                data.put("day", day);
                uniJSCallback.invoke(data);
            }
        }
        else
        {
            JSONObject data = new JSONObject();
            data.put("status", 201);
            data.put("msg", "读卡失败 = " + nReturn);
            uniJSCallback.invoke(data);
        }
    }


    @UniJSMethod
    public void stopRead(UniJSCallback uniJSCallback) {
        // Only sets bStopped and replies 200; the reader and its power lines are left as they are.
        bStopped = true;
        JSONObject data = new JSONObject();
        data.put("status", 200);
        data.put("msg", "停止成功");
        uniJSCallback.invoke(data);
    }

    @UniJSMethod
    public void freeIdReader(UniJSCallback uniJSCallback) {
        bStopped = true;
        // Close failures are only printed and destroy still runs; the power lines below are
        // switched off even when no reader was ever created.
        if (idCardReader != null) {
            try {
                idCardReader.close(0);
            } catch (IDCardReaderException e) {
                e.printStackTrace();
            }
            IDCardReaderFactory.destroy(idCardReader);
        }
        HcPowerCtrl hcPowerCtrl = new HcPowerCtrl();
        // Control is switched off before power, the reverse of the order initIdReader switches
        // them on, and the reply is 200 in every case.
        hcPowerCtrl.identityCtrl(0);
        hcPowerCtrl.identityPower(0);
        JSONObject data = new JSONObject();
        data.put("status", 200);
        data.put("msg", "关闭成功");
        uniJSCallback.invoke(data);
    }
//===========这里是身份证===========


    private IDCardReader idCardReader = null;
}
