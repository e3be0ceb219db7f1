/*
 * Runs two nodes on one local UDP hub. start() launches this same class in a second JVM, whose
 * main() creates the peer's avatars and prints a "ready" line, while a thread copies that
 * process's output into out. The tests use spaces in this process to see the peer's participants,
 * exchange mail with them and watch replicated skills, states, aliases and activities. peerId and
 * peerIn parse out and poll until a peer participant appears. Because data crosses processes,
 * checks go through await, which polls for up to 8 s and fails with the peer's output; the last
 * tests stay local and check alias and activity access across threads.
 */
package selrevio.ubiquity;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import selrevio.hubudp.Hub;
import selrevio.hubudp.HubUdp;
import selrevio.ubiquity.space.Avatar;
import selrevio.ubiquity.space.FullParticipantListener;
import selrevio.ubiquity.space.Participant;
import selrevio.ubiquity.space.Space;
import selrevio.ubiquity.space.alias.WAlias;
import selrevio.ubiquity.space.mailbox.MailBox;
import selrevio.ubiquity.space.mailbox.Message;
import selrevio.util.base.Util;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.DataReader;
import selrevio.util.databytes.DataWriter;
import selrevio.util.value.Value;

/** Deux noeuds d'un même hub : ce processus et un pair lancé par main() dans un second processus. */
public class UbiquityTest {
	/**
	 * Set by start() and destroyed by stop(); its merged stdout and stderr fill out.
	 */
	static Process peer;
	static StringBuffer out = new StringBuffer();
	static Hub hub;
	static Space world, ok, bad, none;

	/** Pair : avatar "peer" (alias srv 20, skill echo, state mode=1) dans "world", avatar "sp" dans "salle"/"secret" ;
	 *  "join" à "peer" : avatar "j" dans l'espace nommé par la valeur ; avatar "q" de "world" : part à son premier message. */
	public static void main(String[] a) throws Exception {
		// a[0] is the hub name chosen by start(), so both processes join the same local hub.
		Hub h = HubUdp.joinLocalHub(a[0]);
		h.whenReady(l -> {
			Avatar p = Ubiquity.getSpace(h, "world").newAvatar("peer");
			p.alias().setAlias("srv", 20);
			p.skill().add("echo");
			p.state().set("mode", Value.parse("1"));
			echo(p);
			echo(Ubiquity.getSpace(h, "salle", "secret").newAvatar("sp"));
			p.mailBox().addListener((box, m) -> {
				if (m.context().equals("join")) echo(Ubiquity.getSpace(h, m.value().toString()).newAvatar("j"));
			});
			Avatar q = Ubiquity.getSpace(h, "world").newAvatar("q");
			q.mailBox().addListener((box, m) -> q.remove());
			// The line carries the peer avatar's full id and the hub's global id; peerId reads
			// them as groups 1 and 2.
			System.out.println("ready " + p.participant().fullId() + " " + l.getIdGlobal());
		});
		// Keeps the process alive while the tests run; stop() destroys it sooner.
		Thread.sleep(60000);
	}

	// renvoie "re:<contexte>" à l'expéditeur ; refuse "refuse" ; "go" change skill, state, alias et lance une activité
	static void echo(Avatar p) {
		p.mailBox().addListener((box, m) -> {
			// consume(false) refuses the message, which lets a "!" alias send pass it on to the
			// next holder of the alias.
			if (m.context().equals("refuse")) { m.consume(false); return; }
			if (m.context().equals("go")) {
				p.skill().add("go");
				p.state().set("step", m.value());
				p.alias().setAlias("aux", 7);
				// The job sets its progress to 3 of 3, which
				// statesSkillsAliasesAndActivitiesAreReplicated reads from this process.
				p.activity().set("job", (av, act, arg, flag) -> flag.setProgress(3, 3));
				p.activity().run("job", null, 0);
			}
			// Every message that is not refused is answered with "re:" plus its context and the
			// same value, which the tests find in recorder logs as "peer:re:...".
			box.send(m.sender(), "re:" + m.context(), m.value());
			m.consume(true);
		});
	}

