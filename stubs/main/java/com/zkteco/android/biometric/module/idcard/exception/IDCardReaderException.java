package com.zkteco.android.biometric.module.idcard.exception;

/** Stand-in for the ID card reader's SDK (a device): a reader error. */
public class IDCardReaderException extends Exception {
    public IDCardReaderException(String message) {
        super(message);
    }
}
