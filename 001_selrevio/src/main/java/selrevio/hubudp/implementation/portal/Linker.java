/*
 * Keeps a TCP link from the hub to one remote portal, reconnecting every ten seconds after a
 * failed connect or a dropped link, and relays traffic both ways. The run loop connects and does a
 * handshake in link(), registers with the hub, then decodes portal commands and turns them into
 * hub calls on the spot proxy matching each joiner id. In the other direction, the SpotObserver
 * callbacks and the public send methods write framed commands to the portal while holding
 * sendlock. When a write fails, the error text goes into last_errormess and the socket is closed,
 * which makes the blocked reader fail and report that text when it unlinks.
 */
package selrevio.hubudp.implementation.portal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import selrevio.hubudp.Spot;
import selrevio.hubudp.SpotObserver;
import selrevio.hubudp.implementation.ManagedSpotProxy;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.DataReader;
import selrevio.util.thread.ThreadStack;

public class Linker implements Runnable, SpotObserver {
	public static final byte ERROR = 0;
	public static final byte IN_RUN = 1;
	HubLinker hub;
	String ip_portal;
	int port_portal;
	public String portal_id;
	String link_key;
	String join_key;

	/**
	 * Serializes writers from different threads so that the fields of two commands never
	 * interleave on to_server; reads happen only on the run thread and take no lock.
	 */
	Lock sendlock;
	/**
	 * Set by a failed write and consumed by the read loop, so the hub is told the write error
	 * rather than the read error that the close causes.
	 */
	String last_errormess;

	Socket socket_client = null;
	DataInputStream from_server = null;
	DataOutputStream to_server = null;

	/**
	 * Null keys become empty strings because link() sends them with writeUTF, which cannot encode
	 * null.
	 */
	public Linker(HubLinker hub, String ip_portal, int port_portal, String link_key, String join_key) {		
		this.hub = hub;
		this.ip_portal = ip_portal;
		this.port_portal = port_portal;

		this.portal_id = this.ip_portal + ":" + this.port_portal;
		
		this.link_key = link_key == null ? "" : link_key;
		this.join_key = join_key == null ? "" : join_key; 
		this.sendlock = new ReentrantLock();	
		this.last_errormess = null;

		// Hands the Linker to ThreadStack.perform only as the last step, after every field is set.
		ThreadStack.perform(this);
	}

