/*
 * Offers the transmit powers a beacon model supports in a number picker and reports the chosen
 * power to the listener on OK, or null on Cancel. setNumberPicker fills txPowers inside
 * onCreateDialog, before any button can be tapped, and the OK handler indexes that table with the
 * picker position. The "beacon_model" argument chooses the Nordic-based table or the other one,
 * together with its label array, so labels and values must stay in the same order.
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
import com.sysanex.sdk.utils.TxPowerConverter;
import com.sysanex.sdk.utils.TxPowerConverterForNordicBased;

public class DialogSettingTxPower extends DialogFragment {

    public static final String TAG = DialogSettingTxPower.class.getSimpleName();
    private View parent;
    private OnClickListener listener;
    /**
     * Value table for the current model; picker position i stands for txPowers[i].
     */
    private int[] txPowers;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        parent = getActivity().getLayoutInflater().inflate(R.layout.dialog_one_numberpicker, null);
        setNumberPicker(parent);
        builder.setTitle(R.string.tx_power)
                .setView(parent)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            NumberPicker numberPicker = (NumberPicker) parent.findViewById(R.id.number_picker);
                            // The chosen row's power in dBm, from the model's table.
                            listener.onOkayButtonClicked(DialogSettingTxPower.this, txPowers[numberPicker.getValue()]);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onCancelButtonClicked(DialogSettingTxPower.this, null);
                        }
                    }
                });

        return builder.create();
    }

    private void setNumberPicker(View parent) {
        // "txpower_index" holds the current power in dBm; the rows are the powers the model takes.
        boolean nordic = DeviceInfoHelper.isNordicModel(getArguments().getString("beacon_model"));
        txPowers = nordic ? TxPowerConverterForNordicBased.TXPOWER_ARRAY : TxPowerConverter.TXPOWER_ARRAY;
        NumberPicker numberPicker = (NumberPicker) parent.findViewById(R.id.number_picker);
        numberPicker.setDisplayedValues(getResources().getStringArray(nordic ? R.array.txpower_for_nordic_based : R.array.txpower));
        numberPicker.setMinValue(0);
        // A range of 0 to length-1 keeps every picker value a valid index for the OK handler.
        numberPicker.setMaxValue(txPowers.length - 1);
        int current = getArguments().getInt("txpower_index");
        // Matches the current power against the table; with no match the picker stays on row 0. A
        // missing "txpower_index" key reads as 0, so it selects a 0 dBm row only if the table has
        // one. The loop has no break, so the last equal entry wins.
        for (int i = 0; i < txPowers.length; i++) {
            if (txPowers[i] == current) {
                numberPicker.setValue(i);
            }
        }
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        listener = onClickListener;
    }
}
