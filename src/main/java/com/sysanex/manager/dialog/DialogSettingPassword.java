/*
 * Asks for a new numeric password in a masked field and passes the typed text to the listener on
 * OK, or null on Cancel. Nothing is prefilled, so the field opens empty each time the dialog is
 * created. The layout root is kept in parent so the OK handler reads the same field.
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

public class DialogSettingPassword extends DialogFragment {

    public static final String TAG = DialogSettingPassword.class.getSimpleName();
    private View parent;
    /**
     * Set through setOnClickListener, before or after the dialog is created; read only when a
     * button is tapped.
     */
    private OnClickListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        parent = getActivity().getLayoutInflater().inflate(R.layout.dialog_one_edittext, null);
        setEditText(parent);
        builder.setTitle(R.string.password)
                .setView(parent)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Without a listener, the typed password is discarded when the dialog
                        // closes.
                        if (listener != null) {
                            EditText editText = (EditText) parent.findViewById(R.id.edittext);
                            // The text is passed as entered; the writer checks its length.
                            String value = editText.getText().toString();
                            listener.onOkayButtonClicked(DialogSettingPassword.this, value);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            // Cancel reports null, never the partly typed text.
                            listener.onCancelButtonClicked(DialogSettingPassword.this, null);
                        }
                    }
                });

        return builder.create();
    }

    private void setEditText(View parent) {
        EditText editText = (EditText) parent.findViewById(R.id.edittext);
        // Number class with the password variation gives a digit keypad and hides the typed
        // digits; no maximum length is set here.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        listener = onClickListener;
    }
}
