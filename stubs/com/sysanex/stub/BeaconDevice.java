/*
 * Stand-in for one BLE iBeacon (a real device can't be had here). It lives inside Robolectric's
 * Bluetooth shadows and holds one device's values under the com.sysanex.sdk.BluetoothUuid
 * characteristics: the GAP device name, the Device Information strings (model number,
 * manufacturer, firmware and hardware revision) and the beacon settings (proximity UUID in two
 * halves, major, minor, measured power, TX power, advertising interval, battery, current time,
 * sleep time, LED mode, password).
 *
 * - Advertising: iBeacon scan records built from the current values go to every callback the app
 *   registered with BluetoothAdapter.startLeScan (ShadowBluetoothAdapter.getLeScanCallbacks), once
 *   per advertise() or every second after startAdvertising(), and not while connected.
 * - GATT: the app's connectGatt reaches this device through ShadowBluetoothDevice's connection
 *   interceptor. The device puts itself between ShadowBluetoothGatt and the app's
 *   BluetoothGattCallback: it reports the link up, offers its three services to discoverServices,
 *   answers reads from its values and keeps what is written, so the next read returns it. Before
 *   the right password is written to the password characteristic every other write is refused
 *   (GATT_INSUFFICIENT_AUTHENTICATION), and so is a wrong password; after it, a password write
 *   sets a new password. The password is never read back. Answers reach the app on the device's
 *   own thread, later than the call, as on a phone.
 * - dropLink() ends the link from the device side (onConnectionStateChange, disconnected).
 *
 * Wire formats follow BLEConnection and BluetoothInfoHelper: major and minor big-endian, times as
 * hour/minute bytes, sleep time as enabled/start/end bytes, strings as bytes, the password as its
 * ASCII digits. Nordic-based models (LB3000, LB2050) keep TX power in dBm and the interval in
 * tenths of a Hz; the others keep table indexes.
 *
 * Needs Bluetooth enabled on the shadow adapter and BLUETOOTH_CONNECT granted (connectGatt checks
 * it).
 */
