/*
 * Simulated spot that keeps a local list of coded values (numbers, strings or byte buffers), sets
 * of named tag values, and a list of registered devices that it mirrors into a DeviceHoster while
 * it is up. The setters find or append entries under the local_dsmd lock. When something actually
 * changes they call needUpdateSMD, which notifies the observers and the read operation, but only
 * while the spot is up. goUp and goDown flip is_up, fire the up or down notifications, and add or
 * drop a hosted device for every registered device. Getters locate the Nth entry of a code through
 * findCode.
 */
package selrevio.sim.implementation.simamanager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import selrevio.agentu.implementation.amanager.DeviceHoster;
import selrevio.agentu.implementation.amanager.HostedDevice;
import selrevio.hubudp.Hub;
import selrevio.hubudp.SpotObserver;
import selrevio.hubudp.TagReader;
import selrevio.hubudp.implementation.ValueSMD;
import selrevio.sim.VirtualSpot;
import selrevio.uda.Device;
import selrevio.util.value.Value;

public class ImplVirtualSpot extends VirtualSpot{
	/**
	 * Shared counter that gives each instance a distinct, increasing number for the superclass
	 * constructor; the synchronized increment keeps two concurrent constructions from getting the
	 * same number.
	 */
	private static int ctarget_count=0;
	private static synchronized int newCTarget(){return ++ctarget_count;}
	
	
	ImplReadSimOperation i_rsimop;
	Vector<ValueSMD> local_dsmd;
	String host_ip;
	DeviceHoster dhoster;
	/**
	 * Device ids start at 1 and only grow, so an id freed by removeDevice is never handed out
	 * again.
	 */
	int next_device_id=1;
	AgentUSimContext au_sim_context;
	Vector<IdentifiedDevice> idevices;
	
	
	protected ImplVirtualSpot(AgentUSimContext vau_sim_context,ImplReadSimOperation vi_rsimop,String vhost_ip) {
		super(newCTarget());
		au_sim_context=vau_sim_context;
		i_rsimop=vi_rsimop;
		local_dsmd=new Vector<ValueSMD>();
		host_ip=vhost_ip;
		dhoster=new DeviceHoster(au_sim_context, this, 0);
		idevices=new Vector<IdentifiedDevice>();
	} //..ctor
	
	@Override
	public boolean addDevice(Device device,int type) {
		// Registration fails if this exact device object is already present. The id is taken
		// inside the lock so concurrent adds get different ids. A device added while the spot is
		// down is hosted later by goUp.
		synchronized (idevices) {
			IdentifiedDevice idv=getIDevice(device);
			if (idv!=null)
				return false;
			int nid=next_device_id++;
			idv=new IdentifiedDevice(nid,device,type);
			idevices.add(idv);
			if (isUp())
				idv.setHDevice(dhoster.addDevice(nid, type,idv.name));
		} //..synchronized
		
		return true;
	} //..addDevice
	
	/**
	 * Matches by object identity (==), not equals, so two equal but distinct Device objects count
	 * as different devices.
	 */
	private IdentifiedDevice getIDevice(Device device) {
		synchronized (idevices) {
			for (IdentifiedDevice idv : idevices)
				if(idv.device==device)
					return idv;
		} //..synchronized
		
		return null;
	} //..getIDevice
	
	/**
	 * Reverse lookup from a hosted device to its registered device; returns null when no
	 * registered device is linked to it, for example after goDown cleared the links.
	 */
	protected Device getDevice(HostedDevice hdevice) {
		synchronized (idevices) {
			for (IdentifiedDevice idv : idevices)
				if (idv.isHDevice(hdevice))
					return idv.device;
		} //..synchronized
		
		return null;
	} //..getDevice
	
	@Override
	public boolean removeDevice(Device device) {
		synchronized (idevices) {
			for (int i=0;i<idevices.size();++i) {
				IdentifiedDevice idv=idevices.get(i);
				if (idv.device==device) {
					// The hoster is asked to drop the id even when the spot is down and nothing is
					// hosted for it.
					dhoster.removeDevice(idv.id);
					idevices.remove(i);
					return true;
				}				
			} //...for
		} //..synchronized
			
		return false;
	} //..removeDevice
	
