/*
 * Performs no real work: it writes each log, move and actuator command to standard output,
 * prefixed with the device name, and then returns true. Actuator commands are labelled from the
 * inherited actuators list when an entry exists at that position.
 */
package selrevio.uda.device;

import selrevio.uda.UDA;

public class LogDevice extends BaseDevice {
	
	public LogDevice(String vname, int vtype_device, boolean vcan_log) {	
		super(vname,vtype_device,vcan_log) ;
		
		// ready(true) is called once, here in the constructor; nothing else in this class calls
		// it.
		ready(true);
	}
		
	@Override
	public void setMoveCapacity(int vmovement_type, int vpower_min, int vpower_moy, int vpower_max) {
		super.setMoveCapacity(vmovement_type,vpower_min,vpower_moy,vpower_max) ;
	}
	
	@Override
	public boolean log(String text) {
		System.out.println("LD["+name+"] Log : "+text);
		return true ;
	}

	@Override
	public boolean move(int cmd,int power){
		System.out.println("LD["+name+"] Move : "+UDA.labelMove(cmd)+" // power : "+power);
		return true ;
	}
	
	@Override
	public boolean action(int actuator_id,int value){
		String actuator_label = "-unknow-" ;
		// The actuator id is used as a position in the actuators list, not matched against
		// SADescriptor.id. A missing list, or an id at or beyond the list size, leaves the
		// -unknow- label.
		SADescriptor desc = actuators == null || actuator_id >= actuators.size() ? null : actuators.get(actuator_id);
		if(desc !=null) actuator_label = desc.name;
		
		System.out.println("LD["+name+"] Action on actuator#"+actuator_label+"# (id="+actuator_id+"): "+value+" (int)");
		return true ;
	}
	
	@Override
	public boolean action(int actuator_id,float value){
		String actuator_label = "-unknow-" ;
		SADescriptor desc = actuators == null || actuator_id >= actuators.size() ? null : actuators.get(actuator_id);
		if(desc !=null) actuator_label = desc.name;

		System.out.println("LD["+name+"] Action on actuator#"+actuator_label+"# (id="+actuator_id+"): "+value+" (float)") ;
		return true ;
	}
	
	@Override
	public boolean action(int actuator_id,byte[] value){
		String actuator_label = "-unknow-" ;
		SADescriptor desc = actuators == null || actuator_id >= actuators.size() ? null : actuators.get(actuator_id);
		if(desc !=null) actuator_label = desc.name;
		

		// Only the byte count is printed, so a 3-byte array shows as [[3]].
		System.out.println("LD["+name+"] Action on actuator#"+actuator_label+"# (id="+actuator_id+"): [["+value.length+"]] (TBytes)");
		return true ;
	}
}
