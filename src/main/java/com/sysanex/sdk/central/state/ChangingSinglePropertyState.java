/*
 * Current during one property change; BLEConnection returns to the authenticated state when that
 * write or read reports back.
 */
package com.sysanex.sdk.central.state;

import com.sysanex.sdk.connection.BLEConnection;

/**
 * Knows the connection it acts on.
 */
public class ChangingSinglePropertyState extends CentralState {

    private BLEConnection connection;

    public ChangingSinglePropertyState(BLEConnection connection) {
        this.connection = connection;
    }
}
