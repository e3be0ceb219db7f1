package selrevio.sim.implementation;

import selrevio.sim.Pulsable;
import selrevio.sim.PulsableDescriptor;
import selrevio.sim.simop.SimPilot;
import selrevio.util.time.Pulse;
import selrevio.util.time.temporality.PulseTarget;

/**
 * 
 * A simulation activity embeds two type of activities
 * 
 * the virtual environments and the pulsables.
 * 
 * 
 * Hence we have implements the Pulsable descriptor
 * 
 * in order to provide access to SimTemporality rule unit.
 * 
 * Since, there is only one temporality unit per simulation activity.
 * 
 * Some internal rule unit should be provided
 * 
 * in order to not care the unit behaviour.
 * 
 */
public class InternalPulsable implements PulsableDescriptor, PulseTarget {

	Pulsable pulsable;
	SimPilot simPilot;
	SimContext simContext;

	public InternalPulsable(SimPilot simPilot, SimContext simContext, Pulsable pulsable) {
		this.simPilot = simPilot;
		this.simContext = simContext;
		this.pulsable = pulsable;
	}

	public void start() {
		pulsable.start(simPilot, this, simContext.startSimOperation());
	}

	public void stop(boolean stop_client) {
		if (pulsable != null) {
			if (stop_client)
				pulsable.stop(simPilot);
			pulsable = null;
		}
	}

	@Override
	public Pulse pulse(String label, long delay) {
		if (pulsable != null)
			return simContext.newPulse(this, label, delay);
		else
			return null;
	}

	@Override
	public Pulse loopPulse(String label, long delay, long periode) {
		if (pulsable != null)
			return simContext.newPulse(this, label, delay, periode);
		else
			return null;
	}

	@Override
	public void run(Pulse pulse) {
		if (pulsable != null) {
			pulsable.behavior(simPilot, this, pulse, simContext.startSimOperation(), simContext.runSimOperation());
		} else {
			pulse.cancel();
		}
	}

}
