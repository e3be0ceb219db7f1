package selrevio.hubudp.implementation;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import selrevio.hubudp.Spot;
import selrevio.hubudp.TagReader;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.DataReader;
import selrevio.util.databytes.DataWriter;
import selrevio.util.value.Value;

/**
 * This abstract class connects remote Spot to local Hub. One SpotImpl class provide communication with one host into a specific eContext
 * Instances managed by the HubSystem. Developers don't use its. SpotImpl are detected or contacted by the Hub.
 * Hub uses <code>SpotReceiver</code> and <code>SpotSender</code> interfaces to exchange messages.
 * This class manages the SMD of other hosts in byte array format. Objects and classes use <code>Spot</code> interface to request information on SMD exposed by each SpotImpl
 *
 */
public abstract class SpotImpl extends Spot implements SpotSender
{
	/**
	 * contain all the SMD field in the byte array format
	 */
	DataReader raw_smd;
	
	/**
	 * lock of raw_smd : raw_smd is released or replaced while readers wait, so it cannot be its own lock
	 */
	private final Object smd_lock=new Object();
	
	/**
	 * SMD version. Changes when a spot send a new SMD. The systems makes the difference between a new SMD and an update from the former version
	 */
	int version_smd;
	
	/**
	 * reference to the Hub
	 */
	protected HubImpl hub;
	
	private int port;
	/**
	 * Cached "ip:port" text, built on first use by getIpPort and cleared by changePort.
	 */
	private String ipPort;

	/**
	 * constructor of all SpotImpl instances
	 * @param vhub reference of the HubImpl
	 * @param ct identifier connection of this instances
	 * @param p port of the spot
	 */
	public SpotImpl(HubImpl vhub, int ct, int p)
	{
		super(ct);
		hub=vhub;
		is_up=true;
		raw_smd=null;
		// -1 means no SMD has been received yet; setSMD replaces it with the sender's version.
		version_smd=-1;
		port=p;
		ipPort=null;
	}
	
	/**
	 * Indicates if this given instance of SpotImpl is in the same jvm than the Hub (isLocalHost) or in the same eContext
	 * @return true if this instances is in the same jvm or context
	 */
	@Override
	public abstract boolean isLocalHost();
	@Override
	public abstract String getIp();
	public abstract boolean isLocalEContext();
	
	/**
	 * @see Spot.getHub
	 */
	@Override
	public HubImpl getHub()
	{
		return hub;
	}

	/**
	 * @see Spot.getPort
	 */
	@Override
	public int getPort()
	{
		return port;
	}

	/**
	 * @see Spot.getIpPort
	 */
	@Override
	public String getIpPort()
	{
		// Built lazily because getIp is abstract and may not be ready at construction time.
		if (ipPort==null) ipPort=this.getIp()+':'+this.getPort();
		return ipPort;
	}
	
	protected void changePort(int p)
	{
		port=p;
		// Clears the cache so the next getIpPort call uses the new port.
		ipPort=null;
	}

	/**
	 * @see SpotSender.getSpot
	 */
	@Override
	public Spot getSpot()
	{
		return this;
	}
	


	/**
	 * Records the identifier of a chat context and fires the change when it differs from the known one
	 */
	@Override
	public void internalFixIdContext(String ch_context, String id_context)
	{
		// An empty or null context name is ignored and fires nothing.
		if (ch_context==null || ch_context.length()==0) return;
		String idc=idContexts.get(ch_context);
		// Listeners fire only when the id changes, so repeating the known id fires nothing.
		if (idc==null || !idc.equals(id_context))
		{
			idContexts.put(ch_context, id_context);
			fireIdContext(ch_context,id_context);
			hub.fireIdContext(this,ch_context,id_context);
		}
	}
	
	/**
	 * Marks this spot as down, releases its SMD and notifies the listeners, only once
	 */
	public synchronized void goDown()
	{
		// is_up is tested and cleared under the monitor, so the listeners fire once even if
		// several threads call goDown.
		if (is_up)
		{
			is_up=false;
			// The SMD is released before the listeners run, so they already see readySMD() as
			// false.
			internalDown();
			fireDown();
			hub.fireDown(this);
		}
	}
	protected void internalDown()
	{
		if (raw_smd!=null)
		{
			synchronized(smd_lock)
			{
				raw_smd.dispose();
				raw_smd=null;
			}
		}
	}
	
