package selrevio.hubudp.implementation.portal;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Vector;

import selrevio.hubudp.Hub;
import selrevio.hubudp.implementation.HubManager;
import selrevio.util.databytes.DataReader;
import selrevio.util.thread.ThreadStack;

/**
 * Accepts TCP connections on one port. At most one client acts as the linker and any number act as
 * joiners. Spot events from the linker are relayed to joiners, and joiner requests are forwarded
 * to the linker.
 */
public class Portal implements Runnable
{
	/**
	 * The portal is actually not ready to work
	 */	
	public final static byte ERROR = 0;
	
	/**
	 * The portal is in actual running
	 */
	public final static byte IN_RUN = 1;
	
	/**
	 * The port used to launch this portal
	 */
	int port;
	
	/***
	 * The key must verify by contect to link to this portal
	 */
	String link_key;
	
	/**
	 * This key must has joiners to connect to the linker
	 */
	String join_key;
	
	/**
	 * Status of the portal
	 */
	byte status;
	
	/**
	 * The server socket opened to this port
	 */
	ServerSocket socket_server;
	
	/**
	 * The hub manager runner
	 */
	HubManager hubManager;
	
	/**
	 * The linker connected, null currently
	 */
	ProcessClient linker;
	
	/**
	 * List of all joiners
	 */
	Vector<ProcessClient> joiners;
	
	/**
	 * List of all actual spot
	 */
	Vector<SpotDescriptor> spots;
	
	/**
	 * Indexator on joiner id
	 */
	static int next_jid=1;
	
	/**
	 * The current hubname (my name if not linked null)
	 */
	String hubname;
	
	/***
	 * Default builder
	 * @param hm the kernel manager
	 * @param vport the port here
	 * @param vlink_key the link key
	 */
	public Portal( HubManager hm , int vport , String vlink_key )
	{
		port = vport;
		link_key = vlink_key==null?"":vlink_key;
		join_key = null;
		linker = null;
		joiners = new Vector<ProcessClient>();
		spots = new Vector<SpotDescriptor>();
		hubManager = hm;
		hubname=null;
		socket_server = null;
		try
			{ socket_server = new ServerSocket( port ); }
		catch( Exception e )
		{
			hubManager.fireKernelLog( Hub.LOG_ERROR , "Enable to open port ["+port+"] to launch portal ("+e.getMessage()+")" );
			status = ERROR;
			return;
		}
		status = IN_RUN;
		ThreadStack.perform( this );
	}
	
	/**
	 * Test if the portal is in run status (it can accept new joiner)
	 * @return true if status is at IN_RUN
	 */
	public boolean inRun()
	{ return ( status == IN_RUN ); }
	
	/**
	 * Allocate and get a new joiner id
	 * @return the new id (> 0)
	 */
	protected synchronized int newJid()
	{
		// Zero is never handed out, and ids already held by a joiner are skipped. Example: with
		// next_jid at 5 and joiners 5 and 6 present, this returns 7 and leaves next_jid at 8.
		if( next_jid == 0 )next_jid=1;
		while( getJoiner( next_jid ) != null )
		{
			next_jid++;
			if( next_jid == 0 )next_jid=1;
		}
		return next_jid++;
	}
	
	/**
	 * Get a joiner by its id
	 * @param jid the joiner id
	 * @return the joiner find or null
	 */
	protected ProcessClient getJoiner( int jid )
	{
		ProcessClient pc;
		synchronized (joiners)
		{
			for( Iterator it = joiners.iterator() ; it.hasNext() ; )
			{
				pc = (ProcessClient)it.next();
				if( pc.jid == jid )return pc;
			}
		}
		return null;
	}
	
	@Override
	public void run()
	{
		ProcessClient pclient;
		Socket socket_client;
		socket_client = null;
		for( ; ; )
		{
			try
				{ socket_client = socket_server.accept(); }
			catch( Exception e )
			{
				hubManager.fireKernelLog( Hub.LOG_ERROR , "Error on accept connexion on portal port ["+port+"] ("+e.getMessage()+")" );
				if( socket_server.isClosed() )return;
				try { Thread.sleep( 1000 ); } catch( InterruptedException ie ) {}
				continue;
			}
			pclient = new ProcessClient( this , socket_client );
			ThreadStack.perform( pclient );
		}
	}
	
