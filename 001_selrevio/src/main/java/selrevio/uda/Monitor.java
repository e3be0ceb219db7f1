package selrevio.uda;

/**
 * The notification for the manager. The callback are call from the virtual devices, drivers or from
 * the natives methods. It shouldn't block to avoid freezing the whole events system. So each
 * method should not be more complicated than a simple notification of an UI thread. The device
 * represent these following aspect of real devices. This can also be used as a listener of events.
 * The logic is like a very simple internet browser.
 * 
 */
public interface Monitor {

	/** The information about a device. */
	public void params(Device source, String name, int type_device, int nb_sensor, int nb_actuator,
			boolean can_log);

	/** The moving possibilities of the device. */
	public void moveCapacity(Device source, int movement_type, int power_min, int power_moy, int power_max);

	/** The information about a sensor. */
	public void sensorParam(Device source, int sensor, String name, int type_sensor, int type_value,
			boolean observable);

	/** The information about a actuator. */
	public void actuatorParam(Device source, int actuator, String name, int type_actuator, int type_value);

	/** The current state of the device. */
	public void state(Device source, boolean ready, boolean config_changed);

	/** A new sensor value. */
	public void sensorValue(Device source, int sensor, int value);

	/** @see Monitor#sensorValue(Device, int, int) */
	public void sensorValue(Device source, int sensor, float value);

	/** @see Monitor#sensorValue(Device, int, int) */
	public void sensorValue(Device source, int sensor, byte[] value);

	/** The current state of the device. */
	public void moved2D(Device source, float x, float y, float angle);

	/** The current state of the device. */
	public void moved3D(Device source, float x, float y, float z, float ax, float ay, float az);

	/** A message that the device is logging. */
	public void log(Device source, String message);

}
