/*
 * Edits the peripheral's BD name as free text. The field is filled with the current name from the
 * arguments; on OK the edited text goes to the listener unchanged, and on Cancel the listener gets
 * null. The layout root is kept in parent so the OK handler reads the same EditText that
 * setEditText prepared.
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

public class DialogSettingBdname extends DialogFragment {

    public static final String TAG = DialogSettingBdname.class.getSimpleName();
    private View parent;
    /**
     * Receives the result; when it is null, the buttons just close the dialog and nothing is
     * reported.
     */
    private OnClickListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        parent = getActivity().getLayoutInflater().inflate(R.layout.dialog_one_edittext, null);
        // Must run before the dialog is shown so the field opens with the current name.
        // getArguments is used without a null check, so the fragment needs arguments.
        setEditText(parent);
        builder.setTitle(R.string.bd_name)
                .setView(parent)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            EditText editText = (EditText) parent.findViewById(R.id.edittext);
                            // The text is passed as entered; the writer checks its byte length.
                            String value = editText.getText().toString();
                            listener.onOkayButtonClicked(DialogSettingBdname.this, value);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onCancelButtonClicked(DialogSettingBdname.this, null);
                        }
                    }
                });

        return builder.create();
    }

    private void setEditText(View parent) {
        EditText editText = (EditText) parent.findViewById(R.id.edittext);
        // Plain text class, so any characters can be typed; no length limit is set here.
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // Shows the current name from the "bdname" argument; a null name leaves the field empty.
        editText.setText(getArguments().getString("bdname"));
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        listener = onClickListener;
    }
}
