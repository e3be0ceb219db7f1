/*
 * Wraps another Monitor and forwards each callback to it with the same arguments, except that the
 * Device argument is replaced by a fixed Device set at construction. The wrapped monitor therefore
 * sees every event as coming from that one device, whichever device actually sent it. getMask
 * keeps a static cache keyed first by device, then by monitor. Asking again for the same pair
 * returns the same wrapper instead of building a new one.
 */
package selrevio.uda.monitor;

import java.util.HashMap;

import selrevio.uda.Device;
import selrevio.uda.Monitor;

/**
 * Monitor masqueur : Monitor qui cache la véritable identité du Device du premier paramètre
 */
public class MaskedMonitor implements Monitor {

	/**
	 * Constructeur de MaskedMonitor
	 * @param vslave Vrai Monitor
	 * @param vforce_device Masque, faux Device
	 */
	public MaskedMonitor(Monitor vslave, Device vforce_device) {
		slave = vslave;
		force_device = vforce_device;
	}
	
	@Override
	public void params(Device dev, String name, int type_device,
			int nb_sensor, int nb_actuator, boolean can_log) {
		// The incoming dev is discarded here and in every method below. A LogMonitor slave would
		// therefore store the reported name under force_device, not under the real sender.
		slave.params(force_device, name, type_device, nb_sensor, nb_actuator, can_log);
	}

	@Override
	public void moveCapacity(Device dev, int movement_type, int power_min,
			int power_moy, int power_max) {
		slave.moveCapacity(force_device, movement_type, power_min, power_moy, power_max);
	}

	@Override
	public void sensorParam(Device dev, int sensor_id, String name, int type_sensor,
			int type_value, boolean observable) {
		slave.sensorParam(force_device, sensor_id, name, type_sensor, type_value, observable);
	}

	@Override
	public void actuatorParam(Device dev, int actuator_id, String name, int type_actuator,
			int type_value) {
		slave.actuatorParam(force_device, actuator_id, name, type_actuator, type_value);
	}

	@Override
	public void state(Device dev, boolean ready, boolean config_changed) {
		slave.state(force_device, ready, config_changed);
	}

	@Override
	public void sensorValue(Device dev, int sensor_id, int value) {
		slave.sensorValue(force_device, sensor_id, value);
	}

	@Override
	public void sensorValue(Device dev, int sensor_id, float value) {
		slave.sensorValue(force_device, sensor_id, value);
	}

	@Override
	public void sensorValue(Device dev, int sensor_id, byte[] value) {
		slave.sensorValue(force_device, sensor_id, value);
	}

	@Override
	public void moved2D(Device dev, float dx, float dy, float da) {
		slave.moved2D(force_device, dx, dy, da);
	}

	@Override
	public void moved3D(Device dev, float dx, float dy, float dz, float ax, float ay, float az) {
		slave.moved3D(force_device, dx, dy, dz, ax, ay, az);
	}

	@Override
	public void log(Device dev, String text) {
		slave.log(force_device, text);
	}
	
	// Variables membres --------------------------------------------------------------------------
	
	Monitor slave;
	/**
	 * The Device passed to the slave in place of the real sender on every call.
	 */
	Device force_device;

	// Gestion automatique ------------------------------------------------------------------------

	static HashMap<Device, HashMap<Monitor, MaskedMonitor>> cache = null;

	/**
	 * Fourni un Masqueur sur mesure.
	 * @param device Véritable Device
	 * @param mon Véritable Monitor
	 * @return Retourne le bon Masqueur
	 */
	static public MaskedMonitor getMask(Device device, Monitor mon) {
		// The outer map is created lazily on the first request.
		if (cache == null) cache = new HashMap<Device, HashMap<Monitor, MaskedMonitor>>();
		// Each device gets its own inner map from monitor to wrapper, added the first time that
		// device is requested.
		HashMap<Monitor, MaskedMonitor> deviceCache = cache.get(device);
		if (deviceCache == null) {
			deviceCache = new HashMap<Monitor, MaskedMonitor>();
			cache.put(device, deviceCache);
		}
		// Reuse keeps one wrapper per (device, monitor) pair. For example, getMask(d, m) called
		// twice returns the same object, while getMask(d, m2) returns a separate wrapper around
		// m2, also forcing d.
		MaskedMonitor mask = deviceCache.get(mon);
		if (mask == null) {
			// The requested device becomes the forced Device, so the wrapper reports all events as
			// coming from it.
			mask = new MaskedMonitor(mon, device);
			deviceCache.put(mon, mask);
		}
		return mask;
	}
}
