package selrevio.sim;

import selrevio.sim.simop.InitSimOperation;
import selrevio.sim.simop.SimPilot;
import selrevio.sim.simop.StartSimOperation;

public interface SimInitializer {
	/**
	 * Pass of agent initialisation ( Before start the simulation)
	 * @param simPilot SimPilot
	 * @param op InitSimOperation
	 * @param op2 StartSimOperation
	 */
	void initSim(SimPilot simPilot, InitSimOperation op,StartSimOperation op2);
}
