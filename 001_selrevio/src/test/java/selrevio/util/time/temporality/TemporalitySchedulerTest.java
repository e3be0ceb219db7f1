/*
 * Steps a TemporalityScheduler by hand and checks firing order, periodic repetition, one-shot
 * rules, cancellation and clock bookkeeping. runAll runs the start time, then keeps moving curTime
 * to nextTC and running that instant until nothing is left. The shared target logs label@curTime,
 * so each test asserts the exact sequence of firings.
 */
package selrevio.util.time.temporality;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import selrevio.util.time.Pulse;

public class TemporalitySchedulerTest {

	TemporalityScheduler s = new TemporalityScheduler();
	Vector<String> log = new Vector<String>();
	/**
	 * The lambda reads s.curTime() when it fires, so each log entry records the scheduler time of
	 * that firing.
	 */
	PulseTarget target = p -> log.add(p.label() + "@" + s.curTime());

	/** boucle comme SimContext jusqu'à ce que le scheduler n'ait plus rien */
	void runAll() {
		s.goStartTime();
		s.runCurTime();
		long tc;
		// nextTC gives 0 when nothing more is due within the run (see
		// nextTCTerminatedEmptyFollow), which ends the loop as well as empty().
		while (!s.empty() && (tc = s.nextTC()) > 0) {
			s.setCurTime(tc);
			s.runCurTime();
		}
	}

	@Test
	public void rulesFireInTimeOrder() {
		s.reset(1000, 0);
		// Delays count from the start time 1000: a at 1300, b at 1100, c at 1200, so the log is
		// ordered b, c, a.
		new InternalTemporalRule(s, target, "a", 300, 0);
		new InternalTemporalRule(s, target, "b", 100, 0);
		new InternalTemporalRule(s, target, "c", 200, 0);
		runAll();
		assertEquals("[b@1100, c@1200, a@1300]", log.toString());
	}

	@Test
	public void periodicRuleRepeats() {
		// Start 0, end 300, first firing at 50, period 100: firings at 50, 150 and 250. The next
		// one, 350, is past the end, so the count stays at 3 and the rule remains active and
		// looping.
		s.reset(0, 300);
		Pulse p = new InternalTemporalRule(s, target, "p", 50, 100);
		runAll();
		assertEquals("[p@50, p@150, p@250]", log.toString());
		assertTrue(p.isLoop() && p.isActive());
		assertEquals(3, p.count());
	}

	@Test
	public void oneShotFiresOnce() {
		s.reset(0, 0);
		Pulse p = new InternalTemporalRule(s, target, "o", 10, 0);
		runAll();
		s.setCurTime(500);
		s.runCurTime();
		assertEquals("[o@10]", log.toString());
		assertFalse(p.isActive());
		assertTrue(s.empty());
	}

	@Test
	public void cancelledRuleNoLongerFires() {
		s.reset(0, 0);
		// The target cancels its own rule when count reaches 2 (at time 10), so x fires only at 0
		// and 10. Rule o is cancelled before any run, and a second cancel on it returns false.
		Pulse p = new InternalTemporalRule(s, q -> { log.add("x@" + s.curTime()); if (q.count() == 2) q.cancel(); }, "x", 0, 10);
		Pulse o = new InternalTemporalRule(s, target, "o", 5, 0);
		assertTrue(o.cancel());
		runAll();
		assertEquals("[x@0, x@10]", log.toString());
		assertFalse(p.isActive() || o.cancel());
	}

	@Test
	public void nextTCTerminatedEmptyFollow() {
		s.reset(100, 1000);
		assertTrue(s.empty());
		// With nothing scheduled, nextTC is 0. A ping of 40 turns that into curTime + 40 = 140.
		assertEquals(0, s.nextTC());
		s.setPing(40);
		assertEquals(140, s.nextTC());
		s.setPing(0);
		new InternalTemporalRule(s, target, "r", 200, 0);
		new InternalTemporalRule(s, target, "late", 2000, 0);
		assertFalse(s.empty());
		// Rules are due at 100+200 = 300 and 100+2000 = 2100, so the next time is 300.
		assertEquals(300, s.nextTC());
		s.setMinimalStep(500);
		// A minimal step of 500 pushes the next time to 100+500 = 600, past r's 300.
		assertEquals(600, s.nextTC());
		s.setCurTime(600);
		s.runCurTime();
		// r has fired, and late, due at 2100, lies beyond end 1000, so nextTC gives 0. terminated
		// becomes true only once curTime passes the end.
		assertEquals(0, s.nextTC());
		assertFalse(s.terminated());
		s.setCurTime(1001);
		assertTrue(s.terminated());
	}

	@Test
	public void resetRestartsClock() {
		s.reset(0, 0);
		Pulse p = new InternalTemporalRule(s, target, "r", 100, 0);
		s.setCurTime(50);
		// reset drops the pending rule and deactivates it, then restarts the clock at the new
		// start of 5000.
		s.reset(5000, 9000);
		assertEquals(5000, s.curTime());
		assertEquals(5000, s.timeStart());
		assertEquals(9000, s.timeEnd());
		assertTrue(s.empty());
		assertFalse(p.isActive());
		new InternalTemporalRule(s, target, "n", 10, 0);
		runAll();
		assertEquals("[n@5010]", log.toString());
	}

}
