/*
 * The start (a stand-in for a phone and a user; not a test: its name does not end in Test, so
 * surefire leaves it alone). main() runs this class with JUnitCore inside Robolectric. Its one
 * @Test builds the real ActivityMain with Bluetooth on, the permissions granted and three
 * stand-in beacons (BeaconDevice) advertising, then reads plain commands from standard input and
 * works the app only through its views, menus and dialogs, as a user would:
 *
 *   scan | stop                      press the Scan / Stop menu item
 *   rows                             only show the screen again
 *   filter uuid|bdaddress|major|minor [VALUE]
 *                                    open the filter header if folded and type VALUE into the
 *                                    field; without VALUE press the field's X button
 *   clear                            press the Clear menu item
 *   tap N                            tap list row N (1 = first shown row)
 *   auth PASSWORD                    type into the password dialog and press OK
 *   set uuid|major|minor|txpower|interval|password|time|sleep|bdname|led [VALUE]
 *                                    tap the setting row, fill its dialog with VALUE, press OK
 *                                    (no VALUE: the dialog's text fields are left empty)
 *                                    time: HH:MM   sleep: on|off HH:MM-HH:MM   led: 0|1|2
 *                                    txpower / interval: one of the values the picker offers
 *   drop                             the connected beacon drops the link
 *   disconnect                       press the connect screen's connection menu item
 *   back                             press Back (closes a dialog, leaves a screen, exits)
 *   quit                             end
 *
 * After each command it prints the screen: action bar title and subtitle, menu items, the list
 * rows or the setting rows, an open dialog and every toast shown since the last command.
 *
 * mvn -q test-compile exec:java -Dexec.mainClass=com.sysanex.stub.Start -Dexec.classpathScope=test \
 *     -Drobolectric.usePreinstrumentedJars=false < stubs/commands.txt
 */
