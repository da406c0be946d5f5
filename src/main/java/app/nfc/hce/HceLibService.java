package app.nfc.hce;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the HCE exchange service (NfcHceExchange): the library registers its
 * callback and transmits each response APDU. The exchange runs in the app's own process and its
 * callback (NfcConnectivity) has no binder of its own, so only the local binder is served.
 */
public interface HceLibService extends IInterface {
	void registerCallback(HceLibCallback callback) throws RemoteException;

	void transmit(byte[] data) throws RemoteException;

	abstract class Stub extends Binder implements HceLibService {
		private static final String DESCRIPTOR = "com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibService";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/** The service behind a binder from this process; null for any other binder. */
		public static HceLibService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
			return (iIn instanceof HceLibService) ? (HceLibService) iIn : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
