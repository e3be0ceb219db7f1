/*
 * Acts as a local proxy for a device reached through a Spot, turning each Device call into a UDA
 * message sent to that spot, and routing replies back to monitors. The constructor registers this
 * object as a spot observer and announces device_id with ADD_OBSERVER. Outgoing commands all share
 * one layout: TO_DEVICE, then device_id, then the UDA-encoded command. Incoming messages go
 * through performFromDevice into monitorManager, which delivers them to one-shot waiters and to
 * permanent listeners. One instance can be shared: linkCount tracks its holders, and the actif
 * flag gates every operation once the device has been taken down.
 */
package selrevio.uda.implementation.udaudp;

import selrevio.SELREVIO;
import selrevio.hubudp.Spot;
import selrevio.hubudp.SpotObserver;
import selrevio.uda.Device;
import selrevio.uda.Monitor;
import selrevio.uda.UDA;
import selrevio.uda.monitor.MonitorManager;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.DataReader;
import selrevio.util.databytes.DataWriter;

public class VirtualDevice implements Device, SpotObserver {

	/**
	 * linkCount starts at 1, which counts the creator as the first holder; further holders must
	 * call incLink.
	 */
	public VirtualDevice(UdaUdpManager vmanager, String vid, Spot vtarget, int vdevice_id) {
		manager = vmanager;
		target = vtarget;
		device_id = vdevice_id;
		id = vid;
		actif = true;
		monitorManager = new MonitorManager();
		linkCount = 1;
		
		target.addSpotObserver(this);
		DataWriter wcmd = DataBytes.writer();
		wcmd.writeByte(UdaUdpManager.ADD_OBSERVER);
		wcmd.writeInt(device_id);
		// A matching REMOVE_OBSERVER with the same device_id is sent only by _down(true).
		target.send(SELREVIO.UDA, wcmd.flushReader());
	}
	
	/**
	 * Returns true only when this call released the last link. For example, with two links the
	 * first unlink returns false and the device stays active; the second removes it from the
	 * manager and sends REMOVE_OBSERVER.
	 */
	public boolean unlink() {
		if (actif == false) return false;
		if (decLink() == false) return false;
		manager.remove(this);
		_down(true);
		return true;
	}

	//  ---------------------------------------------------------------------------------------
	
	protected void incLink() {
		linkCount += 1;
	}
	
	/**
	 * The count never drops below zero, and this returns true whenever it ends at zero, including
	 * when it was already zero.
	 */
	protected boolean decLink() {
		if (linkCount > 0) linkCount -= 1;
		if (linkCount == 0) return true;
		return false;
	}
	
	// ---------------------------------------------------------------------------------------
	
	@Override public void up(Spot dspot) { }
	@Override public void updateSMD(Spot dspot, boolean first_definition) { }
	/**
	 * The spot itself went down, so teardown skips REMOVE_OBSERVER and ignores any remaining
	 * links.
	 */
	@Override
	public void down(Spot dspot) {
		manager.remove(this);
		_down(false);
	}
	@Override
	public void idContext(Spot dspot, String ch_context, String id_context) { }
	
	/**
	 * Runs only once because actif is cleared first. Afterwards every command returns false and
	 * incoming messages are dropped. The final state(this,false,false) reports not-ready to
	 * pending state waiters, which are then cleared, and to all listeners.
	 */
	public void _down(boolean send_remove_observer) {
		if (actif == false) return;
		actif = false;
		target.removeSpotObserver(this);
		if (send_remove_observer) {
			target.send(SELREVIO.UDA,
					DataBytes.writer()
						.b(UdaUdpManager.REMOVE_OBSERVER)
						.i(device_id)
						.flushReader());
		}
		monitorManager.state(this, false, false);
	}
	
	/**
	 * The first byte is the UDA command code; UDA.decodeMonitor reads the rest and calls the
	 * matching monitorManager callback.
	 */
	protected void performFromDevice(Spot sender, DataReader message) {
		if (actif == false) return;
		int cmd_uda = message.readByte();
		UDA.decodeMonitor(monitorManager, cmd_uda, message, this);
	}
	
	// Monitor requis -----------------------------------------------------------------------------
	
	@Override
	public boolean log(String text) {
		if (actif == false) return false;

		DataWriter wcmd = DataBytes.writer()
				.b(UdaUdpManager.TO_DEVICE)
				.i(device_id);
		UDA.encodeLog(wcmd, text);
		target.send(SELREVIO.UDA, wcmd.flushReader());
		return true;
	}

	@Override
	public boolean move(int cmd, int power) {
		if (actif == false) return false;

		DataWriter wcmd = DataBytes.writer()
				.b(UdaUdpManager.TO_DEVICE)
				.i(device_id);
		UDA.encodeMove(wcmd, cmd, power);
		target.send(SELREVIO.UDA, wcmd.flushReader());
		return true;
	}

	/**
	 * The action overloads differ only in which UDA.encodeAction variant writes the value.
	 */
	@Override
	public boolean action(int actuator_id, int value) {
		if (actif == false) return false;

		DataWriter wcmd = DataBytes.writer()
				.b(UdaUdpManager.TO_DEVICE)
				.i(device_id);
		UDA.encodeAction(wcmd, actuator_id, value);
		target.send(SELREVIO.UDA, wcmd.flushReader());
		return true;
	}

