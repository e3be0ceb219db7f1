/*
 * Tests the agent server on a Probe agent that records, in the shared seen list, each pulse label
 * and each callback it receives. Every test joins its own freshly named local hub, waits until it
 * is ready and builds a server; afterwards every agent is removed. Plugging, unplugging and
 * run-mode changes are asynchronous, so the tests poll with await rather than asserting at once.
 * As the assertions pair them, agentState 1 follows stopAgent, 2 follows pauseAgent and 3 follows
 * runAgent.
 */
package selrevio.agentu;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import selrevio.agentu.implementation.amanager.SocialSlotManager;
import selrevio.agentu.util.AgentUAdapter;
import selrevio.hubudp.Hub;
import selrevio.hubudp.HubUdp;
import selrevio.hubudp.LocalSpot;
import selrevio.ubiquity.Ubiquity;
import selrevio.ubiquity.space.Avatar;
import selrevio.uda.gui.device.DButton;
import selrevio.uda.gui.device.DLight;
import selrevio.uda.net.UdaUdp;
import selrevio.util.base.Util;
import selrevio.util.time.Pulse;

/** Règles du serveur d'agents : plugs physiques, modes d'exécution, pulses, slots sociaux (un hub par test). */
public class AgentURulesTest {
	/**
	 * Synchronized because agent callbacks append from other threads while the test reads; cleared
	 * before each test.
	 */
	static final List<String> seen = Collections.synchronizedList(new Vector<>());

	/** agent témoin : un slot LIGHT obligatoire, un slot social, deux pulses */
	public static class Probe extends AgentUAdapter {
		public static final String physical_specif = "lumiere : LIGHT";
		public static final String social_specif = "space : world";
		public void start(AgentUDescriptor aud, int ctx) {
			// With these pulses, pulsesBeatWhileRunningOnly expects three to five "tic" and
			// exactly one "once" within 480 ms of running.
			aud.loopPulse("tic", 100, 100, true);
			aud.pulse("once", 150, false);
		}
		public void stop(AgentUDescriptor aud, int ctx) { seen.add("stop " + aud.id()); }
		public void event(AgentUDescriptor aud, int code, int ctx) { seen.add("event " + code); }
		/**
		 * Recording only the label lets count("tic") and count("once") measure the beats.
		 */
		public void behavior(AgentUDescriptor aud, Pulse pulse) { seen.add(pulse.label()); }
		public void notifyPlugAvatar(AgentUDescriptor aud, String slot, Avatar avatar, int ctx) {
			seen.add("avatar " + aud.id() + " " + avatar.participant().localId());
		}
	}

	Hub hub;
	ServerAU servau;

	@Before
	public void join() throws Exception {
		// The random suffix keeps each test's hub apart from other hubs on the same machine.
		hub = HubUdp.joinLocalHub("t_aur_" + Util.randString(6));
		CompletableFuture<LocalSpot> ready = new CompletableFuture<>();
		hub.whenReady(ready::complete);
		// Fails the test with a timeout if the hub is not ready within 8 seconds.
		ready.get(8, TimeUnit.SECONDS);
		servau = ServerAU.newServer(hub);
		seen.clear();
	}

	@After
	public void clean() {
		// Removing every agent stops their pulses and plugs before the next test clears seen.
		for (int id : servau.allAgentsId()) servau.removeAgent(id);
	}

	static boolean await(BooleanSupplier c, long ms) throws InterruptedException {
		// Polls every 20 ms; the condition is tested before the deadline, so a condition true at
		// the last poll still returns true.
		for (long end = System.currentTimeMillis() + ms; !c.getAsBoolean(); Thread.sleep(20))
			if (System.currentTimeMillis() > end) return false;
		return true;
	}

	/**
	 * Holds the list's lock because streaming over a synchronized list is not atomic otherwise.
	 */
	long count(String s) { synchronized (seen) { return seen.stream().filter(s::equals).count(); } }

	// id du device pluggué sur "lumiere" par un nouvel agent muni de cette seule règle, 0 si rien
	int plugWith(String rule, long ms) throws InterruptedException {
		// Each call makes a new agent; earlier agents keep their plugs, and the expectations below
		// need B and L2 to be pluggable by several agents in turn.
		int id = servau.createAgent(Probe.class, null);
		servau.addPhysicalPlugRule(id, "lumiere", rule);
		// Returns 0 when the slot is not plugged within ms, which is how the misses below are
		// detected.
		return await(() -> servau.physicalSlotPlugged(id, "lumiere"), ms) ? servau.getPhysicalPlugDeviceId(id, "lumiere") : 0;
	}

