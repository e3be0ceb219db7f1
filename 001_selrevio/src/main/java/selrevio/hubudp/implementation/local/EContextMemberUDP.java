/*
 * Keeps the UDP message numbering shared by the spots of one eContext, numbered 1 to 65000 and
 * wrapping back to 1. Outgoing numbers stay in unacks until notifyAck removes them, so getLunack
 * can report the oldest one still open. Incoming numbers are accepted only in order: needWaiting
 * holds early messages, and checkWaiting delivers them to the hub once their turn comes.
 */
package selrevio.hubudp.implementation.local;

import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import selrevio.hubudp.implementation.EContextMember;
import selrevio.hubudp.implementation.SpotImpl;
import selrevio.hubudp.implementation.SpotReceiver;
import selrevio.hubudp.implementation.SpotSender;
import selrevio.util.databytes.DataReader;

public class EContextMemberUDP extends EContextMember
{
	HubLocal hub;
	public EContextMemberUDP(HubLocal hub, SpotImpl spot)
	{
		super(spot);
		this.hub=hub;
		// Each SpotUdp gets a link back to the member that holds its numbering.
		if (spot instanceof SpotUdp) ((SpotUdp)spot).econtext=this;
	}
	
	@Override
	public synchronized void add(SpotImpl spot)
	{
		super.add(spot);
		if (spot instanceof SpotUdp) ((SpotUdp)spot).econtext=this;
	}
	
	protected Lock ackLock=new ReentrantLock();
	
	private int next_receive_ack=1;
	private int next_send_ack=1;
	private Vector<Integer> unacks=new Vector<Integer>();
	private Vector<WaitingMessage> waitmess=new Vector<WaitingMessage>();
	
	public synchronized boolean isNextReceiveAck(int ack)
	{
		if (ack==next_receive_ack)
		{
			next_receive_ack++;
			if (next_receive_ack>65000) next_receive_ack=1;
			return true;
		}
		return false;
	}
	
	public synchronized int nextSendAck()
	{
		int nack=next_send_ack++;
		if(next_send_ack>65000) next_send_ack=1;
		unacks.add(nack);
		return nack;
	}
	/**
	 * get the Local Unacked mess on the unacknoledged message Vector
	 * @param cur_ack current ack if this message is not in the unacks vectors
	 * @return the oldest unacknowledged ack, or cur_ack if there is none
	 */
	public synchronized int getLunack(int cur_ack)
	{
		synchronized(unacks)
		{
			if (unacks.isEmpty()) return cur_ack;
			else return unacks.get(0);
		}
	}
	
	public synchronized void notifyAck(int ack)
	{
		for(int i=0;i<unacks.size();i++) if (unacks.get(i)==ack)
		{
			unacks.removeElementAt(i);
			return;
		}
	}
	
	public synchronized void needWaiting(SpotSender sender, int ack, SpotReceiver receiver, int proto, DataReader mess)
	{
		// A number counts as ahead when its forward distance on the 65000 cycle is under 30000.
		// For example, next 64999 and ack 2 give (2-64999+65000)%65000=3, so the message is held.
		// Repeated numbers are stored once.
		if (ack!=next_receive_ack&&(ack-next_receive_ack+65000)%65000<30000)
		{
			for(int i=0;i<waitmess.size();i++)
			{
				WaitingMessage cur=waitmess.get(i);
				if (ack==cur.ack) return;
			}
			waitmess.add(new WaitingMessage(sender,ack,receiver,proto,mess));
		}
	}
	
	/** lunack : plus ancien ack non acquitté de l'expéditeur ; ceux d'avant ne seront plus envoyés */
	public synchronized void skipTo(int lunack)
	{
		// The sender has stopped resending everything before lunack, so those numbers are passed
		// over. Each step releases any held message that is now next.
		while (lunack!=next_receive_ack&&(lunack-next_receive_ack+65000)%65000<30000)
		{
			next_receive_ack++;
			if (next_receive_ack>65000) next_receive_ack=1;
			checkWaiting();
		}
	}
	
	public synchronized void checkWaiting()
	{
		for(int i=0;i<waitmess.size();i++)
		{
			WaitingMessage cur=waitmess.get(i);
			if (isNextReceiveAck(cur.ack))
			{
				waitmess.removeElementAt(i);
				// Delivering a message advances next_receive_ack, so the scan starts again from
				// the front to find the one after it.
				i=-1;
				hub.performMessage(cur.sender,cur.receiver,cur.protocole,cur.mess);
			}
		}
	}

}
