/*
 * Agent manager for the simulation. It hands agents the simulation's run context and creates
 * SimPulsor timers bound to that same context. startAllAgent and stopAllAgent without arguments
 * pass AgentU.INIT_SERVER and AgentU.SHUTDOWN respectively.
 */
package selrevio.sim.implementation.simamanager;

import selrevio.agentu.AgentU;
import selrevio.agentu.implementation.amanager.AgentManager;
import selrevio.agentu.implementation.amanager.ExistingAgentU;
import selrevio.agentu.implementation.amanager.Pulsor;
import selrevio.agentu.implementation.amanager.RunAgentContext;
import selrevio.sim.simop.RunSimOperation;

public class SimAgentManager extends AgentManager implements RunSimOperation{
	AgentUSimContext auscontext;

	public SimAgentManager(AgentUSimContext vauscontext) {
		auscontext=vauscontext;
	}

	@Override
	public RunAgentContext getRunContext(){return auscontext;}


	
	
	@Override
	protected Pulsor newPulsor(ExistingAgentU eau,String label,long delay,long periode,boolean fireUptodate_or_resetOnResume){
		return new SimPulsor(auscontext,eau, label, delay, periode, fireUptodate_or_resetOnResume);
	} 

	public void startAllAgent() {
		startAllAgent(AgentU.INIT_SERVER);
	} //..startAllAgent
	
	
	public void stopAllAgent() {
		stopAllAgent(AgentU.SHUTDOWN);
	} //..stopAllAgent
	
	

} //..class SimAgentManager
