/*
 * Converts between the eight transmit power levels and an index scale from 0 to 16, in both
 * directions. Converting a listed power to an index and back always returns the same power, but
 * converting an index to a power and back can yield a different index.
 */
package com.sysanex.sdk.utils;

public class TxPowerConverter {

    /**
     * Same eight powers as the cases in convertTxPowerToIndex, in ascending order.
     */
    public final static int[] TXPOWER_ARRAY = {-23, -19, -16, -12, -9, -5, 0, 4};

    // Returns -1 for a TX power value that has no index.
    public static int convertTxPowerToIndex(int txpower) {
        int i = 0;
        // Most powers get an even index, but 0 gives 13 and 4 gives 15.
        switch (txpower) {
            default:
                i = -1;
                break;
            case 4:
                i = 15;
                break;
            case 0:
                i = 13;
                break;
            case -5:
                i = 10;
                break;
            case -9:
                i = 8;
                break;
            case -12:
                i = 6;
                break;
            case -16:
                i = 4;
                break;
            case -19:
                i = 2;
                break;
            case -23:
                i = 0;
                break;
        }
        return i;
    }

    // Returns 999 for an index outside 0..16.
    public static int convertIndexToTxPower(int index) {
        int i = 0;
        // Two or three indices share each power, so the mapping loses detail: 11 gives -5, which
        // maps back to 10.
        switch (index) {
            default:
                i = 999;
                break;
            case 16:
            case 15:
                i = 4;
                break;
            case 13:
            case 14:
            case 12:
                i = 0;
                break;
            case 11:
            case 10:
                i = -5;
                break;
            case 9:
            case 8:
                i = -9;
                break;
            case 7:
            case 6:
                i = -12;
                break;
            case 5:
            case 4:
                i = -16;
                break;
            case 3:
            case 2:
                i = -19;
                break;
            case 1:
            case 0:
                i = -23;
                break;
        }
        return i;
    }
}
