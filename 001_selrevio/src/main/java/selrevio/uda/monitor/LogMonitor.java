/*
 * Prints each device callback to standard output as one line that starts with "LCR[" and the log
 * name given at construction. Only params stores anything: it records the name a device reports in
 * a map keyed by that Device. Every other callback looks the device up in that map to label its
 * line. So a device's events are labelled by name only after its params call has been received;
 * before that they show "-unknow-".
 */
package selrevio.uda.monitor;

import java.util.HashMap;

import selrevio.uda.Device;
import selrevio.uda.Monitor;

/**
 * Monitor servant à afficher les informations reçues d'un device sous sa forme "Log".
 */
public class LogMonitor implements Monitor {

	/**
	 * Constructeur de Log-Monitor, à partir d'un nom de log
	 * @param vname Nom de log
	 */
	public LogMonitor(String vname) {
		name = vname;
		// The map stays null until the first params call, which is why each lookup below tests for
		// null before reading it.
		namedDevices = null;
	}
	
	@Override
	public void params(Device dev, String dname, int type_device,
			int nb_sensor, int nb_actuator, boolean can_log) {
		// The device name printed here comes straight from the argument, not from the map, so
		// params never shows "-unknow-".
		System.out.println("LCR[" + name + "] params :" 
				+ " name = " + dname
				+ " // type_device = " + type_device
				+ " // nb_sensor = " + nb_sensor
				+ " // nb_actuator = " + nb_actuator
				+ " // can_log = " + can_log);
		// Created on first use; a second params call for the same device replaces the name stored
		// earlier, since put overwrites the existing entry.
		if (namedDevices == null) namedDevices = new HashMap<Device, String>();
		namedDevices.put(dev, dname);
	}

	@Override
	public void moveCapacity(Device dev, int movement_type, int power_min,
			int power_moy, int power_max) {
		// The same three-step lookup is repeated in each callback below. A null map and a device
		// absent from the map both end in "-unknow-". For example, a sensorValue call for a device
		// whose params was never received prints "[Device : -unknow-]".
		String dname = null;
		if (namedDevices != null) dname = namedDevices.get(dev);
		if (dname == null) dname = "-unknow-";
		System.out.println("LCR[" + name + "][Device : " + dname + "] moveCapacity :"
				+ " movement_type = " + movement_type
				+ " // power_min = " + power_min
				+ " // power_moy = " + power_moy
				+ " // power_max = " + power_max);
	}

	@Override
	public void sensorParam(Device dev, int sensor_id, String sname, int type_sensor,
			int type_value, boolean observable) {
		String dname = null;
		if (namedDevices != null) dname = namedDevices.get(dev);
		if (dname == null) dname = "-unknow-";
		System.out.println("LCR[" + name + "][Device : " + dname + "] sensorParam :"
				+ " sensor_id = " + sensor_id
				+ " // name = " + sname
				+ " // type_sensor = " + type_sensor
				+ " // type_value = " + type_value
				+ " // observable = " + observable);
	}

	@Override
	public void actuatorParam(Device dev, int actuator_id, String aname, int type_actuator,
			int type_value) {
		String dname = null;
		if (namedDevices != null) dname = namedDevices.get(dev);
		if (dname == null) dname = "-unknow-";
		System.out.println("LCR[" + name + "][Device : " + dname + "] actuatorParam :"
				+ " actuator_id = " + actuator_id
				+ " // name = " + aname
				+ " // type_actuator = " + type_actuator
				+ " // type_value = " + type_value);
	}

	@Override
	public void state(Device dev, boolean ready, boolean config_changed) {
		String dname = null;
		if (namedDevices != null) dname = namedDevices.get(dev);
		if (dname == null) dname = "-unknow-";
		System.out.println("LCR[" + name + "][Device : " + dname + "] state :"
				+ " ready = " + ready
				+ " // config_changed = " + config_changed);
	}

	@Override
	public void sensorValue(Device dev, int sensor_id, int value) {
		String dname = null;
		if (namedDevices != null) dname = namedDevices.get(dev);
		if (dname == null) dname = "-unknow-";
		// The int, float and byte[] overloads print the same prefix and differ only in the type
		// tag appended after the value.
		System.out.println("LCR[" + name + "][Device : " + dname + "] sensorValue :"
				+ " sensor_id = " + sensor_id
				+ " // value = " + value + " (int)");
	}

	@Override
	public void sensorValue(Device dev, int sensor_id, float value) {
		String dname = null;
		if (namedDevices != null) dname = namedDevices.get(dev);
		if (dname == null) dname = "-unknow-";
		System.out.println("LCR[" + name + "][Device : " + dname + "] sensorValue :"
				+ " sensor_id = " + sensor_id
				+ " // value = " + value + " (float)");
	}

	@Override
	public void sensorValue(Device dev, int sensor_id, byte[] value) {
		String dname = null;
		if (namedDevices != null) dname = namedDevices.get(dev);
		if (dname == null) dname = "-unknow-";
		// Only the length of the array is printed, not its contents; a 4-byte value shows as
		// "[[4]] (TBytes)".
		System.out.println("LCR[" + name + "][Device : " + dname + "] sensorValue :"
				+ " sensor_id = " + sensor_id
				+ " // value = [[" + value.length + "]] (TBytes)");
	}
	
	@Override
	public void moved2D(Device dev, float dx, float dy, float da) {
		String dname = null;
		if (namedDevices != null) dname = namedDevices.get(dev);
		if (dname == null) dname = "-unknow-";
		System.out.println("LCR[" + name + "][Device : " + dname + "]Moved2D :"
				+ " dx = " + dx
				+ " // dy = " + dy
				+ " // da = " + da);
	}

	@Override
	public void moved3D(Device dev, float dx, float dy, float dz,
			float ax, float ay, float az) {
		String dname = null;
		if (namedDevices != null) dname = namedDevices.get(dev);
		if (dname == null) dname = "-unknow-";
		System.out.println("LCR[" + name + "][Device : " + dname + "] Moved3D :"
				+ " dx = " + dx
				+ " // dy = " + dy
				+ " // dz = " + dz
				+ " // ax = " + ax
				+ " // ay = " + ay
				+ " // az = " + az);
	}

	@Override
	public void log(Device dev, String text) {
		String dname = null;
		if (namedDevices != null) dname = namedDevices.get(dev);
		if (dname == null) dname = "-unknow-";
		// The text is appended as received, after the log name and the resolved device name.
		System.out.println("LCR[" + name + "][Device : " + dname + "] Log : " + text);
	}

	
	// Variables membres --------------------------------------------------------------------------
	
	String name;
	/**
	 * Maps each Device to the name from its most recent params call; null until the first one.
	 */
	HashMap<Device, String> namedDevices;
	
}
