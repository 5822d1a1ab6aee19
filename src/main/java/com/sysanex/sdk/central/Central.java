package com.sysanex.sdk.central;

import com.sysanex.sdk.peripheral.OnConnectListener;
import com.sysanex.sdk.peripheral.Peripheral;
import com.sysanex.sdk.peripheral.PeripheralScanListener;

/**
 * The central side of the BLE link: scans for peripherals and connects to one of them.
 */
public interface Central {

    void setPeripheralScanListener(PeripheralScanListener scanListener);

    void startScanning();

    void startScanning(boolean turnOnBluetooth);

    void stopScanning();

    void close();

    boolean connect(Peripheral peripheral, OnConnectListener listener);

    boolean connectWithDelay(Peripheral peripheral, OnConnectListener listener);

    void disconnect();

    void disconnectWithDelay();

    BluetoothGattWriter getBluetoothGattWriter();

    boolean isConnected();

    Peripheral getPeripheral(String bdAddress);
}
