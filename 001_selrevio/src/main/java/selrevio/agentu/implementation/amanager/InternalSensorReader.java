package selrevio.agentu.implementation.amanager;

import selrevio.agentu.SensorTarget;
import selrevio.uda.Device;
import selrevio.uda.monitor.MinimalMonitor;
import selrevio.util.value.Value;

/**
 * Internal sensor reader.
 * 
 * <p>Reads one sensor of a device and forwards the value
 * to its master.</p>
 *
 */
class InternalSensorReader extends MinimalMonitor {
	/**
	 * Reference on the master that manage this sensor reader
	 */
	SensorReader master;

	/**
	 * the target where to set the sensor value
	 */
	SensorTarget starget;
	
	/**
	 * Delegation from the master the creation of every internal sensor reader
	 * @param master the reader receiving the values
	 * @param starget
	 * @param device
	 */
	protected InternalSensorReader(SensorReader master, SensorTarget starget, Device device) {
		this.master = master;
		this.starget = starget;
		
		// The fields are set before the read is requested, since sensorValue uses master and
		// starget.
		device.readSensor(this, starget.getSensorId());
	}

	/**
	 * Reduced implementation of notifier unic fragment
	 */
	@Override
	public void sensorValue(Device dev, int sensor_id, int value) {
		// dev and sensor_id are not checked: each reader serves a single target, which receives
		// the value with an OK status.
		master.setField(starget, SensorTarget.OK, Value.i(value));
	}

	/**
	 * Reduced implementation of notifier unic fragment
	 */
	@Override
	public void sensorValue(Device dev, int sensor_id, float value) {
		master.setField(starget, SensorTarget.OK, Value.f(value));
	}

	/**
	 * Reduced implementation of notifier unic fragment
	 */
	@Override
	public void sensorValue(Device dev, int sensor_id, byte[] value) {
		master.setField(starget, SensorTarget.OK, Value.bs(value));
	}

}