	@BeforeClass
	public static void start() throws Exception {
		// out is static, so without clearing, a second run of the class in the same JVM would
		// match the previous peer's "ready" line.
		out.setLength(0);   // une relance de la classe lit le pair qu'elle vient de lancer
		// A random hub name keeps separate runs from sharing a hub.
		String name = "t_ubq_" + Util.randString(6);
		peer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				UbiquityTest.class.getName(), name).redirectErrorStream(true).start();
		new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(peer.getInputStream()))) {
				// Runs until the peer's stream closes; exceptions end the thread silently.
				for (String s; (s = r.readLine()) != null;) out.append(s).append('\n');
			} catch (Exception e) {}
		}).start();
		hub = HubUdp.joinLocalHub(name);
		world = Ubiquity.getSpace(hub, "world");   // espaces créés avant que le hub soit prêt (voir hub-needs.md)
		ok = Ubiquity.getSpace(hub, "salle", "secret");
		bad = Ubiquity.getSpace(hub, "salle", "autre");
		none = Ubiquity.getSpace(hub, "salle");
	}

	@AfterClass
	public static void stop() { peer.destroyForcibly(); }

	static <T> T await(String what, Supplier<T> s) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			T v = s.get();
			// Both null and false mean "not yet", so the supplier can return either a value or a
			// boolean condition.
			if (v != null && !Boolean.FALSE.equals(v)) return v;
		}
		fail(what + "\n" + out);
		return null;
	}

	static String peerId(int i) throws InterruptedException {
		// The matcher is reset on the growing out at each poll. i = 0 gives the peer avatar's full
		// id, and i = 1 gives the hub id used as the suffix of peer participant ids.
		Matcher m = Pattern.compile("ready (\\S+) (\\S+)").matcher(out);
		return await("pair prêt", () -> m.reset(out).find() ? m.group(1 + i) : null);
	}

	static Participant peerIn(Space s, String lid) throws InterruptedException {
		// Peer participants are named "localId@hubId", for example "peer@" followed by the second
		// field of the ready line.
		String id = lid + "@" + peerId(1);
		return await(id, () -> s.getParticipant(id));
	}

	/** Avatar local qui note "<expéditeur>:<contexte>=<valeur>" et les comptes rendus "<tag>:<code>". */
	static Avatar recorder(Space s, String id, Vector<String> log) {
		Avatar a = s.newAvatar(id);
		a.mailBox().addListener((MailBox b, Message m) -> {
			// For example, the reply to a "hello" of value 1 sent to the peer is logged as
			// "peer:re:hello=1".
			log.add(m.sender().localId() + ":" + m.context() + "=" + m.value());
			m.consume(true);
		});
		// Delivery reports are logged as "tag:code", for example "t1:" followed by
		// Ubiquity.DELIVRED.
		a.mailBox().addReporter((av, t, tag, code) -> log.add(tag + ":" + code));
		return a;
	}

	@Test
	public void participantsAreSeenAcrossProcesses() throws Exception {
		Participant p = peerIn(world, "peer");
		assertEquals(peerId(0), p.fullId());
		assertFalse(p.isLocal());
		assertTrue(p.getSkill().haveSkill("echo"));
		assertEquals("1", p.getState().get("mode").toString());
		Vector<String> seen = new Vector<>();
		world.addParticipantListener(new FullParticipantListener() {
			public void participantAdded(Participant x) { seen.add("+" + x.localId()); }
			public void participantRemoved(Participant x) { seen.add("-" + x.localId()); }
		});
		// Checked without waiting: the listener is told at once about participants already
		// present.
		assertTrue(seen.contains("+peer"));
		Avatar a = world.newAvatar("loc");
		// A second avatar with the same local id is refused with null.
		assertNull(world.newAvatar("loc"));
		assertSame(a.participant(), world.getParticipant("loc"));
		assertSame(a.participant(), world.getParticipant(a.participant().fullId()));
		// An unknown local id on the peer's hub gives null.
		assertNull(world.getParticipant("nobody@" + peerId(1)));
		a.remove();
		// Removal is reported asynchronously, hence the wait.
		await("retrait", () -> seen.contains("-loc"));
		assertNull(world.getParticipant("loc"));
	}

	@Test
	public void aSkillListenerAddedLaterSeesTheSkillsAlreadyThere() throws Exception {
		Participant p = peerIn(world, "peer");
		await("skill echo", () -> p.getSkill().haveSkill("echo"));
		Vector<String> seen = new Vector<>();
		world.addSkillListener(new FullParticipantListener() {
			public void skillAdded(Participant x, String skill) { if (x == p) seen.add(skill); }
		});
		// skillAdded is also called for skills that existed before the listener was added.
		await("skill déjà là", () -> seen.contains("echo"));
	}

	@Test
	public void aliasesSelectAndRouteMail() throws Exception {
		Vector<String> log = new Vector<>();
		Avatar me = recorder(world, "me", log);
		// me gets priority 10, below the peer's 20, so "#srv" must resolve to the peer.
		me.alias().setAlias("srv", 10);
		Participant p = peerIn(world, "peer");
		await("alias srv", () -> p.getAlias().priority("srv") == 20);
		assertSame(p, world.getParticipant("#srv"));   // plus forte priorité
		assertTrue(p.getAlias().haveFocus("srv"));
		assertFalse(me.alias().haveFocus("srv"));
		// "&" may return any holder of the alias, so either one is accepted.
		Participant any = world.getParticipant("&srv");
		assertTrue(any == p || any == me.participant());
		assertNull(world.getParticipant("#none"));

		me.mailBox().send("#srv", "hash", Value.parse("1"));
		await("# vers le pair", () -> log.contains("peer:re:hash=1"));
		me.mailBox().send("*srv", "all", Value.parse("2"));
		// "*" reaches every holder, including the sender itself, which is logged as "me:all=2".
		await("* vers tous", () -> log.contains("me:all=2") && log.contains("peer:re:all=2"));
		// "!" : le pair refuse, le message passe au suivant de l'alias, le compte rendu garde le tag d'origine
		me.mailBox().send("!srv", "refuse", Value.parse("3"), "tag");
		await("! en cascade", () -> log.contains("me:refuse=3") && log.contains("tag:7"));
		// The peer consumed the message with false, so it never sent a reply.
		assertFalse(log.toString(), log.contains("peer:re:refuse=3"));
	}

	@Test
	public void statesSkillsAliasesAndActivitiesAreReplicated() throws Exception {
		Participant p = peerIn(world, "peer");
		Vector<String> status = new Vector<>();
		world.addActivityListener(new FullParticipantListener() {
			public void activityStatusChange(Participant x, String act, byte o, byte n) { if (x == p) status.add(act + n); }
		});
		// "go" makes the peer's echo add a skill, set a state, add an alias and run the job
		// activity.
		world.newAvatar("go").mailBox().send(p, "go", Value.parse("2"));
		await("réplication", () -> p.getSkill().haveSkill("go") && "2".equals(String.valueOf(p.getState().get("step")))
				&& p.getAlias().priority("aux") == 7 && p.getActivity().activityProgressStep("job") == 3
				&& p.getActivity().activityStatus("job") == Ubiquity.NOT_RUN);
		assertEquals(3, p.getActivity().activityProgressMax("job"));
		await("statut RUN", () -> status.contains("job" + Ubiquity.RUN));   // avis asynchrones
	}

	@Test
	public void mailIsDeliveredToARemoteAvatarWithReports() throws Exception {
		Vector<String> log = new Vector<>();
		Avatar me = recorder(world, "mail", log);
		Participant p = peerIn(world, "peer");
		// send returns the number of recipients: 1 for a known full id, 0 for an unknown name.
		assertEquals(1, me.mailBox().send(p.fullId(), "hello", Value.parse("salut"), "t1"));
		await("réponse", () -> log.contains("peer:re:hello=salut") && log.contains("t1:" + Ubiquity.DELIVRED)
				&& log.contains("t1:" + Ubiquity.PERFORMED));
		assertEquals(0, me.mailBox().send("nobody", "hello", Value.parse("x")));
	}

	@Test
	public void passwordSpacesJoinOnlyWithTheSamePassword() throws Exception {
		assertNotSame(ok, bad);
		// getSpace returns the same instance for the same name and password.
		assertSame(ok, Ubiquity.getSpace(hub, "salle", "secret"));
		Participant sp = peerIn(ok, "sp");
		Vector<String> log = new Vector<>();
		recorder(ok, "pw", log).mailBox().send(sp, "hello", Value.parse("1"));
		await("courrier dans l'espace à mot de passe", () -> log.contains("sp:re:hello=1"));
		assertNull(bad.getParticipant(sp.fullId()));
		assertNull(none.getParticipant(sp.fullId()));
		assertNull(world.getParticipant(sp.fullId()));
		// Without a password, getSpace() gives null for a participant of a password space; with
		// "secret" it gives ok.
		assertNull(sp.getSpace());
		assertSame(ok, sp.getSpace("secret"));
	}

	@Test
	public void mailToAnAvatarThatJustLeftRaisesNoErrorAtThePeer() throws Exception {
		Participant q = peerIn(world, "q");
		Avatar me = world.newAvatar("tard");
		// envoie jusqu'à ce que le retrait de q arrive : les derniers messages trouvent q parti chez le pair
		for (int i = 0; i < 500 && me.mailBox().send(q, "bye", Value.parse("1"), "t") == 1; i++);
		await("retrait de q", () -> !q.exist());
		Thread.sleep(300);
		// The peer's output must show no exception from messages that reached q after it left.
		assertFalse(out.toString(), out.indexOf("NullPointerException") >= 0);
	}

	@Test
	public void fullStateReachesAPeerJoiningWhileParticipantsLeave() throws Exception {
		Space crowd = Ubiquity.getSpace(hub, "foule");
		Vector<String> log = new Vector<>();
		Avatar me = recorder(crowd, "fixe", log);
		Vector<Avatar> leaving = new Vector<>();
		// Another thread removes the 2000 avatars about one per ms while the peer joins "foule",
		// so the complete state the peer receives is built while participants leave.
		for (int i = 0; i < 2000; i++) leaving.add(crowd.newAvatar("f" + i));
		Thread t = new Thread(() -> {
			for (Avatar a : leaving) {
				a.remove();
				try { Thread.sleep(1); } catch (InterruptedException e) {}
			}
		});
		t.start();
		try {
			// The value of "join" names the space where the peer creates avatar "j".
			world.newAvatar("hote").mailBox().send(peerIn(world, "peer"), "join", Value.s("foule"));
			Participant j = peerIn(crowd, "j");
			me.mailBox().send(j, "hello", Value.parse("1"));
			// j can only reply if the peer knows "fixe", which it learns from the state this
			// process sends.
			await("réponse du pair qui a reçu notre état complet", () -> log.contains("j:re:hello=1"));
		} finally {
			// join waits for the removal thread to finish before the test ends.
			t.interrupt();
			t.join();
		}
	}

	@Test
	public void aRemovedRepeatingActivityIsNoLongerRun() throws Exception {
		Avatar a = Ubiquity.getSpace(hub, "seul").newAvatar("rep");
		AtomicInteger runs = new AtomicInteger();
		a.activity().set("tic", (av, act, arg, flag) -> runs.incrementAndGet());
		// After remove, one more run may still be under way; the 50 ms wait lets it end before the
		// count is taken.
		a.activity().repeat("tic", null, 0, 20);
		await("répétition", () -> runs.get() >= 2);
		a.activity().remove("tic");
		Thread.sleep(50);
		int n = runs.get();
		Thread.sleep(200);
		assertEquals(n, runs.get());
	}

	@Test
	public void aliasesAreReadWhileAnotherThreadSetsAndRemovesOne() throws Exception {
		WAlias al = Ubiquity.getSpace(hub, "seul").newAvatar("al").alias();
		for (int i = 0; i < 10; i++) al.setAlias("a" + i, 5);
		AtomicBoolean stop = new AtomicBoolean();
		Thread t = new Thread(() -> {
			// Toggles an alias the reader never checks; a9 must keep priority 5 and "absent" must
			// stay absent throughout.
			while (!stop.get()) { al.setAlias("b", 5); al.removeAlias("b"); }
		});
		t.start();
		try {
			for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end;) {
				assertEquals(5, al.priority("a9"));
				assertFalse(al.haveAlias("absent"));
			}
		} finally {
			stop.set(true);
			t.join();
		}
	}

	@Test
	public void twoThreadsAskingTogetherGetTheSameActivityOfAParticipant() throws Exception {
		Space s = Ubiquity.getSpace(hub, "seul");
		// Each round uses a fresh avatar so both threads call activity() before its activity
		// exists; 2000 rounds give the race many chances.
		for (int i = 0; i < 2000; i++) {
			Avatar a = s.newAvatar("act" + i);
			// The barrier releases both threads together.
			CyclicBarrier go = new CyclicBarrier(2);
			Object[] seen = new Object[2];
			Thread t = new Thread(() -> {
				try { go.await(); } catch (Exception e) {}
				seen[0] = a.activity();
			});
			t.start();
			go.await();
			seen[1] = a.activity();
			t.join();
			assertSame("avatar " + i, seen[0], seen[1]);
		}
	}

	@Test
	public void aliasesStayReadableWhileTheCompleteStateIsReadAgain() throws Exception {
		WAlias al = Ubiquity.getSpace(hub, "seul").newAvatar("rs").alias();
		DataWriter w = DataBytes.writer();
		// The writer gets each alias as a string followed by its priority, the same 10 aliases
		// already set, so rereading them changes no value.
		for (int i = 0; i < 10; i++) { al.setAlias("a" + i, 5); w.s("a" + i).i(5); }
		DataReader state = w.flushReader();
		// readCompleteState is not public, so it is called by reflection with the count 10 and the
		// reader.
		Method read = al.getClass().getDeclaredMethod("readCompleteState", int.class, DataReader.class);
		read.setAccessible(true);
		AtomicBoolean stop = new AtomicBoolean();
		Thread t = new Thread(() -> {
			try {
				// toPos(0) rewinds the same reader before each reread.
				while (!stop.get()) { state.toPos(0); read.invoke(al, 10, state); }
			} catch (Exception e) { throw new RuntimeException(e); }
		});
		t.start();
		try {
			for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end;) {
				// While the other thread rereads, a9 must never go missing or change priority.
				assertTrue(al.haveAlias("a9"));
				assertEquals(5, al.priority("a9"));
			}
		} finally {
			stop.set(true);
			t.join();
		}
	}
}
