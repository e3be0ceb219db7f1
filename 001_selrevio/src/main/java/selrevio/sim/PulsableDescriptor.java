package selrevio.sim;

import selrevio.util.time.Pulse;

public interface PulsableDescriptor {
	/**
	 * register a simple Pulse 
	 * @param name Name of pulse
	 * @param mark Mark in ms
	 * @return new Pulse
	 */
	Pulse pulse(String name,long mark);

	/**
	 * register a periodic Pulse 
	 * @param name Name of pulse
	 * @param first_mark first Mark in ms
	 * @param periode delay between two pulse in ms
	 * @return new Pulse
	 */
	Pulse loopPulse(String name,long first_mark,long periode);
	
	
}
