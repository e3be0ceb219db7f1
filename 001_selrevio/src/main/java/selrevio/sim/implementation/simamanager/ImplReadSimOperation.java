/*
 * Gives a read view of a simulation, holding the list of virtual spots and the observers of those
 * spots. Agent and slot queries go to the SimAgentManager, and time and state queries go to the
 * owning context. The spot list and the observer list are each guarded by synchronizing on the
 * list itself. A new observer is first replayed the current spots, and later changes reach it
 * through the fire methods. Device lookups walk a copy of the spot list, so no lock is held while
 * a hoster is searched.
 */
package selrevio.sim.implementation.simamanager;

import java.util.Vector;

import selrevio.agentu.AgentUObserver;
import selrevio.agentu.PhysicalPlugRule;
import selrevio.agentu.PhysicalSpecif;
import selrevio.agentu.SocialSpecif;
import selrevio.agentu.implementation.amanager.DeviceHoster;
import selrevio.agentu.implementation.amanager.HostedDevice;
import selrevio.hubudp.Spot;
import selrevio.hubudp.SpotExplorer;
import selrevio.hubudp.SpotObserver;
import selrevio.sim.VirtualSpot;
import selrevio.sim.simop.ReadSimOperation;
import selrevio.uda.Device;
import selrevio.util.base.ConstantIterable;

public class ImplReadSimOperation implements ReadSimOperation {
    
    protected AgentUSimContext au_sim_context ;
	
	SimAgentManager samanager ;

	Vector<SpotObserver> spot_observers ;
	
	/**
	 * Spots are added by the start-operation subclass and cleared only by reset().
	 */
	Vector<ImplVirtualSpot> spots ;

	public ImplReadSimOperation(AgentUSimContext vau_sim_context,SimAgentManager vsamanager) {
		au_sim_context = vau_sim_context ;
		samanager = vsamanager ;
		spots = new Vector<ImplVirtualSpot>() ;
		spot_observers = new Vector<SpotObserver>();
	}
	
	protected void reset() {
		spot_observers.clear() ;
		spots.clear() ;
	}
	
	@Override
	public void addSpotObserver(SpotObserver obs) {
		synchronized ( spot_observers ) {
			// A duplicate observer is ignored, so it is neither added twice nor replayed twice.
			if ( !spot_observers.contains(obs) ) {
				spot_observers.add(obs) ;
				// Runs while the observer lock is held and then takes the spots lock, so these two
				// locks are taken in that order here.
				notifyAllSpot(obs) ;
			}
		}
	}

	@Override
	public boolean removeSpotObserver(SpotObserver obs) {
		synchronized(spot_observers) {
			return spot_observers.remove(obs) ;
		}
	}
	
	@Override
	public void explore(SpotExplorer cb, boolean include_down_spot) {
		synchronized ( spots ) {
			for ( VirtualSpot spot : spots ) {
				// With include_down_spot false, only spots that are up reach the explorer.
				if ( !include_down_spot && !spot.isUp() ) continue ;
				cb.spot(spot) ;
			}
		}
	}

	private void notifyAllSpot(SpotObserver obs) {
		synchronized ( spots ) {
			for ( VirtualSpot spot : spots ) {
				// A spot that is down gets no up() call but can still get updateSMD, since the two
				// checks are independent.
				if ( spot.isUp() ) obs.up(spot) ;
				// The replay always passes true for first_definition, as this observer is seeing
				// the spot's SMD for the first time.
				if ( spot.readySMD() ) obs.updateSMD(spot, true) ;
			}
		}
	}
	
	protected void fireDown(VirtualSpot spot) {
		// Observers are called while the list is locked, so an add or remove from another thread
		// waits until all observers have returned.
		synchronized(spot_observers ) {
			for ( SpotObserver so : spot_observers ) {
				so.down(spot) ;
			}
		}
	}
	
	protected void fireUp(Spot spot) {
		synchronized(spot_observers ) {
			for ( SpotObserver so : spot_observers ) {
				so.up(spot) ;
			}
		}
	}
	
	protected void fireUpdateSMD(Spot spot,boolean first_definition) {
		synchronized(spot_observers ) {
			for ( SpotObserver so : spot_observers ) {
				so.updateSMD(spot,first_definition) ;
			}
		}
	}
	
	protected HostedDevice findDevice(PhysicalPlugRule prule) {
		HostedDevice hdevice = null ;
		// Walks a copy of the list and returns the device from the first spot that is up and whose
		// hoster matches the rule; it returns null when none does.
		for ( ImplVirtualSpot vspot : new Vector<ImplVirtualSpot>(spots) ) {
        	if ( !vspot.isUp() ) continue ;
        	DeviceHoster dh = vspot.dhoster ;
        	hdevice = dh.findDevice(prule) ;
        	if ( hdevice != null ) break ;
		}
		return hdevice ;
	}
	
