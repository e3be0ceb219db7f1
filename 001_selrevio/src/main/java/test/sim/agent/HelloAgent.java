/*
 * Logs a numbered hello on each daily "say hello" pulse, whose first firing is offset by the time
 * left until 8h00.
 */
package test.sim.agent;

import selrevio.agentu.AgentUDescriptor;
import selrevio.agentu.util.AgentUAdapter;
import selrevio.util.time.Pulse;
import selrevio.util.time.UT;

public class HelloAgent extends AgentUAdapter {
	public static final String physical_specif = "";
	public static final String social_specif = "";
	
	int n;

	@Override
	public void start(AgentUDescriptor aud, int ctx) {
		aud.loopPulse("say hello", UT.timeLeft(aud.curTime(), "8h00"), UT.day(1), true);
	}
	
	@Override
	public void behavior(AgentUDescriptor aud, Pulse pulse) {
		// Other pulses are ignored; n starts at its default 0 and is never reset.
		if ( pulse.is("say hello") )
			aud.log("Hello Agent ! (" + (n++) + ")");
	}

}
