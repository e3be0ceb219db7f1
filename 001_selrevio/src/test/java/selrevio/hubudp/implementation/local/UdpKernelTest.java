/*
 * Runs the demo programs as child JVMs on the test classpath, a thread copying each one's merged
 * output into a StringBuffer, and asserts that given text appears within WAIT ms. Trace spots in
 * this process join the same hub and log up, down and channel 0 messages, optionally pinging each
 * remote spot and always answering "ping" with "pong". The kernel tests reach into HubLocal's
 * UdpKernel: they register a fake peer bound to a local DatagramSocket, then write and read raw
 * datagrams to check resending, acknowledgement numbering, SMD reads and message cutting. After
 * each test every child process is killed and awaited.
 */
package selrevio.hubudp.implementation.local;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import selrevio.hubudp.Hub;
import selrevio.hubudp.HubUdp;
import selrevio.hubudp.MessageReceiver;
import selrevio.hubudp.Spot;
import selrevio.hubudp.SpotObserver;
import selrevio.hubudp.implementation.LocalSpotImpl;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.DataReader;

/** Programmes test.hubudp / tools.hubudp lancés en processus à côté du hub de ce processus, puis règles du noyau. */
public class UdpKernelTest {
  static final String PP = "test.hubudp.PingPong";
  /**
   * Default of 10 seconds, overridable by the system property "wait".
   */
  static final long WAIT = Long.getLong("wait", 10000);
  List<Process> procs = new ArrayList<>();

