package com.sysanex.sdk.time;

import android.os.Parcelable;

/**
 * Sleep time settings.
 */
public interface SleepTime extends Parcelable {

    /**
     * Get whether to set the sleep time.
     * @return enable or not
     */
    boolean isEnabled();

    /**
     * Set whether to set the sleep time.
     * @param isEnabled enable/disable
     */
    void setIsEnabled(boolean isEnabled);

    /**
     * Get sleep starting point of time (hour).
     * @return sleep starting point of time (hour)
     */
    int getStartTimeHour();

    /**
     * Set sleep starting point of time (hour).
     * @param startTimeHour sleep starting point of time (hour)
     */
    void setStartTimeHour(int startTimeHour);

    /**
     * Get sleep starting point of time (minute).
     * @return sleep starting point of time (minute)
     */
    int getStartTimeMinute();

    /**
     * Set sleep starting point of time (minute).
     * @param startTimeMinute sleep starting point of time (minute)
     */
    void setStartTimeMinute(int startTimeMinute);

    /**
     * Get sleep end point of time (hour).
     * @return sleep end point of time (hour)
     */
    int getEndTimeHour();

    /**
     * Set sleep end point of time (hour).
     * @param endTimeHour sleep end point of time (hour)
     */
    void setEndTimeHour(int endTimeHour);

    /**
     * Get sleep end point of time (minute).
     * @return sleep end point of time (minute)
     */
    int getEndTimeMinute();

    /**
     * Set sleep end point of time (minute).
     * @param endTimeMinute sleep end point of time (minute)
     */
    void setEndTimeMinute(int endTimeMinute);
}
