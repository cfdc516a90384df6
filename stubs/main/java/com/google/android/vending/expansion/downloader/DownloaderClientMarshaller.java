/*
 * Stand-in for Google's APK-expansion downloader library: starts the download service and
 * carries its messages to a client on the main thread.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller {
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;
	public static final int DOWNLOAD_REQUIRED = 2;

	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	public static final int MSG_ONDOWNLOADPROGRESS = 11;
	public static final int MSG_ONSERVICECONNECTED = 12;

	public static IStub CreateStub(final IDownloaderClient client, Class<?> serviceClass) {
		final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_ONDOWNLOADSTATE_CHANGED:
					client.onDownloadStateChanged(msg.arg1);
					break;
				case MSG_ONDOWNLOADPROGRESS:
					client.onDownloadProgress((DownloadProgressInfo) msg.obj);
					break;
				case MSG_ONSERVICECONNECTED:
					client.onServiceConnected((Messenger) msg.obj);
					break;
				}
			}
		});
		return new IStub() {
			@Override
			public Messenger getMessenger() {
				return messenger;
			}

			@Override
			public void connect(Context context) {
				// Ignores context and binds no service, unlike the library, which binds
				// serviceClass. Here the service's messenger is handed over at once.
				DownloaderService.connect(messenger);
			}

			@Override
			public void disconnect(Context context) {
				DownloaderService.disconnect(messenger);
			}
		};
	}

	/**
	 * Starts the service, which fetches the files' address and downloads them; the caller has
	 * checked that they are missing.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
			throws PackageManager.NameNotFoundException {
		context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
		context.startService(intent);
		// Always answers DOWNLOAD_REQUIRED and starts the service, unlike the library, which
		// returns NO_DOWNLOAD_REQUIRED when its records show the files are complete.
		return DOWNLOAD_REQUIRED;
	}
}
