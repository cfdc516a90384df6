/*
 * Stand-in for Google's APK-expansion downloader library: the service as its clients reach it.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
	/** Sends the service's state and progress to this client from now on. */
	void onClientUpdated(Messenger clientMessenger);
}
