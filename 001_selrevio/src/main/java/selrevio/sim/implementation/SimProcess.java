/*
 * Runs one simulation on a separate thread and lets other threads steer it through a queue of
 * pending commands. cmd either queues a TO_ action for the running process or, when it is idle,
 * starts or resets it directly. The run method hands this process to sim_context.run; the phase
 * hooks initSim, preCycle, endCycle and endSim fire observer events and drain the queue through
 * performWaitAction. The wait_actions vector is both the queue and the monitor that guards state
 * changes and the pause wait.
 */
package selrevio.sim.implementation;

import java.util.Vector;

import selrevio.sim.ResetListener;
import selrevio.sim.SimInitializer;
import selrevio.sim.SimObserver;
import selrevio.sim.simop.SimPilot;
import selrevio.util.thread.ThreadStack;

/**
 * 
 * Simulation Process and the main simulation engine
 * 
 * The Simulation process action are perform in a different thread
 * 
 * 
 * 
 * The simulation action performing loop's:
 * 
 * 1. Initialization of the Simulation activity
 *    calling the {@link SimInitializer} and the {@link VirtualEnv#start} operation
 * 2. the states of the simulation activity are set to running
 * 3. Building the temporal unit: the schedular start time
 * 4. Looping untill the ending of the simulation 
 *    	a. preform the pre-cycle action by calling {@link #preCycle}
 *    	b. calling the {@link VirtualEnv#initializeNextTime} operation and running the scheduled rules
 *    	c. checking the ending action by calling {@link #endCycle}
 * 	 	d. Calling the {@link VirtualEnv#candidateNextTime} operation for getting the next cycle time
 *    	e. updating the next cycle to perform
 * 5. ending the simulation operation
 *    - performing the ending opeartion by calling {@link #endSim}
 *    - calling the {@link VirtualEnv#stop} operation
 * 6. Restarting the simulation action the followoing reset action provided by the simulation pilot
 * 
 *         
 */

public class SimProcess implements Runnable {

	/**
	 * Queued commands; NONE is only what popAction returns on an empty queue, so it ends the drain
	 * loop and is never queued.
	 */
	public static final int NONE = 0;
	public static final int TO_START = 1;
	public static final int TO_STOP = 2;
	public static final int TO_RESET = 3;
	public static final int TO_PAUSE = 4;

	SimPilot sim_pilot;
	SimContext sim_context;

	/**
	 * Holds SimPilot state constants such as OFF, IN_RUN or PAUSED, not the TO_ command codes.
	 */
	int state;
	Vector<Integer> wait_actions;
	Vector<SimInitializer> sim_initializer;
	Vector<SimObserver> sim_observers;
	Vector<ResetListener> reset_listeners;

	/**
	 * Set when cmd launches the thread and cleared only when performWaitAction runs with
	 * simulation_ended and no restart is queued; while set, cmd only queues commands.
	 */
	boolean process_actif;
	
	public SimProcess(SimPilot simPilot, SimContext simContext) {
		this.sim_pilot = simPilot;
		this.state = SimPilot.OFF;
		this.wait_actions = new Vector<>();

		this.sim_initializer = new Vector<SimInitializer>();
		this.sim_observers = new Vector<SimObserver>();
		this.reset_listeners = new Vector<ResetListener>();

		this.sim_context = simContext;
		
		this.process_actif=false;
	}

	public int getProcessState() {
		return state;
	}

	@Override
	public void run() {
		sim_context.run(this);
	}

	public void addInitializer(SimInitializer simInit) {
		synchronized (sim_initializer) {
			if (!sim_initializer.contains(simInit)) {
				sim_initializer.add(simInit);
			}
		}
	}

	public boolean removeInitializer(SimInitializer simInit) {
		synchronized (sim_initializer) {
			return sim_initializer.remove(simInit);
		}
	}

	public void addSimObserver(SimObserver simo) {
		synchronized (sim_observers) {
			if (!sim_observers.contains(simo)) {
				sim_observers.add(simo);
			}
		}
	}

