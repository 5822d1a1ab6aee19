/*
 * Stand-in for the BLE iBeacon device, which can't be had here. It keeps one beacon's values
 * under the com.sysanex.sdk.BluetoothUuid characteristics, sends iBeacon advertisements to the
 * scan callbacks the app registers, and answers the app's GATT connection through Robolectric's
 * Bluetooth shadows: discovery, reads and writes. Writes are refused until the right password has
 * been written; what is written is kept and read back.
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
import android.os.Handler;
import android.os.Looper;

import com.sysanex.sdk.BluetoothUuid;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BeaconDevice {

    private static final byte[] IBEACON_PREFIX = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};

    public final BluetoothDevice device;
    private final Map<UUID, byte[]> values = new HashMap<>();
    private final Map<UUID, BluetoothGattService> services = new HashMap<>();
    private boolean authenticated;
    public int rssi = -65;

    /**
     * A beacon with the given address, name, model number, proximity UUID (32 hex digits), major,
     * minor and password. Nordic-based models (LB3000, LB2030C, LB2050) keep TX power in dBm and the
     * interval in tenths of a Hz; the others keep table indices.
     */
    public BeaconDevice(String address, String name, String model, String uuid, int major, int minor, String password) {
        boolean nordic = model.startsWith("LB2") || model.startsWith("LB3");
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        addService(BluetoothUuid.GAP_PRIMARY_SERVICE_UUID);
        set(BluetoothUuid.GAP_DEVICE_NAME_UUID, name.getBytes(StandardCharsets.UTF_8));
        addService(BluetoothUuid.DEVINFO_SERVICE_UUID);
        set(BluetoothUuid.DEVINFO_MODEL_NUMBER_UUID, model.getBytes(StandardCharsets.UTF_8));
        set(BluetoothUuid.DEVINFO_MANUFACTURER_NAME_UUID, "Sysanex".getBytes(StandardCharsets.UTF_8));
        set(BluetoothUuid.FIRMWARE_REVISION_UUID, "1.2.0".getBytes(StandardCharsets.UTF_8));
        set(BluetoothUuid.HARDWARE_REVISION_UUID, "rev B".getBytes(StandardCharsets.UTF_8));
        addService(BluetoothUuid.IBEACON_SERVICE_UUID);
        set(BluetoothUuid.IBEACON_SET_UUID1_UUID, hex(uuid.substring(0, 16)));
        set(BluetoothUuid.IBEACON_SET_UUID2_UUID, hex(uuid.substring(16)));
        set(BluetoothUuid.IBEACON_SET_MAJOR_UUID, new byte[]{(byte) (major >> 8), (byte) major});
        set(BluetoothUuid.IBEACON_SET_MINOR_UUID, new byte[]{(byte) (minor >> 8), (byte) minor});
        set(BluetoothUuid.IBEACON_SET_MPOWER_UUID, new byte[]{(byte) -59});
        set(BluetoothUuid.IBEACON_SET_TXPOWER_UUID, new byte[]{(byte) (nordic ? 0 : 13)});
        set(BluetoothUuid.IBEACON_SET_ADVINT_UUID, new byte[]{(byte) (nordic ? 10 : 3)});
        set(BluetoothUuid.IBEACON_SET_BATTERY_UUID, new byte[]{87});
        set(BluetoothUuid.IBEACON_SET_PASS_UUID, password.getBytes(StandardCharsets.US_ASCII));
        if (nordic) {
            set(BluetoothUuid.IBEACON_SET_CURRENT_TIME, new byte[]{9, 30});
            set(BluetoothUuid.IBEACON_SET_SLEEP_TIME, new byte[]{0, 22, 0, 6, 0});
            set(BluetoothUuid.IBEACON_SET_LED_MODE, new byte[]{1});
        }
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** The value the device holds now. */
    public byte[] get(UUID characteristic) {
        return values.get(characteristic);
    }

    public String getString(UUID characteristic) {
        return new String(values.get(characteristic), StandardCharsets.UTF_8);
    }

    /** Sends one advertisement, built from the current values, to every registered scan callback. */
    public void advertise() {
        shadowOf(device).setName(getString(BluetoothUuid.GAP_DEVICE_NAME_UUID));
        byte[] record = new byte[30];
        System.arraycopy(IBEACON_PREFIX, 0, record, 0, 9);
        System.arraycopy(get(BluetoothUuid.IBEACON_SET_UUID1_UUID), 0, record, 9, 8);
        System.arraycopy(get(BluetoothUuid.IBEACON_SET_UUID2_UUID), 0, record, 17, 8);
        System.arraycopy(get(BluetoothUuid.IBEACON_SET_MAJOR_UUID), 0, record, 25, 2);
        System.arraycopy(get(BluetoothUuid.IBEACON_SET_MINOR_UUID), 0, record, 27, 2);
        record[29] = get(BluetoothUuid.IBEACON_SET_MPOWER_UUID)[0];
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, rssi, record);
        }
    }

    /** Drops the link, as when the beacon goes out of range. */
    public void drop() {
        authenticated = false;
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    private void addService(UUID uuid) {
        services.put(uuid, new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY));
    }

    private void set(UUID uuid, byte[] value) {
        values.put(uuid, value);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        UUID service = uuid.equals(BluetoothUuid.GAP_DEVICE_NAME_UUID) ? BluetoothUuid.GAP_PRIMARY_SERVICE_UUID
                : uuid.toString().startsWith("00002a") ? BluetoothUuid.DEVINFO_SERVICE_UUID : BluetoothUuid.IBEACON_SERVICE_UUID;
        services.get(service).addCharacteristic(characteristic);
    }

    /**
     * Each new connection sees the device's services and its writes pass through the device; the
     * link comes up a moment later, as a radio link does.
     */
    private void onNewGattConnection(BluetoothGatt gatt) {
        authenticated = false;
        final ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        for (BluetoothGattService service : services.values()) {
            shadowGatt.addDiscoverableService(service);
        }
        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                app.onCharacteristicRead(g, c, value, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, onWrite(c) ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
            }
        });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                shadowGatt.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
        });
    }

    /**
     * Before authentication only the right password is taken (and not stored); after it every
     * write is stored. A refused write leaves the held value as it was.
     */
    private boolean onWrite(BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        byte[] written = characteristic.getValue();
        boolean accepted = authenticated
                || (uuid.equals(BluetoothUuid.IBEACON_SET_PASS_UUID) && Arrays.equals(written, values.get(uuid)));
        if (!authenticated) {
            authenticated = accepted;
            characteristic.setValue(values.get(uuid));
        } else {
            values.put(uuid, written);
        }
        return accepted;
    }

    private static byte[] hex(String digits) {
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