	@Override
	public boolean action(int actuator_id, float value) {
		if (actif == false) return false;

		DataWriter wcmd = DataBytes.writer()
				.b(UdaUdpManager.TO_DEVICE)
				.i(device_id);
		UDA.encodeAction(wcmd, actuator_id, value);
		target.send(SELREVIO.UDA, wcmd.flushReader());
		return true;
	}

	@Override
	public boolean action(int actuator_id, byte[] value) {
		if (actif == false) return false;
		
		DataWriter wcmd = DataBytes.writer()
				.b(UdaUdpManager.TO_DEVICE)
				.i(device_id);
		UDA.encodeAction(wcmd, actuator_id, value);
		target.send(SELREVIO.UDA, wcmd.flushReader());
		return true;
	}

	/**
	 * The waiter is queued before the request goes out, so it is in place when the reply is
	 * decoded. MonitorManager calls every queued state waiter once and then empties the list.
	 */
	@Override
	public boolean getState(Monitor mon) {
		if (actif == false) return false;
		if (mon == null) return false;
		
		monitorManager.addStateWaiters(mon);
		
		DataWriter wcmd = DataBytes.writer()
				.b(UdaUdpManager.TO_DEVICE)
				.i(device_id);
		UDA.encodeGetState(wcmd);
		target.send(SELREVIO.UDA, wcmd.flushReader());
		return true;
	}

	@Override
	public boolean getParams(Monitor mon) {
		if (actif == false) return false;
		if (mon == null) return false;
		
		monitorManager.addParamsWaiters(mon);
		
		DataWriter wcmd = DataBytes.writer()
				.b(UdaUdpManager.TO_DEVICE)
				.i(device_id);
		UDA.encodeGetParams(wcmd);
		target.send(SELREVIO.UDA, wcmd.flushReader());
		return true;
	}

	@Override
	public boolean getMoveCapacity(Monitor mon) {
		if (actif == false) return false;
		if (mon == null) return false;
		
		monitorManager.addMoveCapacityWaiters(mon);
		
		DataWriter wcmd = DataBytes.writer()
				.b(UdaUdpManager.TO_DEVICE)
				.i(device_id);
		UDA.encodeGetMoveCapacity(wcmd);
		target.send(SELREVIO.UDA, wcmd.flushReader());
		return true;
	}

	/**
	 * The waiter is stored with type 0 and this sensor_id, so only a sensorParam reply for that
	 * same sensor releases it; actuator waiters use type 1.
	 */
	@Override
	public boolean getSensorParam(Monitor mon, int sensor_id) {
		if (actif == false) return false;
		if (mon == null) return false;
		
		monitorManager.addSensorParamWaiters(mon, sensor_id);
		
		DataWriter wcmd = DataBytes.writer()
				.b(UdaUdpManager.TO_DEVICE)
				.i(device_id);
		UDA.encodeGetSensorParam(wcmd, sensor_id);
		target.send(SELREVIO.UDA, wcmd.flushReader());
		return true;
	}

	@Override
	public boolean getActuatorParam(Monitor mon, int actuator_id) {
		if (actif == false) return false;
		if (mon == null) return false;
		
		monitorManager.addActuatorParamWaiters(mon, actuator_id);
		
		DataWriter wcmd = DataBytes.writer()
				.b(UdaUdpManager.TO_DEVICE)
				.i(device_id);
		UDA.encodeGetActuatorParam(wcmd, actuator_id);
		target.send(SELREVIO.UDA, wcmd.flushReader());
		return true;
	}
	
	/**
	 * A matching sensorValue reply reaches this waiter once, while listeners receive every sensor
	 * value.
	 */
	@Override
	public boolean readSensor(Monitor mon, int sensor_id) {
		if (actif == false) return false;
		if (mon == null) return false;
		
		monitorManager.addReadSensorWaiters(mon, sensor_id);
		
		DataWriter wcmd = DataBytes.writer()
				.b(UdaUdpManager.TO_DEVICE)
				.i(device_id);
		UDA.encodeReadSensor(wcmd, sensor_id);
		target.send(SELREVIO.UDA, wcmd.flushReader());
		return true;
	}

	@Override
	public boolean addListener(Monitor mon) {
		if (actif == false) return false;
		if (mon == null) return false;
		// Returns false if the monitor is already registered.
		return monitorManager.addListener(mon);
	}

	/**
	 * Unlike the other methods, this works even after teardown.
	 */
	@Override
	public boolean removeListener(Monitor mon) {
		return monitorManager.removeListener(mon);
	}
	
	// Variables membres --------------------------------------------------------------------------
	
	UdaUdpManager manager;
	Spot target;
	int device_id;
	String id;
	boolean actif;
	MonitorManager monitorManager;
	/**
	 * Number of holders sharing this instance; teardown through unlink happens only when it
	 * reaches zero.
	 */
	int linkCount;
}
