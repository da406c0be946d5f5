/*
 * States reported by the HCE core, each with a numeric code that toString maps to a readable
 * label; HceLib turns these into LibState values.
 */
package app.nfc.hce;

public enum HceState {
	HceStateUnknown(0),
	HceStateInit(1),
	HceStateInitDone(2),
	HceStateIdle(3),
	HceStateActive(4),
	HceStateNotActive(5),
	HceStateConnected(6),
	HceStateDisconnected(7),
	HceStateErrorNotSupported(8),
	HceStateErrorGeneral(9);
		
	/**
	 * Only toString reads the code, so each label follows the number rather than the constant
	 * name.
	 */
	private int code = 0;
	
	private HceState(int code) {
		this.code = code;
	}
	
	@Override	
	public String toString() {		
		switch (code) {
		case 0:
			return "HCE State Unknown";
		case 1:
			return "HCE State Init";
		case 2:
			return "HCE State Init Done";
		case 3:
			return "HCE State Idle";
		case 4:
			return "HCE State Active";
		case 5:
			return "HCE State not Active";
		case 6:
			return "HCE State Connected";
		case 7:
			return "HCE State Disconnected";
		case 8:
			return "HCE State Error HCE not supported";
		case 9:
			return "HCE State Error General";
			
		}
		return "Unknown State";
	}
}
