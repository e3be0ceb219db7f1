/*
 * Pairs a Spot with an ExposedDeviceResponse callback, storing both unchecked in package-visible
 * fields.
 */
package selrevio.uda.implementation.udaudp;

import selrevio.hubudp.Spot;
import selrevio.uda.net.ExposedDeviceResponse;

class ExposedDeviceWaiter {
	ExposedDeviceResponse cb;
	Spot spot;
	
	public ExposedDeviceWaiter(Spot newSpot, ExposedDeviceResponse newCb) {
		spot=newSpot;
		cb=newCb;
	}
}
