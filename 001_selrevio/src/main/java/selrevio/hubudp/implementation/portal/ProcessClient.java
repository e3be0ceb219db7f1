/*
 * Serves one socket connection to the portal as a Runnable. It starts with a one-byte handshake,
 * then reads one byte that picks the connection's role. A link connection is handed to
 * portal.link. A joiner gets a jid, is registered with the Portal, and then blocks this same
 * thread in a command loop. That loop forwards each decoded broadcast, send, id-context or SMD
 * request, tagged with the jid, to the shared Portal. listenLinker decodes notifications about
 * remote spots and relays them to the Portal; a read failure ends each loop.
 */
package selrevio.hubudp.implementation.portal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.DataReader;

class ProcessClient implements Runnable {
	Socket socket_client;
	DataInputStream from_client;
	DataOutputStream to_client;
	Portal portal;
	/**
	 * Stays 0 unless the client sends JOIN, when portal.newJid() assigns it; every joiner request
	 * forwarded to the Portal carries it.
	 */
	int jid;
	String join_key;
	Lock sendlock;

	boolean actif_join;

	SpotDescriptor linked;
	public ProcessClient(Portal portal,Socket socket) {
		this.portal=portal;
		this.socket_client=socket;
		jid=0;
		actif_join=false;
		linked=null;
		join_key=null;
		sendlock=new ReentrantLock();
		
	}

	@Override
	public void run() {
		// Reset first so that close() meets null for any stream that was never opened; its try
		// blocks absorb the resulting exceptions.
		from_client=null;
		to_client=null;
		try{
			from_client = new DataInputStream(socket_client.getInputStream());
			to_client = new DataOutputStream(socket_client.getOutputStream());
		}catch(Exception e) {
			close();
			return;
		}
		//Read Protocol
		try {
			// The first byte must be CLIENT_PORTAL; anything else gets BAD_PROTOCOL back and the
			// connection is closed, otherwise SERVER_PORTAL is echoed before the role byte is
			// read.
			byte cmd=from_client.readByte();
			if(cmd!=ProtocolePortal.CLIENT_PORTAL) {
				to_client.writeByte(ProtocolePortal.BAD_PROTOCOL);
				close();
				return;
			}else {
				to_client.writeByte(ProtocolePortal.SERVER_PORTAL);
			}
			cmd=from_client.readByte();
			switch(cmd) {
			case ProtocolePortal.LINK :{
				String lk=from_client.readUTF();
				String jk=from_client.readUTF();
				String hn=from_client.readUTF();
				if(lk!=null) {
					// A refused link closes the socket; an accepted one lets run() return without
					// closing it.
					if(!portal.link(this,lk, jk, hn)) {
						close();
					}
				}else {
					to_client.writeByte(ProtocolePortal.BAD_PROTOCOL);
					close();
				}
			}break;
			case ProtocolePortal.JOIN :{
				jid=portal.newJid();
				join_key=from_client.readUTF();
				// OK is written before addJoiner, so the client is acknowledged even if the Portal
				// then refuses it and the socket is closed.
				to_client.writeByte(ProtocolePortal.OK);
				if(portal.addJoiner(this)) {
					// Blocks this thread in the command loop until a read or Portal call throws.
					listenJoiner();
				}else {
					close();
				}
			}break;
			default:
				close();
			}
		} catch (Exception e) {
			close();
		}
	}
	public void close() {
		// Each close has its own try, so a null or already closed stream does not stop the others
		// from being released.
		try {
			to_client.close();
		}catch(Exception ee){}
		try {
			from_client.close();
		}catch(Exception ee){}
		try {
			socket_client.close();
		}catch(Exception ee){}
	}

