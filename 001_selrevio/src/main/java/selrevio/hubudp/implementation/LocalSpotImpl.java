/*
 * Keeps the spot that lives in this process: a list of coded int, string and buffer entries that
 * describe it, named lists of tag values, and a map of context ids. It routes the spot's messages
 * through the hub. Setters change the entry list under its lock and call needUpdateSMD, which
 * drops the compiled form and, once the spot is up, fires update events. getDefSMD rebuilds that
 * form lazily and raises version_smd on each rebuild. The send overloads and isend all end in
 * ireceive, which copies the content and hands it to hub.performMessage with this spot as the
 * target.
 */
package selrevio.hubudp.implementation;

import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import selrevio.hubudp.Hub;
import selrevio.hubudp.LocalSpot;
import selrevio.hubudp.Spot;
import selrevio.hubudp.TagReader;
import selrevio.util.base.Util;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.DataReader;
import selrevio.util.databytes.DataWriter;
import selrevio.util.value.Value;

abstract public class LocalSpotImpl extends LocalSpot implements SpotSender, SpotReceiver {
	protected HubImpl hub;
	int port;
	/**
	 * Starts at -1 so that the first compilation in getDefSMD is numbered 0.
	 */
	int version_smd;
	/**
	 * Entries in insertion order; one code may occur several times, and a code's occurrences are
	 * indexed by rang.
	 */
	Vector<ValueSMD> local_dsmd;
	/**
	 * Cached output of getDefSMD; null means it must be rebuilt.
	 */
	DataReader compiled_dsmd;

	public LocalSpotImpl(HubImpl vhub, int vctarget, int p) {
		super(vctarget);
		
		hub = vhub;
		version_smd = -1;
		local_dsmd = new Vector<ValueSMD>();
		port = p;

		// The id is also stored as a GLOBAL_ID entry so that it travels with the compiled entries.
		global_id = Util.randString(8);
		setString(GLOBAL_ID, global_id);
		
		// OS
		if (Util.isWindows()) this.setInt(OS, WINDOWS);
		else if (Util.isMac()) this.setInt(OS, MAC);
		else if (Util.isLinux()) this.setInt(OS, LINUX);
		
		setInt(SOFT, JAVA);
	}

	public int getPort() {
		return port;
	}

	@Override
	public Hub getHub() {
		return hub;
	}

	@Override
	public void receiveAppMessage(SpotSender sender, int channel,
			DataReader mess) {
		hub.receiveLocalAppMessage(sender, channel, mess);
	}

	// Interface SpotSender

	@Override
	public Spot getSpot() {
		return this;
	}

	@Override
	public void queryGet(SpotSender sender) {

		synchronized (idContexts) {
			DataWriter dw = DataBytes.writer().b(ProtocoleSpot.ALL_ID_CONTEXT)
					.i(idContexts.size());
			for (String ctx : idContexts.keySet()) {
				dw.s(ctx).s(idContexts.get(ctx));
			}
			// Channel -1 with auto-dispose, because this reader was built only for this reply.
			sender.isend(this, -1, dw.flushReader(), true, true);
		}

		// The compiled entries are sent without auto-dispose because getDefSMD returns its cached
		// reader, which must stay usable for later callers.
		sender.isend(this, -1, getDefSMD(), true, false);

	}

	@Override
	public void queryTag(SpotSender sender, String name) {
		// Reply layout: TAG_VALUE byte, tag name, value count, then each value; an unknown or
		// empty tag gives a count of 0.
		DataWriter dw = DataBytes.writer().b(ProtocoleSpot.TAG_VALUE).s(name);

		Vector<Value> tab_val = tags.get(name);
		if (tab_val == null || tab_val.size() == 0)
			dw.i(0);
		else
			synchronized (tab_val) {
				dw.i(tab_val.size());
				for (Value v : tab_val) {
					dw.writeValue(v);
				}
			}

		sender.isend(this, -1, dw.flushReader(), true, true);
	}

