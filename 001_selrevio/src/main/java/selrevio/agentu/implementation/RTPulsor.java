package selrevio.agentu.implementation;

import java.util.TimerTask;

import selrevio.agentu.AgentU;
import selrevio.agentu.implementation.amanager.ExistingAgentU;
import selrevio.agentu.implementation.amanager.Pulsor;
import selrevio.util.thread.ThreadStack;

/**
 * 
 * Implementation of {@link Pulsor} used for running
 * pulsor for the real machine.
 *
 */
public class RTPulsor extends Pulsor implements Runnable {

	/**
	 * Construct the pulsor and connect it to the master.
	 * @param eau the powerful creator
	 * @param label may be null
	 * @param delay
	 * @param periode
	 * @param fire_uptodate
	 */
	public RTPulsor(ExistingAgentU eau, String label, long delay, long periode, boolean fire_uptodate) {
		super(label, delay, periode, fire_uptodate);
		// Absolute time of the first pulse, e.g. a delay of 500 at 10000 ms gives 10500.
		next_pulse = System.currentTimeMillis() + delay;
		lingToExistingAgentU(eau);
	}
	
	/**
	 * The time at which the next pulse will come.
	 */
	long next_pulse;
	
	/**
	 * The task on run
	 */
	TimerTask task = null;

	/**
	 * This is the classical pulse task to run on the pulse period.
	 * The idea is to ensure that the pulse period will stay on the same regularity
	 * by estimating next_pulse at each pulse.
	 */
	@Override
	public void run() {
		if (active) {
			// only pulse when the agent is running
			if (eau.getState() == AgentU.RUN) {
				long tc = System.currentTimeMillis();
				// The next pulse is counted from the real firing time, e.g. period 1000 fired at
				// 10503 gives 11503; startOrResume uses it to compute the remaining delay.
				if (periode > 0) next_pulse = tc + periode;
				else next_pulse = 0; // no more pulse will come.

				pulseBehavior(tc);
			}
		}

		// A one-shot pulse cancels itself after its single run, even when the agent was not RUN
		// and nothing fired.
		if ((active)&&(periode == 0)) {
			// unic pulse, the idea is not to wait for finalization cleaning total. we anticipate on this action without sending error.
			cancel(true);
		}
	}

	/**
	 * Same than {@link Pulsor#remove()} with kill of the task and reset of the time.
	 */
	@Override
	protected boolean remove() {
		if (super.remove()) {
			if (task != null) {
				task.cancel();
				task = null;
			}
			next_pulse = 0;
			return true;
		}
		return false;
	}

	/**
	 * Same than {@link Pulsor#pause()} with kill of the task.
	 */
	@Override
	protected void pause() {
		if (task != null) {
			task.cancel();
			task = null;
		}
	}

	@Override
	protected boolean startOrResume(boolean call_remove_pulsor_if_cancel) {
		// case of a non running pulse, cannot be launched.
		if (!active) return false;
		
		// big test for run the pulse.
		if (task != null) return true; // already running
	
		long cur_time = System.currentTimeMillis();
		long ddelay;
		
		if (periode == 0) {
			// first test, a mere pulse, and run time has already gone.
			if ((!resume_reset)&&(cur_time > next_pulse)) {
				// we simply call the more general cancel.
				cancel(call_remove_pulsor_if_cancel);
				return false;
			}
			
			// run by computing
			ddelay = next_pulse - cur_time;
			// Past due with resume_reset fires at once, e.g. next_pulse 10500 at 10800 gives -300,
			// clamped to 0.
			if (ddelay <= 0) ddelay = 0;
			
			task = ThreadStack.perform(this, ddelay);
		} else {
			// looping pulse, the work is simple.
			if (resume_reset) ddelay = delay;
			else {
				ddelay = next_pulse - cur_time;
				if (ddelay < 0) ddelay = 0;
			}
			
			task = ThreadStack.perform(this, ddelay, periode);
		}
		return true;
	}
}
