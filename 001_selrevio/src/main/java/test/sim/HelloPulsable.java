/*
 * Logs a numbered greeting each time its repeating pulse fires: start resets the counter and
 * registers the pulse, and behavior logs and then increments.
 */
package test.sim;

import selrevio.sim.Pulsable;
import selrevio.sim.PulsableDescriptor;
import selrevio.sim.simop.RunSimOperation;
import selrevio.sim.simop.SimPilot;
import selrevio.sim.simop.StartSimOperation;
import selrevio.util.time.Pulse;
import selrevio.util.time.UT;

class HelloPulsable implements Pulsable {
	int n;

	@Override
	public void start(SimPilot sim_pilot, PulsableDescriptor pdesc, StartSimOperation ssop) {
		n = 0;
		pdesc.loopPulse("say coucou", 0L, UT.hour(3));
	}

	@Override
	public void stop(SimPilot sim_pilot) {
	}

	@Override
	public void behavior(SimPilot sim_pilot, PulsableDescriptor pdesc, Pulse pulse, StartSimOperation ssop,
			RunSimOperation rsop) {
		// No pulse name is checked here, and the post-increment makes the first message show 0.
		ssop.log("Coucou Pulsable ! (" + (n++) + ")");
	}

}
