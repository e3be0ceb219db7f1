/*
 * Connects a hub to a remote portal over TCP and keeps that link alive. The constructor sets up
 * the fields and passes the object as a Runnable to ThreadStack.perform. run() loops forever:
 * join() opens the socket and does the handshake, then an inner loop reads one command byte at a
 * time and acts on it. That loop mirrors remote spots into otherSpots, delivers broadcasts and app
 * messages, and tracks the portal's state. Outgoing frames are written to the same socket from
 * other threads, so every writer holds sendlock. Any write failure calls close(), which makes the
 * reader fail and start a reconnect.
 */
package selrevio.hubudp.implementation.portal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import selrevio.hubudp.Hub;
import selrevio.hubudp.Spot;
import selrevio.hubudp.implementation.HubImpl;
import selrevio.hubudp.implementation.HubManager;
import selrevio.hubudp.implementation.LocalSpotImpl;
import selrevio.hubudp.implementation.MessageReceiverDescriptor;
import selrevio.hubudp.implementation.RunnerManager;
import selrevio.hubudp.implementation.SpotImpl;
import selrevio.hubudp.implementation.SpotReceiver;
import selrevio.hubudp.implementation.SpotSender;
import selrevio.util.base.Network;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.DataReader;
import selrevio.util.thread.ThreadStack;

public class Joiner extends HubImpl implements Runnable 
{
	public static final byte ERROR  = 0;
	public static final byte IN_RUN = 1;
	
	Socket           socket_client;
	DataInputStream  from_server;
	DataOutputStream to_server;
	/**
	 * Built as "ip:port" and used only in log messages and state details.
	 */
	String           portal_id;
	String           ip_portal;
	int              port_portal;
	/**
	 * Never null once constructed; the empty string means no key, which is what isPrivate() tests.
	 */
	String           join_key;
	/**
	 * Stays null until the portal sends LOCALSPOT_LINKED.
	 */
	String           hub_name;
	/**
	 * Keeps each outgoing frame whole: without it, two threads writing at once could interleave
	 * the fields of their frames on to_server.
	 */
	Lock             sendlock;
	/**
	 * Keyed by each SpotPortal's getIdTarget(); wrapped as synchronized because the read loop
	 * changes it while other threads look spots up.
	 */
	private Map<String,SpotPortal> otherSpots;
	/**
	 * Create a Joiner.
	 * 
	 * @param hm The HubManager.
	 * @param vip_portal The portal I.P.
	 * @param vport_portal The port to link portal.
	 * @param vkey The join key to connect to portal.
	 */
	public Joiner(HubManager hm, String vip_portal, int vport_portal, String vkey)
	{
		super(hm);
		this.ip_portal    = vip_portal;
		this.port_portal  = vport_portal;
		this.portal_id    = this.ip_portal+ ":"+ this.port_portal;
		this.join_key     = (vkey == null ? "" : vkey);
		this.hub_name     = null;
		
		// Starts the local spot with -1 for ctarget and port; the real values arrive in
		// LOCALSPOT_LINKED through changeCTargetAndPort.
		this.localSpotLinked(-1, -1);
		this.sendlock    = new ReentrantLock();
		this.otherSpots  = Collections.synchronizedMap(new HashMap<String, SpotPortal>());
		
		this.setState(TRY_JOIN_PORTAL, this.portal_id);
		
		// Comes last so every field is already set before run() can use them.
		ThreadStack.perform(this);
	}
	
	@Override
	protected LocalSpotImpl instanciateLocalSpot(int ctarget, int p)
	{
		// Gives this hub a LocalSpotPortal as its local spot instead of the base class's choice.
		return new LocalSpotPortal(this, ctarget, p);
	}
	
