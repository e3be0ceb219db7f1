/*
 * Holds a device's description (name, type, logging flag, movement capacity and indexed lists of
 * sensor and actuator descriptors) and reports it to a Monitor through the get methods. Subclasses
 * fill it in with the protected setters and add methods, each of which clears new_config_fired.
 * Each change of readiness calls fireState with the new state and whether the configuration
 * changed, and becoming ready sets the flag again.
 */
package selrevio.uda.device;

import java.util.Vector;

import selrevio.uda.Monitor;
import selrevio.uda.UDA;

public class BaseDevice extends  MinimalDevice {
	protected String name ;
	protected int type_device;
	protected boolean can_log;
	
	protected int movement_type;
	protected int power_min;
	protected int power_moy;
	protected int power_max;
	
	protected Vector<SADescriptor> sensors;
	protected Vector<SADescriptor> actuators;
	
	protected boolean ready;
	
	/**
	 * Starts true, meaning nothing new to announce; any configuration change clears it, and only a
	 * transition to ready sets it again.
	 */
	protected boolean new_config_fired;
	
	public BaseDevice(String vname, int vtype_device,boolean vcan_log) {
		name=vname ;
		type_device = vtype_device ;
		can_log = vcan_log ;
		movement_type = UDA.NO_MOVE;
		power_min = 0 ;
		power_moy = 0 ;
		power_max = 0 ;
		
		sensors = null ;
		actuators = null ;
		ready = false ;
		
		new_config_fired=true;
	}
	
	public int nbSensor() {return sensors==null?0:sensors.size(); }
	public int nbActuator() { return actuators ==null?0:actuators.size(); }
	
	public boolean log(String text) {		
		if(can_log){
			System.out.println(text);
		}
		return can_log ;
	}


	// devices information
	public boolean getState(Monitor mon){
		mon.state(this,ready,false);
		return true;
	}
	public boolean getParams(Monitor mon) {
		mon.params(this,name,type_device,nbSensor(),nbActuator(),can_log);
		return true;
	}
	public boolean getMoveCapacity(Monitor mon) {
		mon.moveCapacity(this,movement_type,power_min,power_moy,power_max);
		return true;
	}

	public boolean getSensorParam(Monitor mon,int sensor_id){
		// An id at or past the end, or a device with no sensors, gives a null descriptor; the
		// monitor is still called back with an empty name and zero types, and the false return
		// marks the miss.
		SADescriptor desc = sensors == null || sensor_id >= sensors.size() ? null : sensors.get(sensor_id);
		if(desc == null ) mon.sensorParam(this, sensor_id,"",0,0,false);
		else  mon.sensorParam(this, sensor_id,desc.name,desc.type_sa,desc.type_value,desc.observable);

		return desc!=null;
	}

	public boolean getActuatorParam(Monitor mon,int actuator_id){
		// Same lookup as for sensors; actuators carry no observable flag.
		SADescriptor desc = actuators == null || actuator_id >= actuators.size() ? null : actuators.get(actuator_id);

		if(desc == null ) mon.actuatorParam(this, actuator_id,"",0,0);
		else  mon.actuatorParam(this, actuator_id,desc.name,desc.type_sa,desc.type_value);

		return desc!=null;
	}
	
	protected void setParams(String vname, int vtype_device,boolean vcan_log) {
		name=vname ;
		type_device = vtype_device ;
		can_log = vcan_log ;
		new_config_fired=false;
	}

	protected void setMoveCapacity(int vmovement_type, int vpower_min, int vpower_moy,int vpower_max){
		movement_type =  vmovement_type;
		power_min =  vpower_min;
		power_moy =  vpower_moy;
		power_max =  vpower_max;
		new_config_fired=false;

	}

	/**
	 * Ids are vector positions: the first sensor gets 0 and the next 1, which is how
	 * getSensorParam finds them again.
	 */
	protected int addSensor(String name, int type_sensor, int type_value,boolean observable){
		if( sensors==null)
			sensors = new Vector<SADescriptor>();

		int id = sensors.size();
		sensors.add( new SADescriptor(id,name,type_sensor,type_value,observable) );

		new_config_fired=false;
		return id;
	}

	protected int addActuator(String name, int type_actuator, int type_value){

		if( actuators==null)
			actuators = new Vector<SADescriptor>();

		int id = actuators.size();
		actuators.add( new SADescriptor(id,name,type_actuator,type_value,false) );

		new_config_fired=false;
		return id;
	}

	/**
	 * Later additions restart ids at 0; the flag is cleared only for a list that exists.
	 */
	protected void clearSensorsAndActuator(){
		if( sensors!=null) {
			sensors.removeAllElements();
			new_config_fired=false;
		}
		if( actuators!=null ) {
			actuators.removeAllElements();
			new_config_fired=false;
		}
	}

	/**
	 * Only a real transition fires, so calling ready(true) twice fires once. After addSensor the
	 * flag is false, so ready(true) calls fireState(true,true) and sets it; a later ready(false)
	 * then ready(true) with no change fires (false,false) and (true,false).
	 */
	protected void ready(boolean flag){
		if(flag!=ready){
			ready=flag;
			fireState(ready,!new_config_fired);
			if(ready)new_config_fired=true;
		}
	}
	
}