  /**
   * Polls every 50 ms; StringBuffer is synchronized, so the reader threads can append meanwhile.
   */
  static boolean await(StringBuffer sb, String s, long ms) throws InterruptedException {
    for(long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50))
      if(sb.indexOf(s) >= 0) return true;
    return false;
  }

  class Proc {
    Process p;
    StringBuffer out = new StringBuffer();
    boolean await(String s) throws InterruptedException { return UdpKernelTest.await(out, s, WAIT); }
    String id() throws InterruptedException {
      assertTrue(out.toString(), await("idTarget = "));
      // Takes the first non-space token after "idTarget = " in the process output as its target
      // id.
      Matcher m = Pattern.compile("idTarget = (\\S+)").matcher(out);
      m.find();
      return m.group(1);
    }
  }

  Proc start(String main, Object... args) throws Exception {
    // Uses this JVM's java binary and classpath so the child finds the test programs.
    List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), main));
    for(Object a : args) cmd.add(a.toString());
    Proc pr = new Proc();
    // Merging stderr into stdout puts a child's errors into out, which the failure messages print.
    pr.p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    procs.add(pr.p);
    // Drains the output so the child never blocks on a full pipe; read errors after the process is
    // killed are ignored.
    new Thread(() -> {
      try(BufferedReader in = new BufferedReader(new InputStreamReader(pr.p.getInputStream(), "UTF-8"))) {
        for(String l; (l = in.readLine()) != null; ) pr.out.append(l).append('\n');
      } catch (Exception e) { }
    }).start();
    return pr;
  }

  @After
  public void stopAll() throws Exception {
    for(Process p : procs) {
      p.destroyForcibly();
      p.waitFor();
    }
  }

  static String hubName() {
    // A nanoTime-based name gives each test its own hub.
    return "t" + Long.toHexString(System.nanoTime());
  }

  /** spot de ce processus : trace up/down/messages du canal 0, répond "pong" à "ping" */
  static class Trace implements SpotObserver, MessageReceiver {
    StringBuffer log = new StringBuffer();
    Hub hub;
    boolean ping;

    Trace(boolean vping, String... args) {
      ping = vping;
      hub = HubUdp.joinHub(args);
      hub.addReceiver(0, "test", this);
      hub.addSpotObserver(this);
    }
    boolean await(String s) throws InterruptedException { return UdpKernelTest.await(log, s, WAIT); }
  
    public void up(Spot s) {
      log.append("up " + s.getIdTarget() + "\n");
      // Only remote spots are pinged, never this process's own spot.
      if(ping && !s.isLocalSpot()) s.send(0, DataBytes.writer().s("ping").flushReader());
    }
    public void down(Spot s) { log.append("down " + s.getIdTarget() + "\n"); }
    public void updateSMD(Spot s, boolean first) { }
    public void idContext(Spot s, String ch, String idc) { }
    public void receive(Spot s, DataReader m, int channel) {
      String text = m.readString();
      log.append("msg " + s.getIdTarget() + " " + text + "\n");
      if("ping".equals(text)) s.send(0, DataBytes.writer().s("pong").flushReader());
      // The reader is disposed once its string is read.
      m.dispose();
    }
  }

  // ======== programmes

  @Test
  public void pingPongAndPingPongHub() throws Exception {
    String h = hubName();
    Proc a = start(PP, "-hub_name", h, "-loghub"), b = start("test.hubudp.PingPongHub", "-hub_name", h);
    String ida = a.id(), idb = b.id();
    // Each PingPong program must see both a ping and a pong from the other.
    assertTrue(a.out + "\n" + b.out, a.await("#ping# en provenance de " + idb) && a.await("#pong# en provenance de " + idb));
    assertTrue(a.out + "\n" + b.out, b.await("#ping# en provenance de " + ida) && b.await("#pong# en provenance de " + ida));
    assertTrue(a.await("event = HUB_READY : " + h));
  }

  @Test
  public void romeoJuliette() throws Exception {
    String h = hubName();
    Proc r = start("test.hubudp.Romeo", "-hub_name", h), j = start("test.hubudp.Juliette", "-hub_name", h);
    assertTrue(r.out + "\n" + j.out, r.await("#mon Romeo !# en provenance de " + j.id()));
    assertTrue(r.out + "\n" + j.out, j.await("#ma Juliette !# en provenance de " + r.id()));
  }

  @Test
  public void witShowsSmdAndDown() throws Exception {
    String h = hubName();
    Trace t = new Trace(false, "-hub_name", h);
    // Key 30 is set to "val" in the SMD, which this process reads back below.
    Proc pp = start(PP, "-hub_name", h, "-spot_name", "pp", "-host_name", "hh", "-smd", "30", "val");
    String id = pp.id();
    assertTrue(t.await("up " + id));
    Proc w = start("tools.hubudp.wit", "-hub_name", h, "-t", "4");
    // wit must print the spot as name@host from -spot_name and -host_name.
    assertTrue(w.out.toString(), w.await("pp@hh Linux"));
    assertEquals("val", t.hub.getSpotByIdTarget(id).getString(30));
    pp.p.destroy();
    assertTrue(w.await("-- down --> " + id));
    // wit must exit on its own within 6 seconds and report the end of its scan.
    assertTrue(w.p.waitFor(6, TimeUnit.SECONDS));
    assertTrue(w.await("fin du scan"));
  }

  @Test
  public void hubNameAndPass() throws Exception {
    String h = hubName();
    // a shares pa's password and b shares pb's lack of one; pc uses another hub name, so it
    // matches neither.
    Trace a = new Trace(false, "-hub_name", h, "-hub_pass", "p"), b = new Trace(false, "-hub_name", h);
    Proc pa = start(PP, "-hub_name", h, "-hub_pass", "p"), pb = start(PP, "-hub_name", h), pc = start(PP, "-hub_name", h + "z", "-hub_pass", "p");
    String ia = pa.id(), ib = pb.id(), ic = pc.id();
    assertTrue(a.await("msg " + ia + " ping"));
    assertTrue(b.await("msg " + ib + " ping"));
    Thread.sleep(1000);
    // One second on, a must not have seen pb or pc up, and b must not have seen pa or pc.
    for(String id : new String[] {ib, ic}) assertFalse(a.log.toString(), a.log.indexOf("up " + id + "\n") >= 0);
    for(String id : new String[] {ia, ic}) assertFalse(b.log.toString(), b.log.indexOf("up " + id + "\n") >= 0);
    // pc, alone on its hub, must print no received message.
    assertFalse(pc.out.toString().contains("réception"));
  }

  @Test
  public void pingPongThroughPortal() throws Exception {
    String h = hubName();
    int port;
    // Finds a free port by opening and closing an ephemeral ServerSocket.
    try(ServerSocket ss = new ServerSocket(0)) { port = ss.getLocalPort(); }
    assertTrue(start("tools.hubudp.Portal", "-port", port, "-link_key", "k").await("Portail créé"));
    // LinkerPortal links hub h to the portal with the same link key.
    Proc l = start("tools.hubudp.LinkerPortal", "-hub_name", h, "-portal", "127.0.0.1", port, "-link_key", "k", "-loghub");
    assertTrue(l.await("link to portal"));
    Trace t = new Trace(false, "-hub_name", h);
    // This PingPong joins only through the portal, with no hub name.
    Proc pp = start(PP, "-portal", "127.0.0.1", port, "-spot_name", "loin");
    String id = pp.id();
    // le joiner ne reçoit que des spots qu'il connaît : on lui répond après son ping
    assertTrue(t.log + "\n" + pp.out + l.out, t.await("msg " + id + " ping"));
    t.hub.getSpotByIdTarget(id).send(0, DataBytes.writer().s("ping").flushReader());
    assertTrue(t.log + "\n" + pp.out + l.out, t.await("msg " + id + " pong"));
    assertTrue(pp.await("#pong# en provenance de " + t.hub.localSpot().getIdTarget()));
    // la SMD du joiner passe par son proxy
    for(int i = 0; i < 50 && !"loin".equals(t.hub.getSpotByIdTarget(id).getString(22)); i++) Thread.sleep(100);
    assertEquals("loin", t.hub.getSpotByIdTarget(id).getString(22));
  }

  @Test
  public void help() throws Exception {
    Proc p = start(PP, "-h");
    assertTrue(p.await("-hub_name HUB_NAME"));
    assertTrue(p.p.waitFor(5, TimeUnit.SECONDS));
  }

  // ======== règles du noyau

  /** faux pair : un spot d'un autre processus sur la socket fake */
  static int fakePeer(HubLocal hub, DatagramSocket fake, int instance) {
    UdpKernel uk = hub.uKernel;
    int ct;
    // A free target number is taken while holding the kernel's lock.
    synchronized(uk) { ct = uk.freeCTarget(60000); }
    // The spot's address is the fake socket's port, so whatever the hub sends to it is received by
    // the test.
    SpotUdp spot = new SpotUdp(hub, ct, "127.0.0.1", InetAddress.getLoopbackAddress(), fake.getLocalPort(), instance);
    hub.enter(spot, instance);
    // Registering under ct in uk.spots lets the kernel find the spot from incoming frames carrying
    // ct.
    uk.spots.put(ct, spot);
    return ct;
  }

  @Test
  public void ackResendUntilAcknowledgedDroppedAfterMaxResend() throws Exception {
    Trace t = new Trace(false, "-hub_name", hubName());
    assertTrue(t.await("up "));
    HubLocal hub = (HubLocal) t.hub;
    UdpKernel uk = hub.uKernel;
    InetAddress lo = InetAddress.getLoopbackAddress();
    try(DatagramSocket fake = new DatagramSocket(0, lo)) {
      int ct = fakePeer(hub, fake, 4242);
      SpotUdp spot = uk.spots.get(ct);
      // Two messages are sent to the fake peer, which does not acknowledge them on its own.
      spot.send(0, DataBytes.writer().s("a").flushReader());
      spot.send(0, DataBytes.writer().s("b").flushReader());

      // "a" est acquitté à sa 3e copie, "b" jamais
      Map<String, Integer> copies = new HashMap<>();
      byte[] buff = new byte[600];
      // The 200 ms timeout makes the loop recheck the 3.5 second deadline.
      fake.setSoTimeout(200);
      for(long end = System.currentTimeMillis() + 3500; System.currentTimeMillis() < end; ) {
        DatagramPacket p = new DatagramPacket(buff, buff.length);
        try { fake.receive(p); } catch (java.net.SocketTimeoutException e) { continue; }
        DataReader dr = DataBytes.reader(buff, 0, p.getLength());
        // Only frames starting with 58 are parsed, laid out like the one sent at the end of this
        // test: type, a byte, two spot ids, an ack number, a second counter, then the text.
        if(dr.readByte() != 58) continue;
        dr.readByte();
        dr.readShort(); dr.readShort();
        int ack = dr.readShort();
        dr.readShort();
        String text = dr.readString();
        copies.merge(text, 1, Integer::sum);
        // On the third copy of "a", a frame of type 55 carrying that ack number and
        // uk.randInstance is sent to the kernel's port.
        if(text.equals("a") && copies.get("a") == 3)
          fake.send(DataBytes.writer().b(55).sh(ct).sh(hub.getLocalSpotIdLocal()).sh(0).sh(0).b(46).sh(ack).sh(uk.randInstance)
              .toDatagramPacket(lo, uk.port));
      }
      // "b" is never acknowledged: its first send plus MAX_RESEND resends.
      assertEquals(1 + ProtocoleLocal.MAX_RESEND, (int) copies.get("b"));
      // "a" may get a fourth copy if one was already on its way when the ack arrived.
      assertTrue(copies.toString(), copies.get("a") >= 3 && copies.get("a") <= 4);

      // côté réception : l'ack 1 abandonné par le pair (lunack = 2) ne bloque pas le message 2
      fake.send(DataBytes.writer().b(58).b(0).sh(ct).sh(hub.getLocalSpotIdLocal()).sh(2).sh(2).s("suite").toDatagramPacket(lo, uk.port));
      assertTrue(t.log.toString(), t.await("msg " + spot.getIdTarget() + " suite"));
      // The fake spot is dropped under the kernel's lock.
      synchronized(uk) { uk.dropSpot(spot); }
    }
  }

  @Test
  public void smdReadWhileSpotGoesDown() throws Exception {
    Trace t = new Trace(false, "-hub_name", hubName());
    assertTrue(t.await("up "));
    HubLocal hub = (HubLocal) t.hub;
    Throwable[] err = new Throwable[1];
    // Up to 200 rounds, each racing SMD reads against goDown on a new spot; the loop ends at the
    // first captured error.
    for(int n = 0; n < 200 && err[0] == null; n++) {
      SpotUdp spot = new SpotUdp(hub, 60000 + n, "127.0.0.1", InetAddress.getLoopbackAddress(), 1, 4242);
      spot.setSMD(0, DataBytes.writer().i(1).i(30).b(1).b(7).flushReader());
      AtomicBoolean done = new AtomicBoolean();
      Thread r = new Thread(() -> {
        try {
          while(!done.get()) { spot.count(30); spot.haveInt(30, 7); spot.getInt(30); }
        } catch (Throwable e) { err[0] = e; }
      });
      r.start();
      // The 1 ms sleep lets the reader start before goDown.
      Thread.sleep(1);
      spot.goDown();
      done.set(true);
      r.join();
    }
    if(err[0] != null) throw new AssertionError("lecture de SMD pendant le down", err[0]);
  }

  @Test
  public void lateAckAfterWrapIsNotDeliveredAgain() throws Exception {
    Trace t = new Trace(false, "-hub_name", hubName());
    assertTrue(t.await("up "));
    HubLocal hub = (HubLocal) t.hub;
    UdpKernel uk = hub.uKernel;
    InetAddress lo = InetAddress.getLoopbackAddress();
    try(DatagramSocket fake = new DatagramSocket(0, lo)) {
      int ct = fakePeer(hub, fake, 4343);
      SpotUdp spot = uk.spots.get(ct);
      // le compteur de réception passe 65000 et repart à 1 ; une copie tardive de l'ack 64000 arrive ensuite
      Object[][] seq = {{20000, "a"}, {45000, "b"}, {64000, "c"}, {2, "d"}, {64000, "vieux"}, {30000, "e"}, {60000, "f"}, {64001, "g"}};
      for(Object[] m : seq) {
        int ack = (Integer) m[0];
        fake.send(DataBytes.writer().b(58).b(0).sh(ct).sh(hub.getLocalSpotIdLocal()).sh(ack).sh(ack).s((String) m[1]).toDatagramPacket(lo, uk.port));
        // Each message except "vieux" must be delivered before the next one is sent; the trailing
        // newline requires the exact text.
        if(!m[1].equals("vieux")) assertTrue(t.log.toString(), t.await("msg " + spot.getIdTarget() + " " + m[1] + "\n"));
      }
      Thread.sleep(300);
      // After 300 ms the late copy must still not have been delivered.
      assertFalse(t.log.toString(), t.log.indexOf(" vieux\n") >= 0);
      synchronized(uk) { uk.dropSpot(spot); }
    }
  }

  @Test
  public void negativeSmdIntKeepsItsSign() throws Exception {
    Trace t = new Trace(false, "-hub_name", hubName());
    assertTrue(t.await("up "));
    LocalSpotImpl ls = (LocalSpotImpl) t.hub.localSpot();
    ls.setInt(31, -5);
    // A negative int takes four bytes in the SMD.
    assertEquals(4, ls.length(31));
    // la SMD compilée, telle que la lisent les autres processus
    DataReader d = ls.getDefSMD();
    // Two leading bytes are skipped before the rest is handed to a spot, as another process would
    // receive it.
    d.readByte();
    d.readByte();
    SpotUdp spot = new SpotUdp((HubLocal) t.hub, 60999, "127.0.0.1", InetAddress.getLoopbackAddress(), 1, 4242);
    spot.setSMD(0, d.cloneRest());
    // Reading back -5 shows the sign survives the compiled form.
    assertEquals(-5, spot.getInt(31));
  }

  @Test
  public void mapPagesLockedOnlyWhenAllArrived() {
    PageRecomposer pr = new PageRecomposer();
    assertFalse(pr.add(1, 1, DataBytes.writer().b(0).b(2).flushReader()));
    // With one page of two received, add returns false and lock fails.
    assertFalse(pr.lock());
    assertTrue(pr.add(1, 1, DataBytes.writer().b(1).b(2).flushReader()));
    // Once the second page arrives, add returns true and lock succeeds.
    assertTrue(pr.lock());
  }

  @Test
  public void longMessageIsCutAndRecomposed() throws Exception {
    String h = hubName();
    Trace t = new Trace(false, "-hub_name", h);
    Proc pp = start(PP, "-hub_name", h);
    String id = pp.id();
    assertTrue(t.await("up " + id));
    StringBuilder big = new StringBuilder();
    while(big.length() < 1500) big.append("morceau-").append(big.length());
    assertTrue(t.hub.getSpotByIdTarget(id).send(0, DataBytes.writer().s(big.toString()).flushReader()));
    assertTrue(pp.await("#" + big + "#"));
  }

  @Test
  public void killedProcessIsSeenDown() throws Exception {
    String h = hubName();
    Trace t = new Trace(false, "-hub_name", h);
    Proc pp = start(PP, "-hub_name", h);
    String id = pp.id();
    assertTrue(t.await("up " + id));
    pp.p.destroyForcibly();
    // A forcibly killed process cannot announce its exit, yet it must be seen down within 8
    // seconds.
    assertTrue(await(t.log, "down " + id, 8000));
  }
}
