/*
 * Set by BLEConnection whenever its link is closed or lost.
 */
package com.sysanex.sdk.central.state;

public class DisconnectedState extends CentralState {
}
