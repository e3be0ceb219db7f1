/*
 * Wraps one local Device so remote spots can drive it and follow it over the UDA channel. The
 * manager creates it with an id. It registers as the device's listener and asks for its state.
 * Each device event is encoded once as FROM_DEVICE plus that id and sent to every spot in
 * observers. Incoming commands reach the device through performToDevice, with answers routed
 * through a FromDevice monitor or the manager. unexpose ends the exposure: it clears actif, tells
 * each observer and detaches from the device, and later callbacks return without sending.
 */
package selrevio.uda.implementation.udaudp;

import java.util.Vector;

import selrevio.SELREVIO;
import selrevio.hubudp.Spot;
import selrevio.hubudp.SpotObserver;
import selrevio.uda.Device;
import selrevio.uda.Monitor;
import selrevio.uda.UDA;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.DataReader;
import selrevio.util.databytes.DataWriter;

public class ExposedDevice implements Monitor, SpotObserver {
	UdaUdpManager manager;
	Device device;
	/**
	 * Device type last reported through params; starts as UDA.UNKNOW, and is the value the manager
	 * lists for this id.
	 */
	int type;
	int id;
	/**
	 * Spots that sent ADD_OBSERVER for this device; every access in this class locks the vector
	 * itself.
	 */
	Vector<Spot> observers;
	
	/**
	 * Cleared once by unexpose; every listener callback checks it first, so a detached wrapper
	 * sends nothing more.
	 */
	boolean actif;

	public ExposedDevice(UdaUdpManager newManager, int newId, Device newDevice) {
		manager=newManager;
		id=newId;
		device=newDevice;
		type=UDA.UNKNOW;
		actif=true;
		observers=new Vector<Spot>();
		device.addListener(this);
		// If the device answers through this object's state(), a ready reply while type is still
		// UNKNOW leads to getParams, which fills type.
		device.getState(this);
	}
	
	protected void addObserver(Spot sender) {
		synchronized (observers) {
			// A repeated ADD_OBSERVER from the same spot is ignored; registering on the spot lets
			// down() drop it when it goes away.
			if(!observers.contains(sender)) {
				observers.add(sender);
				sender.addSpotObserver(this);
			}
		}
	}
	protected void removeObserver(Spot sender) {
		synchronized (observers) {
			observers.remove(sender);
		}
		// Unregistered from the spot even if it was not in the list.
		sender.removeSpotObserver(this);
	}
	
	protected void unexpose() {
		// A second call returns at once, so observers are told and the listener removed only once.
		if(!actif)return;
		actif=false;
		DataReader cmd=null;
		synchronized (observers) {
			for(Spot spot:observers) {
				spot.removeSpotObserver(this);
				// The UNEXPOSE_DEVICE message (command byte, then id) is built on the first
				// observer and reused for the rest, so nothing is allocated when no one observes.
				if(cmd==null)cmd=DataBytes.writer().b(UdaUdpManager.UNEXPOSE_DEVICE).i(id).flushReader();
				spot.send(SELREVIO.UDA, cmd, false,false);
			}
			observers.clear();
		}
		// The shared reader is disposed only after every send has used it.
		if(cmd!=null)cmd.dispose();
		device.removeListener(this);
	}

	@Override
	public void up(Spot dspot) {}
	@Override
	public void updateSMD(Spot dspot,boolean first_definition) {}
	@Override
	public void down(Spot dspot) {
		// A spot that goes down stops receiving events; it must send ADD_OBSERVER again to resume.
		synchronized (observers) {
			observers.remove(dspot);
		}
	}

	@Override
	public void idContext(Spot dspot,String ch_context, String id_context) {}

	/**
	 * Reads the UDA command byte, then lets UDA.decodeDevice apply it. When the command needs a
	 * monitor, a FromDevice carries the device's answer back to the sender under response_id.
	 */
	protected synchronized void performToDevice(Spot sender, DataReader message, int response_id) {
		int cmd_uda=message.readByte();
		Monitor mon=null;
		if(UDA.needMonitor(cmd_uda)) {
			mon=new FromDevice(manager, sender, id, response_id);
		}
		int code_perform =UDA.decodeDevice(device, cmd_uda, message, mon);
		// A direct reply is sent only when one was asked for and either no monitor exists or
		// decoding did not return OK; e.g. response_id 5 with a failing code sends RESPONSE_DEVICE
		// with that code and no payload.
		if(response_id>0 && (mon==null || code_perform!=UDA.OK)) {
			manager.internalResponseDevice(sender, id, response_id, code_perform, null);
		}
	}

	@Override
	public void params(Device dev, String name, int type_device, int nb_sensor, int nb_actuator,boolean can_log) {
		if(!actif)return;
		// Only a change of type calls updateHiaDevice, which publishes a new version on the local
		// spot.
		if(type_device!=type) {
			type=type_device;
			manager.updateHiaDevice();
		}
	}

