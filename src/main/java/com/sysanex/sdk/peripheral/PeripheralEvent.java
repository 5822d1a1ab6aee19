/*
 * Pairs an integer event code with an optional string value to describe a peripheral read or
 * change. The codes are the public constants, CHANGE_* from 1 to 10 and READ_* from 100, but no
 * check limits an event to them. Instances come from the createEvent factories or from a parcel,
 * and writeToParcel and readFromParcel keep the code-then-value order. toString turns known codes
 * into their constant name followed by the value.
 */
package com.sysanex.sdk.peripheral;

import android.os.Parcel;
import android.os.Parcelable;

public class PeripheralEvent implements Parcelable {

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
    public static final int READ_CURRENT_TIME = 100;
    public static final int READ_MEASURED_POWER = 101;
    /**
     * Raw Creator for a plain PeripheralEvent; PeripheralChangeEvent has its own.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new PeripheralEvent(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new PeripheralEvent[size];
        }
    };
    private final String LOG_TAG = PeripheralEvent.class.getSimpleName();
    /**
     * One of the constants above, or any int set through setEvent or read from a parcel.
     */
    private int event;
    /**
     * Null when the event was created without a value.
     */
    private String value;

    protected PeripheralEvent(int event) {
        this.event = event;
    }

    protected PeripheralEvent(int event, String value) {
        this.event = event;
        this.value = value;
    }

    public PeripheralEvent(Parcel in) {
        readFromParcel(in);
    }

    public int getEvent() {
        return this.event;
    }

    public void setEvent(int event) {
        this.event = event;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        // For example, event CHANGE_MAJOR with value "7" gives "CHANGE_MAJOR, value : 7", and a
        // READ_CURRENT_TIME event made without a value gives "READ_CURRENT_TIME, value : null".
        String event_str = null;

        // CHANGE_UNKNWON falls to the default branch, so toString returns null for it as for any
        // unknown code.
        switch (this.event) {
            case PeripheralEvent.CHANGE_TX_POWER:
                event_str = "CHANGE_TX_POWER";
                break;
            case PeripheralEvent.CHANGE_PROXIMITY_UUID:
                event_str = "CHANGE_PROXIMITY_UUID";
                break;
            case PeripheralEvent.CHANGE_ADVERTISEMENT_INTERVAL:
                event_str = "CHANGE_ADVERTISEMENT_INTERVAL";
                break;
            case PeripheralEvent.CHANGE_MAJOR:
                event_str = "CHANGE_MAJOR";
                break;
            case PeripheralEvent.CHANGE_MINOR:
                event_str = "CHANGE_MINOR";
                break;
            case PeripheralEvent.CHANGE_PASSWORD:
                event_str = "CHANGE_PASSWORD";
                break;
            case PeripheralEvent.CHANGE_BDNAME:
                event_str = "CHANGE_BDNAME";
                break;
            case PeripheralEvent.CHANGE_CURRENT_TIME:
                event_str = "CHANGE_CURRENT_TIME";
                break;
            case PeripheralEvent.CHANGE_SLEEP_TIME:
                event_str = "CHANGE_SLEEP_TIME";
                break;
            case PeripheralEvent.CHANGE_LED_MODE:
                event_str = "CHANGE_LED_MODE";
                break;
            case PeripheralEvent.READ_CURRENT_TIME:
                event_str = "READ_CURRENT_TIME";
                break;
            case PeripheralEvent.READ_MEASURED_POWER:
                event_str = "READ_MEASURED_POWER";
                break;
            default:
                return null;
        }

        // Reached only for the twelve listed codes, since the default branch has already returned.
        return event_str + ", value : " + this.value;
    }

    /**
     * Creates a plain PeripheralEvent with a null value; PeripheralChangeEvent has its own
     * factories of the same shape.
     */
    public static PeripheralEvent createEvent(int event) {
        return new PeripheralEvent(event);
    }

    public static PeripheralEvent createEvent(int event, String value) {
        return new PeripheralEvent(event, value);
    }

    /**
     * Reads the code before the value, the same order writeToParcel writes them;
     * PeripheralChangeEvent's Parcel constructor fills its fields through this method too.
     */
    protected void readFromParcel(Parcel in) {
        this.event = in.readInt();
        this.value = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.event);
        dest.writeString(this.value);
    }
}