	/**
	 * Add a new joiner to the portal
	 * @param joiner the joiner to add
	 * @return true if the joiner is actually marked as an ae joiner, false if it must be closed or if it has enable to answer
	 */
	protected boolean addJoiner( ProcessClient joiner )
	{
		synchronized (joiners)
		{
			// Copied to a local so a concurrent unlink clearing the field cannot turn the null
			// check into a stale read.
			ProcessClient linker = this.linker;
			if( linker != null )
			{
				try
				{
					// The joiner hears the portal state before it is listed; if that write fails
					// it is never added and false is returned.
					joiner.to_client.writeByte(ProtocolePortal.PORTAL_ACTIVATED);
				}
				catch( Exception e )
				{ return false; }
				// Listed before the linker is told, so a failed linker write closes the linker but
				// still keeps the joiner and returns true.
				joiners.add( joiner );
				linker.sendlock.lock();
				try
				{
					linker.to_client.writeByte(ProtocolePortal.ADD_JOINER);
					linker.to_client.writeInt(joiner.jid);
				}
				catch( Exception e )
				{ linker.close(); }
				finally
				{ linker.sendlock.unlock(); }
			}
			else
			{
				try
				{
					joiner.to_client.writeByte(ProtocolePortal.PORTAL_NO_ACTIVATED);
				}
				catch( Exception e )
				{ return false; }
				joiners.add( joiner );
			}
			return true;
		}
	}
	/**
	 * Remove a joiner from the portal
	 * @param joiner the joiner to remove
	 */
	protected void removeJoiner( ProcessClient joiner )
	{
		synchronized (joiners)
		{
			ProcessClient linker = this.linker;
			// Closed even when absent from the list; the linker hears REMOVE_JOINER only if this
			// call actually removed it, so repeated removals send nothing twice.
			joiner.close();
			if( joiners.remove( joiner ) && linker!=null )
			{
				linker.sendlock.lock();
				try
				{
					linker.to_client.writeByte(ProtocolePortal.REMOVE_JOINER);
					linker.to_client.writeInt(joiner.jid);
				}
				catch( Exception e )
				{ linker.close(); }
				finally
				{ linker.sendlock.unlock(); }
			}
		}
	}
	
	/***
	 * Attach a enable candidates linker to this portal
	 * @param pc the linker
	 * @param kp the key of the linker, must be the same to the hub link_key
	 * @param jk the join key the joiners must have
	 * @param hn the name of the hub
	 * @return true id the key is ok and linkers has not already a linker, else false
	 */
	protected synchronized boolean link( ProcessClient pc , String kp , String jk , String hn )
	{
		// Synchronized on the portal, so link and unlink never interleave and only one linker can
		// be set.
		if( linker == null )
		{
			if( !kp.equals(link_key) )
			{
				try
				{
					pc.to_client.writeByte(ProtocolePortal.BAD_LINK_KEY);
				}
				catch( Exception e )
				{}
				return false;
			}
			try
			{
				// OK is written before the field is set; if it cannot be written, the portal stays
				// unlinked.
				pc.to_client.writeByte(ProtocolePortal.OK);
			}
			catch( Exception e )
			{ return false; }
			linker = pc;
			join_key = jk;
			hubname = hn;
			ThreadStack.perform( new Runnable(){
				@Override
				public void run()
				{ pc.listenLinker(); }
			} );
			// Joiners that arrived earlier are checked against the new join key. Matching ones are
			// activated and announced to the linker, and the others get BAD_JOIN_KEY.
			synchronized (joiners)
			{
				ProcessClient joiner;
				boolean key_ok;
				for( int i=0 ; i < joiners.size() ; i++ )
				{
					joiner = joiners.get(i);
					joiner.sendlock.lock();
					try
					{
						key_ok = joiner.join_key.equals(join_key);
						if( key_ok )
						{
							joiner.actif_join = true;
							joiner.to_client.writeByte(ProtocolePortal.PORTAL_ACTIVATED);
						}
						else
						{
							joiner.actif_join = false;
							joiner.to_client.writeByte(ProtocolePortal.BAD_JOIN_KEY);
						}
					}
					catch( Exception e )
					{
						// Removed in place with the index stepped back so the next joiner is not
						// skipped. The linker never heard of it, so no REMOVE_JOINER is sent.
						joiners.removeElementAt(i);
						i--;
						joiner.close();
						continue;
					}
					finally
					{ joiner.sendlock.unlock(); }
					// The linker lock is taken only after the joiner's sendlock is released, so
					// the two are not held together here.
					if( key_ok )
					{
						linker.sendlock.lock();
						try
						{
							linker.to_client.writeByte(ProtocolePortal.ADD_JOINER);
							linker.to_client.writeInt(joiner.jid);
						}
						catch( Exception e )
						{ return false; }
						finally
						{ linker.sendlock.unlock(); }
					}
				}
				return true;
			}
		}
		else
		{
			try
			{
				pc.to_client.writeByte(ProtocolePortal.ALLREADY_LINKED);
			}
			catch( Exception e )
			{}
			return false;
		}
	}
	
