/*
 * Inventory events: start, one per tag (EPC, RSSI), failure, stop.
 */
package com.library.mlethe.hqkj.uhf.callback;

public interface ReaderCallback {
    void onStart();

    void onSuccess(String epc, int rssi);

    void onFail(int code);

    void onStop();
}
