package selrevio.hubudp.implementation;

import selrevio.hubudp.Spot;
import selrevio.util.databytes.DataReader;

/**
 * This interface is used by the class HubSystem to send text messages and queries to SpotImpl instances
 *
 */
public interface SpotSender
{
	/**
	 * Return the Spot represented by this sender
	 */
	public Spot getSpot();
	
	/**
	 * Return the spot identifier in the localspot instance (see the HubSystem instance) from a given remote spot instance
	 * @return identifier of the spot on the localspot instance
	 */
	public int getIdLocal();
	
	public void internalFixIdContext(String ch_context, String id_context);
	
	/**
	 * Send a message to this spot
	 * @param sender spot of the sender
	 * @param channel target channel
	 * @param content content of the message
	 * @param need_ack true if the message needs an ack
	 * @param auto_dispose true if the content is disposed after sending
	 * @return true if the message was sent
	 */
	public boolean isend(final SpotSender sender,int channel,final DataReader content,boolean need_ack, boolean auto_dispose);
	
	/**
	 * @return the SMD version of this spot
	 */
	public int smdVersion();
	/**
	 * Stores a new SMD for this spot
	 * @param vhi new SMD version number
	 * @param newDefSMD new SMD
	 */
	public void setSMD(int vhi, DataReader newDefSMD);
	
	/**
	 * this method is called to return with datas a getTag requests
	 * @param mess unserialized message containing the requested tag
	 */
	public void receiveTag(DataReader mess);
}