	@Override
	public void run()
	{
		// Never exits: when join() fails or the read loop breaks, control falls to the 10-second
		// sleep and tries again.
		for(;;)
		{
			if (this.join())
			{
				this.setState(INITIALIZING, this.portal_id);
				
				// Each pass reads one command byte and then that command's fields, in the exact
				// order the portal wrote them.
				for(;;)
				{
					byte cmd = 0;
					try
					{
						cmd = this.from_server.readByte();
	
						switch(cmd)
						{
							case ProtocolePortal.NOTIFY_UP:
							{
								String ip    = this.from_server.readUTF();
								int    port  = this.from_server.readInt();
								int    ctarget = this.from_server.readInt();
								
								SpotPortal spotp = new SpotPortal(this, ip, port, ctarget);
								
								// put() replaces any earlier entry with the same id target;
								// enter() is then called for the new spot.
								this.otherSpots.put(spotp.getIdTarget(), spotp);
								this.enter(spotp, 0);
							}
							break;

							case ProtocolePortal.NOTIFY_DOWN:
							{
								String idTarget = this.from_server.readUTF();
								
								// Ids that are not in the map are ignored, so exit() runs only for
								// spots announced earlier by NOTIFY_UP.
								SpotPortal spotp = this.otherSpots.remove(idTarget);
								
								if (spotp != null) this.exit(spotp, 0);
							}
							break;
							
							case ProtocolePortal.NOTIFY_IDCONTEXT:
							{
								String idTarget = this.from_server.readUTF();
								SpotPortal spotp = this.otherSpots.get(idTarget);
								
								if (spotp != null)
								{
									// Java evaluates arguments left to right, so the first string
									// read becomes the first argument.
									spotp.internalFixIdContext(this.from_server.readUTF(), this.from_server.readUTF());
								}
							}
							break;
							
							case ProtocolePortal.NOTIFY_UPDATE_SMD:
							{
								String idTarget = this.from_server.readUTF();
								SpotPortal spotp = this.otherSpots.get(idTarget);
								
								int version        = this.from_server.readInt();
								int length         = this.from_server.readInt();
								// The payload is read even when the spot is unknown, so the next
								// readByte starts at the next command.
								DataReader data = DataBytes.reader(from_server, length);
								if (spotp != null) spotp.setSMD(version, data);
							}
							break;
							
							case ProtocolePortal.DELIVER_BROADCAST:
							{
								String idTarget = this.from_server.readUTF();
								SpotPortal spotp = this.otherSpots.get(idTarget);
								
								int protocole = this.from_server.readInt();
								int length    = this.from_server.readInt();
								DataReader mess = DataBytes.reader(this.from_server, length);
								
								if (spotp != null)
								{
									// Receivers are looked up by protocol number; the payload is
									// consumed before this point whether or not anyone listens.
									Vector<MessageReceiverDescriptor> listpm = this.mreceivers.get(protocole);
									
									if (listpm != null && listpm.size() > 0)
									{
										// Locking the Vector keeps its size fixed while the loop
										// walks it. For example, two receivers on protocol 5 get
										// two RunnerManagers that share the same mess object.
										synchronized(listpm)
										{
											for(int i=0;i<listpm.size();i++)
											{
												new RunnerManager(listpm.get(i).receiver, spotp, protocole, mess);
											}
										}
									}

								}
								
							}
							break;
							
							case ProtocolePortal.QUERY_TAG:
							{
								String idTarget = this.from_server.readUTF();
								SpotPortal spotp = this.otherSpots.get(idTarget);
								
								
								int jid = this.from_server.readInt();
								String tag_name = this.from_server.readUTF();
								
								// The tag query reaches the local spot only when the asking spot
								// is known.
								if (spotp != null) localspot.queryTag(spotp, tag_name);
							}
							break;

							case ProtocolePortal.RECEIVE_APP_MESSAGE:
							{
								String idTarget = this.from_server.readUTF();
								SpotPortal spotp = this.otherSpots.get(idTarget);
								
								
								int jid        = this.from_server.readInt();
								int protocole  = this.from_server.readInt();
								int length     = this.from_server.readInt();
								DataReader mess = DataBytes.reader(this.from_server, length);
								
								if (spotp != null) this.localspot.receiveAppMessage(spotp, protocole, mess);
							}
							break;
							
							case ProtocolePortal.PORTAL_NO_ACTIVATED:
							{
								// The socket stays open and the loop keeps reading, so a later
								// PORTAL_ACTIVATED can move the state to PORTAL_ENABLED.
								this.downHub();
								this.setState(PORTAL_DISABLED, this.portal_id);
							}
							break;
							
							case ProtocolePortal.BAD_JOIN_KEY:
							{
								// Only the state changes here; the connection is not closed by
								// this case.
								this.setState(BAD_KEY, "Bad join key to connect on portal ["+ this.portal_id+"]");
							}
							break;
							
							case ProtocolePortal.LOCALSPOT_LINKED:
							{
								int ctarget = this.from_server.readInt();
								int port    = this.from_server.readInt();
								this.hub_name = this.from_server.readUTF();
								
								this.localspot.changeCTargetAndPort(ctarget, port);
							
								// Must come before notifyLocalSpotUpdateSMD, because that method
								// writes nothing unless ready is set.
								this.setReady();

								this.notifyLocalSpotUpdateSMD();

								// Send to portal if not empty
								if (this.localspot.nbIdContext() > 0)
								{
									this.sendlock.lock();
									try
									{
										this.to_server.writeByte(ProtocolePortal.ALL_ID_CONTEXT);
										if (!this.localspot.sendAllIdContext(this.to_server)) 
										{
											logWarning("Error read/write with portal ["+ this.portal_id+"] (sendAllIdContext)");
											this.close();
										}
									}
									catch(Exception e)
									{
										logWarning("Error read/write with portal ["+ this.portal_id+"] ("+ e.getMessage()+")");
										this.close();
									}
									finally
									{
										this.sendlock.unlock();
									}
								}
							}
							break;	
							
							case ProtocolePortal.PORTAL_ACTIVATED:
							{
								this.setState(PORTAL_ENABLED, this.portal_id);
							} 
							break;
						}
					}
					catch(Exception e)
					{
						// Any read or decode error ends the session: the socket is closed, spots
						// are brought down, and break returns to the outer loop to wait and
						// reconnect.
						this.logError("Read error with portal ["+ this.portal_id+"] ("+ e.getMessage()+")");
						this.close();
						this.downHub();
						this.setState(TRY_JOIN_PORTAL, this.portal_id);
						break;
					}
				}
			}
			
			try { Thread.sleep(10000L); } catch(Exception e) { e.printStackTrace(); }			
		}
	}

