/*
 * Checks the scan list screen under Robolectric. It must refuse to run without BLE and ask for
 * Bluetooth to be turned on. It must list each advertising BeaconDevice once and update its row in
 * place, narrow the list through combined filter fields, and need two back presses to exit. rows
 * and row read the ListView's adapter directly, skipping header and footer views; row rebuilds
 * each view with getView to find the one that shows an address. Menu items are fired through
 * onOptionsItemSelected, and Screens.until runs the main looper until the list reflects each
 * advertisement.
 */
package com.sysanex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sysanex.Screens;
import com.sysanex.sdk.central.CentralManager;
import com.sysanex.stub.BeaconDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    /**
     * setup takes the activity through create, start and resume, so its startup checks have run
     * when this returns.
     */
    private ActivityMain start() {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        return controller.get();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The rows that the list shows now, header and footer aside. */
    private static int rows(ActivityMain activity) {
        ListView list = activity.findViewById(R.id.listview);
        // The adapter counts header and footer views too, so they are subtracted to leave only
        // beacon rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** A text of the row that shows the given address. */
    private static String row(ActivityMain activity, String address, int id) {
        ListView list = activity.findViewById(R.id.listview);
        // Walks data rows only and returns null when no row shows the address.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (address.equals(((TextView) row.findViewById(R.id.text_bdaddress_value)).getText().toString())) {
                return ((TextView) row.findViewById(id)).getText().toString();
            }
        }
        return null;
    }

    private static void menu(ActivityMain activity, int id) {
        // Fires the menu item through the activity's own handler, as a tap would.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
    }

    @Test
    public void startsOnlyWithBleAndAsksToTurnBluetoothOn() {
        // BLE is switched off before the first start, so startup must show the unsupported toast
        // and finish.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        ActivityMain noBle = start();
        assertEquals(text(R.string.error_ble_not_support), ShadowToast.getTextOfLatestToast());
        assertTrue(noBle.isFinishing());

        // The second start has BLE but Bluetooth off, which must send the system's enable request
        // as an activity for result.
        Screens.bleReady();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Intent request = shadowOf(start()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
    }

    @Test
    public void scanListsEachBeaconOnceUpdatedInPlaceAndClearEmptiesIt() {
        Screens.bleReady();
        BeaconDevice first = new BeaconDevice("00:11:22:33:44:01", "peb", "LB3000", "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 1, 2, -59, "123456");
        BeaconDevice second = new BeaconDevice("00:11:22:33:44:02", "peb", "LB1100", "74278BDA-B644-4520-8F0C-720EAF059935", 7, 8, -59, "654321");
        ActivityMain activity = start();
        menu(activity, R.id.scan);
        assertTrue(CentralManager.getInstance().isScanning());

        first.advertise();
        second.advertise();
        Screens.until(() -> rows(activity) == 2);
        // A second advertisement from the same address with a weaker RSSI must update that row,
        // not add a third.
        first.setRssi(-80);
        first.advertise();
        Screens.until(() -> row(activity, "00:11:22:33:44:01", R.id.text_rssi_value).startsWith("-80"));
        assertEquals(2, rows(activity));
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", row(activity, "00:11:22:33:44:01", R.id.text_uuid_value));
        assertEquals("7", row(activity, "00:11:22:33:44:02", R.id.text_major_value));

        // A second tap on the scan item stops scanning, and clear then empties the list.
        menu(activity, R.id.scan);
        assertFalse(CentralManager.getInstance().isScanning());
        menu(activity, R.id.clear);
        Screens.until(() -> rows(activity) == 0);
    }

    @Test
    public void filterFieldsNarrowTheListAndCloseButtonsEmptyThem() {
        Screens.bleReady();
        BeaconDevice first = new BeaconDevice("00:11:22:33:44:01", "peb", "LB3000", "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 1, 2, -59, "123456");
        BeaconDevice second = new BeaconDevice("00:11:22:33:44:02", "peb", "LB1100", "74278BDA-B644-4520-8F0C-720EAF059935", 7, 8, -59, "654321");
        ActivityMain activity = start();
        menu(activity, R.id.scan);
        first.advertise();
        second.advertise();
        Screens.until(() -> rows(activity) == 2);

        // Tapping the header reveals the filter fields.
        activity.findViewById(R.id.header_layout).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filter_layout).getVisibility());
        EditText major = activity.findViewById(R.id.edittext_major);
        major.setText("7");
        // Major 7 matches only the second beacon.
        Screens.until(() -> rows(activity) == 1);
        assertEquals("8", row(activity, "00:11:22:33:44:02", R.id.text_minor_value));
        ((EditText) activity.findViewById(R.id.edittext_bdaddress)).setText("44:01");
        // "44:01" matches only the first beacon, whose major is 1, so with major 7 still set no
        // row passes both filters.
        Screens.until(() -> rows(activity) == 0);

        // The close button empties the major field and leaves the address filter, which brings
        // back the first beacon alone.
        activity.findViewById(R.id.close_button_major).performClick();
        assertEquals("", major.getText().toString());
        Screens.until(() -> rows(activity) == 1);
        assertEquals("2", row(activity, "00:11:22:33:44:01", R.id.text_minor_value));
    }

    @Test
    public void backTwiceExits() {
        Screens.bleReady();
        ActivityMain activity = start();
        // The first back press only shows the exit hint; the second finishes the activity.
        activity.onBackPressed();
        assertEquals(text(R.string.back_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
