package io.dcloud.feature.uniapp.bridge;

/** Stand-in for the uni-app host bridge: the JS callback a module method replies to. */
public interface UniJSCallback {
    /** replies and ends the callback */
    void invoke(Object data);

    /** replies and keeps the callback for later replies */
    void invokeAndKeepAlive(Object data);
}
