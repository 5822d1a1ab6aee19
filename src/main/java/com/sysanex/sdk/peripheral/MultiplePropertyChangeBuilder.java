/*
 * Collects a list of peripheral property changes, each recorded with the peripheral's value at the
 * time it was added, and applies them one by one on a background thread. CommitTask and
 * RollbackTask pace the writes through the shared MultipleChangeBinarySemaphore. Each acquires its
 * one-permit semaphore before posting the next write to the main thread, so a write starts only
 * after the permit is released again, and changeFailed() is then read as the outcome of the write
 * before it. CommitTask records rollbackIndex, the index of the write seen to fail, and rollback()
 * and resume() restart from it. The listener's last argument is -1 for a commit failure, 1 when a
 * rollback finished and 0 when a rollback failed.
 */
package com.sysanex.sdk.peripheral;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sysanex.sdk.central.BluetoothGattWriter;
import com.sysanex.sdk.central.CentralStateProvider;
import com.sysanex.sdk.central.CentralStateProviderGetter;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

public class MultiplePropertyChangeBuilder {

	/**
	 * Action codes form the contiguous range 1 to 6; addChangeAction rejects anything outside it.
	 */
	public static final int CHANGE_TX_POWER = 1;
	public static final int CHANGE_PROXIMITY_UUID = 2;
	public static final int CHANGE_MAJOR = 3;
	public static final int CHANGE_MINOR = 4;
	public static final int CHANGE_ADVERTISEMENT_INTERVAL = 5;
	public static final int CHANGE_PASSWORD = 6;
	
	private final String TAG = MultiplePropertyChangeBuilder.class.getSimpleName();
	private BluetoothGattWriter writer;
	private CentralStateProviderGetter stateProviderGetter;
	private PeripheralProvider peripheralProvider;
	private OnChangeMultiplePropertyListener multiplePropertyListener;
	private MultipleChangeBinarySemaphore multipleChangeLock;
		
	private boolean roolbackIfFail = false;
	private int failedActionIndex = -1;
	/**
	 * Starts at -1 and is set by CommitTask to the index of the failed write. For example, with
	 * actions A, B and C, a failure of B is seen while waiting to post C, and rollbackIndex
	 * becomes 1.
	 */
	private int rollbackIndex = -1;
	
	/**
	 * Kept in insertion order with at most one entry per action code, since addChangeAction
	 * refuses duplicates.
	 */
	private LinkedList<ChangeAction> changeActions;
		
	private CommitTask commitTask;
	private RollbackTask rollbackTask;
	
	public MultiplePropertyChangeBuilder(	BluetoothGattWriter writer, 
											CentralStateProviderGetter stateProviderGetter,
											OnChangeMultiplePropertyListener multiplePropertyListener,
											MultipleChangeBinarySemaphore multipleChangeLock,
											PeripheralProvider provider
	) {
		this.changeActions = new LinkedList<ChangeAction>();
		this.writer = writer;
		this.stateProviderGetter = stateProviderGetter;
		this.multiplePropertyListener = multiplePropertyListener;
		this.multipleChangeLock = multipleChangeLock;
		this.peripheralProvider = provider;
	}
	
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		for(ChangeAction action : changeActions) {
			builder.append("(");
			builder.append(action.toString());
			builder.append(")");
		}
		builder.append("]");
		
