/*
 * Drives the connect screen end to end under Robolectric. A scan on ActivityMain lists a
 * BeaconDevice, and tapping its row starts ActivityConnect; the password prompt, the setting
 * dialogs and the toasts are then worked by hand while Screens.until runs the main looper. open,
 * authenticated and change build on one another, and each waits for the screen's next visible step
 * before returning, so later steps do not run ahead of the app's worker threads. Results are
 * checked twice: in the text the screen shows and in the bytes the beacon holds for each
 * characteristic. commit skips the UI and drives the SDK's batch writer directly, turning the
 * listener's outcome into a short string.
 */
package com.sysanex.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.sysanex.Screens;
import com.sysanex.sdk.BluetoothUuid;
import com.sysanex.sdk.central.BluetoothGattWriter;
import com.sysanex.sdk.central.CentralManager;
import com.sysanex.sdk.peripheral.MultiplePropertyChangeBuilder;
import com.sysanex.sdk.peripheral.OnChangeMultiplePropertyListener;
import com.sysanex.sdk.peripheral.PeripheralAccessListener;
import com.sysanex.sdk.peripheral.PeripheralEvent;
import com.sysanex.stub.BeaconDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** The connect screen, opened by tapping a scanned beacon, against the beacon stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActivityConnectTest {

    /**
     * Every beacon in this class shares this address; only one advertises per test, so open can
     * click the first data row.
     */
    private static final String ADDRESS = "C4:BE:84:10:00:01";

    @Before
    public void setUp() {
        // Each test begins with BLE present, Bluetooth on, the permissions granted and the shared
        // manager not scanning.
        Screens.bleReady();
    }

    /**
     * Resolves a string resource, so the toast checks follow the app's own wording.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String shown(ActivityConnect activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only the latest toast is compared, so a toast replaced before the looper is idled again is
     * never seen; callers wait for the last message of a sequence.
     */
    private static void toast(String expected) {
        Screens.until(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Waits until some dialog is showing and returns the most recent one, which is the one the
     * preceding click opened.
     */
    private static Dialog dialog() {
        Screens.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Presses the positive button; every dialog handled here must be an AlertDialog, or the cast
     * throws.
     */
    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * JUnit makes a new instance for each test, so this is null when each test starts and is then
     * reused by every later open in that test.
     */
    private ActivityMain main;

    /** Scans once, taps the beacon's row and waits for the connect screen to ask the password. */
    private ActivityConnect open(BeaconDevice beacon) {
        // Only the first open taps the scan item: ActivityMainTest shows that a second tap stops
        // scanning, and then the row could not appear again.
        if (main == null) {
            main = Robolectric.buildActivity(ActivityMain.class).setup().get();
            main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.scan));
        }
        ListView list = main.findViewById(R.id.listview);
        // Advertising on every pass covers an advertisement sent before the scan was listening;
        // the loop ends once a row exists beyond the header and footer.
        Screens.until(() -> {
            beacon.advertise();
            return list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
        });
        // Position getHeaderViewsCount() is the first data row, the only beacon listed here.
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).performClick();
        // Robolectric records the started intent instead of launching it, so the connect activity
        // is built here from that same intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityConnect activity = Robolectric.buildActivity(ActivityConnect.class, intent).setup().get();
        // Waiting for the password field, not just any dialog, means the link is up and the beacon
        // has asked for authentication.
        Screens.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.password) != null);
        return activity;
    }

    private ActivityConnect authenticated(BeaconDevice beacon) {
        ActivityConnect activity = open(beacon);
        // dialog() returns the password prompt that open just waited for.
        Dialog auth = dialog();
        ((EditText) auth.findViewById(R.id.password)).setText("123456");
        ok(auth);
        // Returns only after the app confirms authentication, so every later setting change runs
        // on an authenticated session.
        toast(text(R.string.toast_authorization_success));
        return activity;
    }

    /** Taps a setting row, fills its dialog, presses OK and waits for the app's answer. */
    private static void change(ActivityConnect activity, int row, Consumer<Dialog> fill, String answer) {
        // The row click opens that setting's dialog, fill sets its widgets, and answer is the last
        // toast the app shows for the change.
        activity.findViewById(row).performClick();
        Dialog dialog = dialog();
        fill.accept(dialog);
        ok(dialog);
        toast(answer);
    }

    private static BeaconDevice beacon(String model) {
        // Arguments in order: name, model, proximity UUID, major 100, minor 1, measured power -59
        // and the password that authenticated types; major and minor therefore start as bytes
        // {0,100} and {0,1}.
        return new BeaconDevice(ADDRESS, "pebBLE", model, "e2c56db5-dffb-48d2-b060-d0f5a71096e0", 100, 1, -59, "123456");
    }

    /**
     * Most setting dialogs take their value in a single text field with this id.
     */
    private static void type(Dialog dialog, String value) {
        ((EditText) dialog.findViewById(R.id.edittext)).setText(value);
    }

    @Test
    public void tappingARowConnectsAndShowsWhatTheBeaconHolds() {
        // These checks run before any password is entered, so the device information and the link
        // itself come with the connection, not with authentication.
        ActivityConnect activity = open(beacon("LB3000"));
        assertEquals("LB3000", shown(activity, R.id.text_model_number_value));
        assertEquals("1.0.3", shown(activity, R.id.text_firmware_version_value));
        assertEquals("rev B", shown(activity, R.id.text_hardware_version_value));
        assertEquals("Stand-in Beacon Works", shown(activity, R.id.text_manufacturer_name_value));
        assertEquals("09:30", shown(activity, R.id.text_current_time_value));
        assertTrue(CentralManager.getInstance().isConnected());
    }

    @Test
    public void aWrongPasswordIsRefusedAndEndsTheLinkTheRightOneOpensTheSettings() {
        BeaconDevice beacon = beacon("LB3000");
        open(beacon);
        // The prompt from open, which receives a wrong password here so the refusal can be
        // observed.
        Dialog auth = dialog();
        ((EditText) auth.findViewById(R.id.password)).setText("999999");
        ok(auth);
        // The refusal ends the session: its toast gives way at once to the link's.
        toast(text(R.string.error_disconneted));
        // Waits until the beacon side also sees the link as closed before connecting again.
        Screens.until(() -> !beacon.isConnected());

        // main is still scanning, so open finds the same beacon again, and this second session
        // authenticates with the right password.
        authenticated(beacon);
        assertTrue(beacon.isAuthenticated());
        // The second connection has a working executor of its own
        assertEquals("completed", commit(true, MultiplePropertyChangeBuilder.CHANGE_MAJOR, 300));
    }

    // Before the password every change is refused at the gate, once, and nothing authenticates
    @Test
    public void aChangeBeforeThePasswordIsRefusedOnceAndAuthenticatesNothing() {
        // open leaves the password prompt unanswered, so the session is connected but not
        // authenticated.
        open(beacon("LB3000"));
        BluetoothGattWriter writer = CentralManager.getInstance().getBluetoothGattWriter();
        List<Integer> failed = new ArrayList<>();
        // A dynamic proxy implements the whole listener and records only the event codes passed to
        // onChangingFailed; every other callback is ignored.
        writer.setPeripheralAccessListener((PeripheralAccessListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PeripheralAccessListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onChangingFailed")) {
                        failed.add(((PeripheralEvent) args[1]).getEvent());
                    }
                    return null;
                }));
        // Called straight on the writer, without the UI, so the refusal comes from the writer
        // itself.
        writer.changeMajor(300);
        // Exactly one failure, for the major change, shows that the refusal is reported once.
        assertEquals(Arrays.asList(PeripheralEvent.CHANGE_MAJOR), failed);
        // A batch made before authentication reports index and status -1, not the position of one
        // of its actions.
        assertEquals("failed -1 -1", commit(false, MultiplePropertyChangeBuilder.CHANGE_MAJOR, 300));
    }

    @Test
    public void uuidIsWrittenAndShownAndAShortOneIsRefused() {
        BeaconDevice beacon = beacon("LB3000");
        ActivityConnect activity = authenticated(beacon);
        // Emptying the fifth group leaves too few digits, and the app refuses the change.
        change(activity, R.id.layout_uuid, d -> ((EditText) d.findViewById(R.id.edittext_uuid5)).setText(""),
                "Changing uuid failed...");
        // Only the first group is edited; the other groups keep their current digits.
        change(activity, R.id.layout_uuid, d -> ((EditText) d.findViewById(R.id.edittext_uuid1)).setText("0000abcd"),
                "Changing uuid succeeded...");
        // The lower-case group typed in is shown upper-cased within the full dashed form.
        assertEquals("0000ABCD-DFFB-48D2-B060-D0F5A71096E0", shown(activity, R.id.text_uuid_value));
        // This characteristic holds the first eight UUID bytes: 0000ABCD, DFFB and 48D2 taken as
        // hex pairs.
        assertArrayEquals(new byte[]{0, 0, (byte) 0xAB, (byte) 0xCD, (byte) 0xDF, (byte) 0xFB, 0x48, (byte) 0xD2},
                beacon.getValue(BluetoothUuid.IBEACON_SET_UUID1_UUID));
    }

    @Test
    public void majorIsWrittenAndShown() {
        BeaconDevice beacon = beacon("LB3000");
        ActivityConnect activity = authenticated(beacon);
        // 513 is 2*256+1, so the beacon stores the high byte 2 and then the low byte 1.
        change(activity, R.id.layout_major, d -> type(d, "513"), "Changing major succeeded...");
        assertEquals("513", shown(activity, R.id.text_major_value));
        assertArrayEquals(new byte[]{2, 1}, beacon.getValue(BluetoothUuid.IBEACON_SET_MAJOR_UUID));
    }

    @Test
    public void minorOutOfRangeIsRefusedAndAValidOneWritten() {
        BeaconDevice beacon = beacon("LB3000");
        ActivityConnect activity = authenticated(beacon);
        // 70000 is above 65535, the largest value that fits the two bytes the minor is stored in,
        // and the app refuses it.
        change(activity, R.id.layout_minor, d -> type(d, "70000"), "Changing minor failed...");
        change(activity, R.id.layout_minor, d -> type(d, "42"), "Changing minor succeeded...");
        assertEquals("42", shown(activity, R.id.text_minor_value));
        assertArrayEquals(new byte[]{0, 42}, beacon.getValue(BluetoothUuid.IBEACON_SET_MINOR_UUID));
    }

    @Test
    public void txPowerIsWrittenAsTheModelKeepsIt() {
        BeaconDevice nordic = beacon("LB3000");
        ActivityConnect activity = authenticated(nordic);
        // On this model the change is followed by a measured power read, whose word comes last
        change(activity, R.id.layout_txpower, d -> ((NumberPicker) d.findViewById(R.id.number_picker)).setValue(1),
                "Reading measured power succeeded...");
        // Picker position 1 gives -20, the second entry of TxPowerConverterForNordicBased's table,
        // and the beacon stores that dBm value itself.
        assertEquals(-20, nordic.getValue(BluetoothUuid.IBEACON_SET_TXPOWER_UUID)[0]);
        // The screen shows the same value with the app's dBm unit appended.
        assertEquals("-20" + text(R.string.unit_dbm), shown(activity, R.id.text_txpower_value));
    }

    @Test
    public void advertisementIntervalIsWrittenInTenthsOfAHertz() {
        BeaconDevice beacon = beacon("LB3000");
        ActivityConnect activity = authenticated(beacon);
        change(activity, R.id.layout_advertisement_time_interval,
                d -> ((NumberPicker) d.findViewById(R.id.number_picker)).setValue(4), "Changing advertisement interval succeeded...");
        // Picker position 4 is 5 Hz in the Nordic-based rate table, and that table's model stores
        // the rate times ten, hence 50.
        assertEquals(50, beacon.getValue(BluetoothUuid.IBEACON_SET_ADVINT_UUID)[0]);
    }

    @Test
    public void newPasswordIsTheOneTheBeaconAsksNext() {
        BeaconDevice beacon = beacon("LB3000");
        ActivityConnect activity = authenticated(beacon);
        // A five-digit password is refused; the six-digit one is accepted and written as its ASCII
        // bytes.
        change(activity, R.id.layout_password, d -> type(d, "12345"), "Changing password failed...");
        change(activity, R.id.layout_password, d -> type(d, "654321"), "Changing password succeeded...");
        assertArrayEquals("654321".getBytes(StandardCharsets.US_ASCII), beacon.getValue(BluetoothUuid.IBEACON_SET_PASS_UUID));
    }

    @Test
    public void currentTimeIsWrittenAndShown() {
        BeaconDevice beacon = beacon("LB3000");
        ActivityConnect activity = authenticated(beacon);
        change(activity, R.id.layout_current_time, d -> {
            TimePicker picker = d.findViewById(R.id.timer_picker);
            picker.setHour(17);
            picker.setMinute(5);
        }, "Changing current time succeeded...");
        assertEquals("17:05", shown(activity, R.id.text_current_time_value));
        // The time is sent as two bytes, hour then minute, and the screen shows it as zero-padded
        // HH:mm.
        assertArrayEquals(new byte[]{17, 5}, beacon.getValue(BluetoothUuid.IBEACON_SET_CURRENT_TIME));
    }

    @Test
    public void sleepTimeIsWrittenAndShown() {
        BeaconDevice beacon = beacon("LB3000");
        ActivityConnect activity = authenticated(beacon);
        change(activity, R.id.layout_sleep_time, d -> {
            ((ToggleButton) d.findViewById(R.id.toggle_button)).setChecked(true);
            ((TimePicker) d.findViewById(R.id.timer_picker_starttime)).setHour(23);
            ((TimePicker) d.findViewById(R.id.timer_picker_endtime)).setHour(7);
        }, "Changing sleep time succeeded...");
        // The first byte is the on/off switch, 1 once the toggle is checked.
        assertEquals(1, beacon.getValue(BluetoothUuid.IBEACON_SET_SLEEP_TIME)[0]);
        // Only the hours are set in both pickers; the text is matched up to the end hour, which
        // leaves the end minute unchecked.
        assertTrue(shown(activity, R.id.text_sleep_time_value).startsWith("enabled  23:00~07:"));
    }

    @Test
    public void deviceNameIsWrittenAndShown() {
        BeaconDevice beacon = beacon("LB3000");
        ActivityConnect activity = authenticated(beacon);
        change(activity, R.id.layout_bdname, d -> type(d, "hall"), "Changing bdname succeeded...");
        assertEquals("hall", shown(activity, R.id.text_bdname_value));
        assertArrayEquals("hall".getBytes(StandardCharsets.UTF_8), beacon.getValue(BluetoothUuid.GAP_DEVICE_NAME_UUID));
    }

    @Test
    public void ledModeIsWrittenAndShown() {
        BeaconDevice beacon = beacon("LB2050");
        ActivityConnect activity = authenticated(beacon);
        change(activity, R.id.layout_led_mode, d -> {
            RadioGroup group = d.findViewById(R.id.container);
            // The group's third button selects mode 2, which the beacon stores as its first byte.
            group.check(group.getChildAt(2).getId());
        }, "Changing led mode succeeded...");
        assertEquals(2, beacon.getValue(BluetoothUuid.IBEACON_SET_LED_MODE)[0]);
        assertEquals("turn on and make blink[mode : 2]", shown(activity, R.id.text_led_mode_value));
    }

    @Test
    public void aDroppedLinkIsReportedAndSettingsWaitForAConnection() {
        BeaconDevice beacon = beacon("LB3000");
        ActivityConnect activity = authenticated(beacon);
        // Cutting the link from the beacon side must reach the app as a disconnection toast.
        beacon.dropLink();
        toast(text(R.string.error_disconneted));
        assertFalse(CentralManager.getInstance().isConnected());
        // With no link, tapping a setting is answered with the not-connected toast.
        activity.findViewById(R.id.layout_password).performClick();
        toast(text(R.string.error_is_not_connected));
    }

    /** Commits a batch through the writer the app uses and waits for the listener's word. */
    private static String commit(boolean rollback, Object... actions) {
        // The listener may be called off the test thread, so the result passes through an
        // AtomicReference that Screens.until polls.
        AtomicReference<String> result = new AtomicReference<>();
        MultiplePropertyChangeBuilder builder = CentralManager.getInstance().getBluetoothGattWriter()
                .createMultiplePropertyChangeBuilder(new OnChangeMultiplePropertyListener() {
                    @Override
                    public void onChangeMultiplePropertyCompleted(MultiplePropertyChangeBuilder b) {
                        result.set("completed");
                    }

                    @Override
                    public void onChangeMultiplePropertyFailed(MultiplePropertyChangeBuilder b, int index, int status) {
                        result.set("failed " + index + " " + status);
                    }
                });
        // actions alternates an action code and its value; every pair must be accepted when added,
        // even the malformed UUID, so a refusal only shows at commit.
        for (int i = 0; i < actions.length; i += 2) {
            assertTrue(builder.addChangeAction((Integer) actions[i], actions[i + 1]));
        }
        // rollback chooses whether changes already written are undone when a later one fails.
        builder.commit(rollback);
        // The result is "completed", or "failed" followed by the index and status the listener
        // reported.
        Screens.until(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void batchWritesEveryChange() {
        BeaconDevice beacon = beacon("LB3000");
        authenticated(beacon);
        assertEquals("completed", commit(true, MultiplePropertyChangeBuilder.CHANGE_MAJOR, 300, MultiplePropertyChangeBuilder.CHANGE_MINOR, 400));
        // 300 is 1*256+44 and 400 is 1*256+144, each stored with the high byte first.
        assertArrayEquals(new byte[]{1, 44}, beacon.getValue(BluetoothUuid.IBEACON_SET_MAJOR_UUID));
        assertArrayEquals(new byte[]{1, (byte) 144}, beacon.getValue(BluetoothUuid.IBEACON_SET_MINOR_UUID));
    }

    // A value the writer refuses fails the batch and rolls back what was written
    @Test
    public void batchWithARefusedValueRollsBack() {
        BeaconDevice beacon = beacon("LB3000");
        authenticated(beacon);
        // Index 1 is the malformed UUID, the second action counting from 0; with rollback the
        // status is 1.
        assertEquals("failed 1 1", commit(true, MultiplePropertyChangeBuilder.CHANGE_MAJOR, 300,
                MultiplePropertyChangeBuilder.CHANGE_PROXIMITY_UUID, "not a uuid", MultiplePropertyChangeBuilder.CHANGE_MINOR, 400));
        // Both values are back at the beacon's starting {0,100} and {0,1}.
        assertArrayEquals(new byte[]{0, 100}, beacon.getValue(BluetoothUuid.IBEACON_SET_MAJOR_UUID));
        assertArrayEquals(new byte[]{0, 1}, beacon.getValue(BluetoothUuid.IBEACON_SET_MINOR_UUID));
        // The last change refused rolls back too
        assertEquals("failed 1 1", commit(true, MultiplePropertyChangeBuilder.CHANGE_MAJOR, 300,
                MultiplePropertyChangeBuilder.CHANGE_PROXIMITY_UUID, "not a uuid"));
        assertArrayEquals(new byte[]{0, 100}, beacon.getValue(BluetoothUuid.IBEACON_SET_MAJOR_UUID));
        // A password rolls back to the one the session was authenticated with
        assertEquals("failed 1 1", commit(true, MultiplePropertyChangeBuilder.CHANGE_PASSWORD, "654321",
                MultiplePropertyChangeBuilder.CHANGE_PROXIMITY_UUID, "not a uuid"));
        // The session authenticated with the beacon's original password, and the rollback writes
        // that password back.
        assertArrayEquals("123456".getBytes(StandardCharsets.US_ASCII), beacon.getValue(BluetoothUuid.IBEACON_SET_PASS_UUID));
    }

    // A failed batch, rolled back or not, leaves the next batch free to run
    @Test
    public void aFailedBatchLetsTheNextOneRun() {
        BeaconDevice beacon = beacon("LB3000");
        authenticated(beacon);
        // The same refused UUID at index 1 reports status -1 when rollback is off.
        assertEquals("failed 1 -1", commit(false, MultiplePropertyChangeBuilder.CHANGE_MAJOR, 300,
                MultiplePropertyChangeBuilder.CHANGE_PROXIMITY_UUID, "not a uuid", MultiplePropertyChangeBuilder.CHANGE_MINOR, 400));
        // A following batch completes, so the failed one does not block it.
        assertEquals("completed", commit(false, MultiplePropertyChangeBuilder.CHANGE_MINOR, 400));

        // Without a listener the rollback still ends the batch
        MultiplePropertyChangeBuilder quiet = CentralManager.getInstance().getBluetoothGattWriter().createMultiplePropertyChangeBuilder(null);
        quiet.addChangeAction(MultiplePropertyChangeBuilder.CHANGE_MAJOR, 301);
        quiet.addChangeAction(MultiplePropertyChangeBuilder.CHANGE_PROXIMITY_UUID, "not a uuid");
        // No listener reports this outcome, so the waits below watch the beacon and a following
        // batch instead.
        quiet.commit(true);
        // 301 is 1*256+45, so a low byte of 45 means the quiet batch's first change reached the
        // beacon.
        Screens.until(() -> beacon.getValue(BluetoothUuid.IBEACON_SET_MAJOR_UUID)[1] == 45);
        // commit is repeated inside the wait, so a batch that fails while the quiet one is still
        // finishing is tried again until one completes.
        Screens.until(() -> "completed".equals(commit(false, MultiplePropertyChangeBuilder.CHANGE_MINOR, 500)));
    }
}
