/*
 * Represents a spot reached over UDP through HubLocal. Outgoing content goes out through
 * localhub.sendTo, or through sendChunckTo when it is larger than
 * ProtocoleLocal.CONTENT_SPOT_SIZE, with ack numbers taken from econtext. Incoming data arrives
 * either through messageFrom, which is kept in ack order by econtext, or through recomposeMessage,
 * which joins numbered chunks. Both paths end in hub.performMessage. econtext starts as null here
 * and has to be set before any acked send or receive.
 */
package selrevio.hubudp.implementation.local;

import java.net.InetAddress;

import selrevio.hubudp.implementation.ProtocoleGlobal;
import selrevio.hubudp.implementation.SpotImpl;
import selrevio.hubudp.implementation.SpotReceiver;
import selrevio.hubudp.implementation.SpotSender;
import selrevio.util.base.Network;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.DataReader;
import selrevio.util.databytes.DataWriter;

public class SpotUdp extends SpotImpl {
	
	InetAddress address;
	
	boolean is_local_host;
	
	String ip;
	
	HubLocal localhub;
	
	EContextMemberUDP econtext;
	
	int rinstance;
	
	public SpotUdp(HubLocal vhub, int ct, String vip, InetAddress iadr, int p, int ri) {
		super(vhub, ct, p);
		this.localhub = vhub;
		this.address = iadr;
		this.is_local_host = Network.isLocalAddress(this.address);
		this.ip = vip;
		this.econtext = null;
		this.rinstance = ri;
	}

	@Override
	public boolean isLocalHost() {
		return this.is_local_host;
	}

	@Override
	public String getIp() {
		return this.ip;
	}

	@Override
	public boolean isLocalEContext() {
		return false;
	}
	
	/**
	 * Collects chunk payloads for the message being joined, and is null between messages.
	 */
	DataWriter recomposer = null;
	
	/**
	 * Chunk number expected next; chunk 1 is accepted at any time and starts over.
	 */
	int next_num_recomp = 1;
	
	/**
	 * For example, with total 3, chunks 1, 2 and 3 are appended in turn and the message is
	 * delivered on chunk 3. A chunk out of order is dropped, but the partial buffer is kept.
	 */
	public synchronized void recomposeMessage(SpotReceiver receiver, DataReader mess){
		if(!this.is_up)
			return;
		int num = mess.readInt();
		int total = mess.readInt();
		int protocole;
		// a 58 marker byte is followed by the protocole byte
		if(mess.readByte() != ProtocoleGlobal.PROTO_APP)
			protocole = -1;
		else
			protocole = mess.readByte();
		// A leftover partial message is thrown away, because chunk 1 always begins a new one.
		if(num == 1){
			if(this.recomposer != null){
				this.recomposer.dispose();
				this.hub.logWarning("Error of recomposition message in internal protocole SPOT (current not null)");
			}
			this.recomposer = DataBytes.writer();
		}
		else if(this.next_num_recomp != num) {
			this.hub.logWarning("Error of recomposition message in internal protocole SPOT (bad order)");
			return;
		}
		this.recomposer.writeData(mess);
		this.next_num_recomp = num + 1;
		if(num == total){
			DataReader mess_complet = this.recomposer.flushReader();
			this.recomposer = null;
			// The protocole passed on is the one read from the final chunk.
			this.hub.performMessage(this, receiver, protocole, mess_complet);
		}
	}
	
	@Override
	protected void internalDown() {
		// Drops any partial message, so a later chunk 1 starts from an empty state.
		if(this.recomposer != null) {
			this.recomposer.dispose();
			this.recomposer = null;
		}
		super.internalDown();
	}
	
