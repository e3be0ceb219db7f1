/*
 * Groups a sender, an ack number, a receiver, a protocol number and a data reader, all stored by
 * the constructor; the class is visible only inside this package.
 */
package selrevio.hubudp.implementation.local;

import selrevio.hubudp.implementation.SpotReceiver;
import selrevio.hubudp.implementation.SpotSender;
import selrevio.util.databytes.DataReader;

class WaitingMessage {
	
	SpotSender sender;
	
	int ack;
	int protocole;
	
	SpotReceiver receiver;
	DataReader mess;
	
	public WaitingMessage(SpotSender vsender, int vack, SpotReceiver vreceiver, int vproto, DataReader vmess){
		this.sender = vsender;
		this.ack = vack;
		this.receiver = vreceiver;
		this.protocole = vproto;
		this.mess = vmess;
	}

}
