package selrevio.agentu.implementation;

import java.util.Vector;

import selrevio.SELREVIO;
import selrevio.agentu.PhysicalPlugRule;
import selrevio.agentu.implementation.amanager.DeviceHoster;
import selrevio.agentu.implementation.amanager.HostedDevice;
import selrevio.agentu.implementation.amanager.RunAgentContext;
import selrevio.hubudp.Hub;
import selrevio.hubudp.Spot;
import selrevio.hubudp.SpotObserver;
import selrevio.uda.UDA;
import selrevio.uda.net.ExposedDeviceResponse;
import selrevio.uda.net.ResponseDevice;
import selrevio.uda.net.UdaUdp;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.DataReader;
import selrevio.util.databytes.DataWriter;

/**
 * 
 * Link between the hub and the device system management
 * Is an observer of the hub.
 *
 */
public class DeviceDetector implements SpotObserver, ExposedDeviceResponse, ResponseDevice {
	/**
	 * The list of the spot hosting device
	 */
	Vector<DeviceHoster> hosters;

	/**
	 * The {@link RunAgentContext} of the context {@link AgentManager} running the machine
	 */
	RunAgentContext racontext;
	
	/**
	 * Static paquet request for the get name of a device
	 */
	DataReader query_name_paquet;
	
	/**
	 * Initialize the local.
	 * Add it self as an observer of the hub
	 * @param racontext the context running the agents
	 * @param hub the hub of spot
	 */
	public DeviceDetector(RunAgentContext racontext, Hub hub) {
		this.racontext = racontext;
		hosters = new Vector<DeviceHoster>();
		
		DataWriter writer = DataBytes.writer();
		UDA.encodeGetParams(writer);
		// The name query is encoded once here and the same reader is passed to every name request
		// sent from exposedDevice.
		query_name_paquet = writer.flushReader();
		
		// Add it self as an observer of the hub
		hub.addSpotObserver(this);
	}

	@Override
	public void up(Spot spot) {
		// nothing to do.
	}

	@Override
	public synchronized void updateSMD(Spot spot, boolean first_definition) { // le hub appelle les observeurs depuis plusieurs threads
		DeviceHoster dhoster = findHoster(spot.getIdGlobal());
		// version of the device list published by the spot
		int dversion = spot.getInt(SELREVIO.SMD_DEVICE);
		
		// A published device-list version of zero or less means the spot exposes no devices, so
		// its hoster is dropped below.
		if (dversion > 0) {
			// Only a new spot or a changed version triggers a new device-list query; with the same
			// version only the names are refreshed.
			if ((dhoster == null)||(dhoster.getDeviceListVersion() != dversion)) {
				// must query the device list.
				if (dhoster != null) {
					// The version is stored before the answer arrives, so a repeated update with
					// the same version does not query again.
					dhoster.setDeviceListVersion(dversion);
				} else {
					dhoster = new DeviceHoster(racontext, spot, dversion);					
					hosters.add(dhoster);
				}
				// The answer comes back later through exposedDevice on this object.
				UdaUdp.exposedDevices(spot, this);
			}
			
			// update name (node name, then spot name)
			dhoster.setNodeName(spot.getString(Spot.HOST_NAME));
			dhoster.setSpotName(spot.getString(Spot.SPOT_NAME));
			
		} else {
			// just remove this hoster if any
			if (dhoster != null) {
				hosters.remove(dhoster);
				dhoster.removeAllDevice(); // ses devices ne sont plus exposés : les slots pluggués sont libérés
			}
		}
	}

	@Override
	public synchronized void down(Spot spot) {
		// remove the hoster to the list of host.
		DeviceHoster dhoster = findHoster(spot.getIdGlobal());
		if (dhoster != null) {
			hosters.remove(dhoster);
			dhoster.removeAllDevice();
		}
	}

	/*
	 * (non-Javadoc)
	 * <br>This method mean that the context of hub changed.
	 * Nothing really to do.
	 * @param spot {@inheritDoc}
	 * @param chContext {@inheritDoc}
	 * @param contextId {@inheritDoc}
	 */
	@Override
	public void idContext(Spot spot, String chContext, String contextId) {
		// nothing to do.
	}

	@Override
	public synchronized void exposedDevice(Spot source, int[][] exposed_device) { // même verrou que updateSMD et down
		DeviceHoster dhoster = findHoster(source.getIdGlobal());
		// An answer for a spot whose hoster was dropped in the meantime (down or version zero) is
		// ignored.
		if (dhoster == null) return; // not concerned
		
		// list existing
		Vector<Integer> existing_devices = dhoster.getDeviceIds();

		// update or create the new devices.
		for(int i=0; i<exposed_device.length; i++) {
			int device_id = exposed_device[i][0];
			// Matched ids are taken out of the snapshot, so after the loop it holds only the ids
			// the spot no longer exposes.
			if (existing_devices.removeElement(device_id)) {
				// nothing to change in this case.
			} else {
				// create the device. will be plugged as soon as the name will be available.
				dhoster.addDevice(device_id, exposed_device[i][1], null);
				
				// request the name
				UdaUdp.requestDevice(dhoster.getSpot(), device_id, query_name_paquet, this, false);
			}
		}
		
		if (existing_devices.size() > 0) {// release the remaining devices.
			for(Integer vi: existing_devices) {
				dhoster.removeDevice(vi.intValue());
			}
		}
	}

	@Override
	public void deviceResponse(Spot target, int device_id, int code_perform, DataReader paquet_response) {
		// A failed or empty answer leaves the device anonymous; no new request is sent from here.
		if ((code_perform == UDA.OK)&&(paquet_response!=null)) {
			int cmd_uda = paquet_response.readByte();
			if (cmd_uda == UDA.PARAMS) { // the data are name
				String new_name = paquet_response.readString();
				if (new_name != null) {			
					// The lookup compares the spot object itself, not its global id.
					DeviceHoster dhoster = findHoster(target);
					if (dhoster != null) {
						HostedDevice hdevice = dhoster.getDevice(device_id);
						if (hdevice != null) {
							hdevice.setName(new_name);
						}
					}
				}
			}
		}
	}

	/**
	 * Find a device hoster.
	 * @param target the spot associated with the hoster.
	 * @return the hoster 'h' where h.getSpot() == target or null if not exist
	 */
	protected DeviceHoster findHoster(Spot target) {
		for(DeviceHoster dhoster: new Vector<DeviceHoster>(hosters)) { // copie : la liste change depuis d'autres threads
			if (dhoster.getSpot() == target) return dhoster;
		}
		return null;
	}

	/**
	 * Find a device hoster.
	 * @param id the id global of the spot associated with the hoster.
	 * @return the hoster 'h' where h.getSpot().getIdGlobal() == id or null if not exist
	 */
	protected DeviceHoster findHoster(String id) {
		if (id != null) {
			for(DeviceHoster dhoster: new Vector<DeviceHoster>(hosters)) {
				if (id.equals(dhoster.getSpot().getIdGlobal())) return dhoster;
			}
		}
		return null;
	}

	/**
	 * Find a specific device matching the settings.
	 * @param prule the setting research.
	 * @return null if not found else the device matching the filter.
	 */
	protected HostedDevice findDevice(PhysicalPlugRule prule) {
		// When several hosters hold a match, the first one in list order wins.
		HostedDevice hdevice = null;
		
		// try to retreive device match with the prule.
		for (DeviceHoster dh : new Vector<DeviceHoster>(hosters)) {
			hdevice = dh.findDevice(prule);
			if (hdevice != null) break; // found it !
		}
		
		return hdevice;
	}
}
