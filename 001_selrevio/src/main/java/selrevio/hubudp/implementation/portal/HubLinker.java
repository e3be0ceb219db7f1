package selrevio.hubudp.implementation.portal;

import selrevio.hubudp.Spot;
import selrevio.hubudp.SpotObserver;
import selrevio.hubudp.implementation.ManagedSpotProxy;
import selrevio.hubudp.implementation.SpotSender;
import selrevio.util.databytes.DataReader;

/**
 * Interface must implement a Hub to linked classes. 
 * 
 */
public interface HubLinker 
{
	/**
	 * Return the name of hub. 
	 * 
	 * @return name of hub.
	 */
	public String getHubName();
	
	/**
	 * Notify a connection error between Hub specified and linked HubLink. 
	 * 
	 * @param linker The hub linked with local Hub.
	 * @param error An error message describing problem.
	 */
	public void connectionError(Linker linker, String error);
	
	/**
	 * Call to notify local Hub that connection between Hub and linked Hub be well established. 
	 * 
	 * @param linker The Linker linked with local Hub.
	 */
	public void linked(Linker linker);
	
	/**
	 * Call from a Linker linked to notify local hub that connection between them be closed. 
	 * 
	 * @param linker The linked hub linked with local hub.
	 * @param why_end A message decribing reason's end.
	 */
	public void unlinked(Linker linker, String why_end);
	
	/**
	 * Add a SpotProxy on the local Hub. 
	 * 
	 * @param linker The hub where SpotProxy come from.
	 * @param id The SpotProxy identifier.
	 */
	public void addSpotProxy(Linker linker, int id);
	
	/**
	 * Return a SpotProxy expected on local hub.
	 * 
	 * @param linker The linked hub, origin of the spot. 
	 * @param idLocalSpot The identifier of the spot. 
	 * @return The spot demanded.
	 */
	public ManagedSpotProxy getSpotProxy(Linker linker, int idLocalSpot);

	/**
	 * Remove a SpotProxy. 
	 * 
	 * @param linker The hub where SpotProxy come from.
	 * @param id The SpotProxy identifier.
	 */	
	public void removeSpotProxy(Linker linker, int id);
	
	/**
	 * Add a SpotObserver to the local hub. 
	 * 
	 * @param spotobs The SpotObserver to om add.
	 */
	public void addSpotObserver(SpotObserver spotobs);

	/**
	 * Remove a SpotObserver to this Hub. 
	 * 
	 * @param spotobs The SpotObserver to remove.
	 * @return true if the SpotObserver be succesfuly remove, false in the other case. 
	 */
	public boolean removeSpotObserver(SpotObserver spotobs);
	
	/**
	 * Return the raw version of SMD (Spot Meta Data) synchronize on spot.
	 * 
	 * @param spot the spot concerned. 
	 * @return the raw SMD.
	 */
	public DataReader getRawSMD(Spot spot);
	
	/**
	 * Return the internal version of SMD (Spot Meta Data) synchronize on spot.
	 * 
	 * @param spot the spot concerned. 
	 * @return the internal SMD version.
	 */
	public int getInternalVersionSMD(Spot spot);
	
	/**
	 * Internal method and send a sg message to portal for forwarding.
	 * Send a broadcast message to distant node.
	 * 
	 * @param spot_sender the source origin.
	 * @param channel the channel of source origin.
	 * @param content the content to send.
	 * @param option additional information.
	 */
	public void ibroadcast(SpotSender spot_sender, int channel, DataReader content, int option);

	/**
	 * Internal method and send a sg message to portal for forwarding.
	 * Send a broadcast message to distant node.
	 * The operation mode is to fill and send to distant node a byte message to broadcast.
	 * This strategy must be optimized in term resource and execution time.
	 * 
	 * @param spot_sender the source origin.
	 * @param channel the channel of source origin.
	 * @param content the content of byte to broadcast.
	 * @param option additional information.
	 */
	public void ibroadcastByte(SpotSender spot_sender, int channel, byte content, int option);

	/**
	 * Internal method and send a sg message to portal for forwarding.
	 * Send a broadcast message to distant node.
	 * The operation mode is to fill and send to distant node a byte buffer message to broadcast.
	 * This strategy must be optimized in term resource and execution time.
	 * 
	 * @param spot_sender the source origin.
	 * @param channel the channel of source origin.
	 * @param buff the to broadcast.
	 * @param offset the offset to read in buffer.
	 * @param size the size to broadcast. 
	 * @param option additional information.
	 */
	public void ibroadcastBuff(SpotSender spot_sender, int channel, byte[] buff, int offset, int size, int option);
	
	/**
	 * Internal method and send a sg message to portal for forwarding.
	 * Send a application message to distant node.
	 * 
	 * @param spot_sender the source origin.
	 * @param ip_target the destination ip.
	 * @param ctarget the destination ctarget.
	 * @param channel the channel of message.
	 * @param content the content to send.
	 * @param need_ack a boolean indicate if acknoledge is needed.
	 */
	public void internal_send(SpotSender spot_sender, String ip_target, int ctarget, int channel, DataReader content, boolean need_ack);

	/**
	 * Internal method and send a sg message to portal for forwarding.
	 * Send a application message to distant node.
	 * The operation mode is to fill and send to distant node a byte message.
	 * This strategy must be optimized in term resource and execution time.
	 * 
	 * @param spot_sender the source origin.
	 * @param ip_target the destination ip.
	 * @param ctarget the destination ctarget.
	 * @param channel the channel of message.
	 * @param b the byte to send.
	 * @param need_ack a boolean indicate if acknoledge is needed.
	 */
	public void internal_sendByte(SpotSender spot_sender, String ip_target, int ctarget, int channel, byte b, boolean need_ack);
	
	/**
	 * Internal method and send a sg message to portal for forwarding.
	 * Send a application message to distant node.
	 * The operation mode is to fill and send to distant node a byte buffer message.
	 * This strategy must be optimized in term resource and execution time.
	 * 
	 * @param spot_sender the source origin.
	 * @param ip_target the destination ip.
	 * @param ctarget the destination ctarget.
	 * @param channel the channel of message.
	 * @param buff the buffer to send.
	 * @param need_ack a boolean indicate if acknoledge is needed.
	 */
	public void internal_sendBuff(SpotSender spot_sender, String ip_target, int ctarget, int channel, byte[] buff, boolean need_ack);
}