	public void goDown() {
		// These SpotSender/SpotReceiver operations have no local meaning, so they only log a
		// warning and change nothing.
		hub.logWarning("Error call goDown(...) applied on LocaSpot");
	}

	@Override
	public void internalFixIdContext(String ch_context, String id_context) {
		hub.logWarning("Error call internalFixIdContext(...) applied on LocaSpot");
	}

	@Override
	public void setSMD(int vhi, DataReader newDefSMD) {
		hub.logWarning("Error call setSMD(...) applied on LocaSpot");
	}

	@Override
	public void receiveTag(DataReader mess) {
		hub.logWarning("Error call receiveTag(...) applied on LocaSpot");
	}

	// Override Spot

	public void changeCTargetAndPort(int vctarget, int vp) {
		changeIdTarget(vctarget);
		port = vp;
	}

	/**
	 * Runs only when the reported id equals this spot's id. It draws new 8-character ids until the
	 * hub knows no spot with that id, then republishes the new id as GLOBAL_ID.
	 */
	public void notifyExistGlobalId(String egi) {
		if (egi != null && egi.equals(global_id)) {
			global_id = null;
			String new_global_id;
			do {
				new_global_id = Util.randString(8);
			}
			while (hub.getSpotByIdGlobal(new_global_id) != null);
			global_id = new_global_id; 
			setString(GLOBAL_ID, global_id);
		}
	}

	public int smdVersion() {
		return version_smd;
	}

	public String getIpPort() {
		return this.getIp() + ':' + port;
	}

	public boolean readySMD() {
		return true;
	}

	public int count(int code) {
		int nb = 0;

		synchronized (local_dsmd) {
			for (int i = 0; i < local_dsmd.size(); i++)
				if (local_dsmd.get(i).code == code)
					nb++;
		}

		return nb;
	}

	// value types: 0 = int, 1 = buffer, 2 = string
	public int length(int code, int rang) {
		ValueSMD vhia = findCode(code, rang);
		if (vhia != null)
			switch (vhia.type) {
			case ValueSMD.NUMBER:
				if (vhia.num_value == 0)
					return 0;
				if (vhia.num_value > 0 && vhia.num_value < 256)
					return 1;
				if (vhia.num_value > 0 && vhia.num_value < 65536)
					return 2;
				return 4;
			case ValueSMD.BUFFER:
				if (vhia.buffer_value == null)
					return 0;
				return vhia.buffer_value.length;
			case ValueSMD.STRING:
				if (vhia.st_value == null)
					return 0;
				return vhia.st_value.length();
			}
		return 0;
	}

	/**
	 * Returns 0 for a missing entry and -1 for an entry that is not a number, so neither result
	 * can be told apart from a stored 0 or -1.
	 */
	public int getInt(int code, int rang) {
		ValueSMD vhia = findCode(code, rang);
		if (vhia != null) {
			if (vhia.type == ValueSMD.NUMBER)
				return vhia.num_value;
			return -1;
		} else
			return 0;
	}

	public boolean haveInt(int code, int value) {
		synchronized (local_dsmd) {
			for (int i = 0; i < local_dsmd.size(); i++) {
				ValueSMD cur = local_dsmd.get(i);
				if (cur.code == code && cur.type == ValueSMD.NUMBER
						&& cur.num_value == value)
					return true;
			}
		}

		return false;
	}

	public String getString(int code, int rang) {
		ValueSMD vhia = findCode(code, rang);
		if (vhia != null) {
			if (vhia.type == ValueSMD.STRING)
				return vhia.st_value;
			return null;
		} else
			return null;
	}

	/**
	 * Returns a new copy, so callers cannot change the stored bytes.
	 */
	public byte[] getBuff(int code, int rang) {
		ValueSMD vhia = findCode(code, rang);
		if (vhia != null) {
			if (vhia.type != ValueSMD.BUFFER || vhia.buffer_value == null)
				return null;
			byte[] buff = new byte[vhia.buffer_value.length];
			for (int i = 0; i < buff.length; i++)
				buff[i] = vhia.buffer_value[i];
			return buff;
		} else
			return null;
	}

