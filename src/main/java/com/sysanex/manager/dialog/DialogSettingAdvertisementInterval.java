/*
 * Offers the advertisement intervals a beacon model supports in a number picker and reports the
 * chosen table value to the listener on OK, or null on Cancel. setNumberPicker runs first, inside
 * onCreateDialog, and fills intervals; the OK handler later indexes that table with the picker's
 * position. Whether the "beacon_model" argument names a Nordic-based model chooses both the value
 * table and the label array, so the two must line up row for row.
 */
package com.sysanex.manager.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.NumberPicker;

import com.sysanex.manager.R;
import com.sysanex.sdk.utils.DeviceInfoHelper;
import com.sysanex.sdk.utils.TimeIntervalConverter;
import com.sysanex.sdk.utils.TimeIntervalConverterForNordicBased;

public class DialogSettingAdvertisementInterval extends DialogFragment {

    public static final String TAG = DialogSettingAdvertisementInterval.class.getSimpleName();
    private View parent;
    private OnClickListener listener;
    /**
     * Value table for the current model; picker position i stands for intervals[i].
     */
    private float[] intervals;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        parent = getActivity().getLayoutInflater().inflate(R.layout.dialog_one_numberpicker, null);
        setNumberPicker(parent);
        builder.setTitle(R.string.interval)
                .setView(parent)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            NumberPicker numberPicker = (NumberPicker) parent.findViewById(R.id.number_picker);
                            // The chosen row's rate in Hz, from the model's table.
                            listener.onOkayButtonClicked(DialogSettingAdvertisementInterval.this, intervals[numberPicker.getValue()]);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onCancelButtonClicked(DialogSettingAdvertisementInterval.this, null);
                        }
                    }
                });

        return builder.create();
    }

    private void setNumberPicker(View parent) {
        boolean nordic = DeviceInfoHelper.isNordicModel(getArguments().getString("beacon_model"));
        intervals = nordic ? TimeIntervalConverterForNordicBased.INTERVAL_ARRAY : TimeIntervalConverter.INTERVAL_ARRAY;
        NumberPicker numberPicker = (NumberPicker) parent.findViewById(R.id.number_picker);
        numberPicker.setDisplayedValues(getResources().getStringArray(nordic
                ? R.array.advertisement_time_interval_for_nordic_based : R.array.advertisement_time_interval));
        // A range of 0 to length-1 makes every picker value a valid index into intervals, so the
        // OK handler cannot go out of bounds.
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(intervals.length - 1);
        float current = getArguments().getFloat("interval");
        // Uses an exact float match. If the current interval is not in the table, the picker stays
        // at its minimum, row 0; for example, a missing "interval" key reads as 0.0. The loop does
        // not stop at a match, so with duplicate values the last one wins.
        for (int i = 0; i < intervals.length; i++) {
            if (intervals[i] == current) {
                numberPicker.setValue(i);
            }
        }
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        listener = onClickListener;
    }
}
