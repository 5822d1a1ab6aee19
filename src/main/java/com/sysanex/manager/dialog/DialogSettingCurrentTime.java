/*
 * Lets the user set a beacon's clock to an hour and minute in a 24-hour time picker, prefilled
 * from the "current_time" argument. On OK it passes a new TimeImpl built from the picker to the
 * listener; on Cancel it passes null. Only the picker's hour and minute are read and sent back.
 */
package com.sysanex.manager.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TimePicker;

import com.sysanex.manager.R;
import com.sysanex.sdk.time.Time;
import com.sysanex.sdk.time.TimeImpl;

public class DialogSettingCurrentTime extends DialogFragment {

    public static final String TAG = DialogSettingCurrentTime.class.getSimpleName();
    private View parent;
    private OnClickListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        parent = getActivity().getLayoutInflater().inflate(R.layout.dialog_one_timepicker, null);
        TimePicker timePicker = (TimePicker) parent.findViewById(R.id.timer_picker);
        // The 24-hour view keeps the picker's hour in 0 to 23, the range passed to TimeImpl, with
        // no AM/PM switch.
        timePicker.setIs24HourView(true);
        // A time never read leaves the picker at its own default.
        Time time = getArguments().getParcelable("current_time");
        if (time != null) {
            // setHour, setMinute, getHour and getMinute need API level 23 or later.
            timePicker.setHour(time.getHour());
            timePicker.setMinute(time.getMinute());
        }
        builder.setTitle(R.string.current_time)
                .setView(parent)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            TimePicker timePicker = (TimePicker) parent.findViewById(R.id.timer_picker);
                            // A new object is built from the picker on each OK, so the Time taken
                            // from the arguments is left as it was; for example, picking 9:05
                            // gives TimeImpl(9, 5).
                            listener.onOkayButtonClicked(DialogSettingCurrentTime.this,
                                    new TimeImpl(timePicker.getHour(), timePicker.getMinute()));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onCancelButtonClicked(DialogSettingCurrentTime.this, null);
                        }
                    }
                });

        return builder.create();
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        listener = onClickListener;
    }
}
