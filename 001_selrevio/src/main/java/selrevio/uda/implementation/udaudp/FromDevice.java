/*
 * Monitor made for one incoming command that needs the device to answer; it turns each answer into
 * a UDA message for the spot that asked. With a positive response id, the encoded answer goes to
 * manager.internalResponseDevice, which wraps it as RESPONSE_DEVICE with code OK. Otherwise it is
 * sent straight to the spot as FROM_DEVICE plus the device id. Every callback drops its answer if
 * the spot is not up.
 */
package selrevio.uda.implementation.udaudp;

import selrevio.SELREVIO;
import selrevio.hubudp.Spot;
import selrevio.uda.Device;
import selrevio.uda.Monitor;
import selrevio.uda.UDA;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.DataWriter;

public class FromDevice implements Monitor{
	UdaUdpManager manager;
	Spot spot;
	/**
	 * Id of the exposed device, written into both message forms.
	 */
	int did;
	/**
	 * Zero or less means the sender awaits no matching reply, so answers go out as plain
	 * FROM_DEVICE events.
	 */
	int rid; //response id


	public FromDevice(UdaUdpManager newManager, Spot newSpot, int device_id, int response_id) {
		manager=newManager;
		spot=newSpot;
		did=device_id;
		rid=response_id;
	}
	@Override
	public void params(Device dev, String name, int type_device, int nb_sensor, int nb_actuator, boolean can_log) {
		// Checking isUp first means no message is built for a spot that is down.
		if(spot.isUp()) {
			DataWriter wcmd=DataBytes.writer();
			// The FROM_DEVICE header is written only for the direct form; a response gets its
			// header from internalResponseDevice, so the payload here holds just the encoded
			// params.
			if(rid<=0)wcmd.b(UdaUdpManager.FROM_DEVICE).i(did);
			UDA.encodeParams(wcmd, name, type_device, nb_sensor, nb_actuator, can_log);
			if(rid>0) {
				// internalResponseDevice writes this reader into the reply and disposes it.
				manager.internalResponseDevice(spot, did, rid, UDA.OK, wcmd.flushReader());
			} else {
				// Direct form, e.g. for did 3: FROM_DEVICE, 3, params; the receiving manager looks
				// up its linked device by this spot's local id and 3.
				spot.send(SELREVIO.UDA, wcmd.flushReader());
			}
		}
	}
	@Override
	public void moveCapacity(Device dev, int movement_type, int power_min, int power_moy, int power_max) {
		if(spot.isUp()) {
			DataWriter wcmd=DataBytes.writer();
			if(rid<=0)wcmd.b(UdaUdpManager.FROM_DEVICE).i(did);
			UDA.encodeMoveCapacity(wcmd, movement_type, power_min, power_moy, power_max);
			if(rid>0) {
				manager.internalResponseDevice(spot, did, rid, UDA.OK, wcmd.flushReader());
			} else {
				spot.send(SELREVIO.UDA, wcmd.flushReader());
			}
		}
	}
	@Override
	public void sensorParam(Device dev, int sensor_id, String name, int type_sensor, int type_value, boolean observable) {
		if(spot.isUp()) {
			DataWriter wcmd=DataBytes.writer();
			if(rid<=0)wcmd.b(UdaUdpManager.FROM_DEVICE).i(did);
			UDA.encodeSensorParam(wcmd, sensor_id, name, type_sensor, type_value, observable);
			if(rid>0) {
				manager.internalResponseDevice(spot, did, rid, UDA.OK, wcmd.flushReader());
			} else {
				spot.send(SELREVIO.UDA, wcmd.flushReader());
			}
		}
	}
	@Override
	public void actuatorParam(Device dev, int actuator_id, String name, int type_actuator, int type_value) {
		if(spot.isUp()) {
			DataWriter wcmd=DataBytes.writer();
			if(rid<=0)wcmd.b(UdaUdpManager.FROM_DEVICE).i(did);
			UDA.encodeActuatorParam(wcmd, actuator_id, name, type_actuator, type_value);
			if(rid>0) {
				manager.internalResponseDevice(spot, did, rid, UDA.OK, wcmd.flushReader());
			} else {
				spot.send(SELREVIO.UDA, wcmd.flushReader());
			}
		}
	}
	
