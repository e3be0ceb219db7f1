/*
 * A spot that sends nothing itself: each isend forwards to the Joiner's sendTo, and only while the
 * spot is up. It reports itself as never local host and returns its own stored ip.
 */
package selrevio.hubudp.implementation.portal;

import selrevio.hubudp.implementation.SpotImpl;
import selrevio.hubudp.implementation.SpotSender;
import selrevio.util.databytes.DataReader;

public class SpotPortal extends SpotImpl {
	String ip;
	Joiner joiner;
	boolean local_econtext;
	public SpotPortal(Joiner joiner,String ip,int port,int ct) {
		super(joiner,ct,port);
		this.joiner=joiner;
		this.ip=ip;
		// Marks the local context when this spot's ip:port equals the joiner's local spot's
		// ip:port.
		local_econtext=joiner.localSpot().getIpPort().equals(this.getIpPort());
	}
	
	@Override
	public boolean isLocalHost() {
		return false;
	}

	@Override
	public String getIp() {
		return ip;
	}

	
	@Override
	public boolean isLocalEContext() {
		return local_econtext;
	}

	@Override
	public boolean isend(SpotSender sender, int channel,byte content,boolean need_ack) {
		// When the spot is down, nothing is sent and false is returned.
		if(isUp()) {
			joiner.sendTo(this, need_ack, channel, content);
			return true;
		}else {
			return false;
		}
	}

	@Override
	public boolean isend(SpotSender sender, int channel, DataReader content, boolean need_ack, boolean auto_dispose) {
		if(isUp()) {
			joiner.sendTo(this, need_ack, channel, content);
			// The reader is disposed only after sendTo returns. A down spot leaves the content
			// undisposed even with auto_dispose set.
			if(auto_dispose)
				content.dispose();
			return true;
		}else {
			return false;
		}
	}

	@Override
	public boolean isend(SpotSender sender, int channel, byte[] buff, int offset, int size, boolean need_ack) {
		if(isUp()) {
			joiner.sendTo(this, need_ack, channel, buff,offset,size);
			return true;
		}else {
			return false;
		}
	}
}