	@Override
	public synchronized void goUp() {
		// A repeated goUp does nothing, so devices are never hosted twice.
		if (is_up)
			return;
		is_up=true;
		fireUp();
		i_rsimop.fireUp(this);
		
		// Devices registered while the spot was down get their hosted counterpart here, after the
		// up notifications have gone out.
		synchronized (idevices) {
			for (IdentifiedDevice idv : idevices) {
				idv.setHDevice(dhoster.addDevice(idv.id, idv.type,idv.name));				
			} //..for
		} //..synchronized
	} //..goUp
	
	@Override
	public synchronized void goDown() {
		if (!is_up)
			return;
		is_up=false;
		synchronized (idevices) {
			for (IdentifiedDevice idv : idevices) {
				// Links are cleared before the hoster empties itself, so getDevice no longer
				// resolves the old hosted devices.
				idv.setHDevice(null);
			} //..for
			dhoster.removeAllDevice();
		} //..synchronized
		fireDown();
		i_rsimop.fireDown(this);
	} //..goDown
	
	@Override
	protected void fireDown() {
		synchronized (observers) {
			for (SpotObserver so : observers)
				so.down(this);
		} //..synchronized		
	} //..fireDown
	
	protected void fireUp() {
		synchronized (observers) {
			for (SpotObserver so : observers)
				so.up(this);
		} //..synchronized		
	} //..fireUp

	@Override
	protected void fireUpdateSMD(boolean first_definition){
		synchronized (observers) {
			for (SpotObserver so : observers)
				so.updateSMD(this, first_definition);
		} //..synchronized
	} //..fireUpdateSMD
	
	/**
	 * rang is a zero-based index among the entries with this code only. For example, with entries
	 * coded [5, 7, 5], findCode(5,1) returns the third entry and findCode(5,2) returns null.
	 */
	protected ValueSMD findCode(int code,int rang) {
		int num=0;
		synchronized (local_dsmd) {
			for (int i=0;i<local_dsmd.size();i++) {
				ValueSMD cur=local_dsmd.get(i);
				if (cur.code==code){
					if (num==rang)
						return cur;
					num++;
				}
			} //..for
		} //..synchronized
		
		return null;
	} //..findCode
	
	/**
	 * Stays true until the first notification is actually sent while the spot is up; changes made
	 * while down do not use it up.
	 */
	boolean first_definition=true;

	/**
	 * Changes made while the spot is down send no notification here.
	 */
	protected synchronized void needUpdateSMD(){
		if (isUp()) {
			fireUpdateSMD(first_definition);
			i_rsimop.fireUpdateSMD(this,first_definition);
			first_definition=false;
		}
	} //..needUpdateSMD


	@Override
	public void setInt(int code,int value,boolean mode_add) {
		boolean need_update=false;
		ValueSMD vhia=null;
		synchronized (local_dsmd) {
			// With mode_add the setter always appends a new entry, even one equal to an existing
			// entry. Otherwise it overwrites the first entry of that code, turning it into a
			// NUMBER if needed, and counts it as a change only if the type or the value differs.
			if (!mode_add)
				vhia=findCode(code, 0);
			if (vhia==null) {
				vhia=new ValueSMD(code, value);
				local_dsmd.add(vhia);
				need_update=true;
			} else {
				if (vhia.type!=ValueSMD.NUMBER || vhia.num_value!=value) {
					vhia.type=ValueSMD.NUMBER;
					vhia.num_value=value;
					need_update=true;
				}					
			}
			// Observers are notified while local_dsmd is still held.
			if (need_update) 
				needUpdateSMD();
		} //..synchronized
	} //..setInt
	
