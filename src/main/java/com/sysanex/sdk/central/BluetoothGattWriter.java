/*
 * Checks requested beacon setting changes and reads for a connected peripheral and passes the
 * accepted ones to a BLEConnection, reporting every rejection through a PeripheralAccessListener.
 * The immediate change methods follow one path: testGlobalPrecondition, the checkState gate on the
 * shared central state, a range or table check on the value, and then a write or read call on the
 * connection. When a value is rejected, single-property mode goes back to the authenticated state,
 * while a multiple-property batch stays in batch mode and is released with failure.
 * setPeripheralAccessListener has to be called before the change methods, or they throw. The
 * WithDelay variants schedule a task on the executor 500 ms later, and
 * createMultiplePropertyChangeBuilder hands this writer and the connection to a batch builder.
 */
package com.sysanex.sdk.central;

import com.sysanex.sdk.central.task.AuthenticateTask;
import com.sysanex.sdk.central.task.ChangeTask;
import com.sysanex.sdk.connection.BLEConnection;
import com.sysanex.sdk.peripheral.MultiplePropertyChangeBuilder;
import com.sysanex.sdk.peripheral.OnChangeMultiplePropertyListener;
import com.sysanex.sdk.peripheral.PeripheralAccessListener;
import com.sysanex.sdk.peripheral.PeripheralChangeEvent;
import com.sysanex.sdk.peripheral.PeripheralEvent;
import com.sysanex.sdk.time.SleepTime;
import com.sysanex.sdk.time.Time;
import com.sysanex.sdk.utils.DeviceInfoHelper;
import com.sysanex.sdk.utils.Log;
import com.sysanex.sdk.utils.TimeIntervalConverter;
import com.sysanex.sdk.utils.TimeIntervalConverterForNordicBased;
import com.sysanex.sdk.utils.TxPowerConverter;
import com.sysanex.sdk.utils.TxPowerConverterForNordicBased;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BluetoothGattWriter {

    /**
     * Tag for every Log.d call in this class.
     */
    private final String LOG_TAG = BluetoothGattWriter.class.getSimpleName();

    /**
     * Exact length a password must have, used by both authenticate and changePassword.
     */
    private final int PASSWORD_SIZE = 6;
    /**
     * Inclusive upper bound for major and minor; together with the lower bound of 0 this is the
     * unsigned 16-bit range, so 65535 passes and 65536 is rejected.
     */
    private final int MAJOR_MINOR_HIGHER_LIMIT = 65535;
    /**
     * Number of characters a proximity UUID must have once its dashes are removed; a standard
     * dashed UUID of 36 characters drops its four dashes to reach 32.
     */
    private final int UUID_LENGTH = 32;
    /**
     * Delay in milliseconds that every WithDelay method passes to
     * ScheduledExecutorService.schedule.
     */
    private final int TASK_DELAY_TIME = 500;

    /**
     * Held weakly so this writer does not keep the connection alive; once it is collected, get()
     * returns null and testGlobalPrecondition throws.
     */
    private WeakReference<BLEConnection> connectionRef;
    /**
     * Also held weakly; if the executor has been collected, the WithDelay methods quietly schedule
     * nothing.
     */
    private WeakReference<ScheduledExecutorService> executorService;

    /**
     * Set only through setPeripheralAccessListener; while it is null, testGlobalPrecondition
     * rejects every guarded call.
     */
    private PeripheralAccessListener accessListener;

    private WeakReference<CentralStateProvider> centralStateProviderRef;

    /**
     * The connection must be non-null, because its central state provider is fetched right away;
     * the methods below fetch the provider from the connection again on each call.
     */
    public BluetoothGattWriter(BLEConnection connection, ScheduledExecutorService executorService) {
        this.connectionRef = new WeakReference<>(connection);
        this.executorService = new WeakReference<>(executorService);
        this.centralStateProviderRef = new WeakReference<>(connection.getCentralStateProvider());
    }

    /**
     * Throws IllegalStateException, not a listener callback, because with no listener there is
     * nobody to report the failure to; the listener check runs before the connection check.
     */
    private void testGlobalPrecondition() {
        if (accessListener == null)
            throw new IllegalStateException("PeripheralAccessListener is null...");

        if (connectionRef.get() == null)
            throw new IllegalStateException("BLEConnection is null...");
    }

    /**
     * Gate shared by every change and read call. From the authenticated state it moves the central
     * into the single-property-changing state and returns true. In the multiple-property-changing
     * state it returns true and leaves the state alone, so a builder-driven batch stays in batch
     * mode. Any other state is left as it is and returns false.
     */
    private boolean checkState(BLEConnection connection, CentralStateProvider centralStateProvider) {
        Log.d(LOG_TAG, "checkState() : state : " + centralStateProvider.getCurrentState());

        if (centralStateProvider.getCurrentState() == centralStateProvider.getAuthenticatedState()) {
            centralStateProvider.setCurrentState(centralStateProvider.getChangingSinglePropertyState());
            return true;

        } else if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingMultiplePropertyState()) {

            return true;
        } else {
            // Not allowed state: it is left as it is, and the caller reports its own failure.
            return false;
        }
    }

    /**
     * Does not go through checkState: the password goes straight to the connection's authenticate
     * once it passes the format checks below.
     */
    public void authenticate(String password) {
        Log.d(LOG_TAG, "authenticate() is called...");
        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();
        CentralStateProvider centralStateProvider = connection.getCentralStateProvider();

        // A password that is null or not exactly six characters long is rejected. The failure is
        // reported first, then the connection is told about the disconnection and closed.
        if (password == null
                || password.length() != PASSWORD_SIZE) {
            accessListener.onAuthenticatingFailed(connectionRef.get().getCurrentPeripheral());

            connectionRef.get().notifyDisconnection();
            connectionRef.get().disconnect();
            return;
        }

        // Integer.valueOf is used only as a digit test and its result is thrown away: "123456"
        // passes, while "12a456" throws NumberFormatException and gets the same
        // report-then-disconnect handling.
        if (password != null) {
            try {
                Integer.valueOf(password);
            } catch (NumberFormatException error) {
                accessListener.onAuthenticatingFailed(connectionRef.get().getCurrentPeripheral());

                connectionRef.get().notifyDisconnection();
                connectionRef.get().disconnect();
                return;
            }
        }

        // Reached only when both format checks pass.
        if (connectionRef.get() != null)
            connectionRef.get().authenticate(password);
    }

    /**
     * Stores the listener for this class's own callbacks and precondition check, then also passes
     * it to the connection, so failures found here and results reported by the connection go to
     * the same listener.
     */
    public void setPeripheralAccessListener(PeripheralAccessListener listener) {
        Log.d(LOG_TAG, "setPeripheralAccessListener() is called...");
        accessListener = listener;

        if (connectionRef.get() != null)
            connectionRef.get().setPeripheralAccessListener(listener);
    }

    /**
     * Valid values depend on the model: Nordic-based models check against
     * TxPowerConverterForNordicBased.TXPOWER_ARRAY and others against
     * TxPowerConverter.TXPOWER_ARRAY, and the value has to equal an entry exactly.
     */
    public void changeTxPower(int txpower) {
        Log.d(LOG_TAG, "changeTxPower() : txpower : " + txpower);
        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();
        CentralStateProvider centralStateProvider = connection.getCentralStateProvider();

        // On success this moves an authenticated central into the single-property-changing state;
        // nothing in this class moves it back after a write that succeeds.
        boolean isValidState = checkState(connection, centralStateProvider);

        if (isValidState) {

            boolean isExisted = false;

            // Picks the table from the current peripheral's model number.
            if (DeviceInfoHelper.isNordicModel(connectionRef.get().getCurrentPeripheral().getModelNumber())) {
                for (int tempTxPower : TxPowerConverterForNordicBased.TXPOWER_ARRAY) {
                    if (txpower == tempTxPower) {
                        isExisted = true;
                        break;
                    }
                }
            } else {
                for (int tempTxPower : TxPowerConverter.TXPOWER_ARRAY) {
                    if (txpower == tempTxPower) {
                        isExisted = true;
                        break;
                    }
                }
            }

            if (!isExisted) {
                // A single-property change that fails validation returns the state to
                // authenticated. During a multiple-property change the state is kept, and the
                // batch is told the change failed.
                if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingSinglePropertyState()) {
                    // Not allowed property.
                    centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());

                } else if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingMultiplePropertyState()) {
                    // The batch waits on the semaphore: release it as a failed change.
                    connection.releaseWithFailure();
                }

                // Not allowed property.
                accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                        PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_TX_POWER));
                return;
            }

            // What gets written depends on the model: Nordic-based models take the value itself,
            // others take the index it converts to.
            if (connectionRef.get() != null) {
                if (DeviceInfoHelper.isNordicModel(connectionRef.get().getCurrentPeripheral().getModelNumber())) {

                    connectionRef.get().writeTxPower(txpower);
                } else {
                    // The converted index has to fall in 0 to 15 inclusive; outside that range the
                    // state is set to authenticated and onChangingFailed is reported.
                    int convertedValue = TxPowerConverter.convertTxPowerToIndex(txpower);
                    if (!(convertedValue >= 0 && convertedValue <= 15)) {
                        Log.d(LOG_TAG, "Not allowed power level.");

                        centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());
                        accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                                PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_TX_POWER));
                    }
                    connectionRef.get().writeTxPower(convertedValue);
                }
            }

        } else {
            // Not allowed state.
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_TX_POWER));
        }

    }

    /**
     * Like changeTxPower, but the interval is a float matched by exact equality, so it has to be
     * the very float stored in the table: a value that differs only by rounding does not match.
     */
    public void changeAdvertisementTimeInterval(float interval) {
        Log.d(LOG_TAG, "changeAdvertisementTimeInterval() : interval : " + interval);
        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();
        CentralStateProvider centralStateProvider = connection.getCentralStateProvider();

        Log.d(LOG_TAG, "changeAdvertisementTimeInterval() : state : " + centralStateProvider.getCurrentState());
        // Same gate as the other change methods; a false result skips straight to the
        // onChangingFailed branch at the end.
        boolean isValidState = checkState(connection, centralStateProvider);


        if (isValidState) {
            boolean isExisted = false;

            // Without a model number neither table can be chosen, so this branch rejects the
            // change and sets the state to authenticated.
            if (connectionRef.get().getCurrentPeripheral().getModelNumber() != null) {

                if (DeviceInfoHelper.isNordicModel(connectionRef.get().getCurrentPeripheral().getModelNumber())) {
                    // Nordic-based table.
                    for (float tempInterval : TimeIntervalConverterForNordicBased.INTERVAL_ARRAY) {
                        if (interval == tempInterval) {
                            isExisted = true;
                            break;
                        }
                    }
                } else {
                    // Table for all other models.
                    for (float tempInterval : TimeIntervalConverter.INTERVAL_ARRAY) {
                        if (interval == tempInterval) {
                            isExisted = true;
                            break;
                        }
                    }
                }

            } else {
                centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());

                // Not allowed state.
                accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                        PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_ADVERTISEMENT_INTERVAL));
                return;
            }

            if (!isExisted) {
                if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingSinglePropertyState()) {
                    // Not allowed property.
                    centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());

                } else if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingMultiplePropertyState()) {
                    // The batch waits on the semaphore: release it as a failed change.
                    connection.releaseWithFailure();
                }

                // Not allowed property.
                accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                        PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_ADVERTISEMENT_INTERVAL));
                return;
            }


            if (connectionRef.get() != null) {
                if (DeviceInfoHelper.isNordicModel(connectionRef.get().getCurrentPeripheral().getModelNumber())) {

                    // Nordic-based models take the interval scaled by 10 instead of a table index.
                    int msUnitValue = (int) (interval * 10.0f);
                    connectionRef.get().writeAdvertisementInterval(msUnitValue);


                } else {
                    // Other models receive the interval's position in TimeIntervalConverter's
                    // table, not the scaled value.
                    connectionRef.get().writeAdvertisementInterval(TimeIntervalConverter.convertTimeIntervalToIndex(interval));
                }
            }

        } else {
            // Not allowed state.
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_ADVERTISEMENT_INTERVAL));
        }

    }

    /**
     * Accepts a UUID with or without dashes. It is checked and written in its dash-free form, so
     * the value on the device never contains dashes.
     */
    public void changeProximityUUID(String UUID) {
        Log.d(LOG_TAG, "changeProximityUUID() : uuid : " + UUID + ", length : " + (UUID == null ? 0 : UUID.length()));
        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();
        CentralStateProvider centralStateProvider = connection.getCentralStateProvider();

        Log.d(LOG_TAG, "changeProximityUUID() : state : " + centralStateProvider.getCurrentState());
        boolean isValidState = checkState(connection, centralStateProvider);

        if (isValidState) {

            String uuid = null;

            // Every dash is removed wherever it sits, so unusual groupings such as "1234-5678..."
            // also pass as long as 32 hex digits remain.
            if (UUID != null)
                uuid = UUID.replaceAll("-", "");

            Log.d(LOG_TAG, "changeProximityUUID() : uuidWithoutDash : " + uuid);

            // Needs exactly 32 characters, all hex digits in either case:
            // "12345678-90ab-cdef-1234-567890ABCDEF" passes, while one extra digit or any "g" is
            // rejected.
            if (uuid == null || uuid.length() != UUID_LENGTH || !uuid.matches("^[0-9a-fA-F]+$")) {

                if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingSinglePropertyState()) {
                    // Not allowed property.
                    centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());

                } else if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingMultiplePropertyState()) {
                    // The batch waits on the semaphore: release it as a failed change.
                    connection.releaseWithFailure();
                }

                // Not allowed property.
                accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                        PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PROXIMITY_UUID));

                return;
            }

            // Writes the stripped string, not the argument as given.
            if (connectionRef.get() != null)
                connectionRef.get().writeProximityUUID(uuid);

        } else {
            // Not allowed state.
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PROXIMITY_UUID));
        }

    }

    private void changeUUID2(String UUID2) {
        Log.d(LOG_TAG, "changeUUID2() : uuid : " + UUID2);
        testGlobalPrecondition();
        if (connectionRef.get() != null)
            connectionRef.get().writeSecondProximityUuid(UUID2);
    }

    /**
     * Accepts 0 to 65535 inclusive; anything else is reported as a failed CHANGE_MAJOR after the
     * state handling shared by all change methods.
     */
    public void changeMajor(int major) {
        Log.d(LOG_TAG, "changeMajor() : major : " + major);
        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();
        CentralStateProvider centralStateProvider = connection.getCentralStateProvider();

        boolean isValidState = checkState(connection, centralStateProvider);

        if (isValidState) {

            if (major < 0 || major > MAJOR_MINOR_HIGHER_LIMIT) {
                if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingSinglePropertyState()) {
                    // Not allowed property.
                    centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());

                } else if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingMultiplePropertyState()) {
                    // The batch waits on the semaphore: release it as a failed change.
                    connection.releaseWithFailure();
                }

                // 실패 메세지 전달
                accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                        PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MAJOR));

                return;
            }

            // Reached only for an in-range major; the int goes to the connection unchanged.
            if (connectionRef.get() != null)
                connectionRef.get().writeMajor(major);

        } else {
            // Not allowed state.
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MAJOR));
        }

    }

    /**
     * Same rule as changeMajor with the same limit, reported under CHANGE_MINOR.
     */
    public void changeMinor(int minor) {
        Log.d(LOG_TAG, "changeMinor() : minor : " + minor);
        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();
        CentralStateProvider centralStateProvider = connection.getCentralStateProvider();

        boolean isValidState = checkState(connection, centralStateProvider);

        if (isValidState) {

            if (minor < 0 || minor > MAJOR_MINOR_HIGHER_LIMIT) {
                if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingSinglePropertyState()) {
                    // Not allowed property.
                    centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());

                } else if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingMultiplePropertyState()) {
                    // The batch waits on the semaphore: release it as a failed change.
                    connection.releaseWithFailure();
                }

                // 실패 메세지 전달
                accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                        PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MINOR));

                return;
            }

            // Reached only for an in-range minor.
            if (connectionRef.get() != null)
                connectionRef.get().writeMinor(minor);

        } else {
            // Not allowed state.
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MINOR));
        }

    }

    /**
     * Only the length is checked here; unlike authenticate, there is no digit test, so six letters
     * pass this method.
     */
    public void changePassword(String password) {
        Log.d(LOG_TAG, "changePassword() is called...");
        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();
        CentralStateProvider centralStateProvider = connection.getCentralStateProvider();

        boolean isValidState = checkState(connection, centralStateProvider);

        if (isValidState) {
            // A null or wrong-length password brings two callbacks: onPasswordChangingFailed and
            // then the general onChangingFailed with CHANGE_PASSWORD.
            if (password == null || password.length() != PASSWORD_SIZE) {
                if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingSinglePropertyState()) {
                    // Not allowed property.
                    centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());

                } else if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingMultiplePropertyState()) {
                    // The batch waits on the semaphore: release it as a failed change.
                    connection.releaseWithFailure();
                }

                // 실패 메세지 전달
                accessListener.onPasswordChangingFailed(connectionRef.get().getCurrentPeripheral());

                // The general failure callback comes second, so listeners that handle only
                // onChangingFailed still see password failures.
                accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                        PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PASSWORD));
                return;
            }

            if (connectionRef.get() != null)
                connectionRef.get().writePassword(password);

        } else {
            // Not allowed state.
            accessListener.onPasswordChangingFailed(connectionRef.get().getCurrentPeripheral());

            // The not-allowed-state branch sends the same two callbacks in the same order as a
            // rejected value.
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PASSWORD));
        }

    }

    /**
     * Checks only the hour (0 to 23) and minute (0 to 59) of the Time; no other field of it is
     * checked here.
     */
    public void changeCurrentTime(Time time) {
        Log.d(LOG_TAG, "changeCurrentTime() : time : " + time);
        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();
        CentralStateProvider centralStateProvider = connection.getCentralStateProvider();

        boolean isValidState = checkState(connection, centralStateProvider);

        if (isValidState) {

            // For example, 23:59 passes while 24:00 or 12:60 is rejected.
            if (!(time.getHour() >= 0 && time.getHour() <= 23 &&
                    time.getMinute() >= 0 && time.getMinute() <= 59)) {
                if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingSinglePropertyState()) {
                    // Not allowed property.
                    centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());

                } else if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingMultiplePropertyState()) {
                    // The batch waits on the semaphore: release it as a failed change.
                    connection.releaseWithFailure();
                }

                // 실패 메세지 전달
                accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                        PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_CURRENT_TIME));

                return;
            }

            // The whole Time object goes to the connection, not just the checked fields.
            if (connectionRef.get() != null)
                connectionRef.get().writeCurrentTime(time);

        } else {
            // Not allowed state.
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_CURRENT_TIME));
        }

    }

    /**
     * A read also passes through checkState, so an authenticated central is put into the
     * single-property-changing state before the read starts.
     */
    public void readCurrentTime() {
        Log.d(LOG_TAG, "readCurrentTime()");

        BLEConnection connection = connectionRef.get();
        CentralStateProvider centralStateProvider = connection.getCentralStateProvider();

        // When the state is refused, the failure goes to onReadingFailed with a PeripheralEvent,
        // not to onChangingFailed.
        boolean isValidState = checkState(connection, centralStateProvider);

        if (isValidState) {

            if (connectionRef.get() != null)
                connectionRef.get().readCurrentTime();

        } else {
            // Not allowed state.
            accessListener.onReadingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralEvent.createEvent(PeripheralEvent.READ_CURRENT_TIME));
        }
    }

    /**
     * Same flow as readCurrentTime, reported under READ_MEASURED_POWER when the state is refused.
     */
    public void readMeasuredPower() {
        Log.d(LOG_TAG, "readMeasuredPower()");

        BLEConnection connection = connectionRef.get();
        CentralStateProvider centralStateProvider = connection.getCentralStateProvider();

        boolean isValidState = checkState(connection, centralStateProvider);

        if (isValidState) {

            if (connectionRef.get() != null)
                connectionRef.get().readMeasuredPower();

        } else {
            // Not allowed state.
            accessListener.onReadingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralEvent.createEvent(PeripheralEvent.READ_MEASURED_POWER));
        }
    }

    /**
     * Each of the four start and end fields is range-checked on its own. Start and end are never
     * compared, so a window that crosses midnight, such as 22:00 to 06:00, passes.
     */
    public void changeSleepTime(SleepTime sleepTime) {
        Log.d(LOG_TAG, "changeSleepTime() : sleepTime : " + sleepTime);
        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();
        CentralStateProvider centralStateProvider = connection.getCentralStateProvider();

        boolean isValidState = checkState(connection, centralStateProvider);

        if (isValidState) {

            if (!(sleepTime.getStartTimeHour() >= 0 && sleepTime.getStartTimeHour() <= 23 &&
                    sleepTime.getStartTimeMinute() >= 0 && sleepTime.getStartTimeMinute() <= 59 &&
                    sleepTime.getEndTimeHour() >= 0 && sleepTime.getEndTimeHour() <= 23 &&
                    sleepTime.getEndTimeMinute() >= 0 && sleepTime.getEndTimeMinute() <= 59)) {
                if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingSinglePropertyState()) {
                    // Not allowed property.
                    centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());

                } else if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingMultiplePropertyState()) {
                    // The batch waits on the semaphore: release it as a failed change.
                    connection.releaseWithFailure();
                }

                // 실패 메세지 전달
                accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                        PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_SLEEP_TIME));

                return;
            }

            // The SleepTime object is written exactly as given.
            if (connectionRef.get() != null)
                connectionRef.get().writeSleepTime(sleepTime);

        } else {
            // Not allowed state.
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_SLEEP_TIME));
        }
    }

    /**
     * The limit is on the encoded byte count from getBytes() in the default charset, not on
     * characters: 31 ASCII characters pass, but under UTF-8 eleven three-byte characters make 33
     * bytes and are rejected. An empty name is 0 bytes and passes.
     */
    public void changeBdName(String bdname) {
        Log.d(LOG_TAG, "changeBdName() : bdname : " + bdname);
        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();
        CentralStateProvider centralStateProvider = connection.getCentralStateProvider();

        boolean isValidState = checkState(connection, centralStateProvider);

        if (isValidState) {

            Log.d(LOG_TAG, "changeBdName() : bytes.length : " + (bdname == null ? 0 : bdname.getBytes().length));
            if (bdname == null || bdname.getBytes().length > 31) {
                if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingSinglePropertyState()) {
                    // Not allowed property.
                    centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());

                } else if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingMultiplePropertyState()) {
                    // The batch waits on the semaphore: release it as a failed change.
                    connection.releaseWithFailure();
                }

                // 실패 메세지 전달
                accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                        PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_BDNAME));

                return;
            }

            // The String goes to the connection; this method does no encoding of its own.
            if (connectionRef.get() != null)
                connectionRef.get().writeBdName(bdname);

        } else {
            // Not allowed state.
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_BDNAME));
        }
    }

    /**
     * Accepts the four modes -1, 0, 1 and 2; anything outside that range is reported as a failed
     * CHANGE_LED_MODE.
     */
    public void changeLEDMode(int mode) {
        Log.d(LOG_TAG, "changeLEDMode() : mode : " + mode);
        testGlobalPrecondition();

        BLEConnection connection = connectionRef.get();
        CentralStateProvider centralStateProvider = connection.getCentralStateProvider();

        boolean isValidState = checkState(connection, centralStateProvider);

        if (isValidState) {
            if (!(mode >= -1 && mode <= 2)) {
                if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingSinglePropertyState()) {
                    // Not allowed property.
                    centralStateProvider.setCurrentState(centralStateProvider.getAuthenticatedState());

                } else if (centralStateProvider.getCurrentState() == centralStateProvider.getChangingMultiplePropertyState()) {
                    // The batch waits on the semaphore: release it as a failed change.
                    connection.releaseWithFailure();
                }

                // 실패 메세지 전달
                accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                        PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_LED_MODE));

                return;
            }

            // Reached only for an allowed mode.
            if (connectionRef.get() != null)
                connectionRef.get().writeLEDMode(mode);

        } else {
            // Not allowed state.
            accessListener.onChangingFailed(connectionRef.get().getCurrentPeripheral(),
                    PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_LED_MODE));
        }

    }

    /**
     * Returns at once and does no checks itself; an AuthenticateTask holding this writer and the
     * password runs after TASK_DELAY_TIME milliseconds.
     */
    public void authenticateWithDelay(String password) {
        Log.d(LOG_TAG, "authenticateWithDelay() is called...");

        if (executorService.get() != null) {
            executorService.get().schedule(new AuthenticateTask(this, password), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The WithDelay methods here all follow one pattern: they build the PeripheralChangeEvent now
     * and schedule a ChangeTask holding this writer, the event and the raw value. Validation is
     * left to whatever that task calls.
     */
    public void changeTxPowerWithDelay(int txpower) {
        Log.d(LOG_TAG, "changeTxPowerWithDelay() : txpower : " + txpower);

        if (executorService.get() != null) {
            PeripheralChangeEvent event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_TX_POWER);
            executorService.get().schedule(new ChangeTask(this, event, txpower), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
        }
    }


    /**
     * The float is boxed into the task as given; the exact-match check against the interval table
     * happens later.
     */
    public void changeAdvertisementTimeIntervalWithDelay(float interval) {
        Log.d(LOG_TAG, "changeAdvertisementTimeIntervalWithDelay() : interval : " + interval);

        if (executorService.get() != null) {
            PeripheralChangeEvent event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_ADVERTISEMENT_INTERVAL);
            executorService.get().schedule(new ChangeTask(this, event, interval), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The UUID is passed on with its dashes still in it.
     */
    public void changeProximityUUIDWithDelay(String UUID) {
        Log.d(LOG_TAG, "changeProximityUUIDWithDelay() : uuid : " + UUID + ", length : " + (UUID == null ? 0 : UUID.length()));

        if (executorService.get() != null) {
            PeripheralChangeEvent event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PROXIMITY_UUID);
            executorService.get().schedule(new ChangeTask(this, event, UUID), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
        }
    }


    /**
     * The range check is not done at schedule time.
     */
    public void changeMajorWithDelay(int major) {
        Log.d(LOG_TAG, "changeMajorWithDelay() : major : " + major);

        if (executorService.get() != null) {
            PeripheralChangeEvent event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MAJOR);
            executorService.get().schedule(new ChangeTask(this, event, major), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
        }
    }


    /**
     * Same pattern as changeMajorWithDelay, with CHANGE_MINOR.
     */
    public void changeMinorWithDelay(int minor) {
        Log.d(LOG_TAG, "changeMinorWithDelay() : minor : " + minor);

        if (executorService.get() != null) {
            PeripheralChangeEvent event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MINOR);
            executorService.get().schedule(new ChangeTask(this, event, minor), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
        }
    }


    /**
     * The password is passed on without any length check.
     */
    public void changePasswordWithDelay(String password) {
        Log.d(LOG_TAG, "changePasswordWithDelay() is called...");

        if (executorService.get() != null) {
            PeripheralChangeEvent event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_PASSWORD);
            executorService.get().schedule(new ChangeTask(this, event, password), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
        }
    }


    /**
     * The log tag text is the same as for the immediate changeCurrentTime.
     */
    public void changeCurrentTimeWithDelay(Time time) {
        Log.d(LOG_TAG, "changeCurrentTime() : time : " + time);

        if (executorService.get() != null) {
            PeripheralChangeEvent event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_CURRENT_TIME);
            executorService.get().schedule(new ChangeTask(this, event, time), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
        }
    }


    /**
     * The SleepTime is handed over as the same object, not checked at schedule time.
     */
    public void changeSleepTimeWithDelay(SleepTime sleeptime) {
        Log.d(LOG_TAG, "changeSleepTimeWithDelay() : sleeptime : " + sleeptime);

        if (executorService.get() != null) {
            PeripheralChangeEvent event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_SLEEP_TIME);
            executorService.get().schedule(new ChangeTask(this, event, sleeptime), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
        }
    }


    /**
     * The byte-length limit is not applied at schedule time.
     */
    public void changeBdNameWithDelay(String bdname) {
        Log.d(LOG_TAG, "changeBdNameWithDelay() : bdname : " + bdname);
        if (executorService.get() != null) {
            PeripheralChangeEvent event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_BDNAME);
            executorService.get().schedule(new ChangeTask(this, event, bdname), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The mode range is not checked at schedule time.
     */
    public void changeLEDModeWithDelay(int mode) {
        Log.d(LOG_TAG, "changeLEDModeWithDelay() : mode : " + mode);

        if (executorService.get() != null) {
            PeripheralChangeEvent event = PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_LED_MODE);
            executorService.get().schedule(new ChangeTask(this, event, mode), TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
        }
    }


    /**
     * The same connection is passed in three argument positions of the builder; if it has already
     * been collected, all three are null.
     */
    public MultiplePropertyChangeBuilder createMultiplePropertyChangeBuilder(OnChangeMultiplePropertyListener changeMultiplePropertiesListener) {

        return new MultiplePropertyChangeBuilder(this, connectionRef.get(), changeMultiplePropertiesListener,
                connectionRef.get(), connectionRef.get());
    }


}