	/**
	 * Notifie a joiner will new connected spot. 
	 * @param joiner the joiner to linker to notifie
	 */
	protected void notifyAllSpot( ProcessClient joiner )
	{
		synchronized (spots)
		{
			joiner.sendlock.lock();
			try
			{
				SpotDescriptor spotd;
				int length;
				String[] btcs;
				for( Iterator it = spots.iterator() ; it.hasNext() ; )
				{
					spotd = (SpotDescriptor)it.next();
					// A joiner is not told about its own spot.
					if( spotd == joiner.linked )continue;
					joiner.to_client.writeByte(ProtocolePortal.NOTIFY_UP);
					joiner.to_client.writeUTF(spotd.ip);
					joiner.to_client.writeInt(spotd.port);
					joiner.to_client.writeInt(spotd.ctarget);
					if( spotd.smd != null )
					{
						joiner.to_client.writeByte(ProtocolePortal.NOTIFY_UPDATE_SMD);
						joiner.to_client.writeUTF(spotd.id_target);
						joiner.to_client.writeInt(spotd.version_smd);
						// The length is read before streaming, and reset rewinds the shared reader
						// so the next joiner gets the full content again.
						length = spotd.smd.avaible();
						joiner.to_client.writeInt(length);
						spotd.smd.writeToStream( joiner.to_client , length );
						spotd.smd.reset();
					}
					synchronized (spotd.idContexts)
					{
						// Each entry is a pair of channel and context id.
						for( int i=0 ; i < spotd.idContexts.size() ; i++ )
						{
							btcs = spotd.idContexts.get(i);
							joiner.to_client.writeByte(ProtocolePortal.NOTIFY_IDCONTEXT);
							joiner.to_client.writeUTF(spotd.id_target);
							joiner.to_client.writeUTF(btcs[0]);
							joiner.to_client.writeUTF(btcs[1]);
						}
					}
				}
			}
			catch( Exception e )
			{ removeJoiner(joiner); }
			finally
			{ joiner.sendlock.unlock(); }
		}
	}

	/**
	 * Diffuse the information of an actual spot connection to all joiners linked
	 * @param ip the spot ip
	 * @param port the spot port
	 * @param ctarget the spot target
	 * @param jid the spot id (linked joiner id)
	 */
	protected void newSpotUp( String ip , int port , int ctarget , int jid )
	{
		// Registered before joiners are walked, so the notifyAllSpot call below already includes
		// this spot in every list except its owner's.
		SpotDescriptor spot_descriptor = new SpotDescriptor( ip , port , ctarget );
		synchronized (spots)
		{ spots.add( spot_descriptor ); }
		synchronized (joiners)
		{
			ProcessClient joiner;
			for( int i=0 ; i < joiners.size() ; i++ )
			{
				joiner = joiners.get(i);
				joiner.sendlock.lock();
				try
				{
					// The owning joiner gets LOCALSPOT_LINKED followed by every other known spot.
					// Other joiners get NOTIFY_UP only if they already have a spot.
					if( joiner.jid == jid )
					{
						joiner.linked = spot_descriptor;
						joiner.to_client.writeByte(ProtocolePortal.LOCALSPOT_LINKED);
						joiner.to_client.writeInt(ctarget);
						joiner.to_client.writeInt(port);
						joiner.to_client.writeUTF(hubname);
						notifyAllSpot(joiner);
						if( !joiners.contains( joiner ) )i--; // removed by notifyAllSpot on error
					}
					else if( joiner.linked != null )
					{
						joiner.to_client.writeByte(ProtocolePortal.NOTIFY_UP);
						joiner.to_client.writeUTF(ip);
						joiner.to_client.writeInt(port);
						joiner.to_client.writeInt(ctarget);
					}
				}
				catch( Exception e )
				{
					// removeJoiner takes the joiners monitor again; Java monitors are reentrant,
					// so this does not block. The index is stepped back because the element was
					// removed.
					removeJoiner( joiner );
					i--;
				}
				finally
				{ joiner.sendlock.unlock(); }
			}
		}
	}

