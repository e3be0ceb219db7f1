package selrevio.sim;

import selrevio.sim.simop.RunSimOperation;
import selrevio.sim.simop.SimPilot;
import selrevio.sim.simop.StartSimOperation;

/**
 * The environment drives time. candidateNextTime proposes the next jump. For example, itime 1000
 * with a longest agent time of 250 gives a proposal of 1250, which the environment may change.
 * initializeNextTime then advances time itself, and only when it returns true.
 */
public interface VirtualEnv {
	
	/**
	 * Startup Environment
	 * @param simPilot SimPilot
	 * @param ssop StartSimOperation
	 */
	void start(SimPilot simPilot,StartSimOperation ssop);
	
	/**
	 * Stop Environment
	 * @param simPilot SimPilot
	 */
	void stop(SimPilot simPilot);
	
	/**
	 * Calculate next Time.
	 * Check if the simulation time advances and calculate the advancement according to the distance with other events
	 *  The advancement is performed only if the method returns true.
	 * @param simPilot SimPilot
	 * @param ssop StartSimOperation
	 * @param rsop RunSimOperation
	 * @param itime Internal Time in milli.second
	 * @param nexttime time of the cycle to perform, in milli.second
	 * @return true if simulation  can advance. time advance  operation was done by environment
	 */
	boolean initializeNextTime(SimPilot simPilot,StartSimOperation ssop,RunSimOperation rsop,long itime,long nexttime);
	
	/**
	 * Calculate the next Time that Environment want jump for the next turn.
	 * Check if the simulation time advances and calculate the advancement according to the distance with other events
	 *  The advancement is performed only if the method returns true.
	 * @param simPilot SimPilot
	 * @param ssop StartSimOperation
	 * @param rsop RunSimOperation
	 * @param itime Internal Time in milli.second
	 * @param nexttime  proposal next time (next_time.milli=itime+spent time of longest Agent)
	 * @return next Time in milli.second
	 */
	long candidateNextTime(SimPilot simPilot,StartSimOperation ssop,RunSimOperation rsop,long itime,long nexttime);
}
