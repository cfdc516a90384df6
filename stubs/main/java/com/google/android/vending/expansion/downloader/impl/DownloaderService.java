/*
 * Stand-in for the download service of Google's APK-expansion downloader library. The files'
 * address comes only from Google Play's licence check, which can't be had here: this stand-in's
 * check always refuses, so a started download ends unlicensed (STATE_FAILED_UNLICENSED).
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.util.ArrayList;

public abstract class DownloaderService extends Service {
	public static final String EXTRA_PENDING_INTENT = "EPI";

	private static final ArrayList<Messenger> clients = new ArrayList<Messenger>();
	private static int state = IDownloaderClient.STATE_IDLE;
	private static final Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Messenger client = (Messenger) msg.obj;
			if (!clients.contains(client)) {
				clients.add(client);
			}
			send(client, state);
		}
	});

	/** A client's stub asks for the service's messenger. */
	public static void connect(Messenger client) {
		Message message = Message.obtain(null, DownloaderClientMarshaller.MSG_ONSERVICECONNECTED);
		message.obj = service;
		try {
			client.send(message);
		} catch (RemoteException e) {
			// the client is gone
		}
	}

	public static void disconnect(Messenger client) {
		clients.remove(client);
	}

	private static void send(Messenger client, int newState) {
		try {
			client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, newState, 0));
		} catch (RemoteException e) {
			clients.remove(client);
		}
	}

	private static void setState(int newState) {
		state = newState;
		for (Messenger client : new ArrayList<Messenger>(clients)) {
			send(client, newState);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		setState(IDownloaderClient.STATE_FETCHING_URL);
		// The licence server's stand-in: every check is refused.
		setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return service.getBinder();
	}
}