	public boolean removeSimObserver(SimObserver simo) {
		synchronized (sim_observers) {
			return sim_observers.remove(simo);
		}
	}

	public void addResetListener(ResetListener rlisten) {
		synchronized (reset_listeners) {
			if (!reset_listeners.contains(rlisten)) {
				reset_listeners.add(rlisten);
			}
		}
	}

	public boolean removeResetListener(ResetListener rlisten) {
		synchronized (reset_listeners) {
			return reset_listeners.remove(rlisten);
		}
	}

	/**
	 * Returns false when the command cannot apply: anything but TO_START while OFF, or
	 * TO_STOP/TO_PAUSE on a finished, inactive process.
	 */
	public boolean cmd(int action) {
		synchronized (wait_actions) {
			// A paused worker is blocked in wait_actions.wait(), so notify wakes it to read the
			// command just queued.
			if(process_actif)
			{
				addWaitAction(action);
				if (state == SimPilot.PAUSED)
				{
					state=SimPilot.IN_RUN;
					wait_actions.notify();
				}
			}
			else if (state == SimPilot.OFF) {
				if (action != TO_START)
					return false;
				state = SimPilot.INITIALIZING;
				process_actif=true;
				ThreadStack.perform(this);
			} else {

				// Not active and not OFF means a finished run; TO_START resets to OFF, then the
				// recursive call takes the OFF branch and starts a fresh thread.
				if (action == TO_RESET) {
					internalReset();
				} else if (action == TO_START) {
					internalReset();
					return cmd(TO_START);
				} else {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns false if a stop or reset was queued; the queue is checked before and between
	 * initializers so one can abort the rest.
	 */
	protected boolean initSim() {
		fireSimEvent(SimPilot.SIM_INIT, -1);
		if (performWaitAction(SimPilot.INITIALIZING, false, false)) {
			synchronized (sim_initializer) {
				for (SimInitializer siminit : sim_initializer) {
					siminit.initSim(sim_pilot, sim_context.initSimOperation(), sim_context.startSimOperation());
					if (!performWaitAction(SimPilot.INITIALIZING, false, false)) {
						return false;
					}
				}
			}
			state = SimPilot.IN_RUN;
			fireSimEvent(SimPilot.SIM_START, 0);
			return performWaitAction(SimPilot.IN_RUN, false, false);
		}
		return false;
	}

	/**
	 * Passing perform_pause as true makes cycle boundaries the only points where a planned pause
	 * actually blocks.
	 */
	protected boolean preCycle(long cur_time) {
		fireSimEvent(SimPilot.BEGIN_CYCLE,cur_time);
		return performWaitAction(SimPilot.IN_RUN, true, false);
	}

	protected boolean endCycle(long cur_time) {
		fireSimEvent(SimPilot.END_CYCLE,cur_time);
		return performWaitAction(SimPilot.IN_RUN, true, false);
	}

	/**
	 * Takes the queue lock so cmd never sees a half-updated state; ENDED fires SIM_END, any other
	 * state fires SIM_STOP.
	 */
	protected void endSim(int sim_state, long cur_time) {
		synchronized (wait_actions) {
			state = sim_state;
			if (state == SimPilot.ENDED)
				fireSimEvent(SimPilot.SIM_END, cur_time);
			else
				fireSimEvent(SimPilot.SIM_STOP, cur_time);

		}
	}

	/**
	 * Skips a command equal to the last queued one, so repeated clicks collapse, e.g. [TO_PAUSE]
	 * plus TO_PAUSE stays [TO_PAUSE].
	 */
	protected void addWaitAction(int val) {
		if (wait_actions.isEmpty())
			wait_actions.add(val);
		else if (wait_actions.lastElement() != val)
			wait_actions.add(val);
	}

	protected void pushHeadAction(int val) {
		if (wait_actions.isEmpty())
			wait_actions.add(val);
		else if (wait_actions.firstElement() != val)
			wait_actions.insertElementAt(val, 0);
	}

	/**
	 * Commands are taken oldest first.
	 */
	protected int popAction() {
		if (wait_actions.isEmpty())
			return NONE;
		return wait_actions.remove(0);
	}

	protected void fireSimEvent(int type, long time_code) {
		synchronized (sim_observers) {
			for (SimObserver simo : sim_observers) {
				simo.simEvent(sim_pilot, type, sim_context.readSimOperation(), time_code);
			}
		}
	}

	protected void fireResetSim() {
		synchronized (reset_listeners) {
			for (ResetListener rlisten : reset_listeners) {
				rlisten.resetSim(sim_pilot);
			}
		}
	}

	protected void log(long time, String mess) {
		synchronized (sim_observers) {
			for (SimObserver simo : sim_observers) {
				simo.simLog(sim_pilot, time, mess);
			}
		}
	}

	/**
	 * Returns true to keep running (or, with simulation_ended, to restart from INITIALIZING) and
	 * false to stop the run.
	 */
	protected boolean performWaitAction(int start_state, boolean perform_pause, boolean simulation_ended) {
		synchronized (wait_actions) {
			int next_action;
			while ((next_action = popAction()) != NONE) {
				switch (next_action) {
				case TO_STOP:
					if (!simulation_ended) {
						state = SimPilot.STOPPED;
						return false;
					}
					break;
					
				// During a run, reset is pushed back to the head and the run stopped, so the final
				// drain with simulation_ended true performs the reset.
				case TO_RESET:
					if (!simulation_ended) {
						pushHeadAction(TO_RESET);
						state = SimPilot.STOPPED;
						return false;
					} else {
						internalReset();
					}
					break;
					
				// During a run this resumes to start_state; after the run ends it resets a STOPPED
				// or ENDED process and returns true to restart it.
				case TO_START:
					if (!simulation_ended) {
						if (state == SimPilot.PAUSED) {
							state = start_state;
							 ThreadStack.perform(()->{ fireSimEvent(SimPilot.SIM_RESUME, sim_context.curTime());});
						} else {
							state = start_state;
						}
					}
					else
					{
						if (state == SimPilot.STOPPED ||state == SimPilot.ENDED) internalReset();
						state=SimPilot.INITIALIZING;
						return true;
					}
					break;
					
				// Pause is only planned here; it takes effect below when perform_pause allows it.
				case TO_PAUSE:
					if (!simulation_ended) {
						if(state!=SimPilot.PAUSED)
						state = SimPilot.PAUSE_PLANNED;
					}
					break;
				}
			}
			if (state == SimPilot.PAUSE_PLANNED) {
				if (perform_pause) {
					state = SimPilot.PAUSED;
					 ThreadStack.perform(()->{ fireSimEvent(SimPilot.SIM_PAUSE, sim_context.curTime());});
				}
			}
			// Blocks until cmd notifies, then drains again because cmd has queued a command before
			// waking this thread.
			if (state == SimPilot.PAUSED) {
				try {
					wait_actions.wait();
				} catch (Exception e) {
					e.printStackTrace();
				}
				fireSimEvent(SimPilot.SIM_RESUME, sim_context.curTime());
				return performWaitAction(SimPilot.IN_RUN, perform_pause, simulation_ended);
			}
			// No restart was queued after the end, so the process becomes inactive and cmd's OFF
			// or restart branches apply again.
			if(simulation_ended)
			{
				process_actif=false;
				return false;
			}
			else
				return true;
		}

	}

	/**
	 * Does nothing when already OFF; listeners run before the context reset, and SIM_RESET is
	 * fired through ThreadStack.perform.
	 */
	private void internalReset() {
		if (state != SimPilot.OFF) {
			fireResetSim();
			sim_context.reset();
			state = SimPilot.OFF;
			 ThreadStack.perform(()->{ fireSimEvent(SimPilot.SIM_RESET, 0);});
		}
	}

}
