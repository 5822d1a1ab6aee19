/*
 * Hands back a Peripheral from whatever implements it, through one getter.
 */
package com.sysanex.sdk.peripheral;

public interface PeripheralProvider {

	Peripheral getPeripheral();
}
