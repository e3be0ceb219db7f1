package selrevio.sim.implementation;

import java.util.Vector;

import selrevio.sim.Pulsable;
import selrevio.sim.VirtualEnv;
import selrevio.sim.simop.InitSimOperation;
import selrevio.sim.simop.ReadSimOperation;
import selrevio.sim.simop.RunSimOperation;
import selrevio.sim.simop.SimPilot;
import selrevio.sim.simop.StartSimOperation;
import selrevio.util.time.Pulse;
import selrevio.util.time.temporality.InternalTemporalRule;
import selrevio.util.time.temporality.PulseTarget;
import selrevio.util.time.temporality.TemporalityScheduler;

/**
 * 
 * A simulation synthesis object between the simulation process and the
 * operations given to the virtual environments.
 * 
 * Since SimContext embeds the activity and the temporality units
 * 
 */
public abstract class SimContext implements InitSimOperation {

	public static final long DEFAULT_PING = 40l;

	int state;

	boolean component_set_locked;
	boolean component_started;
	Vector<VirtualEnv> virtual_envs;
	Vector<InternalPulsable> pulsables;
	Vector<WaitingComponent> wainting_components;

	TemporalityScheduler scheduler;

	/**
	 * the linked simulation process
	 */
	SimProcess sim_process;

	public SimContext() {
		state = SimPilot.OFF;
		component_set_locked = false;
		component_started = false;
		virtual_envs = new Vector<VirtualEnv>();
		pulsables = new Vector<InternalPulsable>();
		wainting_components = new Vector<WaitingComponent>();
		scheduler = new TemporalityScheduler();
		sim_process = null;
	}

	public void log(String mess) {
		sim_process.log(scheduler.curTime(), mess);
	}

	/**
	 * Initialize simulation (only available in the minitorer context).
	 * 
	 * It will be be called from the {@link SimInitializer}.
	 * 
	 * The simulation parameters could be only modified within
	 * {@link SimInitializer}'s
	 * 
	 */
	public InitSimOperation initSimOperation() {
		return this;
	}

	public abstract ReadSimOperation readSimOperation();

	public abstract StartSimOperation startSimOperation();

	public abstract RunSimOperation runSimOperation();

	public abstract void startAllAgent();

	public abstract void stopAllAgent();