	/*****************************************************************
	 * Listen Joiner
	 ****************************************************************/
	protected void listenJoiner() {
		try {
			while(true) {
				// A byte that matches no case is skipped without reading a payload, so the
				// following byte is taken as the next command.
				byte cmd=from_client.readByte();
				switch(cmd) {
				case ProtocolePortal.BROADCAST_BUFF:{
					int option=from_client.readInt();
					int protocole=from_client.readInt();
					int length=from_client.readInt();
					// A one-byte payload goes through broadcast_byte instead of allocating an
					// array.
					if(length==1) {
						int content=from_client.readByte();
						portal.broadcast_byte(jid, protocole, content, option);
					}else {
						byte[] buff=new byte[length];
						int off=0;
						int s;
						// read may return fewer bytes than asked, so the loop keeps reading: with
						// length 5, a first read of 3 leaves off=3 and length=2 for the next call.
						while(length>0) {
							s=from_client.read(buff, off, length);
							off+=s;
							length-=s;
						}
						portal.broadcast_buff(jid, protocole, buff, option);
					}
				}break;
				case ProtocolePortal.BROADCAST:{
					int option=from_client.readInt();
					int protocole=from_client.readInt();
					int length=from_client.readInt();
					DataReader mess=DataBytes.reader(from_client, length);
					portal.broadcast(jid, protocole, mess, option);
				}break;
				case ProtocolePortal.ALL_ID_CONTEXT:{
					int nb=from_client.readInt();
					for(int i=0;i<nb;i++) {
						String ch_context=from_client.readUTF();
						String id_contex=from_client.readUTF();
						portal.setIdContext(jid, ch_context, id_contex);
					}
				}break;
				case ProtocolePortal.SET_ID_CONTEXT:{
					String ch_context=from_client.readUTF();
					String id_contex=from_client.readUTF();
					portal.setIdContext(jid, ch_context, id_contex);
				}break;
				case ProtocolePortal.UPDATE_SMD:{
					int version=from_client.readInt();
					int length=from_client.readInt();
					DataReader mess=DataBytes.reader(from_client, length);
					portal.updateSMD(jid, version, length, mess);
				}break;
				case ProtocolePortal.SEND_BUFF:{
					String ip=from_client.readUTF();
					int ctarget=from_client.readInt();
					// Any non-zero byte requests an acknowledgement.
					boolean need_ack=(from_client.readByte()!=0);
					int protocole=from_client.readInt();
					int length=from_client.readInt();
					if(length==1) {
						int content=from_client.readByte();
						portal.send_byte(jid, ip, ctarget, protocole, content, need_ack);
					}else {
						byte[] buff=new byte[length];
						int off=0;
						int s;
						while(length>0) {
							s=from_client.read(buff, off, length);
							off+=s;
							length-=s;
						}
						portal.send_buff(jid, ip, ctarget, protocole, buff, need_ack);
					}
				}break;
				case ProtocolePortal.SEND:{
					String ip=from_client.readUTF();
					int ctarget=from_client.readInt();
					boolean need_ack=(from_client.readByte()!=0);
					int protocole=from_client.readInt();
					int length=from_client.readInt();
					DataReader mess=DataBytes.reader(from_client, length);
					portal.send(jid, ip, ctarget, protocole, length, mess, need_ack);
				}break;
				}
			}
		}catch(Exception e) {
			// Any exception ends the loop and removes this joiner from the Portal before returning
			// to run().
			portal.removeJoiner(this);
			return;
		}
	}
	/***************************************************************************
	 * Linker
	 ***************************************************************************/
	protected void listenLinker() {
		try {
			while(true) {
				byte cmd=from_client.readByte();
				switch(cmd) {
				case ProtocolePortal.NOTIFY_UP:{
					String ip=from_client.readUTF();
					int port=from_client.readInt();
					int ctarget=from_client.readInt();
					// Shadows the field: this is the value read from the stream, not this
					// connection's own jid.
					int jid=from_client.readInt();
					portal.newSpotUp(ip, port, ctarget, jid);
				}break;
				case ProtocolePortal.NOTIFY_DOWN:{
					String idTarget=from_client.readUTF();
					portal.spotDown(idTarget);
				}break;
				case ProtocolePortal.NOTIFY_IDCONTEXT:{
					String idTarget=from_client.readUTF();
					// Java evaluates arguments left to right, so the two strings are read from the
					// stream in the order spotIdContext receives them.
					portal.spotIdContext(idTarget, from_client.readUTF(), from_client.readUTF());
				}break;
				case ProtocolePortal.NOTIFY_UPDATE_SMD:{
					String idTarget=from_client.readUTF();
					int version=from_client.readInt();
					int length=from_client.readInt();
					DataReader data=DataBytes.reader(from_client, length);
					portal.spotSMD(idTarget, version, data);
				}break;
				case ProtocolePortal.DELIVER_BROADCAST:{
					String idTarget=from_client.readUTF();
					boolean serve_sender=(from_client.readByte()!=0);
					int protocole=from_client.readInt();
					int length=from_client.readInt();
					DataReader mess=DataBytes.reader(from_client, length);
					portal.deliver_broadcast(idTarget, protocole, mess, serve_sender);
				}break;
				case ProtocolePortal.QUERY_TAG:{
					String idTarget=from_client.readUTF();
					int jid=from_client.readInt();
					String tag_name=from_client.readUTF();
					portal.queryTag(idTarget, jid, tag_name);
				}break;
				case ProtocolePortal.RECEIVE_APP_MESSAGE:{
					String idTarget=from_client.readUTF();
					int jid=from_client.readInt();
					int protocole=from_client.readInt();
					int length=from_client.readInt();
					DataReader mess=DataBytes.reader(from_client, length);
					portal.receiveAppMessage(idTarget, jid, protocole, mess);
				}break;
				}

			}
		}catch(Exception e) {
			// The socket is closed before the Portal unlinks this connection.
			close();
			portal.unlink(this);
			return;
		}
	}
}
