/*
 * Lets the user pick an LED mode from radio buttons and reports the chosen button's index to the
 * listener on OK, or null on Cancel. The current mode comes in the "led_mode" argument and
 * preselects the button at that index, so the index passed back uses the same numbering as the
 * argument. The fragment must be created with arguments, because getArguments is read without a
 * null check.
 */
package com.sysanex.manager.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sysanex.manager.R;

public class DialogLEDMode extends DialogFragment {

    public static final String TAG = DialogLEDMode.class.getSimpleName();
    private View parent;
    private OnClickListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        parent = getActivity().getLayoutInflater().inflate(R.layout.dialog_radio_buttons, null);
        // The buttons are the modes in order: 0 off, 1 on, 2 blinking.
        RadioGroup radioGroup = (RadioGroup) parent.findViewById(R.id.container);
        // A missing "led_mode" key reads as 0, which preselects the first button.
        int mode = getArguments().getInt("led_mode");
        // An out-of-range mode, such as -1, or 3 with three buttons, checks nothing instead of
        // throwing.
        if (mode >= 0 && mode < radioGroup.getChildCount()) {
            ((RadioButton) radioGroup.getChildAt(mode)).setChecked(true);
        }
        builder.setTitle(R.string.led_mode)
                .setView(parent)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            RadioGroup radioGroup = (RadioGroup) parent.findViewById(R.id.container);
                            // Maps the checked button's id back to its position in the group. With
                            // no button checked, the id is -1 and the index passed on is -1.
                            int checked = radioGroup.indexOfChild(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()));
                            listener.onOkayButtonClicked(DialogLEDMode.this, checked);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onCancelButtonClicked(DialogLEDMode.this, null);
                        }
                    }
                });

        return builder.create();
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        listener = onClickListener;
    }
}
