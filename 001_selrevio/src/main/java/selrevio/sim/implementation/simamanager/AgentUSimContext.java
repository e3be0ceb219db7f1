/*
 * Serves as the simulation context that agents run in. It wires a SimAgentManager and an
 * ImplStartSimOperation to this context: the read and start operations are the same object, and
 * the run operation is the manager. It caches spaces by name, or by name and password, until
 * reset() destroys them. Device lookups go to the start operation, and agent rule handling and
 * start or stop calls go to the manager.
 */
package selrevio.sim.implementation.simamanager;

import java.util.HashMap;
import java.util.Map;

import selrevio.agentu.PhysicalPlugRule;
import selrevio.agentu.implementation.amanager.DeviceHoster;
import selrevio.agentu.implementation.amanager.HostedDevice;
import selrevio.agentu.implementation.amanager.RunAgentContext;
import selrevio.sim.implementation.SimContext;
import selrevio.sim.simop.ReadSimOperation;
import selrevio.sim.simop.RunSimOperation;
import selrevio.sim.simop.SimPilot;
import selrevio.sim.simop.StartSimOperation;
import selrevio.ubiquity.implementation.ImplSpace;
import selrevio.ubiquity.space.Space;
import selrevio.uda.Device;
import selrevio.util.base.Util;

public class AgentUSimContext extends SimContext implements RunAgentContext {

	/**
	 * Must stay declared before sim_op: field initializers run in textual order, so swapping them
	 * would pass a null manager to ImplStartSimOperation.
	 */
	SimAgentManager sagent_manager = new SimAgentManager(this) ;
	
	ImplStartSimOperation sim_op = new ImplStartSimOperation(this,sagent_manager) ;
    
    /**
     * Keyed by the space name alone, or by name + "#" + password when a password is set, so "lab"
     * and "lab#pw" are two separate spaces.
     */
    Map<String,ImplSpace> allSpaces = new HashMap<String,ImplSpace>() ;

	@Override
	public ReadSimOperation readSimOperation() {
		return sim_op;
	}

	@Override
	public StartSimOperation startSimOperation() {
		return sim_op;
	}

	@Override
	public RunSimOperation runSimOperation() {
		return sagent_manager;
	}

	@Override
	protected synchronized void reset() {
		super.reset();
		// Each cached space is destroyed before the map is cleared, so none survives into the next
		// run.
		for ( ImplSpace ispace : allSpaces.values() ) ispace.destroy() ;
		allSpaces.clear() ;
		sagent_manager.reset() ;
		sim_op.reset() ;
	}

	@Override
	public Space getSpace(String space_name, String space_password) {
	    // An empty password is treated like no password, so "" and null give the same key.
	    if ( space_password != null && space_password.length() == 0 ) space_password = null ;
	    if ( space_name == null || space_name.length() == 0 ) {
	    	// An unnamed space is built fresh on every call and never cached.
	    	return new ImplSpace(sim_op.localspot(),null,space_password) ;
	    }
	    // "#new" asks for a fresh random six-character name; the loop repeats until the key, with
	    // "#password" added when there is one, is not already in the map.
	    if ( space_name.equals("#new") ) {
	    	String pass_part = space_password == null ? null : "#"+space_password ;
	        do {
	            space_name = Util.randString(6) ;
	        } while ( allSpaces.containsKey(pass_part==null ? space_name : space_name+pass_part) ) ;
	     } else if ( space_name.contains("#") ) {
	    	 return null ;
	     }
	    String idSpace = space_password == null ? space_name : space_name+"#"+space_password ;
	    ImplSpace space = allSpaces.get(idSpace) ;
	    if ( space == null ) {
	        space = new ImplSpace(sim_op.localspot(),space_name,space_password) ;
	        allSpaces.put(idSpace,space) ;
	    }
	    return space ;
	}

	@Override
	public HostedDevice findDevice(PhysicalPlugRule prule) {
		return sim_op.findDevice(prule) ;
	}

	@Override
	public Device linkDevice(DeviceHoster hoster, HostedDevice hdevice) {
		return sim_op.findDevice(hoster, hdevice) ;
	}

	@Override
	public boolean unlinkDevice(DeviceHoster hoster, HostedDevice hdevice, Device device) {
		return true ;
	}

	@Override
	public void performRuleToAnonymousDevice(HostedDevice hdevice) {
		sagent_manager.performRuleToAnonymousDevice(hdevice);
	}

	@Override
	public void performRuleToNamedDevice(HostedDevice hdevice) {
		sagent_manager.performRuleToNamedDevice(hdevice);
	}

	@Override
	public boolean canRunAgent() {
		// Agents may run only while the simulation state is SimPilot.IN_RUN.
		if ( this.getState() == SimPilot.IN_RUN ) return true ;
		return false ;
	}

	@Override
	public long getCurrentTime() {
		return this.curTime() ;
	}

	@Override
	public void startAllAgent() {
		this.sagent_manager.startAllAgent() ;
	}

	@Override
	public void stopAllAgent() {
		this.sagent_manager.stopAllAgent() ;
	}
	
}
