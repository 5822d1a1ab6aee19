package com.sysanex.sdk.utils;

public final class Utils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Path-loss exponent of the distance estimate; 2 is free space.
     */
    private static final double PATH_LOSS_EXPONENT = 2.0;

    private Utils() {
    }

    /**
     * Two upper-case hex digits a byte, no separators.
     */
    public static String toString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return builder.toString();
    }

    public static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * Distance in metres from the log-distance path-loss model: the measured power is the RSSI at
     * one metre. An RSSI of 0 means no reading and gives -1.
     */
    public static double getDistance(int rssi, int measuredPower) {
        if (rssi == 0) {
            return -1.0;
        }
        return Math.pow(10.0, (measuredPower - rssi) / (10.0 * PATH_LOSS_EXPONENT));
    }

    /**
     * A UUID of 32 hex digits, with or without dashes, as upper-case 8-4-4-4-12; anything else is
     * returned unchanged.
     */
    public static String normalizeProximityUUID(String uuid) {
        if (uuid == null) {
            return null;
        }
        String digits = uuid.replace("-", "").toUpperCase();
        if (!digits.matches("[0-9A-F]{32}")) {
            return uuid;
        }
        return digits.substring(0, 8) + "-" + digits.substring(8, 12) + "-" + digits.substring(12, 16)
                + "-" + digits.substring(16, 20) + "-" + digits.substring(20);
    }

    /**
     * Reads 0..255 as an 8-bit two's complement number, so 0xFC gives -4.
     */
    public static int convertInto8Bit2sComplement(int value) {
        return (byte) value;
    }
}
