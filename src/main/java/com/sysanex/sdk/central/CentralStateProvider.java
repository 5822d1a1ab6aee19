/*
 * Code tests the state by comparing the current one with a getter's result using ==, as
 * BLEConnection does, so each getter must keep returning the same instance.
 */
package com.sysanex.sdk.central;

import com.sysanex.sdk.central.state.AuthenticatedState;
import com.sysanex.sdk.central.state.AuthenticatingState;
import com.sysanex.sdk.central.state.CentralState;
import com.sysanex.sdk.central.state.ChangingMultiplePropertyState;
import com.sysanex.sdk.central.state.ChangingSinglePropertyState;
import com.sysanex.sdk.central.state.ConnectedState;
import com.sysanex.sdk.central.state.ConnectingState;
import com.sysanex.sdk.central.state.DisconnectedState;
import com.sysanex.sdk.central.state.DisconnectingState;

/**
 * Holds the central's current state and one instance of each state.
 */
public interface CentralStateProvider {

    CentralState getCurrentState();

    /**
     * Pass only instances from the getters below, since a fresh object would match none of the
     * identity checks.
     */
    void setCurrentState(CentralState state);

    ChangingMultiplePropertyState getChangingMultiplePropertyState();

    ChangingSinglePropertyState getChangingSinglePropertyState();

    ConnectingState getConnectingState();

    ConnectedState getConnectedState();

    DisconnectingState getDisconnectingState();

    DisconnectedState getDisconnectedState();

    AuthenticatingState getAuthenticatingState();

    AuthenticatedState getAuthenticatedState();
}
