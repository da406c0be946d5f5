/*
 * Adapts an NFC host card emulation core (NfcConnectivity) to an ActiveInterface listener. Core
 * callbacks arrive through HceListener and are turned into LibState values or forwarded events,
 * always tagged with the HCE library source. Callers set a listener and call initialize, which
 * creates the core and binds its service, before adding, enabling, disabling or removing services.
 * A one-permit semaphore lets only one enable or disable be outstanding at a time. The permit is
 * taken by the request and given back on a private handler thread after the core's matching
 * callback reaches the listener, or at once if the request fails. On an emulator the core is never
 * created and most calls return a fixed result.
 */
package app.nfc.hce;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import hce.host.HceException;
import hce.host.HceListener;
import hce.host.HceUtils;
import lib.ActiveInterface;
import lib.AidMode;
import lib.LibSource;
import lib.LibState;

import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class HceLib   implements HceListener {

	private static boolean debugEnabled = false;
	private static final LibSource hceSource = LibSource.LibSourceHce;

	/**
	 * Evaluated once when the class loads. When true, initialize never creates the core and the
	 * service methods return fixed results.
	 */
	private static final boolean simulated = HceUtils.isEmulator();
	/**
	 * Stays null until initialize succeeds on API level 21 or higher, which is why every method
	 * that uses it checks for null first.
	 */
	private NfcConnectivity hceCore = null;
	private Context context;
	private HceState hceState;
	/**
	 * Last adapter state seen, used to drop repeated adapter notifications. HceStateInitDone in
	 * onError sets it to On.
	 */
	private NfcAdapterState nfcAdapterState;
	private ActiveInterface listener;
	private HandlerThread handlerThread;
	private Handler handler;
	private boolean available = false;
	private Semaphore lock;

	public HceLib(Context context) {
		if (debugEnabled)
			log("INIT HCE Lib");
		this.context = context;
		this.available = false;
		// Single permit, held from an enable or disable request until its completion callback
		// runs.
		this.lock = new Semaphore(1);
		this.handlerThread = new HandlerThread("com.example.mobile.sdk.plugin.nfc_reader.hce.hce_lib");
		this.handlerThread.start();
		// Completion callbacks are posted to this dedicated looper, so the listener runs and the
		// permit is released off the caller's thread.
		this.handler = new Handler(this.handlerThread.getLooper());
		if (debugEnabled)
			log("HCE Lib THREAD ID: " + handlerThread.getThreadId());

	}

	private void log(String arg2) {
		HceUtils.logVerbose("HceLib", arg2);
	}

	private void notifyState(LibState state) {
		// Copying the field first means the null check and the call see the same listener even if
		// setListener runs in between.
		ActiveInterface l = listener;
		if (l != null)
			l.onStateChanged(hceSource, state);
	}

	private void acquireLock() throws CoreException {
		try {
			// A wait longer than one second, or an interrupt, becomes a CoreException. A request
			// queued behind a pending one therefore fails instead of blocking indefinitely.
			if (!this.lock.tryAcquire(1000, TimeUnit.MILLISECONDS)) {
				if (debugEnabled)
					log("Error while acquire the lock");
				throw new CoreException("Error while acquire the lock");
			}
		} catch (InterruptedException e) {
			if (debugEnabled)
				log("Error while acquire the lock");
			throw new CoreException("Error while acquire the lock");
		}
	}

	private void releaseLock() {
		this.lock.release();
	}

	/*
	 * HCE callbacks
	 */

	@Override
	public void onStateChanged(NfcAdapterState state) {
		if (debugEnabled)
			log("New HCE adapter state: " + state.toString());
		// Repeated notifications of the same state are ignored.
		if (state == nfcAdapterState)
			return;
		switch (state) {
		case NfcAdapterStateOff:			
			nfcAdapterState = NfcAdapterState.NfcAdapterStateOff;
			notifyState(LibState.LibStateErrorNotActivated);
			break;
		// Only Off is recorded and reported here, as LibStateErrorNotActivated; On changes nothing
		// in this method.
		case NfcAdapterStateOn:
		default:
			break;
		}

	}

	@Override
	public void onSendRequest(long id, AidMode aidType, UUID transactionId) {
		ActiveInterface lst = listener;
		if (lst != null)
			lst.onSendRequest(hceSource,id, aidType, transactionId);

	}

	@Override
	public void onMessageSent(long id, AidMode aidType) {
		if (debugEnabled)
			log("Callback: nfcConnectivityDidDisableAid");
		// the lock taken in disableService is released once the listener is informed
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onServiceRemoved(hceSource, id, aidType);
				releaseLock();
			}
		});

	}

	@Override
	public void onMessageReceived(long id, AidMode aidType) {
		if (debugEnabled)
			log("Callback: nfcConnectivityDidEnableAid");
		// the lock taken in enableService is released once the listener is informed
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onServiceAdded(hceSource, id, aidType);
				releaseLock();
			}
		});

	}

	@Override
	public void onSendRequestWithData(long id, AidMode aidType, byte[] apdu, UUID transactionId) {
		ActiveInterface lst = listener;
		if (lst != null)
			lst.onSendRequestWithData(hceSource, id, aidType, apdu, transactionId);
	}

	@Override
	public void onAck(long id, AidMode aidType) {
		if (debugEnabled)
			log("Callback: nfcConnectivityDidAddAid");
	}

	@Override
	public void onReceiveWithData(long id, AidMode aidType, byte[] apdu, UUID transactionId) {
		ActiveInterface lst = listener;
		if (lst != null)
			lst.onReceiveWithData(hceSource, id, aidType, apdu, transactionId);
	}

	@Override
	public void onReceiveAck(long id, AidMode aidType) {
		if (debugEnabled)
			log("Callback: nfcConnectivityDidRemoveAid");

	}

	@Override
	public void onError(HceState state) {
		hceState = state;
		if (debugEnabled)
			log("New HCE state: " + hceState.toString());
		// States without a case, such as HceStateInit or HceStateIdle, fall to default and are
		// reported as LibStateErrorGeneral.
		switch (hceState) {
		case HceStateUnknown:
			notifyState(LibState.LibStateUnknown);
			break;
		case HceStateInitDone:
			nfcAdapterState = NfcAdapterState.NfcAdapterStateOn;
			notifyState(LibState.LibStateInitDone);
			break;
		case HceStateActive:
			notifyState(LibState.LibStateEnabled);
			break;
		case HceStateNotActive:
			notifyState(LibState.LibStateDisabled);
			break;
		case HceStateConnected:
			notifyState(LibState.LibStateConnected);
			break;
		case HceStateDisconnected:
			notifyState(LibState.LibStateDisconnected);
			break;
		case HceStateErrorGeneral:
			notifyState(LibState.LibStateErrorGeneral);
			break;
		case HceStateErrorNotSupported:
			notifyState(LibState.LibStateErrorNotSupported);
			break;
		default:
			notifyState(LibState.LibStateErrorGeneral);
			break;
		}
	}

	public synchronized void sendData(long id, AidMode aidType, byte[] data) {
		// Data is dropped silently on an emulator, or before initialize has created the core.
		if (simulated)
			return;
		if (hceCore == null)
			return;
		hceCore.sendResponse(id, aidType, data);
	}

	public synchronized boolean setListener(ActiveInterface callback) {
		if (callback == null)
			return false;
		listener = callback;
		return true;
	}

	public synchronized void initialize() throws CoreException {
		if (simulated) {
			available = true;
			notifyState(LibState.LibStateErrorNotActivated);
		} else {
			// Below API level 21 the core stays null and available stays false, with no error
			// reported, so later service calls return false.
			if (Build.VERSION.SDK_INT < 21) { // < LOLLIPOP (Android 5.0)
				available = false;
			} else {
				try {
					this.hceCore = new NfcConnectivity(this.context, this);
					available = true;
				} catch (HceException ex) {
					// When core creation fails the exception leaves here, before hceState is reset
					// and before any bind.
					throw new CoreException(ex);
				}
			}
		}
		hceState = HceState.HceStateUnknown;
		// On an emulator available is true but there is no core, so no bind happens.
		if ((hceCore != null) && available) {
			hceCore.bindHceService();
		}
	}

	public synchronized boolean isReady() {
		if (simulated)
			return true;
		if (hceCore == null)
			return false;
		return hceCore.isHceSupported();
	}

	public synchronized boolean addService(long id, AidMode aidType) throws CoreException {
		if (debugEnabled)
			log("Add Service " + id);
		if (simulated)
			return true;
		if (hceCore == null)
			return false;
		try {
			hceCore.addAid(id, aidType);
			return true;
		} catch (HceException e) {
			throw new CoreException("Error during enable HCE service", e);
		}
	}

	public synchronized void deactivate() {
		// Does not take the semaphore.
		if (this.hceCore != null)
			this.hceCore.removeAllAids(false);
	}

	public synchronized boolean disableService(long id, AidMode aidType) throws CoreException {
		if (debugEnabled)
			log("Disable Service " + HceUtils.toHex(HceUtils.longToBytes(id)));
		if (simulated)
			return true;
		if (hceCore == null)
			return false;
		try {
			acquireLock();
			// A true result keeps the permit held until onMessageSent. On false no callback is
			// counted on, so the permit is released here.
			boolean result = this.hceCore.disableAid(id, aidType, false);
			if (!result)
				releaseLock();
			return result;
		} catch (HceException e) {
			releaseLock();
			throw new CoreException("Error during disable HCE service", e);
		}
	}

	public synchronized boolean enableService(long id, AidMode aidType) throws CoreException {
		if (debugEnabled)
			log("Enable Service " + id);
		// Unlike the other service calls, this one returns false on an emulator.
		if (simulated)
			return false;
		if (hceCore == null)
			return false;
		// Returning before acquireLock leaves the permit untouched when HCE is unsupported.
		if (!hceCore.isHceSupported())
			return false;
		try {
			acquireLock();
			// A false result from the core releases the permit and becomes an exception. A normal
			// return of true therefore always leaves the permit waiting for onMessageReceived.
			if (!this.hceCore.enableAid(id, aidType)) {
				releaseLock();
				throw new CoreException("Error during enable HCE service");
			}
			return true;
		} catch (HceException e) {
			releaseLock();
			throw new CoreException("Error during enable HCE service", e);
		}
	}

	public synchronized boolean removeService(long id, AidMode aidType) throws CoreException {
		if (debugEnabled)
			log("Remove Service " + id);
		if (simulated)
			return true;
		if (hceCore == null)
			return false;
		try {
			// Like addService, this calls the core directly without the semaphore, and returns
			// false before initialize.
			hceCore.removeAid(id, aidType, false);
			return true;
		} catch (HceException e) {
			throw new CoreException("Error during enable HCE service", e);
		}
	}

}