	@Override
	public void run() {
		// Never exits: each pass links, serves until an exception, then waits ten seconds before
		// retrying.
		for(;;) {
			if(this.link()) {
				this.hub.linked(this);
				// The observer is added only after a successful link, so notifications are not
				// written to a closed socket.
				this.hub.addSpotObserver(this);

				byte cmd = ERROR;
				try {
					// Each command byte is followed by its own fixed sequence of fields. A byte
					// matching no case is skipped, and the next byte is read as a new command.
					for(;;) {
						int l,s,off;
						byte[] buff;						

						cmd = this.from_server.readByte();
						switch (cmd) {
						// Joiner ids (jid) are local to this linker, so the hub looks proxies up
						// by the pair (this, jid).
						case ProtocolePortal.ADD_JOINER: // add spot proxy
							int jid = this.from_server.readInt();
							this.hub.addSpotProxy(this, jid);
							continue;
						case ProtocolePortal.REMOVE_JOINER: // remove spot proxy
							jid = this.from_server.readInt();
							this.hub.removeSpotProxy(this, jid);
							continue;
						case ProtocolePortal.SEND_BROADCAST_BUFF: // broadcast of raw bytes
							DataReader message = null;
							byte byte_mess = 0;
							// read
							int spot_jid = this.from_server.readInt();
							int option = this.from_server.readInt();
							int val_protocole = this.from_server.readInt();
							l = this.from_server.readInt();
							// The payload is read even when no proxy is found, so the stream stays
							// aligned on the next command.
							ManagedSpotProxy mspot = this.hub.getSpotProxy(this, spot_jid);
							// A length of 1 travels as a bare byte and takes the byte broadcast
							// path. Any other length, including 0, is read as a byte array.
							if(l == 1) {
								byte_mess = this.from_server.readByte();
								if(mspot != null)
									this.hub.ibroadcastByte(mspot, val_protocole, byte_mess, option);
							} else {
								buff = this.readBytes(l);
								if(mspot != null)
									this.hub.ibroadcastBuff(mspot, val_protocole, buff, 0, buff.length, option);
							}
							continue;
						case ProtocolePortal.SEND_BROADCAST: // broadcast of a data reader
							spot_jid = this.from_server.readInt(); 
							option = this.from_server.readInt();
							val_protocole = this.from_server.readInt();
							l = this.from_server.readInt();

							// The DataReader is built from the stream for exactly l bytes before
							// the proxy lookup, for the same alignment reason.
							message = DataBytes.reader(this.from_server, l);
							mspot = this.hub.getSpotProxy(this, spot_jid);
							if(mspot != null)
								this.hub.ibroadcast(mspot, val_protocole, message, option);
							continue;
						case ProtocolePortal.SEND_UPDATE_SMD: // set SMD
							spot_jid = this.from_server.readInt(); 
							int version = this.from_server.readInt();
							l = this.from_server.readInt();
							DataReader smd_in = DataBytes.reader(this.from_server, l);
							mspot = this.hub.getSpotProxy(this, spot_jid);
							if(mspot != null)
								mspot.setSMD(version, smd_in);
							continue;
						case ProtocolePortal.SEND_ID_CONTEXT: // fix id context
							spot_jid = this.from_server.readInt();
							String ch_context = this.from_server.readUTF();
							String id_context = this.from_server.readUTF();
							mspot = this.hub.getSpotProxy(this, spot_jid);
							if(mspot != null)
								mspot.internalFixIdContext(ch_context, id_context);
							continue;
						case ProtocolePortal.SEND_MESS_BUFF: // request send of raw bytes
							spot_jid = this.from_server.readInt(); 
							String ip_target = this.from_server.readUTF();
							int ctarget = this.from_server.readInt();
							// The ack flag is one byte on the wire, and any non-zero value means
							// true.
							boolean need_ack = this.from_server.readByte() != 0;
							val_protocole = this.from_server.readInt();
							l = this.from_server.readInt();
							mspot = this.hub.getSpotProxy(this, spot_jid);
							if(l == 1) {
								byte_mess = this.from_server.readByte();
								if(mspot != null)
									this.hub.internal_sendByte(mspot, ip_target, ctarget, val_protocole, byte_mess, need_ack);	
							} else {
								buff = this.readBytes(l);
								if(mspot != null)
									this.hub.internal_sendBuff(mspot, ip_target, ctarget, val_protocole, buff, need_ack);
							}
							continue;
						case ProtocolePortal.SEND_MESS: // request send of a data reader
							spot_jid = this.from_server.readInt(); 
							ip_target = this.from_server.readUTF();
							ctarget = this.from_server.readInt();
							need_ack = this.from_server.readByte() != 0;
							val_protocole = this.from_server.readInt();
							l = this.from_server.readInt();

							message = DataBytes.reader(this.from_server, l);
							mspot = this.hub.getSpotProxy(this, spot_jid);
							if(mspot != null)
								this.hub.internal_send(mspot, ip_target, ctarget, val_protocole, message, need_ack);
							continue;
						}
					}

				} catch (Exception e) {
					// A message already set by a failed write takes precedence over this read
					// error.
					if(this.last_errormess == null)
						this.last_errormess = "Read error with portal [" + this.portal_id + "] (" + e.getMessage() + ")";

					this.hub.removeSpotObserver(this);
					this.close();
					this.hub.unlinked(this, this.last_errormess);
					// Cleared so that the next connection starts without a stale message.
					this.last_errormess = null;
				}				
			}
			// Applies after both a refused link and a dropped one, so attempts are at least ten
			// seconds apart.
			try { Thread.sleep(10000); } catch (Exception e) { e.printStackTrace(); }
		}
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192, so a large declared length does not
	 * reserve one big buffer before the data arrives. For example, 20000 reads 8192, 8192 and then
	 * 3616, or more passes if read() returns fewer bytes. A length of 0 returns an empty array.
	 */
	private byte[] readBytes(int length) throws IOException {
		// A negative length throws, which ends the read loop and drops the link.
		if(length < 0)
			throw new IOException("Invalid length " + length);
		int chunk_size = Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk_size);
		byte[] chunk = new byte[chunk_size];
		while(length > 0) {
			int s = this.from_server.read(chunk, 0, Math.min(length, chunk.length));
			// End of stream before the length is reached is an error, not a short result.
			if(s < 0)
				throw new EOFException();
			out.write(chunk, 0, s);
			length -= s;
		}
		return out.toByteArray();
	}

