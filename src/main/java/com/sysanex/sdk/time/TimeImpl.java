/*
 * Holds an hour and minute as mutable ints, built from a two-byte array through createTime or
 * rebuilt from a Parcel through CREATOR. writeToParcel writes hour then minute, the order
 * readFromParcel reads them back.
 */
package com.sysanex.sdk.time;

import android.os.Parcel;
import android.os.Parcelable;

public class TimeImpl implements Time {

    private static final String TAG = TimeImpl.class.getSimpleName();

    int hour;
    int minute;

    public TimeImpl() {
    }

    public TimeImpl(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public TimeImpl(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public String toString() {
        final String DELIMITER = ", ";
        return "[hour : " + hour + DELIMITER + "minute : " + minute + "]";
    }

    @Override
    public int getHour() {
        return hour;
    }

    @Override
    public void setHour(int hour) {
        this.hour = hour;
    }

    @Override
    public int getMinute() {
        return minute;
    }

    @Override
    public void setMinute(int minute) {
        this.minute = minute;
    }

    /**
     * Expects exactly two bytes, hour then minute; for example, {9, 45} gives 9:45, and any other
     * length returns null.
     */
    public static Time createTime(byte[] value) {
        final int TIME_BYTE = 2;
        if (value.length != TIME_BYTE) {
            return null;
        }

        TimeImpl time = new TimeImpl();
        // Bytes are stored signed, so 0xFF becomes -1 rather than 255.
        time.setHour(value[0]);
        time.setMinute(value[1]);

        return time;
    }


    protected void readFromParcel(Parcel source) {
        // The read order must match writeToParcel: hour first, then minute.
        hour = source.readInt();
        minute = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.hour);
        dest.writeInt(this.minute);
    }

    public static final Parcelable.Creator<TimeImpl> CREATOR = new Parcelable.Creator<TimeImpl>() {
        public TimeImpl createFromParcel(Parcel source) {
            return new TimeImpl(source);
        }
        public TimeImpl[] newArray(int size) {
            return new TimeImpl[size];
        }
    };
}
