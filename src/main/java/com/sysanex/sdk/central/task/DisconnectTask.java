/*
 * Lets BLEConnection.disconnect run on an executor; the connection itself closes the GATT link and
 * sets the disconnected state, so nothing else happens here.
 */
package com.sysanex.sdk.central.task;

import com.sysanex.sdk.connection.BLEConnection;

import java.util.concurrent.Callable;

/**
 * Disconnects the given connection; nothing happens without one.
 */
public class DisconnectTask implements Callable<Void> {

	private BLEConnection connection;

	public DisconnectTask(BLEConnection connection) {
		this.connection = connection;
	}

	@Override
	public Void call() throws Exception {
		if (connection != null) {
			connection.disconnect();
		}
		return null;
	}
}
