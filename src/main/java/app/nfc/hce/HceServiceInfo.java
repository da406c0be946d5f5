/*
 * Holds one HCE service's id, id mode and lifecycle state, which starts at ServiceStateInit. It
 * also builds the hex AID string used to select the service. Each boolean query tests the current
 * state against one or two HceServiceState values.
 */
package app.nfc.hce;

import hce.host.HceFormatException;
import hce.host.HceUtils;
import lib.AidMode;

public class HceServiceInfo {

	private long serviceId;
	private AidMode aidType;
	private HceServiceState state;

	public HceServiceInfo(long id, AidMode type) {
		this.serviceId = id;
		this.aidType = type;
		this.state = HceServiceState.ServiceStateInit;
	}

	// AID built from a fixed prefix, the service id, the id mode byte and zero padding
	public String getSelectCommand() throws HceFormatException {
		int type = 0;
		// MobileAppIdMode gives mode byte 1; every other mode gives 0.
		switch(this.aidType) {
		case MobileAppIdMode:
			type = 1;
			break;
		default:
			break;
		}		
		try {			
			return  "A0000003570007" + HceUtils.toHex(HceUtils.longToBytes(serviceId)) + HceUtils.toHex((byte) type) + "00000000";
		} catch (Exception e) {
			// Any failure in the hex conversion is rethrown as HceFormatException, so callers
			// handle a single exception type.
			throw new HceFormatException(e);
		}			
	}
	
	public void setState(HceServiceState state) {
		this.state = state;
	}

	public long getServiceId() {
		return this.serviceId;
	}
	
	public AidMode getAidType() {
		return  this.aidType;
	}
	
	public HceServiceState getState() {
		return this.state;
	}

	public boolean isEnabled() {
		return this.state == HceServiceState.ServiceStateEnabled;
	}

	public boolean isBusy() {
		// True for either busy state, enabled or disabled.
		return (this.state == HceServiceState.ServiceStateDisabled_HCE_busy || this.state == HceServiceState.ServiceStateEnabled_HCE_busy);
	}
	
	public boolean isNotReady() {
		return(this.state == HceServiceState.ServiceStateEnabled_HCE_not_ready);
	}
	
	public boolean isDisabledBusy() {
		return(this.state == HceServiceState.ServiceStateDisabled_HCE_busy);
	}

	public boolean isEnabledBusy() {
		return(this.state == HceServiceState.ServiceStateEnabled_HCE_busy);
	}


}
