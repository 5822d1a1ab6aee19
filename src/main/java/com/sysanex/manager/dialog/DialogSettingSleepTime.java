/*
 * Edits a beacon's sleep schedule: an on/off toggle plus start and end times in two 24-hour
 * pickers, prefilled from the "sleep_time" argument. On OK the toggle and both pickers are read
 * again through parent and combined into a new SleepTimeImpl for the listener; Cancel passes null.
 * Start and end are not compared, so an end earlier than the start, such as 22:00 to 06:00, is
 * passed on unchanged.
 */
package com.sysanex.manager.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.sysanex.manager.R;
import com.sysanex.sdk.time.SleepTime;
import com.sysanex.sdk.time.SleepTimeImpl;

public class DialogSettingSleepTime extends DialogFragment {

    public static final String TAG = DialogSettingSleepTime.class.getSimpleName();
    private View parent;
    /**
     * When null, neither button has anything to report.
     */
    private OnClickListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        parent = getActivity().getLayoutInflater().inflate(R.layout.dialog_setting_sleeptime, null);
        ToggleButton toggleButton = (ToggleButton) parent.findViewById(R.id.toggle_button);
        TimePicker startTime = (TimePicker) parent.findViewById(R.id.timer_picker_starttime);
        TimePicker endTime = (TimePicker) parent.findViewById(R.id.timer_picker_endtime);
        // Both pickers use the 24-hour view, so each hour stays in 0 to 23 with no AM/PM switch.
        startTime.setIs24HourView(true);
        endTime.setIs24HourView(true);
        // Without a stored schedule, the toggle and pickers keep their layout defaults, and OK
        // then sends those defaults.
        SleepTime sleepTime = getArguments().getParcelable("sleep_time");
        if (sleepTime != null) {
            toggleButton.setChecked(sleepTime.isEnabled());
            startTime.setHour(sleepTime.getStartTimeHour());
            startTime.setMinute(sleepTime.getStartTimeMinute());
            endTime.setHour(sleepTime.getEndTimeHour());
            endTime.setMinute(sleepTime.getEndTimeMinute());
        }
        builder.setTitle(R.string.sleep_time)
                .setView(parent)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            ToggleButton toggleButton = (ToggleButton) parent.findViewById(R.id.toggle_button);
                            TimePicker startTime = (TimePicker) parent.findViewById(R.id.timer_picker_starttime);
                            TimePicker endTime = (TimePicker) parent.findViewById(R.id.timer_picker_endtime);
                            // Argument order is enabled, start hour, start minute, end hour, end
                            // minute; for example, enabled from 23:30 to 06:00 gives (true, 23,
                            // 30, 6, 0).
                            listener.onOkayButtonClicked(DialogSettingSleepTime.this, new SleepTimeImpl(toggleButton.isChecked(),
                                    startTime.getHour(), startTime.getMinute(), endTime.getHour(), endTime.getMinute()));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onCancelButtonClicked(DialogSettingSleepTime.this, null);
                        }
                    }
                });

        return builder.create();
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        listener = onClickListener;
    }
}
