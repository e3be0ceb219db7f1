/*
 * Acts as a device whose commands and queries are forwarded to a server over TCP and whose replies
 * come back as events. connect starts a thread that opens the socket, sends a VERSION frame,
 * requests the state and then reads frames of command byte, two-byte length and payload until the
 * link ends. Outgoing methods write their frames on the caller's thread while holding the
 * to_server lock, and register any Monitor with a MonitorManager before sending so the reader
 * thread can route the reply. Replies decoded through the inner StreamDecoder reach both the
 * waiting monitors and the base device's listeners, while connection events go to
 * ConnectionListener objects on ThreadStack threads.
 */
package selrevio.uda.net;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

import selrevio.uda.Device;
import selrevio.uda.Monitor;
import selrevio.uda.UDA;
import selrevio.uda.device.MinimalDevice;
import selrevio.uda.monitor.MonitorManager;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.StreamReader;
import selrevio.util.databytes.StreamWriter;
import selrevio.util.thread.ThreadStack;

public class TcpClientDevice extends MinimalDevice  implements Runnable,Connectable{
	
	Socket socket_to_server;
	InputStream from_server;
	OutputStream to_server;
	/**
	 * Non-null from connect until run ends; it refuses a second connect and is what isConnected
	 * reports.
	 */
	Thread conectProcess;
	String server_ip;
	int server_port;
	/**
	 * Cleared by disconnet so the read loop stops on its next pass.
	 */
	boolean in_run=false;
	
	Vector<ConnectionListener>connection_listeners;
	
	/**
	 * Monitors waiting for replies to get and read requests; StreamDecoder hands each decoded
	 * reply to it.
	 */
	MonitorManager waiters;
	
	/**
	 * Null unless auto-repeat is enabled; move routes through it when set.
	 */
	InternalMoveAutoRepeater imaRepeater;

	
	public TcpClientDevice() {
		socket_to_server=null;
		conectProcess=null;
		connection_listeners=new Vector<ConnectionListener>();
		waiters=new MonitorManager();
		imaRepeater=null;
		stream_decoder=new StreamDecoder();
		writer=null;
	}
	
	/**
	 * A first call creates the repeater; later calls only change its period in milliseconds and
	 * leave any running loop in place.
	 */
	public void enableAutoRepeatMove(long freq) {
		if( imaRepeater==null)
			imaRepeater=new InternalMoveAutoRepeater(this,freq);
		else
			imaRepeater.setFrequency(freq);		
	}
	
	/**
	 * Stopping sets the current command to zero, so a running loop ends after its current sleep;
	 * later moves are then sent once each.
	 */
	public void disableAutoRepeatMove() {
		if( imaRepeater!=null ) {
			imaRepeater.stop();
			imaRepeater=null;
		}
	}
	
	/**
	 * -1 signals that auto-repeat is off.
	 */
	public long getAutoRepeatMoveFrequency() {
		if(imaRepeater!=null)
			return imaRepeater.getFrequency();
		else 
			return -1;
	}
	
	public boolean addConnectionListener(ConnectionListener cl){
		synchronized (connection_listeners) {
			return connection_listeners.add(cl);
		}
	}
	
	public boolean removeConnectionListener(ConnectionListener cl){
		synchronized (connection_listeners) {
			return connection_listeners.remove(cl);	
		}
	}
	
	/**
	 * Each listener call is queued on ThreadStack, so a slow listener holds neither the lock nor
	 * the calling thread; the other fire methods work the same way.
	 */
	protected void fireNewConnection(String label,String ip,int port){
		synchronized (connection_listeners) {
			for(ConnectionListener cl:connection_listeners)
				ThreadStack.perform(()->cl.newConnection(label,  ip,  port));
		}
	}
	
	protected void fireLostConnection(String label,String ip,int port){
		synchronized (connection_listeners) {
			for(ConnectionListener cl:connection_listeners)
				ThreadStack.perform(()->cl.lostConnection(label,  ip,  port));
		}
	}

	protected void fireErrorConnection(String err) {
		synchronized (connection_listeners) {
			for(ConnectionListener cl:connection_listeners)
				ThreadStack.perform(()->cl.errorConnection(err));
		}
	}
	
	protected void fireWarningConnection(String alert) {
		synchronized (connection_listeners) {
			for(ConnectionListener cl:connection_listeners)
				ThreadStack.perform(()->cl.warningConnection(alert));
		}
	}
	
	/**
	 * True as soon as connect has started the thread, even while the socket is still opening,
	 * until run clears conectProcess.
	 */
	public boolean isConnected() {
		if( conectProcess!=null )
			return true;
		return false;
	}
	
