package selrevio.uda;

/**
 * An abstract device. It is the separation between real devices and the driver. A device represents
 * a real or logical device, for example a robot. It their was only limited interactions with real
 * devices using basic types.<br>
 * <br>
 * Many methods return a boolean. These booleans doesn't mean that the data have been actually send
 * to the device. The method can throw an exception, but in some case for example a closed socket we
 * can't and should not. So a boolean that all is OK can't be returned. An another way to know if
 * all is OK would be the returning of at least one byte.
 * But all that at a quiet exceptional cases. Try/Catch can't be done everywhere for managing these
 * special cases of non possible treatments.
 * 
 */
public interface Device {

	/** Log a message that will go to the log window. */
	public boolean log(String message);

	/** Move the device with this move code (UDA.FORWARD, UDA.STOP...) and this power. */
	public boolean move(int cmd, int power);

	/**
	 * Do an action with the device. Interesting information can be return when calling the success
	 * notification assigned to the connection. A special device address/number/name 0 is reserved
	 * for device side driver only and can be accessed on all connected devices. This localhost can
	 * be used to manipulate devices and virtual devices associated to them.
	 * 
	 * @param actuator
	 *            The local actuator id.
	 * @param value
	 *            The value of the action.
	 */
	public boolean action(int actuator, int value);

	/**
	 * @see Device#action(int, int)
	 */
	public boolean action(int actuator, float value);

	/**
	 * @see Device#action(int, int)
	 */
	public boolean action(int actuator, byte[] value);

	/** Get the current state of the device. */
	public boolean getState(Monitor mon);

	/** Get the device information parameters. */
	public boolean getParams(Monitor mon);

	/** Get the maximal moving capacities of the device. */
	public boolean getMoveCapacity(Monitor mon);

	/** Get the given sensor information. */
	public boolean getSensorParam(Monitor mon, int sensor);

	/** Get the given actuator information. */
	public boolean getActuatorParam(Monitor mon, int actuator);

	/** Read a given sensor value. It will produce an event while not stopped. */
	public boolean readSensor(Monitor mon, int sensor);

	/**
	 * Add a listener to use when receiving system and timer event. The returned objects are
	 * related the active listeners. Multiple listeners can be added concurrently.
	 */
	public boolean addListener(Monitor mon);

	/** Stop listening for new events. This doesn't intended the connection. */
	public boolean removeListener(Monitor mon);

}
