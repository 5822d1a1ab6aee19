/*
 * connect() starts the link, and gattCallback discovers services once it is up. The discovered
 * characteristics are then read one by one through readQueue. After that the Peripheral gets its
 * model number, characteristics and authentication need, and the connect listener learns the
 * outcome. Later operations pass through write() and read(), which record a single pending event
 * and update, and their results come back through onWritten() and onRead(). Those results move the
 * shared CentralStateProvider state and are reported to the access listener. During a batch they
 * also release the semaphore that paces it.
 */
package com.sysanex.sdk.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.sysanex.sdk.BluetoothUuid;
import com.sysanex.sdk.central.BluetoothGattWriter;
import com.sysanex.sdk.central.CentralStateProvider;
import com.sysanex.sdk.central.CentralStateProviderGetter;
import com.sysanex.sdk.peripheral.MultipleChangeBinarySemaphore;
import com.sysanex.sdk.peripheral.OnConnectListener;
import com.sysanex.sdk.peripheral.Peripheral;
import com.sysanex.sdk.peripheral.PeripheralAccessListener;
import com.sysanex.sdk.peripheral.PeripheralChangeEvent;
import com.sysanex.sdk.peripheral.PeripheralEvent;
import com.sysanex.sdk.peripheral.PeripheralProvider;
import com.sysanex.sdk.time.SleepTime;
import com.sysanex.sdk.time.Time;
import com.sysanex.sdk.time.TimeFactory;
import com.sysanex.sdk.utils.BluetoothInfoHelper;
import com.sysanex.sdk.utils.DeviceInfoHelper;
import com.sysanex.sdk.utils.Log;
import com.sysanex.sdk.utils.TimeIntervalConverter;
import com.sysanex.sdk.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;

/**
 * One GATT link to a peripheral: connects, discovers the services, reads every characteristic into
 * the Peripheral, then carries out the writes and reads that BluetoothGattWriter asks for, one at
 * a time, and reports each result to the PeripheralAccessListener.
 */
public class BLEConnection implements CentralStateProviderGetter, MultipleChangeBinarySemaphore, PeripheralProvider {

    private final String LOG_TAG = BLEConnection.class.getSimpleName();

    private Context context;
    private Peripheral peripheral;
    private OnConnectListener connectListener;
    private CentralStateProvider stateProvider;
    private BluetoothGattWriter writer;
    /**
     * Must be set before the first write or read, since every result is reported to it without a
     * null check.
     */
    private PeripheralAccessListener accessListener;

    /**
     * The current GATT client. It is null before connect() and after the link is closed or lost;
     * write() and read() treat null as failure, and the state callback uses it to recognise its
     * own close.
     */
    private BluetoothGatt gatt;
    /**
     * Turns true on a successful STATE_CONNECTED, before discovery and the initial reads, and
     * false on any close or drop.
     */
    private boolean connected;

    /**
     * Holds the characteristics found by discovery; write() and read() look theirs up here by
     * UUID.
     */
    private final BluetoothInfoHelper btInfoHelper = new BluetoothInfoHelper();
    private final DeviceInfoHelper deviceInfoHelper = new DeviceInfoHelper();

    /**
     * The characteristics still to read after discovery; null once the peripheral is filled.
     */
    private LinkedList<BluetoothGattCharacteristic> readQueue;

    // The write or read in flight: its event code, what it changes in the Peripheral on success,
    // and the second half of a proximity UUID that is written in two parts.
    private int pendingEvent;
    /**
     * One slot only: a new write or read must wait for the previous result, or that result is
     * reported with the newer event and update.
     */
    private Runnable pendingUpdate;
    private String pendingSecondUuid;

    /**
     * Set by the batch through setBinarySemaphore; released here when a write result arrives in
     * the changing-multiple state, and by releaseWithFailure.
     */
    private Semaphore binarySemaphore;
    /**
     * Volatile, because the thread reporting a result sets it and the thread waiting on the permit
     * reads it.
     */
    private volatile boolean changeFailed;

