package selrevio.uda.monitor;

import java.util.Vector;

import selrevio.uda.Device;
import selrevio.uda.Monitor;

/**
 * Monitor multiplexer, servant à contrôle un ou plusieurs monitor, notamment dans le but d'éliminer les différences d'appels asynchrone/synchrone.
 */
public class MonitorManager implements Monitor {

	/**
	 * Constructeur de MonitorManager
	 */
	public MonitorManager() {
		// Listeners are kept for every notification, while waiters are one-shot: each is called
		// once by the matching reply and then dropped.
		listeners = null;
	}
	
	// Auditeurs généraux -------------------------------------------------------------------------

	/**
	 * Ajoute un Monitor spécifié à la liste d'auditeurs.
	 * @param l Monitor à ajouter
	 * @return Retourne true si l'ajout à eu lieu, sinon false
	 */
	synchronized public boolean addListener(Monitor l) {
		// The vector is created lazily on the first add. A monitor already present is rejected, so
		// each listener gets each event once.
		if (listeners == null) {
			listeners = new Vector<Monitor>();
		} else if (listeners.contains(l)) {
			return false;
		}
		listeners.add(l);
		return true;
	}
	
	/**
	 * Supprime un Monitor spécifié de la liste d'auditeurs.
	 * @param l Monitor à supprimer
	 * @return Retourne true si le Monitor a été supprimé, sinon false
	 */
	public boolean removeListener(Monitor l) {
		// Not synchronized, unlike addListener; it relies on the Vector's own locking.
		if (listeners == null) return false;
		if (listeners.remove(l)) {
			return true;
		} else return false;
	}
	
	Vector<Monitor> listeners;
	
	// Auditeur intermittents ---------------------------------------------------------------------
	
	/**
	 * Ajout un auditeur intermittent général pour les Observable
	 * @param mon Monitor à ajouter
	 */
	public void addStateWaiters(Monitor mon) {
		// Creating the list under the lock on this keeps two first callers from each making a
		// vector. Adding under the vector's lock matches the lock used by the dispatch methods.
		// Duplicates are allowed, so a monitor added twice is called twice.
		synchronized (this) { if (stateWaiters == null) stateWaiters = new Vector<Monitor>(); }
		synchronized (stateWaiters) {
			stateWaiters.add(mon);
		}
	}
	
	/**
	 * Ajout un auditeur intermittent général pour les paramètres
	 * @param mon Monitor à ajouter
	 */
	public void addParamsWaiters(Monitor mon) {
		synchronized (this) { if (paramsWaiters == null) paramsWaiters = new Vector<Monitor>(); }
		synchronized (paramsWaiters) {
			paramsWaiters.add(mon);
		}
	}
	
	/**
	 * Ajout un auditeur intermittent général pour les capacités
	 * @param mon Monitor à ajouter
	 */
	public void addMoveCapacityWaiters(Monitor mon) {
		synchronized (this) { if (moveCapacityWaiters == null) moveCapacityWaiters = new Vector<Monitor>(); }
		synchronized (moveCapacityWaiters) {
			moveCapacityWaiters.add(mon);
		}
	}
	
	/**
	 * Ajoute un auditeur intermittent pour le paramètre d'un capteur
	 * @param mon Monitor à ajouter
	 * @param sensor_id Identifiant de capteur à laquelle est associé le Monitor
	 */
	public void addSensorParamWaiters(Monitor mon, int sensor_id) {
		// type 0 : capteur
		WaitersSA desc = new WaitersSA(0, mon, sensor_id);
		// Sensor entries (type 0) and actuator entries (type 1) share one list, so sensor 3 and
		// actuator 3 are separate waiters.
		synchronized (this) { if (saParamWaiters == null) saParamWaiters = new Vector<WaitersSA>(); }
		synchronized (saParamWaiters) {
			saParamWaiters.add(desc);
		}
	}
	
