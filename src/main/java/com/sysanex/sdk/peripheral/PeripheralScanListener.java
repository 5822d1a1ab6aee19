package com.sysanex.sdk.peripheral;

import com.sysanex.sdk.central.Central;

/**
 * Told of each beacon advertisement that a scan receives.
 */
public interface PeripheralScanListener {

    void onPeripheralScan(Central central, Peripheral peripheral);
}
