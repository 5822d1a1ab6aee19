package com.sysanex.sdk.utils;

public class TimeIntervalConverter {

    /**
     * Advertisement rates in Hz; older devices store the position in this table.
     */
    public final static float[] INTERVAL_ARRAY = {0.1f, 0.2f, 0.5f, 1f, 2f, 5f, 10f};

    // Returns -1 for an interval that isn't in the table.
    public static int convertTimeIntervalToIndex(float interval) {
        for (int i = 0; i < INTERVAL_ARRAY.length; i++) {
            if (INTERVAL_ARRAY[i] == interval) {
                return i;
            }
        }
        return -1;
    }

    // Returns 0 for an index outside the table.
    public static float convertIndexToTimeInterval(int index) {
        return index >= 0 && index < INTERVAL_ARRAY.length ? INTERVAL_ARRAY[index] : 0f;
    }
}