    public BLEConnection(Context context, Peripheral peripheral, OnConnectListener listener,
                         ScheduledExecutorService executorService, CentralStateProvider stateProvider) {
        this.context = context;
        this.peripheral = peripheral;
        this.connectListener = listener;
        this.stateProvider = stateProvider;
        this.writer = new BluetoothGattWriter(this, executorService);
    }

    public void connect() {
        Log.d(LOG_TAG, "connect() : peripheral : " + peripheral);
        // Uses the device found by a scan, else looks it up by address on the default adapter.
        BluetoothDevice device = peripheral.getBluetoothDevice() != null ? peripheral.getBluetoothDevice()
                : BluetoothAdapter.getDefaultAdapter().getRemoteDevice(peripheral.getBDAddress());
        // With autoConnect false this is a direct attempt; the call returns at once and the
        // outcome arrives in gattCallback, which compares against this client.
        gatt = device.connectGatt(context, false, gattCallback);
    }

    /**
     * Closes the link; a second call does nothing.
     */
    public void disconnect() {
        Log.d(LOG_TAG, "disconnect() : gatt : " + gatt);
        BluetoothGatt closing = gatt;
        // Cleared first, so a state callback that the close triggers is known as our own.
        gatt = null;
        connected = false;
        if (closing != null) {
            closing.disconnect();
            closing.close();
        }
        // Set even when no link existed. The connect listener is not told here, which is why
        // onWritten calls notifyDisconnection first.
        stateProvider.setCurrentState(stateProvider.getDisconnectedState());
    }

    /**
     * Reports the link as lost to the connect listener.
     */
    public void notifyDisconnection() {
        // Does not close the client; the lost-link callback closes it beforehand, and onWritten
        // follows with disconnect().
        connected = false;
        stateProvider.setCurrentState(stateProvider.getDisconnectedState());
        if (connectListener != null) {
            connectListener.onDisconnected(peripheral);
        }
    }

    /**
     * Only says the link is up; the connect listener's onConnected marks when the initial reads
     * are done.
     */
    public boolean isConnected() {
        return connected;
    }

    public BluetoothGattWriter getWriter() {
        return writer;
    }

    public Peripheral getCurrentPeripheral() {
        return peripheral;
    }

    @Override
    public Peripheral getPeripheral() {
        return peripheral;
    }

    @Override
    public CentralStateProvider getCentralStateProvider() {
        return stateProvider;
    }

    public void setPeripheralAccessListener(PeripheralAccessListener listener) {
        this.accessListener = listener;
    }

    @Override
    public void setBinarySemaphore(Semaphore semaphore) {
        this.binarySemaphore = semaphore;
        // Cleared so a failure left from an earlier batch is not read by this batch's first
        // acquire.
        this.changeFailed = false;
    }

    @Override
    public Semaphore getBinarySemaphore() {
        return binarySemaphore;
    }

    /**
     * Whether the write that released the permit failed; reading it clears it, so the next acquire
     * sees only its own write's result.
     */
    @Override
    public boolean changeFailed() {
        boolean failed = changeFailed;
        changeFailed = false;
        return failed;
    }

    /**
     * Frees the permit as a failed step without any GATT result, so the waiting batch moves on and
     * changeFailed() reads true; the semaphore must have been set.
     */
    @Override
    public void releaseWithFailure() {
        changeFailed = true;
        binarySemaphore.release();
    }

    //============================================================
    // Writes and reads, as BluetoothGattWriter calls them
    //============================================================

    public void authenticate(String password) {
        // A refused password ends the session, so this is the device's password from here on.
        peripheral.setPassword(password);
        // Set before writing, so onWritten handles the result as authentication rather than as a
        // property change.
        stateProvider.setCurrentState(stateProvider.getAuthenticatingState());
        // Event 0 and no update, since the authentication branch of onWritten returns before using
        // either; a write that cannot start fails authentication and closes the link at once.
        write(BluetoothUuid.IBEACON_SET_PASS_UUID, password.getBytes(StandardCharsets.US_ASCII), 0, null);
    }

