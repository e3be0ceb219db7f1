/*
 * Adds the setup side of a simulation to the read view: it builds spots, hands out addresses, and
 * registers agents and plug rules. The SMD for a host is stored by IP and applied only when
 * newSpot is called for that IP, so it must be set first. addDevice gives each device its own new
 * spot with the next automatic address and returns an IP rule pointing at it. Agent, type and rule
 * calls are parsed where needed and passed to the SimAgentManager, and environment and pulsable
 * calls go to the context.
 */
package selrevio.sim.implementation.simamanager;

import java.util.HashMap;

import selrevio.agentu.AgentU;
import selrevio.agentu.PhysicalPlugRule;
import selrevio.hubudp.Spot;
import selrevio.sim.Pulsable;
import selrevio.sim.SmdValue;
import selrevio.sim.VirtualEnv;
import selrevio.sim.VirtualSpot;
import selrevio.sim.simop.StartSimOperation;
import selrevio.uda.Device;
import selrevio.util.databytes.DataReader;
import selrevio.util.value.Value;

public class ImplStartSimOperation extends ImplReadSimOperation implements StartSimOperation {

	/**
	 * Maps a host IP to the SMD values applied to each spot later created with that IP.
	 */
	HashMap<String, SmdValue[]> host_root_smd  ;
	
	VirtualSpot localspot ;

	int[] auto_ip ;

	public ImplStartSimOperation(AgentUSimContext vau_sim_context,SimAgentManager vsamanager) {
		super(vau_sim_context,vsamanager) ;
		
		host_root_smd = new HashMap<String, SmdValue[]>();
		localspot = null ;
		
		auto_ip = new int[4] ;
		auto_ip[0] = 200 ;
		auto_ip[1] = 0 ;
		auto_ip[2] = 0 ;
		auto_ip[3] = 0 ;
	}
	
	@Override
	protected void reset() {
		super.reset() ;
		host_root_smd.clear() ;
		// auto_ip is not reset, so addresses handed out after a reset continue from the last one.
		localspot = null ;
	}
	
	@Override
	public boolean loadXeloc(String filename) {
		return false;
	}

	@Override
	public void log(String mess) {
		au_sim_context.log(mess) ;
	}

	@Override
	public void addVirtualEnv(VirtualEnv venv) {
		au_sim_context.addVirtualEnv(venv) ;
	}

	@Override
	public boolean removeVirtualEnv(VirtualEnv venv) {
		return au_sim_context.removeVirtualEnv(venv) ;
	}

	@Override
	public void addPulsable(Pulsable pulsable) {
		au_sim_context.addPulsable(pulsable) ;
	}

	@Override
	public boolean removePulsable(Pulsable pulsable) {
		return au_sim_context.removePulsable(pulsable) ;
	}

	@Override
	public void setHostRootSMD(String host_ip, String host_name) {
		SmdValue[] smd = new SmdValue[1] ;
		// Convenience form that stores a single HOST_NAME entry for the IP.
		smd[0] = new SmdValue(Spot.HOST_NAME,host_name) ;
		this.host_root_smd.put(host_ip,smd) ;
	}

	@Override
	public void setHostRootSMD(String host_ip,SmdValue[] smd) {
		this.host_root_smd.put(host_ip,smd) ;
	}

	@Override
	public VirtualSpot newSpot(String host_ip) {
		ImplVirtualSpot spot = new ImplVirtualSpot(au_sim_context,this,host_ip) ;
		synchronized(spots ) {
			// The spot is listed before its SMD is applied.
			spots.add(spot) ;
		}
		SmdValue[] smd = this.host_root_smd.get(host_ip) ;
		// A host IP with no stored SMD gets a bare spot, and null entries in a stored array are
		// skipped.
		if ( smd == null ) return spot ;
		for (int i = 0 ; i < smd.length ; i++ ) {
			SmdValue cur = smd[i] ;
			if ( cur != null ) cur.fixe(spot) ;
		}
		return spot;
	}

	private String nextAutoIp() {
		auto_ip[3]++ ;
		if ( auto_ip[3] > 255 ) {
			auto_ip[3] = 0 ;
			auto_ip[2]++ ;
			if ( auto_ip[2] > 255 ) {
				auto_ip[2] = 0 ;
				auto_ip[1]++ ;
				if ( auto_ip[1] > 255 ) {
					auto_ip[1] = 0 ;
					auto_ip[0]++ ;
				}
			}
		}
		return auto_ip[0]+"."+auto_ip[1]+"."+auto_ip[2]+"."+auto_ip[3] ;
	}
	
