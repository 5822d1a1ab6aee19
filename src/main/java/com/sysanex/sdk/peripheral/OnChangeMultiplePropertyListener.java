package com.sysanex.sdk.peripheral;

/**
 * Told how a MultiplePropertyChangeBuilder commit ends. On failure, index is the failed or rolled
 * back action and status is -1 without rollback, 1 for a full rollback and 0 for a failed one.
 */
public interface OnChangeMultiplePropertyListener {

	void onChangeMultiplePropertyCompleted(MultiplePropertyChangeBuilder builder);

	void onChangeMultiplePropertyFailed(MultiplePropertyChangeBuilder builder, int index, int status);
}
