/*
 * Two one-way Binder callbacks, a session-opened notice carrying a string id and a received APDU
 * as bytes, with a stub and proxy for crossing processes. asInterface returns an object in the
 * same process directly and otherwise wraps the binder in the proxy. The proxy writes the
 * interface token and arguments into a Parcel and sends them with FLAG_ONEWAY, so it never waits
 * for a reply. On the receiving side onTransact checks the token and dispatches by transaction
 * code, so both sides must agree on the codes and on argument order.
 */
package app.nfc.hce;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ApduHandlerCallback extends IInterface {
	void onApduReceived(byte[] apdu) throws RemoteException;

	void onSessionOpened(String sessionId) throws RemoteException;

	abstract class ApduHandlerCallbackStub extends Binder implements ApduHandlerCallback {
		private static final String DESCRIPTOR = "com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceApduHandlerCallback";
		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION: onSessionOpened uses 0 and onApduReceived
		 * uses 1, and the proxy and onTransact must use the same pair.
		 */
		static final int TRANSACTION_onApduReceived = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onSessionOpened = (IBinder.FIRST_CALL_TRANSACTION + 0);

		public ApduHandlerCallbackStub() {
			// Registering under the descriptor lets queryLocalInterface on this binder find the
			// object itself, which is how asInterface skips the proxy in-process.
			this.attachInterface(this, DESCRIPTOR);
		}


		public static ApduHandlerCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
			if (iIn != null && iIn instanceof ApduHandlerCallback) {
				return (ApduHandlerCallback)iIn;
			}
			return new ApduHandlerCallbackProxy(obj);
		}

		public static ApduHandlerCallback getDefaultImpl() {
			return ApduHandlerCallbackProxy.defaultImpl;
		}


		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Only INTERFACE_TRANSACTION writes to reply; the two callbacks arrive one-way and
			// answer nothing.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_onSessionOpened:
				// enforceInterface rejects a parcel whose leading token is not this descriptor
				// before any argument is read.
				data.enforceInterface(DESCRIPTOR);
				this.onSessionOpened(data.readString());
				return true;
			case TRANSACTION_onApduReceived:
				data.enforceInterface(DESCRIPTOR);
				this.onApduReceived(data.createByteArray());
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class ApduHandlerCallbackProxy implements ApduHandlerCallback {
			private IBinder remote;
			/**
			 * Static and shared by every proxy; when set, it receives calls whose transact returns
			 * false.
			 */
			public static ApduHandlerCallback defaultImpl;


			ApduHandlerCallbackProxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

			@Override
			public void onSessionOpened(String sessionId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(sessionId);
					boolean status = remote.transact(TRANSACTION_onSessionOpened, data, reply, IBinder.FLAG_ONEWAY);
					// A false status hands the same arguments to the default implementation if one
					// is set; otherwise the call is dropped.
					if (!status) {
						if (ApduHandlerCallbackStub.getDefaultImpl() != null) {
							ApduHandlerCallbackStub.getDefaultImpl().onSessionOpened(sessionId);
						}
					}
				}
				finally {
					// Recycling in finally returns the parcel to the pool even when transact
					// throws.
					data.recycle();
				}
			}

			@Override
			public void onApduReceived(byte[] data) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = null;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeByteArray(data);
					boolean _status = remote.transact(TRANSACTION_onApduReceived, _data, _reply, IBinder.FLAG_ONEWAY);
					if (!_status) {
						if (ApduHandlerCallbackStub.getDefaultImpl() != null) {
							ApduHandlerCallbackStub.getDefaultImpl().onApduReceived(data);
						}
					}
				}
				finally {
					_data.recycle();
				}
			}

		}
	}
}
