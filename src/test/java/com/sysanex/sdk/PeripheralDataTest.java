/*
 * Covers SDK pieces below the screens. A Peripheral and a PeripheralChangeEvent are written to one
 * Parcel and read back in the same order. DeviceInfoHelper reads a device information service that
 * lacks the revision characteristics. A CentralManagerDelegate scan that may turn Bluetooth on
 * must leave it on when it already was.
 */
package com.sysanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Parcel;

import com.sysanex.Screens;
import com.sysanex.sdk.central.CentralManagerDelegate;
import com.sysanex.sdk.peripheral.Peripheral;
import com.sysanex.sdk.peripheral.PeripheralChangeEvent;
import com.sysanex.sdk.utils.DeviceInfoHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** What the SDK hands between screens, reads from a device, and does to the adapter. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralDataTest {

    @Test
    public void peripheralsAndChangeEventsComeBackFromAParcelAsTheyWent() {
        // No authentication state is given here, so the copy read back from the parcel must report
        // it as unknown.
        Peripheral peripheral = new Peripheral(null, "e2c56db5dffb48d2b060d0f5a71096e0", "pebBLE", "C4:BE:84:10:00:01",
                100, 1, -59, -60, Proximity.Near, new byte[30], 0L, 1.0);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(peripheral, 0);
        parcel.writeParcelable(PeripheralChangeEvent.createEvent(PeripheralChangeEvent.CHANGE_MAJOR), 0);
        // Rewinds to the start so the two objects are read back in the order they were written.
        parcel.setDataPosition(0);
        Peripheral back = parcel.readParcelable(Peripheral.class.getClassLoader());
        assertEquals(Peripheral.AUTH_UNKNOWN, back.needAuthentication());
        // The second read yields the change event, which shows the Peripheral read consumed
        // exactly its own data.
        assertTrue(parcel.readParcelable(PeripheralChangeEvent.class.getClassLoader()) instanceof PeripheralChangeEvent);
        parcel.recycle();
    }

    @Test
    public void deviceInformationWithoutRevisionsReadsAsNull() {
        BluetoothGattService service = new BluetoothGattService(BluetoothUuid.DEVINFO_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic model = new BluetoothGattCharacteristic(BluetoothUuid.DEVINFO_MODEL_NUMBER_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        model.setValue("LB3000");
        service.addCharacteristic(model);
        // Only the model number characteristic is present in the cached service.
        DeviceInfoHelper helper = new DeviceInfoHelper();
        helper.cacheBTGattCharacteristic(Collections.singletonList(service));
        assertEquals("LB3000", helper.getDeviceModelNumber());
        // Characteristics that are absent read as null, not as an empty string.
        assertNull(helper.getFirmwareVersion());
        assertNull(helper.getHardwareVersion());
    }

    @Test
    public void scanningThatMayTurnBluetoothOnLeavesItOnWhenTheUserHadIt() {
        Screens.bleReady();
        // A delegate of its own, separate from the CentralManager singleton and bound to the test
        // application.
        CentralManagerDelegate central = new CentralManagerDelegate(RuntimeEnvironment.getApplication());
        // A scan listener is set before starting; it does nothing, since only the adapter state is
        // checked.
        central.setPeripheralScanListener((c, p) -> { });
        central.startScanning(true);
        central.stopScanning();
        // true lets the scan turn Bluetooth on if needed; bleReady had already turned it on, so
        // stopping must leave it on.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
