package selrevio.hubudp.implementation;

import selrevio.hubudp.Spot;
import selrevio.util.databytes.DataReader;

/**
 * The interface used by the HubSystem to received messages or requests from the SpotImpl instance connected to the Hub
 * This interface defines different methods use to manage messages and requests received by these objects (From SpotImpl or HubSystem)
 */
public interface SpotReceiver
{
	/**Spot object received messages or request.
	 * @return the Spot object
	 */
	public Spot getSpot();
	/** Receives a getSMD request
	 * @param sender representation of the spot who request SMD
	 */
	public void queryGet(SpotSender sender);
	/** Receives the getTag query from a remote host
	 * @param spot representation of the spot who request the tag
	 * @param name tag name
	 */
	public void queryTag(SpotSender spot, String name);
	/**
	 * Receives a message from the HubSystem protocol (channel=-1 for an SMD request or if channel is negative, an internal message), and CHANNEL if the message is on a channel
	 * @param sender representation of the spot who send the message
	 * @param channel target channel in the case of a message on a channel or -1 in the case of a getSMD request
	 * @param mess content of the message, could be SMD in DataReader format or any other data send in CHANNEL message
	 * @param need_ack true if it is a message on channel a need ack or if is an SMD
	 * @return the result of the processing of the message
	 */
	public boolean ireceive(SpotSender sender,int channel,DataReader mess,boolean need_ack);

	/** 
	 * Receives an application message from the HubSystem protocol
	 * @param sender representation of the spot who send the message
	 * @param proto protocol code of the message
	 * @param mess raw data reader of the message
	 */
	public void receiveAppMessage(SpotSender sender,int proto,DataReader mess);
}