	@Override
	public void setString(int code,String value,boolean mode_add) {
		boolean need_update=false;
		ValueSMD vhia=null;
		
		// Strings are cut to their first 250 characters before being stored or compared.
		if (value!=null && value.length()>250) {
			value=value.substring(0,250);
		}
		
		synchronized (local_dsmd) {
			if (!mode_add)
				vhia=findCode(code, 0);
			if (vhia==null) {
				vhia=new ValueSMD(code, value);
				local_dsmd.add(vhia);
				need_update=true;
			} else {
				// Treats null and non-null as different and compares non-null strings with equals,
				// so setting the same text twice sends no notification.
				if (vhia.type!=ValueSMD.STRING || 
					(vhia.st_value!=null && value==null) ||
					(vhia.st_value==null && value!=null) ||
					(vhia.st_value!=null && !vhia.st_value.equals(value))) {
					vhia.type=ValueSMD.STRING;
					vhia.st_value=value;
					need_update=true;
				}					
			}
			if (need_update) {
				// Changes to these two codes are also pushed to the hoster as the node name and
				// the spot name.
				switch(code) {
				case HOST_NAME:
					dhoster.setNodeName(value);
					break;
				case SPOT_NAME:
					dhoster.setSpotName(value);
					break;
				default:break;
				} //..switch(code)

				
				needUpdateSMD();
			}
		} //..synchronized
	} //..setString
	
	
	@Override
	public void setBuff(int code,byte[] value,boolean mode_add) {
		boolean need_update=false;
		ValueSMD vhia=null;
		
		synchronized (local_dsmd) {
			if (!mode_add)
				vhia=findCode(code, 0);
			if (vhia==null) {
				vhia=new ValueSMD(code, value);
				local_dsmd.add(vhia);
				need_update=true;
			} else {
				// When an existing entry is overwritten, the new bytes are copied, at most the
				// first 250 of them, so later changes to the caller's array do not reach the
				// stored entry.
				if (!vhia.isSameBuffer(value)) {
					vhia.type=ValueSMD.BUFFER;
					int length=Math.min(value.length, 250);
					vhia.buffer_value=new byte[length];
					for(int i=0;i<length;i++)
						vhia.buffer_value[i]=value[i];
					need_update=true;
				}					
			}
			if (need_update) 
				needUpdateSMD();
		} //..synchronized
	} //..setBuff

	
	@Override
	public void removeAll(int code) {
		boolean need_update=false;
		
		synchronized (local_dsmd) {
			for (int i=0;i<local_dsmd.size();++i){
				if (local_dsmd.get(i).code==code){
					local_dsmd.removeElementAt(i);
					// Steps back so the element that shifted into slot i is checked too.
					--i;
					need_update=true;
				}
			}
		} //..synchronized
			
		// Unlike the setters, this one notifies after releasing local_dsmd.
		if(need_update) 
			needUpdateSMD();
	} //..removeAll	

	
	@Override
	public boolean removeInt(int code,int value) {
		boolean need_update=false;
		
		synchronized (local_dsmd) {
			for (int i=0;i<local_dsmd.size();++i){
				ValueSMD cur=local_dsmd.get(i);
				// Removes only the first NUMBER entry with this code and value.
				if (cur.code==code && cur.type==ValueSMD.NUMBER && cur.num_value==value){
					local_dsmd.removeElementAt(i);
					need_update=true;
					break;
				}
			} //..for
		} //..synchronized
			
		if(need_update) {
			needUpdateSMD();
			return true;
		}
		
		return false;
	} //..removeInt
	
	
	

	@Override
	public boolean isLocalHost() {return false;}
	@Override
	public Hub getHub() {return null;}
	@Override
	public String getIp(){return host_ip;}
	@Override
	public boolean readySMD() {return is_up;}
	
	@Override
	public int count(int code) {
		int nb=0;
		synchronized (local_dsmd) {
			for(int i=0;i<local_dsmd.size();i++)
				if (local_dsmd.get(i).code==code)
					nb++;
		} //..synchronized
		
		return nb;
	} //..count		

	@Override
	public int length(int code,int rang) {
		ValueSMD vhia=findCode(code, rang);
		if (vhia!=null) {
			switch (vhia.type) {
			case ValueSMD.STRING:
				return vhia.st_value==null?0:vhia.st_value.length();
			case ValueSMD.BUFFER:
				return vhia.buffer_value==null?0:vhia.buffer_value.length;
			case ValueSMD.NUMBER:
				// Gives the number of bytes the number needs: 0 for zero, 1 for 1..255, 2 for
				// 256..65535, and 4 for anything else, including negatives. For example, 300 gives
				// 2 and -1 gives 4.
				if (vhia.num_value==0)
					return 0;
				if (vhia.num_value>0 && vhia.num_value<256)
					return 1;
				if (vhia.num_value>0 && vhia.num_value<65536)
					return 2;
				return 4;
			} //..switch
		} //..if (vhia
		return 0;
	} //..length
	
	
	@Override
	public int getInt(int code,int rang) {
		ValueSMD vhia=findCode(code, rang);
		if (vhia!=null) {
			if (vhia.type==ValueSMD.NUMBER)
				return vhia.num_value;
			return -1;
		}
		return 0;
	} //..getInt	

