package selrevio.util.time.temporality;

import java.util.TreeSet;

/**
 * Horloge à événements discrets d'une simulation.
 * 
 * Le temps ne bouge que par setCurTime ; runCurTime pulse les règles échues dans l'ordre de leurs
 * échéances. nextTC donne le prochain temps à atteindre : la première échéance, ou plus tôt
 * cur+ping si un ping est demandé, au moins cur+pas minimal ; 0 s'il n'y a plus rien avant la fin.
 * Une fin à 0 signifie une simulation sans limite.
 */
public class TemporalityScheduler {

	long time_start;
	long time_end;
	long cur_time;
	long ping;
	long minimal_step;
	long seq;

	final TreeSet<InternalTemporalRule> rules = new TreeSet<InternalTemporalRule>((a, b) -> (a.due != b.due)
			? Long.compare(a.due, b.due) : Long.compare(a.seq, b.seq));

	public TemporalityScheduler() {
		reset(0, 0);
	}

	/** vide les règles, remet l'horloge au départ, sans ping ni pas minimal */
	public synchronized void reset() {
		reset(time_start, time_end);
		ping = 0;
		minimal_step = 0;
	}

	/** nouvelles bornes : vide les règles et remet l'horloge au départ */
	public synchronized void reset(long start, long end) {
		time_start = start;
		time_end = end;
		for (InternalTemporalRule r : rules)
			r.active = false;
		rules.clear();
		cur_time = time_start;
	}

	public synchronized long curTime() {
		return cur_time;
	}

	public synchronized long timeStart() {
		return time_start;
	}

	public synchronized long timeEnd() {
		return time_end;
	}

	public synchronized void setPing(long vping) {
		ping = (vping > 0) ? vping : 0;
	}

	public synchronized long getPing() {
		return ping;
	}

	public synchronized void setMinimalStep(long mstep) {
		minimal_step = (mstep > 0) ? mstep : 0;
	}

	/** place l'horloge au départ et le rend */
	public synchronized long goStartTime() {
		cur_time = time_start;
		return cur_time;
	}

	/** l'horloge a dépassé la fin */
	public synchronized boolean terminated() {
		return time_end > 0 && cur_time > time_end;
	}

	public synchronized boolean empty() {
		return rules.isEmpty();
	}

	/** le temps ne recule pas */
	public synchronized void setCurTime(long tc) {
		if (tc > cur_time)
			cur_time = tc;
	}

	public synchronized long nextTC() {
		long next = rules.isEmpty() ? -1 : rules.first().due;
		if (ping > 0 && (next < 0 || cur_time + ping < next))
			next = cur_time + ping;
		if (next < 0)
			return 0;
		if (next < cur_time + minimal_step)
			next = cur_time + minimal_step;
		if (time_end > 0 && next > time_end)
			return 0;
		return next;
	}

	/** pulse, dans l'ordre, toutes les règles échues au temps courant */
	public void runCurTime() {
		while (true) {
			InternalTemporalRule r;
			long tc;
			synchronized (this) {
				if (rules.isEmpty() || rules.first().due > cur_time)
					return;
				r = rules.pollFirst();
				tc = cur_time;
				if (r.period > 0) {
					// échéance suivante, sans rafale de rattrapage
					do
						r.due += r.period;
					while (r.due <= cur_time);
					rules.add(r);
				}
			}
			r.fire(tc);
		}
	}

	synchronized void add(InternalTemporalRule r, long delay) {
		r.due = cur_time + delay;
		r.seq = seq++;
		rules.add(r);
	}

	synchronized void remove(InternalTemporalRule r) {
		rules.remove(r);
	}

}
