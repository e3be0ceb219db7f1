/*
 * Starts a test.ubiquity program in a child JVM on a hub with a random name, joins the same hub
 * from this process and checks the exchange from both sides: messages reaching a local PingPong
 * avatar's mailbox, and lines printed by the child. start returns the local hub right after
 * launching the child, and each test creates its local PingPong objects before calling ready.
 */
package test.ubiquity;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import selrevio.hubudp.Hub;
import selrevio.hubudp.HubUdp;
import selrevio.hubudp.LocalSpot;
import selrevio.ubiquity.Ubiquity;
import selrevio.util.base.Util;

/** PingPong et TraceParticipant lancés dans un second processus, face à des PingPong de ce processus. */
public class UbiquityJobsTest {
	/**
	 * The random suffix gives each test instance its own hub name, passed to the child with
	 * -hub_name.
	 */
	String name = "t_ubj_" + Util.randString(6);
	Process child;
	/**
	 * StringBuffer, because the reader thread appends to it while the test thread searches it.
	 */
	StringBuffer out = new StringBuffer();

	Hub start(String main, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), main, "-hub_name", name));
		cmd.addAll(Arrays.asList(args));
		// stderr is merged into stdout, so the child's exceptions also end up in out.
		child = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(child.getInputStream()))) {
				for (String s; (s = r.readLine()) != null;) out.append(s).append('\n');
			} catch (Exception e) {}
		}).start();
		// Joins without waiting for the child; readiness is awaited separately in ready.
		return HubUdp.joinLocalHub(name);
	}

	// attend le hub : les espaces sont créés avant (voir hub-needs.md, whenReady asynchrone sur un hub prêt)
	void ready(Hub hub) throws Exception {
		CompletableFuture<LocalSpot> ready = new CompletableFuture<>();
		hub.whenReady(ready::complete);
		ready.get(8, TimeUnit.SECONDS);
	}

	boolean await(String s) throws InterruptedException {
		// Polls out every 50 ms for up to 8 s.
		for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(50))
			if (out.indexOf(s) >= 0) return true;
		return false;
	}

	@After
	public void stop() { child.destroyForcibly(); }

	@Test
	public void twoPingPongsExchangePingAndPong() throws Exception {
		Hub hub = start("test.ubiquity.PingPong", "-space", "salle");
		// The local PingPong uses the same space, salle, as the child's -space option.
		PingPong pp = new PingPong(hub, Ubiquity.getSpace(hub, "salle"));
		ready(hub);
		LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();
		// Records each received value together with its sender's full id.
		pp.myAvatar.mailBox().addListener((b, m) -> got.add(m.value() + " de " + m.sender().fullId()));
		String v = got.poll(10, TimeUnit.SECONDS);
		assertNotNull(out.toString(), v);
		// Either side may speak first, so ping and pong are both accepted, from an id of the form
		// word@word.
		assertTrue(v, v.matches("(ping|pong) de \\w+@\\w+"));
		// l'autre côté a reçu la réponse inverse de notre avatar
		String mine = pp.myAvatar.participant().fullId();
		// The child must have received the other word from this avatar's full id.
		assertTrue(out.toString(), await("je reçois : '" + (v.startsWith("ping") ? "pong" : "ping") + "' de l'avatar : '" + mine + "'"));
	}

	@Test
	public void traceParticipantSeesArrivalsAndDeparturesOfItsSpaceOnly() throws Exception {
		Hub hub = start("test.ubiquity.TraceParticipant");
		// Two local PingPongs, one in world and one in autre; only the one in world is expected to
		// show up in the child's output.
		PingPong here = new PingPong(hub, Ubiquity.getSpace(hub, "world")), other = new PingPong(hub, Ubiquity.getSpace(hub, "autre"));
		ready(hub);
		String id = here.myAvatar.participant().localId(), gid = hub.localSpot().getIdGlobal();
		// The bracketed number is expected to be 1 after the arrival and 0 after the removal.
		assertTrue(out.toString(), await("* Ajout du participant : participant_id = " + id + " // host_global_id = " + gid + " [1]"));
		here.myAvatar.remove();
		assertTrue(out.toString(), await("* Retrait du participant : participant_id = " + id + " // host_global_id = " + gid + " [0]"));
		// The id of the participant in autre must never appear in the child's output.
		assertFalse(out.toString(), out.indexOf("participant_id = " + other.myAvatar.participant().localId() + " ") >= 0);
	}
}
