package com.zaldelia.sp.lifecycle;

/**
 * Receiver of the network events AppLifecycleHelper reports, on the main thread.
 */
public interface ScreenStateListener {
    /**
     * The network is back; status is the state NetUtil.getNetWorkState() gives.
     */
    default void onStatusChanged(int status) {
    }

    /**
     * The network is lost.
     */
    default void onDisplayReady() {
    }
}
