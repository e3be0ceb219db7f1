/*
 * Acts as a named simulation pilot. Apart from getName, it forwards every call to one SimProcess,
 * which the constructor builds with a new AgentUSimContext. Registering initializers, observers
 * and reset listeners, the process-state query, and the start, reset, stop and pause controls all
 * go to that process. SimAU itself keeps only the name and that process.
 */
package selrevio.sim;

import selrevio.sim.implementation.SimProcess;
import selrevio.sim.implementation.simamanager.AgentUSimContext;
import selrevio.sim.simop.SimPilot;

public class SimAU implements SimPilot {	
	SimProcess sim_process;
	String name;
	
	public SimAU(String name) {
		this.name=name;
		sim_process=new SimProcess(this,new AgentUSimContext());
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public int getProcessState() {
		return sim_process.getProcessState();
	}

	@Override
	public void addInitializer(SimInitializer simInit) {
		sim_process.addInitializer(simInit);
	}

	@Override
	public boolean removeInitializer(SimInitializer simInit) {
		return sim_process.removeInitializer(simInit);
	}

	@Override
	public void addSimObserver(SimObserver simo) {
		sim_process.addSimObserver(simo);
	}

	@Override
	public boolean removeSimObserver(SimObserver simo) {
		return sim_process.removeSimObserver(simo);
	}


	public void addResetListener(ResetListener rlisten) {
		sim_process.addResetListener(rlisten);
	}

	public boolean removeResetListener(ResetListener rlisten) {
		return sim_process.removeResetListener(rlisten);
	}

	
	@Override
	public boolean start() {
		// Each control method sends one SimProcess command code and returns cmd's result
		// unchanged; SimProcess decides whether the command is accepted.
		return sim_process.cmd(SimProcess.TO_START);
	}

	@Override
	public boolean reset() {
		return sim_process.cmd(SimProcess.TO_RESET);
	}

	@Override
	public boolean stop() {
		return sim_process.cmd(SimProcess.TO_STOP);
	}

	@Override
	public boolean pause() {
		return sim_process.cmd(SimProcess.TO_PAUSE);
	}
}