	/**
	 * Runs the whole simulation again each time the end-of-run command check returns true, which
	 * only happens on a queued TO_START. Any other outcome leaves the loop and the thread.
	 */
	public void run(SimProcess simProcess) {
		this.sim_process = simProcess;
		boolean continue_run = true;

		while (continue_run) {
			
			boolean end_loop=false;
			state = SimPilot.INITIALIZING;
			scheduler.reset();
			scheduler.setPing(DEFAULT_PING);

			// CALL OF INIT SIMULATION FUNCTION
			if (sim_process.initSim()) {
				long next_tc, previous_tc;

				// Components are started while the sets are locked, so an add or remove made from
				// inside start() is queued and applied at unlock instead of changing a vector that
				// is being iterated.
				lockComponentSets();
				component_started = true;
				for (VirtualEnv venv : virtual_envs)
					venv.start(sim_process.sim_pilot, startSimOperation());
				for (InternalPulsable ipulses : pulsables) {
					ipulses.start();
				}
				state = SimPilot.IN_RUN;
				unlockComponentSets();

				startAllAgent();

				previous_tc = -1;
				next_tc = scheduler.goStartTime();

				// starting cycle
				// trying to find a start or a next recall time

				while (end_loop==false && (sim_process.preCycle(next_tc))) {

					lockComponentSets();

					// call updated for the first time
					boolean env_need_other_cycle = false;
					for (VirtualEnv venv : virtual_envs) {
						// The call comes before the || so every environment gets
						// initializeNextTime; in the other order, short-circuiting would skip the
						// rest once one asked for another cycle.
						env_need_other_cycle = venv.initializeNextTime(sim_process.sim_pilot, startSimOperation(),
								runSimOperation(), previous_tc, next_tc) || env_need_other_cycle;
						
						// A stop or reset is checked after each environment. The loop only sets
						// flags and breaks, so the sets are still unlocked below before leaving.
						if(!sim_process.performWaitAction(SimPilot.IN_RUN, true, false))
						{
							continue_run=false;
							end_loop=true;
							break;
						}
					}

					unlockComponentSets();

					if(end_loop==true)
						break;
					
					// checking if is the end of the simulation: one of the components expects an other
					// updating or the schedular is empty
					// then if any component is candidate to an other cycle iteration the
					// state is set to terminated and call the sim process end function

					if (scheduler.terminated() || (!env_need_other_cycle && scheduler.empty())) {
						state = SimPilot.ENDED;
						break;
					}

					// now we push the current scheduled rules
					scheduler.runCurTime();

					// checking the pause or stop order
					if (sim_process.endCycle(next_tc)==false)
						break;

					// here we check if there will be a next loop iteration
					// also checking the new requested iteration time
					previous_tc = next_tc;
					next_tc = scheduler.nextTC();

					lockComponentSets();
					for (VirtualEnv venv : virtual_envs) {
						long need_tc = venv.candidateNextTime(sim_process.sim_pilot, startSimOperation(), runSimOperation(), previous_tc,
								next_tc);
						
						if(!sim_process.performWaitAction(SimPilot.IN_RUN, true, false))
						{
							continue_run=false;
							end_loop=true;
							break;
						}

						// A time of zero or less means "no request". The earliest positive time
						// wins: scheduler 200 and environment 150 gives 150; scheduler 0 and
						// environment 120 gives 120.
						if (need_tc > 0 && (next_tc <= 0 || need_tc < next_tc)) {
							next_tc = need_tc;
						}
					}
					unlockComponentSets();

					if(end_loop==true)
						break;
					
					// The scheduler is read again because candidateNextTime may have scheduled
					// rules earlier than the first reading.
					long revised_tc=scheduler.nextTC();
					if (revised_tc > 0 && (next_tc <= 0 || revised_tc < next_tc)) {
						next_tc = revised_tc;
					}

					if (next_tc <= 0) {
						// the end of simulation and the state is set to termiated
						state = SimPilot.ENDED;
						break;
					}

					scheduler.setCurTime(next_tc);
					// The default ping only applies up to the first step; later steps run with
					// ping 0.
					scheduler.setPing(0); // the main cycle ping is now reset
				}

			}

			// Anything that did not reach ENDED, including a failed init, is reported as STOPPED.
			if (state != SimPilot.ENDED) {
				state = SimPilot.STOPPED;
			}

			sim_process.endSim(state, scheduler.curTime());

			lockComponentSets();
			// The flag makes the stop happen once, since reset() runs the same shutdown. Agents
			// stop first, then pulsables, then environments.
			if (component_started) {
				component_started = false;
				stopAllAgent();

				for (InternalPulsable ipulses : pulsables) {
					ipulses.stop(true);
				}
				for (VirtualEnv venv : virtual_envs)
					venv.stop(sim_process.sim_pilot);
			}
			unlockComponentSets();

			continue_run = sim_process.performWaitAction(SimPilot.INITIALIZING, false, true);
		}
	}

	/**
	 * Returns null unless the simulation is initializing or running. This overload passes a period
	 * of 0.
	 */
	public Pulse newPulse(PulseTarget target, String label, long delay) {
		if (state != SimPilot.INITIALIZING && state != SimPilot.IN_RUN)
			return null;
		return new InternalTemporalRule(scheduler, target, label, delay, 0);
	}

	public Pulse newPulse(PulseTarget target, String label, long delay, long periode) {
		if (state != SimPilot.INITIALIZING && state != SimPilot.IN_RUN)
			return null;
		return new InternalTemporalRule(scheduler, target, label, delay, periode);
	}

	/**
	 * The flag is set under the same monitor that the add and remove methods hold, so each call
	 * sees a consistent flag.
	 */
	protected void lockComponentSets() {
		synchronized (wainting_components) {
			component_set_locked = true;
		}
	}

	/**
	 * Applies queued changes in the order they were requested. Components are started or stopped
	 * only if the run has started them. A queued removal of an absent environment has no effect.
	 */
	protected void unlockComponentSets() {
		synchronized (wainting_components) {
			component_set_locked = false;
			for (WaitingComponent wc : wainting_components) {

				if (wc.venv != null) {
					if (wc.add) {
						virtual_envs.add(wc.venv);
						if (component_started)
							wc.venv.start(sim_process.sim_pilot, startSimOperation());
					} else {
						if (virtual_envs.remove(wc.venv)) {
							if (component_started)
								wc.venv.stop(sim_process.sim_pilot);
						}
					}
				} else {
					if (wc.add) {
						pulsables.add(wc.ipulsable);
						if (component_started)
							wc.ipulsable.start();
					} else {
						if (pulsables.remove(wc.ipulsable)) {
							wc.ipulsable.stop(component_started);
						}
					}
				}

			}
			wainting_components.removeAllElements();
		}
	}

