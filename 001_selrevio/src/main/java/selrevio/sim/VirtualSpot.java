package selrevio.sim;

import selrevio.hubudp.Hub;
import selrevio.hubudp.Spot;
import selrevio.hubudp.TagReader;
import selrevio.uda.Device;
import selrevio.util.databytes.DataReader;
import selrevio.util.value.Value;

public abstract class VirtualSpot extends Spot {
	protected String ipPort;
	protected VirtualSpot(int ctarget) {
		super(ctarget);
		ipPort=null;
	}
	
	/**
	 * Specific to simulation
	 * indicate that spot link to network and Start up.
	 */
	public abstract void goUp();
	
	/**
	 * Specific to simulation
	 * indicate that spot unlink to network and shutdown.
	 */
	public abstract void goDown();
	
	/**
	 * specific to simulation
	 * indicate that spot  add a device on network
	 * @param device device
	 * @param channel channel where spot listen network events
	 * @return true if spot accept device.(spot can 'reject' device if channel is allready occuped !)
	 */
	public abstract boolean addDevice(Device device,int channel);
	
	/**
	 * specific to simulation
	 * indicate that spot  remove a device on network
	 * @param device device
	 * @return true if spot have device.
	 */
	public abstract boolean removeDevice(Device device);

	
	public void setInt(int code,int value) {
		setInt(code,value,false);
	}
	public void setString(int code,String value) {
		setString(code,value,false);
	}
	public void setBuff(int code,byte[] value) {
		setBuff(code,value,false);
	}
	public void setBool(int code,boolean v) {
		setInt(code,(v?1:0),false);
	}
	
	
	public abstract void setInt(int code,int value,boolean static_);
	public abstract void setString(int code,String value,boolean static_);
	public abstract void setBuff(int code,byte[] value,boolean static_);
	
	public abstract void removeAll(int code);
	public abstract boolean removeInt(int code,int value);
	
	public abstract void addTag(String name, Value value);

	public abstract boolean haveTag(String tag_name, Value value);

	public abstract boolean addOnce(String tag_name, Value value);

	public abstract boolean removeTag(String name, Value value);

	public abstract boolean clearTag(String name);
	
	
	
	@Override
	public boolean isLocalHost() {
		return false;
	}
	
	@Override
	public Hub getHub() {
		return null;
	}
	
	@Override
	public String getIpPort() {
		if(ipPort==null) {
			ipPort=getIp()+':'+getPort();
		}
		return ipPort;
	}
	@Override
	public abstract String getIp();
	@Override
	public int getPort() {
		return getCTarget();
	}
	@Override
	public abstract boolean readySMD();
	@Override
	public abstract int count(int code);
	@Override
	public abstract int length(int code, int index);
	@Override
	public abstract int getInt(int code, int index);
	@Override
	public abstract boolean haveInt(int code, int int_value);
	@Override
	public abstract String getString(int code, int index);
	@Override
	public abstract byte[] getBuff(int code, int index);
	@Override
	public abstract int readBuff(int code, int index,int size);
	
	
	@Override
	public abstract void getTag(String tag_name, TagReader reader);
	
	
	
	@Override
	public boolean send(int channel, DataReader content, boolean need_ack, boolean auto_dispose) {
		return false;
	}

	@Override
	public boolean send(int channel, byte content, boolean need_ack) {
		return false;
	}

	@Override
	public boolean send(int channel, byte[] buff, int offset, int size, boolean need_ack) {
		return false;
	}
}
