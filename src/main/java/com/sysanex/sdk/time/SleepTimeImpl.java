/*
 * Holds a sleep window, made of an enabled flag plus start and end hour and minute, as plain
 * mutable fields. An object is built from a five-byte array through createSleepTime or rebuilt
 * from an Android Parcel. writeToParcel and readFromParcel move the same five ints in the same
 * order, so CREATOR can recreate an equal object through the Parcel constructor.
 */
package com.sysanex.sdk.time;

import android.os.Parcel;
import android.os.Parcelable;

public class SleepTimeImpl implements SleepTime {

    @SuppressWarnings("unused")
    private static final String TAG = SleepTimeImpl.class.getSimpleName();

    /**
     * Package-private, so code in this package can set these directly, bypassing the setters; no
     * value is range-checked anywhere.
     */
    boolean isEnabled;
    int startTimeHour;
    int startTimeMinute;
    int endTimeHour;
    int endTimeMinute;

    public SleepTimeImpl() {
    }

    public SleepTimeImpl(boolean isEnabled,
                          int startTimeHour, int startTimeMinute,
                          int endTimeHour, int endTimeMinute) {
        this.isEnabled = isEnabled;
        this.startTimeHour = startTimeHour;
        this.startTimeMinute = startTimeMinute;
        this.endTimeHour = endTimeHour;
        this.endTimeMinute = endTimeMinute;
    }

    /**
     * CREATOR calls this to rebuild an object; fields come back in the order writeToParcel wrote
     * them.
     */
    public SleepTimeImpl(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public String toString() {
        final String DELIMITER = ", ";
        return  "[isEnabled : " + isEnabled
                + DELIMITER + "startTimeHour : " + startTimeHour
                + DELIMITER + "startTimeMinute : " + startTimeMinute
                + DELIMITER + "endTimeHour : " + endTimeHour
                + DELIMITER + "endTimeMinute : " + endTimeMinute + "]";
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    @Override
    public int getStartTimeHour() {
        return startTimeHour;
    }

    @Override
    public void setStartTimeHour(int startTimeHour) {
        this.startTimeHour = startTimeHour;
    }

    @Override
    public int getStartTimeMinute() {
        return startTimeMinute;
    }

    @Override
    public void setStartTimeMinute(int startTimeMinute) {
        this.startTimeMinute = startTimeMinute;
    }

    @Override
    public int getEndTimeHour() {
        return endTimeHour;
    }

    @Override
    public void setEndTimeHour(int endTimeHour) {
        this.endTimeHour = endTimeHour;
    }

    @Override
    public int getEndTimeMinute() {
        return endTimeMinute;
    }

    @Override
    public void setEndTimeMinute(int endTimeMinute) {
        this.endTimeMinute = endTimeMinute;
    }

    /**
     * Decodes the five-byte layout: byte 0 nonzero means enabled, and bytes 1 to 4 are start hour,
     * start minute, end hour and end minute. For example, {1, 22, 30, 6, 0} gives an enabled
     * window from 22:30 to 6:00.
     */
    public static SleepTime createSleepTime(byte[] value) {
        final int SLEEP_TIME_BYTE = 5;
        // Any other length, empty included, returns null rather than a partial object; a null
        // array throws NullPointerException here.
        if (value.length != SLEEP_TIME_BYTE) {
            return null;
        }

        SleepTimeImpl sleepTime = new SleepTimeImpl();
        sleepTime.setIsEnabled(value[0] != 0);
        // Each byte widens as signed, so 0x80 is stored as -128, not 128.
        sleepTime.setStartTimeHour(value[1]);
        sleepTime.setStartTimeMinute(value[2]);
        sleepTime.setEndTimeHour(value[3]);
        sleepTime.setEndTimeMinute(value[4]);

        return sleepTime;
    }


    protected void readFromParcel(Parcel source) {
        // Only 1 reads as enabled, matching the 1/0 encoding in writeToParcel; these five reads
        // must stay in the same order as the writes.
        isEnabled = source.readInt() == 1;
        startTimeHour = source.readInt();
        startTimeMinute = source.readInt();
        endTimeHour = source.readInt();
        endTimeMinute = source.readInt();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.isEnabled ? 1 : 0);
        dest.writeInt(this.startTimeHour);
        dest.writeInt(this.startTimeMinute);
        dest.writeInt(this.endTimeHour);
        dest.writeInt(this.endTimeMinute);
    }

    public static final Parcelable.Creator<SleepTimeImpl> CREATOR = new Parcelable.Creator<SleepTimeImpl>() {
        public SleepTimeImpl createFromParcel(Parcel source) {
            return new SleepTimeImpl(source);
        }
        public SleepTimeImpl[] newArray(int size) {
            return new SleepTimeImpl[size];
        }
    };
}
