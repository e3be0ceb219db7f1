/*
 * Runs one invocation of an activity's runner and, while the activity is in chain mode, runs it
 * again with each argument set queued by chain, waiting until that entry's date if one is set. The
 * object is also the ProgressFlag handed to the runner, so the runner can poll cancellation and
 * report progress through the owning Activity. After each invocation the mode is read under the
 * ActivityValue lock to decide between another chained round, WAITING for repeat mode, or a reset
 * to NOT_RUN. cancel only sets a flag and does not interrupt a runner already executing.
 */
package selrevio.ubiquity.implementation;

import java.util.LinkedList;

import selrevio.ubiquity.Ubiquity;
import selrevio.ubiquity.space.activity.ProgressFlag;
import selrevio.util.value.Value;

class ExecutorActivity implements Runnable, ProgressFlag {

	// ///////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////

	Activity activity;

	ActivityValue avalue;

	Value args;

	/**
	 * Created on the first chain call; null and empty both mean that no chained arguments are
	 * pending.
	 */
	LinkedList<ChainedActivity> statckArgs;

	boolean canceled;

	public ExecutorActivity(final Activity vactivity, final ActivityValue activityValue, final Value v_args) {

		this.activity = vactivity;
		this.args = v_args;
		this.canceled = false;
		this.avalue = activityValue;
		this.statckArgs = null;
	}

	@Override
	public void run() {
		// A canceled executor exits before the activity is marked as running.
		if (canceled)
			return;
		activity.setActivityStatus(avalue, Ubiquity.RUN);

		boolean run_again = true;
		while (run_again) {

			// The runner is called outside any lock, so chain and cancel from other threads can
			// proceed while the action runs.
			avalue.runner.action(activity.avatar, avalue.name, args, this);
			run_again = false;
			long delay = 0;
			synchronized (avalue) {
				// Once canceled, no status or mode is reset here and run_again stays false, so the
				// loop ends.
				if (!canceled) switch (avalue.mode) {
				case Ubiquity.CHAIN:
					if (statckArgs == null || statckArgs.isEmpty()) {
						activity.setActivityStatus(avalue, Ubiquity.NOT_RUN);
						activity.setActivityMode(avalue, Ubiquity.NONE);
						avalue.planning = null;
					}
					else {
						// run again with the next chained arguments
						ChainedActivity ca = statckArgs.poll();
						args = ca.args;
						// A date of zero, or one already past, gives a delay of zero or less, so
						// the next round starts at once.
						if (ca.date > 0) delay = ca.date - System.currentTimeMillis();
						run_again = true;
					}
					break;
				case Ubiquity.REPEAT:
					// In repeat mode planning is kept, unlike the other two branches.
					activity.setActivityStatus(avalue, Ubiquity.WAITING);
					break;
				default:
					activity.setActivityStatus(avalue, Ubiquity.NOT_RUN);
					activity.setActivityMode(avalue, Ubiquity.NONE);
					avalue.planning = null;
					break;
				}
			}
			// An interrupt ends the wait early and is ignored, so the next round starts anyway.
			if (delay > 0) synchronized (this) {
				try {
					wait(delay);
				} catch (Exception ex) {
				}
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////

	protected void cancel() {
		canceled = true;
	}

	/**
	 * Calls after cancel are ignored; entries are appended here and taken first-in first-out by
	 * run.
	 */
	protected synchronized void chain(Value arg, long delay) {
		if (canceled)
			return;
		if (statckArgs == null) statckArgs = new LinkedList<ChainedActivity>();
		statckArgs.add(new ChainedActivity(arg, delay));
	}

	@Override
	public boolean is_cancel() {
		return canceled;
	}

	@Override
	public void setProgress(final int currentStep, final int maxStep) {
		if (canceled)
			return;
		activity.setActivityProgress(avalue, currentStep, maxStep);
	}
}
