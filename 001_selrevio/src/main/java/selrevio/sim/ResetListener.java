/*
 * Callback interface whose one method, resetSim, is handed a SimPilot.
 */
package selrevio.sim;

import selrevio.sim.simop.SimPilot;

public interface ResetListener {
	void resetSim(SimPilot simPilot);
}
