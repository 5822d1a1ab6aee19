package com.sysanex.sdk.utils;

public class TxPowerConverterForNordicBased {

    /**
     * TX powers in dBm that Nordic-based models accept; they store the value itself.
     */
    public final static int[] TXPOWER_ARRAY = {-30, -20, -16, -12, -8, -4, 0, 4};
}