	/**
	 * With quickness transmit the idcontext of a given target to all linked joiners
	 * @param idtarget the target
	 * @param ch_context the channel
	 * @param id_context the idcontext
	 */
	protected void spotIdContext( String idtarget , String ch_context , String id_context )
	{
		SpotDescriptor spotd;
		synchronized (spots)
		{
			spotd = null;
			for( int i=0 ; i < spots.size() ; i++ )
			{
				spotd = spots.get(i);
				if( spotd.isIt(idtarget) )
				{
					spotd.setIdContext( ch_context , id_context );
					break;
				}
				spotd = null;
			}
			// An unknown target is ignored and nobody is notified.
			if( spotd == null )return;
		}
		synchronized (joiners)
		{
			ProcessClient joiner;
			for( int i=0 ; i < joiners.size() ; i++ )
			{
				joiner = joiners.get(i);
				// Skips joiners with no spot and the joiner that owns the spot.
				if( joiner.linked == null || joiner.linked == spotd )continue;
				joiner.sendlock.lock();
				try
				{
					joiner.to_client.writeByte(ProtocolePortal.NOTIFY_IDCONTEXT);
					joiner.to_client.writeUTF(idtarget);
					joiner.to_client.writeUTF(ch_context);
					joiner.to_client.writeUTF(id_context);
				}
				catch( Exception e )
				{
					removeJoiner(joiner);
					i--;
				}
				finally
				{ joiner.sendlock.unlock(); }
			}
		}
	}
	
	/**
	 * Update the current smd on a given target to rest spots
	 * @param idtarget the target
	 * @param version the smd version
	 * @param smd the smd
	 */
	protected void spotSMD( String idtarget , int version , DataReader smd )
	{
		SpotDescriptor spotd;
		synchronized (spots)
		{
			spotd = null;
			for( int i=0 ; i < spots.size() ; i++ )
			{
				spotd = spots.get(i);
				if( spotd.isIt(idtarget) )
				{
					// The portal owns the stored reader, so the one it replaces is disposed here.
					if( spotd.smd != null )spotd.smd.dispose();
					spotd.smd = smd;
					spotd.version_smd = version;
					break;
				}
				spotd = null;
			}
			if( spotd == null )return;
		}
		int length;
		// Taken once; each write is followed by reset so every joiner receives the same length
		// bytes.
		length = smd.avaible();
		synchronized (joiners)
		{
			ProcessClient joiner;
			for( int i=0 ; i < joiners.size() ; i++ )
			{
				joiner = joiners.get(i);
				if( joiner.linked == null || joiner.linked == spotd )continue;
				joiner.sendlock.lock();
				try
				{
					joiner.to_client.writeByte(ProtocolePortal.NOTIFY_UPDATE_SMD);
					joiner.to_client.writeUTF(idtarget);
					joiner.to_client.writeInt(version);
					joiner.to_client.writeInt(length);
					smd.writeToStream( joiner.to_client , length );
					smd.reset();
				}
				catch( Exception e )
				{
					removeJoiner( joiner );
					i--;
				}
				finally
				{ joiner.sendlock.unlock(); }
			}
		}
	}
	
	/**
	 * Notifie all joiners a give new has go down
	 * @param idTarget id of the spot gone
	 */
	protected void spotDown( String idTarget )
	{
		SpotDescriptor spotd;
		synchronized (spots)
		{
			spotd = null;
			for( int i=0 ; i < spots.size() ; i++ )
			{
				spotd = spots.get(i);
				if( spotd.isIt(idTarget) )
				{
					spots.removeElementAt(i);
					break;
				}
				spotd = null;
			}
			if( spotd == null )return;
		}
		synchronized (joiners)
		{
			ProcessClient joiner;
			for( int i=0 ; i < joiners.size() ; i++ )
			{
				joiner = joiners.get(i);
				// Every joiner with a spot is told, including the owner of the removed spot.
				if( joiner.linked == null )continue;
				joiner.sendlock.lock();
				try
				{
					joiner.to_client.writeByte(ProtocolePortal.NOTIFY_DOWN);
					joiner.to_client.writeUTF(idTarget);
				}
				catch( Exception e )
				{
					removeJoiner( joiner );
					i--;
				}
				finally
				{ joiner.sendlock.unlock(); }
			}
		}
	}
	
