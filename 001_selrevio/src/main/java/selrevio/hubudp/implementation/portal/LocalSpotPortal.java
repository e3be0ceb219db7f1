/*
 * A local spot whose shutdown clears its up flag, then fires its own down event and the hub's.
 */
package selrevio.hubudp.implementation.portal;

import selrevio.hubudp.implementation.HubImpl;
import selrevio.hubudp.implementation.LocalSpotImpl;

public class LocalSpotPortal extends LocalSpotImpl {

	public LocalSpotPortal(HubImpl hub, int ctarget, int serial) {
		super(hub, ctarget, serial);
	}
	
	@Override
	public void goDown() {
		// Cleared first, so anything notified below already sees this spot as down.
		this.is_up = false;
		this.fireDown();
		this.hub.fireDown(this);
	}
}
