/*
 * Runs the test.agentu programs, and this class's own main, as child JVMs on a hub with a random
 * name, and checks their output and effects against devices and hub receivers set up in this
 * process. start launches a child with the test's classpath plus a thread that appends its merged
 * output to out, await polls out for a marker, and join waits until the local hub is ready. Tests
 * that need a working directory create dir; the @After step kills every child, then empties and
 * deletes it.
 */
package test.agentu;

import static org.junit.Assert.*;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import selrevio.agentu.ServerAU;
import selrevio.hubudp.Hub;
import selrevio.hubudp.HubUdp;
import selrevio.hubudp.LocalSpot;
import selrevio.hubudp.Spot;
import selrevio.uda.gui.device.DButton;
import selrevio.uda.gui.device.DLight;
import selrevio.uda.net.UdaUdp;
import selrevio.util.base.LaunchOption;
import selrevio.util.base.Util;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.DataReader;

/** Les programmes de test.agentu dans un second processus, face aux devices (DLight, DButton) de ce processus. */
public class AgentUJobsTest {
	/**
	 * The random suffix gives each test instance its own hub name, which every child receives
	 * through -hub_name.
	 */
	String name = "t_auj_" + Util.randString(6);
	List<Process> children = new ArrayList<>();
	/**
	 * StringBuffer, because reader threads append to it while the test thread searches it.
	 */
	StringBuffer out = new StringBuffer();
	/**
	 * Only the latest reader is kept; earlier readers keep running until their process ends.
	 */
	Thread reader; // lecteur de la sortie du dernier processus lancé
	File dir;

	/** serveur nommé "srv" (dans le dossier courant) : -create y met deux agents, -stay le garde en vie */
	public static void main(String[] args) throws Exception {
		LaunchOption o = new LaunchOption(args);
		ServerAU s = ServerAU.get(HubUdp.joinHub(o, false), "srv");
		if (o.existField("create")) {
			// Agent b gets run mode 22. Agent l gets a plug rule on its lumiere slot that matches
			// TYPE LIGHT devices.
			int b = s.createAgent(AgentLogBlink.class, "agent b");
			s.changeRunModeAgent(b, (byte) 22);
			s.addPhysicalPlugRule(s.createAgent(AgentLightBlink.class, "agent l"), "lumiere", "{ device : [ TYPE , LIGHT ] }");
			Thread.sleep(1200); // l'enregistrement part 500 ms après le dernier changement
		}
		// One line per agent, in the exact format that namedServerReloadsItsAgentsAndTypes
		// searches for.
		for (int id : s.allAgentsId())
			System.out.println("agent " + id + " " + s.agentName(id) + " " + s.agentTypeName(id) + " mode " + s.agentRunMode(id)
					+ " state " + s.agentState(id) + " rules " + s.physicalPlugRules(id, "lumiere"));
		System.out.println("ready");
		// Without -stay the child exits explicitly, so callers can wait for it with waitFor.
		if (!o.existField("stay")) System.exit(0);
	}

