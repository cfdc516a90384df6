/*
 * Stand-in for Google's APK-expansion downloader library: the client's side of the link.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
	Messenger getMessenger();

	void connect(Context context);

	void disconnect(Context context);
}