	private void downHub()
	{
		// The ready check makes the teardown run once, even when PORTAL_NO_ACTIVATED is followed
		// by a read error.
		if (this.ready)
		{
			this.ready = false;
			this.downAllNoLocalspot();
			this.localspot.goDown();
		}
	}
	
	private boolean join()
	{
		this.socket_client = null;

		// Open socket
		try
		{
			this.socket_client  = new Socket(this.ip_portal, this.port_portal);
		}
		catch(Exception e)
		{
			this.logWarning("Error on connect to portal ["+ this.portal_id+"] ("+ e.getMessage()+")");
			return false;
		}

		// Open stream.
		this.from_server = null;
		this.to_server   = null;

		try
		{
			this.from_server = new DataInputStream(this.socket_client.getInputStream());
			this.to_server   = new DataOutputStream(this.socket_client.getOutputStream());
		}
		catch(Exception e)
		{
			this.logWarning("Error when open stream with portal ["+ this.portal_id+"] ("+ e.getMessage()+")");
			this.close();
			return false;
		}

		try
		{
			// Negociate protocole
			
			this.to_server.writeByte(ProtocolePortal.CLIENT_PORTAL);
			int cmd = this.from_server.readByte();
			if (cmd != ProtocolePortal.SERVER_PORTAL)
			{
				this.logWarning("Bad protocole in negociation with portal ["+ this.portal_id+"]");
				this.close();
				return false;
			}

			this.to_server.writeByte(ProtocolePortal.JOIN);
									
			this.to_server.writeUTF(this.join_key);

			cmd = this.from_server.readByte();
			if (cmd == ProtocolePortal.OK) return true;
			
			this.logWarning("Bad response when connect to portal ["+ this.portal_id+"]");
			this.close();
			return false;			
		}
		catch(Exception e)
		{
			this.logWarning("Error read/write with portal ["+ this.portal_id+"] ("+ e.getMessage()+")");
			this.close();
			return false;
		}
	}
	
	private void close()
	{
		// Each close has its own try block, so a failure or a null stream does not skip the
		// others. Closing the socket makes the blocked readByte in run() throw, which starts the
		// reconnect path.
		try { this.to_server.close(); } catch(Exception e) { } 
		try { this.from_server.close(); } catch(Exception e) {}
		try { this.socket_client.close(); } catch(Exception e) {}
	}

	@Override
	public String getHubName()
	{
		return this.hub_name;
	}
	
	@Override
	public boolean isPrivate()
	{
		// True only for a non-empty join key.
		if (this.join_key != null && this.join_key.length() > 0) return true;
		return false;
	}
	
	@Override
	protected void performSpotMessage(SpotSender sender, SpotReceiver receiver, DataReader mess)
	{
		// Direct spot messages are not handled by a Joiner; calling this only logs a warning.
		this.logWarning("Error call performSpotMessage(...) applied on Joiner !");
		return;
	}
	
