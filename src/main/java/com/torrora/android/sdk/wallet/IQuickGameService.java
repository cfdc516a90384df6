/*
 * Defines the calls a client makes to the pay service over Binder, together with both ends of the
 * transport. A client wraps the service's IBinder with Stub.asInterface. Each Proxy method writes
 * the interface token and its arguments, then sends FIRST_CALL_TRANSACTION plus its index. The
 * service's Stub.onTransact reads them back in the same order and dispatches on that index. No
 * method returns a value, so registerCallback has to come first for the service to have somewhere
 * to answer.
 */
package com.torrora.android.sdk.wallet;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;

/**
 * The game's pay service (action "com.torrora.service"), across processes (an AIDL interface
 * written out by hand). It answers through the registered callback.
 */
public interface IQuickGameService extends IInterface {
	void registerCallback(IQuickGameServiceCallback callback) throws RemoteException;

	void unregisterCallback(IQuickGameServiceCallback callback) throws RemoteException;

	/** Verifies an owned, unconsumed purchase. */
	void verifyGooglePlayHistoryOrder(String originalJson, String signature) throws RemoteException;

	/** Verifies the purchase just made. */
	void verifyGooglePlay(String originalJson, String signature) throws RemoteException;

	/** Asks for the server's order number. */
	void preparePay(QGOrderInfo orderInfo, QGRoleInfo roleInfo) throws RemoteException;

	void uploadPayInfo(QGOrderInfo orderInfo, QGRoleInfo roleInfo) throws RemoteException;

	abstract class Stub extends Binder implements IQuickGameService {
		static final String DESCRIPTOR = "com.torrora.android.sdk.wallet.IQuickGameService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder. In the same process, queryLocalInterface finds the Stub
		 * attached in its constructor and the call skips parceling; otherwise the binder is
		 * wrapped in a Proxy.
		 */
		public static IQuickGameService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IQuickGameService ? (IQuickGameService) local : new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Codes outside the six method indices go to Binder's own handling.
			if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 5) {
				return super.onTransact(code, data, reply, flags);
			}
			// Throws SecurityException when the request was not written with this DESCRIPTOR,
			// before any argument is read.
			data.enforceInterface(DESCRIPTOR);
			// The indices follow the Proxy: 0 register, 1 unregister, 2 history verify, 3 current
			// verify, 4 prepare, 5 upload. Because of the range check above, the default branch
			// only ever sees 5.
			switch (code - FIRST_CALL_TRANSACTION) {
			case 0:
				registerCallback(IQuickGameServiceCallback.Stub.asInterface(data.readStrongBinder()));
				break;
			case 1:
				unregisterCallback(IQuickGameServiceCallback.Stub.asInterface(data.readStrongBinder()));
				break;
			case 2:
				verifyGooglePlayHistoryOrder(data.readString(), data.readString());
				break;
			case 3:
				verifyGooglePlay(data.readString(), data.readString());
				break;
			case 4:
				// Each parcelable is read with its own class's loader so that readParcelable can
				// find its CREATOR; the order matches the Proxy's writes.
				preparePay(data.readParcelable(QGOrderInfo.class.getClassLoader()), data.readParcelable(QGRoleInfo.class.getClassLoader()));
				break;
			default:
				uploadPayInfo(data.readParcelable(QGOrderInfo.class.getClassLoader()), data.readParcelable(QGRoleInfo.class.getClassLoader()));
				break;
			}
			// Written once the method returns normally, so the Proxy's reply.readException finds
			// no error.
			reply.writeNoException();
			return true;
		}

		private static final class Proxy implements IQuickGameService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			/**
			 * Sends synchronously with flags 0 and rethrows any exception reported in the reply.
			 * Both parcels are recycled even on failure, so the caller must not touch data
			 * afterwards.
			 */
			private void call(int index, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();
				try {
					remote.transact(FIRST_CALL_TRANSACTION + index, data, reply, 0);
					reply.readException();
				} finally {
					data.recycle();
					reply.recycle();
				}
			}

			/**
			 * Every request starts with the interface token, which onTransact checks with
			 * enforceInterface.
			 */
			private static Parcel start() {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				return data;
			}

			@Override
			public void registerCallback(IQuickGameServiceCallback callback) throws RemoteException {
				Parcel data = start();
				// callback.asBinder() is called directly, so a null callback throws
				// NullPointerException here in the caller's process.
				data.writeStrongBinder(callback.asBinder());
				call(0, data);
			}

			@Override
			public void unregisterCallback(IQuickGameServiceCallback callback) throws RemoteException {
				Parcel data = start();
				data.writeStrongBinder(callback.asBinder());
				call(1, data);
			}

			@Override
			public void verifyGooglePlayHistoryOrder(String originalJson, String signature) throws RemoteException {
				Parcel data = start();
				data.writeString(originalJson);
				data.writeString(signature);
				call(2, data);
			}

			@Override
			public void verifyGooglePlay(String originalJson, String signature) throws RemoteException {
				Parcel data = start();
				data.writeString(originalJson);
				data.writeString(signature);
				call(3, data);
			}

			@Override
			public void preparePay(QGOrderInfo orderInfo, QGRoleInfo roleInfo) throws RemoteException {
				Parcel data = start();
				data.writeParcelable(orderInfo, 0);
				data.writeParcelable(roleInfo, 0);
				call(4, data);
			}

			@Override
			public void uploadPayInfo(QGOrderInfo orderInfo, QGRoleInfo roleInfo) throws RemoteException {
				Parcel data = start();
				data.writeParcelable(orderInfo, 0);
				data.writeParcelable(roleInfo, 0);
				call(5, data);
			}
		}
	}
}
