/*
 * Keeps a registry of named spaces and of remote spots that run the same module, and keeps both in
 * sync over the hub. At construction it subscribes to channel messages and spot events, and
 * publishes a random per-instance key in the local spot metadata. A remote spot whose metadata
 * carries that key is registered as a USpot and asked for its space list. Creating a named space
 * announces it to every registered spot. Incoming list requests are answered here, and all other
 * commands go to the sender's USpot. The synchronized methods guard both maps.
 */
package selrevio.ubiquity.implementation;

import java.util.HashMap;
import java.util.Map;

import selrevio.SELREVIO;
import selrevio.hubudp.Hub;
import selrevio.hubudp.MessageReceiver;
import selrevio.hubudp.Spot;
import selrevio.hubudp.SpotObserver;
import selrevio.ubiquity.space.Space;
import selrevio.util.base.Util;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.DataReader;
import selrevio.util.databytes.DataWriter;

public class UbiquityManager implements MessageReceiver, SpotObserver {

	Map<String, ImplSpace> allSpaces;
	Map<String, USpot> allUSpot;
	
	String localMd5Key;

	Hub hub;

	public UbiquityManager(Hub vhub) {
		hub = vhub;
		allSpaces = new HashMap<String, ImplSpace>();
		allUSpot = new HashMap<String, USpot>();
		// Random 8-character key that salts the MD5 of every password; remote spots learn it from
		// the metadata.
		localMd5Key = Util.randString(8);

		// channel 113, module "Ubiquity"
		hub.addReceiver(SELREVIO.UBIQUITY,"Ubiquity", this);
		hub.addSpotObserver(this);
		
		// publish the local md5 key in the spot metadata (field 10001)
		hub.whenReady((local) -> {
			local.setString(SELREVIO.SMD_UBIQUITY, localMd5Key);
		});
	}
	
	public String cryptPass(String password){
		return Util.cryptMD5(password, localMd5Key);
	}

	public synchronized Space getSpace(String name, String password) {
		// An empty password counts as no password.
		if(password!=null&&password.length()==0) password = null;
		if(name==null||name.length()==0) { //private space
			return new ImplSpace(hub,null,null,password);
		}
		else {
			String pass_part = null;
			// "#new" draws random 6-character names until the id, with the same password suffix as
			// built below, is unused.
			if(name.equals("#new")) {
				pass_part = password==null?null:("#"+cryptPass(password));
				do {
					name = Util.randString(6);
				}while(allSpaces.containsKey(pass_part==null?name:name+pass_part));
			}
			else if(name.contains("#")) return null;
			
			// The id is the map key, so one name with different passwords gives distinct spaces;
			// e.g. "room" with password "x" gives "room#" plus cryptMD5("x", key), without a
			// password just "room".
			String idSpace = password==null?(name):(name+"#"+cryptPass(password));
			ImplSpace space = allSpaces.get(idSpace);
			if(space==null) {
				space = new ImplSpace(hub,idSpace,name,password);
				allSpaces.put(idSpace, space);
			
			
				DataReader mess_add_space = null;
					
				// announce the new space (command 24) to every connected spot
				for(USpot uspot:allUSpot.values()) {
					// The message is built once, only when at least one spot is registered, and
					// disposed after the loop.
					if(mess_add_space==null) mess_add_space = DataBytes.writer().b(Protocole.ADD_SPACE).s(idSpace).flushReader();
					uspot.spot.send(SELREVIO.UBIQUITY,mess_add_space,true,false);
				}
				
				if(mess_add_space!=null) mess_add_space.dispose();
				
				return space;
			}
			else {
				return space;
			}
		}
	}

	@Override
	public void up(Spot dspot) {
		
	}

	@Override
	public void updateSMD(Spot dspot, boolean first_definition) {
		// The local spot is skipped, and a remote spot whose metadata lacks the key is dropped.
		if(dspot.isLocalSpot()) return;
		String md5Key = dspot.getString(SELREVIO.SMD_UBIQUITY);
		if(md5Key!=null) connectSpot(dspot,md5Key);
		else disconnectSpot(dspot);
	}

	@Override
	public void down(Spot dhost) {
		disconnectSpot(dhost);
	}
	
	@Override
	public void idContext(Spot dhost, String ch_context, String id_context) {
	}
	
	protected synchronized void disconnectSpot(Spot dhost) {
		USpot uhost = allUSpot.remove(dhost.getIdTarget());
		if(uhost!=null)	uhost.disconnect();
	}
	
	protected synchronized void connectSpot(Spot dhost,String md5Key) {
		USpot uhost = allUSpot.get(dhost.getIdTarget());
		// A spot already registered is kept as is, and its key is not updated.
		if(uhost==null){
			uhost = new USpot(this,dhost,md5Key);
			allUSpot.put(dhost.getIdTarget(),uhost);
			// request the list of all spaces of the remote spot
			dhost.send(SELREVIO.UBIQUITY,Protocole.GET_LIST_SPACES);
		}
	}
	
	protected synchronized ImplSpace getSpaceByExternalId(String idspace,String md5key) {
		// Splits at the first '#' only when it is not the first character, so "room#abc" gives
		// name "room" and hash "abc", and "#abc" stays a whole name.
		int p = idspace.indexOf('#');
		String name,cpassword = null;
		if(p>0) {
			name = idspace.substring(0,p);
			cpassword = idspace.substring(p+1);
		}
		else name = idspace;

		for(ImplSpace space:allSpaces.values()) {
			if(space.name.equals(name)) {
				if(cpassword==null&&!space.havePassword()) return space;
				else {
					if(space.isThisPassword(cpassword,md5key)) return space;
				}
			}
		}
		return null;
	}

	@Override
	public void receive(Spot sender, DataReader message, int mode) {
		// The lookup may be null, yet list requests are still answered for unregistered senders.
		USpot uhost = allUSpot.get(sender.getIdTarget());
		int cmd = message.readByte();
		
		switch(cmd) {
		case Protocole.GET_LIST_SPACES: // request for all spaces, answered with LIST_SPACES
			DataWriter dwriter = DataBytes.writer();
			// The lock is held only while copying the ids, and the send happens outside it.
			synchronized(this) {
				dwriter.b(Protocole.LIST_SPACES).i(allSpaces.size());
				for(String idSpace:allSpaces.keySet()) {
					dwriter.writeString(idSpace);
				}
			}
			sender.send(SELREVIO.UBIQUITY, dwriter.flushReader());
			break;
		default:
			if(uhost!=null) uhost.perform(cmd, message);
			break;
		}
		
		// The message is disposed after handling, so perform must not keep it.
		message.dispose();
	}

}