	protected Device findDevice(DeviceHoster hoster,HostedDevice hdevice) {
		// Hosters are matched by identity. A matching spot that is down is skipped, so the device
		// comes from the first up spot with this hoster, or null.
		for ( ImplVirtualSpot vspot : new Vector<ImplVirtualSpot>(spots) ) {
        	if ( vspot.dhoster != hoster ) continue ;
        	if ( !vspot.isUp() ) continue ;
        	return vspot.getDevice(hdevice) ;
		}
		return null ;
	}
	
	@Override
	public int getState() {
		return au_sim_context.getState() ;
	}

	@Override
	public long curTime() {
		return au_sim_context.curTime() ;
	}

	@Override
	public long getStartTime() {
		return au_sim_context.getStartTime() ;
	}

	@Override
	public long getPingTime() {
		return au_sim_context.getPingTime() ;
	}

	@Override
	public long getEndTime() {
		return au_sim_context.getEndTime() ;
	}

	@Override
	public Iterable<String> namesTypeAgent() {
		return samanager.namesTypeAgent() ;
	}

	@Override
	public int codeTypeAgent(String name_type_agent) {
		return samanager.codeTypeAgent(name_type_agent) ;
	}

	@Override
	public void addAllAgentObserver(AgentUObserver obs) {
		samanager.addAllAgentObserver(obs, true) ;
	}

	@Override
	public boolean removeAllAgentObserver(AgentUObserver obs) {
		return samanager.removeAllAgentObserver(obs,true) ;
	}

	@Override
	public boolean addAgentObserver(int agentId, AgentUObserver obs) {
		return samanager.addAgentObserver(agentId, obs, true) ;
	}

	@Override
	public boolean removeAgentObserver(int agentId, AgentUObserver obs) {
		return samanager.removeAgentObserver(agentId, obs, true) ;
	}

	@Override
	public Iterable<Integer> allAgentsId() {
		return samanager.allAgentsId() ;
	}

	@Override
	public Iterable<Integer> agentsId(String agent_name) {
		return samanager.agentsId(agent_name) ;
	}

	@Override
	public boolean existAgent(int agentId) {
		return samanager.existAgent(agentId) ;
	}

	@Override
	public boolean existAgentWithName(String agent_name) {
		return samanager.existAgentWithName(agent_name) ;
	}

	@Override
	public int agentType(int agentId) {
		return samanager.agentType(agentId) ;
	}

	@Override
	public String agentTypeName(int agentId) {
		return samanager.agentTypeName(agentId) ;
	}

	@Override
	public String agentName(int agentId) {
		return samanager.agentName(agentId) ;
	}

	@Override
	public byte agentState(int agentId) {
		return samanager.agentState(agentId) ;
	}

	@Override
	public byte agentRunMode(int agentId) {
		return samanager.agentRunMode(agentId) ;
	}

	@Override
	public ConstantIterable<SocialSpecif> socialsSpecif(int code_type_agent) {
		return samanager.socialsSpecif(code_type_agent) ;
	}

	@Override
	public ConstantIterable<SocialSpecif> socialsSpecif(String name_type_agent) {
		return samanager.socialsSpecif(name_type_agent) ;
	}

	@Override
	public String getSocialPlugNameSpace(int agentId, String name_slot) {
		return samanager.getSocialPlugNameSpace(agentId, name_slot) ;
	}

	@Override
	public boolean isSocialPlugPrivateSpace(int agentId, String name_slot) {
		return samanager.isSocialPlugPrivateSpace(agentId, name_slot) ;
	}

	@Override
	public String getSocialSlotConfigLocalId(int agentId, String name_slot) {
		return samanager.getSocialSlotConfigLocalId(agentId, name_slot) ;
	}

	@Override
	public boolean existSocialPlug(int agentId, String name_slot) {
		return samanager.existSocialPlug(agentId, name_slot) ;
	}

	@Override
	public String getSocialPlugCurrentLocalId(int agentId, String name_slot) {
		return samanager.getSocialPlugCurrentLocalId(agentId, name_slot) ;
	}

	@Override
	public ConstantIterable<PhysicalSpecif> physicalsSpecif(int code_type_agent) {
		return samanager.physicalsSpecif(code_type_agent) ;
	}

	@Override
	public ConstantIterable<PhysicalSpecif> physicalsSpecif(String name_type_agent) {
		return samanager.physicalsSpecif(name_type_agent) ;
	}

	@Override
	public Iterable<Integer> physicalPlugRules(int agentId, String name_slot) {
		return samanager.physicalPlugRules(agentId, name_slot) ;
	}

	@Override
	public boolean physicalSlotPlugged(int agentId, String name_slot) {
		return samanager.physicalSlotPlugged(agentId, name_slot) ;
	}

	@Override
	public int getPhysicalPlugDeviceId(int agentId, String name_slot) {
		return samanager.getPhysicalPlugDeviceId(agentId, name_slot) ;
	}

	@Override
	public VirtualSpot getPhysicalPlugSpot(int agentId, String name_slot) {
        // A null from the manager passes through, and any other spot is cast, so the manager must
        // return VirtualSpot instances here.
        Spot spot = samanager.getPhysicalPlugSpot(agentId, name_slot) ;
        if ( spot == null ) return null ;
        return (VirtualSpot) spot ;
	}

}