	@Override
	public void state(Device dev, boolean ready, boolean config_changed) {
		if(spot.isUp()) {
			DataWriter wcmd=DataBytes.writer();
			if(rid<=0)wcmd.b(UdaUdpManager.FROM_DEVICE).i(did);
			UDA.encodeState(wcmd,ready,config_changed);
			if(rid>0) {
				manager.internalResponseDevice(spot, did, rid, UDA.OK, wcmd.flushReader());
			} else {
				spot.send(SELREVIO.UDA, wcmd.flushReader());
			}
		}
	}

	@Override
	public void sensorValue(Device dev, int sensor_id, int value) {
		if(spot.isUp()) {
			DataWriter wcmd=DataBytes.writer();
			if(rid<=0)wcmd.b(UdaUdpManager.FROM_DEVICE).i(did);
			UDA.encodeSensorValue(wcmd,sensor_id,value);
			if(rid>0) {
				manager.internalResponseDevice(spot, did, rid, UDA.OK, wcmd.flushReader());
			} else {
				spot.send(SELREVIO.UDA, wcmd.flushReader());
			}
		}
	}
	@Override
	public void sensorValue(Device dev, int sensor_id, float value) {
		if(spot.isUp()) {
			DataWriter wcmd=DataBytes.writer();
			if(rid<=0)wcmd.b(UdaUdpManager.FROM_DEVICE).i(did);
			UDA.encodeSensorValue(wcmd,sensor_id,value);
			if(rid>0) {
				manager.internalResponseDevice(spot, did, rid, UDA.OK, wcmd.flushReader());
			} else {
				spot.send(SELREVIO.UDA, wcmd.flushReader());
			}
		}
	}
	@Override
	public void sensorValue(Device dev, int sensor_id, byte[] value) {
		if(spot.isUp()) {
			DataWriter wcmd=DataBytes.writer();
			if(rid<=0)wcmd.b(UdaUdpManager.FROM_DEVICE).i(did);
			UDA.encodeSensorValue(wcmd,sensor_id,value);
			if(rid>0) {
				manager.internalResponseDevice(spot, did, rid, UDA.OK, wcmd.flushReader());
			} else {
				spot.send(SELREVIO.UDA, wcmd.flushReader());
			}
		}
	}
	@Override
	public void moved2D(Device dev, float dx, float dy, float da) {
		if(spot.isUp()) {
			DataWriter wcmd=DataBytes.writer();
			if(rid<=0)wcmd.b(UdaUdpManager.FROM_DEVICE).i(did);
			UDA.encodeMoved2D(wcmd, dx, dy, da);
			if(rid>0) {
				manager.internalResponseDevice(spot, did, rid, UDA.OK, wcmd.flushReader());
			} else {
				spot.send(SELREVIO.UDA, wcmd.flushReader());
			}
		}
	}
	@Override
	public void moved3D(Device dev, float dx, float dy, float dz, float ax, float ay, float az) {
		if(spot.isUp()) {
			DataWriter wcmd=DataBytes.writer();
			if(rid<=0)wcmd.b(UdaUdpManager.FROM_DEVICE).i(did);
			UDA.encodeMoved3D(wcmd, dx, dy, dz, ax, ay, az);
			if(rid>0) {
				manager.internalResponseDevice(spot, did, rid, UDA.OK, wcmd.flushReader());
			} else {
				spot.send(SELREVIO.UDA, wcmd.flushReader());
			}
		}
	}
	@Override
	public void log(Device dev, String text) {
		if(spot.isUp()) {
			DataWriter wcmd=DataBytes.writer();
			if(rid<=0)wcmd.b(UdaUdpManager.FROM_DEVICE).i(did);
			UDA.encodeLog(wcmd, text);
			if(rid>0) {
				manager.internalResponseDevice(spot, did, rid, UDA.OK, wcmd.flushReader());
			} else {
				spot.send(SELREVIO.UDA, wcmd.flushReader());
			}
		}
	}
}