    public void writeTxPower(final int txpower) {
        // Sent as one byte, so -4 goes out as 0xFC; isNordic() decides whether the Peripheral
        // keeps it as a power value or as an index.
        write(BluetoothUuid.IBEACON_SET_TXPOWER_UUID, new byte[]{(byte) txpower}, PeripheralChangeEvent.CHANGE_TX_POWER, new Runnable() {
            @Override
            public void run() {
                if (isNordic()) {
                    peripheral.getCharacteristics().setTxPower(txpower);
                } else {
                    peripheral.getCharacteristics().setTxPowerIndex(txpower);
                }
            }
        });
    }

    public void writeAdvertisementInterval(final int value) {
        // One byte, so 300 would wrap to 44. A value of 100 is stored as 10.0 where isNordic()
        // holds; on other models it goes through TimeIntervalConverter as an index.
        write(BluetoothUuid.IBEACON_SET_ADVINT_UUID, new byte[]{(byte) value}, PeripheralChangeEvent.CHANGE_ADVERTISEMENT_INTERVAL, new Runnable() {
            @Override
            public void run() {
                // Nordic-based models take tenths of a Hz, the others an index of the table.
                peripheral.getCharacteristics().setAdvertisementIntervalTime(isNordic() ? value / 10f
                        : TimeIntervalConverter.convertIndexToTimeInterval(value));
            }
        });
    }

    /**
     * The 32 hex digits go out in two halves, the first to UUID1 and then the second to UUID2.
     */
    public void writeProximityUUID(final String uuid) {
        // Expects 32 hex digits with no dashes. The first 16 become 8 bytes for UUID1, and the
        // last 16 are kept for UUID2. Input shorter than 16 characters throws before anything is
        // sent.
        pendingSecondUuid = uuid.substring(16);
        write(BluetoothUuid.IBEACON_SET_UUID1_UUID, hexToBytes(uuid.substring(0, 16)), PeripheralChangeEvent.CHANGE_PROXIMITY_UUID, new Runnable() {
            @Override
            public void run() {
                // Runs only after the second half succeeds, because onWritten chains to UUID2
                // instead of running the update on UUID1's result.
                peripheral.setProximityUUID(Utils.normalizeProximityUUID(uuid));
            }
        });
    }

    public void writeSecondProximityUuid(String uuid) {
        // Passes on the update that writeProximityUUID left pending, so the Peripheral takes the
        // new UUID on this half's success and only one event is reported for both writes.
        write(BluetoothUuid.IBEACON_SET_UUID2_UUID, hexToBytes(uuid), PeripheralChangeEvent.CHANGE_PROXIMITY_UUID, pendingUpdate);
    }

    public void writeMajor(final int major) {
        // Two bytes, high byte first: 4660 (0x1234) goes out as {0x12, 0x34}, and bits above 16
        // are dropped from what is sent.
        write(BluetoothUuid.IBEACON_SET_MAJOR_UUID, new byte[]{(byte) (major >> 8), (byte) major}, PeripheralChangeEvent.CHANGE_MAJOR, new Runnable() {
            @Override
            public void run() {
                peripheral.setMajor(major);
            }
        });
    }

    public void writeMinor(final int minor) {
        write(BluetoothUuid.IBEACON_SET_MINOR_UUID, new byte[]{(byte) (minor >> 8), (byte) minor}, PeripheralChangeEvent.CHANGE_MINOR, new Runnable() {
            @Override
            public void run() {
                peripheral.setMinor(minor);
            }
        });
    }

    public void writePassword(final String password) {
        // In US-ASCII, characters outside it are sent as '?'. Unlike authenticate, this leaves the
        // state alone, so the result takes the property-change path.
        write(BluetoothUuid.IBEACON_SET_PASS_UUID, password.getBytes(StandardCharsets.US_ASCII), PeripheralChangeEvent.CHANGE_PASSWORD, new Runnable() {
            @Override
            public void run() {
                peripheral.setPassword(password);
            }
        });
    }