	/**
	 * Only stops the loop and closes the link; conectProcess is reset by run when its loop exits,
	 * so a new connect is refused until then.
	 */
	synchronized public boolean disconnet(){
		if(conectProcess!=null){
			in_run=false;
			closeServer();
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Returns false while a previous connection thread is still active; the socket is opened on
	 * the new thread, so connect failures are reported through errorConnection, not through this
	 * result.
	 */
	public boolean connect(String vip,int vport){
		if(conectProcess==null){
			server_ip=vip;
			server_port=vport;
			conectProcess=new Thread(this);
			conectProcess.start();
			return true;
		}
		return false;
	}
	
	/**
	 * A CLOSE frame is sent before the streams close, under the to_server lock so it cannot
	 * interleave with another frame. server_ip serves as a once-only flag: the lost-connection
	 * event and the not-ready state fire only while it is set, and clearing it stops a second call
	 * from firing them again.
	 */
	synchronized protected void closeServer(){
		if(to_server!=null){
			try{
				synchronized (to_server) {
					sendClose(to_server);
					to_server.close();
					to_server=null;
				}
			}catch(Exception e){}
		}
		if(from_server!=null){
			try{from_server.close();from_server=null;}catch(Exception e){}
		}
		if(socket_to_server!=null){
			try{socket_to_server.close();socket_to_server=null;}catch(Exception e){}
		}
		
		writer=null;
		if(server_ip!=null){
			fireLostConnection("to server",server_ip,server_port);
			server_ip=null;
			fireState(false,false);
		}
	}
	 
	public void run(){
		in_run=true;
		try{
			socket_to_server=new Socket(server_ip,server_port);
			from_server=socket_to_server.getInputStream();
			to_server=socket_to_server.getOutputStream();
		}catch(Exception e){
			// server_ip is cleared before closeServer, so a failed connect raises only the error
			// event and no lost-connection or state change.
			String address=server_ip+":"+server_port;
			server_ip=null;
			closeServer();
			conectProcess=null;
			fireErrorConnection("Impossible de se connecter au serveur indiqué ("+address+")");
			return;
		}
		StreamReader reader=DataBytes.reader(from_server);
		writer=DataBytes.writer(to_server);
		// The client announces its protocol version before anything else.
		synchronized (to_server) {
			sendVERSION(to_server);
		}
		fireNewConnection("to server",server_ip,server_port);
		
		// Makes the state reply to the request below arrive with config_changed true, whatever the
		// server reports.
		stream_decoder.force_config_change=true;
		getState(null);
		
		// Each frame is a command byte, a two-byte length and a payload; a command of zero or less
		// ends the loop.
		for(;;){
			if(!in_run)break;
			int cmd=reader.readByte();
			if(cmd<=0)break;
			int size=reader.readShort();
			switch(cmd){
				
				case UDA.VERSION:
					int byte_hight=reader.readByte();
					int byte_low=reader.readByte();
					// An incompatible version is logged to the server and falls through to the
					// break after the switch, ending the connection; a compatible one keeps
					// reading.
					if(!UDA.isCompatibleVersion(byte_hight,byte_low)){
						log("not compatible protocole version");
						break;
					}
					continue;
					
				case UDA.CLOSE:
					break;
				
				default:
					// Unknown commands are skipped by their declared length so the stream stays
					// aligned; if skipping fails, the inner break leaves the switch and the break
					// below ends the loop.
					if(UDA.decodeMonitor(stream_decoder, cmd,reader,this)==UDA.CMD_UNKNOW){
						fireWarningConnection("Réception d'une commande serveur inconnue ("+cmd+" : "+size+"), la commande est ignorée !");
						try{from_server.skip(size);}catch(Exception e){break;}
					}
					continue;
			}
			// Reached only by the cases that break out of the switch: CLOSE, an incompatible
			// version or a failed skip.
			break;
		}
		// Runs for every exit of the loop; clearing conectProcess afterwards lets connect be
		// called again.
		closeServer();
		conectProcess=null;

	}

	StreamDecoder stream_decoder;
	/**
	 * Null whenever no connection is open; set by run and cleared by closeServer.
	 */
	StreamWriter writer;
		
	/**
	 * Receives what UDA.decodeMonitor decodes and passes each message to the monitors waiting in
	 * waiters and to this device's own listeners, with this device as the source.
	 */
	class StreamDecoder implements Monitor{
		
		boolean force_config_change=true;
		
		/**
		 * force_config_change is ORed in once and then cleared, so only the first state after
		 * connecting is forced.
		 */
		public void state(Device dev, boolean ready, boolean config_changed) {
			TcpClientDevice.this.waiters.state(TcpClientDevice.this,ready,force_config_change || config_changed);
			TcpClientDevice.this.fireState(ready,force_config_change || config_changed);
			force_config_change=false;
		}
		
		public void params(Device dev, String name, int type_device, int nb_sensor, int nb_actuator, boolean can_log) {
			TcpClientDevice.this.waiters.params(TcpClientDevice.this,name,type_device,nb_sensor,nb_actuator,can_log);
		}
		
		public void moveCapacity(Device dev, int motor_type, int power_min, int power_moy, int power_max) {
			TcpClientDevice.this.waiters.moveCapacity(TcpClientDevice.this,motor_type,power_min,power_moy,power_max);
		}

		public void sensorParam(Device dev, int sensor_id, String name, int type_sensor, int type_value, boolean observable) {
			TcpClientDevice.this.waiters.sensorParam(TcpClientDevice.this,sensor_id,name,type_sensor,type_value,observable);
		}

		public void actuatorParam(Device dev, int actuator_id, String name, int type_actuator, int type_value) {
			TcpClientDevice.this.waiters.actuatorParam(TcpClientDevice.this,actuator_id,name,type_actuator,type_value);
		}

		public void sensorValue(Device dev, int sensor_id, int value) {
			TcpClientDevice.this.waiters.sensorValue(TcpClientDevice.this,sensor_id,value);
			TcpClientDevice.this.fireSensorValue(sensor_id, value);
		}

		public void sensorValue(Device dev, int sensor_id, float value) {
			TcpClientDevice.this.waiters.sensorValue(TcpClientDevice.this,sensor_id,value);
			TcpClientDevice.this.fireSensorValue(sensor_id, value);
		}

		public void sensorValue(Device dev, int sensor_id, byte[] value) {
			TcpClientDevice.this.waiters.sensorValue(TcpClientDevice.this,sensor_id,value);
			TcpClientDevice.this.fireSensorValue(sensor_id, value);
		}
		
		/**
		 * Movement reports go only to listeners, not to waiters.
		 */
		public void moved2D(Device dev,float dx, float dy, float da){
			TcpClientDevice.this.fireMoved2D( dx, dy, da);
		}
		
		public void moved3D(Device dev,float dx, float dy, float dz, float ax, float ay, float az){
			TcpClientDevice.this.fireMoved3D( dx, dy, dz, ax, ay, az);
		}

		public void log(Device dev, String text) {
			TcpClientDevice.this.fireLog(text);
		}

	}

	/**
	 * Like every sender here, returns false when not connected or when the command byte cannot be
	 * written; the results of the length and payload writes are not checked. The length field is
	 * the sizeToEncode result minus one.
	 */
	public boolean log(String text) {
		if(to_server!=null){
			synchronized (to_server) {
				int size=UDA.sizeToEncodeLog(text)-1;
				if(!writer.writeByte(UDA.LOG)) return false;
				writer.writeShort(size);
				UDA.encodeLog(writer, text, false);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * With auto-repeat on, the command is resent periodically until a zero command arrives.
	 */
	public boolean move(int cmd,int power){
		if(imaRepeater!=null)
			return imaRepeater.move(cmd, power);
		else
			return internalMove(cmd,power);
	}
	
	protected boolean internalMove(int cmd,int power){
		if(to_server!=null){
			synchronized (to_server) {
				int size=UDA.sizeToEncodeMove(cmd, power)-1;
				if(!writer.writeByte(UDA.MOVE)) return false;
				writer.writeShort(size);
				UDA.encodeMove(writer, cmd,power, false);
				return true;
			}
		}
		return false;
	}
	
	public boolean action(int actuator_id,int value){
		if(to_server!=null){
			synchronized (to_server) {
				int size=UDA.sizeToEncodeAction(actuator_id, value)-1;
				if(!writer.writeByte(UDA.ACTION)) return false;
				writer.writeShort(size);
				UDA.encodeAction(writer, actuator_id, value, false);
				return true;
			}
		}
		return false;
	}

	public boolean action(int actuator_id,float value){
		if(to_server!=null){
			synchronized (to_server) {
				int size=UDA.sizeToEncodeAction(actuator_id, value)-1;
				if(!writer.writeByte(UDA.ACTION)) return false;
				writer.writeShort(size);
				UDA.encodeAction(writer, actuator_id, value, false);
				return true;
			}
		}
		return false;
	}

	public boolean action(int actuator_id,byte[] value){
		if(to_server!=null){
			synchronized (to_server) {
				int size=UDA.sizeToEncodeAction(actuator_id, value)-1;
				if(!writer.writeByte(UDA.ACTION)) return false;
				writer.writeShort(size);
				UDA.encodeAction(writer, actuator_id, value, false);
				return true;
			}
		}
		return false;
	}

	/**
	 * Without a connection the monitor is answered at once with not ready and unchanged, and the
	 * call counts as success. The waiter is registered before the request is written, so a reply
	 * read by the connection thread cannot come back before it is known; the inner lock is
	 * re-entered on the same stream object.
	 */
	public boolean getState(Monitor mon) {
		if(to_server!=null){
			synchronized (to_server) {
				if(mon!=null)
					waiters.addStateWaiters(mon);
				if(to_server!=null){
					synchronized (to_server) {
						int size=UDA.sizeToEncodeGetState()-1;
						if(!writer.writeByte(UDA.GET_STATE)) return false;
						writer.writeShort(size);
						UDA.encodeGetState(writer, false);
						return true;
					}
				}
			}
		}else{
			if(mon!=null)
				mon.state(this,false,false);
			return true;
		}
		return false;
	}

	/**
	 * Unlike getState, returns false without answering mon when not connected.
	 */
	public boolean getParams(Monitor mon) {
		if(to_server!=null){
			synchronized (to_server) {
				waiters.addParamsWaiters(mon);
				if(to_server!=null){
					synchronized (to_server) {
						int size=UDA.sizeToEncodeGetParams()-1;
						if(!writer.writeByte(UDA.GET_PARAMS)) return false;
						writer.writeShort(size);
						UDA.encodeGetParams(writer, false);
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean getMoveCapacity(Monitor mon) {
		if(to_server!=null){
			synchronized (to_server) {
				waiters.addMoveCapacityWaiters(mon);
				if(to_server!=null){
					synchronized (to_server) {
						int size=UDA.sizeToEncodeGetMoveCapacity()-1;
						if(!writer.writeByte(UDA.GET_MOVE_CAPACITY)) return false;
						writer.writeShort(size);
						UDA.encodeGetMoveCapacity(writer, false);
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean getSensorParam(Monitor mon, int sensor_id) {
		if(to_server!=null){
			synchronized (to_server) {
				waiters.addSensorParamWaiters(mon,sensor_id);
				if(to_server!=null){
					synchronized (to_server) {
						int size=UDA.sizeToEncodeGetSensorParam(sensor_id)-1;
						if(!writer.writeByte(UDA.GET_SENSOR_PARAMS)) return false;
						writer.writeShort(size);
						UDA.encodeGetSensorParam(writer, sensor_id, false);
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean getActuatorParam(Monitor mon, int actuator_id) {
		if(to_server!=null){
			synchronized (to_server) {
				waiters.addActuatorParamWaiters(mon,actuator_id);
				if(to_server!=null){
					synchronized (to_server) {
						int size=UDA.sizeToEncodeGetActuatorParam(actuator_id)-1;
						if(!writer.writeByte(UDA.GET_ACTUATOR_PARAMS)) return false;
						writer.writeShort(size);
						UDA.encodeGetActuatorParam(writer, actuator_id, false);
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean readSensor(Monitor mon, int sensor_id) {
		if(to_server!=null){
			synchronized (to_server) {
				waiters.addReadSensorWaiters(mon,sensor_id);
				if(to_server!=null){
					synchronized (to_server) {
						int size=UDA.sizeToEncodeReadSensor(sensor_id)-1;
						if(!writer.writeByte(UDA.READ_SENSOR)) return false;
						writer.writeShort(size);
						UDA.encodeReadSensor(writer, sensor_id, false);
						return true;
					}
				}
			}
		}
		return false;
	}
	

	/**
	 * Writes the low 16 bits big-endian: 258 gives byte 1 then byte 2.
	 */
	public static boolean writeShort(OutputStream out,int data){
		try{
			out.write((data>>8)&0xff);
			out.write(data&0xff);
			return true;
		}catch(Exception e){}
	return false;
	}

	/**
	 * A CLOSE frame has a zero length and no payload.
	 */
	public static boolean sendClose(OutputStream target){
		try{
			target.write(UDA.CLOSE);
			writeShort(target,0);
			return true;
		}catch(Exception e){}
	return false;
	}
	
	/**
	 * The VERSION frame carries a length of 2 and the high then low version bytes, the same layout
	 * run reads from the server.
	 */
	public static boolean sendVERSION(OutputStream target){
		try{
			target.write(UDA.VERSION);
			writeShort(target,2);
			target.write(UDA.H_VERSION);
			target.write(UDA.L_VERSION);
			return true;
		}catch(Exception e){}
	return false;
	}
	

}
