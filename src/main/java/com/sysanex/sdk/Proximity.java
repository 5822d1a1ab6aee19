package com.sysanex.sdk;

/**
 * How near a beacon is, from the distance estimated out of its RSSI and measured power.
 */
public enum Proximity {
    Immediate,
    Near,
    Far,
    Unknown
}
