package selrevio.agentu.implementation.amanager;

import java.util.Vector;

import selrevio.uda.Device;

/**
 * All the data belonging to a device.
 * 
 *
 */
public class HostedDevice {
	/**
	 * The hoster hosting the device.
	 */
	DeviceHoster hoster;
	
	/**
	 * The id that would have the device.
	 */
	int device_id;
	
	/**
	 * The UDA code describing the family of device.
	 */
	int device_type;
	
	/**
	 * The friendly name of the device.
	 */
	String device_name;

	/**
	 * The list describing all physical connector where the device is plugged.
	 * May be null or empty if not.
	 */
	Vector<PhysicalSlotManager> pluggedTo;
	
	/**
	 * Constructor.
	 * @param hoster the hoster by which the device is identified. cannot be null.
	 * @param deviceId the id in the perspective of the hoster
	 * @param deviceType the type of the device.
	 * @param name the name of the device, may be null
	 */
	protected HostedDevice(DeviceHoster hoster, int deviceId, int deviceType, String name) {
		this.hoster = hoster;
		device_id = deviceId;
		device_type = deviceType;
		device_name = name;
		// The slot list is created on the first plug only.
		pluggedTo = null;
	}

	/**
	 * Return the id.
	 * @return the id.
	 */
	public int getDeviceId() {
		return device_id;
	}
	/**
	 * Update its friendly name.
	 * <br>will notify the update to the hooster.
	 * @param new_name the new friendly name.
	 * @return true it it has changed.
	 */
	public boolean setName(String new_name) { // sans verrou : l'appel des règles prend celui des slots (ordre slot -> device de plug())
		// The same non-null name returns false without rerunning the rules; a null name is stored
		// and returns true, but no rule runs.
		if (((device_name != null)&&(device_name.equals(new_name)))) return false;
		device_name = new_name;
		
		// hoster is null after notifyDown, so a device that was removed triggers no rule when it
		// gets a name.
		if ((device_name != null)&&(hoster != null)) hoster.performRuleToNamedDevice(this);
		
		return true;
	}
	
	/**
	 * Indicate that the device cannot be longer used.
	 * All the planged slots will be individually cleaned.
	 * <br>Make the invert of method {@link #pluggedOn(PhysicalSlotManager)}
	 * and every link must be 'interrupted'.
	 */
	public void notifyDown() {
		Vector<PhysicalSlotManager> slots;
		synchronized(this) { // les slots sont débranchés hors de ce verrou : plug() prend celui du slot puis celui du device
			// The list is swapped out under the lock, so each slot is unplugged only once even if
			// notifyDown runs twice.
			slots = pluggedTo;
			pluggedTo = null;
		}
		if (slots != null) {
			// unplug all the plugged slot.
			for(int i=slots.size()-1; i>=0; i--) {
				slots.get(i).unplug(false, true);
			}
		}
		// hoster is cleared only after the slots are unplugged, because pluggedOff still uses it
		// to unlink.
		hoster = null;
	}
	
	/**
	 * Indicate that some slot on some agent referred
	 * some device.
	 * 
	 * In this case, this method is unsusably executed
	 * by the slot manager. The reference are updated
	 * and finally, the drivers'slot is given back.
	 * 
	 * @param sm the slot that was pluged
	 * @return the device linked by the hoster.
	 */
	protected synchronized Device pluggedOn(PhysicalSlotManager sm) {
		if (pluggedTo == null) pluggedTo = new Vector<PhysicalSlotManager>();
		pluggedTo.add(sm);
		
		// Requires hoster to be set, so the device must not have gone through notifyDown.
		return hoster.linkDevice(this);
	}
	
	/**
	 * Indicate that some slot on some agent un-referred
	 * some device.
	 * 
	 * In this case, this method is unsusably executed
	 * by the slot manager. The reference are updated
	 * and finally, the device is unlinked by the hoster.
	 * 
	 * @param sm the slot that was pluged
	 * @param remove_in_pluggedTo true if the remove can be done one sm, else false indicating that sm not more good in the map
	 * @param device the device plugged.
	 */
	protected synchronized void pluggedOff(PhysicalSlotManager sm, boolean remove_in_pluggedTo, Device device) {
		// Reached through notifyDown, pluggedTo is already null; nothing is removed, but the
		// device is still unlinked.
		if ((pluggedTo != null)&&(remove_in_pluggedTo)) pluggedTo.remove(sm);
		
		hoster.unlinkDevice(this, device);
	}

	/**
	 * Equality test according to the id and the spot of the hoster.
	 * @param hd the device which will be compared
	 * @return true if the same else false.
	 */
	public boolean equals(HostedDevice hd) {
		// Two devices are equal when their ids match and their hosters hold the very same spot
		// object; this overload is not used by collections.
		if ((this.device_id == hd.device_id)&&
			(this.hoster.spot == hd.hoster.spot)) return true;
		else return false;
	}
}
