package com.sysanex.sdk.utils;

public class TimeIntervalConverterForNordicBased {

    /**
     * Advertisement rates in Hz that Nordic-based models accept; they store the rate times 10.
     */
    public final static float[] INTERVAL_ARRAY = {0.2f, 0.5f, 1f, 2f, 5f, 10f};
}
