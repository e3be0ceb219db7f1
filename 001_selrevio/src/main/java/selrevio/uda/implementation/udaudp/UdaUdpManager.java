/*
 * Runs the UDA side of the hub: it exposes local devices to other spots and links to devices
 * exposed by them. Local devices get an id and an ExposedDevice wrapper kept in two maps, and a
 * version published on the local spot under SMD_DEVICE tells peers whether any are exposed. Remote
 * devices are reached through VirtualDevice objects keyed by spot id and device id. Every UDA
 * message enters through receive, which dispatches on its first byte. Request callbacks are
 * matched to replies by response id, and device-list waiters by spot.
 */
package selrevio.uda.implementation.udaudp;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import selrevio.SELREVIO;
import selrevio.hubudp.Hub;
import selrevio.hubudp.LocalSpot;
import selrevio.hubudp.MessageReceiver;
import selrevio.hubudp.Spot;
import selrevio.uda.Device;
import selrevio.uda.net.ExposedDeviceResponse;
import selrevio.uda.net.ResponseDevice;
import selrevio.uda.net.UdaUdp;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.DataReader;
import selrevio.util.databytes.DataWriter;

public class UdaUdpManager implements MessageReceiver{

	/**
	 * Command bytes leading each UDA message. Requests and replies pair as
	 * DEVICE_LIST/EXPOSED_DEVICE, OBSERVER_LIST/LIST_OBSERVER, QUERY_DEVICE/RESPONSE_DEVICE and
	 * LINKED_LIST/LIST_LINKED.
	 */
	public static final byte DEVICE_LIST=20;
	public static final byte EXPOSED_DEVICE=21;
	public static final byte TO_DEVICE=22;
	public static final byte FROM_DEVICE=23;
	public static final byte ADD_OBSERVER=24;
	public static final byte REMOVE_OBSERVER=25;
	public static final byte UNEXPOSE_DEVICE=26;
	public static final byte OBSERVER_LIST=27;
	public static final byte LIST_OBSERVER=28;
	public static final byte QUERY_DEVICE=29;
	public static final byte RESPONSE_DEVICE=30;
	public static final byte LINKED_LIST=31;
	public static final byte LIST_LINKED=32;
	
	//---------------- expose ---------------------
	int nb_device_exposed=0;
	/**
	 * Ids start at 1; expose and unexposeDevice use 0 to mean no id.
	 */
	int next_id=1;
	/**
	 * Bumped on each change while devices are exposed, wrapping from 65000 back to 1; a peer
	 * reading 0 here is treated as exposing nothing.
	 */
	int hi_device_version=0;
	/**
	 * Two-way index of exposed devices; expose and unexposeDevice keep both maps and
	 * nb_device_exposed in step.
	 */
	Map<Device,Integer> managedDtoId=new HashMap<Device,Integer>();
	Map<Integer,ExposedDevice> managedIdtoD=new HashMap<Integer,ExposedDevice>();

	//---------------- linked device ----------------
	Map<String, VirtualDevice> linkedDevice=new HashMap<String, VirtualDevice>();

	//---------------- request exposed device ----------------
	Vector<ExposedDeviceWaiter> edWaiters=new Vector<ExposedDeviceWaiter>();


	//----------------- request on exposed device ----------
	int next_response_id=1;
	/**
	 * Callbacks for pending requestDevice calls, keyed by response id and removed when the
	 * matching RESPONSE_DEVICE arrives.
	 */
	Map<Integer,ResponseDevice> reqWaiters=new HashMap<Integer,ResponseDevice>();
	
	Hub hub;

	public UdaUdpManager(Hub newHub) {
		hub=newHub;
		// Registers for UDA-channel messages, which all arrive through receive.
		hub.addReceiver(SELREVIO.UDA, "UdaUdp", this);
	}

