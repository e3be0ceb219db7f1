/*
 * Runs the HelloSim initializer inside a SimAU without a window and checks the logs from five
 * simulated days. The initializer sets the times from the real current time to five days later,
 * adds a HelloPulsable and creates a HelloAgent. A proxy observer collects agent logs, and a
 * SimObserver collects simulation logs and lifecycle events; both feed the same vectors, which are
 * then checked for time order, count and spacing.
 */
package test.sim;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import org.junit.Test;

import selrevio.agentu.AgentUObserver;
import selrevio.sim.SimAU;
import selrevio.sim.SimObserver;
import selrevio.sim.simop.ReadSimOperation;
import selrevio.sim.simop.SimPilot;
import selrevio.util.time.UT;
import test.sim.agent.HelloAgent;

/** HelloSim sans fenêtre : son initialiseur dans un SimAU, à pleine vitesse (pas de SpeedClock). */
public class HelloSimTest {

	@Test
	public void fiveDaysOfCoucouAndHelloInSimulatedTimeOrder() throws Exception {
		SimAU sim = new SimAU("Hello Sim");
		sim.addInitializer((sim_pilot, isop, ssop) -> { // celui de HelloSim
			// setTimes takes the start, the ping and the end, here the start plus UT.day(5).
			isop.setTimes(UT.realCurTime(), UT.PING, UT.realCurTime() + UT.day(5));
			ssop.addPulsable(new HelloPulsable());
			int agent_id = ssop.createAgent(HelloAgent.class, "helloA01");
			ssop.changeRunModeAgent(agent_id, (byte) 21);
		});
		Vector<Long> times = new Vector<>();
		Vector<String> logs = new Vector<>();
		Vector<Integer> events = new Vector<>();
		long[] start = { 0 };
		// A dynamic proxy implements AgentUObserver and only handles agentLog, with the text at
		// index 1 and the time at index 2; every other call returns null.
		AgentUObserver agent_logs = (AgentUObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AgentUObserver.class }, (p, m, a) -> {
					if (m.getName().equals("agentLog")) { times.add((Long) a[2]); logs.add((String) a[1]); }
					return null;
				});
		sim.addSimObserver(new SimObserver() {
			public void simEvent(SimPilot sp, int cmd, ReadSimOperation op, long t) {
				// The agent observer is attached at SIM_INIT, before the simulation starts.
				if (cmd == SimPilot.SIM_INIT) op.addAllAgentObserver(agent_logs);
				if (cmd == SimPilot.SIM_START) start[0] = op.getStartTime();
				// Only commands below BEGIN_CYCLE are recorded, so events holds just the lifecycle
				// steps.
				if (cmd < SimPilot.BEGIN_CYCLE) events.add(cmd);
			}
			public void simLog(SimPilot sp, long t, String txt) { times.add(t); logs.add(txt); }
		});
		assertTrue(sim.start());
		// Waits at most 200 × 50 ms = 10 s for SIM_END.
		for (int i = 0; i < 200 && !events.contains(SimPilot.SIM_END); i++) Thread.sleep(50);
		assertEquals(Arrays.asList(SimPilot.SIM_INIT, SimPilot.SIM_START, SimPilot.SIM_END), events);
		assertEquals(SimPilot.ENDED, sim.getProcessState());

		Vector<Long> coucou = new Vector<>(), hello = new Vector<>();
		for (int i = 0; i < logs.size(); i++) {
			// Logs from both sources are interleaved, and simulated time must never go backwards.
			if (i > 0) assertTrue("ordre du temps simulé", times.get(i) >= times.get(i - 1));
			Vector<Long> v = logs.get(i).startsWith("Coucou") ? coucou : hello;
			// Each text carries its own counter, starting at 0, so the counter must equal the
			// entry's position in its own list.
			assertEquals((v == coucou ? "Coucou Pulsable ! (" : "Hello Agent ! (") + v.size() + ")", logs.get(i));
			v.add(times.get(i));
		}
		assertEquals(41, coucou.size()); // de 0h à 120h toutes les 3h
		// Coucou number i falls at start + 3i hours: 0, 3, …, 120 h gives the 41 entries.
		for (int i = 0; i < 41; i++) assertEquals(start[0] + i * UT.hour(3), (long) coucou.get(i));
		assertEquals(5, hello.size()); // chaque jour à 8h00
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(hello.get(0));
		// The first hello is at 8:00 local time within the first day, and each later one comes
		// exactly one day after the previous.
		assertEquals("8:0", c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE));
		assertTrue(hello.get(0) >= start[0] && hello.get(0) < start[0] + UT.day(1));
		for (int i = 0; i < 5; i++) assertEquals(hello.get(0) + i * UT.day(1), (long) hello.get(i));
	}

}
