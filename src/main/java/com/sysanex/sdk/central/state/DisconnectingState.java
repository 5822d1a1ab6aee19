package com.sysanex.sdk.central.state;

import com.sysanex.sdk.connection.BLEConnection;

/**
 * Knows the connection it acts on.
 */
public class DisconnectingState extends CentralState {

    private BLEConnection connection;

    public DisconnectingState(BLEConnection connection) {
        this.connection = connection;
    }
}
