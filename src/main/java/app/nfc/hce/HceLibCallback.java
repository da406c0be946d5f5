/*
 * Four one-way Binder callbacks: a ready notice, an AID event carrying service id, event type
 * byte, session id and APDU, an error code, and an APDU response. The stub supplies asInterface,
 * which returns a local implementation found by descriptor or else wraps the binder in a proxy.
 * The proxy marshals arguments into a Parcel in parameter order and sends them with FLAG_ONEWAY. A
 * receiver must read the same fields in the same order under the same transaction code. When
 * transact reports false, the call goes to the static default implementation if one has been set.
 */
package app.nfc.hce;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface HceLibCallback extends IInterface {
	void onReady() throws RemoteException;

	void onAidEvent(long serviceId, byte eventType, String sessionId, byte[] apdu) throws RemoteException;

	void onErrorCode(int errorCode) throws RemoteException;

	void onApduResponse(long serviceId, byte eventType, byte[] response) throws RemoteException;


	abstract class HceLibCallbackStub extends Binder implements HceLibCallback {
		public static HceLibCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// A local object is returned directly only if something in this process attached
			// itself under this descriptor; any other binder is wrapped in a proxy.
			IInterface iIn = obj.queryLocalInterface("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback");
			if (iIn != null && iIn instanceof HceLibCallback) {
				return (HceLibCallback)iIn;
			}
			return new HceLibCallbackProxy(obj);
		}

		public static HceLibCallback getDefaultImpl() {
			return HceLibCallbackProxy.defaultImpl;
		}

		private static class HceLibCallbackProxy implements HceLibCallback {
			private IBinder remote;
			/**
			 * Static, so one fallback serves every proxy; while it is null, a failed transact does
			 * nothing further.
			 */
			public static HceLibCallback defaultImpl;


			HceLibCallbackProxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

			@Override
			public void onAidEvent(long serviceId, byte eventType, String sessionId, byte[] apdu) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = null;
				try {
					_data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback");
					// Write order is serviceId, eventType, sessionId, apdu, and the receiving side
					// must read in exactly this order.
					_data.writeLong(serviceId);
					_data.writeByte(eventType);
					_data.writeString(sessionId);
					_data.writeByteArray(apdu);
					boolean _status = remote.transact(TRANSACTION_onAidEvent, _data, _reply, IBinder.FLAG_ONEWAY);
					if (!_status) {
						if (HceLibCallbackStub.getDefaultImpl() != null) {
							HceLibCallbackStub.getDefaultImpl().onAidEvent(serviceId, eventType, sessionId, apdu);
						}
					}
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void onReady() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = null;
				try {
					data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback");
					// onReady sends only the token, so the transaction code alone carries its
					// meaning.
					boolean status = remote.transact(TRANSACTION_onReady, data, reply, IBinder.FLAG_ONEWAY);
					if (!status) {
						if (HceLibCallbackStub.getDefaultImpl() != null) {
							HceLibCallbackStub.getDefaultImpl().onReady();
						}
					}
				}
				finally {
					data.recycle();
				}
			}

			@Override
			public void onErrorCode(int errorCode) throws RemoteException {
				Parcel  _data = Parcel.obtain();
				Parcel _reply = null;
				try {
					_data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback");
					// The error code is sent unchanged as a single int.
					_data.writeInt(errorCode);
					boolean _status = remote.transact(TRANSACTION_onErrorCode, _data, _reply, IBinder.FLAG_ONEWAY);
					if (!_status) {
						if (HceLibCallbackStub.getDefaultImpl() != null) {
							HceLibCallbackStub.getDefaultImpl().onErrorCode(errorCode);
						}
					}
				}
				finally {
					_data.recycle();
				}
			}

			@Override
			public void onApduResponse(long serviceId, byte eventType, byte[] response) throws RemoteException {
				Parcel  _data = Parcel.obtain();
				Parcel _reply = null;
				try {
					_data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback");
					_data.writeLong(serviceId);
					_data.writeByte(eventType);
					_data.writeByteArray(response);
					boolean _status = remote.transact(TRANSACTION_onApduResponse, _data, _reply, IBinder.FLAG_ONEWAY);
					if (!_status) {
						if (HceLibCallbackStub.getDefaultImpl() != null) {
							HceLibCallbackStub.getDefaultImpl().onApduResponse(serviceId, eventType, response);
						}
					}
				}
				finally {
					_data.recycle();
				}
			}
		}

		/**
		 * Offsets from FIRST_CALL_TRANSACTION: onAidEvent 0, onApduResponse 1, onErrorCode 2,
		 * onReady 3. The receiver must map the same numbers.
		 */
		static final int TRANSACTION_onApduResponse = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onAidEvent = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onErrorCode = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_onReady = (IBinder.FIRST_CALL_TRANSACTION + 3);

	}
}
