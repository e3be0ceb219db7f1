/*
 * Forwards every Device call to the wrapped slave. Commands and log pass straight through. Each
 * call that takes a Monitor hands the slave MaskedMonitor.getMask(this, mon) instead of mon, so
 * the slave answers through that result rather than the caller's monitor.
 */
package selrevio.uda.device;

import selrevio.uda.Device;
import selrevio.uda.Monitor;
import selrevio.uda.monitor.MaskedMonitor;

public class DeviceWrapper implements Device {
	/**
	 * Package-visible so subclasses in this package, such as MoveAutoRepeater, can call the slave
	 * directly and skip their own overrides.
	 */
	Device slave ;
	public DeviceWrapper(Device vslave) {slave = vslave; }
	
	public boolean log(String text){ return slave.log(text); }
	public boolean move(int cmd,int power) {return slave.move(cmd,power); }
	public boolean action(int actuator_id,int value){ return slave.action(actuator_id,value) ;}
	public boolean action(int actuator_id,float value){ return slave.action(actuator_id,value); }
	public boolean action(int actuator_id,byte[] value){ return slave.action(actuator_id,value) ;}
	
	/**
	 * The mask is requested again on every call, with this wrapper as its first argument.
	 */
	public boolean getState(Monitor mon) { return slave.getState(MaskedMonitor.getMask(this, mon )); }
	public boolean getParams(Monitor mon) { return slave.getParams( MaskedMonitor.getMask(this, mon ) ); }
	public boolean getMoveCapacity(Monitor mon) { return slave.getMoveCapacity(MaskedMonitor.getMask(this, mon )); }	
	public boolean getSensorParam(Monitor mon,int sensor_id){return slave.getSensorParam( MaskedMonitor.getMask(this, mon ),sensor_id); }
	public boolean getActuatorParam(Monitor mon,int actuator_id){ return slave.getActuatorParam( MaskedMonitor.getMask(this, mon ),actuator_id); }
	
	public boolean readSensor(Monitor mon,int sensor_id){ return slave.readSensor( MaskedMonitor.getMask(this, mon ), sensor_id); }
	public boolean addListener(Monitor mon){ return slave.addListener(MaskedMonitor.getMask(this, mon )); }
	public boolean removeListener(Monitor mon){ return slave.removeListener(MaskedMonitor.getMask(this, mon )); }
}
