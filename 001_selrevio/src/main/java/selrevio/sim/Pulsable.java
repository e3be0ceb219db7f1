package selrevio.sim;

import selrevio.sim.simop.RunSimOperation;
import selrevio.sim.simop.SimPilot;
import selrevio.sim.simop.StartSimOperation;
import selrevio.util.time.Pulse;

public interface Pulsable {
	/**
	 * Start task
	 * @param simPilot SimPilot
	 * @param pdescr PulsableDescriptor
	 * @param op StartSimOperation
	 */
	void start(SimPilot simPilot,PulsableDescriptor pdescr, StartSimOperation op);

	/**
	 * Stop task
	 * @param simPilot SimPilot
	 */
	void stop(SimPilot simPilot);

	/**
	 * realize one step of behavior
	 * @param simPilot SimPilot
	 * @param pdescr PulsableDescriptor
	 * @param p Pulse
	 * @param op StartSimOperation
	 * @param op2 RunSimOperation
	 */
	void behavior(SimPilot simPilot,PulsableDescriptor pdescr, Pulse p, StartSimOperation op, RunSimOperation op2);

}