	@Test
	public void plugRulesMatchByTypeNameIdNodeAndSpot() throws Exception {
		// The node NAME "maison" and spot NAME "salon" rules below match through these two
		// local-spot strings.
		hub.localSpot().setString(21, "maison");
		hub.localSpot().setString(22, "salon");
		int l1 = UdaUdp.expose(hub, new DLight("L1")), l2 = UdaUdp.expose(hub, new DLight("L2")), b = UdaUdp.expose(hub, new DButton("B"));
		String gid = hub.localSpot().getIdGlobal();
		assertEquals(b, plugWith("{ device : [ TYPE , BUTTON ] }", 3000));
		assertEquals(l2, plugWith("{ device : [ NAME , L2 ] }", 3000));
		assertEquals(l1, plugWith("{ device : [ ID , " + l1 + " ] }", 3000));
		assertEquals(l2, plugWith("{ node : [ NAME , maison ] , device : [ NAME , L2 ] }", 3000));
		assertEquals(b, plugWith("{ node : [ IP , 127.0.0.1 ] , device : [ TYPE , BUTTON ] }", 3000));
		assertEquals(b, plugWith("{ spot : [ ID , " + gid + " ] , device : [ TYPE , BUTTON ] }", 3000));
		assertEquals(b, plugWith("{ spot : [ NAME , salon ] , device : [ TYPE , BUTTON ] }", 3000));
		// Each miss gets only 300 ms, since a rule that matches nothing must leave the slot
		// unplugged.
		for (String miss : new String[] { "{ device : [ NAME , L3 ] }", "{ device : [ TYPE , GPS ] }", "{ node : [ NAME , ailleurs ] }",
				"{ spot : [ ID , nulle_part ] }", "{ spot : [ NAME , cuisine ] }" })
			assertEquals(miss, 0, plugWith(miss, 300));
	}

	@Test
	public void runModesFollowThePlugOfTheRequiredSlot() throws Exception {
		int id = servau.createAgent(Probe.class, null);
		servau.addPhysicalPlugRule(id, "lumiere", "{ device : [ TYPE , LIGHT ] }");
		DLight light = new DLight("L");
		// 20 (défaut) : le plug ne lance pas l'agent
		UdaUdp.expose(hub, light);
		assertTrue(await(() -> servau.physicalSlotPlugged(id, "lumiere"), 3000));
		// In the default mode the plugged agent stays in state 1.
		assertEquals(1, servau.agentState(id));
		UdaUdp.unexposeDevice(hub, light);
		assertTrue(await(() -> !servau.physicalSlotPlugged(id, "lumiere"), 3000));
		// 22 : lancé au plug du slot obligatoire, arrêté au déplug
		assertTrue(servau.changeRunModeAgent(id, (byte) 22));
		assertEquals(1, servau.agentState(id));
		UdaUdp.expose(hub, light);
		// Launch on plug also reports event 12 to the agent.
		assertTrue(await(() -> servau.agentState(id) == 3 && seen.contains("event 12"), 3000));
		UdaUdp.unexposeDevice(hub, light);
		// Unplugging the required slot stops it and reports event 13.
		assertTrue(await(() -> servau.agentState(id) == 1 && seen.contains("event 13"), 3000));
		// 23 : mis en pause au déplug, relancé au plug
		assertTrue(servau.changeRunModeAgent(id, (byte) 23));
		UdaUdp.expose(hub, light);
		assertTrue(await(() -> servau.agentState(id) == 3, 3000));
		UdaUdp.unexposeDevice(hub, light);
		// In mode 23 the unplug pauses (state 2) instead of stopping.
		assertTrue(await(() -> servau.agentState(id) == 2, 3000));
		UdaUdp.expose(hub, light);
		assertTrue(await(() -> servau.agentState(id) == 3, 3000));
		UdaUdp.unexposeDevice(hub, light);
		// 21 : exécuté même sans device
		assertTrue(await(() -> servau.agentState(id) == 2, 3000));
		assertTrue(servau.changeRunModeAgent(id, (byte) 21));
		// Switching to 21 runs the paused agent at once although no light is exposed.
		assertEquals(3, servau.agentState(id));
	}

