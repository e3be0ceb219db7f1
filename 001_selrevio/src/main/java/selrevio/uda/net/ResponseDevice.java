package selrevio.uda.net;

import selrevio.hubudp.Spot;
import selrevio.util.databytes.DataReader;

public interface ResponseDevice{
	public void deviceResponse(Spot spot, int cmd,int type,DataReader reader);
}