	/**
	 * Each stream is closed in its own try, so a failure on one does not skip the others. The
	 * fields are nulled so that a later close() does nothing.
	 */
	private void close() {
		try {
			if(this.to_server != null) {
				this.to_server.close();
				this.to_server = null;
			}
		} catch (Exception e) { }
		try {
			if(this.from_server != null) {
				this.from_server.close();
				this.from_server = null;
			}
		} catch (Exception e) { }
		try {
			if(this.socket_client != null) {
				this.socket_client.close();
				this.socket_client = null;
			}
		} catch (Exception e) { }
	}

	/**
	 * Returns true only when the portal answers OK. Every failure path reports through
	 * hub.connectionError and closes whatever was opened.
	 */
	private boolean link() {
		// Cleared first so that, if the connect throws, the write methods see null and skip
		// sending.
		this.socket_client = null;
		try {
			this.socket_client = new Socket(this.ip_portal, this.port_portal);
		} catch (Exception e) {
			this.hub.connectionError(this, "Enable connect to portal [" + this.portal_id + "] (" + e.getMessage() + ")");
			return false;
		}

		this.from_server = null;
		this.to_server = null;
		try {
			this.from_server = new DataInputStream(this.socket_client.getInputStream());
			this.to_server = new DataOutputStream(this.socket_client.getOutputStream());
		} catch (Exception e) {
			this.hub.connectionError(this, "Enable to open stream with portal [" + this.portal_id + "] (" + e.getMessage() + ")");
			this.close();
			return false;
		}

		try {
			// handshake: send 'P', expect 'Z'
			this.to_server.writeByte(ProtocolePortal.CLIENT_PORTAL);
			int cmd = this.from_server.readByte();
			if(cmd != ProtocolePortal.SERVER_PORTAL) {
				this.hub.connectionError(this, "Bad protocole in negociation with portal [" + this.portal_id + "]");
				this.close();
				return false;
			}

			// The LINK request carries the link key, the join key and the hub name, in that order.
			this.to_server.writeByte(ProtocolePortal.LINK);
			this.to_server.writeUTF(this.link_key);
			this.to_server.writeUTF(this.join_key);
			this.to_server.writeUTF(this.hub.getHubName());
			cmd = this.from_server.readByte();
			// BAD_LINK_KEY, ALLREADY_LINKED and unknown replies all fall through to close() and
			// return false.
			switch(cmd) {
			case ProtocolePortal.BAD_LINK_KEY: // bad link key
				this.hub.connectionError(this, "Bad key to link portal [" + this.portal_id + "]");
				break;
			case ProtocolePortal.ALLREADY_LINKED: // already linked
				this.hub.connectionError(this, "Portal [" + this.portal_id + "] allready linked");
				break;
			case ProtocolePortal.OK: // linked
				return true;
			default:
				this.hub.connectionError(this, "Bad response when connect to portal [" + this.portal_id + "]");
			}
		} catch (Exception e) {
			this.hub.connectionError(this, "Error read/write with portal [" + this.portal_id + "] (" + e.getMessage() + ")");
		}
		this.close();
		return false;
	}

	@Override
	public void up(Spot spot) {
		// Before the first link, or after close(), there is no socket and nothing is sent.
		if(this.socket_client == null)
			return;

		this.sendlock.lock();
		try {
			this.to_server.writeByte(ProtocolePortal.NOTIFY_UP);
			this.to_server.writeUTF(spot.getIp());
			this.to_server.writeInt(spot.getPort());
			this.to_server.writeInt(spot.getIdLocal());
			if(spot instanceof ManagedSpotProxy) {
				ManagedSpotProxy spot_proxy = (ManagedSpotProxy)spot;
				if(spot_proxy.isLinkedTo(this))
					this.to_server.writeInt(spot_proxy.getJid());
				else
					this.to_server.writeInt(0);
			} else {
				this.to_server.writeInt(0);
			}
		} catch (Exception e) {
			this.last_errormess = "Write error with portal [" + this.portal_id + "] (" + e.getMessage() + ")";
			// Closing here makes the run thread's blocked read throw, which starts the unlink and
			// reconnect sequence.
			this.close();
		} finally {
			this.sendlock.unlock();
		}
	}

	@Override
	public void down(Spot spot) {
		if(this.socket_client == null)
			return;

		this.sendlock.lock();
		try {
			this.to_server.writeByte(ProtocolePortal.NOTIFY_DOWN);
			this.to_server.writeUTF(spot.getIdTarget());
		} catch (Exception e) {
			this.last_errormess = "Write error with portal [" + this.portal_id + "] (" + e.getMessage() + ")";
			this.close();
		} finally {
			this.sendlock.unlock();
		}
	}

