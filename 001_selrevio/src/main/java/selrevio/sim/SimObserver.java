package selrevio.sim;

import selrevio.sim.simop.ReadSimOperation;
import selrevio.sim.simop.SimPilot;

public interface SimObserver {
	/**
	 * Observe state and event
	 * @param simPilot SimPilot
	 * @param cmd cmd that produce event
	 * @param op ReadSimOperation
	 * @param mtime milli time
	 */
	void simEvent(SimPilot simPilot,int cmd, ReadSimOperation op, long mtime);

	/**
	 * receive a simLog message
	 * @param simPilot SimPilot
	 * @param itime internal simulation time (ms)
	 * @param txt log message
	 */
	void simLog(SimPilot simPilot, long itime, String txt);

}
