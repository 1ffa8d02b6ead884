/*
 * Receives a newly seen card UID or notice of polling stopped.
 */
package com.library.mlethe.hqkj.uhf.callback;

public interface IcScanCallback {
    void onResult(String value);

    void onInterrupt();
}