package com.sysanex.stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sysanex.manager.ActivityConnect;
import com.sysanex.manager.ActivityMain;
import com.sysanex.manager.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final PrintStream out = System.out;
    private final List<BeaconDevice> beacons = new ArrayList<>();
    // Open screens, the top one last
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final List<String> toasts = new ArrayList<>();
    private int toastCount;
    private boolean closed;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted up front, so the app's checks pass and no runtime permission
        // request appears, as one would on a phone for permissions not yet given.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The shadow adapter is switched on directly. An app on a phone may first have to ask
        // through ACTION_REQUEST_ENABLE, which followNavigation here only reports.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        beacons.add(new BeaconDevice("C4:BE:84:10:00:01", "Beacon-A", "LB3000",
                "e2c56db5-dffb-48d2-b060-d0f5a71096e0", 100, 1, -59, "000000"));
        beacons.add(new BeaconDevice("C4:BE:84:10:00:02", "Beacon-B", "LB2050",
                "e2c56db5-dffb-48d2-b060-d0f5a71096e0", 100, 2, -62, "123456"));
        beacons.add(new BeaconDevice("C4:BE:84:20:00:03", "Beacon-C", "LB2030",
                "74278bda-b644-4520-8f0c-720eaf059935", 200, 7, -65, "000000"));
        for (int i = 0; i < beacons.size(); i++) {
            beacons.get(i).setRssi(-55 - 10 * i);
            beacons.get(i).startAdvertising();
            // A little apart, so they are first seen in this order
            Thread.sleep(150);
        }

        screens.add(Robolectric.buildActivity(ActivityMain.class).setup());
        settle();
        printScreen();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (!closed && (line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println();
            out.println("> " + line);
            try {
                command(line);
            } catch (Throwable t) {
                out.println("!! " + t);
                for (StackTraceElement e : t.getStackTrace()) {
                    if (e.getClassName().startsWith("com.sysanex")) {
                        out.println("!!   at " + e);
                    }
                }
            }
            settle();
            if (!closed) {
                followNavigation();
            }
            if (!closed) {
                printScreen();
            }
        }
        for (BeaconDevice beacon : beacons) {
            beacon.stopAdvertising();
        }
        while (!screens.isEmpty()) {
            screens.remove(screens.size() - 1).pause().stop().destroy();
        }
        out.println("bye");
    }

    // =============================================================================================
    // Commands
    // =============================================================================================
    private void command(String line) {
        String[] words = line.split("\\s+", 3);
        String verb = words[0].toLowerCase(Locale.US);
        String what = words.length > 1 ? words[1].toLowerCase(Locale.US) : "";
        String value = words.length > 2 ? words[2] : "";
        Activity activity = top();

        switch (verb) {
            case "scan":
            case "stop": {
                MenuItem item = menuItem(R.id.scan);
                String wanted = activity.getString("scan".equals(verb) ? R.string.actionbar_scan : R.string.actionbar_stop);
                if (item != null && !wanted.contentEquals(item.getTitle())) {
                    out.println("(the menu shows \"" + item.getTitle() + "\", not \"" + wanted + "\")");
                    return;
                }
                pressMenu(R.id.scan);
                break;
            }
            case "clear":
                pressMenu(R.id.clear);
                break;
            case "disconnect":
                pressMenu(R.id.connect);
                break;
            case "rows":
                break;
            case "filter":
                filter(what, words.length > 2 ? value : null);
                break;
            case "tap":
                tap(Integer.parseInt(what));
                break;
            case "auth": {
                Dialog dialog = shownDialog();
                if (dialog == null) {
                    out.println("(no dialog on screen)");
                    return;
                }
                String password = words.length > 1 ? line.split("\\s+", 2)[1] : "";
                ((EditText) dialog.findViewById(R.id.password)).setText(password);
                pressOk(dialog);
                break;
            }
            case "set":
                set(what, value);
                break;
            case "drop": {
                boolean dropped = false;
                for (BeaconDevice beacon : beacons) {
                    if (beacon.isConnected()) {
                        beacon.dropLink();
                        dropped = true;
                    }
                }
                if (!dropped) {
                    out.println("(no beacon is connected)");
                }
                break;
            }
            case "back":
                back();
                break;
            case "quit":
                closed = true;
                break;
            default:
                out.println("(unknown command; see the top of Start.java)");
        }
    }

    private void filter(String field, String value) {
        if (!(top() instanceof ActivityMain)) {
            out.println("(no filter on this screen)");
            return;
        }
        View header = listHeader();
        if (header.findViewById(R.id.filter_layout).getVisibility() != View.VISIBLE) {
            header.findViewById(R.id.header_layout).performClick();
            settle();
        }
        int editId;
        int closeId;
        switch (field) {
            case "uuid":
                editId = R.id.edittext_uuid;
                closeId = R.id.close_button_uuid;
                break;
            case "bdaddress":
                editId = R.id.edittext_bdaddress;
                closeId = R.id.close_button_bdaddress;
                break;
            case "major":
                editId = R.id.edittext_major;
                closeId = R.id.close_button_major;
                break;
            case "minor":
                editId = R.id.edittext_minor;
                closeId = R.id.close_button_minor;
                break;
            default:
                out.println("(filter uuid|bdaddress|major|minor [VALUE])");
                return;
        }
        if (value == null) {
            header.findViewById(closeId).performClick();
        } else {
            EditText editText = (EditText) header.findViewById(editId);
            editText.requestFocus();
            editText.setText(value);
        }
    }

    private void tap(int n) {
        if (!(top() instanceof ActivityMain)) {
            out.println("(no list on this screen)");
            return;
        }
        ListView listView = (ListView) top().findViewById(R.id.listview);
        int position = listView.getHeaderViewsCount() + n - 1;
        if (n < 1 || position >= listView.getAdapter().getCount()) {
            out.println("(there is no row " + n + ")");
            return;
        }
        rowView(listView, position).performClick();
    }

    private void set(String setting, String value) {
        if (!(top() instanceof ActivityConnect)) {
            out.println("(no settings on this screen)");
            return;
        }
        int rowId;
        switch (setting) {
            case "uuid": rowId = R.id.layout_uuid; break;
            case "major": rowId = R.id.layout_major; break;
            case "minor": rowId = R.id.layout_minor; break;
            case "txpower": rowId = R.id.layout_txpower; break;
            case "interval": rowId = R.id.layout_advertisement_time_interval; break;
            case "password": rowId = R.id.layout_password; break;
            case "time": rowId = R.id.layout_current_time; break;
            case "sleep": rowId = R.id.layout_sleep_time; break;
            case "bdname": rowId = R.id.layout_bdname; break;
            case "led": rowId = R.id.layout_led_mode; break;
            default:
                out.println("(set uuid|major|minor|txpower|interval|password|time|sleep|bdname|led [VALUE])");
                return;
        }
        View row = top().findViewById(rowId);
        if (row == null || !row.isShown()) {
            out.println("(that setting is not on this screen)");
            return;
        }
        row.performClick();
        settle();
        Dialog dialog = shownDialog();
        if (dialog == null) {
            out.println("(no dialog opened)");
            return;
        }
        fill(dialog, value);
        settle();
        pressOk(dialog);
    }

    /**
     * Puts VALUE into whatever the dialog offers: radio buttons (pick by number or text), time
     * pickers (HH:MM in order, on/off for a check box), number pickers (one of the shown values)
     * or text fields (one field takes all; several fields take the dash-separated parts).
     */
    private void fill(Dialog dialog, String value) {
        View root = dialog.getWindow().getDecorView();
        List<RadioButton> radios = find(root, RadioButton.class);
        List<TimePicker> timePickers = find(root, TimePicker.class);
        List<NumberPicker> numberPickers = find(root, NumberPicker.class);
        List<EditText> editTexts = find(root, EditText.class);

        if (!timePickers.isEmpty()) {
            for (CompoundButton check : find(root, CompoundButton.class)) {
                String lower = value.toLowerCase(Locale.US);
                if (lower.startsWith("on") != check.isChecked() && (lower.startsWith("on") || lower.startsWith("off"))) {
                    check.performClick();
                }
            }
            Matcher m = Pattern.compile("(\\d{1,2}):(\\d{1,2})").matcher(value);
            for (TimePicker picker : timePickers) {
                if (!m.find()) {
                    break;
                }
                picker.setHour(Integer.parseInt(m.group(1)));
                picker.setMinute(Integer.parseInt(m.group(2)));
            }
        } else if (!radios.isEmpty()) {
            RadioButton chosen = null;
            for (int i = 0; i < radios.size(); i++) {
                String text = String.valueOf(radios.get(i).getText());
                if (value.equals(String.valueOf(i)) || (!value.isEmpty() && text.contains(value))) {
                    chosen = radios.get(i);
                    break;
                }
            }
            if (chosen == null) {
                out.println("(no choice \"" + value + "\"; choices: " + texts(radios) + ")");
                return;
            }
            chosen.performClick();
        } else if (!numberPickers.isEmpty()) {
            NumberPicker picker = numberPickers.get(0);
            List<String> shown = new ArrayList<>();
            for (int v = picker.getMinValue(); v <= picker.getMaxValue(); v++) {
                String[] displayed = picker.getDisplayedValues();
                String text = displayed != null && v - picker.getMinValue() < displayed.length
                        ? displayed[v - picker.getMinValue()] : String.valueOf(v);
                shown.add(text);
                if (sameNumber(text, value)) {
                    picker.setValue(v);
                    return;
                }
            }
            out.println("(no value \"" + value + "\"; the picker offers " + shown + ")");
        } else if (editTexts.size() == 1 || value.isEmpty()) {
            for (int i = 0; i < editTexts.size(); i++) {
                editTexts.get(i).setText(i == 0 ? value : "");
            }
        } else {
            String[] parts = value.split("-");
            if (parts.length != editTexts.size()) {
                out.println("(give " + editTexts.size() + " parts separated by '-')");
            }
            for (int i = 0; i < editTexts.size(); i++) {
                editTexts.get(i).setText(i < parts.length ? parts[i] : "");
            }
        }
    }

    private boolean sameNumber(String shown, String wanted) {
        String a = shown.replaceAll("[^0-9.+-]", "");
        String b = wanted.replaceAll("[^0-9.+-]", "");
        if (a.isEmpty() || b.isEmpty()) {
            return shown.trim().equalsIgnoreCase(wanted.trim());
        }
        try {
            return Double.parseDouble(a) == Double.parseDouble(b);
        } catch (NumberFormatException e) {
            return shown.trim().equalsIgnoreCase(wanted.trim());
        }
    }

    private void back() {
        Dialog dialog = shownDialog();
        if (dialog != null) {
            dialog.onBackPressed();
            return;
        }
        top().onBackPressed();
    }

    // =============================================================================================
    // Screen handling
    // =============================================================================================
    private Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    private MenuItem menuItem(int id) {
        Menu menu = shadowOf(top()).getOptionsMenu();
        return menu == null ? null : menu.findItem(id);
    }

    private void pressMenu(int id) {
        MenuItem item = menuItem(id);
        if (item == null || !item.isVisible()) {
            out.println("(no such menu item on this screen)");
        } else if (!item.isEnabled()) {
            out.println("(menu item \"" + item.getTitle() + "\" is disabled)");
        } else {
            shadowOf(top()).getOptionsMenu().performIdentifierAction(id, 0);
        }
    }

    private void pressOk(Dialog dialog) {
        if (!dialog.isShowing()) {
            return;
        }
        View ok = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) : null;
        if (ok == null) {
            out.println("(the dialog has no OK button)");
        } else {
            ok.performClick();
        }
    }

    private Dialog shownDialog() {
        Activity activity = top();
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof DialogFragment) {
                    Dialog dialog = ((DialogFragment) fragment).getDialog();
                    if (dialog != null && dialog.isShowing()) {
                        return dialog;
                    }
                }
            }
        }
        return null;
    }

    private View listHeader() {
        ListView listView = (ListView) top().findViewById(R.id.listview);
        return listView.getAdapter().getView(0, null, listView);
    }

    private View rowView(ListView listView, int position) {
        int index = position - listView.getFirstVisiblePosition();
        if (index >= 0 && index < listView.getChildCount()) {
            return listView.getChildAt(index);
        }
        // Not laid out (off screen): the adapter builds the same row
        return listView.getAdapter().getView(position, null, listView);
    }

    /**
     * A row tap starts ActivityConnect through startActivity; Robolectric only records it, so the
     * start opens it here. A finished screen is closed and the one below comes back.
     */
    private void followNavigation() {
        Intent intent = shadowOf(top()).getNextStartedActivity();
        if (intent != null) {
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
                out.println("(the system asks to turn Bluetooth on)");
            } else if (intent.getComponent() != null
                    && ActivityConnect.class.getName().equals(intent.getComponent().getClassName())) {
                screens.get(screens.size() - 1).pause();
                // setup() runs create, start, post-create, resume and visible in one step. The
                // screen below is only paused, whereas a phone would also stop an activity that is
                // fully covered.
                screens.add(Robolectric.buildActivity(ActivityConnect.class, intent).setup());
                settle();
            } else {
                out.println("(started " + intent + ")");
            }
        }
        while (!screens.isEmpty() && top().isFinishing()) {
            screens.remove(screens.size() - 1).pause().stop().destroy();
            if (screens.isEmpty()) {
                out.println("(the app has closed)");
                closed = true;
                return;
            }
            screens.get(screens.size() - 1).resume();
            settle();
        }
    }

    /**
     * Lets the app work: runs the main looper (advancing its clock with real time, so the app's
     * delayed posts, timers and worker threads line up) for at least a second and a half, longer
     * while a beacon still has answers on their way. Toasts shown meanwhile are collected.
     */
    private void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.nanoTime() + Duration.ofMillis(1500).toNanos();
        long limit = System.nanoTime() + Duration.ofSeconds(8).toNanos();
        while (true) {
            runDueTasks(looper);
            looper.idleFor(Duration.ofMillis(50));
            collectToasts();
            boolean busy = false;
            for (BeaconDevice beacon : beacons) {
                busy |= beacon.isBusy();
            }
            long now = System.nanoTime();
            if ((now > end && !busy) || now > limit) {
                break;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        runDueTasks(looper);
    }

    // One task at a time, so each of several toasts in a row is seen
    private void runDueTasks(ShadowLooper looper) {
        for (int i = 0; i < 1000 && !looper.isIdle(); i++) {
            looper.runOneTask();
            collectToasts();
        }
        looper.idle();
        collectToasts();
    }

    private void collectToasts() {
        int count = ShadowToast.shownToastCount();
        if (count > toastCount) {
            toastCount = count;
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
    }

    private void printScreen() {
        Activity activity = top();
        ActionBar actionBar = activity.getActionBar();
        StringBuilder bar = new StringBuilder("== ").append(activity.getClass().getSimpleName());
        bar.append(" | title: ").append(actionBar != null ? actionBar.getTitle() : activity.getTitle());
        if (actionBar != null && actionBar.getSubtitle() != null) {
            bar.append(" | subtitle: ").append(actionBar.getSubtitle());
        }
        Menu menu = shadowOf(activity).getOptionsMenu();
        if (menu != null) {
            bar.append(" | menu:");
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) {
                    bar.append(" [").append(item.getTitle()).append(item.isEnabled() ? "" : " (disabled)").append("]");
                }
            }
        }
        out.println(bar);

        if (activity instanceof ActivityMain) {
            printList(activity);
        } else {
            printRows(activity.findViewById(android.R.id.content));
        }

        Dialog dialog = shownDialog();
        if (dialog != null) {
            StringBuilder text = new StringBuilder("  dialog:");
            for (TextView view : find(dialog.getWindow().getDecorView(), TextView.class)) {
                if (view.isShown() && view.getText().length() > 0 && !(view instanceof EditText)) {
                    text.append(" \"").append(view.getText()).append('"');
                } else if (view instanceof EditText && view.isShown()) {
                    text.append(" [").append(view.getText()).append(']');
                }
            }
            out.println(text);
        }
        for (String toast : toasts) {
            out.println("  toast: " + toast);
        }
        toasts.clear();
    }

    private void printList(Activity activity) {
        ListView listView = (ListView) activity.findViewById(R.id.listview);
        ListAdapter adapter = listView.getAdapter();
        View header = listHeader();
        View filterLayout = header.findViewById(R.id.filter_layout);
        if (filterLayout.getVisibility() == View.VISIBLE) {
            out.println("  filter: UUID [" + text(header, R.id.edittext_uuid)
                    + "] BdAddress [" + text(header, R.id.edittext_bdaddress)
                    + "] Major [" + text(header, R.id.edittext_major)
                    + "] Minor [" + text(header, R.id.edittext_minor) + "]");
        }
        int first = listView.getHeaderViewsCount();
        int rows = adapter.getCount() - first - listView.getFooterViewsCount();
        if (rows <= 0) {
            out.println("  (no rows)");
        }
        for (int i = 0; i < rows; i++) {
            View row = rowView(listView, first + i);
            List<String> parts = new ArrayList<>();
            for (TextView view : find(row, TextView.class)) {
                if (view.getVisibility() == View.VISIBLE && view.getText().length() > 0) {
                    parts.add(view.getText().toString());
                }
            }
            out.println("  " + (i + 1) + ". " + String.join("  ", parts));
        }
    }

    /** Prints each shown row of the settings screen: the texts of one layout line. */
    private void printRows(View view) {
        if (!(view instanceof ViewGroup) || !view.isShown()) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        List<String> parts = new ArrayList<>();
        boolean hasGroups = false;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && !(child instanceof EditText) && child.isShown()) {
                parts.add(((TextView) child).getText().toString());
            } else if (child instanceof ViewGroup) {
                hasGroups = true;
            }
        }
        if (!parts.isEmpty()) {
            out.println("  " + String.join(": ", parts));
        }
        if (hasGroups) {
            for (int i = 0; i < group.getChildCount(); i++) {
                printRows(group.getChildAt(i));
            }
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String texts(List<? extends TextView> views) {
        List<String> parts = new ArrayList<>();
        for (TextView view : views) {
            parts.add(view.getText().toString());
        }
        return String.join(", ", parts);
    }

    /** The views of the given type under view, in layout order, not looking inside pickers. */
    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        // A picker's inner buttons and fields belong to the picker
        if (view instanceof ViewGroup && !(view instanceof TimePicker) && !(view instanceof NumberPicker)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(find(group.getChildAt(i), type));
            }
        }
        return found;
    }
}
