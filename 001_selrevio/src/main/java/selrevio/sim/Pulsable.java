package selrevio.sim;

import selrevio.sim.simop.RunSimOperation;
import selrevio.sim.simop.SimPilot;
import selrevio.sim.simop.StartSimOperation;
import selrevio.util.time.Pulse;

/**
 * A task run under a SimPilot. Start and behavior receive its descriptor and the start operations.
 * Behavior also gets the Pulse and run operations for one step.
 */
public interface Pulsable {
	/**
	 * Start task
	 * @param simPilot SimPilot
	 * @param pdescr PulsableDescriptor
	 * @param ssop StartSimOperation
	 */
	void start(SimPilot simPilot,PulsableDescriptor pdescr, StartSimOperation ssop);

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
	 * @param ssop StartSimOperation
	 * @param rsop RunSimOperation
	 */
	void behavior(SimPilot simPilot,PulsableDescriptor pdescr, Pulse p, StartSimOperation ssop, RunSimOperation rsop);

}
