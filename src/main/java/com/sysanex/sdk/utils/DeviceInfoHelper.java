package com.sysanex.sdk.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.sysanex.sdk.BluetoothUuid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Bluetooth Device Information helper class.
 */
public class DeviceInfoHelper {

    /**
     * Model numbers treated as Nordic based; matched case-insensitively by isNordicModel.
     */
    public static String[] MODEL_NAME_NORDIC_BASED = { "LB3000", "LB2030C", "LB2050" };
    private final String LOG_TAG = DeviceInfoHelper.class.getSimpleName();
    /**
     * Keyed by characteristic UUID; hardware and firmware entries may map to null.
     */
    private final HashMap<UUID, BluetoothGattCharacteristic> characteristicsMap = new HashMap<>();

    public DeviceInfoHelper() {}

    /**
     * Cache Bluetooth Gatt characteristic information.
     * @param services the list of Gatt service
     */
    public void cacheBTGattCharacteristic(List<BluetoothGattService> services) {

        // Only the device information service is cached; other services are ignored.
        for (BluetoothGattService service : services) {

            if (BluetoothUuid.DEVINFO_SERVICE_UUID.equals(service.getUuid())) {

                // Model Number
                if (service.getCharacteristic(BluetoothUuid.DEVINFO_MODEL_NUMBER_UUID) != null) {
                    // Model number and manufacturer name are stored only when present.
                    characteristicsMap.put(BluetoothUuid.DEVINFO_MODEL_NUMBER_UUID,
                            service.getCharacteristic(BluetoothUuid.DEVINFO_MODEL_NUMBER_UUID));
                }
                // Hardware Version
                characteristicsMap.put(BluetoothUuid.HARDWARE_REVISION_UUID,
                        service.getCharacteristic(BluetoothUuid.HARDWARE_REVISION_UUID));
                // Firmware Version
                characteristicsMap.put(BluetoothUuid.FIRMWARE_REVISION_UUID,
                        service.getCharacteristic(BluetoothUuid.FIRMWARE_REVISION_UUID));
                // Manufacturer Name String
                if (service.getCharacteristic(BluetoothUuid.DEVINFO_MANUFACTURER_NAME_UUID) != null) {
                    characteristicsMap.put(BluetoothUuid.DEVINFO_MANUFACTURER_NAME_UUID,
                            service.getCharacteristic(BluetoothUuid.DEVINFO_MANUFACTURER_NAME_UUID));
                }
            }

        }

    }

    /**
     * Get the device firmware version.
     * @return firmware version
     */
    public String getFirmwareVersion() {
        Log.d(LOG_TAG, "getFirmwareVersion() is called...");
        // Decodes bytes with the platform default charset. Null when the device lacks the
        // firmware characteristic, which is stored as null.
        return characteristicsMap.get(BluetoothUuid.FIRMWARE_REVISION_UUID) != null ? new String(characteristicsMap.get(BluetoothUuid.FIRMWARE_REVISION_UUID).getValue()) : null;
    }

    /**
     * Get the device hardware version.
     * @return hardware version
     */
    public String getHardwareVersion() {
        Log.d(LOG_TAG, "getHardwareVersion() is called...");
        // Decodes with the platform default charset. Null when the device lacks it, as in
        // getFirmwareVersion.
        return characteristicsMap.get(BluetoothUuid.HARDWARE_REVISION_UUID) != null ? new String (characteristicsMap.get(BluetoothUuid.HARDWARE_REVISION_UUID).getValue()) : null;
    }

    /**
     * Get the model number.
     * @return model number
     */
    public String getDeviceModelNumber() {
        Log.d(LOG_TAG, "getDeviceModelNumber() is called...");
        // Present only when the device exposes it, so the value is non-null once the key exists.
        return characteristicsMap.containsKey(BluetoothUuid.DEVINFO_MODEL_NUMBER_UUID) ? new String (characteristicsMap.get(BluetoothUuid.DEVINFO_MODEL_NUMBER_UUID).getValue()) : null;
    }

    /**
     * Return a list of available Bluetooth Characteristics.
     * @return available characteristic list
     */
    public Collection<BluetoothGattCharacteristic> getAvailableCharacteristics() {
        List<BluetoothGattCharacteristic> characteristicList = new ArrayList<>(characteristicsMap.values());
        // Removes the null hardware and firmware entries stored when the device lacks them.
        characteristicList.removeAll(Collections.singleton(null));
        return characteristicList;
    }

    /**
     * Check to see it is Nordic base model.
     * @param modelNumber checked model number
     * @return true - Nordic, false - otherwise
     */
    public static boolean isNordicModel(String modelNumber) {
        // Null model numbers are never Nordic; the first case-insensitive match ends the search.
        boolean returnValue = false;
        if (modelNumber != null) {
            for (String value : DeviceInfoHelper.MODEL_NAME_NORDIC_BASED) {
                if (modelNumber.equalsIgnoreCase(value)) {
                    returnValue = true;
                    break;
                }
            }
        }

        return returnValue;
    }
}
