/*
 * Callbacks a dialog fragment fires on OK or Cancel, passing itself and a result.
 */
package com.sysanex.manager.dialog;

import android.support.v4.app.DialogFragment;

public interface OnClickListener {

    void onOkayButtonClicked(DialogFragment dialog, Object result);

    void onCancelButtonClicked(DialogFragment dialog, Object result);
}
