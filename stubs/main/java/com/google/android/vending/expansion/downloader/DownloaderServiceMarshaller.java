/*
 * Stand-in for Google's APK-expansion downloader library: the client's proxy of the service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
	static final int MSG_CLIENT_UPDATED = 1;

	public static IDownloaderService CreateProxy(final Messenger service) {
		return new IDownloaderService() {
			@Override
			public void onClientUpdated(Messenger clientMessenger) {
				Message message = Message.obtain(null, MSG_CLIENT_UPDATED);
				message.obj = clientMessenger;
				try {
					service.send(message);
				} catch (RemoteException e) {
					// the service is gone
				}
			}
		};
	}
}
