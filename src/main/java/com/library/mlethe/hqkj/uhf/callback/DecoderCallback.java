/*
 * Receives barcode text, or the decoder's failure event and busy codes.
 */
package com.library.mlethe.hqkj.uhf.callback;

public interface DecoderCallback {
    void onSuccess(String value);

    void onFail(int code, int busyCode);
}
