/*
 * While current, each write result in BLEConnection releases the batch semaphore.
 */
package com.sysanex.sdk.central.state;

public class ChangingMultiplePropertyState extends CentralState {
}