	@Override
	public boolean haveInt(int code,int value) {
		synchronized (local_dsmd) {
			for (int i=0;i<local_dsmd.size();i++) {
				ValueSMD cur=local_dsmd.get(i);
				if (cur.code==code && cur.type==ValueSMD.NUMBER && cur.num_value==value)
					return true;
			}
		} //..synchronized
		
		return false; 
	} //..haveInt
		
	
	@Override
	public String getString(int code,int rang) {
		ValueSMD vhia=findCode(code, rang);
		if (vhia!=null) {
			if (vhia.type==ValueSMD.STRING)
				return vhia.st_value;
			return null;
		}
		return null;
	} //..getString	
	
	@Override
	public byte[] getBuff(int code,int rang){
		ValueSMD vhia=findCode(code, rang);
		if (vhia!=null) {
			if (vhia.type==ValueSMD.BUFFER && vhia.buffer_value!=null) {
				byte[] buff=new byte[vhia.buffer_value.length];
				for (int i=0;i<buff.length;i++)
					buff[i]=vhia.buffer_value[i];
				return buff;
			}
			return null;
		}
		return null;	
	} //..getBuff
	
	@Override
	public int readBuff(int code,int pos,int rang) {
		ValueSMD vhia=findCode(code, rang);
		// Returns the byte as unsigned (0..255), or -1 when there is no buffer entry or pos is at
		// or past its end.
		if (vhia!=null && vhia.type==ValueSMD.BUFFER && vhia.buffer_value!=null && pos<vhia.buffer_value.length)
			return vhia.buffer_value[pos] & 0xFF;
		return -1;
	} //..readBuff	
	
	
	
	/**
	 * Each tag name maps to its own list of values. New lists are created under the map lock, and
	 * each list is then locked on its own.
	 */
	Map<String,Vector<Value>> tags=Collections.synchronizedMap(new HashMap<String,Vector<Value>>()); //Map<Tag_Name,Tab_Tag_Value>

	/**
	 * Compares with equals; a null list, meaning an unknown tag name, contains nothing.
	 */
	public static boolean containValue(Vector<Value> tab_value,Value v) {
		if (tab_value!=null) {
			synchronized (tab_value) {
				for (Value value : tab_value)
					if (value.equals(v))
						return true;
			}  //..synchronized		
		}
		return false;
	} //..containValue

	@Override
	public void addTag(String name, Value value) {
		synchronized (tags) {
			Vector<Value> tab_value=tags.get(name);
			if (tab_value==null) {
				tab_value=new Vector<Value>();
				tags.put(name, tab_value);
			} 
			synchronized (tab_value) {
				// Stores value.toConstant() rather than the value given. Duplicates are allowed
				// here.
				tab_value.add(value.toConstant());		
			} //..synchronized				
		} //..synchronized		
	} //..addTag	
		
	

	@Override
	public boolean haveTag(String name, Value value) {
		return containValue(tags.get(name), value);
	} //..haveTag	
	
	
	@Override
	public boolean addOnce(String name, Value value) {
		// The check and the add run under one hold of the map lock; addTag takes the same lock
		// again, which is allowed because Java monitors are reentrant.
		synchronized (tags) {
			if (!containValue(tags.get(name), value)) {
				addTag(name, value);
				return true;
			}
		} //..synchronized
		return false;
	} //..addOnce		


	@Override
	public boolean removeTag(String name, Value value) {
		Vector<Value> tab_value=tags.get(name);
		if (tab_value!=null) {
			synchronized (tab_value) {
				for (int i=0;i<tab_value.size();i++)
					if (tab_value.get(i).equals(value)) {
						// Only the first equal value is removed.
						tab_value.removeElementAt(i);
						return true;
					}
				return false;
			} //..synchronized
		} 
		return false;				
	} //..removeTag	

	@Override
	public boolean clearTag(String name) {
		Vector<Value> tab_value=tags.get(name);
		if (tab_value!=null) {
			synchronized (tab_value) {
				// The emptied list stays in the map, and the result is true even if the list was
				// already empty.
				tab_value.removeAllElements();
			} //..synchronized
			return true;
		}
		return false;
	} //..clearTag
	
	@Override
	public void getTag(String name, TagReader callback){
		if (callback!=null) {
			Vector<Value> tab_value=tags.get(name);
			if (tab_value==null)
				callback.tagValues(this,name, new Value[0]);
			else
				callback.tagValues(this,name, tab_value.toArray(new Value[0]));
		} //..if (callback
	} //..getTag
	
	
} //..class ImplVirtualSpot
