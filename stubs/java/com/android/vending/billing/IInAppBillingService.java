/*
 * Stands in for the interface generated from Google Play's in-app billing AIDL (API version 3), with
 * only the calls IabHelper makes, in the AIDL's order (their transaction codes).
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	public static abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IInAppBillingService) return (IInAppBillingService) iin;
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_isBillingSupported:
				data.enforceInterface(DESCRIPTOR);
				int supported = isBillingSupported(data.readInt(), data.readString(), data.readString());
				reply.writeNoException();
				reply.writeInt(supported);
				return true;
			case TRANSACTION_getSkuDetails:
				data.enforceInterface(DESCRIPTOR);
				Bundle details = getSkuDetails(data.readInt(), data.readString(), data.readString(), readBundle(data));
				reply.writeNoException();
				writeBundle(reply, details);
				return true;
			case TRANSACTION_getBuyIntent:
				data.enforceInterface(DESCRIPTOR);
				Bundle buy = getBuyIntent(data.readInt(), data.readString(), data.readString(), data.readString(), data.readString());
				reply.writeNoException();
				writeBundle(reply, buy);
				return true;
			case TRANSACTION_getPurchases:
				data.enforceInterface(DESCRIPTOR);
				Bundle owned = getPurchases(data.readInt(), data.readString(), data.readString(), data.readString());
				reply.writeNoException();
				writeBundle(reply, owned);
				return true;
			case TRANSACTION_consumePurchase:
				data.enforceInterface(DESCRIPTOR);
				int consumed = consumePurchase(data.readInt(), data.readString(), data.readString());
				reply.writeNoException();
				reply.writeInt(consumed);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		static Bundle readBundle(Parcel p) {
			return (p.readInt() != 0) ? Bundle.CREATOR.createFromParcel(p) : null;
		}

		static void writeBundle(Parcel p, Bundle b) {
			if (b != null) {
				p.writeInt(1);
				b.writeToParcel(p, 0);
			} else {
				p.writeInt(0);
			}
		}

		private static class Proxy implements IInAppBillingService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			// Sends one call; the reply is read by the caller and recycled after.
			private Parcel call(int code, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();
				try {
					mRemote.transact(code, data, reply, 0);
					reply.readException();
				} catch (RemoteException | RuntimeException e) {
					reply.recycle();
					throw e;
				} finally {
					data.recycle();
				}
				return reply;
			}

			private Parcel start(int apiVersion, String packageName) {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(apiVersion);
				data.writeString(packageName);
				return data;
			}

			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
				Parcel data = start(apiVersion, packageName);
				data.writeString(type);
				return intReply(call(TRANSACTION_isBillingSupported, data));
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
				Parcel data = start(apiVersion, packageName);
				data.writeString(type);
				writeBundle(data, skusBundle);
				return bundleReply(call(TRANSACTION_getSkuDetails, data));
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
				Parcel data = start(apiVersion, packageName);
				data.writeString(sku);
				data.writeString(type);
				data.writeString(developerPayload);
				return bundleReply(call(TRANSACTION_getBuyIntent, data));
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
				Parcel data = start(apiVersion, packageName);
				data.writeString(type);
				data.writeString(continuationToken);
				return bundleReply(call(TRANSACTION_getPurchases, data));
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
				Parcel data = start(apiVersion, packageName);
				data.writeString(purchaseToken);
				return intReply(call(TRANSACTION_consumePurchase, data));
			}

			private static int intReply(Parcel reply) {
				int result = reply.readInt();
				reply.recycle();
				return result;
			}

			private static Bundle bundleReply(Parcel reply) {
				Bundle b = readBundle(reply);
				reply.recycle();
				return b;
			}
		}
	}
}
