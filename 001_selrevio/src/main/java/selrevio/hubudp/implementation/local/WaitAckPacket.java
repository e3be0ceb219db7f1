/*
 * Groups a target spot, the written content, a prepared datagram and an ack number, with a counter
 * the class itself starts at zero.
 */
package selrevio.hubudp.implementation.local;

import java.net.DatagramPacket;

import selrevio.hubudp.implementation.SpotImpl;
import selrevio.util.databytes.DataWriter;

public class WaitAckPacket {
	
	public SpotImpl target;
	
	public DataWriter content;
	
	DatagramPacket packet;
	
	int ack;
	
	int count;
	
	public WaitAckPacket(SpotImpl t, DataWriter c, DatagramPacket p, int a) {
		this.target = t;
		this.content = c;
		this.packet = p;
		this.ack = a;
		// No constructor argument sets count; it always begins at zero.
		this.count = 0;
	}

}
