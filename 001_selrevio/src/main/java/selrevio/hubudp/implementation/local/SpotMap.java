/*
 * Holds, for one remote address, the targets (ctarget, port, rinstance) each hub has registered
 * there, along with a version number and a running target count. The add and remove methods hold
 * this object's lock and report every changed Target to the UdpKernel. When a change happens, they
 * set version to the supplied new_version, or to HubManager.nextVersion of the current one when
 * that argument is 0. buildSpotMap writes every hub into a chain of DataWriter pages, each capped
 * by ProtocoleLocal.MAX_UDP_BUFFER_SIZE. writeIp and getIadr resolve the address from the ip
 * string on first use and keep the result.
 */
package selrevio.hubudp.implementation.local;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import selrevio.hubudp.implementation.HubManager;
import selrevio.hubudp.implementation.ProtocoleGlobal;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.DataWriter;

public class SpotMap {
	
	String ip;
	
	byte[] byte_ip;
	
	private InetAddress iadr;
	
	int rinstance;
	
	int version;
	
	int wd;
	
	/**
	 * Keyed by hub id; removeTarget and removeTargetOnPort leave the key in place with an empty
	 * vector, so buildSpotMap can write a hub with a count of 0.
	 */
	Map<String, Vector<Target>> hubs;
	
	/**
	 * Changed by each add or remove, and read by targetCount without taking the lock.
	 */
	int count_target;
	
	public SpotMap(String vip, InetAddress viadr){
		this.ip = vip;
		this.iadr = viadr;
		this.byte_ip = null;
		this.hubs = new HashMap<String, Vector<Target>>();
		this.count_target = 0;
		
		this.rinstance = 0;
		this.version = 0;
		
		this.wd = 0;
	}
	
	/**
	 * Collects the matches into a new vector, so the caller can walk them without holding this
	 * object's lock.
	 */
	public synchronized Vector<Target> targetOnPort(int port){
		Vector<Target> rep = new Vector<Target>();
		for(Vector<Target> targets : this.hubs.values()) {
			for(int i=0; i<targets.size(); i++) {
				Target cur = targets.get(i);
				if(port == cur.port) {
					rep.add(cur);
				}
			}
		}
		return rep;
	}
	
	public void setRInstance(int r, int v){
		this.rinstance = r;
		this.version = v;
	}
	
