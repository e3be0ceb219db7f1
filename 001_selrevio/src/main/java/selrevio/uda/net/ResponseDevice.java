/*
 * Callback receiving a Spot, a device id, a perform code and a DataReader for the response data.
 */
package selrevio.uda.net;

import selrevio.hubudp.Spot;
import selrevio.util.databytes.DataReader;

public interface ResponseDevice{
	public void deviceResponse(Spot spot, int device_id,int code_perform,DataReader reader);
}
