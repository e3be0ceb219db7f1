/*
 * Callback that hands over a Spot together with an int table of exposed devices.
 */
package selrevio.uda.net;

import selrevio.hubudp.Spot;

public interface ExposedDeviceResponse{
	public void exposedDevice(Spot spot,int[][]device_list);
}
