/*
 * Reports whether the UHF module opened on its background thread.
 */
package com.library.mlethe.hqkj.uhf.callback;

public interface ReaderInitCallback {
    void onSuccess();

    void onFail();
}