	@Override
	public void moveCapacity(Device dev, int movement_type, int power_min, int power_moy, int power_max) {}
	@Override
	public void sensorParam(Device dev, int sensor_id, String name, int type_sensor, int type_value, boolean observable) {}
	@Override
	public void actuatorParam(Device dev, int actuator_id, String name, int type_actuator, int type_value) {}
	@Override
	public void state(Device dev, boolean ready, boolean config_changed) {
		if(!actif)return;
		// Params are re-read when the device reports a changed config, or when it is ready and
		// type is still unknown.
		if(config_changed || (ready && type==UDA.UNKNOW)) {
			device.getParams(this);
		}
		DataReader cmd=null;
		synchronized (observers) {
			for(Spot spot:observers) {
				// Same build-once, send-to-all, dispose-after pattern as unexpose: FROM_DEVICE,
				// id, then the encoded state.
				if(cmd==null) {
					DataWriter wcmd=DataBytes.writer().b(UdaUdpManager.FROM_DEVICE).i(id);
					UDA.encodeState(wcmd,ready,config_changed);
					cmd=wcmd.flushReader();
				}
				spot.send(SELREVIO.UDA, cmd, false,false);
			}
		}
		if(cmd!=null)cmd.dispose();	
	}
	@Override
	public void sensorValue(Device dev, int sensor_id, int value) {
		if(!actif)return;
		DataReader cmd=null;
		synchronized (observers) {
			for(Spot spot:observers) {
				if(cmd==null) {
					DataWriter wcmd=DataBytes.writer().b(UdaUdpManager.FROM_DEVICE).i(id);
					UDA.encodeSensorValue(wcmd,sensor_id,value);
					cmd=wcmd.flushReader();
				}
				spot.send(SELREVIO.UDA, cmd, false,false);
			}
		}
		if(cmd!=null)cmd.dispose();	
	}
	@Override
	public void sensorValue(Device dev, int sensor_id, float value) {
		if(!actif)return;
		DataReader cmd=null;
		synchronized (observers) {
			for(Spot spot:observers) {
				if(cmd==null) {
					DataWriter wcmd=DataBytes.writer().b(UdaUdpManager.FROM_DEVICE).i(id);
					UDA.encodeSensorValue(wcmd,sensor_id,value);
					cmd=wcmd.flushReader();
				}
				spot.send(SELREVIO.UDA, cmd, false,false);
			}
		}
		if(cmd!=null)cmd.dispose();
	}
	@Override
	public void sensorValue(Device dev, int sensor_id, byte[] value) {
		if(!actif)return;
		DataReader cmd=null;
		synchronized (observers) {
			for(Spot spot:observers) {
				if(cmd==null) {
					DataWriter wcmd=DataBytes.writer().b(UdaUdpManager.FROM_DEVICE).i(id);
					UDA.encodeSensorValue(wcmd,sensor_id,value);
					cmd=wcmd.flushReader();
				}
				spot.send(SELREVIO.UDA, cmd, false,false);
			}
		}
		if(cmd!=null)cmd.dispose();	
	}
	@Override
	public void moved2D(Device dev, float dx, float dy, float da) {
		// Movement reports use the same broadcast; nothing is built when no spot observes.
		if(!actif)return;
		DataReader cmd=null;
		synchronized (observers) {
			for(Spot spot:observers) {
				if(cmd==null) {
					DataWriter wcmd=DataBytes.writer().b(UdaUdpManager.FROM_DEVICE).i(id);
					UDA.encodeMoved2D(wcmd, dx, dy, da);
					cmd=wcmd.flushReader();
				}
				spot.send(SELREVIO.UDA, cmd, false,false);
			}
		}
		if(cmd!=null)cmd.dispose();	
	}
	@Override
	public void moved3D(Device dev, float dx, float dy, float dz, float ax, float ay, float az) {
		if(!actif)return;
		DataReader cmd=null;
		synchronized (observers) {
			for(Spot spot:observers) {
				if(cmd==null) {
					DataWriter wcmd=DataBytes.writer().b(UdaUdpManager.FROM_DEVICE).i(id);
					UDA.encodeMoved3D(wcmd, dx, dy, dz, ax, ay, az);
					cmd=wcmd.flushReader();
				}
				spot.send(SELREVIO.UDA, cmd, false,false);
			}
		}
		if(cmd!=null)cmd.dispose();	
	}
	@Override
	public void log(Device dev, String text) {
		// Log text goes to observers the same way as every other event.
		if(!actif)return;
		DataReader cmd=null;
		synchronized (observers) {
			for(Spot spot:observers) {
				if(cmd==null) {
					DataWriter wcmd=DataBytes.writer().b(UdaUdpManager.FROM_DEVICE).i(id);
					UDA.encodeLog(wcmd, text);
					cmd=wcmd.flushReader();
				}
				spot.send(SELREVIO.UDA, cmd, false,false);
			}
		}
		if(cmd!=null)cmd.dispose();	
	}
}
