package selrevio.sim;

import selrevio.sim.simop.InitSimOperation;
import selrevio.sim.simop.SimPilot;
import selrevio.sim.simop.StartSimOperation;

/**
 * Gets both the init and the start operations, so setup can act through either before the run
 * begins.
 */
public interface SimInitializer {
	/**
	 * Pass of agent initialisation ( Before start the simulation)
	 * @param simPilot SimPilot
	 * @param isop InitSimOperation
	 * @param ssop StartSimOperation
	 */
	void initSim(SimPilot simPilot, InitSimOperation isop,StartSimOperation ssop);
}
