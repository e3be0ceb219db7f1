package selrevio.util.time.temporality;

import selrevio.util.time.Pulse;
import selrevio.util.time.TimeFilter;

/**
 * Règle temporelle d'un {@link TemporalityScheduler} : pulse sa cible après delay,
 * puis toutes les period (period 0 : une seule fois).
 */
public class InternalTemporalRule implements Pulse {

	final TemporalityScheduler scheduler;
	final PulseTarget target;
	final String label;
	final long period;
	/** prochaine échéance, temps du scheduler */
	long due;
	/** ordre de création, départage les échéances égales */
	long seq;
	volatile boolean active;
	int count;
	TimeFilter filter;

	public InternalTemporalRule(TemporalityScheduler scheduler, PulseTarget target, String label, long delay,
			long period) {
		this.scheduler = scheduler;
		this.target = target;
		this.label = label;
		// A period of zero or less means a single shot. A negative delay is clamped to 0.
		this.period = (period > 0) ? period : 0;
		this.active = true;
		this.count = 0;
		this.filter = null;
		scheduler.add(this, (delay > 0) ? delay : 0);
	}

	/** appelée par le scheduler à l'échéance */
	void fire(long tc) {
		// A firing that is filtered out or cancelled is not counted. count() reports deliveries
		// only.
		if (active && (filter == null || filter.validTime(tc))) {
			count++;
			target.run(this);
		}
		// A one-shot becomes inactive after its due time, even if the filter rejected it.
		if (period == 0)
			active = false;
	}

	@Override
	public boolean is(String vlabel) {
		return (label == null) ? vlabel == null : label.equals(vlabel);
	}

	@Override
	public String label() {
		return label;
	}

	@Override
	public boolean isLoop() {
		return period > 0;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public int count() {
		return count;
	}

	@Override
	public boolean cancel() {
		// The method returns false, and does nothing, for a rule that has already fired or been
		// cancelled.
		if (!active)
			return false;
		active = false;
		scheduler.remove(this);
		return true;
	}

	@Override
	public void setFilter(TimeFilter tf) {
		filter = tf;
	}

}
