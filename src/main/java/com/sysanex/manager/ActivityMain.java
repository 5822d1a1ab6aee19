/*
 * Runs the main screen, which scans for BLE peripherals through the CentralManager singleton and
 * lists them under a header that can be folded open to show filter fields. Each scan result
 * reaches the scan listener and is handed to a worker in the shared thread pool, which calls the
 * adapter's addOrUpdateItem. Each filter field's watcher stores its value in a filtering field,
 * records which field changed and calls filter(). filter() copies those values and runs the
 * adapter's filtering on the pool. When the adapter reports a changed data set, focus goes back to
 * the recorded field. The action bar menu toggles scanning and clears the list; scan() and stop()
 * need the menu field, which onCreateOptionsMenu sets.
 */
package com.sysanex.manager;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.sysanex.manager.adapter.PeripheralListAdapter;
import com.sysanex.manager.animation.RotateAroundAnimator;
import com.sysanex.manager.util.GlobalThreadPool;
import com.sysanex.manager.view.MyCustomListView;
import com.sysanex.sdk.central.Central;
import com.sysanex.sdk.central.CentralManager;
import com.sysanex.sdk.peripheral.Peripheral;
import com.sysanex.sdk.peripheral.PeripheralScanListener;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * RoboGuice sets this layout as the content view during super.onCreate, and the InjectView fields
 * below are filled from it at that point.
 */
@ContentView(R.layout.activity_main)
public class ActivityMain extends RoboActivity {

    private final String TAG = ActivityMain.class.getSimpleName();

    /**
     * Request code passed to startActivityForResult for the enable-Bluetooth prompt;
     * onActivityResult receives it back as requestCode.
     */
    private final int REQUEST_ENABLE_BT = 1000;

    /**
     * Set in setCentralManager; every Bluetooth check and every scan start or stop in this class
     * goes through it.
     */
    private CentralManager centralManager;

    /**
     * Filled by RoboGuice; its pool runs adapter updates and filtering away from the UI thread.
     */
    @Inject
    GlobalThreadPool globalThreadPool;

    @Inject
    private LayoutInflater layoutInflater;

    @InjectView(R.id.listview)
    private MyCustomListView listView;
    /**
     * Built in setListView with datasetChangedListener; it receives every scanned peripheral and
     * every filter request.
     */
    private PeripheralListAdapter listAdapter;

    @InjectView(R.id.swipe_refresh_layout)
    private SwipeRefreshLayout swipeRefreshLayout;

    // ActionBar Menu
    private Menu menu;

    // List Header
    private View listHeaderView;
    /**
     * Visible at start and again after clear(); the first scan callback after that hides it.
     */
    private View listHeaderBlankView; // List Header is shown unless first scanned peripherals comes (with blank view)
    private View filterLayout; // Filter setting Layout containing EditText/Button..etc.
    private ImageView dropdown;
    private EditText edittextUUID;
    private EditText edittextBdAddress;
    private EditText edittextMajor;
    private EditText edittextMinor;
    private String filteringUuid; // EditText value for UUID
    private String filteringBdAddress;  // EditText value for BdAddress
    /**
     * -1 stands for no Major filter; the Major watcher sets it when the text is empty or does not
     * parse as an int.
     */
    private int filteringMajor = -1;  // EditText value for Major
    private int filteringMinor = -1;  // EditText value for Minor
    /**
     * 0 is UUID, 1 is BdAddress, 2 is Major, 3 is Minor and -1 is none; onDataSetChanged resets it
     * to -1 after every change.
     */
    private int edittextIndexBeingModified = -1; // Index of the EditText being modified, used to restore its focus

    /**
     * Holds the slide currently running, so the next header click can cancel it before starting
     * another.
     */
    private Animation slideUpDownAnimation;

    // Animator for the exclamation mark in the empty list view
    private RotateAroundAnimator rotateAroundAnimator;

    // Toast to exit when Back key pressed
    private Toast shortToast;
    /**
     * Time of the last Back press that showed the toast; starting at 0 means the first press
     * always shows the toast instead of exiting.
     */
    private long backKeyPressedTime = 0;


