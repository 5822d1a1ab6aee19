/*
 * Current after the initial reads when the peripheral still needs authenticating.
 */
package com.sysanex.sdk.central.state;

public class ConnectedState extends CentralState {
}
