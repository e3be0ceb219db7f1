package selrevio.agentu.implementation.amanager;

import java.util.Vector;

import selrevio.agentu.PhysicalPlugRule;
import selrevio.hubudp.Spot;
import selrevio.uda.Device;
import selrevio.util.base.Network;

/**
 * List the device associated with a spot.
 * In fact correspond to a Hub Object.
 *
 */
public class DeviceHoster {
	/**
	 * The {@link RunAgentContext} of the context {@link AgentManager} running the machine
	 */
	RunAgentContext racontext;

	/**
	 * The spot by which the device is hosted.
	 */
	Spot spot;
	
	/**
	 * The cached name of the spot
	 */
	String spot_name;
	
	/**
	 * The cached name of the node
	 */
	String node_name;
	
	/**
	 * The version of the list of the device.
	 */
	int device_version;
	
	/**
	 * List of device hosted.
	 */
	Vector<HostedDevice> devices;

	/**
	 * Constructor
	 * @param racontext the {@link RunAgentContext} running the agents
	 * @param spot the spot associated with the definition.
	 * @param deviceVersion the version of the device known.
	 */
	public DeviceHoster(RunAgentContext racontext, Spot spot, int deviceVersion) {
		this.racontext = racontext;
		this.spot = spot;
		device_version = deviceVersion;
		devices = new Vector<HostedDevice>();
		
		// Names stay null until the spot publishes them; until then NAME filters never match this
		// hoster.
		spot_name = null;
		node_name = null;
	}

	/**
	 * Return the spot by whichh the a device is hosted.
	 * @return
	 */
	public Spot getSpot() {
		return spot;
	}

	/**
	 * Return the version of the list of device
	 * @return the version pushed by the spot.
	 */
	public int getDeviceListVersion() {
		return device_version;
	}
	
	/**
	 * Change the version of the list of device.
	 * <br>do not notify something to the candidate device. use carefully.
	 * @param nv the new version to set.
	 */
	public void setDeviceListVersion(int nv) {
		device_version = nv;
	}
	
	/**
	 * add a new device in the list.
	 * @param deviceId The id of the device
	 * @param deviceType the UDA type of the device
	 * @param name its firendly name, null for a device with no name
	 * @return the new created device
	 */
	public HostedDevice addDevice(int deviceId, int deviceType, String name) {
		HostedDevice hdevice = new HostedDevice(this, deviceId, deviceType, name);
		// The device is listed before the rules run, so a rule can already find it through
		// getDevice or findDevice.
		devices.add(hdevice);
		// A device with a null name gets the anonymous rule; the named rule follows later from
		// HostedDevice.setName.
		if (name != null) {
			performRuleToNamedDevice(hdevice);
		} else {
			performRuleToAnonymousDevice(hdevice);
		}
		return hdevice;
	}
	
	/**
	 * Remove a device of the list.
	 * @param deviceId the id of the device
	 * @return true if effectively removed, else not present in the list.
	 */
	public boolean removeDevice(int deviceId) {
		for(int i=0; i<devices.size(); i++) {
			HostedDevice hd = devices.get(i);
			if (hd.device_id == deviceId) {
				// The device leaves the list before notifyDown, so it can no longer be found while
				// its slots unplug.
				devices.remove(i);
				hd.notifyDown();
				return true;
			}
		}
		return false;
	}

	/**
	 * Remove a device of the list.
	 * @param hdevice the device to remove
	 * @return true if effectively removed, else not present in the list.
	 */	
	public boolean removeDevice(HostedDevice hdevice) {
		// Vector.remove uses equals(Object); HostedDevice only overloads equals, so this match is
		// by identity.
		if (devices.remove(hdevice)) {
			hdevice.notifyDown();
			return true;
		}
		return false;
	}

	/**
	 * Update the cached name.
	 * @param name the new spot name
	 */
	public void setSpotName(String name) {
		spot_name = name;		
	}

	/**
	 * update the cache name.
	 * @param name the new node name
	 */
	public void setNodeName(String name) {
		node_name = name;
	}

	/**
	 * Number of device hosted by the hoster
	 * @return the number of device
	 */
	public int nbDevice() {
		return devices.size();
	}