	@Override
	protected void localBroadcastAppMessage(SpotSender spot_sender, int protocole, DataReader mess, boolean serve_sender)
	{
		// When serve_sender is false and the sender is the local spot, the message is disposed and
		// not delivered; in every other case it is delivered locally.
		if (!serve_sender && spot_sender.getSpot().isLocalSpot()) mess.dispose();
		else this.receiveLocalAppMessage(spot_sender, protocole, mess);
	}
		
	@Override
	protected void notifyLocalSpotSetIdContext(String ch_context, String idc)
	{
		// Before the hub is ready nothing is sent here; LOCALSPOT_LINKED sends all id contexts at
		// once instead.
		if (this.ready)
		{
			this.sendlock.lock();
			try
			{
				this.to_server.writeByte(ProtocolePortal.SET_ID_CONTEXT);
					
				this.to_server.writeUTF(ch_context);
				this.to_server.writeUTF(idc);
			}
			catch(Exception e)
			{
				logWarning("Error read/write with portal ["+ this.portal_id+"] ("+ e.getMessage()+")");
				this.close();
			}
			finally
			{
				this.sendlock.unlock();
			}
		}
	}

	@Override
	protected void notifyLocalSpotUpdateSMD()
	{
		if (this.ready)
		{
			this.sendlock.lock();
			try
			{
				// Frame layout: command byte, SMD version, length, then that many bytes. A null
				// SMD is sent as length 0 with no payload.
				this.to_server.writeByte(ProtocolePortal.UPDATE_SMD);
				
				this.to_server.writeInt(this.localspot.smdVersion());
				
				DataReader dsmd = this.localspot.getRawSMD();
				int length = (dsmd != null ? dsmd.avaible() : 0);

				this.to_server.writeInt(length);
				if (length > 0) 
					dsmd.writeToStream(this.to_server, length);
			}
			catch(Exception e)
			{
				logWarning("Error read/write with portal ["+ this.portal_id+"] ("+ e.getMessage()+")");
				this.close();
			}
			finally
			{
				this.sendlock.unlock();
			}
		}
	}
	