	/**
	 * Transmit a broadcast message to rests spots
	 * @param idtarget the current target id that call the broadcast
	 * @param protocole of message consideration
	 * @param mess user message
	 * @param serve_sender if true the sender (actual target) is serve
	 */
	protected void deliver_broadcast( String idtarget , int protocole , DataReader mess , boolean serve_sender )
	{
		synchronized (joiners)
		{
			ProcessClient joiner;
			int length = mess.avaible();
			for( int i=0 ; i < joiners.size() ; i++ )
			{
				joiner = joiners.get(i);
				// With serve_sender false, joiners whose spot matches the sender are skipped.
				if( joiner.linked == null || ( !serve_sender && joiner.linked.isIt(idtarget) ) )continue;
				joiner.sendlock.lock();
				try
				{
					joiner.to_client.writeByte(ProtocolePortal.DELIVER_BROADCAST);
					joiner.to_client.writeUTF(idtarget);
					joiner.to_client.writeInt(protocole);
					joiner.to_client.writeInt(length);
					mess.writeToStream( joiner.to_client , length );
					mess.reset();
				}
				catch( Exception e )
				{
					removeJoiner( joiner );
					i--;
				}
				finally
				{ joiner.sendlock.unlock(); }
			}
			// The message is disposed after the loop, so the caller must not use it afterwards.
			mess.dispose();
		}
	}
	
	/**
	 * Query target to get an tag
	 * @param idtarget id of target who want do that
	 * @param jid the joiner target
	 * @param tag_name name of the tag
	 */
	protected void queryTag( String idtarget , int jid , String tag_name )
	{
		ProcessClient cur;
		synchronized (joiners)
		{
			for( Iterator it = joiners.iterator() ; it.hasNext() ; )
			{
				cur = (ProcessClient)it.next();
				// Only the first joiner with this id is served.
				if( cur.jid != jid )continue;
				cur.sendlock.lock();
				try
				{
					cur.to_client.writeByte(ProtocolePortal.QUERY_TAG);
					cur.to_client.writeUTF(idtarget);
					cur.to_client.writeInt(jid);
					cur.to_client.writeUTF(tag_name);
				}
				catch( Exception e )
				{ removeJoiner(cur); }
				finally
				{ cur.sendlock.unlock(); }
				// Returning right after any removal keeps the iterator from being advanced over a
				// modified list.
				return;
			}
		}
	}

	/**
	 * Delivre a app message to the right joiner
	 * @param idtarget id of target who want do that
	 * @param jid the joiner id target
	 * @param protocole protocole
	 * @param mess the message
	 */
	protected void receiveAppMessage( String idtarget , int jid , int protocole , DataReader mess )
	{
		ProcessClient cur;
		synchronized (joiners)
		{
			for( Iterator it = joiners.iterator() ; it.hasNext() ; )
			{
				cur = (ProcessClient)it.next();
				if( cur.jid != jid )continue;
				cur.sendlock.lock();
				try
				{
					cur.to_client.writeByte(ProtocolePortal.RECEIVE_APP_MESSAGE);
					cur.to_client.writeUTF(idtarget);
					cur.to_client.writeInt(jid);
					cur.to_client.writeInt(protocole);
					// A null message is sent as length 0 with no payload.
					int length = (mess != null)?mess.avaible():0;
					cur.to_client.writeInt(length);
					if( length > 0 )mess.writeToStream( cur.to_client , length );
					if( mess != null )mess.dispose();
				}
				catch( Exception e )
				{ removeJoiner(cur); }
				finally
				{ cur.sendlock.unlock(); }
				return;
			}
		}
	}

