/*
 * Gives an agent a view of its own ExistingAgentU: identity, state, configuration, slot bindings
 * and pulses are read straight from that agent's fields or passed to its methods. Lookups by
 * avatar or by device scan the agent's social or physical slot map while holding that map's own
 * lock, and compare by reference. Slot queries by name go through the agent's slot-manager lookup
 * and give null, false or 0 when no slot matches. Pulses are only created once the agent's state
 * is above OFF.
 */
package selrevio.agentu.implementation.amanager;

import selrevio.agentu.AgentU;
import selrevio.agentu.AgentUDescriptor;
import selrevio.agentu.PhysicalSpecif;
import selrevio.agentu.SensorTarget;
import selrevio.agentu.SocialSpecif;
import selrevio.ubiquity.space.Avatar;
import selrevio.uda.Device;
import selrevio.util.time.Pulse;
import selrevio.util.value.Value;

/**
 * Implementation of the object describer of the agent.
 * 
 * <p>Give access to a series of information that may be view for
 * the real internal life of the agent.</p>
 *
 */
public class ImplAgentUDescriptor implements AgentUDescriptor {
	/**
	 * Record the agent which will register the 
	 * describer.
	 */
	ExistingAgentU iau;
	
	/**
	 * Constructor.
	 * @param agent record on the its describer
	 */
	public ImplAgentUDescriptor(ExistingAgentU agent) {
		this.iau = agent;
	}

	@Override
	public int id() {
		return iau.agent_id;
	}

	@Override
	public String getName() {
		return iau.name;
	}
	

	@Override
	public String typeAgent() {
		return iau.type.name;
	}

	@Override
	public int state() {
		return iau.state;
	}

	@Override
	public int runMode() {
		return iau.run_mode;
	}

	@Override
	public long curTime() {
		return iau.curTime();
	}

	@Override
	public Value getConfig() {
		return iau.config;
	}

	@Override
	public void log(String mess) {
		iau.log(mess);
	}

	// Avatar part
	@Override
	public Avatar getAvatar(String label) {
		return iau.getAvatar(label);
	}

	@Override
	public String socialSlot(Avatar a) {
		// Holding the map's lock keeps its values stable during the scan; the first slot bound to
		// this exact avatar object wins, and null means none is.
		synchronized(iau.sslots) {
			for(SocialSlotManager mslot: iau.sslots.values()) {
				if (mslot.avatar == a) return mslot.slot_specif.nameSlot();
			}
		}
		
		return null;
	}

	@Override
	public boolean isSocialPlugged(String slot_name) {
		// A social slot counts as plugged only while an avatar is bound to that label.
		if (iau.getAvatar(slot_name) != null) return true;
		return false;
	}

	@Override
	public Iterable<SocialSpecif> socialsSpecif() {
		return iau.type.socialsSpecif();
	}

	// Device part
	@Override
	public Device getDevice(String slot) {
		PhysicalSlotManager pslot =  iau.getPhysicalSlotManager(slot);
		if (pslot != null) return pslot.device;
		
		return null;
	}
	
	@Override
	public void readSensor(String query_label, SensorTarget[] targets) {
		// The reader is created here and not kept by this descriptor.
		new SensorReader(this.iau, query_label, targets);
	}

	@Override
	public String physicalSlot(Device d) {
		synchronized(iau.pslots) {
			for(PhysicalSlotManager mslot: iau.pslots.values()) {
				if (mslot.device == d) return mslot.slot_specif.nameSlot();
			}
		}
		
		return null;
	}
	
	@Override
	public boolean isPhysicalPlugged(String slot_name) {
		PhysicalSlotManager pslot =  iau.getPhysicalSlotManager(slot_name);
		// A slot that exists but whose plugged() is false still reports false.
		if ((pslot != null)&&(pslot.plugged())) return true;
		
		return false;
	}

	@Override
	public Iterable<PhysicalSpecif> physicalsSpecif() {
		return iau.type.physicalsSpecif();
	}

	@Override
	public boolean isReady(String slot) {
		PhysicalSlotManager pslot =  iau.getPhysicalSlotManager(slot);
		if ((pslot != null)&&(pslot.ready)) return true;
		
		return false;
	}

	@Override
	public int trueType(String slot) {
		// Reads the map directly, so an unknown slot name gives 0 rather than null.
		PhysicalSlotManager pmslot = iau.pslots.get(slot);
		if (pmslot != null) return pmslot.true_type;
		return 0;
	}

	// Pulsor view
	@Override
	public Pulse pulse(String label, long delay, boolean fire_uptodate) {
		if (iau.state > AgentU.OFF) {
			// A period of 0 asks for a single pulse; at OFF or below, null is returned and no
			// pulsor is made.
			return iau.newPulsor(label, delay, 0, fire_uptodate);
		} else {
			// no pulsor possible at this state.
			return null;
		}
	}
	
	@Override
	public Pulse loopPulse(String label, long delay, long periode, boolean reset_on_resume) {
		if (iau.state > AgentU.OFF) {
			// Same state guard as pulse; the reset flag is passed as the pulsor's fourth argument.
			return iau.newPulsor(label, delay, periode, reset_on_resume);
		} else {
			// no pulsor possible at this state.
			return null;
		}
	}



}
