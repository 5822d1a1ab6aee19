/*
 * Run on an executor, call() closes the old link, starts a new GATT connection, records it in the
 * shared connecting state, makes that state current and then passes the new BLEConnection to the
 * task listener so the caller can keep it. The peripheral listener goes to the new connection,
 * which reports the link's outcome to it. The task listener only learns which object now holds the
 * link.
 */
package com.sysanex.sdk.central.task;

import android.content.Context;

import com.sysanex.sdk.central.CentralStateProvider;
import com.sysanex.sdk.connection.BLEConnection;
import com.sysanex.sdk.peripheral.OnConnectListener;
import com.sysanex.sdk.peripheral.Peripheral;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Replaces the given connection, if any, with a new one to the peripheral and reports the new one
 * to the task's listener.
 */
public class ConnectTask implements Callable<Void> {

	/**
	 * Shares its simple name with the peripheral package's listener, which is why that one is
	 * written fully qualified in this class.
	 */
	public interface OnConnectListener {
		void onConnected(BLEConnection connection);
	}

	private BLEConnection connection;
	private Context context;
	private Peripheral peripheral;
	private com.sysanex.sdk.peripheral.OnConnectListener listener;
	private ScheduledExecutorService executorService;
	private CentralStateProvider stateProvider;
	private OnConnectListener taskListener;

	public ConnectTask(BLEConnection connection, Context context, Peripheral peripheral,
			com.sysanex.sdk.peripheral.OnConnectListener listener, ScheduledExecutorService executorService,
			CentralStateProvider stateProvider) {
		this.connection = connection;
		this.context = context;
		this.peripheral = peripheral;
		this.listener = listener;
		this.executorService = executorService;
		this.stateProvider = stateProvider;
	}

	/**
	 * Optional; without it call() still connects, but no one receives the new connection.
	 */
	public void setOnConnectListener(OnConnectListener taskListener) {
		this.taskListener = taskListener;
	}

	@Override
	public Void call() throws Exception {
		if (connection != null) {
			connection.disconnect();
		}
		BLEConnection newConnection = new BLEConnection(context, peripheral, listener, executorService, stateProvider);
		newConnection.connect();
		stateProvider.getConnectingState().setBLEConnection(newConnection);
		stateProvider.setCurrentState(stateProvider.getConnectingState());
		if (taskListener != null) {
			taskListener.onConnected(newConnection);
		}
		return null;
	}
}
