/*
 * Binds to the advertising-id service and waits up to ten seconds for its binder, handed over
 * through a one-slot queue. It then sends one raw binder transaction and reads the id string from
 * the reply. The connection is unbound on every path once the bind has succeeded.
 */
package cn.sybeno.trackingcode.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The advertising id, asked of Google Play services' advertising-id service on the device. Off
 * the main thread only; without Play services it throws.
 */
class AdvertisingIdClient {
	static final class AdInfo {
		private final String id;

		AdInfo(String id) {
			this.id = id;
		}

		String getId() {
			return id;
		}
	}

	static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
		final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
		// A placeholder binder stands in for a null service because LinkedBlockingQueue rejects
		// null elements; below it counts as no answer.
		final IBinder none = new android.os.Binder();
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				binders.offer(service == null ? none : service);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			throw new IllegalStateException("Google Play services not available");
		}
		try {
			IBinder binder = binders.poll(10, TimeUnit.SECONDS);
			if (binder == null || binder == none) {
				throw new IllegalStateException("Google Play services did not answer");
			}
			Parcel data = Parcel.obtain(), reply = Parcel.obtain();
			try {
				data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				binder.transact(1, data, reply, 0);
				// Rethrows any exception the service wrote into the reply, before the id string is
				// read.
				reply.readException();
				return new AdInfo(reply.readString());
			} finally {
				data.recycle();
				reply.recycle();
			}
		} finally {
			// Runs after a throw as well, so the binding never outlives the call.
			context.unbindService(connection);
		}
	}
}
