package com.zkteco.android.biometric.module.idcard;

import android.content.Context;

import com.zkteco.android.biometric.core.device.TransportType;

import java.util.Map;

/** Stand-in for the ID card reader's SDK (a device): makes the reader object. */
public class IDCardReaderFactory {

    public static IDCardReader createIDCardReader(Context context, TransportType type, Map<String, Object> params) {
        // Context, type and params are all ignored here, while the SDK takes the serial port's
        // path and baud rate from params.
        return new IDCardReader();
    }

    public static void destroy(IDCardReader reader) {
    }
}
