/*
 * Forwards sensor readings from one device to an actuator of another. Each coupling is a Plug: a
 * monitor registered on the source device that calls the destination's action with the same value
 * type when the watched sensor reports. The static plugs list records every coupling, so
 * duplicates are refused and unplug can find the listener to remove.
 */
package selrevio.uda.tools;

import java.util.Vector;

import selrevio.uda.Device;
import selrevio.uda.monitor.MinimalMonitor;

/**
 * Coupleur de devices : chaque valeur d'un capteur d'un device source est reportée
 * sur un actionneur d'un device destination.
 */
public class Coupler {

	static Vector<Plug> plugs = new Vector<Plug>();

	static class Plug extends MinimalMonitor {
		Device src, dst;
		int sensor_id, actuator_id;

		Plug(Device vsrc, int vsensor_id, Device vdst, int vactuator_id) {
			src = vsrc; sensor_id = vsensor_id; dst = vdst; actuator_id = vactuator_id;
		}

		boolean same(Device vsrc, int vsensor_id, Device vdst, int vactuator_id) {
			return src == vsrc && sensor_id == vsensor_id && dst == vdst && actuator_id == vactuator_id;
		}

		@Override
		public void sensorValue(Device dev, int sensor, int value) {
			// Readings from the source's other sensors are ignored, and the result of the action
			// is not checked.
			if (sensor == sensor_id) dst.action(actuator_id, value);
		}

		@Override
		public void sensorValue(Device dev, int sensor, float value) {
			if (sensor == sensor_id) dst.action(actuator_id, value);
		}

		@Override
		public void sensorValue(Device dev, int sensor, byte[] value) {
			if (sensor == sensor_id) dst.action(actuator_id, value);
		}
	}

	static Plug find(Device src, int sensor_id, Device dst, int actuator_id) {
		for (Plug p : plugs)
			if (p.same(src, sensor_id, dst, actuator_id)) return p;
		return null;
	}

	/** Couple le capteur sensor_id de src à l'actionneur actuator_id de dst. */
	public static boolean plug(Device src, int sensor_id, Device dst, int actuator_id) {
		if (src == null || dst == null) return false;
		// Holding the list lock makes the duplicate check and the insert a single step, so
		// concurrent calls cannot add the same coupling twice. Devices are compared by identity.
		synchronized (plugs) {
			if (find(src, sensor_id, dst, actuator_id) != null) return false;
			Plug p = new Plug(src, sensor_id, dst, actuator_id);
			plugs.add(p);
			src.addListener(p);
			return true;
		}
	}

	/** Défait un couplage établi par plug. */
	public static boolean unplug(Device src, int sensor_id, Device dst, int actuator_id) {
		synchronized (plugs) {
			Plug p = find(src, sensor_id, dst, actuator_id);
			if (p == null) return false;
			plugs.remove(p);
			src.removeListener(p);
			return true;
		}
	}
}
