package com.torrora.android.sdk.googleplay;

import com.torrora.android.sdk.googleplay.utils.Purchase;

/**
 * What {@link GooglePlayHelper} tells the pay screen.
 */
public interface GooglePlayCallbackListener {
	void onSetupSuccessful();

	void onSetupFailed(String msg);

	/** The item is owned from an earlier purchase that was not consumed. */
	void onQuerySuccessful(Purchase purchase);

	/** The item is not owned. */
	void onQuerySuccessful();

	void onQueryFailed(String msg);

	void onPaySuccessful(Purchase purchase);

	void onPayFailed(String msg);

	void onPayCanceled();

	void onConsumeHistorySuccessful();

	void onConsumeHistoryFailed(String msg);

	void onConsumeCurrentSuccessful();

	void onConsumeCurrentFailed(String msg);
}
