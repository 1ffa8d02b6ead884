package com.zkteco.android.biometric.core.device;

/** Stand-in for the ID card reader's SDK (a device): how the reader is attached. */
public enum TransportType {
    /**
     * Only SERIALPORT is defined here, while the SDK's TransportType also has USB.
     */
    SERIALPORT
}