	public int readBuff(int code, int pos, int rang) {
		ValueSMD vhia = findCode(code, rang);
		// Yields the byte unsigned (0..255), or -1 when the entry is missing, is not a buffer, or
		// pos is past its end.
		if (vhia != null && vhia.type == ValueSMD.BUFFER
				&& vhia.buffer_value != null && pos < vhia.buffer_value.length)
			return vhia.buffer_value[pos] & 0xFF;
		return -1;
	}

	Map<String, Vector<Value>> tags = new HashMap<String, Vector<Value>>();

	public static boolean containValue(Vector<Value> tab_value, Value v) {
		if (tab_value != null)
			synchronized (tab_value) {
				for (Value value : tab_value) {
					if (value.equals(v))
						return true;
				}
			}
		return false;
	}

	public void addTag(String name, Value value) {
		synchronized (tags) {
			Vector<Value> tab_value = tags.get(name);
			if (tab_value == null) {
				tab_value = new Vector<Value>();
				tags.put(name, tab_value);
			}
			synchronized (tab_value) {
				// Stores value.toConstant(), not the value passed in.
				tab_value.add(value.toConstant());
			}
		}
	}

	public boolean haveTag(String name, Value value) {
		return containValue(tags.get(name), value);
	}

	/**
	 * Adds the value only when no equal value is already listed under the name; returns whether it
	 * added it.
	 */
	public boolean addOnce(String name, Value value) {
		if (!containValue(tags.get(name), value)) {
			addTag(name, value);
			return true;
		}
		return false;
	}

	/**
	 * Removes only the first equal value.
	 */
	public boolean removeTag(String name, Value v) {
		Vector<Value> tab_value = tags.get(name);
		if (tab_value != null)
			synchronized (tab_value) {
				for (int i = 0; i < tab_value.size(); i++)
					if (tab_value.get(i).equals(v)) {
						tab_value.removeElementAt(i);
						return true;
					}
			}
		return false;
	}

	/**
	 * Empties the list but keeps the name as a key; returns true even if the list was already
	 * empty.
	 */
	public boolean clearTag(String name) {
		Vector<Value> tab_value = tags.get(name);
		if (tab_value != null) {
			synchronized (tab_value) {
				tab_value.removeAllElements();
			}
			return true;
		}
		return false;
	}

	public void getTag(String name, TagReader callback) {
		if (callback != null) {
			Vector<Value> tab_value = tags.get(name);
			if (tab_value == null)
				callback.tagValues(this, name, new Value[] {});
			else
				callback.tagValues(this, name, tab_value.toArray(new Value[0]));
		}
	}

	/**
	 * need_ack is ignored, and any negative channel is refused with false.
	 */
	public boolean send(int channel, byte content, boolean need_ack) {
		if (channel >= 0) {
			DataWriter mess = DataBytes.writer().b(content);
			return ireceive(this, channel, mess.flushReader(), true);
		}
		return false;
	}

	public boolean send(int channel, DataReader content, boolean need_ack,
			boolean auto_dispose) {
		if (channel >= 0)
			if (ireceive(this, channel, content, auto_dispose))
				return true;
		return false;
	}

	public boolean send(int channel, byte[] buff, int offset, int size,
			boolean need_ack) {
		if (channel >= 0) {
			DataWriter mess = DataBytes.writer();
			mess.copyBytes(buff, offset, size);
			return ireceive(this, channel, mess.flushReader(), true);
		}
		return false;
	}

	public boolean isend(SpotSender sender, int channel, DataReader content,
			boolean need_ack, boolean auto_dispose) {
		return ireceive(sender, channel, content, auto_dispose);
	}

