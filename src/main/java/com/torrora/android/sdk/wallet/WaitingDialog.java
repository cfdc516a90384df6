/*
 * Shows an indeterminate progress dialog whose message is the fragment's tag. Since the fragment
 * is not cancelable, back does not close it; the key listener hands back presses to the host
 * activity when it implements WaitingDialogListener.
 */
package com.torrora.android.sdk.wallet;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

/**
 * The modal "loading" spinner of the pay screen; its text is the tag it is shown with. Back
 * tells the activity.
 */
public class WaitingDialog extends DialogFragment {
	public interface WaitingDialogListener {
		void onWaitingDialogBack();
	}

	public static WaitingDialog newInstance() {
		WaitingDialog dialog = new WaitingDialog();
		dialog.setCancelable(false);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getTag());
		dialog.setIndeterminate(true);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
				// Acts on key-up only, so one press gives one call. It returns true to consume the
				// key, and false when the activity is not a listener.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
						&& getActivity() instanceof WaitingDialogListener) {
					((WaitingDialogListener) getActivity()).onWaitingDialogBack();
					return true;
				}
				return false;
			}
		});
		return dialog;
	}
}
