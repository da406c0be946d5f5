package com.telmerex.mobile.sdk.services.nfc.hce;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

/**
 * The HostApduService that the NFC system calls for the library's AIDs (res/xml/apduservice and
 * the ones NfcConnectivity registers). Each command goes to the exchange service; the library's
 * answer is sent later with sendResponseApdu. A command the library can't take is answered
 * 6F00.
 */
public class NfcHceHandler extends HostApduService {

	private static final byte[] NOT_AVAILABLE = {0x6F, 0x00};

	@Override
	public void onCreate() {
		super.onCreate();
		NfcHceExchange.setResponder(this);
	}

	@Override
	public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
		return NfcHceExchange.deliver(commandApdu) ? null : NOT_AVAILABLE;
	}

	@Override
	public void onDeactivated(int reason) {
		NfcHceExchange.endSession(reason);
	}

	@Override
	public void onDestroy() {
		NfcHceExchange.setResponder(null);
		super.onDestroy();
	}
}
