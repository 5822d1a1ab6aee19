/*
 * Current after a password write succeeds, or when no password characteristic exists.
 */
package com.sysanex.sdk.central.state;

public class AuthenticatedState extends CentralState {
}