	@Override
	public void idContext(Spot spot, String ch_context, String id_context) {
		if(this.socket_client == null)
			return;

		this.sendlock.lock();
		try {
			this.to_server.writeByte(ProtocolePortal.NOTIFY_IDCONTEXT);
			this.to_server.writeUTF(spot.getIdTarget());
			this.to_server.writeUTF(ch_context);
			this.to_server.writeUTF(id_context);
		} catch (Exception e) {
			this.last_errormess = "Write error with portal [" + this.portal_id + "] (" + e.getMessage() + ")";
			this.close();
		} finally {
			this.sendlock.unlock();
		}
	}

	@Override
	public void updateSMD(Spot spot, boolean first_definition) {
		if(this.socket_client == null)
			return;

		this.sendlock.lock();
		try {
			this.to_server.writeByte(ProtocolePortal.NOTIFY_UPDATE_SMD);
			this.to_server.writeUTF(spot.getIdTarget());
			int version = this.hub.getInternalVersionSMD(spot);
			this.to_server.writeInt(version);
			DataReader smd = this.hub.getRawSMD(spot);
			int length = smd != null ? smd.avaible() : 0;
			this.to_server.writeInt(length);
			if(length > 0)
				smd.writeToStream(this.to_server, length);			
			// The reader is disposed after its bytes are written. If a write throws first, it is
			// left undisposed.
			if(smd != null)
				smd.dispose();			
		} catch (Exception e) {
			this.last_errormess = "Write error with portal [" + this.portal_id + "] (" + e.getMessage() + ")";
			this.close();
		} finally {
			this.sendlock.unlock();
		}
	}

	/**
	 * serve_sender goes out as one byte, 1 or 0. The message is written in full and then disposed,
	 * and a null message is sent as length 0.
	 */
	public void broadcast(Spot spot_sender, int protocole, DataReader mess, boolean serve_sender) {
		if(this.socket_client == null)
			return;

		this.sendlock.lock();
		try {
			this.to_server.writeByte(ProtocolePortal.DELIVER_BROADCAST);
			this.to_server.writeUTF(spot_sender.getIdTarget());
			this.to_server.writeByte(serve_sender ? 1 : 0);
			this.to_server.writeInt(protocole);
			int length = mess != null ? mess.avaible() : 0;
			this.to_server.writeInt(length);
			if(length > 0)
				mess.writeToStream(this.to_server, length);
			if(mess != null)
				mess.dispose();			
		} catch (Exception e) {
			this.last_errormess = "Write error with portal [" + this.portal_id + "] (" + e.getMessage() + ")";
			this.close();
		} finally {
			this.sendlock.unlock();
		}
	}

	/**
	 * Asks the portal for the tag called name on the joiner jid, identifying the requester by its
	 * target id.
	 */
	public void queryTag(int jid, Spot requester, String name) {
		if(this.socket_client == null)
			return;

		this.sendlock.lock();
		try {
			this.to_server.writeByte(ProtocolePortal.QUERY_TAG);
			this.to_server.writeUTF(requester.getIdTarget());
			this.to_server.writeInt(jid);
			this.to_server.writeUTF(name);
		} catch (Exception e) {
			this.last_errormess = "Write error with portal [" + this.portal_id + "] (" + e.getMessage() + ")";
			this.close();
		} finally {
			this.sendlock.unlock();
		}
	}

	/**
	 * Forwards an application message from sender to the joiner jid. It uses the same
	 * length-prefixed payload and dispose rules as broadcast.
	 */
	public void receiveAppMessage(int jid, Spot sender, int protocole, DataReader mess) {
		if(this.socket_client == null)
			return;

		this.sendlock.lock();
		try {
			this.to_server.writeByte(ProtocolePortal.RECEIVE_APP_MESSAGE);
			this.to_server.writeUTF(sender.getIdTarget());
			this.to_server.writeInt(jid);
			this.to_server.writeInt(protocole);
			int length = mess != null ? mess.avaible() : 0;
			this.to_server.writeInt(length);
			if(length > 0)
				mess.writeToStream(this.to_server, length);			
			if(mess != null)
				mess.dispose();			
		} catch (Exception e) {
			this.last_errormess = "Write error with portal [" + this.portal_id + "] (" + e.getMessage() + ")";
			this.close();
		} finally {
			this.sendlock.unlock();
		}
	}

}
