/*
 * Wraps a simulated device with an id, a type and an optional hosted device, and keeps the hosted
 * device's name matched to the name the device reports. Whichever of params or setHDevice runs
 * second pushes the name, so the order of the two calls does not matter.
 */
package selrevio.sim.implementation.simamanager;

import selrevio.agentu.implementation.amanager.HostedDevice;
import selrevio.uda.Device;
import selrevio.uda.monitor.MinimalMonitor;

class IdentifiedDevice extends MinimalMonitor {
	int id ;
	int type ;
	private HostedDevice hdevice ;
	Device device ;
	String name ;

	public IdentifiedDevice(int vid,Device vdevice,int vtype) {
		id = vid ;
		type = vtype ;
		hdevice = null ;
		device = vdevice ;
		name = null ;
		// Registers this object as the monitor, so the device's name comes back through params.
		device.getParams(this) ;
	}

	@Override
	public synchronized void params(Device dev, String dname, int type_device, int nb_sensor, int nb_actuator, boolean can_log) {
		this.name = dname ;
		if ( hdevice != null ) hdevice.setName(dname) ;
	}
	
	public synchronized void setHDevice(HostedDevice vhdevice) {
		hdevice = vhdevice ;
		if ( hdevice != null && name != null ) hdevice.setName(name) ;
	}
	
	/**
	 * Compares by reference, so only the very instance given to setHDevice matches, and null
	 * matches while none is set.
	 */
	public boolean isHDevice(HostedDevice vhdevice) {
		if ( hdevice == vhdevice ) return true ;
		return false ;
	}

}