    public void writeCurrentTime(final Time time) {
        // Only hour and minute are sent, so 14:05 goes out as {14, 5}.
        write(BluetoothUuid.IBEACON_SET_CURRENT_TIME, new byte[]{(byte) time.getHour(), (byte) time.getMinute()},
                PeripheralChangeEvent.CHANGE_CURRENT_TIME, new Runnable() {
            @Override
            public void run() {
                peripheral.getCharacteristics().setCurrentTime(time);
            }
        });
    }

    public void writeSleepTime(final SleepTime sleepTime) {
        // Enable flag, then start and end hour and minute: enabled from 22:00 to 06:30 gives {1,
        // 22, 0, 6, 30}.
        byte[] value = {(byte) (sleepTime.isEnabled() ? 1 : 0), (byte) sleepTime.getStartTimeHour(), (byte) sleepTime.getStartTimeMinute(),
                (byte) sleepTime.getEndTimeHour(), (byte) sleepTime.getEndTimeMinute()};
        write(BluetoothUuid.IBEACON_SET_SLEEP_TIME, value, PeripheralChangeEvent.CHANGE_SLEEP_TIME, new Runnable() {
            @Override
            public void run() {
                peripheral.getCharacteristics().setSleepTime(sleepTime);
            }
        });
    }

    public void writeBdName(final String bdname) {
        // Written as UTF-8 to the standard device-name characteristic; the Peripheral's name
        // changes only once the write succeeds.
        write(BluetoothUuid.GAP_DEVICE_NAME_UUID, bdname.getBytes(StandardCharsets.UTF_8), PeripheralChangeEvent.CHANGE_BDNAME, new Runnable() {
            @Override
            public void run() {
                peripheral.setBdName(bdname);
            }
        });
    }

    public void writeLEDMode(final int mode) {
        write(BluetoothUuid.IBEACON_SET_LED_MODE, new byte[]{(byte) mode}, PeripheralChangeEvent.CHANGE_LED_MODE, new Runnable() {
            @Override
            public void run() {
                peripheral.getCharacteristics().setLedMode(mode);
            }
        });
    }

    public void readCurrentTime() {
        read(BluetoothUuid.IBEACON_SET_CURRENT_TIME, PeripheralEvent.READ_CURRENT_TIME);
    }

    public void readMeasuredPower() {
        // onRead treats every successful read not tagged READ_CURRENT_TIME as measured power.
        read(BluetoothUuid.IBEACON_SET_MPOWER_UUID, PeripheralEvent.READ_MEASURED_POWER);
    }

    private void write(UUID uuid, byte[] value, int event, Runnable update) {
        // Recorded before any check, so a failure reported at once below carries this write's
        // event, and no update left from an earlier write can run.
        pendingEvent = event;
        pendingUpdate = update;
        BluetoothGattCharacteristic characteristic = btInfoHelper.getCharacteristic(uuid);
        // A missing link or undiscovered characteristic fails synchronously on the caller's thread
        // instead of through a callback.
        if (gatt == null || characteristic == null) {
            onWritten(uuid, false);
            return;
        }
        characteristic.setValue(value);
        // False means the write did not start and no callback will come; otherwise the result
        // arrives through onCharacteristicWrite.
        if (!gatt.writeCharacteristic(characteristic)) {
            onWritten(uuid, false);
        }
    }

    private void read(UUID uuid, int event) {
        pendingEvent = event;
        BluetoothGattCharacteristic characteristic = btInfoHelper.getCharacteristic(uuid);
        if (gatt == null || characteristic == null || !gatt.readCharacteristic(characteristic)) {
            onRead(null, false);
        }
    }