	public void messageFrom(SpotReceiver receiver, int ack, int lunack, int protocole, DataReader mess){
		// ack 0 marks an unordered message, delivered at once. Otherwise econtext first skips to
		// lunack and then either parks the message or delivers it and calls checkWaiting.
		if(ack != 0) this.econtext.skipTo(lunack);
		if(ack != 0 && !this.econtext.isNextReceiveAck(ack))
			this.econtext.needWaiting(this, ack, receiver, protocole, mess);
		else{
			this.hub.performMessage(this, receiver, protocole, mess);
			if(ack != 0)
				this.econtext.checkWaiting();
		}
	}

	@Override
	public boolean isend(SpotSender sender, int channel, byte content, boolean need_ack) {
		if(this.isUp()){
			int ack = 0, lunack = 0;
			if(need_ack){
				ack = this.econtext.nextSendAck();
				lunack = this.econtext.getLunack(ack);
			}
			this.localhub.sendTo(sender, this, ack, lunack, channel, content);
			return true;
		}
		else
			return false;
	}

	@Override
	public boolean isend(SpotSender sender, int channel, DataReader content, boolean need_ack, boolean auto_dispose) {
		if(this.isUp()){
			int ack = 0, lunack = 0;
			int size = content.avaible();
			if(size > ProtocoleLocal.CONTENT_SPOT_SIZE){
				// Holding ackLock while the chunks are numbered gives them consecutive acks;
				// chunks always get an ack, whatever need_ack is.
				this.econtext.ackLock.lock();
				
				// With a limit of C, a size of 2.5C gives nb = 3 and chunks of C, C and 0.5C.
				int nb = (int)Math.ceil(size / (double)ProtocoleLocal.CONTENT_SPOT_SIZE);
				DataReader chuncked_content = content.clone();
				
				for(int i=1; i<=nb; i++){
					ack = this.econtext.nextSendAck();
					// lunack is taken once, from the first chunk's ack, and sent with every chunk.
					if(lunack == 0)
						lunack = this.econtext.getLunack(ack);
					int cur_size = Math.min(size, ProtocoleLocal.CONTENT_SPOT_SIZE);
					this.localhub.sendChunckTo(sender, this, ack, lunack, i, nb, channel, chuncked_content, cur_size);
					chuncked_content.skip(cur_size);
					size -= cur_size;
				}
				
				// Chunks are read from the clone, which is disposed once the loop ends.
				chuncked_content.dispose();
				
				this.econtext.ackLock.unlock();
			}
			else{
				if(need_ack){
					ack = this.econtext.nextSendAck();
					lunack = this.econtext.getLunack(ack);
				}
				this.localhub.sendTo(sender, this, ack, lunack, channel, content);
			}
			
			// Applies on both the chunked and the single-send paths.
			if(auto_dispose)
				content.dispose();
			return true;
		}
		else
			return false;
	}

	@Override
	public boolean isend(SpotSender sender, int channel, byte[] buff, int offset, int size, boolean need_ack) {
		if(this.isUp()){
			int ack = 0, lunack = 0;
			if(size > ProtocoleLocal.CONTENT_SPOT_SIZE){
				this.econtext.ackLock.lock();
				
				int nb = (int)Math.ceil(size / (double)ProtocoleLocal.CONTENT_SPOT_SIZE);
				
				for(int i=1; i<=nb; i++){
					ack = this.econtext.nextSendAck();
					if(lunack == 0)
						lunack = this.econtext.getLunack(ack);
					int cur_size = Math.min(size, ProtocoleLocal.CONTENT_SPOT_SIZE);
					this.localhub.sendChunckTo(sender, this, ack, lunack, i, nb, channel, buff, offset, cur_size);
					// Moves the window through buff for the next chunk.
					offset += cur_size;
					size -= cur_size;
				}
				
				this.econtext.ackLock.unlock();
			}
			else{
				if(need_ack){
					ack = this.econtext.nextSendAck();
					lunack = this.econtext.getLunack(ack);
				}
				this.localhub.sendTo(sender, this, ack, lunack, channel, buff, offset, size);
			}
			return true;
		}
		else
			return false;
	}
	
}