		return builder.toString();
	}
	
	public String snapshot() {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		for(ChangeAction action : changeActions) {
			builder.append("(");
			builder.append(action.toString());
			builder.append(")");
		}
		builder.append("]");
		
		return builder.toString();
	}
	
	/**
	 * Returns false for an unknown code or a code already queued, and true once the action is
	 * appended.
	 */
	public <T> boolean addChangeAction(int action, T toValue) {
	    Log.d(TAG, "addChangeAction() : changeAction : " + action + ", value : " + toValue);
		if (action < CHANGE_TX_POWER || action > CHANGE_PASSWORD) {
			return false;
		}
		
		for(ChangeAction rhs : changeActions) {
			if (rhs.getAction() == action) {
				return false;
			}
		}
		// The previous value is read now, not at commit time, so a rollback restores what the
		// peripheral held when the action was added.
		Peripheral peripheral = peripheralProvider.getPeripheral();
		Object previousValue = null;
		switch (action) {
		case CHANGE_TX_POWER:
			previousValue = peripheral.getCharacteristics().getTxPower();
			break;
		case CHANGE_PROXIMITY_UUID:
			previousValue = peripheral.getProximityUUID();
			break;
		case CHANGE_MAJOR:
			previousValue = peripheral.getMajor();
			break;
		case CHANGE_MINOR:
			previousValue = peripheral.getMinor();
			break;
		case CHANGE_ADVERTISEMENT_INTERVAL:
			previousValue = peripheral.getCharacteristics().getAdvertisementIntervalTime();
			break;
		case CHANGE_PASSWORD:
			// the password the device was last authenticated with or changed to
			previousValue = peripheral.getPassword();
			break;
		}
		
		ChangeAction<T> changeAction = new ChangeAction(action, toValue, previousValue);
		changeActions.addLast(changeAction);
		
		return true;
	}
	
	/**
	 * A true result only means a new CommitTask was started from index 0; the outcome of the
	 * writes arrives later through the listener. The result is false while an earlier commit
	 * thread is still alive.
	 */
	public boolean commit(boolean whetherRollback) {
		Log.d(TAG, "commit() : rollbackIfFail : " + whetherRollback);
		if (commitTask == null) {
			commitTask = new CommitTask(whetherRollback, multipleChangeLock, 0);
			commitTask.start();
		} else if (commitTask.isAlive()){
			return false;
		} else {
			commitTask = new CommitTask(whetherRollback, multipleChangeLock, 0);
			commitTask.start();
		}

		return true;
	}
	
	/**
	 * Undoes actions 0 to rollbackIndex in reverse order on a new thread. CommitTask also calls
	 * this when a write fails and rollback was requested.
	 */
	public boolean rollback() {
	    Log.d(TAG, "rollback() is called...");
		if (rollbackTask == null) {
			rollbackTask = new RollbackTask(rollbackIndex, multipleChangeLock);
			rollbackTask.start();
		} else if (rollbackTask.isAlive()) {
			return false;
		} else {
			rollbackTask = new RollbackTask(rollbackIndex, multipleChangeLock);
			rollbackTask.start();
		}

		return true;
	}
	
	/**
	 * Restarts the commit at rollbackIndex, re-sending the failed write and those after it, with
	 * rollback on failure turned off. While rollbackIndex is still -1 the skip loop runs zero
	 * times, so it starts from the first action.
	 */
	public boolean resume() {
	    Log.d(TAG, "resume() is called...");
        if (commitTask == null) {
            commitTask = new CommitTask(false, multipleChangeLock, rollbackIndex);
            commitTask.start();
        } else if (commitTask.isAlive()){
            return false;
        } else {
            commitTask = new CommitTask(false, multipleChangeLock, rollbackIndex);
            commitTask.start();
        }

        return true;
    }
	
	@SuppressWarnings("unchecked")
	private void internalChange(final ChangeAction action, final boolean isRollback) {
		Handler changeHandler = new Handler(Looper.getMainLooper());
		changeHandler.post(new Runnable() {
			@Override
			public void run() {
				switch (action.getAction()) {
				case CHANGE_ADVERTISEMENT_INTERVAL:
					if(isRollback) {
						writer.changeAdvertisementTimeIntervalWithDelay((Float)action.getPreviousValue());
					} else {
						writer.changeAdvertisementTimeIntervalWithDelay((Float)action.getToValue());
					}
					break;
					
				case CHANGE_MAJOR:
					if(isRollback) {
						writer.changeMajorWithDelay((Integer)action.getPreviousValue());
					} else {
						writer.changeMajorWithDelay((Integer)action.getToValue());
					}
					break;
					
				case CHANGE_MINOR:
					if(isRollback) {
						writer.changeMinorWithDelay((Integer)action.getPreviousValue());
					} else {
						writer.changeMinorWithDelay((Integer)action.getToValue());
					}
					break;
					
				case CHANGE_PASSWORD:
					if(isRollback) {
						writer.changePasswordWithDelay((String)action.getPreviousValue());
					} else {
						writer.changePasswordWithDelay((String)action.getToValue());
					}
					break;
				
				case CHANGE_PROXIMITY_UUID:
					if(isRollback) {
						writer.changeProximityUUIDWithDelay((String)action.getPreviousValue());
					} else {
						writer.changeProximityUUIDWithDelay((String)action.getToValue());
					}
					break;
				
				case CHANGE_TX_POWER:
					if(isRollback) {
						writer.changeTxPowerWithDelay((Integer)action.getPreviousValue());
					} else {
						writer.changeTxPowerWithDelay((Integer)action.getToValue());
					}
					break;
				}
			}
		});
		
	}
	
	private class ChangeAction<T> {
		
		private int action;
		private T toValue;
		private Object previousValue;
		
		public ChangeAction(int action, T toValue, Object previousValue) {
			this.action = action;
			this.toValue = toValue;
			this.previousValue = previousValue;
		}
		
		public int getAction() {
			return action;
		}
		
		/**
		 * Yields null for a code outside the six cases, which addChangeAction keeps from being
		 * stored.
		 */
		public String getActionInString() {
			String actionStr = null;
			switch(action) {
			case CHANGE_TX_POWER:
				actionStr = "CHANGE_TX_POWER";
				break;
				
			case CHANGE_PROXIMITY_UUID:
				actionStr = "CHANGE_PROXIMITY_UUID";
				break;
				
			case CHANGE_MAJOR:
				actionStr = "CHANGE_MAJOR";
				break;
				
			case CHANGE_MINOR:
				actionStr = "CHANGE_MINOR";
				break;
				
			case CHANGE_ADVERTISEMENT_INTERVAL:
				actionStr = "CHANGE_ADVERTISEMENT_INTERVAL";
				break;
				
			case CHANGE_PASSWORD:
				actionStr = "CHANGE_PASSWORD";
				break;
			}
			
			return actionStr;
		}
		
		public T getToValue() {
			return toValue;
		}
		
		public Object getPreviousValue() {
			return previousValue;
		}
		
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("action : ");
			builder.append(getActionInString());
			builder.append(", toValue : ");
			builder.append(toValue);
			builder.append(", previousValue : ");
			builder.append(previousValue);
			
			return builder.toString();
		}
	}
	
	private class CommitTask extends Thread {

		private final String TAG = CommitTask.class.getSimpleName();
		private boolean rollbackIfFail;
		private MultipleChangeBinarySemaphore lock;
		private int startIndex;
		
		public CommitTask(boolean rollbackIfFail, MultipleChangeBinarySemaphore lock, int startIndex) {
			this.rollbackIfFail = rollbackIfFail;
			this.lock = lock;
			this.startIndex = startIndex;
			
			setName(TAG);
		}
		
		@Override
		public void run() {
			// The commit runs only from the authenticated state and switches to the
			// changing-multiple-property state for its whole run; otherwise the listener hears of
			// a failure with rollbackIndex as it stands.
			CentralStateProvider stateProvider = stateProviderGetter.getCentralStateProvider();
			
			if (stateProvider.getCurrentState() == stateProvider.getAuthenticatedState()) {
				stateProvider.setCurrentState(stateProvider.getChangingMultiplePropertyState());
				// A fresh one-permit semaphore lets the first acquire return at once, so the first
				// write is posted without waiting.
				lock.setBinarySemaphore(new Semaphore(1));
				changeAllProperties(stateProvider, startIndex);
			} else {
				triggerFailureEvent();
			}
		}
		
		/**
		 * Returns true only when every write was posted and the last one did not fail; run()
		 * ignores the result.
		 */
		private boolean changeAllProperties(CentralStateProvider provider, int startIndex) {
			Iterator<ChangeAction> iterator = changeActions.iterator();
			int changeIndex = 0;
			try {
				// skip the actions that were already applied
				for (int i = 0; i < startIndex; i++) {
					if (iterator.hasNext()) {
						iterator.next();
					}
					// changeIndex advances even past the end of a shorter list, so it always
					// equals startIndex after this loop.
					changeIndex++;
				}
				
				while(!interrupted() && iterator.hasNext()) {					
						// The acquire waits until the previous write releases the permit, so
						// changeFailed() refers to that write, at index changeIndex - 1.
						lock.getBinarySemaphore().acquire();
						if (lock.changeFailed()) {
							rollbackIndex = changeIndex - 1;
							if (rollbackIfFail) {
								// The state is left in the changing state here; RollbackTask moves
								// it back to authenticated when it ends.
								rollback();
							} else {
								changeStateToAuthenticatedState(provider);
								triggerFailureEvent();
							}
							
							// The permit goes back so that the rollback thread can acquire it for
							// its own writes.
							lock.getBinarySemaphore().release();
							return false;
						}
					ChangeAction action = iterator.next();
					internalChange(action, false);
					changeIndex++;
				}
			} catch (InterruptedException e) {
				Log.e(TAG, "run() : exception1 : " + e.getMessage());
				changeStateToAuthenticatedState(provider);
				triggerFailureEvent();
				return false;
			}
			
			try {
				// Waits for the last posted write before its result is read.
				lock.getBinarySemaphore().acquire();
				boolean lastChangeFailed = lock.changeFailed();
				if (lastChangeFailed) {
					// The last write failed: it is the one to roll back from or resume at.
					rollbackIndex = changeIndex - 1;
					if (rollbackIfFail) {
						rollback();
						lock.getBinarySemaphore().release();
						return false;
					}
				}
				changeStateToAuthenticatedState(provider);
				if (multiplePropertyListener != null) {
					// With three actions and the last one failing, changeIndex is 3, so the
					// listener is told index 2 with code -1; if nothing was written, index 0 is
					// sent instead of -1.
					if (interrupted() || lastChangeFailed) {
						multiplePropertyListener.onChangeMultiplePropertyFailed(MultiplePropertyChangeBuilder.this, 
								changeIndex == 0 ? 0 : changeIndex - 1, -1);						
					} else {
						multiplePropertyListener.onChangeMultiplePropertyCompleted(MultiplePropertyChangeBuilder.this);
					}
				}
				return !lastChangeFailed;
			} catch (InterruptedException e) {
				Log.e(TAG, "run() : exception2 : " + e.getMessage());
				changeStateToAuthenticatedState(provider);
				triggerFailureEvent();
			}
			
			return false;
		}
		
		private void changeStateToAuthenticatedState(CentralStateProvider stateProvider) {
			// Only the changing-multiple-property state is reset; any other state set in the
			// meantime is left alone.
			if (stateProvider.getCurrentState() == stateProvider.getChangingMultiplePropertyState()) {
				stateProvider.setCurrentState(stateProvider.getAuthenticatedState());
			}					
		}
		
		private void triggerFailureEvent() {
			if (multiplePropertyListener != null) {
				// Sends rollbackIndex as last recorded, so -1 if no failure has been recorded yet.
				multiplePropertyListener.onChangeMultiplePropertyFailed(MultiplePropertyChangeBuilder.this, 
						rollbackIndex, -1);
			}
		}
	}
	
	private class RollbackTask extends Thread {
		
		private final String TAG = RollbackTask.class.getSimpleName();
		private int rollbackIndex;
		private MultipleChangeBinarySemaphore lock;
		
		public RollbackTask(int rollbackIndex, MultipleChangeBinarySemaphore lock) {
			// The index is copied at construction, so later changes to the outer rollbackIndex do
			// not affect a running rollback.
			this.rollbackIndex = rollbackIndex;
			this.lock = lock;
			setName(TAG);
		}
		
		@Override
		public void run() {
			CentralStateProvider stateProvider = stateProviderGetter.getCentralStateProvider();
			// The failed action itself is included, because rollbackIndex points at it. A
			// rollbackIndex of -1 gives an empty list, and the task goes straight to the final
			// wait.
			LinkedList<ChangeAction> rollbackActionList = getRollbackActionList();
			Iterator<ChangeAction> iterator = rollbackActionList.iterator();
			try {
				while(!interrupted() && iterator.hasNext()) {
					// Each rollback write waits for the previous write's permit, and a reported
					// failure stops the rollback at once.
					lock.getBinarySemaphore().acquire();
					// With no listener, a failure is not reported, but the rollback stops all the same.
					if (lock.changeFailed()) {
						changeStateToAuthenticatedState(stateProvider);						
						if (multiplePropertyListener != null) {
							triggerFailureEventWithRollbackFail();
						}
						lock.getBinarySemaphore().release();
						return;
					}
					ChangeAction action = iterator.next();
					internalChange(action, true);
				}
			} catch (InterruptedException e) {
				Log.e(TAG, "run() : exception : " + e.getMessage());
				changeStateToAuthenticatedState(stateProvider);
				if (multiplePropertyListener != null) {
					triggerFailureEventWithRollbackFail();
					lock.getBinarySemaphore().release();
				}
				return;
			}
			
			// The final wait and state reset happen with or without a listener.
			try {
				// Waits for the last rollback write, then reports the end of the rollback with
				// code 1 and the same index.
				lock.getBinarySemaphore().acquire();
				changeStateToAuthenticatedState(stateProvider);
				if (multiplePropertyListener == null) {
					return;
				}
				if (interrupted()) {
					triggerFailureEventWithRollbackFail();
				} else {
					multiplePropertyListener.onChangeMultiplePropertyFailed(MultiplePropertyChangeBuilder.this, 
							rollbackIndex, 1);	
				}
			} catch (InterruptedException e) {
				Log.e(TAG, "run() : exception : " + e.getMessage());
				if (multiplePropertyListener != null) {
					triggerFailureEventWithRollbackFail();
				}
			}
		}
		
		private void triggerFailureEventWithRollbackFail() {
			// Code 0 marks a rollback that stopped early or was interrupted.
			multiplePropertyListener.onChangeMultiplePropertyFailed(MultiplePropertyChangeBuilder.this, 
					rollbackIndex, 0);			
		}
		
		// applied actions up to rollbackIndex, newest first
		private LinkedList<ChangeAction> getRollbackActionList() {
			LinkedList<ChangeAction> actions = new LinkedList<MultiplePropertyChangeBuilder.ChangeAction>();
			Iterator<ChangeAction> iterator = changeActions.iterator();
			// With actions A, B and C and rollbackIndex 1, A is added first, then B is put in
			// front of it, giving B, A; C is never reached.
			for(int i = 0; iterator.hasNext() && i <= rollbackIndex; i++) {
				actions.addFirst(iterator.next());
			}
			
			return actions;
		}
		
		private void changeStateToAuthenticatedState(CentralStateProvider stateProvider) {
			if (stateProvider.getCurrentState() == stateProvider.getChangingMultiplePropertyState()) {
				stateProvider.setCurrentState(stateProvider.getAuthenticatedState());
			}					
		}
	}
}
