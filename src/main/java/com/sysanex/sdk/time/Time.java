package com.sysanex.sdk.time;

import android.os.Parcelable;

/**
 * Current time.
 */
public interface Time extends Parcelable {

    /**
     * Get hour of the current time.
     * @return hour
     */
    int getHour();

    /**
     * Set hour of the current time.
     * @param hour hour
     */
    void setHour(int hour);

    /**
     * Get minute of the current time.
     * @return minute
     */
    int getMinute();

    /**
     * Set minute of the current time.
     * @param minute minute
     */
    void setMinute(int minute);
}