	// implements Spot
	public DataReader getRawSMD()
	{
		synchronized(smd_lock)
		{
			if (raw_smd!=null) return raw_smd.clone();
		}
		// With no SMD, this returns an empty SMD: the header int 0 and no fields.
		return DataBytes.writer().i(0).flushReader();
	}
	protected DataReader getDefSMD()
	{
		// Layout: SMD byte, version, then the raw SMD, or the header int 0 when there is none.
		DataWriter dw=DataBytes.writer().b(ProtocoleSpot.SMD).b(this.version_smd);
		synchronized(smd_lock)
		{
			if (raw_smd!=null)
			{
				// Field readers leave the shared cursor anywhere, so it is rewound before copying.
				raw_smd.reset();
				dw.writeData(raw_smd);
			}
			else dw.i(0);
		}
		return dw.flushReader();
	}

	@Override
	public boolean readySMD()
	{
		// This read is not locked, so the answer may be stale if goDown runs at the same moment.
		if (raw_smd!=null) return true;
		return false;
	}

	@Override
	public int count(int code)
	{
		int nb=0;
		if (raw_smd!=null) synchronized(smd_lock)
		{
			// Checked again under the lock because internalDown may have released the SMD after
			// the outer test.
			if (raw_smd==null) return nb;
			raw_smd.reset();
			// Skips the leading header int; fields follow as int code, byte length, then that many
			// bytes.
			raw_smd.readInt();
			int l;
			while (raw_smd.canRead())
			{
				int ccode=raw_smd.readInt();
				if (ccode==code) nb++;
				l=raw_smd.readByte();
				raw_smd.skip(l);
			}
		}
		return nb;
	}

	@Override
	public int length(int code,int rang)
	{
		if (raw_smd!=null) synchronized(smd_lock)
		{
			if (findCode(code,rang)==false) return 0;
			// Returns the length byte at which findCode left the cursor.
			return raw_smd.readByte();
		}
		return 0;
	}

	@Override
	public int getInt(int code,int rang)
	{
		if (raw_smd!=null) synchronized(smd_lock)
		{
			if (findCode(code,rang)==false) return 0;
			int l=raw_smd.readByte();
			// Only lengths 0, 1, 2 and 4 are decoded; any other length gives 0, as a missing field
			// does.
			switch(l)
			{
				case 0: return 0;
				case 1: return raw_smd.readByte();
				case 2: return raw_smd.readShort();
				case 4: return raw_smd.readWord();
			}
			return 0;
		}
		return 0;
	}

	@Override
	public boolean haveInt(int code,int value)
	{
		if (raw_smd!=null) synchronized(smd_lock)
		{
			if (raw_smd==null) return false;
			raw_smd.reset();
			raw_smd.readInt();
			int l;
			while (raw_smd.canRead())
			{
				int ccode=raw_smd.readInt();
				if (ccode!=code)
				{
					l=raw_smd.readByte();
					raw_smd.skip(l);
					continue;
				}
				l=raw_smd.readByte();
				switch(l)
				{
				// The value bytes were already read, so continue skips the skip(l) below.
				case 0: if (value==0) return true; continue;
				case 1: if (value==raw_smd.readByte()) return true; continue;
				case 2: if (value==raw_smd.readShort()) return true; continue;
				case 4: if (value==raw_smd.readWord()) return true; continue;
				}
				// A field of any other length is skipped without being compared.
				raw_smd.skip(l);
			}
		}
		return false;
	}

	@Override
	public String getString(int code,int rang)
	{
		if (raw_smd!=null) synchronized(smd_lock)
		{
			if (findCode(code,rang)==false) return null;
			int l=raw_smd.readByte();
			return raw_smd.readString(l);
		}
		return null;
	}

	@Override
	public byte[] getBuff(int code,int rang)
	{
		if (raw_smd!=null) synchronized(smd_lock)
		{
			if (findCode(code,rang)==false) return null;
			int l=raw_smd.readByte();
			return raw_smd.readBytes(null,l);
		}
		return null;
	}

	@Override
	public int readBuff(int code,int pos,int rang)
	{
		if (raw_smd!=null) synchronized(smd_lock)
		{
			if (findCode(code,rang)==false) return -1;
			int l=raw_smd.readByte();
			// pos is zero-based: for a 3-byte field, pos 3 or more gives -1.
			if (pos>=l) return -1;
			raw_smd.skip(pos);
			return raw_smd.readByte();
		}
		return -1;
	}

	
	
	/**
	 * Maps a tag name to the callbacks waiting for its answer; a name is present only while a
	 * request is pending.
	 */
	Map<String,Vector<TagReader>> tags_waiters=new HashMap<String,Vector<TagReader>>();

