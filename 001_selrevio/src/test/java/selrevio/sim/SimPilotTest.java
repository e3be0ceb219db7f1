/*
 * Drives a simulator through SimAU. Each test registers an initializer that sets the simulated
 * time range and adds pulsables, agents or spots. It then calls start() and polls
 * getProcessState() or the shared log until the expected point is reached. Pulse handlers append
 * "label@hour" to the log, so the first test can check the exact order of pulse times. The second
 * drives pause, resume, stop and reset and checks that a new start reruns the initializers, and
 * the third reads a spot buffer once the run has ended.
 */
package selrevio.sim;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import selrevio.agentu.AgentUDescriptor;
import selrevio.agentu.util.AgentUAdapter;
import selrevio.sim.simop.ReadSimOperation;
import selrevio.sim.simop.RunSimOperation;
import selrevio.sim.simop.SimPilot;
import selrevio.sim.simop.StartSimOperation;
import selrevio.util.time.Pulse;
import selrevio.util.time.UT;

/** Les règles du simulateur : états de SimPilot, pulses d'un pulsable et d'un agent en temps simulé. */
public class SimPilotTest {
	/**
	 * Static because PulseAgent is a static nested class built by createAgent from its class, so
	 * it cannot reach instance fields; the first test clears it before starting.
	 */
	static Vector<String> log = new Vector<>(); // "label@heure simulée"
	Vector<Integer> events = new Vector<>();
	int state_at_reset; // ce que voient les observateurs (SimControlBar) au SIM_RESET
	SimAU sim = new SimAU("t");

	/** un pulse unique à 5h, une boucle dès 1h toutes les 2h arrêtée à son 3e pulse */
	public static class PulseAgent extends AgentUAdapter {
		public static final String physical_specif = "", social_specif = "";

		public void start(AgentUDescriptor aud, int ctx) {
			aud.pulse("a-un", UT.hour(5), false);
			aud.loopPulse("a-boucle", UT.hour(1), UT.hour(2), false);
		}

		public void behavior(AgentUDescriptor aud, Pulse p) {
			log.add(p.label() + "@" + aud.curTime() / UT.hour(1));
			// The loop pulses at 1h, 3h and 5h; the third one cancels it, so no "a-boucle@7"
			// appears.
			if (p.count() == 3) p.cancel();
		}
	}

	/** pulsable : tic toutes les heures dès 0h, unique à 4h si once ; pause toutes les pause_every tics */
	class Tic implements Pulsable {
		int n, pause_every;
		long at;
		boolean once;

		Tic(int pause_every, boolean once) { this.pause_every = pause_every; this.once = once; }

		public void start(SimPilot sp, PulsableDescriptor pd, StartSimOperation op) {
			if (once) pd.pulse("p-un", UT.hour(4));
			// With once set, the loop fires every 3h from 0h (0, 3, 6, 9); otherwise it fires
			// every hour from 0h.
			pd.loopPulse("p-boucle", 0, UT.hour(once ? 3 : 1));
		}

		public void stop(SimPilot sp) { if (once) log.add("p-stop"); } // pas d'écho tardif d'un autre test

		public void behavior(SimPilot sp, PulsableDescriptor pd, Pulse p, StartSimOperation op, RunSimOperation rop) {
			log.add(p.label() + "@" + op.curTime() / UT.hour(1));
			at = op.curTime();
			// n counts every pulse. With pause_every 10, the 10th pulse (at 9h) pauses the
			// simulator, and after a resume the 20th (at 19h) pauses it again.
			if (++n % pause_every == 0) sp.pause();
		}
	}

	void observe() {
		sim.addSimObserver(new SimObserver() {
			public void simEvent(SimPilot sp, int cmd, ReadSimOperation op, long t) {
				if (cmd == SimPilot.SIM_RESET) state_at_reset = sp.getProcessState();
				// Only commands numbered below BEGIN_CYCLE are kept: the pause, resume, stop and
				// reset notices checked at the end of pauseResumeStopReset.
				if (cmd < SimPilot.BEGIN_CYCLE) events.add(cmd);
			}
			public void simLog(SimPilot sp, long t, String txt) {}
		});
	}

	void await(int state) throws InterruptedException {
		// Polls every 10 ms for about 3 s, then fails if the state was not reached.
		for (int i = 0; i < 300 && sim.getProcessState() != state; i++) Thread.sleep(10);
		assertEquals(state, sim.getProcessState());
	}