	/**
	 * Matches by identity and returns the first wrapper found, or null.
	 */
	private InternalPulsable getIPulsable(Pulsable pulsable) {
		for (InternalPulsable ipulsable : pulsables) {
			if (ipulsable.pulsable == pulsable)
				return ipulsable;
		}
		return null;
	}

	/**
	 * Queued changes are applied by the unlock before everything, including those changes, is
	 * cleared.
	 */
	protected synchronized void reset() {
		state = SimPilot.OFF;

		lockComponentSets();
		if (component_started) {
			component_started = false;
			stopAllAgent();

			for (InternalPulsable ipulses : pulsables) {
				ipulses.stop(true);
			}
			for (VirtualEnv venv : virtual_envs)
				venv.stop(sim_process.sim_pilot);
		}
		unlockComponentSets();
		virtual_envs.removeAllElements();
		pulsables.removeAllElements();
		wainting_components.removeAllElements();

		scheduler.reset();
	}

	/**
	 * Only accepted while initializing, that is, from the initializers.
	 */
	@Override
	public boolean setTimes(long time_start, long ping, long time_stop) {
		if (state == SimPilot.INITIALIZING) {
			scheduler.reset(time_start, time_stop);
			scheduler.setPing(ping);
			return true;
		}
		return false;
	}

	@Override
	public boolean setMinimalStep(long mstep) {
		if (state == SimPilot.INITIALIZING) {
			scheduler.setMinimalStep(mstep);
			return true;
		}
		return false;
	}

	public int getState() {
		return state;
	}

	public long curTime() {
		return scheduler.curTime();
	}

	public long getStartTime() {
		return scheduler.timeStart();
	}

	public long getPingTime() {
		return scheduler.getPing();
	}

	public long getEndTime() {
		return scheduler.timeEnd();
	}

	/**
	 * The set is not checked for duplicates. While locked, the add is deferred until unlock.
	 */
	public void addVirtualEnv(VirtualEnv venv) {
		synchronized (wainting_components) {
			if (component_set_locked)
				wainting_components.add(new WaitingComponent(true, venv));
			else {
				virtual_envs.add(venv);
				if (component_started)
					venv.start(sim_process.sim_pilot, startSimOperation());
			}
		}
	}

	/**
	 * While locked, only environments already in the set can be queued for removal. One whose add
	 * is still pending returns false.
	 */
	public boolean removeVirtualEnv(VirtualEnv venv) {
		synchronized (wainting_components) {

			if (component_set_locked) {
				if (virtual_envs.contains(venv)) {
					wainting_components.add(new WaitingComponent(false, venv));
					return true;
				} else
					return false;
			} else {
				if (virtual_envs.remove(venv)) {
					if (component_started)
						venv.stop(sim_process.sim_pilot);
					return true;
				} else
					return false;
			}

		}
	}

	/**
	 * Needs sim_process, so it is only usable once run() has been given a process.
	 */
	public void addPulsable(Pulsable pulsable) {
		synchronized (wainting_components) {
			InternalPulsable ipulsable = new InternalPulsable(this.sim_process.sim_pilot, this, pulsable);
			if (component_set_locked)
				wainting_components.add(new WaitingComponent(true, ipulsable));
			else {
				pulsables.add(ipulsable);
				if (component_started)
					ipulsable.start();
			}
		}

	}

	/**
	 * A pulsable whose add is still queued is not found and returns false.
	 */
	public boolean removePulsable(Pulsable pulsable) {
		synchronized (wainting_components) {

			InternalPulsable ipulsable = getIPulsable(pulsable);
			if (ipulsable == null)
				return false;
			if (component_set_locked) {
				wainting_components.add(new WaitingComponent(false, ipulsable));
			} else {
				pulsables.remove(ipulsable);
				ipulsable.stop(component_started);
			}
			return true;
		}
	}

}
