/*
 * Carries one property change for a peripheral and, when invoked, posts the matching
 * BluetoothGattWriter call onto the Android main thread. call() does no writing itself and returns
 * null at once. The write happens later, when the main looper runs the posted Runnable, which
 * picks the writer method from the event code.
 */
package com.sysanex.sdk.central.task;

import android.os.Handler;
import android.os.Looper;

import com.sysanex.sdk.central.BluetoothGattWriter;
import com.sysanex.sdk.peripheral.PeripheralChangeEvent;
import com.sysanex.sdk.time.SleepTime;
import com.sysanex.sdk.time.Time;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

public class ChangeTask<T> implements Callable<Void> {

	/**
	 * Held weakly so a queued task doesn't keep the writer alive; if it is gone when call() runs,
	 * nothing is posted, and if it is gone when the posted write runs, nothing is written.
	 */
	private WeakReference<BluetoothGattWriter> writerRef;
	private PeripheralChangeEvent event;
	private T value;
	
	public ChangeTask(BluetoothGattWriter writer, PeripheralChangeEvent event, T value) {
		this.writerRef = new WeakReference<BluetoothGattWriter>(writer);
		this.event = event;
		this.value = value;
	}
	
	@Override
	public Void call() throws Exception {
		if (writerRef.get() != null) {
			// The Handler is bound to the main looper, so the write runs on the main thread
			// whatever thread invokes call().
			Handler changeHandler = new Handler(Looper.getMainLooper());
			changeHandler.post(new Runnable() {
				
				// Each cast relies on the caller pairing the event code with a value of the type
				// that writer method takes; a mismatch throws ClassCastException on the main
				// thread.
				@SuppressWarnings("unchecked")
                @Override
				public void run() {
					// The writer may have been collected since call() posted this.
					BluetoothGattWriter writer = writerRef.get();
					if (writer == null) {
						return;
					}
					// An event code not listed here matches no case, so nothing is written.
					switch(event.getEvent()) {
					case PeripheralChangeEvent.CHANGE_TX_POWER:
						writer.changeTxPower((Integer)value);
						break;
						
					case PeripheralChangeEvent.CHANGE_MAJOR:
						writer.changeMajor((Integer)value);
						break;
						
					case PeripheralChangeEvent.CHANGE_MINOR:
						writer.changeMinor((Integer)value);
						break;
						
					case PeripheralChangeEvent.CHANGE_PROXIMITY_UUID:
						writer.changeProximityUUID((String)value);
						break;
					
					case PeripheralChangeEvent.CHANGE_ADVERTISEMENT_INTERVAL:
						writer.changeAdvertisementTimeInterval((Float)value);
						break;
						
					case PeripheralChangeEvent.CHANGE_PASSWORD:
						writer.changePassword((String)value);
						break;
						
					case PeripheralChangeEvent.CHANGE_CURRENT_TIME:
					    writer.changeCurrentTime((Time)value);
					    break;
					    
					case PeripheralChangeEvent.CHANGE_SLEEP_TIME:
                        writer.changeSleepTime((SleepTime)value);
                        break;
                        
					case PeripheralChangeEvent.CHANGE_BDNAME:
						writer.changeBdName((String)value);
						break;
						
					case PeripheralChangeEvent.CHANGE_LED_MODE:
						writer.changeLEDMode((Integer)value);
						break;
					}					
				}
			});
		}
		
		return null;
	}
}
