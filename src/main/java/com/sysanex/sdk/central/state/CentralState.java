package com.sysanex.sdk.central.state;

/**
 * A state of the central's link to a peripheral; each state is one shared instance, compared by
 * identity.
 */
public abstract class CentralState {

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