	public void writeIp(DataWriter dw){
		if(this.byte_ip == null){
			if(this.iadr == null){
				try {
					this.iadr = InetAddress.getByName(this.ip);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The byte form is stored, so later calls skip both the lookup and getAddress.
			this.byte_ip = this.iadr.getAddress();
		}
		// Exactly four bytes are written, the length of an IPv4 address.
		for(int i=0; i<4; i++)
			dw.b(this.byte_ip[i]);
	}

	public InetAddress getIadr() {
		if(this.iadr == null){
			try {
				this.iadr = InetAddress.getByName(this.ip);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return this.iadr;
	}
	
	/**
	 * ctarget must match, and a port or ri of 0 matches anything; for example targetExist(5, 0, 0)
	 * is true if any hub has a target with ctarget 5.
	 */
	public synchronized boolean targetExist(int ctarget, int port, int ri) {
		for(Vector<Target> targets : this.hubs.values()) {
			for(int i=0; i<targets.size(); i++) {
				Target cur = targets.get(i);
					if(cur.ctarget == ctarget && (port == 0 || port == cur.port) && (ri == 0 || ri == cur.rinstance))
						return true;
			}
		}
		return false;
	}
	
	public int targetCount(){
		return this.count_target;
	}
	
	public synchronized void addTarget(UdpKernel uk, String id_hub, int ctarget, int port, int ri, int new_version, boolean notify_change){
		Vector<Target> targets = this.hubs.get(id_hub);
		if(targets == null){
			targets = new Vector<Target>();
			this.hubs.put(id_hub, targets);
		}
		Target t = new Target(id_hub, ctarget, port, ri);
		targets.add(t);
		count_target++;
		
		// A nonzero new_version is taken as it is; 0 asks the map to advance its own.
		if(new_version == 0)
			new_version = HubManager.nextVersion(this.version);
		this.version = new_version;
		
		// The kernel is called while this object's lock is still held.
		uk.targetInMap(this, t, notify_change);
	}
	
	public synchronized void removeTarget(UdpKernel uk, String id_hub, int ctarget, int new_version, boolean notify_change){
		Vector<Target> targets = this.hubs.get(id_hub);
		if(targets != null)
			for(int i=0; i<targets.size(); i++){
				Target cur = targets.get(i);
				// Only the first target with this ctarget in that hub is removed, after which the
				// method returns.
				if(cur.ctarget == ctarget){
					targets.removeElementAt(i);
					this.count_target--;
					
					if(new_version == 0)
						new_version = HubManager.nextVersion(this.version);
					this.version = new_version;
					
					uk.targetOutMap(this, cur, notify_change);
					return;
				}
			}
	}
	
	public synchronized void  searchTargetForHub(TargetFinder finder, String id_hub, boolean notify_change){
		Vector<Target> targets = this.hubs.get(id_hub);
		if(targets != null)
			for(int i=0; i<targets.size(); i++){
				finder.targetInMap(this, targets.get(i), notify_change);
			}
	}
	
	/**
	 * Each hub is written as its id, its target count, then 6 bytes per target, made of three
	 * shorts. Every new page starts with PROTO_KERNEL, cmd, randInstance, version, the page number
	 * and a 0 byte, and is appended to stack. The header is not repeated when a hub's targets run
	 * onto the next page. The last page number is returned so the caller can carry it into the
	 * next call.
	 */
	public synchronized int buildSpotMap(int cmd, int randInstance, int version, Vector<DataWriter> stack, int page, DataWriter cdw){
		for(String id_hub : this.hubs.keySet()) {
			Vector<Target> targets = this.hubs.get(id_hub);
			
			int old_pos = cdw.size();
			cdw.s(id_hub).i(targets.size());
			// hub header does not fit in the current page: start a new one
			if(cdw.size() > ProtocoleLocal.MAX_UDP_BUFFER_SIZE){
				// Cuts off the half-written hub header so the previous page ends cleanly.
				cdw.setSize(old_pos);
				page++;
				cdw = DataBytes.writer().b(ProtocoleGlobal.PROTO_KERNEL).b(cmd)
					.sh(randInstance).sh(version).b(page).
					b(0);
				stack.add(cdw);
				cdw.s(id_hub).i(targets.size());
			}
			
			for(Target target : targets){
				// 6 is the size of one target: ctarget, port and rinstance as shorts.
				if(cdw.size() + 6 > ProtocoleLocal.MAX_UDP_BUFFER_SIZE){
					page++;
					cdw = DataBytes.writer().b(ProtocoleGlobal.PROTO_KERNEL).b(cmd)
						.sh(randInstance).sh(version).b(page).
						b(0);
					stack.add(cdw);
				}
				cdw.sh(target.ctarget).sh(target.port).sh(target.rinstance);
			}
		}
		return page;
	}

	/**
	 * A port or ri of 0 acts as a wildcard, so with both at 0 every target is removed. The first
	 * removal sets new_version to a nonzero value, so later removals in the same call reuse it and
	 * the version moves only once.
	 */
	public synchronized void removeTargetOnPort(UdpKernel uk, int port, int ri, int new_version, boolean notify_change){
		Set<Map.Entry<String, Vector<Target>>> entrys = this.hubs.entrySet();
		for(Map.Entry<String, Vector<Target>> entry : entrys){
			Vector<Target> targets = entry.getValue();
			for(int i=0; i<targets.size(); i++){
				Target cur = targets.get(i);
				if((port == 0 || cur.port == port) && (ri == 0 || cur.rinstance == ri)){
					// The i-- makes up for the shift left after removal, so the next element is
					// not skipped.
					targets.removeElementAt(i--);
					this.count_target--;
					
					if(new_version == 0)
						new_version = HubManager.nextVersion(this.version);
					this.version = new_version;
					
					uk.targetOutMap(this, cur, notify_change);
				}
			}
		}
	}
	
	public synchronized void removeHub(UdpKernel uk, String id_hub, int new_version, boolean notify_change) {
		Vector<Target> targets = this.hubs.remove(id_hub);
		if(targets != null) {
			for(int i=0; i<targets.size(); i++) {
				Target cur = targets.get(i);
				this.count_target--;
				uk.targetOutMap(this, cur, notify_change);
			}
		}
		// The version is updated even when id_hub had no entry.
		if(new_version == 0)
			new_version = HubManager.nextVersion(this.version);
		this.version = new_version;
	}
	
}
