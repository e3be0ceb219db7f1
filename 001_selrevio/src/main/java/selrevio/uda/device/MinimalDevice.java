/*
 * Implements Device with every command and query returning false, so a subclass overrides only
 * what it supports. It also keeps a listener list that the protected fire methods notify. Callers
 * add and remove monitors. Each fire method walks the list while holding the list's own lock and
 * passes every notification to ThreadStack.perform instead of calling the monitor directly.
 */
package selrevio.uda.device;

import java.util.Vector;

import selrevio.uda.Device;
import selrevio.uda.Monitor;
import selrevio.util.thread.ThreadStack;

public class MinimalDevice implements Device {
	/**
	 * Created by the first successful addListener. Until then every fire method does nothing and
	 * removeListener returns false.
	 */
	Vector<Monitor> monitors =null ;
	
	public boolean log(String text){
		return false ;
	}
	public boolean move(int cmd,int power){return false ; }
	/**
	 * The int form widens to float, so a subclass that overrides only the float action also
	 * handles ints: action(2, 5) becomes action(2, 5.0f).
	 */
	public boolean action(int actuator_id,int value){ return action(actuator_id,(float)value) ; }
	public boolean action(int actuator_id,float value){return false ; }
	public boolean action(int actuator_id,byte[] value){ return false ; }
	
	public boolean getState(Monitor mon){ return false ; }
	// devices information
	public boolean getParams(Monitor mon){return false ; }
	public boolean getMoveCapacity(Monitor mon){return false ; }	
	public boolean getSensorParam(Monitor mon,int sensor_id){return false ; }
	public boolean getActuatorParam(Monitor mon,int actuator_id){return false ; }
	
	// monitoring sensors directly
	public boolean readSensor(Monitor mon,int sensor_id){return false ; }
	public synchronized boolean addListener(Monitor mon){
		if(mon==null)return false ;
		// Null is rejected and a monitor already in the list is refused, so each monitor appears
		// at most once and is notified once per event.
		if(monitors == null)
			monitors = new Vector<Monitor>();
		else if (monitors.contains(mon)) return false ;
		synchronized(monitors){ monitors.add(mon); }
		return true ;
	}
	public boolean removeListener(Monitor mon){
		if(monitors == null) return false ;
		synchronized(monitors){ return monitors.remove(mon); }
	}
	
	
	///////////// SERVICE OnlY
	protected void fireSensorValue(int sensor_id,int value){ 
		if(monitors != null)
			synchronized(monitors){
				// Each monitor gets its own lambda capturing this device and the values, and the
				// lambda is handed to ThreadStack.perform while the lock on monitors is held.
				for( Monitor mon : monitors)ThreadStack.perform(()->mon.sensorValue(this, sensor_id, value));
			} 
	}
	protected void fireSensorValue(int sensor_id,float value){ 
		if(monitors != null)
			synchronized(monitors){
				for( Monitor mon : monitors)ThreadStack.perform(()->mon.sensorValue(this, sensor_id, value));
			} 
	}
	protected void fireSensorValue(int sensor_id,byte[] value){ 
		if(monitors != null)
			synchronized(monitors){
				for( Monitor mon : monitors)ThreadStack.perform(()->mon.sensorValue(this, sensor_id, value));
			} 
	}
	
	protected void fireMoved2D(float dx,float dy,float da){ 
		if(monitors != null)
			synchronized(monitors){
				for( Monitor mon : monitors)ThreadStack.perform(()->mon.moved2D(this, dx, dy, da) );
			} 
	}

	protected void fireMoved3D(float dx,float dy,float dz,float ax,float ay,float az){ 
		if(monitors != null)
			synchronized(monitors){
				for( Monitor mon : monitors)ThreadStack.perform(()->mon.moved3D(this, dx, dy, dz, ax, ay, az) );
			} 
	}

	protected void fireLog(String text) {
		if(monitors != null)
			synchronized(monitors){
				for( Monitor mon : monitors)ThreadStack.perform(()->mon.log(this,text) );
			} 
		
	}
	protected void fireState(boolean ready,boolean config_changed){
		if(monitors != null)
			synchronized(monitors){
				for( Monitor mon : monitors)ThreadStack.perform(()->mon.state(this,ready,config_changed ) );
			} 
		
	}
}