    private void onWritten(UUID uuid, boolean success) {
        Log.d(LOG_TAG, "onWritten() : uuid : " + uuid + ", success : " + success + ", state : " + stateProvider.getCurrentState());

        // Checked before the UUID, so in this state any write result counts as the password
        // result.
        if (stateProvider.getCurrentState() == stateProvider.getAuthenticatingState()) {
            if (success) {
                stateProvider.setCurrentState(stateProvider.getAuthenticatedState());
                accessListener.onAuthenticatingCompleted(peripheral);
            } else {
                // A refused password ends the session, as a malformed one does in the writer.
                accessListener.onAuthenticatingFailed(peripheral);
                // The listener is told first, then the link closes. Because disconnect() clears
                // gatt before closing, any state callback that follows is ignored and
                // onDisconnected is reported once.
                notifyDisconnection();
                disconnect();
            }
            return;
        }

        // A first UUID half that succeeded starts the second instead of ending the change, so no
        // event is reported yet.
        if (success && BluetoothUuid.IBEACON_SET_UUID1_UUID.equals(uuid)) {
            writeSecondProximityUuid(pendingSecondUuid);
            return;
        }

        // Runs before the listener is told, so the listener sees the new values; a failed write
        // leaves the Peripheral as it was.
        if (success && pendingUpdate != null) {
            pendingUpdate.run();
        }
        // The state moves back before the listener runs, so a listener that starts another change
        // finds the authenticated state.
        boolean inBatch = endSingleChange();
        if (success) {
            accessListener.onChangingCompleted(peripheral, PeripheralChangeEvent.createEvent(pendingEvent));
        } else {
            accessListener.onChangingFailed(peripheral, PeripheralChangeEvent.createEvent(pendingEvent));
        }
        if (inBatch) {
            // The failure is recorded before the release, so the thread that acquires next reads
            // this write's result from changeFailed().
            changeFailed = !success;
            binarySemaphore.release();
        }
    }

    private void onRead(BluetoothGattCharacteristic characteristic, boolean success) {
        // A non-null queue means the initial fill is still running, so the result belongs to it
        // rather than to a requested read.
        if (readQueue != null) {
            if (success) {
                // Only these two values are copied into the Peripheral here, and a failed read is
                // skipped.
                if (BluetoothUuid.DEVINFO_MANUFACTURER_NAME_UUID.equals(characteristic.getUuid())) {
                    peripheral.setManufacturerName(new String(characteristic.getValue(), StandardCharsets.UTF_8));
                } else if (BluetoothUuid.GAP_DEVICE_NAME_UUID.equals(characteristic.getUuid())) {
                    peripheral.setBdName(new String(characteristic.getValue(), StandardCharsets.UTF_8));
                }
            }
            // Called on failure too, so one unreadable characteristic does not stop the fill.
            readNext();
            return;
        }

        if (success && pendingEvent == PeripheralEvent.READ_CURRENT_TIME) {
            peripheral.getCharacteristics().setCurrentTime(TimeFactory.getTime(characteristic.getValue()));
        } else if (success) {
            // The first byte is taken as signed, so 0xC5 becomes -59, and the distance is
            // recomputed from it and the current RSSI.
            peripheral.setMeasuredPower(characteristic.getValue()[0]);
            peripheral.setDistance(Utils.getDistance(peripheral.getRssi(), peripheral.getMeasuredPower()));
        }
        // The result is ignored, since reads never release the batch semaphore and only writes do.
        endSingleChange();
        if (success) {
            accessListener.onReadingCompleted(peripheral, PeripheralEvent.createEvent(pendingEvent));
        } else {
            accessListener.onReadingFailed(peripheral, PeripheralEvent.createEvent(pendingEvent));
        }
    }

    /**
     * A single change ends in the authenticated state; a batch keeps its state. Returns whether
     * the change was part of a batch.
     */
    private boolean endSingleChange() {
        if (stateProvider.getCurrentState() == stateProvider.getChangingSinglePropertyState()) {
            stateProvider.setCurrentState(stateProvider.getAuthenticatedState());
        }
        return stateProvider.getCurrentState() == stateProvider.getChangingMultiplePropertyState();
    }