	@Override
	public PhysicalPlugRule addDevice(Device d) {
		String ip = nextAutoIp() ;
		VirtualSpot spot = newSpot(ip) ;
		// The device goes on a spot of its own and is added with 0, and the spot is brought up
		// before the rule is returned.
		spot.addDevice(d,0) ;
		spot.goUp() ;
		return PhysicalPlugRule.ipRule(ip) ;
	}

	@Override
	public boolean removeDevice(Device d) {
		synchronized(spots ) {
			// Stops at the first spot that reports it removed the device.
			for ( ImplVirtualSpot spot : spots ) {
				if ( spot.removeDevice(d) ) return true ;
			}
		}
		return false ;
	}

	@Override
	public VirtualSpot localspot() {
		if ( this.localspot == null ) {
			this.localspot = newSpot("127.0.0.1") ;
			localspot.goUp() ;
		}
		return localspot ;
	}

	@Override
	public int addTypeAgent(Class<? extends AgentU> classe) {
		// The type is registered under the class's fully qualified name.
		return samanager.addTypeAgent(classe.getName(), classe) ;
	}

	@Override
	public int addTypeAgent(String type_name, Class<? extends AgentU> classe) {
		return samanager.addTypeAgent(type_name, classe) ;
	}

	@Override
	public int createAgent(Class<? extends AgentU> classe, String agent_name) {
		// Registers the type first, then creates the agent with no config; the other overloads
		// without config also pass null.
		int code_type = addTypeAgent(classe) ;
		return samanager.newAgent(code_type,agent_name,null) ;
	}

	@Override
	public int createAgent(int code_type, String agent_name) {
		return samanager.newAgent(code_type,agent_name,null) ;
	}

	@Override
	public int createAgent(String type_name, String agent_name) {
		return samanager.newAgent(type_name, agent_name, null) ;
	}

	@Override
	public int createAgent(Class<? extends AgentU> classe, String agent_name, Value config) {
		int code_type = addTypeAgent(classe) ;
		return samanager.newAgent(code_type,agent_name,config) ;
	}

	@Override
	public int createAgent(int code_type, String agent_name, Value config) {
		return samanager.newAgent(code_type,agent_name,config) ;
	}

	@Override
	public int createAgent(String type_name, String agent_name, Value config) {
		return samanager.newAgent(type_name, agent_name, config) ;
	}

	@Override
	public boolean removeAgent(int agent_id) {
		return samanager.removeAgent(agent_id) ;
	}

	@Override
	public boolean changeRunModeAgent(int agent_id, byte run_mode) {
	    return samanager.changeRunModeAgent(agent_id,run_mode) ;
	}

	@Override
	public byte setSocialPlug(int agent_id, String name_slot, String name_space, String password, String local_id) {
		return samanager.setSocialPlug(agent_id,name_slot,name_space,password,local_id) ;
	}

	@Override
	public int addPhysicalPlugRule(int agent_id, String name_slot, DataReader rule) {
		PhysicalPlugRule pprule = PhysicalPlugRule.parse(rule) ;
		// The reader is disposed once parsed, so the caller must not use it after this call.
		rule.dispose() ;
		return samanager.addPhysicalPlugRule(agent_id,name_slot,pprule) ;
	}

	@Override
	public int addPhysicalPlugRule(int agent_id, String name_slot, String rule) {
		// The text is parsed into a Value, and the Value overload turns it into a rule.
		return addPhysicalPlugRule(agent_id,name_slot,Value.parse(rule)) ;
	}

	@Override
	public int addPhysicalPlugRule(int agent_id, String name_slot, Value rule) {
		PhysicalPlugRule pprule = PhysicalPlugRule.parse(rule) ;
		return samanager.addPhysicalPlugRule(agent_id,name_slot,pprule) ;
	}

	@Override
	public int addPhysicalPlugRule(int agent_id, String name_slot, PhysicalPlugRule rule) {
		return samanager.addPhysicalPlugRule(agent_id,name_slot,rule) ;
	}

	@Override
	public byte movePhysicalPlugRule(int agent_id, String name_slot,byte rule_id, byte direction) {
		return samanager.movePhysicalPlugRule(agent_id,name_slot,rule_id,direction) ;
	}

	@Override
	public int removePhysicalPlugRule(int agent_id, String name_slot,byte rule_id) {
		return samanager.removePhysicalPlugRule(agent_id,name_slot,rule_id) ;
	}

	@Override
	@Deprecated
	public void addVirtaulEnv(VirtualEnv venv) {
		// Forwards to the correctly named addVirtualEnv, as removeVirtaulEnv does for removal.
		this.addVirtualEnv(venv) ;
	}

	@Override
	@Deprecated
	public boolean removeVirtaulEnv(VirtualEnv venv) {
		return this.removeVirtualEnv(venv) ;
	}


}
