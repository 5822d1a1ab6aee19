/*
 * call() only posts the authenticate to the main thread and returns, so its future completes
 * before the password is even written.
 */
package com.sysanex.sdk.central.task;

import android.os.Handler;
import android.os.Looper;

import com.sysanex.sdk.central.BluetoothGattWriter;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

/**
 * Runs the writer's authenticate on the main looper, as ChangeTask does for a property write.
 */
public class AuthenticateTask implements Callable<Void> {

	/**
	 * Weak, so a queued task keeps no writer alive; if the writer is already gone, nothing is
	 * posted.
	 */
	private WeakReference<BluetoothGattWriter> writerRef;
	private String password;

	public AuthenticateTask(BluetoothGattWriter writer, String password) {
		this.writerRef = new WeakReference<BluetoothGattWriter>(writer);
		this.password = password;
	}

	@Override
	public Void call() throws Exception {
		if (writerRef.get() != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// Checked again, since the writer can be collected between posting and
					// running.
					BluetoothGattWriter writer = writerRef.get();
					if (writer != null) {
						writer.authenticate(password);
					}
				}
			});
		}
		return null;
	}
}