	/**
	 * Copies the content into a new reader before handing it to the hub, so that auto-dispose can
	 * free the original. When the spot is not up, it returns false and does not dispose the
	 * content, even if auto_dispose is set.
	 */
	public boolean ireceive(SpotSender sender, int channel, DataReader content,
			boolean auto_dispose) {
		if (isUp()) {
			DataWriter mess = DataBytes.writer();
			mess.writeData(content);
			hub.performMessage(sender, this, channel, mess.flushReader());
			if (auto_dispose)
				content.dispose();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Null or empty names give null. Otherwise the cached id is used, or the hub supplies one,
	 * which is then cached and announced.
	 */
	public String fixIdContext(String ch_context) {
		if (ch_context == null || ch_context.length() == 0)
			return null;

		String idc = idContexts.get(ch_context);
		if (idc == null) {
			idc = hub.getIdContext(ch_context);
			setIdContext(ch_context, idc);
		}
		return idc;
	}

	protected void setIdContext(String ch_context, String idc) {
		idContexts.put(ch_context, idc);
		// Listeners and the hub hear of the mapping only while the spot is up; before that it is
		// just stored.
		if (isUp()) {
			fireIdContext(ch_context, idc);
			hub.fireIdContext(this, ch_context, idc);
		}
	}

	/**
	 * With mode_add the value is always appended as a further entry for the code. Without it, the
	 * first entry (rang 0) is overwritten, or one is created. An update is signalled only when
	 * something actually changes.
	 */
	public void setInt(int code, int value, boolean mode_add) {
		boolean need_update = false;
		ValueSMD vhia = null;

		synchronized (local_dsmd) {
			if (!mode_add)
				vhia = findCode(code, 0);
			if (vhia == null) {
				vhia = new ValueSMD(code, value);
				local_dsmd.add(vhia);
				need_update = true;
			}
			else if (vhia.type != ValueSMD.NUMBER || vhia.num_value != value) {
				vhia.type = ValueSMD.NUMBER;
				vhia.num_value = value;
				need_update = true;
			}
			if (need_update)
				needUpdateSMD();
		}
	}

	public void setString(int code, String value, boolean mode_add) {
		boolean need_update = false;
		ValueSMD vhia = null;

		// Keeps the length within the single byte that getDefSMD writes before the characters.
		if (value != null && value.length() > 250)
			value = value.substring(0, 250);

		synchronized (local_dsmd) {
			if (!mode_add)
				vhia = findCode(code, 0);
			if (vhia == null) {
				vhia = new ValueSMD(code, value);
				local_dsmd.add(vhia);
				need_update = true;
			}
			else if (
					vhia.type != ValueSMD.STRING || 
					(vhia.st_value != null && value == null) ||
					(vhia.st_value == null && value != null) ||
					(vhia.st_value != null && !vhia.st_value.equals(value))
			) {
				vhia.type = ValueSMD.STRING;
				vhia.st_value = value;
				need_update = true;
			}
			if (need_update)
				needUpdateSMD();
		}
	}

	public void setBuff(int code, byte[] value, boolean mode_add) {
		boolean need_update = false;
		ValueSMD vhia = null;
		synchronized (local_dsmd) {
			if (!mode_add)
				vhia = findCode(code, 0);
			if (vhia == null) {
				vhia = new ValueSMD(code, value);
				local_dsmd.add(vhia);
				need_update = true;
			}
			else if (!vhia.isSameBuffer(value)) {
				vhia.type = ValueSMD.BUFFER;
				// A replaced buffer keeps at most 250 bytes; null stays null.
				int length = (value == null ? 0 : Math.min(value.length, 250));
				vhia.buffer_value = (value == null ? null : new byte[length]);
				for (int i = 0; i < length; i++)
					vhia.buffer_value[i] = value[i];
				need_update = true;
			}
			if (need_update)
				needUpdateSMD();
		}
	}

	public void removeAll(int code) {
		boolean need_update = false;

		synchronized (local_dsmd) {
			for (int i = 0; i < local_dsmd.size(); i++)
				if (local_dsmd.get(i).code == code) {
					local_dsmd.removeElementAt(i);
					need_update = true;
					// Steps back so that the element shifted into slot i is checked too. For
					// example, with codes [5,5,7], removing 5 at i=0 shifts the second 5 into slot
					// 0.
					i--;
				}

			if (need_update)
				needUpdateSMD();
		}
	}

	/**
	 * Removes only the first entry with matching code and number; returns whether one was removed.
	 */
	public boolean removeInt(int code, int value) {
		boolean need_update = false;

		synchronized (local_dsmd) {
			for (int i = 0; i < local_dsmd.size(); i++) {
				ValueSMD cur = local_dsmd.get(i);
				if (cur.code == code && cur.type == ValueSMD.NUMBER
						&& cur.num_value == value) {
					local_dsmd.removeElementAt(i);
					need_update = true;
					break;
				}
			}

			if (need_update) {
				needUpdateSMD();
				return true;
			} else
				return false;
		}
	}

	public DataReader getDefSMD() {
		synchronized (local_dsmd) {
			if (compiled_dsmd == null) {
				version_smd++;
				// Layout: SMD byte, version, entry count, then for each entry its code, a size
				// byte (as given by length), and the data.
				DataWriter dw = DataBytes.writer().b(ProtocoleSpot.SMD).b(version_smd).i(local_dsmd.size());
				for (ValueSMD vhia : local_dsmd) {
					dw.i(vhia.code);
					switch (vhia.type) {
					case ValueSMD.NUMBER:
						if (vhia.num_value == 0)
							dw.b(0);
						else if (vhia.num_value > 0 && vhia.num_value < 256)
							dw.b(1).b(vhia.num_value);
						else if (vhia.num_value > 0 && vhia.num_value < 65536)
							dw.b(2).sh(vhia.num_value);
						else
							dw.b(4).w(vhia.num_value);
						break;
					case ValueSMD.BUFFER:
						if (vhia.buffer_value == null)
							dw.b(0);
						else {
							dw.b(vhia.buffer_value.length);
							dw.copyBytes(vhia.buffer_value);
						}
						break;
					case ValueSMD.STRING:
						if (vhia.st_value == null)
							dw.b(0);
						else {
							dw.b(vhia.st_value.length());
							dw.writeBruteString(vhia.st_value);
						}
						break;
					}
				}
				compiled_dsmd = dw.flushReader();
			}
			return compiled_dsmd;
		}
	}

	public DataReader getRawSMD() {
		DataReader c_dsmd = getDefSMD();
		// Returns splitClone(2) of the compiled form, not the cached reader itself.
		return c_dsmd.splitClone(2);
	}

	/**
	 * Returns the rang-th entry (counting from 0) with this code in list order, or null if there
	 * are fewer matches.
	 */
	protected ValueSMD findCode(int code, int rang) {
		int num = 0;
		synchronized (local_dsmd) {
			for (int i = 0; i < local_dsmd.size(); i++) {
				ValueSMD cur = local_dsmd.get(i);
				if (cur.code == code) {
					if (num == rang)
						return cur;
					else
						num++;
				}
			}
			return null;
		}
	}
	
	/**
	 * True until the first update event is fired while the spot is up.
	 */
	boolean first_definition = true;

	synchronized protected void needUpdateSMD() {
		// Disposes the reader that getDefSMD handed out, so that the next getDefSMD call rebuilds
		// it with a new version.
		if (compiled_dsmd != null)
			compiled_dsmd.dispose();
		compiled_dsmd = null;
		
		// Changes made before the spot is up only clear the cache; first_definition stays true
		// until an event is actually fired.
		if(isUp()) {
			fireUpdateSMD(first_definition);
			hub.fireUpdateSMD(this, first_definition);
			first_definition = false;
		}
	}

	/**
	 * Writes the count, then each name and its id as UTF strings. An empty map writes nothing and
	 * still returns true; a write failure returns false.
	 */
	public boolean sendAllIdContext(DataOutputStream out) {
		if (!idContexts.isEmpty()) {

			synchronized (idContexts) {
				try {
					out.writeInt(idContexts.size());
					for (String ch_ctx : idContexts.keySet()) {
						out.writeUTF(ch_ctx);
						out.writeUTF(idContexts.get(ch_ctx));
					}
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		}
		return true;
	}
}
