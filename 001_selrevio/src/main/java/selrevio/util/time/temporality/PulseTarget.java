package selrevio.util.time.temporality;

import selrevio.util.time.Pulse;

/**
 * Destinataire des pulsations d'une règle temporelle.
 */
public interface PulseTarget {

	public void run(Pulse pulse);

}
