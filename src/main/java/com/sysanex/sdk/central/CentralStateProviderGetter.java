/*
 * Gives access to a CentralStateProvider; BLEConnection returns the one it was built with.
 */
package com.sysanex.sdk.central;

public interface CentralStateProviderGetter {

    CentralStateProvider getCentralStateProvider();
}
