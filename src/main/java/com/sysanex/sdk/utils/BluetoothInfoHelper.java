package com.sysanex.sdk.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.sysanex.sdk.BluetoothUuid;
import com.sysanex.sdk.peripheral.PeripheralAccessListener;
import com.sysanex.sdk.time.SleepTime;
import com.sysanex.sdk.time.Time;
import com.sysanex.sdk.time.TimeFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Bluetooth communication helper class.
 */
public class BluetoothInfoHelper {

    private final String LOG_TAG = BluetoothInfoHelper.class.getSimpleName();
    public static final int WRITE_CALLBACK_ON_SUCCESS = 0;
    public static final int WRITE_CALLBACK_ON_ERROR = 1;
    public static final int WRITE_CALLBACK_ON_AUTHENTICATE_SUCCESS = 3;
    public static final int WRITE_CALLBACK_ON_AUTHENTICATE_ERROR = 4;
    public static final int WRITE_CALLBACK_ON_PASSWORD_SUCCESS = 5;
    public static final int WRITE_CALLBACK_ON_PASSWORD_CHANGE_ERROR = 6;

    private PeripheralAccessListener accessListener;
    /**
     * Keyed by characteristic UUID. A key can map to null, because some characteristics are stored
     * without checking that the service has them.
     */
    private final HashMap<UUID, BluetoothGattCharacteristic> characteristicsMap = new HashMap<>();


    public BluetoothInfoHelper() {}


    public BluetoothInfoHelper(PeripheralAccessListener accessListener) {
        this.accessListener = accessListener;
    }

    /**
     * Set the access callback.
     * @param accessListener listener for specific information read / write.
     */
    public void setOnWriteListener(PeripheralAccessListener accessListener) {
        this.accessListener = accessListener;
    }

    /**
     * Cache Bluetooth Gatt services and characteristics information.
     * @param services service list
     */
    public void cacheBluetoothCharacteristic(List<BluetoothGattService> services) {

        // Only the iBeacon and GAP services are looked at; others are skipped. Calling this again
        // overwrites entries for the same UUID but never removes old ones.
        for (BluetoothGattService service : services) {
            if (BluetoothUuid.IBEACON_SERVICE_UUID.equals(service.getUuid())) {

                // iBeacon Service
                characteristicsMap.put(BluetoothUuid.IBEACON_SET_UUID1_UUID, service.getCharacteristic(BluetoothUuid.IBEACON_SET_UUID1_UUID));
                // Stored even if getCharacteristic returned null; hasCharacteristic reports such
                // an entry as missing.
                characteristicsMap.put(BluetoothUuid.IBEACON_SET_UUID2_UUID, service.getCharacteristic(BluetoothUuid.IBEACON_SET_UUID2_UUID));
                characteristicsMap.put(BluetoothUuid.IBEACON_SET_MAJOR_UUID, service.getCharacteristic(BluetoothUuid.IBEACON_SET_MAJOR_UUID));
                characteristicsMap.put(BluetoothUuid.IBEACON_SET_MINOR_UUID, service.getCharacteristic(BluetoothUuid.IBEACON_SET_MINOR_UUID));

                // The optional characteristics are only stored when present, so for them
                // containsKey also means non-null.
                if (service.getCharacteristic(BluetoothUuid.IBEACON_SET_BATTERY_UUID) != null) {
                    characteristicsMap.put(BluetoothUuid.IBEACON_SET_BATTERY_UUID,
                            service.getCharacteristic(BluetoothUuid.IBEACON_SET_BATTERY_UUID));
                }

                characteristicsMap.put(BluetoothUuid.IBEACON_SET_TXPOWER_UUID, service.getCharacteristic(BluetoothUuid.IBEACON_SET_TXPOWER_UUID));
                characteristicsMap.put(BluetoothUuid.IBEACON_SET_MPOWER_UUID, service.getCharacteristic(BluetoothUuid.IBEACON_SET_MPOWER_UUID));
                characteristicsMap.put(BluetoothUuid.IBEACON_SET_PASS_UUID, service.getCharacteristic(BluetoothUuid.IBEACON_SET_PASS_UUID));
                characteristicsMap.put(BluetoothUuid.IBEACON_SET_ADVINT_UUID, service.getCharacteristic(BluetoothUuid.IBEACON_SET_ADVINT_UUID));

                if (service.getCharacteristic(BluetoothUuid.IBEACON_SET_CURRENT_TIME) != null) {
                    characteristicsMap.put(BluetoothUuid.IBEACON_SET_CURRENT_TIME,
                            service.getCharacteristic(BluetoothUuid.IBEACON_SET_CURRENT_TIME));
                }

                if (service.getCharacteristic(BluetoothUuid.IBEACON_SET_SLEEP_TIME) != null) {
                    characteristicsMap.put(BluetoothUuid.IBEACON_SET_SLEEP_TIME,
                            service.getCharacteristic(BluetoothUuid.IBEACON_SET_SLEEP_TIME));
                }

                if (service.getCharacteristic(BluetoothUuid.IBEACON_SET_LED_MODE) != null) {
                    characteristicsMap.put(BluetoothUuid.IBEACON_SET_LED_MODE,
                            service.getCharacteristic(BluetoothUuid.IBEACON_SET_LED_MODE));
                }
            } else if (BluetoothUuid.GAP_PRIMARY_SERVICE_UUID.equals(service.getUuid())) {

                // GAP Service
                if (service.getCharacteristic(BluetoothUuid.GAP_DEVICE_NAME_UUID) != null) {
                    characteristicsMap.put(BluetoothUuid.GAP_DEVICE_NAME_UUID,
                            service.getCharacteristic(BluetoothUuid.GAP_DEVICE_NAME_UUID));
                }

            }
        }
    }