    // =============================================================================================
    // ActivityLifeCycle Callback Methods
    // =============================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before init(), because init uses views and fields that injection fills during
        // this call.
        super.onCreate(savedInstanceState);

        init();
    }

    private void init() {
        // The manager is initialised first, since terminateIfNotBLE, setViews' callbacks and
        // turnOnBluetooth all query it.
        setCentralManager();
        terminateIfNotBLE();
        setViews();
        turnOnBluetooth();
    }

    // Exit when double backKey pressed
    @Override
    public void onBackPressed() {
        // Example: a first press at t=10000 stores 10000; a second press at t=11500 is within
        // 10000+2000 and finishes the activity; a press at t=12500 starts a new window instead.
        if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
            backKeyPressedTime = System.currentTimeMillis();
            shortToast = Toast.makeText(this, R.string.back_exit, Toast.LENGTH_SHORT);
            shortToast.show();
            return;
        }

        if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
            // The hint toast is cancelled so it does not stay on screen after the activity closes.
            finish();
            if (shortToast != null) {
                shortToast.cancel();
            }
        }
    }

    private void setCentralManager() {
        // The application context is passed rather than the activity.
        centralManager = CentralManager.getInstance();
        centralManager.init(getApplicationContext());

        // Set peripheral scan listener
        centralManager.setPeripheralScanListener(new PeripheralScanListener() {
            @Override
            public void onPeripheralScan(Central central, final Peripheral peripheral) {
                Ln.d("onPeripheralScan() : peripheral : " + peripheral);

                // Only results that arrive while the blank view is still visible post the hide, so
                // later results skip the UI-thread hop.
                if (listHeaderBlankView.getVisibility() == View.VISIBLE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Posted with runOnUiThread because view changes must run on the UI
                            // thread.
                            listHeaderBlankView.setVisibility(View.INVISIBLE);
                        }
                    });
                }

                // Add or modify item in list
                globalThreadPool.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Each scan result becomes its own pool task, so a burst of results queues
                        // many adapter updates.
                        listAdapter.addOrUpdateItem(peripheral);
                    }
                });
            }
        });
    }

    // If Bluetooth Low Energy is not supported, terminate application.
    private void terminateIfNotBLE() {
        // On devices without BLE a long toast is shown and the activity is finished.
        if (!centralManager.isBLESupported()) {
            Toast.makeText(this, R.string.error_ble_not_support, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    // If Bluetooth is not enabled, ask user to turn on Bluetooth.
    private void turnOnBluetooth() {
        if (!centralManager.isBluetoothEnabled()) {
            // Opens the system prompt; the result returns to onActivityResult under
            // REQUEST_ENABLE_BT.
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    private void setViews() {
        setListView();
        setSwipeRefreshLayout();
    }

    private void setListView() {
        // Set OnScrollListener
        listView.setOnScrollUpAndDownListener(onScrollListener);

        // Add list header view
        listAdapter = new PeripheralListAdapter(this, datasetChangedListener);
        View headerView = setHeaderView();
        // Added with isSelectable false, and before setAdapter, which older ListView versions
        // require for header views.
        listView.addHeaderView(headerView, null, false);

        // Set list adapter which handle peripheral items
        listView.setAdapter(listAdapter);

        // Set listView empty view
        View emptyView = ((ViewStub) findViewById(R.id.listview_empty)).inflate();
        // Runs after the stub above is inflated, since a view that lives in the stub's layout can
        // only be found once that happens.
        rotateAroundAnimator = new RotateAroundAnimator(findViewById(R.id.exclamation_mark), new Handler());
        listView.setEmptyView(emptyView);

        final TypedValue tv = new TypedValue();
        // Resolves the theme's action bar height; the listener below turns tv.data into pixels
        // with the current display metrics.
        this.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    private View setHeaderView() {
        // Inflated with no parent and attachToRoot false, because the ListView attaches it as a
        // header.
        listHeaderView = layoutInflater.inflate(R.layout.peripheral_list_header, null, false);

        // BlankView should be shown on top of list until peripheral list comes
        listHeaderBlankView = listHeaderView.findViewById(R.id.blank_view);

        dropdown = (ImageView) listHeaderView.findViewById(R.id.imageview_dropdown);

        // Filter Layout contains search edittext
        filterLayout = listHeaderView.findViewById(R.id.filter_layout);


        // Set dropdown button onClick callback method
        listHeaderView.findViewById(R.id.header_layout).setOnClickListener(listHeaderClickListener);

        // UUID EditText
        edittextUUID = (EditText) listHeaderView.findViewById(R.id.edittext_uuid);
        // Each field has its own watcher, which writes one filtering value and calls filter().
        edittextUUID.addTextChangedListener(textWatcherForUuid);

        // BdAddress EditText
        edittextBdAddress = (EditText) listHeaderView.findViewById(R.id.edittext_bdaddress);
        edittextBdAddress.addTextChangedListener(textWatcherForBdAddress);

        // Major EditText
        edittextMajor = (EditText) listHeaderView.findViewById(R.id.edittext_major);
        edittextMajor.addTextChangedListener(textWatcherForMajor);

        // Minor EditText
        edittextMinor = (EditText) listHeaderView.findViewById(R.id.edittext_minor);
        edittextMinor.addTextChangedListener(textWatcherForMinor);

        // UUID X Button to reset UUID EditText
        ImageButton tempCloseButton = (ImageButton) listHeaderView.findViewById(R.id.close_button_uuid);
        // All four close buttons share one listener, which picks the field to empty by the clicked
        // view's id.
        tempCloseButton.setOnClickListener(closeOnClickListener);

        // BdAddress X Button to reset BdAddress EditText
        tempCloseButton = (ImageButton) listHeaderView.findViewById(R.id.close_button_bdaddress);
        tempCloseButton.setOnClickListener(closeOnClickListener);

        // Major X Button to reset Major EditText
        tempCloseButton = (ImageButton) listHeaderView.findViewById(R.id.close_button_major);
        tempCloseButton.setOnClickListener(closeOnClickListener);

        // Minor X Button to reset Minor EditText
        tempCloseButton = (ImageButton) listHeaderView.findViewById(R.id.close_button_minor);
        tempCloseButton.setOnClickListener(closeOnClickListener);

        return listHeaderView;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = getCurrentFocus();
        // With no focused view there is no window token to pass, so the keyboard is left as it is.
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void setSwipeRefreshLayout() {
        // Color scheme of SwipeRefreshLayout
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // SwipeRefreshListener
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refreshing indicator is only kept while scanning
                if (!centralManager.isScanning()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        });
    }

    private void scan() {
        // With Bluetooth off, this call only asks the user to enable it, and no scan starts from
        // this press.
        if (!centralManager.isBluetoothEnabled()) {
            turnOnBluetooth();
        } else {
            // SwipeRefresh indicator should be shown during scanning
            swipeRefreshLayout.setRefreshing(true);
            // Stop scan option should be shown to change the option selected by user
            menu.findItem(R.id.scan).setTitle(R.string.actionbar_stop);
            // Clear option should be disabled during scanning
            menu.findItem(R.id.clear).setEnabled(false);
            // The scan starts only after the indicator and menu show the scanning state.
            centralManager.startScanning();
        }
    }

    private void stop() {
        // SwipeRefresh indicator should be hidden when scanning stops
        swipeRefreshLayout.setRefreshing(false);
        // Scan option should be shown again
        menu.findItem(R.id.scan).setTitle(R.string.actionbar_scan);
        // Clear option should be enabled after scanning
        menu.findItem(R.id.clear).setEnabled(true);
        // The UI is reset before the manager is told to stop.
        centralManager.stopScanning();
    }

    // Clear PeripheralList, turn on list header blank view and clear edittext for filter
    private void clear() {
        // The adapter is emptied first. Each setText below then fires its watcher, which calls
        // filter() again. For Major and Minor, Integer.valueOf("") throws, so both filters drop
        // back to -1.
        listAdapter.clear();
        listHeaderBlankView.setVisibility(View.VISIBLE);
        edittextUUID.setText("");
        edittextBdAddress.setText("");
        edittextMajor.setText("");
        edittextMinor.setText("");
    }


    // =============================================================================================
    // Overriding Methods
    // =============================================================================================
    // inflate menu resources
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored for scan() and stop(), which change the titles and enabled state of menu items.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.main_activity_actionbar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    // handle menu selected by user
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.scan:
                if (centralManager.isScanning()) { // 스캔중이었다면 스캔 중지
                    stop();
                } else {
                    scan();     // 스캔 시작
                }
                break;
            case R.id.clear:
                clear();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        // The exclamation-mark animation runs only while the activity is resumed; onResume starts
        // it again.
        if (rotateAroundAnimator != null) {
            rotateAroundAnimator.stop();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (rotateAroundAnimator != null) {
            rotateAroundAnimator.animate();
        }
        super.onResume();
    }

    // Activity termination
    @Override
    protected void onDestroy() {
        // Scanning is stopped here because the listener set in setCentralManager uses this
        // activity's views and adapter.
        if (centralManager.isScanning()) {
            centralManager.stopScanning();
        }
        // The manager is a singleton: the listener must not keep this activity after it is gone.
        centralManager.setPeripheralScanListener(null);
        if (rotateAroundAnimator != null) {
            rotateAroundAnimator.stop();
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }


    // =============================================================================================
    // Private Methods
    // =============================================================================================
    private synchronized void filter() {
        Ln.d("filter() is called...");
        final String uuid = filteringUuid;
        final String bdaddress = filteringBdAddress;
        final int major = filteringMajor;
        final int minor = filteringMinor;

        // Filter items in list on a worker thread
        globalThreadPool.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the pool, so rapid typing queues one filtering task per text change.
                listAdapter.filter(uuid, bdaddress, major, minor);
            }
        });
    }


    // =============================================================================================
    // Callbacks
    // =============================================================================================
    private TextWatcher textWatcherForUuid = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text is stored as an empty string, not null.
            filteringUuid = s.toString();
            // Records this field so onDataSetChanged can give focus back to it after the list
            // refreshes.
            edittextIndexBeingModified = 0;
            filter();
        }
    };

    private TextWatcher textWatcherForBdAddress = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            filteringBdAddress = s.toString();
            edittextIndexBeingModified = 1;
            filter();
        }
    };

    private TextWatcher textWatcherForMajor = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                // Integer.valueOf throws on empty text, a lone "-" or digits beyond int range, and
                // the catch below handles all of these.
                filteringMajor = Integer.valueOf(s.toString());
                if (filteringMajor < 0 || filteringMajor > 65535) {
                    // Drops the last character when the value is outside 0 to 65535. Example:
                    // typing "655359" gives 655359 > 65535, so the text becomes "65535". setText
                    // fires this watcher again at once, and that nested call stores 65535 and
                    // calls filter(); this outer call then returns without filtering.
                    edittextMajor.setText(s.toString().substring(0, s.length() - 1));
                    return;
                }
            } catch (Exception e) {
                // -1 turns the Major filter off; for example, text too large for an int ends here
                // rather than being trimmed.
                filteringMajor = -1;
            }

            // Only reached for a parsed value in 0 to 65535 or for unparsable text.
            edittextIndexBeingModified = 2;
            filter();
        }
    };

    private TextWatcher textWatcherForMinor = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                filteringMinor = Integer.valueOf(s.toString());
                if (filteringMinor < 0 || filteringMinor > 65535) {
                    // Same trimming as for Major: "70000" becomes "7000", and the nested watcher
                    // call then filters with 7000.
                    edittextMinor.setText(s.toString().substring(0, s.length() - 1));
                    return;
                }
            } catch (Exception e) {
                filteringMinor = -1;
            }

            // Recorded only when this call goes on to filter, not on the trimming path, which
            // returns early.
            edittextIndexBeingModified = 3;
            filter();
        }
    };

    private View.OnClickListener closeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // setText("") fires the matching watcher, so clearing a field also records its index
            // and filters the list again.
            switch (view.getId()) {
                case R.id.close_button_uuid:
                    edittextUUID.setText("");
                    break;
                case R.id.close_button_bdaddress:
                    edittextBdAddress.setText("");
                    break;
                case R.id.close_button_major:
                    edittextMajor.setText("");
                    break;
                case R.id.close_button_minor:
                    edittextMinor.setText("");
                    break;
            }
        }
    };

    // DataSetChanged Callback which restores focus to the EditText being modified
    private PeripheralListAdapter.DataSetChangedListener datasetChangedListener = new PeripheralListAdapter.DataSetChangedListener() {
        @Override
        public void onDataSetChanged() {
            EditText tempEditText = null;
            // Maps the recorded index to its field; -1 or any other value leaves tempEditText
            // null, and no focus change is made.
            switch (edittextIndexBeingModified) {
                case 0:
                    tempEditText = edittextUUID;
                    break;
                case 1:
                    tempEditText = edittextBdAddress;
                    break;
                case 2:
                    tempEditText = edittextMajor;
                    break;
                case 3:
                    tempEditText = edittextMinor;
                    break;
            }
            if (tempEditText != null) {
                tempEditText.requestFocus();
                final EditText edittext = tempEditText;
                // Request focus again after a 1 msec delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        edittext.requestFocus();
                    }
                }, 1);

            }
            // Reset so that later data changes, such as new scan results, do not pull focus back
            // into a field.
            edittextIndexBeingModified = -1;
        }
    };

    // OnScrollListener which is called when List is scrolling up or down
    // Hides the ActionBar for one scroll direction and shows it again for the other
    private MyCustomListView.OnScrollListener onScrollListener = new MyCustomListView.OnScrollListener() {
        @Override
        public void onScrollUpAndDownChanged(boolean up) {
            Ln.d("onScrollUpAndDownChanged() : up : " + up);
            // With no items the action bar is never hidden.
            if (listAdapter.getCount() == 0) {
                // If there is no item, do not hide actionbar
                return;
            }
            // getChildAt counts the child views laid out now, including the header, not adapter
            // positions; when that index has no child it returns null, and null allows hiding
            // below.
            View lastView = listView.getChildAt(listAdapter.getCount() - 1);
            if (up) {
                // User is scrolling down
                if (getActionBar().isShowing() && (lastView == null || lastView.getBottom() >= listView.getHeight())) {
                    getActionBar().hide();
                }
            } else {
                // User is scrolling up
                if (!getActionBar().isShowing()) {
                    getActionBar().show();
                }
            }
        }
    };

    // OnClickListener for Filter Layout
    private View.OnClickListener listHeaderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Cancel any running slideUpDown animation
            if (slideUpDownAnimation != null) {
                slideUpDownAnimation.cancel();
            }
            // Only VISIBLE and GONE switch the layout; INVISIBLE falls to default and the click
            // does nothing.
            switch (filterLayout.getVisibility()) {
                case View.VISIBLE:
                    dropdown.setImageResource(R.drawable.dropdown_down);
                    hideKeyboard();
                    slideUpDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
                    slideUpDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The layout becomes GONE only when the slide-up ends, so the slide
                            // stays visible while it runs.
                            filterLayout.setVisibility(View.GONE);
                        }
                    });
                    filterLayout.startAnimation(slideUpDownAnimation);
                    break;
                case View.GONE:
                    // Made visible before the slide-down starts, so the layout is drawn while it
                    // animates in.
                    filterLayout.setVisibility(View.VISIBLE);
                    dropdown.setImageResource(R.drawable.dropdown_up);
                    slideUpDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
                    filterLayout.startAnimation(slideUpDownAnimation);
                    break;
                default:
                    break;
            }
        }
    };
}
