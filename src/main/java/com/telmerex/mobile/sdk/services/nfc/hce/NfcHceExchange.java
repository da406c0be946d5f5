package com.telmerex.mobile.sdk.services.nfc.hce;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.UUID;

import app.nfc.hce.ApduHandlerCallback;
import app.nfc.hce.HceLibCallback;
import app.nfc.hce.HceLibService;

/**
 * Carries APDUs between the HCE handler (NfcHceHandler, which the NFC system calls) and the HCE
 * library (NfcConnectivity, bound through HceLibService). A SELECT of one of the library's AIDs
 * (A0000003570007, 4-byte service id, mode byte, 00000000) opens a session; every command of the
 * session reaches the library's callback as an AID event, and what the library transmits goes
 * back to the reader as the response APDU.
 */
public class NfcHceExchange extends Service {

	private static final byte[] AID_PREFIX = {(byte) 0xA0, 0x00, 0x00, 0x03, 0x57, 0x00, 0x07};

	private static volatile NfcHceExchange running;
	private static volatile NfcHceHandler responder;

	private volatile HceLibCallback callback;
	private volatile String sessionId;
	private long serviceId;
	private byte aidType;

	private final HceLibService.Stub libBinder = new HceLibService.Stub() {
		@Override
		public void registerCallback(HceLibCallback libCallback) {
			callback = libCallback;
		}

		@Override
		public void transmit(byte[] data) throws RemoteException {
			NfcHceHandler handler = responder;
			if (handler != null) {
				handler.sendResponseApdu(data);
			}
			HceLibCallback libCallback = callback;
			if (libCallback != null) {
				libCallback.onApduResponse(serviceId, aidType, data);
			}
		}
	};

	private final ApduHandlerCallback.ApduHandlerCallbackStub apduHandler = new ApduHandlerCallback.ApduHandlerCallbackStub() {
		@Override
		public void onSessionOpened(String session) {
			sessionId = session;
		}

		@Override
		public void onApduReceived(byte[] apdu) throws RemoteException {
			HceLibCallback libCallback = callback;
			if (libCallback != null && sessionId != null) {
				libCallback.onAidEvent(serviceId, aidType, sessionId, apdu);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return libBinder;
	}

	@Override
	public void onDestroy() {
		running = null;
		super.onDestroy();
	}

	static void setResponder(NfcHceHandler handler) {
		responder = handler;
	}

	/**
	 * Hands a command APDU to the library. False when it can't be delivered: no exchange is
	 * running, no library is registered, or no session was opened by a SELECT of its AIDs.
	 */
	static boolean deliver(byte[] apdu) {
		NfcHceExchange exchange = running;
		if (exchange == null || exchange.callback == null) {
			return false;
		}
		try {
			exchange.select(apdu);
			if (exchange.sessionId == null) {
				return false;
			}
			exchange.apduHandler.onApduReceived(apdu);
			return true;
		} catch (RemoteException e) {
			return false;
		}
	}

	/** The reader left or selected another AID: the library hears an error code. */
	static void endSession(int reason) {
		NfcHceExchange exchange = running;
		if (exchange == null) {
			return;
		}
		exchange.sessionId = null;
		HceLibCallback libCallback = exchange.callback;
		if (libCallback != null) {
			try {
				libCallback.onErrorCode(reason);
			} catch (RemoteException ignored) {
			}
		}
	}

	/** On a SELECT by name (00 A4 04 00 Lc AID) of one of the library's AIDs, opens a session. */
	private void select(byte[] apdu) throws RemoteException {
		int aidLength = AID_PREFIX.length + 4 + 1 + 4;
		if (apdu.length < 5 + aidLength || apdu[1] != (byte) 0xA4 || apdu[2] != 0x04
				|| (apdu[4] & 0xFF) != aidLength
				|| !Arrays.equals(Arrays.copyOfRange(apdu, 5, 5 + AID_PREFIX.length), AID_PREFIX)) {
			return;
		}
		int offset = 5 + AID_PREFIX.length;
		serviceId = ((apdu[offset] & 0xFFL) << 24) | ((apdu[offset + 1] & 0xFFL) << 16)
				| ((apdu[offset + 2] & 0xFFL) << 8) | (apdu[offset + 3] & 0xFFL);
		aidType = apdu[offset + 4];
		apduHandler.onSessionOpened(UUID.randomUUID().toString());
	}
}