    private void readNext() {
        BluetoothGattCharacteristic next = readQueue.poll();
        if (next != null) {
            // A read that cannot start is skipped by recursing to the next, so depth is bounded by
            // the queue length. If the link is gone, the rest of the fill is dropped and the
            // connect listener is not called from here.
            if (gatt != null && !gatt.readCharacteristic(next)) {
                readNext();
            }
            return;
        }
        // Null from now on, so later results in onRead take the requested-read path.
        readQueue = null;

        String modelNumber = deviceInfoHelper.getDeviceModelNumber();
        // Stored before the next line because isNordic() reads the model number back from the
        // Peripheral.
        peripheral.setModelNumber(modelNumber);
        peripheral.setCharacteristics(new Peripheral.Characteristics(btInfoHelper, deviceInfoHelper, isNordic(), modelNumber));
        boolean needAuthentication = btInfoHelper.hasCharacteristic(BluetoothUuid.IBEACON_SET_PASS_UUID);
        peripheral.setNeedAuthentication(needAuthentication ? Peripheral.AUTH_NEED_AUTHENTICATION : Peripheral.AUTH_DONT_NEED_AUTHENTICATION);
        // Set before the listener runs, so the listener already sees the connected or
        // authenticated state.
        stateProvider.setCurrentState(needAuthentication ? stateProvider.getConnectedState() : stateProvider.getAuthenticatedState());
        connectListener.onConnected(peripheral, needAuthentication);
    }

    private boolean isNordic() {
        // Depends on the model number that readNext stores; before the fill ends, it uses whatever
        // the Peripheral held.
        return DeviceInfoHelper.isNordicModel(peripheral.getModelNumber());
    }

    private static byte[] hexToBytes(String hex) {
        // Two digits per byte, either case, so "0a1B" gives {0x0A, 0x1B}. An odd last digit is
        // ignored, and a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            Log.d(LOG_TAG, "onConnectionStateChange() : status : " + status + ", newState : " + newState);
            // Ignores callbacks from a client other than the current one; once gatt is null, a
            // callback from any client passes.
            if (bluetoothGatt != gatt && gatt != null) {
                return;
            }
            // Needs both the connected state and a success status; the discovery result comes to
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                connected = true;
                gatt = bluetoothGatt;
                bluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt != null) {
                // The link dropped without disconnect() being called.
                boolean wasConnected = connected;
                // Cleared before the close, so a repeated disconnected callback for this client is
                // ignored.
                gatt = null;
                bluetoothGatt.close();
                // A link that was up is reported as lost, and an attempt that never connected is
                // reported through onError.
                if (wasConnected) {
                    notifyDisconnection();
                } else {
                    stateProvider.setCurrentState(stateProvider.getDisconnectedState());
                    connectListener.onError(peripheral);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            Log.d(LOG_TAG, "onServicesDiscovered() : status : " + status);
            // A failed discovery reports an error but leaves the client open and the state
            // unchanged.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                connectListener.onError(peripheral);
                return;
            }
            btInfoHelper.cacheBluetoothCharacteristic(bluetoothGatt.getServices());
            deviceInfoHelper.cacheBTGattCharacteristic(bluetoothGatt.getServices());
            // Device-information characteristics are queued ahead of the rest, and each read
            // result triggers the next read, so only one is outstanding at a time.
            readQueue = new LinkedList<>(deviceInfoHelper.getAvailableCharacteristics());
            readQueue.addAll(btInfoHelper.getAvailableCharacteristics());
            readNext();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            onRead(characteristic, status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            // Reported by the written characteristic's UUID, which onWritten uses to spot the
            // first proximity UUID half; any status other than GATT_SUCCESS counts as failure.
            onWritten(characteristic.getUuid(), status == BluetoothGatt.GATT_SUCCESS);
        }
    };
}
