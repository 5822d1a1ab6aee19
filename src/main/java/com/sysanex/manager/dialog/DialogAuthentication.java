/*
 * Shows a dialog with one numeric, masked password field. When OK is tapped it hands the typed
 * text to the OnClickListener set by setOnClickListener; when Cancel is tapped it hands over null.
 * The inflated layout is kept in parent so the button handlers, which run later, read the field
 * from the same view. Nothing is filled in from arguments, so the field opens empty each time the
 * dialog is created.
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

public class DialogAuthentication extends DialogFragment {

    public static final String TAG = DialogAuthentication.class.getSimpleName();
    /**
     * Root of the inflated layout; set in onCreateDialog and read again in the OK handler.
     */
    private View parent;
    private OnClickListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        parent = getActivity().getLayoutInflater().inflate(R.layout.dialog_authentication, null);
        setEditText(parent);
        builder.setTitle(R.string.authentication)
                .setView(parent)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // With no listener set, the button only closes the dialog, as AlertDialog
                        // buttons do by default, and the typed text is dropped.
                        if (listener != null) {
                            EditText editText = (EditText) parent.findViewById(R.id.password);
                            // The text is passed as entered; the writer checks for six digits.
                            String value = editText.getText().toString();
                            listener.onOkayButtonClicked(DialogAuthentication.this, value);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onCancelButtonClicked(DialogAuthentication.this, null);
                        }
                    }
                });

        return builder.create();
    }

    private void setEditText(View parent) {
        EditText editText = (EditText) parent.findViewById(R.id.password);
        // Number class with the password variation shows a digit keypad and masks the typed
        // characters; no maximum length is set here.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        listener = onClickListener;
    }
}
