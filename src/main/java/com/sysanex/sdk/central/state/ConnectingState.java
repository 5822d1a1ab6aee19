/*
 * One shared instance, so ConnectTask points it at each new connection through setBLEConnection
 * before making it the current state.
 */
package com.sysanex.sdk.central.state;

import com.sysanex.sdk.connection.BLEConnection;

/**
 * Knows the connection it acts on.
 */
public class ConnectingState extends CentralState {

    private BLEConnection connection;

    public ConnectingState(BLEConnection connection) {
        this.connection = connection;
    }

    public void setBLEConnection(BLEConnection connection) {
        this.connection = connection;
    }
}