	/**
	 * send a getTag request to this SpotImpl instance, once per tag name while an answer is awaited. The callback is called when the tag is received
	 * @param name name of the requested tag. See Spot.getTag
	 * @param callback TagReader use by the hub to manage tag result
	 */
	@Override
	public void getTag(String name, TagReader callback)
	{
		synchronized(tags_waiters)
		{
			Vector<TagReader> waiters=tags_waiters.get(name);
			if (waiters==null)
			{
				waiters=new Vector<TagReader>();
				tags_waiters.put(name, waiters);
				// Only the first waiter sends GET_TAG; later callers for the same name share that
				// answer.
				isend(hub.localspot,-1,DataBytes.writer().b(ProtocoleSpot.GET_TAG).s(name).flushReader(),true,true);
			}
			waiters.add(callback);
		}
	}
	/**
	 * receive tags from other host. Passes the values to every TagReader waiting for this tag
	 * @param mess representation of this tag in DataReader, containing the name of the tag and all values of the tag in Value array format
	 */
	@Override
	public void receiveTag(DataReader mess)
	{
		String name=mess.readString();
		synchronized(tags_waiters)
		{
			Vector<TagReader> waiters=tags_waiters.remove(name);
			// A tag nobody waits for is dropped without reading its values.
			if (waiters==null || waiters.size()<=0) return;
			Vector<Value> tab_val=new Vector<Value>();
			int nb=mess.readInt();
			for(int i=0;i<nb;i++) tab_val.add(mess.readValue());
			// Callbacks run while tags_waiters is locked, so a slow callback holds up getTag and
			// receiveTag on this spot.
			for(TagReader tr:waiters) tr.tagValues(this,name,tab_val.toArray(new Value[0]));
		}
	}
	
	/**
	 * return the version of the SMD received when the local spot request information to this spot instance
	 * @return the SMD version on spot instance
	 */
	@Override
	public int smdVersion()
	{
		return version_smd;
	}
	/**
	 * Stores the new SMD in byte array format, releasing the former one, and fires fireUpdateSMD on this spot and on the hub
	 * @param vhi new SMD version number
	 * @param newDefSMD new SMD as DataReader instances
	 */
	@Override
	public void setSMD(int vhi, DataReader newDefSMD)
	{
		version_smd=vhi;
		// Tested before the swap, so listeners learn whether this is the first SMD or an update.
		boolean first_def=(raw_smd==null);
		synchronized(smd_lock)
		{
			if (raw_smd!=null) raw_smd.dispose();
			raw_smd=newDefSMD;
		}
		// Read after the swap, so global_id comes from the new SMD, or null if it has no GLOBAL_ID
		// field.
		global_id=getString(GLOBAL_ID,0);
		fireUpdateSMD(first_def);
		hub.fireUpdateSMD(this,first_def);
	}
	/**
	 * find a given SMD field in the raw_smd to return a DataReader located just before the raw_smd field
	 * @param code code of the requested SMD field
	 * @param rang rang of the SMD field, in case of data with code field occurs several times
	 * @return true if the item is found, or false if not
	 */
	protected boolean findCode(int code, int rang) {
		// The caller must hold smd_lock: this moves the shared cursor and, on success, leaves it
		// on the field's length byte.
		if (raw_smd!=null)
		{
			raw_smd.reset();
			raw_smd.readInt();
			int ccode,l,num=0;
			while (raw_smd.canRead())
			{
				ccode=raw_smd.readInt();
				if (ccode==code) 
				{
					// rang is zero-based: rang 1 finds the second field with this code.
					if (num==rang) return true;
					num++;
				}
				l=raw_smd.readByte();
				raw_smd.skip(l);
			}
		}
		return false;
	}

	// implements SpotSender
	/**
	 * @see Spot.send(int channel, byte content, boolean need_ack)
	 */
	@Override
	public boolean send(int channel,final byte content,boolean need_ack)
	{
		// Negative channels are reserved for internal protocol messages, which go through isend
		// directly, as GET_TAG does with -1.
		if (channel<0) return false;
		if (isend(hub.localspot,channel,content,need_ack)) return true;
		return false;
	}
	public abstract boolean isend(SpotSender sender,int channel,final byte content,boolean need_ack);
	/**
	 * @see Spot.send(int channel, DataReader content, boolean need_ack, boolean auto_dispose)
	 */
	@Override
	public boolean send(int channel,final DataReader content,boolean need_ack, boolean auto_dispose) 
	{
		if (channel<0) return false;
		if (isend(hub.localspot,channel,content,need_ack,auto_dispose)) return true;
		return false;
	}
	@Override
	public abstract boolean isend(SpotSender sender,int channel,final DataReader content,boolean need_ack, boolean auto_dispose);
	
	/**
	 * @see Spot.send(int channel, final byte[] buff, int offset, int size, boolean need_ack)
	 */
	@Override
	public boolean send(int channel, final byte[] buff,int offset,int size,boolean need_ack)
	{
		if (channel<0) return false;
		if (isend(hub.localspot,channel,buff,offset,size,need_ack)) return true;
		return false;
	}
	public abstract boolean isend(SpotSender sender,int channel, final byte[] buff,int offset,int size,boolean need_ack);
	

}