package com.sysanex.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.sysanex.sdk.BluetoothUuid;
import com.sysanex.sdk.utils.DeviceInfoHelper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BeaconDevice {

    // Flags, then the Apple manufacturer-specific iBeacon header (as CentralManagerDelegate checks)
    private static final byte[] IBEACON_PREFIX = {
            0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15
    };
    // Status of a link lost on the device side
    private static final int GATT_CONN_TIMEOUT = 0x08;

    private final String address;
    private final BluetoothDevice device;
    // The device's memory: characteristic UUID to its current value (guarded by this)
    private final Map<UUID, byte[]> values = new HashMap<>();
    private final List<BluetoothGattService> services = new ArrayList<>();
    private volatile int rssi = -60;

    // Answers to the app go out on this thread, in order
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "beacon-radio");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger pending = new AtomicInteger();
    private java.util.concurrent.ScheduledFuture<?> advertising;

    // The current link (guarded by this)
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private boolean authenticated;
    private boolean dropping;

    /**
     * @param address       BD address, e.g. "C4:BE:84:10:00:01"
     * @param name          GAP device name (also the advertised name)
     * @param model         Device Information model number; "LB3000" or "LB2050" make it
     *                      Nordic-based, LB3000 with current and sleep time, LB2050 with LED mode
     * @param proximityUuid 8-4-4-4-12 hex
     * @param measuredPower RSSI at one metre, dBm
     * @param password      six digits
     */
    public BeaconDevice(String address, String name, String model, String proximityUuid, int major, int minor,
                        int measuredPower, String password) {
        this.address = address;
        boolean nordic = DeviceInfoHelper.isNordicModel(model);

        put(BluetoothUuid.GAP_DEVICE_NAME_UUID, name.getBytes(StandardCharsets.UTF_8));
        put(BluetoothUuid.DEVINFO_MODEL_NUMBER_UUID, model.getBytes(StandardCharsets.UTF_8));
        put(BluetoothUuid.DEVINFO_MANUFACTURER_NAME_UUID, "Stand-in Beacon Works".getBytes(StandardCharsets.UTF_8));
        put(BluetoothUuid.FIRMWARE_REVISION_UUID, "1.0.3".getBytes(StandardCharsets.UTF_8));
        put(BluetoothUuid.HARDWARE_REVISION_UUID, "rev B".getBytes(StandardCharsets.UTF_8));

        byte[] uuid = hex(proximityUuid.replace("-", ""));
        put(BluetoothUuid.IBEACON_SET_UUID1_UUID, Arrays.copyOfRange(uuid, 0, 8));
        put(BluetoothUuid.IBEACON_SET_UUID2_UUID, Arrays.copyOfRange(uuid, 8, 16));
        put(BluetoothUuid.IBEACON_SET_MAJOR_UUID, new byte[]{(byte) (major >> 8), (byte) major});
        put(BluetoothUuid.IBEACON_SET_MINOR_UUID, new byte[]{(byte) (minor >> 8), (byte) minor});
        put(BluetoothUuid.IBEACON_SET_MPOWER_UUID, new byte[]{(byte) measuredPower});
        // 0 dBm; the Nordic-based models keep dBm, the others an index of TxPowerConverter's table
        put(BluetoothUuid.IBEACON_SET_TXPOWER_UUID, new byte[]{(byte) (nordic ? 0 : 13)});
        // 1 Hz: tenths of a Hz, or the index of 1 Hz in TimeIntervalConverter's table
        put(BluetoothUuid.IBEACON_SET_ADVINT_UUID, new byte[]{(byte) (nordic ? 10 : 3)});
        put(BluetoothUuid.IBEACON_SET_BATTERY_UUID, new byte[]{(byte) 87});
        put(BluetoothUuid.IBEACON_SET_PASS_UUID, password.getBytes(StandardCharsets.US_ASCII));
        if ("LB3000".equalsIgnoreCase(model)) {
            put(BluetoothUuid.IBEACON_SET_CURRENT_TIME, new byte[]{9, 30});
            put(BluetoothUuid.IBEACON_SET_SLEEP_TIME, new byte[]{0, 22, 0, 6, 0});
        }
        if ("LB2050".equalsIgnoreCase(model)) {
            put(BluetoothUuid.IBEACON_SET_LED_MODE, new byte[]{1});
        }

        services.add(service(BluetoothUuid.GAP_PRIMARY_SERVICE_UUID, BluetoothUuid.GAP_DEVICE_NAME_UUID));
        services.add(service(BluetoothUuid.DEVINFO_SERVICE_UUID, BluetoothUuid.DEVINFO_MODEL_NUMBER_UUID,
                BluetoothUuid.DEVINFO_MANUFACTURER_NAME_UUID, BluetoothUuid.FIRMWARE_REVISION_UUID,
                BluetoothUuid.HARDWARE_REVISION_UUID));
        services.add(service(BluetoothUuid.IBEACON_SERVICE_UUID, BluetoothUuid.IBEACON_SET_UUID1_UUID,
                BluetoothUuid.IBEACON_SET_UUID2_UUID, BluetoothUuid.IBEACON_SET_MAJOR_UUID,
                BluetoothUuid.IBEACON_SET_MINOR_UUID, BluetoothUuid.IBEACON_SET_MPOWER_UUID,
                BluetoothUuid.IBEACON_SET_TXPOWER_UUID, BluetoothUuid.IBEACON_SET_ADVINT_UUID,
                BluetoothUuid.IBEACON_SET_BATTERY_UUID, BluetoothUuid.IBEACON_SET_PASS_UUID,
                BluetoothUuid.IBEACON_SET_CURRENT_TIME, BluetoothUuid.IBEACON_SET_SLEEP_TIME,
                BluetoothUuid.IBEACON_SET_LED_MODE));

        // The adapter keeps one BluetoothDevice per address, the one the app gets from the scan
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setGattConnectionInterceptor(this::onConnectGatt);
    }

    public String getAddress() {
        return address;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /** The value the device holds now under a characteristic (null if it has none). */
    public synchronized byte[] getValue(UUID characteristic) {
        byte[] value = values.get(characteristic);
        return value == null ? null : value.clone();
    }

    /** The iBeacon scan record as advertised now: header, UUID, major, minor, measured power, name. */
    public synchronized byte[] scanRecord() {
        byte[] name = values.get(BluetoothUuid.GAP_DEVICE_NAME_UUID);
        byte[] record = new byte[30 + 2 + name.length];
        System.arraycopy(IBEACON_PREFIX, 0, record, 0, 9);
        System.arraycopy(values.get(BluetoothUuid.IBEACON_SET_UUID1_UUID), 0, record, 9, 8);
        System.arraycopy(values.get(BluetoothUuid.IBEACON_SET_UUID2_UUID), 0, record, 17, 8);
        System.arraycopy(values.get(BluetoothUuid.IBEACON_SET_MAJOR_UUID), 0, record, 25, 2);
        System.arraycopy(values.get(BluetoothUuid.IBEACON_SET_MINOR_UUID), 0, record, 27, 2);
        record[29] = values.get(BluetoothUuid.IBEACON_SET_MPOWER_UUID)[0];
        // Scan response: complete local name
        record[30] = (byte) (name.length + 1);
        record[31] = 0x09;
        System.arraycopy(name, 0, record, 32, name.length);
        return record;
    }

    /**
     * Sends one advertisement, on the caller's thread, to every scan callback registered with the
     * adapter. Nothing is sent while connected.
     */
    public void advertise() {
        if (isConnected()) {
            return;
        }
        List<BluetoothAdapter.LeScanCallback> callbacks;
        try {
            callbacks = new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
        } catch (RuntimeException e) {
            // The app changed its scan callbacks meanwhile; the next advertisement gets through.
            return;
        }
        byte[] record = scanRecord();
        for (BluetoothAdapter.LeScanCallback callback : callbacks) {
            callback.onLeScan(device, rssi, record);
        }
    }

    /** Advertises every second on the device's own thread until stopAdvertising(). */
    public synchronized void startAdvertising() {
        if (advertising == null) {
            advertising = radio.scheduleAtFixedRate(() -> {
                try {
                    advertise();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }, 100, 1000, TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void stopAdvertising() {
        if (advertising != null) {
            advertising.cancel(false);
            advertising = null;
        }
    }

    public synchronized boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    public synchronized boolean isAuthenticated() {
        return isConnected() && authenticated;
    }

    /** True while answers to the app are still on their way. */
    public boolean isBusy() {
        return pending.get() > 0;
    }

    /** The device ends the link (out of range, power loss): the app sees the link go down. */
    public void dropLink() {
        BluetoothGatt link;
        synchronized (this) {
            if (!isConnected()) {
                return;
            }
            link = gatt;
            dropping = true;
        }
        shadowOf(link).notifyDisconnection(address);
    }

    // =============================================================================================
    // GATT
    // =============================================================================================
    private void onConnectGatt(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        synchronized (this) {
            gatt = newGatt;
            appCallback = shadowGatt.getGattCallback();
            authenticated = false;
            dropping = false;
        }
        for (BluetoothGattService service : services) {
            shadowGatt.addDiscoverableService(service);
        }
        shadowGatt.setGattCallback(new DeviceSide(appCallback));
        // The link comes up a moment later, after connectGatt has returned
        radio.schedule(() -> shadowGatt.notifyConnection(address), 50, TimeUnit.MILLISECONDS);
    }

    /**
     * Sits between ShadowBluetoothGatt and the app's callback: the shadow calls it at once, with
     * the characteristic the app passed; it answers from the device's values and hands the
     * answer to the app on the radio thread.
     */
    private class DeviceSide extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        DeviceSide(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, int status, final int newState) {
            int reported = status;
            synchronized (BeaconDevice.this) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    authenticated = false;
                    if (dropping) {
                        reported = GATT_CONN_TIMEOUT;
                        dropping = false;
                    }
                }
            }
            final int s = reported;
            send(() -> app.onConnectionStateChange(g, s, newState));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            send(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            read(g, c);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            read(g, c);
        }

        private void read(final BluetoothGatt g, final BluetoothGattCharacteristic c) {
            final byte[] value = held(c.getUuid());
            send(() -> {
                c.setValue(value);
                app.onCharacteristicRead(g, c, value, BluetoothGatt.GATT_SUCCESS);
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, int status) {
            UUID uuid = c.getUuid();
            byte[] written = c.getValue() == null ? new byte[0] : c.getValue().clone();
            int answer;
            synchronized (BeaconDevice.this) {
                if (BluetoothUuid.IBEACON_SET_PASS_UUID.equals(uuid) && !authenticated) {
                    authenticated = Arrays.equals(written, values.get(uuid));
                    answer = authenticated ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
                } else if (!authenticated) {
                    answer = BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
                } else {
                    values.put(uuid, written);
                    if (BluetoothUuid.GAP_DEVICE_NAME_UUID.equals(uuid)) {
                        shadowOf(device).setName(new String(written, StandardCharsets.UTF_8));
                    }
                    answer = BluetoothGatt.GATT_SUCCESS;
                }
            }
            final int result = answer;
            final byte[] kept = result == BluetoothGatt.GATT_SUCCESS ? written : held(uuid);
            send(() -> {
                // A refused value is not kept: the characteristic shows what a read would give
                c.setValue(kept);
                app.onCharacteristicWrite(g, c, result);
            });
        }
    }

    /** What a read of the characteristic returns; the password is never given away. */
    private synchronized byte[] held(UUID uuid) {
        return BluetoothUuid.IBEACON_SET_PASS_UUID.equals(uuid) ? new byte[0] : values.get(uuid).clone();
    }

    private void send(final Runnable answer) {
        pending.incrementAndGet();
        radio.schedule(() -> {
            try {
                answer.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                pending.decrementAndGet();
            }
        }, 20, TimeUnit.MILLISECONDS);
    }

    // =============================================================================================
    // Helpers
    // =============================================================================================
    private void put(UUID uuid, byte[] value) {
        values.put(uuid, value);
    }

    private BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID characteristicUuid : characteristics) {
            if (values.containsKey(characteristicUuid)) {
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                // The shadow only reads characteristics that hold a value
                characteristic.setValue(new byte[0]);
                service.addCharacteristic(characteristic);
            }
        }
        return service;
    }

    private static byte[] hex(String digits) {
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
