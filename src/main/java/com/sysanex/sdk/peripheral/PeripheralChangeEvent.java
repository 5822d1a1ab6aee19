/*
 * Carries an event code and an optional value for a finished settings change, reusing
 * PeripheralEvent's fields and parcel format. The CHANGE_* constants here repeat the base class
 * values, and the static createEvent factories hide the inherited ones, so calls through this
 * class yield a PeripheralChangeEvent.
 */
package com.sysanex.sdk.peripheral;

import android.os.Parcel;
import android.os.Parcelable;

public class PeripheralChangeEvent extends PeripheralEvent {

    public static final int CHANGE_TX_POWER = 1;
    public static final int CHANGE_PROXIMITY_UUID = 2;
    public static final int CHANGE_MAJOR = 3;
    public static final int CHANGE_MINOR = 4;
    public static final int CHANGE_ADVERTISEMENT_INTERVAL = 5;
    public static final int CHANGE_PASSWORD = 6;
    public static final int CHANGE_CURRENT_TIME = 7;
    public static final int CHANGE_SLEEP_TIME = 8;
    public static final int CHANGE_BDNAME = 9;
    public static final int CHANGE_LED_MODE = 10;
    public static final int CHANGE_UNKNWON = 0;
    /**
     * Hides the inherited Creator, so a change event comes back from a parcel as a change event.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new PeripheralChangeEvent(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new PeripheralChangeEvent[size];
        }
    };
    private final String LOG_TAG = PeripheralChangeEvent.class.getSimpleName();

    protected PeripheralChangeEvent(int event) {
        super(event);
    }

    protected PeripheralChangeEvent(int event, String value) {
        super(event, value);
    }

    public PeripheralChangeEvent(Parcel in) {
        // The base constructor reads the event code and then the value, so the parcel layout is
        // the same as for a plain PeripheralEvent.
        super(in);
    }

    /**
     * Leaves the value null; the two-argument form below sets both.
     */
    public static PeripheralChangeEvent createEvent(int event) {
        return new PeripheralChangeEvent(event);
    }

    public static PeripheralChangeEvent createEvent(int event, String value) {
        return new PeripheralChangeEvent(event, value);
    }
}
