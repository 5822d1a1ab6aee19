/*
 * Edits a beacon's major as a number. The field is prefilled from the "major" argument; on OK its
 * text goes to the listener, and on Cancel the listener gets null. The layout root is kept in
 * parent so the OK handler reads the same field that setEditText prepared.
 */
package com.sysanex.manager.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.sysanex.manager.R;

public class DialogSettingMajor extends DialogFragment {

    public static final String TAG = DialogSettingMajor.class.getSimpleName();
    private View parent;
    /**
     * When null, OK and Cancel only close the dialog.
     */
    private OnClickListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        parent = getActivity().getLayoutInflater().inflate(R.layout.dialog_one_edittext, null);
        setEditText(parent);
        builder.setTitle(R.string.major)
                .setView(parent)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            EditText editText = (EditText) parent.findViewById(R.id.edittext);
                            // Passed as text; the caller parses it, so empty text throws there.
                            String value = editText.getText().toString();
                            // The keypad allows digits only, but the string can still be empty or
                            // too long for an int; for example, "99999999999" is passed exactly as
                            // typed.
                            listener.onOkayButtonClicked(DialogSettingMajor.this, value);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onCancelButtonClicked(DialogSettingMajor.this, null);
                        }
                    }
                });

        return builder.create();
    }

    private void setEditText(View parent) {
        EditText editText = (EditText) parent.findViewById(R.id.edittext);
        // Number class without the signed or decimal flags gives a digit-only keypad, so a minus
        // sign or a decimal point cannot be typed.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Shows the current major from the "major" argument; -1 (unknown) leaves the field empty.
        int major = getArguments().getInt("major");
        // A missing "major" key reads as 0, so the field shows "0" rather than staying empty; a
        // stored 5 shows "5".
        if (major != -1) {
            editText.setText(String.valueOf(major));
        }
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        listener = onClickListener;
    }
}
