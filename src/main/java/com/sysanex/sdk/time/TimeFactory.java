package com.sysanex.sdk.time;

/**
 * Builds the time values from the bytes a device returns.
 */
public final class TimeFactory {

    private TimeFactory() {
    }

    public static Time getTime(byte[] value) {
        return TimeImpl.createTime(value);
    }

    public static SleepTime getSleepTime(byte[] value) {
        return SleepTimeImpl.createSleepTime(value);
    }
}
