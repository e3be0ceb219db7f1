/*
 * Represents a spot of a local hub that reaches its real peer through a Linker, identified there
 * by jid. Every isend variant turns its payload into a DataReader and calls ireceive, which hands
 * the message to the inherited hub only while the spot is up. Application messages and tag queries
 * are passed on to the linker. A get query answers with the full id-context list and then the
 * default descriptor.
 */
package selrevio.hubudp.implementation;

import selrevio.hubudp.implementation.local.HubLocal;
import selrevio.hubudp.implementation.portal.Linker;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.DataReader;
import selrevio.util.databytes.DataWriter;

public class ManagedSpotProxy extends SpotImpl implements ManagedSpot {
	HubLocal localhub;
	Linker linker;
	/**
	 * Identifier under which this spot is known to the linker; it is passed with every call
	 * forwarded to the linker.
	 */
	int jid;

	public ManagedSpotProxy(HubLocal vhub, int vctarget, int p, Linker vl, int vjid) {
		super(vhub, vctarget, p);
		localhub = vhub;
		linker = vl;
		jid = vjid;
	}

	public String getIp() {
		return "127.0.0.1";
	}

	@Override
	public boolean isLocalEContext() {
		return true;
	}
	
	public void changeCTargetAndPort(int vctarget, int vport) {
		changeIdTarget(vctarget);
		changePort(vport);
	}
	
	/**
	 * Compares by identity, so an equal but different Linker instance gives false.
	 */
	public boolean isLinkedTo(Linker l) {
		if (linker == l)
			return true;
		
		return false;
	}
	
	public int getJid() {
		return jid;
	}

	@Override
	public HubLocal getLocalHub() {
		return localhub;
	}

	@Override
	public void queryGet(SpotSender sender) {
		// The map stays locked while it is written, so the count matches the pairs that follow;
		// each pair is written as the key string and then the value string.
		synchronized(idContexts) {
			DataWriter dw = DataBytes.writer().b(ProtocoleSpot.ALL_ID_CONTEXT).i(idContexts.size());
			for(String ctx : idContexts.keySet())
				dw.s(ctx).s(idContexts.get(ctx));
			sender.isend(this, -1, dw.flushReader(), true, true);
		}

		sender.isend(this, -1, getDefSMD(), true, false);
	}

	@Override
	public void queryTag(SpotSender sender, String name) {
		linker.queryTag(jid, sender.getSpot(), name);
	}

	@Override
	public boolean isLocalHost() {
		return false;
	}

	@Override
	public boolean isend(SpotSender sender, int channel, byte content,
			boolean need_ack) {
		// need_ack is not used: the byte is wrapped in a new reader and delivered locally, and
		// that reader is always disposed.
		DataWriter mess = DataBytes.writer().b(content);
		return ireceive(sender, channel, mess.flushReader(), true);
	}

	@Override
	public boolean isend(SpotSender sender, int channel, DataReader content,
			boolean need_ack, boolean auto_dispose) {
		return ireceive(sender, channel, content, auto_dispose);
	}

	@Override
	public boolean isend(SpotSender sender, int channel, byte[] buff,
			int offset, int size, boolean need_ack) {
		DataWriter mess = DataBytes.writer();
		mess.copyBytes(buff, offset, size);
		return ireceive(sender, channel, mess.flushReader(), true);
	}

	@Override
	public boolean ireceive(SpotSender sender, int channel, DataReader content,
			boolean auto_dispose) {
		if (isUp()) {
			// The hub receives a clone, and the original is disposed only when auto_dispose is
			// set; when the spot is down, nothing is delivered or disposed and false is returned.
			hub.performMessage(sender, this, channel, content.clone());
			if (auto_dispose)
				content.dispose();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void receiveAppMessage(SpotSender sender, int channel,
			DataReader mess) {
		// Application messages are not handled here; they go to the linker with jid and the
		// sender's spot.
		linker.receiveAppMessage(jid, sender.getSpot(), channel, mess);
	}
}
