/*
 * The two NFC adapter states, with readable labels built from their numeric codes.
 */
package app.nfc.hce;

public  enum NfcAdapterState {
	 NfcAdapterStateOff(0),
	 NfcAdapterStateOn(1);
	
	private int code = 0;
	
	NfcAdapterState(int stateCode) {
		this.code = stateCode;
	}
	
	@Override	
	public String toString() {		
		switch (code) {
		case 0:
			return "Nfc Adapter State Off";
		case 1:
			return "Nfc Adapter State On";			
		}
		return "Unknown State";
	}
}
