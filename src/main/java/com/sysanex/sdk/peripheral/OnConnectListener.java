package com.sysanex.sdk.peripheral;

/**
 * Told how a connection to a peripheral goes.
 */
public interface OnConnectListener {

    void onConnected(Peripheral peripheral, boolean needAuthentication);

    void onDisconnected(Peripheral peripheral);

    void onError(Peripheral peripheral);
}