	/**
	 * Broadcast a byte to all joiners from the current linked spots of this joiner
	 * @param jid the joiner authorized to broadcast
	 * @param protocole the protocole to use
	 * @param content the message here
	 * @param option the broadcast option
	 */
	protected void broadcast_byte( int jid , int protocole , int content , int option )
	{
		// The methods below share one pattern. They copy the linker to a local, write one frame
		// under its sendlock, and close the linker on a write failure. Without a linker they do
		// nothing.
		ProcessClient linker = this.linker;
		if( linker != null )
		{
			linker.sendlock.lock();
			try
			{
				linker.to_client.writeByte(ProtocolePortal.SEND_BROADCAST_BUFF);
				linker.to_client.writeInt(jid);
				linker.to_client.writeInt(option);
				linker.to_client.writeInt(protocole);
				// The same frame as broadcast_buff with a one-byte payload; writeByte keeps only
				// the low 8 bits of content.
				linker.to_client.writeInt(1);
				linker.to_client.writeByte(content);
			}
			catch( Exception e )
			{ linker.close(); }
			finally
			{ linker.sendlock.unlock(); }
		}
	}
	
	/**
	 * Broadcast a buff to all joiners from the current linked spots of this joiner
	 * @param jid the joiner authorized to broadcast
	 * @param protocole the protocole to use
	 * @param content the message here
	 * @param option the broadcast option
	 */
	protected void broadcast_buff( int jid , int protocole , byte[] content , int option )
	{
		ProcessClient linker = this.linker;
		if( linker != null )
		{
			linker.sendlock.lock();
			try
			{
				linker.to_client.writeByte(ProtocolePortal.SEND_BROADCAST_BUFF);
				linker.to_client.writeInt(jid);
				linker.to_client.writeInt(option);
				linker.to_client.writeInt(protocole);
				linker.to_client.writeInt(content.length);
				linker.to_client.write(content);
			}
			catch( Exception e )
			{ linker.close(); }
			finally
			{ linker.sendlock.unlock(); }
		}
	}
	
	/**
	 * Broadcast a message to all joiners from the current linked spots of this joiner
	 * @param jid the joiner authorized to broadcast
	 * @param protocole the protocole to use
	 * @param content the message here
	 * @param option the broadcast option
	 */
	protected void broadcast( int jid , int protocole , DataReader content , int option )
	{
		ProcessClient linker = this.linker;
		if( linker != null )
		{
			linker.sendlock.lock();
			try
			{
				linker.to_client.writeByte(ProtocolePortal.SEND_BROADCAST);
				linker.to_client.writeInt(jid);
				linker.to_client.writeInt(option);
				linker.to_client.writeInt(protocole);
				// A null message is sent as length 0 with no payload.
				int length = content!=null?content.avaible():0;
				linker.to_client.writeInt(length);
				if( length > 0 )content.writeToStream( linker.to_client , length );
			}
			catch( Exception e )
			{ linker.close(); }
			finally
			{ linker.sendlock.unlock(); }
		}
	}
	
	/**
	 * Update the smd to this joiner spot
	 * @param jid the joiner id authorized to do that
	 * @param version the version
	 * @param length the size of smd
	 * @param raw_smd the smd content
	 */
	protected void updateSMD( int jid , int version , int length , DataReader raw_smd )
	{
		ProcessClient linker = this.linker;
		if( linker != null )
		{
			linker.sendlock.lock();
			try
			{
				linker.to_client.writeByte(ProtocolePortal.SEND_UPDATE_SMD);
				linker.to_client.writeInt(jid);
				linker.to_client.writeInt(version);
				linker.to_client.writeInt(length);
				// The length comes from the caller; when it is 0 or less only the header is
				// written.
				if( length > 0 )raw_smd.writeToStream( linker.to_client , length );
			}
			catch( Exception e )
			{ linker.close(); }
			finally
			{ linker.sendlock.unlock(); }
		}
	}
	
	/**
	 * Change the context id on the current spot
	 * @param jid linked joiner id authorized
	 * @param ch_context name of the channel
	 * @param id_contex the value
	 */
	protected void setIdContext( int jid , String ch_context , String id_contex )
	{
		ProcessClient linker = this.linker;
		if( linker != null )
		{
			linker.sendlock.lock();
			try
			{
				linker.to_client.writeByte(ProtocolePortal.SEND_ID_CONTEXT);
				linker.to_client.writeInt(jid);
				linker.to_client.writeUTF(ch_context);
				linker.to_client.writeUTF(id_contex);
			}
			catch( Exception e )
			{ linker.close(); }
			finally
			{ linker.sendlock.unlock(); }
		}
	}
	
