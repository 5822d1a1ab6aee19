/*
 * Checks the SDK's pure conversions against fixed inputs and expected outputs. These are
 * proximity-UUID formatting, distance from signal strength, byte decoding, and the index tables
 * for advertising interval and TX power.
 */
package com.sysanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sysanex.sdk.utils.TimeIntervalConverter;
import com.sysanex.sdk.utils.TxPowerConverter;
import com.sysanex.sdk.utils.Utils;

import org.junit.Test;

/** The value rules that scanning and the setting writes rest on. */
public class ValueRulesTest {

    @Test
    public void uuidIsNormalisedToUpperCase84441212OrLeftAsGiven() {
        // Thirty-two bare hex digits gain dashes in the 8-4-4-4-12 layout and come back in upper
        // case. An already dashed lower-case UUID only changes case.
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", Utils.normalizeProximityUUID("e2c56db5dffb48d2b060d0f5a71096e0"));
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", Utils.normalizeProximityUUID("e2c56db5-dffb-48d2-b060-d0f5a71096e0"));
        // A string that is not a UUID comes back exactly as given.
        assertEquals("not-a-uuid", Utils.normalizeProximityUUID("not-a-uuid"));
    }

    @Test
    public void distanceGrowsAsTheSignalWeakensAndIsUnknownWithoutOne() {
        assertEquals(1.0, Utils.getDistance(-59, -59), 1e-9);
        // A signal 20 dB below the measured power reads as 10 m, and one equal to it as 1 m.
        assertEquals(10.0, Utils.getDistance(-79, -59), 1e-9);
        assertTrue(Utils.getDistance(-50, -59) < 0.5);
        // An RSSI of 0 yields a negative value, the sign of an unknown distance.
        assertTrue(Utils.getDistance(0, -59) < 0);
    }

    @Test
    public void bytesReadAsHexUnsignedAndTwosComplement() {
        // Each byte becomes two upper-case hex digits: -1 is FF and -128 is 80.
        assertEquals("00FF7F80", Utils.toString(new byte[]{0, -1, 127, -128}));
        assertEquals(200, Utils.unsignedByteToInt((byte) 200));
        // 0xFC is 252 unsigned and is read back as 252 - 256 = -4, while 4 stays 4.
        assertEquals(-4, Utils.convertInto8Bit2sComplement(0xFC));
        assertEquals(4, Utils.convertInto8Bit2sComplement(4));
    }

    @Test
    public void intervalAndTxPowerTablesRoundTripAndRejectOthers() {
        for (int i = 0; i < TimeIntervalConverter.INTERVAL_ARRAY.length; i++) {
            assertEquals(i, TimeIntervalConverter.convertTimeIntervalToIndex(TimeIntervalConverter.convertIndexToTimeInterval(i)));
        }
        // A value that the interval table does not hold gives -1 instead of an index.
        assertEquals(-1, TimeIntervalConverter.convertTimeIntervalToIndex(3f));
        for (int power : TxPowerConverter.TXPOWER_ARRAY) {
            assertEquals(power, TxPowerConverter.convertIndexToTxPower(TxPowerConverter.convertTxPowerToIndex(power)));
        }
        // A power that the table does not hold gives -1 in the same way.
        assertEquals(-1, TxPowerConverter.convertTxPowerToIndex(-7));
    }
}