	/**
	 * List the hosted device id to a vector.
	 * @return the list
	 */
	public Vector<Integer> getDeviceIds() {
		// A fresh vector is returned, so the caller may remove ids from it without touching the
		// device list.
		Vector<Integer> existing_devices = new Vector<Integer>();
		for(HostedDevice hdevice: devices) {
			existing_devices.add(Integer.valueOf(hdevice.device_id));
		}
		return existing_devices;
	}

	/**
	 * Cleaned all the devices.
	 */
	public void removeAllDevice() {
		// Devices stay listed while they are notified; the list is cleared only after every slot
		// was told.
		for(HostedDevice hdevice: devices) {
			hdevice.notifyDown();
		}
		devices.removeAllElements();
	}

	/**
	 * Return the hosted device according to its id
	 * @param deviceId the id to match
	 * @return  null if not matching, else the device where 'd.device_id == deviceId'
	 */
	public HostedDevice getDevice(int deviceId) {
		for(HostedDevice hdevice: devices) {
			if (hdevice.device_id == deviceId) return hdevice;			
		}
		return null;
	}

	/**
	 * Filter a hosted device according to the settings.
	 * 
	 * @param prule the setting research.
	 * @return null if not found else the device matching the filter.
	 */
	public HostedDevice findDevice(PhysicalPlugRule prule) {
		// A device matches only when the spot passes both the node filter and the spot filter, and
		// then the device filter.
		int node_key = prule.nodeKey();
		int spot_key = prule.spotKey();
		String gid = spot.getIdGlobal();

		// test the bench spot: node filter (all, by name, by ip) and spot filter (all, by name, by id).
		if (((node_key == PhysicalPlugRule.ALL)||
				((node_key == PhysicalPlugRule.NAME)&&
				 (node_name != null)&&(node_name.equals(prule.stringNodeFilter())))||
				((node_key == PhysicalPlugRule.IP)&&
				 (Network.isSameIp(spot.getIp(), prule.stringNodeFilter()))))&&
				((spot_key == PhysicalPlugRule.ALL)||
				 ((spot_key == PhysicalPlugRule.NAME)&&
				 (spot_name != null)&&(spot_name.equals(prule.stringSpotFilter())))||
				 ((spot_key == PhysicalPlugRule.ID)&&
				  (gid != null)&&(gid.equals(prule.stringSpotFilter()))))) {				
		
			// compare with the devices: all, by name, by type, by id.
			int device_key = prule.deviceKey();
			// The first device in insertion order that passes the device filter is returned; later
			// matches are ignored.
			for(HostedDevice device: devices) {
				if ((device_key == PhysicalPlugRule.ALL)||
						((device_key == PhysicalPlugRule.NAME)&&
						 (device.device_name != null)&&(device.device_name.equals(prule.stringDeviceFilter())))||
						((device_key == PhysicalPlugRule.TYPE)&&
						 (device.device_type == prule.intDeviceFilter()))||
						((device_key == PhysicalPlugRule.ID)&&
						 (device.device_id == prule.intDeviceFilter()))) {
					return device;
				}
			}
		}
		
		// Null when a node or spot filter fails or when no device passes the device filter.
		return null;
	}

	/**
	 * Call the {@link RunAgentContext#performRuleToAnonymousDevice(HostedDevice)}.
	 * @param hdevice
	 */
	protected void performRuleToAnonymousDevice(HostedDevice hdevice) {
		racontext.performRuleToAnonymousDevice(hdevice);
	}

	/**
	 * Call the {@link RunAgentContext#performRuleToNamedDevice(HostedDevice)}.
	 * @param hdevice
	 */
	protected void performRuleToNamedDevice(HostedDevice hdevice) {
		racontext.performRuleToNamedDevice(hdevice);
	}
	
	
	/**
	 * call the {@link RunAgentContext#linkDevice(DeviceHoster, HostedDevice)}.
	 * @param hdevice the hosted device that must be plugged.
	 * @return the plugged device.
	 */
	protected Device linkDevice(HostedDevice hdevice) {
		return racontext.linkDevice(this, hdevice);
	}

	/**
	 * call the {@link RunAgentContext#unlinkDevice(DeviceHoster, HostedDevice, Device)}.
	 * @param hdevice
	 */
	protected boolean unlinkDevice(HostedDevice hdevice, Device device) {
		return racontext.unlinkDevice(this, hdevice, device);
	}
}