    /**
     * Check if the device had the characteristic UUID.
     * @param uuid characteristic UUID
     * @return true - has UUID, false - has no UUID
     */
    public boolean hasCharacteristic(UUID uuid) {
        // False also for keys stored with a null value; see cacheBluetoothCharacteristic.
        return characteristicsMap.get(uuid) != null;
    }

    /**
     * Get Bluetooth Gatt characteristic.
     * @param uuid characteristic UUID
     * @return characteristic
     */
    public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        return characteristicsMap.get(uuid);
    }

    /**
     * Get iBeacon battery level (%).
     * @return get battery percentage
     */
    public Integer getBatteryPercent() {
        Log.d(LOG_TAG, "getBatteryPercent() is called...");
        BluetoothGattCharacteristic batteryCharacteristic = characteristicsMap.get(BluetoothUuid.IBEACON_SET_BATTERY_UUID);

        if (batteryCharacteristic == null) {
            // -1 means no battery characteristic or no readable value; the map never holds null
            // here because the key is added only when present.
            return -1;
        }

        String batt = Utils.toString(batteryCharacteristic.getValue());
        if (batt == null) {
            return -1;
        }
        Log.d(LOG_TAG, "getBatteryPercent() : " + "batt:" + batt);

        // Reads the first byte as unsigned, so 0x64 gives 100 and 0xFF gives 255.
        return characteristicsMap.containsKey(BluetoothUuid.IBEACON_SET_BATTERY_UUID) ? getUnsignedByte(characteristicsMap.get(BluetoothUuid.IBEACON_SET_BATTERY_UUID).getValue()) : null;
    }

    /**
     * Get Measured Power.
     * @return measured power
     */
    protected Byte getMeasuredPower() {
        // Returned as a signed byte. Throws if the characteristic was stored as null or its value
        // is empty.
        return characteristicsMap.containsKey(BluetoothUuid.IBEACON_SET_MPOWER_UUID) ? characteristicsMap.get(BluetoothUuid.IBEACON_SET_MPOWER_UUID).getValue()[0] : null;
    }

    /**
     * Get iBeacon TxPower (dBm).
     * @param useLB3000Compatibility flag indicating LB3000 (true) or previous device (false)
     * @return TX power
     */
    public int getTxPower(boolean useLB3000Compatibility) {
        Log.d(LOG_TAG, "getTxPower() is called...");
        int txPower = 0;

        if (hasCharacteristic(BluetoothUuid.IBEACON_SET_TXPOWER_UUID)) {
            // Raw first byte as 0..255; for LB3000 this raw value is then converted as an 8-bit
            // two's complement number.
            txPower = getUnsignedByte(characteristicsMap.get(BluetoothUuid.IBEACON_SET_TXPOWER_UUID).getValue());
            if (useLB3000Compatibility) {
                txPower = Utils.convertInto8Bit2sComplement(txPower);
            }

            Log.d(LOG_TAG, "getTxPower() : txPower : " + txPower);
        }

        // 0 when the characteristic is absent, so 0 cannot be told apart from a real 0 dBm
        // reading.
        return txPower;
    }

    /**
     * Get advertising interval (Hz).
     * @param useLB3000Compatibility flag indicating LB3000(true) or previous device(false)
     * @return advertising interval
     */
    public float getAdvertisingIntervalInHz(boolean useLB3000Compatibility) {
        Log.d(LOG_TAG, "getAdvertisingIntervalInHz() is called...");
        float timeInterval = 0.0f;

        if (hasCharacteristic(BluetoothUuid.IBEACON_SET_ADVINT_UUID)) {
            if (useLB3000Compatibility) {
                // LB3000 stores the value in tenths, so a raw byte of 25 gives 2.5.
                timeInterval = (float)getUnsignedByte(characteristicsMap.get(BluetoothUuid.IBEACON_SET_ADVINT_UUID).getValue()) / 10;
            } else {
                int value = getUnsignedByte(characteristicsMap.get(BluetoothUuid.IBEACON_SET_ADVINT_UUID).getValue());
                Log.d(LOG_TAG, "Gatt BLE Advertising:" + value);
                // Older devices store an index, mapped to an interval by TimeIntervalConverter.
                timeInterval = TimeIntervalConverter.convertIndexToTimeInterval(value);
            }
        }

        return timeInterval;
    }

    /**
     * LB3000 get current time.
     * @param useLB3000Compatibility flag indicating LB3000(true) or previous device(false)
     * @return Time
     */
    public Time getCurrentTime(boolean useLB3000Compatibility) {
        Log.d(LOG_TAG, "getCurrentTime() : isLB3000Compatible : " + useLB3000Compatibility);
        // Null unless the characteristic exists and the LB3000 flag is set.
        return characteristicsMap.containsKey(BluetoothUuid.IBEACON_SET_CURRENT_TIME) && useLB3000Compatibility ? TimeFactory.getTime(characteristicsMap.get(BluetoothUuid.IBEACON_SET_CURRENT_TIME).getValue()) : null;
    }

    /**
     * LB3000 get sleep time.
     * @param useLB3000Compatibility flag indicating LB3000(true) or previous device(false)
     * @return sleep time
     */
    public SleepTime getSleepTime(boolean useLB3000Compatibility) {
        Log.d(LOG_TAG, "getSleepTime() : isLB3000Compatible : " + useLB3000Compatibility);
        // Null unless the characteristic exists and the LB3000 flag is set.
        return characteristicsMap.containsKey(BluetoothUuid.IBEACON_SET_SLEEP_TIME) && useLB3000Compatibility ? TimeFactory.getSleepTime(characteristicsMap.get(BluetoothUuid.IBEACON_SET_SLEEP_TIME).getValue()) : null;
    }

    /**
     * LB2050 LED mode.
     * @param modelNumber check if it is LB2050
     * @return LB2050 LED mode, or -1 if not available
     */
    public int getLEDMode(String modelNumber) {
        Log.d(LOG_TAG, "getLEDMode() : ");
        int mode = -1;
        if (characteristicsMap.containsKey(BluetoothUuid.IBEACON_SET_LED_MODE)) {
            // Model match ignores case; any model other than LB2050 keeps -1.
            if (modelNumber != null && modelNumber.equalsIgnoreCase("LB2050")) {
                // Signed first byte of the value.
                mode = characteristicsMap.get(BluetoothUuid.IBEACON_SET_LED_MODE).getValue()[0];
            }
        }
        return mode;
    }

    /**
     * Get iBeacon password.
     * @return password
     */
    protected byte[] getPassword() {
        return characteristicsMap.containsKey(BluetoothUuid.IBEACON_SET_PASS_UUID) ? characteristicsMap.get(BluetoothUuid.IBEACON_SET_PASS_UUID).getValue() : null;
    }

    /**
     * Return a list of available Bluetooth characteristics.
     * @return available characteristic list
     */
    public Collection<BluetoothGattCharacteristic> getAvailableCharacteristics() {
        List<BluetoothGattCharacteristic> characteristicList = new ArrayList<>(characteristicsMap.values());
        // Drops the null entries left by unconditional puts in cacheBluetoothCharacteristic.
        characteristicList.removeAll(Collections.singleton(null));
        return characteristicList;
    }

    // 공통 함수
    /**
     * Get an unsigned byte.
     * @param value value to be converted
     * @return converted value
     */
    private static int getUnsignedByte(byte[] value) {
        // Only the first byte is used; an empty array throws.
        return unsignedByteToInt(value[0]);
    }

    /**
     * Get an unsigned int16.
     * @param value value to be converted
     * @return converted value
     */
    private static int getUnsignedInt16(byte[] value) {
        // Little-endian: {0x34, 0x12} gives 0x1234 = 4660.
        return unsignedByteToInt(value[0]) + (unsignedByteToInt(value[1]) << 8);
    }

    /**
     * Unsigned byte to int.
     * @param value byte to be converted
     * @return value in the range 0-255
     */
    private static int unsignedByteToInt(byte value) {
        // Masks away sign extension: (byte)-1 gives 255.
        return value & 0xff;
    }
}
