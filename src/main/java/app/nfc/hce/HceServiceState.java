/*
 * Lifecycle states of one HCE service, each with a numeric code that toString maps to a readable
 * label; the busy variants mark a service whose HCE side is in a connection.
 */
package app.nfc.hce;

public enum HceServiceState {
	ServiceStateInit(0),
	ServiceStateAdded(1),
	ServiceStateEnabled(2),
	ServiceStateEnabled_HCE_busy(3),
	ServiceStateEnabled_HCE_not_ready(4),
	ServiceStateDisabled_HCE_busy(5),
	ServiceStateDisabled(6);
	
	/**
	 * Only toString reads this code.
	 */
	private int code = 0;
	
	private HceServiceState(int code) {
		this.code = code;
	}

	@Override	
	public String toString() {		
		switch (code) {
		case 0:
			return "HCE Service State Init";
		case 1:
			return "HCE Service State Added";
		case 2:
			return "HCE Service State Enabled";
		case 3:
			return "HCE Service State Enabled, HCE busy (in connection)";
		case 4:
			return "HCE Service State Enabled, HCE is not ready";
		case 5:
			return "HCE Service State Disabled, HCE busy (in connection)";
		case 6:
			return "HCE Service State Disabled";			
		}
		return "Unknown State";
	}
}