	@Test
	public void pulsesOfPulsableAndAgentInSimulatedTime() throws Exception {
		log.clear();
		sim.addInitializer((sp, isop, ssop) -> {
			isop.setTimes(0, 0, UT.hour(10));
			ssop.addPulsable(new Tic(1000, true));
			ssop.changeRunModeAgent(ssop.createAgent(PulseAgent.class, "pulse"), (byte) 21);
		});
		assertTrue(sim.start());
		// p-stop is logged by Tic.stop after the last pulse, so waiting for it waits for the end
		// of the 10h run.
		for (int i = 0; i < 300 && !log.contains("p-stop"); i++) Thread.sleep(10);
		// At equal times the pulsable's pulse comes first (p-boucle@3 before a-boucle@3), and at
		// 5h the single pulse comes before the loop. p-boucle would next fire at 12h, past the 10h
		// end.
		assertEquals(Arrays.asList("p-boucle@0", "a-boucle@1", "p-boucle@3", "a-boucle@3", "p-un@4", "a-un@5",
				"a-boucle@5", "p-boucle@6", "p-boucle@9", "p-stop"), log);
		assertEquals(SimPilot.ENDED, sim.getProcessState());
	}

	@Test
	public void pauseResumeStopReset() throws Exception {
		Vector<Tic> tics = new Vector<>();
		boolean[] reset = { false };
		observe();
		sim.addResetListener(sp -> reset[0] = true);
		sim.addInitializer((sp, isop, ssop) -> {
			isop.setTimes(0, 0, 0); // sans fin
			tics.add(new Tic(10, false));
			ssop.addPulsable(tics.lastElement());
		});
		// Before start, neither pause nor stop succeeds.
		assertFalse(sim.pause() || sim.stop()); // rien ne tourne
		assertTrue(sim.start());
		await(SimPilot.PAUSED);
		Tic tic = tics.get(0);
		Thread.sleep(100); // figée en pause
		assertEquals(10, tic.n);
		// at holds the simulated time of the last pulse: the 10th tick of an hourly loop starting
		// at 0h.
		assertEquals(UT.hour(9), tic.at);
		assertTrue(sim.start()); // reprise jusqu'à la pause suivante
		await(SimPilot.PAUSED);
		assertEquals(20, tic.n);
		assertEquals(UT.hour(19), tic.at);
		assertTrue(sim.stop());
		await(SimPilot.STOPPED);
		// After stop, pause returns false and the tick counter stays at 20.
		assertFalse(sim.pause());
		Thread.sleep(50);
		assertEquals(20, tic.n);
		assertTrue(sim.reset());
		assertEquals(SimPilot.OFF, sim.getProcessState());
		assertTrue(reset[0]);
		// The SIM_RESET notice can arrive on another thread, so it is awaited before
		// state_at_reset is read.
		for (int i = 0; i < 100 && !events.contains(SimPilot.SIM_RESET); i++) Thread.sleep(10);
		assertEquals(SimPilot.OFF, state_at_reset);
		assertTrue(sim.start()); // repart du début avec un nouvel initialiseur
		await(SimPilot.PAUSED);
		// The second start ran the initializer again, which added a second Tic that also pauses at
		// 9h; the first Tic is left untouched.
		assertEquals(2, tics.size());
		assertEquals(UT.hour(9), tics.get(1).at);
		assertEquals(20, tic.n);
		assertTrue(sim.stop());
		await(SimPilot.STOPPED);
		assertTrue(events.containsAll(Arrays.asList(SimPilot.SIM_PAUSE, SimPilot.SIM_RESUME, SimPilot.SIM_STOP, SimPilot.SIM_RESET)));
	}

	@Test
	public void virtualSpotBufferBytesReadAsUnsigned() throws Exception {
		VirtualSpot[] spot = { null };
		sim.addInitializer((sp, isop, ssop) -> {
			isop.setTimes(0, 0, UT.hour(1));
			spot[0] = ssop.newSpot("200.0.0.1");
		});
		assertTrue(sim.start());
		await(SimPilot.ENDED);
		// Buffer 30 holds three bytes; readBuff returns each one as 0..255, and -1 past the end.
		spot[0].setBuff(30, new byte[] { (byte) 0xFF, (byte) 200, 7 });
		assertEquals(255, spot[0].readBuff(30, 0));
		assertEquals(200, spot[0].readBuff(30, 1));
		assertEquals(7, spot[0].readBuff(30, 2));
		assertEquals(-1, spot[0].readBuff(30, 3)); // hors du tampon
	}

}