	//--------------------------- interface d'exposition de device ------------------------
	public int expose(Device device) {
		// Exposing the same device twice returns its first id; 0 is returned once
		// MAX_EXPOSED_DEVICE is reached.
		Integer existing_id=managedDtoId.get(device);
		if(existing_id!=null) {// already exposed
			return existing_id.intValue();
		}
		if(nb_device_exposed>=UdaUdp.MAX_EXPOSED_DEVICE) {//too much device
			return 0;
		}
		// Skips ids still in use, so after wrap-around a live id is not handed out again; e.g.
		// with 1 and 2 taken and next_id 1, the loop stops at 3.
		while(managedIdtoD.containsKey(next_id)) {
			next_id++;
			if(next_id<=0)next_id=1;
		}
		int device_id=next_id;
		next_id++;
		managedDtoId.put(device, device_id);
		ExposedDevice edevice=new ExposedDevice(this, device_id, device);
		managedIdtoD.put(device_id, edevice);
		nb_device_exposed++;
		updateHiaDevice();
		return device_id;
	}
	/**
	 * Maps and count are updated before unexpose tells the observers; returns the old id, or 0 if
	 * the device was not exposed.
	 */
	public int unexposeDevice(Device device) {
		Integer existing_id=managedDtoId.remove(device);
		if(existing_id!=null) {// device was exposed
			ExposedDevice edevice=managedIdtoD.remove(existing_id);
			nb_device_exposed--;
			updateHiaDevice();
			edevice.unexpose();
			return existing_id;
		}
		return 0;
	}
	public Device linkDevice(Spot target, int device_id) {
		// One VirtualDevice per remote spot and device id; e.g. local id A and device 4 give key
		// "A:4". Later links return the same object after incLink.
		String vid=target.getIdLocal()+":"+device_id;
		VirtualDevice vdevice = linkedDevice.get(vid);
		if(vdevice==null) {
			vdevice=new VirtualDevice(this, vid, target, device_id);
			linkedDevice.put(vid, vdevice);
		} else {
			vdevice.incLink();
		}
		return vdevice;
	}
	protected void remove(VirtualDevice vdevice) {
		linkedDevice.remove(vdevice.id);
	}
	public void exposedDevices(Spot target, ExposedDeviceResponse cb) {
		// A local target is answered at once from the maps; a remote one advertising version 0
		// gets an empty list without a round trip; otherwise the callback waits in edWaiters for
		// that spot's EXPOSED_DEVICE reply.
		if(target.isLocalSpot()) {
			int rep[][]=new int[nb_device_exposed][2];
			int i=0;
			for(ExposedDevice edevice:managedIdtoD.values()) {
				rep[i][0]=edevice.id;
				rep[i][1]=edevice.type;
				i++;
			}
			cb.exposedDevice(target, rep);
		} else {
			if(target.getInt(SELREVIO.SMD_DEVICE)==0) {
				cb.exposedDevice(target, new int[0][0]);
			} else {
				edWaiters.add(new ExposedDeviceWaiter(target,cb));
				target.send(SELREVIO.UDA, DEVICE_LIST);
			}
		}
	}
	public boolean requestDevice(Spot target, int device_id, DataReader paquet_request, ResponseDevice cb_response, boolean auto_dispose) {
		int response_id=0;
		// Response id 0 means no reply is awaited; ids run 1 to 60000, then wrap to 1.
		if(cb_response!=null) {
			response_id=next_response_id++;
			if(next_response_id>60000)next_response_id=1;
			reqWaiters.put(Integer.valueOf(response_id), cb_response);
		}
		
		// Message: QUERY_DEVICE, device id, response id, then the request bytes.
		DataWriter wcmd=DataBytes.writer();
		wcmd.writeByte(QUERY_DEVICE);
		wcmd.writeInt(device_id);
		wcmd.writeInt(response_id);
		wcmd.writeData(paquet_request);
		target.send(SELREVIO.UDA, wcmd.flushReader());
		
		// The caller's packet is disposed only after it has been written into the message.
		if(auto_dispose)paquet_request.dispose();
		return true;
	}
	
	//------------------------- pour l'interfacage avec le spot --------------
	protected void updateHiaDevice() {
		// With nothing exposed the SMD_DEVICE entry is removed; otherwise the new version is set
		// through hub.whenReady, which hands over the local spot.
		if(nb_device_exposed==0) {
			LocalSpot localspot=hub.localSpot();
			if(localspot!=null)localspot.removeAll(SELREVIO.SMD_DEVICE);
		} else {
			hi_device_version++;
			if(hi_device_version>65000)hi_device_version=1;
			hub.whenReady((localspot)->{
				localspot.setInt(SELREVIO.SMD_DEVICE, hi_device_version);
			});
		}
	}

