/*
 * Declares a receiver spot that is tied to a local hub, can be moved to another target and port,
 * and reports whether it is up.
 */
package selrevio.hubudp.implementation;

import selrevio.hubudp.implementation.local.HubLocal;

public interface ManagedSpot extends SpotReceiver {
	HubLocal getLocalHub();
	void changeCTargetAndPort(int vctarget, int vport);
	boolean isLocalSpot();
	boolean isUp();
	int getIdLocal();
}
