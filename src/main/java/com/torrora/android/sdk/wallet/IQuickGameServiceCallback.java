/*
 * Defines the answers the pay service sends back to a client, with the same Stub and Proxy pair as
 * IQuickGameService. Every method carries one string, so the Proxy funnels all six through call
 * with an index. onTransact reads that string before dispatching on the index. The client
 * implements Stub and passes it to registerCallback.
 */
package com.torrora.android.sdk.wallet;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The pay service's answers, across processes (an AIDL interface written out by hand). A success
 * answer is JSON with a "data" object.
 */
public interface IQuickGameServiceCallback extends IInterface {
	void verifyHistoryOrderSuccessful(String msg) throws RemoteException;

	void verifyHistoryOrderFailed(String msg) throws RemoteException;

	void verifyCurrentOrderSuccessful(String msg) throws RemoteException;

	void verifyCurrentOrderFailed(String msg) throws RemoteException;

	void getOrderIdSuccessful(String msg) throws RemoteException;

	void getOrderIdFailed(String msg) throws RemoteException;

	abstract class Stub extends Binder implements IQuickGameServiceCallback {
		static final String DESCRIPTOR = "com.torrora.android.sdk.wallet.IQuickGameServiceCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder. In the same process it returns the local Stub; otherwise
		 * it wraps the binder in a Proxy.
		 */
		public static IQuickGameServiceCallback asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IQuickGameServiceCallback ? (IQuickGameServiceCallback) local : new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Only indices 0 to 5 are handled here; any other code falls through to Binder.
			if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 5) {
				return super.onTransact(code, data, reply, flags);
			}
			data.enforceInterface(DESCRIPTOR);
			// Read once before the switch, because every method takes exactly one string argument.
			String msg = data.readString();
			// The order matches the Proxy: 0 and 1 history verification, 2 and 3 current-order
			// verification, 4 and 5 order id. The default branch only ever sees 5.
			switch (code - FIRST_CALL_TRANSACTION) {
			case 0:
				verifyHistoryOrderSuccessful(msg);
				break;
			case 1:
				verifyHistoryOrderFailed(msg);
				break;
			case 2:
				verifyCurrentOrderSuccessful(msg);
				break;
			case 3:
				verifyCurrentOrderFailed(msg);
				break;
			case 4:
				getOrderIdSuccessful(msg);
				break;
			default:
				getOrderIdFailed(msg);
				break;
			}
			reply.writeNoException();
			return true;
		}

		private static final class Proxy implements IQuickGameServiceCallback {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			/**
			 * Writes the token, then the message, sends synchronously and rethrows any exception
			 * the Stub reported. Both parcels are recycled even when the transaction throws.
			 */
			private void call(int index, String msg) throws RemoteException {
				Parcel data = Parcel.obtain(), reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(msg);
					remote.transact(FIRST_CALL_TRANSACTION + index, data, reply, 0);
					reply.readException();
				} finally {
					data.recycle();
					reply.recycle();
				}
			}

			@Override
			public void verifyHistoryOrderSuccessful(String msg) throws RemoteException {
				call(0, msg);
			}

			@Override
			public void verifyHistoryOrderFailed(String msg) throws RemoteException {
				call(1, msg);
			}

			@Override
			public void verifyCurrentOrderSuccessful(String msg) throws RemoteException {
				call(2, msg);
			}

			@Override
			public void verifyCurrentOrderFailed(String msg) throws RemoteException {
				call(3, msg);
			}

			@Override
			public void getOrderIdSuccessful(String msg) throws RemoteException {
				call(4, msg);
			}

			@Override
			public void getOrderIdFailed(String msg) throws RemoteException {
				call(5, msg);
			}
		}
	}
}
