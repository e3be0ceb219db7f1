/*
 * Implements every Monitor callback with an empty body, so all device events are accepted and
 * dropped, and no state is kept. Because the class is public and not final, it can be passed
 * wherever a Monitor is required, or subclassed to override only the callbacks that matter.
 */
package selrevio.uda.monitor;

import selrevio.uda.Device;
import selrevio.uda.Monitor;

/**
 * Monitor n'ayant aucun effet sur les informations reçues d'un Device.
 */
public class MinimalMonitor implements Monitor {

	@Override
	public void params(Device dev, String dname, int type_device,
			int nb_sensor, int nb_actuator, boolean can_log) { }

	@Override
	public void moveCapacity(Device dev, int movement_type, int power_min,
			int power_moy, int power_max) { }

	@Override
	public void sensorParam(Device dev, int sensor_id, String sname, int type_sensor,
			int type_value, boolean observable) { }

	@Override
	public void actuatorParam(Device dev, int actuator_id, String aname,	int type_actuator,
			int type_value) { }

	@Override
	public void state(Device dev, boolean ready, boolean config_changed) { }

	@Override
	public void sensorValue(Device dev, int sensor_id, int value) { }

	@Override
	public void sensorValue(Device dev, int sensor_id, float value) { }

	/**
	 * The array is never read, so any value, including null, is accepted without effect.
	 */
	@Override
	public void sensorValue(Device dev, int sensor_id, byte[] value) { }

	@Override
	public void moved2D(Device dev, float dx, float dy, float da) { }

	@Override
	public void moved3D(Device dev, float dx, float dy, float dz, float ax, float ay, float az) { }

	@Override
	public void log(Device dev, String text) { }

}
