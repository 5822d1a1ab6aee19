package com.sysanex.manager.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sysanex.manager.ActivityConnect;
import com.sysanex.manager.R;
import com.sysanex.sdk.peripheral.Peripheral;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import roboguice.util.Ln;

/**
 * Holds every scanned peripheral, one per BD address, and shows those that pass the current
 * filter. addOrUpdateItem and filter may be called from worker threads; the shown list is swapped
 * on the UI thread, followed by notifyDataSetChanged and the DataSetChangedListener.
 */
public class PeripheralListAdapter extends BaseAdapter {

    private final String TAG = PeripheralListAdapter.class.getSimpleName();

    private final Context context;
    private final LayoutInflater layoutInflater;
    private final DataSetChangedListener dataSetChangedListener;
    private final Handler handler;

    // Every scanned peripheral in order of first advertisement (guarded by this)
    private final List<Peripheral> allItems = new ArrayList<Peripheral>();
    // Peripherals shown in the list; only replaced on the UI thread
    private List<Peripheral> shownItems = new ArrayList<Peripheral>();

    // Current filter; null or empty text and -1 match all
    private String filteringUuid;
    private String filteringBdAddress;
    private int filteringMajor = -1;
    private int filteringMinor = -1;

    private final String unknown;
    private final String unitDBM;
    private final String unitDistance;

    public PeripheralListAdapter(Context context, DataSetChangedListener dataSetChangedListener) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.dataSetChangedListener = dataSetChangedListener;
        this.handler = new Handler(Looper.getMainLooper());
        this.unknown = context.getString(R.string.unknown);
        this.unitDBM = context.getString(R.string.unit_dbm);
        this.unitDistance = context.getString(R.string.unit_distance);
    }

    /**
     * Adds the peripheral, or replaces the one with the same BD address at its place in the list.
     */
    public void addOrUpdateItem(Peripheral peripheral) {
        synchronized (this) {
            // Peripheral.equals compares the BD address only
            int index = allItems.indexOf(peripheral);
            if (index < 0) {
                allItems.add(peripheral);
            } else {
                allItems.set(index, peripheral);
            }
        }
        publish();
    }

    /**
     * Keeps the given filter and shows only the peripherals that match all four fields. An empty
     * (or null) text and -1 match every peripheral.
     */
    public void filter(String uuid, String bdaddress, int major, int minor) {
        Ln.d("filter() : uuid : " + uuid + ", bdaddress : " + bdaddress + ", major : " + major + ", minor : " + minor);
        synchronized (this) {
            filteringUuid = uuid;
            filteringBdAddress = bdaddress;
            filteringMajor = major;
            filteringMinor = minor;
        }
        publish();
    }

    public void clear() {
        synchronized (this) {
            allItems.clear();
        }
        publish();
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public Peripheral getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = layoutInflater.inflate(R.layout.peripheral_list_row, parent, false);
        }

        final Peripheral peripheral = getItem(position);

        ((TextView) view.findViewById(R.id.text_uuid_value)).setText(peripheral.getProximityUUID() == null ? unknown : peripheral.getProximityUUID());
        ((TextView) view.findViewById(R.id.text_major_value)).setText(peripheral.getMajor() == -1 ? unknown : String.valueOf(peripheral.getMajor()));
        ((TextView) view.findViewById(R.id.text_minor_value)).setText(peripheral.getMinor() == -1 ? unknown : String.valueOf(peripheral.getMinor()));
        ((TextView) view.findViewById(R.id.text_bdaddress_value)).setText(peripheral.getBDAddress());
        ((TextView) view.findViewById(R.id.text_rssi_value)).setText(peripheral.getRssi() + unitDBM);

        // -999 stands for an unknown measured power, as on the connect screen
        boolean knownPower = peripheral.getMeasuredPower() != -999;
        ((TextView) view.findViewById(R.id.text_measured_power_value)).setText(knownPower ? peripheral.getMeasuredPower() + unitDBM : unknown);
        ((TextView) view.findViewById(R.id.text_distance_value)).setText(knownPower ? String.format(Locale.US, "%.2f", peripheral.getDistance()) + unitDistance : unknown);
        ((TextView) view.findViewById(R.id.text_proximity_value)).setText(knownPower && peripheral.getProximity() != null ? peripheral.getProximity().toString() : unknown);

        // A tap on the row opens the connect screen for this peripheral
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ln.d("onClick() : peripheral : " + peripheral);
                Intent intent = new Intent(context, ActivityConnect.class);
                intent.putExtra("peripheral", peripheral);
                context.startActivity(intent);
            }
        });

        return view;
    }

    // Builds the filtered list and posts it to the UI thread. Both happen under the lock, so the
    // posts reach the UI thread in the order the lists were built and a stale list never comes last.
    private synchronized void publish() {
        final List<Peripheral> filtered = new ArrayList<Peripheral>();
        for (Peripheral peripheral : allItems) {
            if (matches(peripheral)) {
                filtered.add(peripheral);
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                shownItems = filtered;
                notifyDataSetChanged();
                if (dataSetChangedListener != null) {
                    dataSetChangedListener.onDataSetChanged();
                }
            }
        });
    }

    private boolean matches(Peripheral peripheral) {
        if (filteringUuid != null && filteringUuid.length() > 0) {
            if (peripheral.getProximityUUID() == null
                    || !peripheral.getProximityUUID().toLowerCase(Locale.US).contains(filteringUuid.toLowerCase(Locale.US))) {
                return false;
            }
        }
        if (filteringBdAddress != null && filteringBdAddress.length() > 0) {
            if (peripheral.getBDAddress() == null
                    || !peripheral.getBDAddress().toLowerCase(Locale.US).contains(filteringBdAddress.toLowerCase(Locale.US))) {
                return false;
            }
        }
        if (filteringMajor != -1 && peripheral.getMajor() != filteringMajor) {
            return false;
        }
        if (filteringMinor != -1 && peripheral.getMinor() != filteringMinor) {
            return false;
        }
        return true;
    }

    /**
     * Called on the UI thread after the shown list changed (new or updated peripheral, filter,
     * clear).
     */
    public interface DataSetChangedListener {
        void onDataSetChanged();
    }
}