	@Override
	public synchronized void receive(Spot sender, DataReader message, int protocole) {
		int cmd=message.readByte();
		switch(cmd) {

		case DEVICE_LIST:
			{	DataWriter wcmd=DataBytes.writer();
			wcmd.writeByte(EXPOSED_DEVICE);
			// Count first, then id/type pairs, read back in this order by the EXPOSED_DEVICE case.
			wcmd.writeInt(nb_device_exposed);
			for(ExposedDevice expdevice:managedIdtoD.values()) {
				wcmd.writeInt(expdevice.id);
				wcmd.writeInt(expdevice.type);
			}
			sender.send(SELREVIO.UDA, wcmd.flushReader());
			}
			break;
		case EXPOSED_DEVICE:
			{
				int nd;
				int [][]device_list=null;//ici pour ne decoder qu'un seul fois si plusieurs resquetes attendu
				if(edWaiters!=null && !edWaiters.isEmpty()) {
					for(int nedw=0;nedw<edWaiters.size();nedw++) {
						ExposedDeviceWaiter waiter=edWaiters.get(nedw);
						// Waiters are matched by spot identity; each match is served and removed,
						// and nedw steps back so the next waiter is not skipped. A reply with no
						// waiter is left unread.
						if(waiter.spot==sender) {
							if(device_list==null) {
								nd=message.readInt();
								device_list=new int[nd][2];
								for(int i=0;i<nd;i++) {
									device_list[i][0]=message.readInt();
									device_list[i][1]=message.readInt();
								}
							}
							waiter.cb.exposedDevice(waiter.spot, device_list);
							edWaiters.removeElementAt(nedw);
							nedw--;
						}
					}
				}
				device_list=null;
			}
			break;

		case TO_DEVICE: 
			{
				int device_id=message.readInt();
				ExposedDevice edevice=managedIdtoD.get(device_id);
				if(edevice!=null) {
					// TO_DEVICE passes response id 0, so no RESPONSE_DEVICE is sent.
					edevice.performToDevice(sender, message, 0);
				}
			}
			break;
		case FROM_DEVICE: 
			{
				int device_id=message.readInt();
				// Events from a remote device go to the VirtualDevice linked under the sender's
				// key; unlinked ones are dropped.
				VirtualDevice vdevice=linkedDevice.get(sender.getIdLocal()+":"+device_id);
				if(vdevice!=null) {
					vdevice.performFromDevice(sender, message);
				}
			}
			break;
		case ADD_OBSERVER:
			{
				int device_id=message.readInt();
				ExposedDevice edevice=managedIdtoD.get(device_id);
				if(edevice!=null) {
					edevice.addObserver(sender);
				}
			}
			break;
		case REMOVE_OBSERVER:
			{
				int device_id=message.readInt();
				ExposedDevice edevice=managedIdtoD.get(device_id);
				if(edevice!=null) {
					edevice.removeObserver(sender);
				}
			}
			break;

		case UNEXPOSE_DEVICE:
			{
				int device_id=message.readInt();
				VirtualDevice vdevice=linkedDevice.get(sender.getIdLocal()+":"+device_id);
				if(vdevice!=null) {
					linkedDevice.remove(vdevice.id);
					vdevice._down(false);// ne pas informer la remote car unexpose fait par remote donc deja informe...
				}
			}
			break;

		case OBSERVER_LIST:
			{
				DataWriter wcmd=DataBytes.writer();
				wcmd.writeByte(LIST_OBSERVER);
				// Header holds the total observer count and a zero int, then for each device its
				// id, its count and each observer's global id.
				int nb_obs=0;
				for(ExposedDevice expdevice:managedIdtoD.values()) {
					nb_obs+=expdevice.observers.size();
				}
				wcmd.writeInt(nb_obs);
				wcmd.writeInt(0);
				for(ExposedDevice expdevice:managedIdtoD.values()) {
					wcmd.writeInt(expdevice.id);
					wcmd.writeInt(expdevice.observers.size());
					for(Spot obs:expdevice.observers) {
						wcmd.writeString(obs.getIdGlobal());
					}
				}
				sender.send(SELREVIO.UDA, wcmd.flushReader());
			}
			break;
			
		case QUERY_DEVICE:
			{
				int device_id=message.readInt();
				ExposedDevice edevice=managedIdtoD.get(device_id);
				int response_id=message.readInt();
				if(edevice!=null) {
					edevice.performToDevice(sender, message, response_id);
				} else {
					// Unknown device: reply with code 0 so the requester's callback still fires.
					if(response_id > 0) {//failed
						internalResponseDevice(sender,device_id,response_id,0,null);
					}
				}
			}
			break;
			
		case RESPONSE_DEVICE: 
			{	
				int device_id=message.readInt();
				int response_id=message.readInt();
				// Removing the waiter means a later reply with the same id is ignored.
				ResponseDevice respd=reqWaiters.remove(Integer.valueOf(response_id));
				if(respd!=null) {
					// Body mirrors internalResponseDevice: code byte, presence flag, then optional
					// payload.
					int code_perform =message.readByte();
					boolean have_paquet_response =message.readBool();
					if(have_paquet_response) {
						respd.deviceResponse(sender, device_id, code_perform, message.cloneRest());
					} else {
						respd.deviceResponse(sender, device_id, code_perform, null);
					}
				}
			}
			break;
			
		case LINKED_LIST:
			{
				DataWriter wcmd=DataBytes.writer();
				wcmd.writeByte(LIST_LINKED);
				Collection<VirtualDevice> list=linkedDevice.values();
				// Count, then a global spot id and device id for each linked device.
				wcmd.writeInt(list.size());
				for(VirtualDevice vdev:list) {
					wcmd.writeString(vdev.target.getIdGlobal());
					wcmd.writeInt(vdev.device_id);
				}
				sender.send(SELREVIO.UDA, wcmd.flushReader());
			}
			break;
		}
		message.dispose();
	}
	protected void internalResponseDevice(Spot spot, int device_id, int response_id, int code_perform, DataReader paquet) {
		// Builds RESPONSE_DEVICE, device id, response id, code byte, presence flag and payload;
		// the given packet is disposed here, so callers must not reuse it.
		DataWriter wc=DataBytes.writer().b(RESPONSE_DEVICE).i(device_id).i(response_id).b(code_perform);
		if(paquet!=null) {
			wc.writeBool(true);
			wc.writeData(paquet);
			paquet.dispose();
		} else {
			wc.writeBool(false);
		}
		spot.send(SELREVIO.UDA, wc.flushReader());
	}
}
