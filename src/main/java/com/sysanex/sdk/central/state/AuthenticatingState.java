/*
 * Current while the password write runs; onWritten treats any result then as authentication.
 */
package com.sysanex.sdk.central.state;

public class AuthenticatingState extends CentralState {
}