	/**
	 * Ajoute un auditeur intermittent pour le paramètre d'un actuateur
	 * @param mon Monitor à ajouter
	 * @param actuator_id Identifiant de l'actuateur à laquelle est associé le Monitor
	 */
	public void addActuatorParamWaiters(Monitor mon, int actuator_id) {
		// type 1 : actuateur
		WaitersSA desc = new WaitersSA(1, mon, actuator_id);
		synchronized (this) { if (saParamWaiters == null) saParamWaiters = new Vector<WaitersSA>(); }
		synchronized (saParamWaiters) {
			saParamWaiters.add(desc);
		}
	}
	
	/**
	 * Ajout un auditeur intermittent pour la valeur d'un capteur
	 * @param mon Monitor à ajouter
	 * @param sensor_id Identifiant du capteur à laquelle est associé le Monitor
	 */
	public void addReadSensorWaiters(Monitor mon, int sensor_id) {
		// The type is stored as 0 but is not checked by sensorValue; matching there is by id only.
		WaitersSA desc = new WaitersSA(0, mon, sensor_id);
		synchronized (this) { if (sensorWaiters == null) sensorWaiters = new Vector<WaitersSA>(); }
		synchronized (sensorWaiters) {
			sensorWaiters.add(desc);
		}
	}
	
	Vector<Monitor> stateWaiters = null;
	Vector<Monitor> paramsWaiters = null;
	Vector<Monitor> moveCapacityWaiters = null;
	Vector<WaitersSA> saParamWaiters = null;
	Vector<WaitersSA> sensorWaiters = null;


	// Implémentation monitor ---------------------------------------------------------------------

	@Override
	public void state(Device dev, boolean ready, boolean config_changed) {
		// The isEmpty check runs outside the lock as a fast path. Callbacks run while the lock is
		// held, so concurrent add*Waiters calls block until all waiters have been served and
		// cleared.
		if (stateWaiters != null && !stateWaiters.isEmpty()) {
			synchronized (stateWaiters) {
				for (Monitor mon : stateWaiters) {
					mon.state(dev, ready, config_changed);
				}
				stateWaiters.removeAllElements();
			}
		}
		if (listeners == null) return;
		// Iterates over a snapshot, so a callback may add or remove listeners without disturbing
		// this loop.
		for (Monitor mon : listeners.toArray(new Monitor[0])) {
			mon.state(dev, ready, config_changed);
		}
	}

	@Override
	public void params(Device dev, String name, int type_device,
			int nb_sensor, int nb_actuator, boolean can_log) {
		// Parameter replies go to waiters only; listeners never receive them, which also holds for
		// moveCapacity, sensorParam and actuatorParam.
		if (paramsWaiters != null && !paramsWaiters.isEmpty()) {
			synchronized (paramsWaiters) {
				for (Monitor mon : paramsWaiters) {
					mon.params(dev, name, type_device,
							nb_sensor, nb_actuator, can_log);
				}
				paramsWaiters.removeAllElements();
			}
		}
	}

	@Override
	public void moveCapacity(Device dev, int movement_type,
			int power_min, int power_moy, int power_max) {
		if (moveCapacityWaiters != null && !moveCapacityWaiters.isEmpty()) {
			synchronized (moveCapacityWaiters) {
				for (Monitor mon : moveCapacityWaiters) {
					mon.moveCapacity(dev, movement_type,
							power_min, power_moy, power_max);
				}
				moveCapacityWaiters.removeAllElements();
			}
		}
	}

	@Override
	public void sensorParam(Device dev, int sensor_id, String name,
			int type_sensor, int type_value, boolean observable) {
		if (saParamWaiters != null && !saParamWaiters.isEmpty()) {
			synchronized (saParamWaiters) {
				// Only type 0 entries with the same id match, and every match is served by this
				// one reply.
				for (int i = 0; i < saParamWaiters.size(); i++) {
					WaitersSA cur = saParamWaiters.get(i);
					if (cur.type != 0) continue;
					if (cur.saId != sensor_id) continue;
					cur.mon.sensorParam(dev, sensor_id, name, type_sensor,
							type_value, observable);
					saParamWaiters.removeElementAt(i);
					// Steps back after removal so the shifted element is not skipped. For example,
					// removing index 2 moves index 3 to 2; i becomes 1, then the loop increments
					// it back to 2.
					i -= 1;
				}
			}
		}
	}