	Process start(String main, String... args) throws Exception {
		// Uses the same java binary and classpath as the test, so the child sees the test classes.
		// -hub_name always comes first and extra arguments follow.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), main, "-hub_name", name));
		cmd.addAll(Arrays.asList(args));
		// When dir is null, ProcessBuilder uses the test's working directory. stderr is merged
		// into stdout, so await also sees exceptions.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		children.add(p);
		// The reader thread stops at end of stream when the child exits; read errors are ignored.
		reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				for (String s; (s = r.readLine()) != null;) out.append(s).append('\n');
			} catch (Exception e) {}
		});
		reader.start();
		return p;
	}

	Hub join() throws Exception {
		Hub hub = HubUdp.joinLocalHub(name);
		CompletableFuture<LocalSpot> ready = new CompletableFuture<>();
		hub.whenReady(ready::complete);
		// Waits at most 8 s for the whenReady callback; a timeout throws and fails the test.
		ready.get(8, TimeUnit.SECONDS);
		return hub;
	}

	// instant où s apparaît dans la sortie, 0 si absent après ms
	long await(String s, long ms) throws InterruptedException {
		// Polls every 20 ms and returns the time the marker was seen. Callers compare these times,
		// for example blink - run, so each is late by up to one poll.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
			if (out.indexOf(s) >= 0) return System.currentTimeMillis();
		return 0;
	}

	static boolean lit(DLight l) throws Exception {
		Color[] c = new Color[1];
		// The background is read on the Swing event thread; a yellow background counts as lit.
		SwingUtilities.invokeAndWait(() -> c[0] = l.getGUI().getBackground());
		return Color.YELLOW.equals(c[0]);
	}

	static boolean waitLight(DLight l, boolean on, long ms) throws Exception {
		// Polls until the light matches on; returns false once ms has elapsed.
		for (long end = System.currentTimeMillis() + ms; lit(l) != on; Thread.sleep(20))
			if (System.currentTimeMillis() > end) return false;
		return true;
	}

	@After
	public void stop() throws Exception {
		// Each child is killed and given up to 5 s to end before the directory's files are
		// deleted.
		for (Process p : children) p.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
		if (dir != null) for (File f : dir.listFiles()) f.delete();
		if (dir != null) dir.delete();
	}

	@Test
	public void logBlinkRunsAgentBAndBlinksEvery3s() throws Exception {
		start("test.agentu.AgentLogBlink");
		long run = await("[test.agentu.AgentLogBlink - agent b # STATE => RUN", 8000);
		assertTrue(out.toString(), run > 0 && out.indexOf("[test.agentu.AgentLogBlink - agent b] started") >= 0);
		long blink = await("[test.agentu.AgentLogBlink - agent b] blink", 5000);
		// The first blink must come about 3 s after RUN. The 2600–3600 ms window absorbs polling
		// and startup delays.
		assertTrue(out.toString(), blink - run > 2600 && blink - run < 3600);
	}

	@Test
	public void helloByeMasterPrintsWhatTheOthersSend() throws Exception {
		// The child runs with -opal. This process then creates three AgentHelloBye agents on its
		// own server and records each agent's local id on its space social plug.
		Process opal = start("test.agentu.AgentHelloBye", "-opal");
		ServerAU servau = ServerAU.newServer(join());
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			int id = servau.createAgent(AgentHelloBye.class, null);
			servau.runAgent(id);
			ids.add(servau.getSocialPlugCurrentLocalId(id, "space"));
		}
		assertTrue(out.toString(), await("Hello ! I am ", 8000) > 0);
		String master = out.substring(out.indexOf("Hello ! I am ") + 13).split("\n")[0];
		// The master has to report a message from each of the three local agents, identified by
		// their recorded ids.
		for (String id : ids) assertTrue(id + "\n" + out, await("[" + master + "] message recu de " + id + " contenu : {{", 10000) > 0);
		opal.toHandle().destroy(); // SIGTERM (sans fermer la sortie) : le serveur arrête ses agents
		assertTrue(opal.waitFor(8, TimeUnit.SECONDS));
		// The child has already exited, so the Bye line only needs a short wait for the reader
		// thread to catch up.
		assertTrue(out.toString(), await("I was " + master + ", Bye !", 1000) > 0);
	}

	@Test
	public void helloByeWithoutOptionRunsOneAgent() throws Exception {
		start("test.agentu.AgentHelloBye");
		assertTrue(out.toString(), await("Hello ! I am ", 8000) > 0);
	}

	@Test
	public void lightBlinkPlugsTheLightAndTogglesIt() throws Exception {
		Hub hub = join();
		DLight light = new DLight("L");
		// Exposes the light on the hub, so the child's agent can plug it on its lumiere slot, as
		// the awaited trace line shows.
		UdaUdp.expose(hub, light);
		start("test.agentu.AgentLightBlink", "-trace");
		assertTrue(out.toString(), await("] nouveau plug sur le slot lumiere", 8000) > 0);
		assertTrue(out.toString(), waitLight(light, true, 4000));
		assertTrue(out.toString(), waitLight(light, false, 4000));
		// The trace must show the blink to true before the blink to false.
		assertTrue(out.toString(), out.indexOf("blink -> true\n") < out.indexOf("blink -> false\n"));
	}

	@Test
	public void onOffButtonDrivesTheLightOfTheGivenSpots() throws Exception {
		Hub hub = join();
		DLight light = new DLight("L");
		DButton button = new DButton("B");
		UdaUdp.expose(hub, light);
		UdaUdp.expose(hub, button);
		// Both devices live on this process's spot, so its global id is passed as both -lgid and
		// -bgid.
		String gid = hub.localSpot().getIdGlobal();
		Process p = start("test.agentu.AgentOnOff", "-trace", "-lgid", gid, "-bgid", gid);
		assertTrue(out.toString(), await("] full plug !", 8000) > 0 && await("slot bouton", 1000) > 0 && await("slot lumiere", 1000) > 0);
		Thread.sleep(500); // le serveur s'abonne au bouton de ce processus après le plug
		AbstractButton b = (AbstractButton) button.getGUI();
		// Press, release, press: each time the light must reach the button's state within 3 s.
		for (boolean on : new boolean[] { true, false, true }) {
			SwingUtilities.invokeAndWait(() -> b.getModel().setPressed(on));
			assertTrue(waitLight(light, on, 3000));
		}
		p.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
		// Joining the old reader keeps its late output from landing after out is cleared.
		reader.join(2000);
		out.setLength(0);
		// la lumière est demandée sur un spot absent : seul le bouton est pluggué
		start("test.agentu.AgentOnOff", "-trace", "-lgid", "nulle_part", "-bgid", gid);
		assertTrue(out.toString(), await("nouveau plug sur le slot bouton", 8000) > 0);
		// Leaves time for any unwanted plug line to appear before the test checks that none did.
		Thread.sleep(500);
		assertTrue(out.toString(), out.indexOf("slot lumiere") < 0 && out.indexOf("full plug") < 0);
	}

	@Test
	public void namedServerReloadsItsAgentsAndTypes() throws Exception {
		dir = Files.createTempDirectory("t_auj").toFile();
		// With -create the child writes srv.xml into dir and exits; the file must name the
		// AgentLogBlink class and agent l.
		assertTrue(start(AgentUJobsTest.class.getName(), "-create").waitFor(15, TimeUnit.SECONDS));
		reader.join(2000);
		String xml = new String(Files.readAllBytes(new File(dir, "srv.xml").toPath()), "UTF-8");
		assertTrue(xml, xml.contains("class_name=\"test.agentu.AgentLogBlink\"") && xml.contains("name=\"agent l\""));
		out.setLength(0);
		// The second child creates nothing, so both agents listed must come from reloading
		// srv.xml, with the modes, states and rules saved by the first run.
		assertTrue(start(AgentUJobsTest.class.getName()).waitFor(15, TimeUnit.SECONDS));
		assertTrue(out.toString(), out.indexOf("loading file finished : 2 agent(s) found.") >= 0);
		assertTrue(out.toString(), out.indexOf("agent 1 agent b test.agentu.AgentLogBlink mode 22 state 3 rules null\n") >= 0);
		assertTrue(out.toString(), out.indexOf("agent 2 agent l test.agentu.AgentLightBlink mode 20 state 1 rules [1]\n") >= 0);
	}

	@Test
	public void kernelAnswersTheCommandsOfAnotherSpot() throws Exception {
		dir = Files.createTempDirectory("t_auj").toFile();
		// -stay keeps the server child up while this process sends it commands.
		start(AgentUJobsTest.class.getName(), "-create", "-stay");
		Hub hub = join();
		LinkedBlockingQueue<DataReader> replies = new LinkedBlockingQueue<>();
		// Replies arrive on channel 114 under "AgentU"; each reader is cloned before it is queued,
		// and read later on the test thread.
		hub.addReceiver(114, "AgentU", (sender, m, ch) -> replies.add(m.clone()));
		Spot[] srv = new Spot[1];
		for (long end = System.currentTimeMillis() + 8000; srv[0] == null && System.currentTimeMillis() < end; Thread.sleep(50))
			hub.explore(s -> { if (!s.isLocalSpot() && s.getInt(10002) > 0) srv[0] = s; });
		assertNotNull(out.toString(), srv[0]);
		// Also waits for "ready", so the agents exist before any command is sent.
		assertTrue(out.toString(), await("ready", 8000) > 0);
		// LIST_SERVER -> SERVER_LIST nb, (dbam_id, nom, nb types, nb agents)
		srv[0].send(114, DataBytes.writer().b(40).flushReader());
		DataReader r = replies.poll(3, TimeUnit.SECONDS);
		assertEquals(41, r.readByte());
		assertEquals(1, r.readInt());
		int dbam = r.readInt();
		assertEquals("srv", r.readString());
		assertEquals(2, r.readByte());
		assertEquals(2, r.readInt());
		// LIST_AGENT -> AGENT_LIST dbam ok nb, (id, type, retype, nom, état, mode)
		srv[0].send(114, DataBytes.writer().b(56).i(dbam).flushReader());
		r = replies.poll(3, TimeUnit.SECONDS);
		assertEquals(57, r.readByte());
		assertEquals(dbam, r.readInt());
		assertEquals(1, r.readByte());
		assertEquals(2, r.readInt());
		assertEquals(1, r.readInt());
		// The type byte is kept for CREATE_AGENT; the byte after it is skipped.
		int type = r.readByte();
		r.readByte();
		assertEquals("agent b", r.readString());
		assertEquals(3, r.readByte());
		assertEquals(22, r.readByte());
		// CREATE_AGENT -> AGENT_CREATE req dbam ok id type nom
		srv[0].send(114, DataBytes.writer().b(58).i(7).i(dbam).b(type).s("distant").flushReader());
		r = replies.poll(3, TimeUnit.SECONDS);
		assertEquals(59, r.readByte());
		assertEquals(7, r.readInt());
		assertEquals(dbam, r.readInt());
		assertTrue(r.readBool());
		int id = r.readInt();
		assertEquals(type, r.readByte());
		assertEquals("distant", r.readString());
		// STATE / RUN / STATE / STOP / STATE -> réponse, req, dbam, ok, id (, état)
		int[][] steps = { { 70, 71, 1 }, { 64, 67 }, { 70, 71, 3 }, { 65, 68 }, { 70, 71, 1 } };
		for (int[] st : steps) {
			srv[0].send(114, DataBytes.writer().b(st[0]).i(8).i(dbam).i(id).flushReader());
			r = replies.poll(3, TimeUnit.SECONDS);
			assertEquals(st[1], r.readByte());
			assertEquals(8, r.readInt());
			assertEquals(dbam, r.readInt());
			assertTrue(r.readBool());
			assertEquals(id, r.readInt());
			if (st.length > 2) assertEquals(st[2], r.readByte());
		}
		// agent inconnu : échec
		srv[0].send(114, DataBytes.writer().b(64).i(9).i(dbam).i(999).flushReader());
		r = replies.poll(3, TimeUnit.SECONDS);
		// Sending RUN (64) for the unknown id 999 still gets a 67 reply, with its ok flag false.
		assertEquals(67, r.readByte());
		r.readInt();
		r.readInt();
		assertFalse(r.readBool());
	}
}