	@Test
	public void slotMovesToAnotherLightWhenItsLightIsUnexposed() throws Exception {
		DLight d1 = new DLight("L1"), d2 = new DLight("L2");
		int l1 = UdaUdp.expose(hub, d1), l2 = UdaUdp.expose(hub, d2);
		int id = servau.createAgent(Probe.class, null);
		servau.addPhysicalPlugRule(id, "lumiere", "{ device : [ TYPE , LIGHT ] }");
		assertTrue(await(() -> servau.physicalSlotPlugged(id, "lumiere"), 3000));
		int first = servau.getPhysicalPlugDeviceId(id, "lumiere");
		// Which light was plugged first is not fixed, so the test removes whichever one it was.
		UdaUdp.unexposeDevice(hub, first == l1 ? d1 : d2);
		int other = first == l1 ? l2 : l1;
		assertTrue(await(() -> servau.getPhysicalPlugDeviceId(id, "lumiere") == other, 3000));
	}

	@Test
	public void pulsesBeatWhileRunningOnly() throws Exception {
		int id = servau.createAgent(Probe.class, null);
		assertTrue(servau.runAgent(id));
		assertEquals(3, servau.agentState(id));
		Thread.sleep(480);
		// The 3 to 5 window absorbs scheduling jitter around 480 ms of 100 ms beats.
		assertTrue(seen.toString(), count("tic") >= 3 && count("tic") <= 5);
		assertEquals(1, count("once"));
		assertTrue(servau.pauseAgent(id));
		assertEquals(2, servau.agentState(id));
		assertTrue(seen.contains("event 10"));
		seen.clear();
		Thread.sleep(300);
		// No beat may arrive while paused.
		assertEquals(0, count("tic"));
		assertTrue(servau.runAgent(id));
		assertTrue(seen.contains("event 11"));
		assertTrue(await(() -> count("tic") >= 2, 1000));
		assertTrue(servau.stopAgent(id));
		assertEquals(1, servau.agentState(id));
		assertTrue(seen.contains("stop " + id));
		seen.clear();
		Thread.sleep(300);
		// After stop nothing at all is recorded, not even the one-shot pulse.
		assertEquals(seen.toString(), 0, seen.size());
	}

	@Test
	public void aRemovedSocialSlotIsASpecialConfig() throws Exception {
		int id = servau.createAgent(Probe.class, null);
		// Builds a social slot manager directly on the agent's descriptor from dbagent.
		SocialSlotManager ssm = new SocialSlotManager(servau.dbagent.get(id), new SocialSpecif("space", "world"), true);
		assertFalse(ssm.specialConfig());
		ssm.remove(); // le slot n'a plus d'espace
		assertTrue(ssm.specialConfig());
	}

	@Test
	public void socialSlotPlugsAnAvatarWhileRunning() throws Exception {
		String space = "salle_" + Util.randString(4);
		int a = servau.createAgent(Probe.class, "a"), b = servau.createAgent(Probe.class, "b");
		// Both agents ask for the same local id "moi" in the same space; each call returns 1.
		assertEquals(1, servau.setSocialPlug(a, "space", space, null, "moi"));
		assertEquals(1, servau.setSocialPlug(b, "space", space, null, "moi"));
		servau.runAgent(a);
		assertEquals("moi", servau.getSocialPlugCurrentLocalId(a, "space"));
		assertTrue(seen.contains("avatar " + a + " moi"));
		assertNotNull(Ubiquity.getSpace(hub, space).getParticipant("moi"));
		// l'id est pris : pas d'avatar pour b
		servau.runAgent(b);
		// b gets no avatar because a already holds "moi".
		assertNull(servau.getSocialPlugCurrentLocalId(b, "space"));
		servau.stopAgent(b);
		// la pause retire l'avatar, la reprise le rebranche
		servau.pauseAgent(a);
		assertNull(servau.getSocialPlugCurrentLocalId(a, "space"));
		Thread.sleep(300);
		assertNull(servau.getSocialPlugCurrentLocalId(b, "space")); // b, arrêté, n'attend plus l'id libéré
		servau.runAgent(a);
		assertEquals("moi", servau.getSocialPlugCurrentLocalId(a, "space"));
		servau.stopAgent(a);
		// Stopping a removes its participant from the space.
		assertNull(Ubiquity.getSpace(hub, space).getParticipant("moi"));
	}
}