	@Override
	public void actuatorParam(Device dev, int actuator_id, String name,	int type_actuator,
			int type_value) {
		if (saParamWaiters != null && !saParamWaiters.isEmpty()) {
			synchronized (saParamWaiters) {
				for (int i = 0; i < saParamWaiters.size(); i++) {
					WaitersSA cur = saParamWaiters.get(i);
					if (cur.type != 1) continue;
					if (cur.saId != actuator_id) continue;
					cur.mon.actuatorParam(dev, actuator_id, name, type_actuator,
							type_value);
					saParamWaiters.removeElementAt(i);
					i -= 1;
				}
			}
		}
	}

	@Override
	public void sensorValue(Device dev, int sensor_id, int value) {
		if (sensorWaiters != null && !sensorWaiters.isEmpty()) {
			synchronized (sensorWaiters) {
				for (int i = 0; i < sensorWaiters.size(); i++) {
					WaitersSA cur = sensorWaiters.get(i);
					// A single reading serves every waiter for this sensor id, and then the same
					// value is also sent to all listeners.
					if (cur.saId != sensor_id) continue;
					cur.mon.sensorValue(dev, sensor_id, value);
					sensorWaiters.removeElementAt(i);
					i -= 1;
				}
			}
		}
		if (listeners == null) return;
		for (Monitor mon : listeners.toArray(new Monitor[0])) {
			mon.sensorValue(dev, sensor_id, value);
		}
	}

	@Override
	public void sensorValue(Device dev, int sensor_id, float value) {
		if (sensorWaiters != null && !sensorWaiters.isEmpty()) {
			synchronized (sensorWaiters) {
				for (int i = 0; i < sensorWaiters.size(); i++) {
					WaitersSA cur = sensorWaiters.get(i);
					if (cur.saId != sensor_id) continue;
					cur.mon.sensorValue(dev, sensor_id, value);
					sensorWaiters.removeElementAt(i);
					i -= 1;
				}
			}
		}
		if (listeners == null) return;
		for (Monitor mon : listeners.toArray(new Monitor[0])) {
			mon.sensorValue(dev, sensor_id, value);
		}
	}

	@Override
	public void sensorValue(Device dev, int sensor_id, byte[] value) {
		if (sensorWaiters != null && !sensorWaiters.isEmpty()) {
			synchronized (sensorWaiters) {
				for (int i = 0; i < sensorWaiters.size(); i++) {
					WaitersSA cur = sensorWaiters.get(i);
					if (cur.saId != sensor_id) continue;
					cur.mon.sensorValue(dev, sensor_id, value);
					sensorWaiters.removeElementAt(i);
					i -= 1;
				}
			}
		}
		if (listeners == null) return;
		for (Monitor mon : listeners.toArray(new Monitor[0])) {
			mon.sensorValue(dev, sensor_id, value);
		}
	}
	
	@Override
	public void moved2D(Device dev, float dx, float dy, float da) {
		// Movement and log events have no waiters and go to listeners only.
		if (listeners == null) return;
		for (Monitor mon : listeners.toArray(new Monitor[0])) {
			mon.moved2D(dev, dx, dy, da);
		}
	}

	@Override
	public void moved3D(Device dev, float dx, float dy, float dz, float ax, float ay, float az) {
		if (listeners == null) return;
		for (Monitor mon : listeners.toArray(new Monitor[0])) {
			mon.moved3D(dev, dx, dy, dz, ax, ay, az);
		}
	}

	@Override
	public void log(Device dev, String text) {
		if (listeners == null) return;
		for (Monitor mon : listeners.toArray(new Monitor[0])) {
			mon.log(dev, text);
		}
	}
}
