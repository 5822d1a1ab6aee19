/*
 * Names every GATT service and characteristic UUID the SDK looks up, each built from an
 * eight-digit hex prefix and one of two shared suffixes. Standard ones end in the Bluetooth base
 * suffix, so their short assigned number sits in the prefix. The beacon's own service uses the
 * second suffix with prefix ff00, and its characteristics are numbered from ff01 upward.
 */
package com.sysanex.sdk;

import java.util.UUID;

/**
 * GATT services and characteristics of the beacon. GAP and Device Information are the Bluetooth
 * SIG's; the iBeacon setting service and its characteristics are the beacon's own.
 */
public final class BluetoothUuid {

    /**
     * Tail of the Bluetooth base UUID; with a prefix such as 00001800 it forms
     * 00001800-0000-1000-8000-00805f9b34fb.
     */
    private static final String SIG_BASE = "-0000-1000-8000-00805f9b34fb";
    /**
     * Shared tail of the beacon's own UUIDs, so only the prefix tells one of its characteristics
     * from another.
     */
    private static final String VENDOR_BASE = "-5ab1-4c9e-8d6f-2b7c3e8a9d10";

    public static final UUID GAP_PRIMARY_SERVICE_UUID = UUID.fromString("00001800" + SIG_BASE);
    public static final UUID GAP_DEVICE_NAME_UUID = UUID.fromString("00002a00" + SIG_BASE);

    public static final UUID DEVINFO_SERVICE_UUID = UUID.fromString("0000180a" + SIG_BASE);
    public static final UUID DEVINFO_MODEL_NUMBER_UUID = UUID.fromString("00002a24" + SIG_BASE);
    public static final UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002a26" + SIG_BASE);
    public static final UUID HARDWARE_REVISION_UUID = UUID.fromString("00002a27" + SIG_BASE);
    public static final UUID DEVINFO_MANUFACTURER_NAME_UUID = UUID.fromString("00002a29" + SIG_BASE);

    public static final UUID IBEACON_SERVICE_UUID = UUID.fromString("0000ff00" + VENDOR_BASE);
    public static final UUID IBEACON_SET_UUID1_UUID = UUID.fromString("0000ff01" + VENDOR_BASE);
    public static final UUID IBEACON_SET_UUID2_UUID = UUID.fromString("0000ff02" + VENDOR_BASE);
    public static final UUID IBEACON_SET_MAJOR_UUID = UUID.fromString("0000ff03" + VENDOR_BASE);
    public static final UUID IBEACON_SET_MINOR_UUID = UUID.fromString("0000ff04" + VENDOR_BASE);
    public static final UUID IBEACON_SET_TXPOWER_UUID = UUID.fromString("0000ff05" + VENDOR_BASE);
    public static final UUID IBEACON_SET_MPOWER_UUID = UUID.fromString("0000ff06" + VENDOR_BASE);
    public static final UUID IBEACON_SET_PASS_UUID = UUID.fromString("0000ff07" + VENDOR_BASE);
    public static final UUID IBEACON_SET_ADVINT_UUID = UUID.fromString("0000ff08" + VENDOR_BASE);
    public static final UUID IBEACON_SET_BATTERY_UUID = UUID.fromString("0000ff09" + VENDOR_BASE);
    public static final UUID IBEACON_SET_CURRENT_TIME = UUID.fromString("0000ff0a" + VENDOR_BASE);
    public static final UUID IBEACON_SET_SLEEP_TIME = UUID.fromString("0000ff0b" + VENDOR_BASE);
    public static final UUID IBEACON_SET_LED_MODE = UUID.fromString("0000ff0c" + VENDOR_BASE);

    /**
     * Private, so the class only serves as a holder of constants.
     */
    private BluetoothUuid() {
    }
}