	/**
	 * Send a message to a target spot by hais its ipp
	 * @param jid the joiner id authorized to do that
	 * @param ip the target ip
	 * @param ctarget the target ctarget
	 * @param protocole of message consideration
	 * @param content the content of the message
	 * @param need_ack if true an answer is wait by the requester
	 */
	protected void send_byte( int jid , String ip , int ctarget , int protocole , int content , boolean need_ack )
	{
		ProcessClient linker = this.linker;
		if( linker != null )
		{
			linker.sendlock.lock();
			try
			{
				linker.to_client.writeByte(ProtocolePortal.SEND_MESS_BUFF);
				linker.to_client.writeInt(jid);
				linker.to_client.writeUTF(ip);
				linker.to_client.writeInt(ctarget);
				// The ack flag goes on the wire as one byte, 1 or 0, before the protocole.
				linker.to_client.writeByte(need_ack?1:0);
				linker.to_client.writeInt(protocole);
				linker.to_client.writeInt(1);
				linker.to_client.writeByte(content);
			}
			catch( Exception e )
			{ linker.close(); }
			finally
			{ linker.sendlock.unlock(); }
		}
	}
	
	/**
	 * Send a message to a target spot by hais its ipp
	 * @param jid the joiner id authorized to do that
	 * @param ip the target ip
	 * @param ctarget the target ctarget
	 * @param protocole of message consideration
	 * @param content the content of the message
	 * @param need_ack if true an answer is wait by the requester
	 */
	protected void send_buff( int jid , String ip , int ctarget , int protocole , byte[] content , boolean need_ack )
	{
		ProcessClient linker = this.linker;
		if( linker != null )
		{
			linker.sendlock.lock();
			try
			{
				linker.to_client.writeByte(ProtocolePortal.SEND_MESS_BUFF);
				linker.to_client.writeInt(jid);
				linker.to_client.writeUTF(ip);
				linker.to_client.writeInt(ctarget);
				linker.to_client.writeByte(need_ack?1:0);
				linker.to_client.writeInt(protocole);
				linker.to_client.writeInt(content.length);
				linker.to_client.write(content);
			}
			catch( Exception e )
			{ linker.close(); }
			finally
			{ linker.sendlock.unlock(); }
		}
	}
	
	/**
	 * Send a message to a target spot by hais its ipp
	 * @param jid the joiner id authorized to do that
	 * @param ip the target ip
	 * @param ctarget the target ctarget
	 * @param protocole of message consideration
	 * @param length the size of the message
	 * @param mess the message to send
	 * @param need_ack if true an answer is wait by the requester
	 */
	protected void send( int jid , String ip , int ctarget , int protocole , int length , DataReader mess , boolean need_ack )
	{
		ProcessClient linker = this.linker;
		if( linker != null )
		{
			linker.sendlock.lock();
			try
			{
				linker.to_client.writeByte(ProtocolePortal.SEND_MESS);
				linker.to_client.writeInt(jid);
				linker.to_client.writeUTF(ip);
				linker.to_client.writeInt(ctarget);
				linker.to_client.writeByte(need_ack?1:0);
				linker.to_client.writeInt(protocole);
				// The caller's length is written as is and must match what mess can supply, or the
				// frame on the linker stream is malformed.
				linker.to_client.writeInt(length);
				mess.writeToStream( linker.to_client , length );
			}
			catch( Exception e )
			{ linker.close(); }
			finally
			{ linker.sendlock.unlock(); }
		}
	}
	/**
	 * Unlink the linker at this portal
	 * @param pc the linker to unlink (try to)
	 */
	protected synchronized void unlink( ProcessClient pc )
	{
		// Acts only for the current linker, so closing a linker that was already replaced leaves
		// the new one in place.
		if( linker==pc )
		{
			linker = null;
			synchronized (spots)
			{ spots.removeAllElements(); }
			synchronized (joiners)
			{
				ProcessClient joiner;
				for( int i=0 ; i < joiners.size() ; i++ )
				{
					joiner = joiners.get(i);
					// Cleared before writing, so even a joiner dropped on failure no longer points
					// at a spot.
					joiner.linked = null;
					joiner.sendlock.lock();
					try
					{ joiner.to_client.writeByte( ProtocolePortal.PORTAL_NO_ACTIVATED ); }
					catch( Exception e )
					{
						// Removed in place with the index stepped back; no linker remains to be
						// told.
						joiners.removeElementAt(i);
						i--;
						joiner.close();
					}
					finally
					{ joiner.sendlock.unlock(); }
				}
			}
			hubname=null;
		}
	}
}
