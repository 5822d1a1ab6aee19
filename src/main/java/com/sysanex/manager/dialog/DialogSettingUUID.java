/*
 * Shows a UUID split across five text fields and hands the edited value to a listener.
 * onCreateDialog fills the fields from the "uuid" argument, then on OK joins them back into one
 * string.
 */
package com.sysanex.manager.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.sysanex.manager.R;

public class DialogSettingUUID extends DialogFragment {

    public static final String TAG = DialogSettingUUID.class.getSimpleName();
    /**
     * Kept so the OK handler can read the fields after the builder has built the dialog.
     */
    private View parent;
    private OnClickListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        parent = getActivity().getLayoutInflater().inflate(R.layout.dialog_setting_uuid, null);
        setEditTexts(parent);
        builder.setTitle(R.string.uuid)
                .setView(parent)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // With no listener set, OK only dismisses the dialog and the edits are
                    // dropped.
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            EditText editText1 = (EditText) parent.findViewById(R.id.edittext_uuid1);
                            String value1 = editText1.getText().toString();
                            EditText editText2 = (EditText) parent.findViewById(R.id.edittext_uuid2);
                            String value2 = editText2.getText().toString();
                            EditText editText3 = (EditText) parent.findViewById(R.id.edittext_uuid3);
                            String value3 = editText3.getText().toString();
                            EditText editText4 = (EditText) parent.findViewById(R.id.edittext_uuid4);
                            String value4 = editText4.getText().toString();
                            EditText editText5 = (EditText) parent.findViewById(R.id.edittext_uuid5);
                            String value5 = editText5.getText().toString();

                            // The result has no hyphens and is lower case: fields ABCDEF01, 2345,
                            // 6789, ABCD and EF0123456789 become abcdef0123456789abcdef0123456789.
                            String uuid = (value1 + value2 + value3 + value4 + value5).toLowerCase();
                            listener.onOkayButtonClicked(DialogSettingUUID.this, uuid);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            // Cancel always reports a null result.
                            listener.onCancelButtonClicked(DialogSettingUUID.this, null);
                        }
                    }
                });

        return builder.create();
    }

    private void setEditTexts(View parent) {
        // The "uuid" argument must be present and at least 24 characters long, or the substrings
        // below throw.
        String uuid = getArguments().getString("uuid");

        EditText editText1 = (EditText) parent.findViewById(R.id.edittext_uuid1);
        // The indices skip positions 8, 13, 18 and 23, the hyphens of the 8-4-4-4-12 form.
        editText1.setText(uuid.substring(0, 8));

        EditText editText2 = (EditText) parent.findViewById(R.id.edittext_uuid2);
        editText2.setText(uuid.substring(9, 13));

        EditText editText3 = (EditText) parent.findViewById(R.id.edittext_uuid3);
        editText3.setText(uuid.substring(14, 18));

        EditText editText4 = (EditText) parent.findViewById(R.id.edittext_uuid4);
        editText4.setText(uuid.substring(19, 23));

        EditText editText5 = (EditText) parent.findViewById(R.id.edittext_uuid5);
        // The last field takes everything from index 24 to the end, so extra characters land here.
        editText5.setText(uuid.substring(24));
    }

    /**
     * Must be called before a button is pressed for the result to be delivered.
     */
    public void setOnClickListener(OnClickListener onClickListener) {
        listener = onClickListener;
    }
}
