/*
 * Reports whether an inventory loop was stopped and its thread finished.
 */
package com.library.mlethe.hqkj.uhf.callback;

public interface StopCallback {
    void onSuccess();

    void onFail();
}