	@Override
	public boolean broadcastByte(int channel, byte content, int option)
	{
		if (this.ready && channel >= 0)
		{
			this.sendlock.lock();
			try
			{
				// Uses the same BROADCAST_BUFF layout as broadcastBuff, with a size of 1.
				this.to_server.writeByte(ProtocolePortal.BROADCAST_BUFF);
				this.to_server.writeInt(option);
				this.to_server.writeInt(channel);
				
				this.to_server.writeInt(1);
				this.to_server.writeByte(content);
			}
			catch(Exception e)
			{
				logWarning("Error read/write with portal ["+ this.portal_id+"] ("+ e.getMessage()+")");
				this.close();
			}
			finally
			{
				this.sendlock.unlock();
			}
			
			// Returns true once the frame was attempted; a write error only logs a warning and
			// closes the connection.
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean broadcastBuff(int channel, byte[] buff, int offset, int size, int option)
	{
		// Frame: BROADCAST_BUFF, option, channel, size, then size bytes taken from buff starting
		// at offset.
		if (this.ready && channel >= 0)
		{
			this.sendlock.lock();
			try
			{
				this.to_server.writeByte(ProtocolePortal.BROADCAST_BUFF);
				this.to_server.writeInt(option);
				this.to_server.writeInt(channel);
				
				this.to_server.writeInt(size);
				this.to_server.write(buff, offset, size);
			}
			catch(Exception e)
			{
				logWarning("Error read/write with portal ["+ this.portal_id+"] ("+ e.getMessage()+")");
				this.close();
			}
			finally
			{
				this.sendlock.unlock();
			}
			
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean broadcast(int channel, DataReader content, int option)
	{
		if (this.ready && channel >= 0)
		{
			this.ibroadcast(channel, content, option);
			return true;
		}
		
		return false;
	}

	/**
	 * Has no ready or channel check of its own; broadcast() does those checks before calling it.
	 */
	public void ibroadcast(int channel, DataReader content, int option)
	{
		this.sendlock.lock();
		try
		{
			this.to_server.writeByte(ProtocolePortal.BROADCAST);
			this.to_server.writeInt(option);
			this.to_server.writeInt(channel);
			
			int length = (content != null ? content.avaible() : 0); 
			
			this.to_server.writeInt(length);
			if (length > 0) content.writeToStream(this.to_server, length);
		}
		catch(Exception e)
		{
			logWarning("Error read/write with portal ["+ this.portal_id+"] ("+ e.getMessage()+")");
			this.close();
		}
		finally
		{
			this.sendlock.unlock();
		}
		
		// Runs after the lock is released: the AUTO_DISPOSE bit in option disposes the content,
		// otherwise reset() is called on it.
		if (content != null)
		{
			if ((option & AUTO_DISPOSE) != 0) content.dispose();
			else content.reset();
		}
	}
	
	/**
	 * Frame: SEND_BUFF, target IP, target local id, ack flag written as byte 1 or 0, channel,
	 * length 1, then the byte.
	 */
	public void sendTo(SpotImpl spot_target, boolean need_ack, int channel, byte content)
	{
		this.sendlock.lock();
		try
		{
			this.to_server.writeByte(ProtocolePortal.SEND_BUFF);
			
			this.to_server.writeUTF(spot_target.getIp());
			this.to_server.writeInt(spot_target.getIdLocal());
			this.to_server.writeByte(need_ack ? 1 : 0);
			this.to_server.writeInt(channel);
			this.to_server.writeInt(1);
			this.to_server.writeByte(content);
		}
		catch(Exception e)
		{
			logWarning("Error read/write with portal ["+ this.portal_id+"] ("+ e.getMessage()+")");
			this.close();
		}
		finally
		{
			this.sendlock.unlock();
		}
	}
	
	public void sendTo(SpotImpl spot_target, boolean need_ack, int channel, DataReader content)
	{
		this.sendlock.lock();
		try
		{
			// Same header as the byte and buffer overloads, but with the SEND command and a
			// DataReader payload; null content is sent as length 0.
			this.to_server.writeByte(ProtocolePortal.SEND);
			
			this.to_server.writeUTF(spot_target.getIp());
			this.to_server.writeInt(spot_target.getIdLocal());
			this.to_server.writeByte(need_ack ? 1 : 0);
			this.to_server.writeInt(channel);
			
			int length = (content == null ? 0 : content.avaible()); 
			
			this.to_server.writeInt(length);
			if (length > 0) content.writeToStream(this.to_server, length);
		}
		catch(Exception e)
		{
			logWarning("Error read/write with portal ["+ this.portal_id+"] ("+ e.getMessage()+")");
			this.close();
		}
		finally
		{
			this.sendlock.unlock();
		}
	}

	public void sendTo(SpotImpl spot_target, boolean need_ack, int channel, byte[] buff, int offset, int size)
	{
		this.sendlock.lock();
		try
		{
			this.to_server.writeByte(ProtocolePortal.SEND_BUFF);
			
			this.to_server.writeUTF(spot_target.getIp());
			this.to_server.writeInt(spot_target.getIdLocal());
			this.to_server.writeByte(need_ack ? 1 : 0);
			this.to_server.writeInt(channel);
			this.to_server.writeInt(size);
			// Writes size bytes of buff starting at offset, after the size field.
			this.to_server.write(buff, offset, size);
		}
		catch(Exception e)
		{
			logWarning("Error read/write with portal ["+ this.portal_id+"] ("+ e.getMessage()+")");
			this.close();
		}
		finally
		{
			this.sendlock.unlock();
		}
	}

	@Override
	public Spot getSpotByIdTarget(String idTarget)
	{
		Spot spot = this.otherSpots.get(idTarget);
		if (spot == null)
		{
			// Get IP (if have, find this local IP) to verify if the spot is locaL
			int ddotp = idTarget.indexOf("#");
			if (ddotp > 0)
			{
				String ip = idTarget.substring(0, ddotp);
				if (Network.isLocalAddress(ip))
				{
					try
					{
						int ct = Integer.parseInt(idTarget.substring(ddotp+1));
						if (this.localspot.getIdLocal() == ct) spot = this.localspot;
					}
					catch(Exception e) {}
				}
			}
		}
		return spot;
	}
	
	@Override
	public Spot getSpotByIdLocal(int local_id)
	{
		Spot spot = null;
		
		if (this.localspot.getIdLocal() == local_id) spot = this.localspot;
		
		if (spot == null) spot = this.otherSpots.get("127.0.0.1#"+ local_id);
		
		return spot;
	}
	
	public boolean localPortal(int vport_portal)
	{
		// A Joiner refuses to open a local portal.
		return false;
	}
	
	@Override
	public boolean linkPortal(String vip_portal, int vport_portal, String lkey)
	{
		// A Joiner refuses to link to another portal.
		return false;
	}
	
	public boolean fusion(Hub hub_b)
	{
		// A Joiner refuses to merge with another hub.
		return false;
	}
}
