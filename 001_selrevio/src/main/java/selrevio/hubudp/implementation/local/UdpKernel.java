/*
 * Runs one UDP kernel per process on the loopback address: a socket on a system-chosen port
 * carries spot-to-spot traffic, and the first process to bind MASTER_PORT becomes master, holding
 * the host's SpotMap and relaying each change to its slaves. Joining a hub or adding a portal
 * proxy needs a ctarget number unique on the host. The master assigns it directly; a slave
 * proposes one with QUERY_PLUG until it gets ACCEPT_PLUG or DENY_PLUG. Map entries entering or
 * leaving reach targetInMap and targetOutMap, which create or drop the SpotUdp peers of other
 * processes. A 100 ms tick resends unacknowledged packets, sends pulses and runs the watchdogs
 * that drop silent slaves or promote a slave to master.
 */
package selrevio.hubudp.implementation.local;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import selrevio.hubudp.Hub;
import selrevio.hubudp.Spot;
import selrevio.hubudp.SpotObserver;
import selrevio.hubudp.implementation.HubManager;
import selrevio.hubudp.implementation.ManagedSpot;
import selrevio.hubudp.implementation.ManagedSpotProxy;
import selrevio.hubudp.implementation.ProtocoleGlobal;
import selrevio.hubudp.implementation.ProtocoleSpot;
import selrevio.hubudp.implementation.portal.Linker;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.DataReader;
import selrevio.util.databytes.DataWriter;
import selrevio.util.thread.ThreadStack;

/**
 * Noyau UDP du processus (un seul par processus), sur lequel tournent les hubs locaux.
 * Le premier processus de l'hôte qui ouvre MASTER_PORT est le maître : il tient la carte des spots
 * de l'hôte (SpotMap) et la diffuse aux esclaves ; les spots de chaque processus échangent directement
 * sur la socket de leur processus. Tout se passe sur 127.0.0.1 ; les autres hôtes passent par un portail.
 */
public class UdpKernel implements TargetFinder {
  /**
   * PULSE_TICKS and WD_LIMIT count ticks, so changing TICK scales the pulse period and the
   * watchdog delay with it.
   */
  static final long TICK        = 100; // ms
  static final int  PULSE_TICKS = 5;   // une pulsation toutes les 500 ms
  static final int  WD_LIMIT    = 30;  // 3 s sans pulsation : l'autre est mort

  HubManager     hm;
  /**
   * Identifies this process instance. It goes in every kernel command header, and together with
   * the port it tells a restarted process that reuses a port apart from the old one.
   */
  int            randInstance;
  InetAddress    loopback;
  DatagramSocket socket;          // socket des spots du processus
  DatagramSocket master_socket;   // MASTER_PORT, si maître
  int            port;

  boolean master    = false;
  boolean connected = false;      // esclave : enregistré auprès du maître
  /**
   * Recorded from ADD_MASTER; a later packet from MASTER_PORT carrying another instance means a
   * different master took over.
   */
  int     master_ri = 0;
  int     tick      = 0;
  /**
   * Highest ctarget seen or granted; allocation scans from last_ct + 1, so last_ct 12 makes 13 the
   * first candidate.
   */
  int     last_ct   = 0;
  TimerTask ticker;

  SpotMap        localmap;        // carte des spots de l'hôte (wd : chien de garde du maître)
  PageRecomposer recomposer = new PageRecomposer();
  Map<Integer, SlaveDescriptor> slaves = new HashMap<Integer, SlaveDescriptor>();
  Vector<JoinParam> joins = new Vector<JoinParam>();   // spots en attente de leur ctarget

  /**
   * Spots owned by this process, keyed by ctarget: local spots and portal proxies; incoming spot
   * packets are delivered only to these.
   */
  Map<Integer, ManagedSpot> managed = new ConcurrentHashMap<Integer, ManagedSpot>();
  /**
   * Peers living in other processes of the host, keyed by ctarget.
   */
  Map<Integer, SpotUdp>     spots   = new ConcurrentHashMap<Integer, SpotUdp>();
  Vector<ManagedSpotProxy>  proxies = new Vector<ManagedSpotProxy>();
  /**
   * Packets sent with a non-zero ack, kept until acknowledged, until their peer is dropped or
   * until MAX_RESEND is exceeded; scans lock this vector.
   */
  Vector<WaitAckPacket>     waitacks = new Vector<WaitAckPacket>();

  public UdpKernel(HubManager vhm) {
    hm           = vhm;
    // Gives 1..65000, never 0, and it fits the 2-byte field written by cmd().
    randInstance = 1 + new Random().nextInt(65000);
    loopback     = InetAddress.getLoopbackAddress();
    localmap     = new SpotMap(loopback.getHostAddress(), loopback);
    try {
      // Port 0 lets the system pick a free port, bound to loopback only.
      socket = new DatagramSocket(0, loopback);
    } catch (Exception e) {
      throw new IllegalStateException("noyau udp : ouverture de socket impossible (" + e.getMessage() + ")");
    }
    port = socket.getLocalPort();
    // The listener must run before ADD_SLAVE is sent, since the master answers to this socket.
    new SocketListener(this, socket).start();

    // performKernel is synchronized on the kernel, so an ADD_MASTER reply handled by the listener
    // waits until election and registration are done.
    synchronized(this) {
      if(!becomeMaster()) {
        hm.fireKernelLog(Hub.LOG_INFO, "noyau udp esclave (port " + port + ")");
        sendMaster(cmd(ProtocoleLocal.ADD_SLAVE));
      }
    }
    // stop() sends DOWN or REMOVE_SLAVE, so other processes react at once instead of after the 3 s
    // watchdog.
    Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
    // StackTask skips a run while the previous one is still in progress, so ticks never overlap.
    ticker = ThreadStack.perform(this::tick, TICK, TICK);
  }

  // ======== hubs et spots du processus

  public synchronized Hub joinLocalHub(String id_hub, String name, String key) {
    HubLocal hub = new HubLocal(hm, this, id_hub, name, key);
    localmap.searchTargetForHub(this, id_hub, false);
    // The hub becomes ready only in plugged(), once its ctarget is acquired.
    join(new JoinParam(hub));
    return hub;
  }

  public void registerManagedLocalSpot(int ct, ManagedLocalSpot spot) {
    managed.put(ct, spot);
  }

  public synchronized void addSpotProxy(HubLocal hub, Linker l, int jid) {
    // A pending join or an existing proxy for the same linker and jid makes the call do nothing,
    // so repeated calls create no duplicate proxy.
    for(JoinParam jp : joins) if(jp.linker == l && jp.jid == jid) return;
    if(getSpotProxy(l, jid) == null)
      join(new JoinParam(hub, l, jid));
  }

  // jid 0 : tous les proxies du linker
  public synchronized void removeSpotProxy(HubLocal hub, Linker l, int jid) {
    // Pending joins are cancelled first, so a later ACCEPT_PLUG finds no matching JoinParam and is
    // ignored.
    joins.removeIf(jp -> jp.linker == l && (jid == 0 || jp.jid == jid));
    // Iterates over a copy because matching proxies are removed inside the loop.
    for(ManagedSpotProxy proxy : new Vector<ManagedSpotProxy>(proxies)) {
      if(proxy.isLinkedTo(l) && (jid == 0 || proxy.getJid() == jid)) {
        int ct = proxy.getIdLocal();
        proxies.remove(proxy);
        managed.remove(ct);
        hub.exit(proxy, randInstance);
        // A slave asks the master instead; the leading 0 fills the version field, which the master
        // reads and discards.
        if(master) localmap.removeTarget(this, hub.getHubId(), ct, 0, true);
        else sendMaster(cmd(ProtocoleLocal.REMOVE_LOCAL).sh(0).s(hub.getHubId()).sh(ct));
      }
    }
  }

  public ManagedSpotProxy getSpotProxy(Linker l, int jid) {
    // Locks the Vector's own monitor, which its add and remove also take, so the scan does not
    // race with them.
    synchronized(proxies) {
      for(ManagedSpotProxy proxy : proxies)
        if(proxy.isLinkedTo(l) && proxy.getJid() == jid) return proxy;
    }
    return null;
  }

  // tous les ctargets sont uniques sur l'hôte
  public Spot getSpot(String ip, int ct) {
    // Owned spots are looked up before peers; the ip argument is not used.
    ManagedSpot ms = managed.get(ct);
    if(ms != null) return (Spot) ms;
    return spots.get(ct);
  }

  public Spot getSpotByIdTarget(String idTarget) {
    int i = idTarget != null ? idTarget.lastIndexOf('#') : -1;
    if(i < 0) return null;
    try {
      return getSpot(idTarget.substring(0, i), Integer.parseInt(idTarget.substring(i + 1)));
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public Spot getSpotByIdLocal(int ct) {
    return getSpot(null, ct);
  }

  // demande d'un ctarget : attribué directement par le maître, demandé au maître par un esclave
  void join(JoinParam jp) {
    // The master plugs at once, then adds the target with notify so slaves learn it; with last_ct
    // 7 and 8 free, the spot gets 8.
    if(master) {
      jp.ctarget = freeCTarget(last_ct + 1);
      last_ct = jp.ctarget;
      plugged(jp);
      localmap.addTarget(this, jp.hub.getHubId(), jp.ctarget, port, randInstance, 0, true);
    } else {
      // The JoinParam stays in joins until ACCEPT_PLUG. If not yet connected, the query goes out
      // from receiveLocalMap or from tick every third tick.
      joins.add(jp);
      if(connected) sendQueryPlug(jp);
    }
  }

  // le ctarget proposé est choisi sur la carte reçue du maître
  void sendQueryPlug(JoinParam jp) {
    // -1 means no number proposed yet; a denied number is replaced by the DENY_PLUG handler before
    // it calls this method.
    if(jp.ctarget == -1) jp.ctarget = freeCTarget(last_ct + 1);
    jp.send_count++;
    sendMaster(cmd(ProtocoleLocal.QUERY_PLUG).s(jp.hub.getHubId()).sh(jp.ctarget));
  }

  // le ctarget est acquis : branche le spot local ou le proxy
  void plugged(JoinParam jp) {
    // A null linker means the hub's own local spot; otherwise the spot is a portal proxy
    // registered under its ctarget.
    if(jp.linker == null) {
      jp.hub.localSpotLinked(jp.ctarget, port);
      jp.hub.setReady();
    } else {
      ManagedSpotProxy proxy = new ManagedSpotProxy(jp.hub, jp.ctarget, port, jp.linker, jp.jid);
      managed.put(jp.ctarget, proxy);
      proxies.add(proxy);
      jp.hub.enter(proxy, randInstance);
      // The observer forwards the proxy's SMD and id-context changes to the other spots of its
      // hub.
      proxy.addSpotObserver(proxy_observer);
    }
  }

  // SMD et id-contextes d'un proxy (fixés par le portail) : diffusés aux autres processus comme ceux du spot local
  SpotObserver proxy_observer = new SpotObserver() {
    public void up(Spot spot) { }
    public void down(Spot spot) { }

    public void updateSMD(Spot spot, boolean first_definition) {
      ManagedSpotProxy proxy = (ManagedSpotProxy) spot;
      DataReader raw = proxy.getLocalHub().getRawSMD(proxy);
      // Packet layout is the SMD byte, the proxy's SMD version, then the raw SMD; the raw reader
      // is disposed once written.
      DataWriter dw = DataBytes.writer().b(ProtocoleSpot.SMD).b(proxy.smdVersion());
      dw.writeData(raw);
      raw.dispose();
      proxy.getLocalHub().ibroadcast(proxy, -1, dw.flushReader(), Hub.NO_SERVE_LOCAL);
    }

    public void idContext(Spot spot, String ch_context, String id_context) {
      ManagedSpotProxy proxy = (ManagedSpotProxy) spot;
      proxy.getLocalHub().ibroadcast(proxy, -1, DataBytes.writer().b(ProtocoleSpot.SET_ID_CONTEXT).s(ch_context).s(id_context).flushReader(), Hub.NO_SERVE_LOCAL);
    }
  };

  /**
   * Scans upward and wraps to 1 after 65000 or below 1, so freeCTarget(65001) tries 1 first; it
   * returns only when a free number is found.
   */
  int freeCTarget(int ct) {
    for(;; ct++) {
      if(ct < 1 || ct > 65000) ct = 1;
      if(isFree(ct)) return ct;
    }
  }

  boolean isFree(int ct) {
    // A number is taken if it is in the map, owned by this process, or proposed by a pending join.
    if(localmap.targetExist(ct, 0, 0) || managed.containsKey(ct)) return false;
    for(JoinParam jp : joins) if(jp.ctarget == ct) return false;
    return true;
  }

  // chaque spot géré par ce processus doit figurer dans la carte, sinon il est redéclaré
  void checkOwnTargets() {
    for(ManagedSpot ms : managed.values()) {
      int ct = ms.getIdLocal();
      String id_hub = ms.getLocalHub().getHubId();
      // The master re-adds directly; a slave re-queries, and the master answers a repeated query
      // for the same ctarget, port and instance with ACCEPT_PLUG.
      if(!localmap.targetExist(ct, port, randInstance)) {
        if(master) localmap.addTarget(this, id_hub, ct, port, randInstance, 0, true);
        else sendMaster(cmd(ProtocoleLocal.QUERY_PLUG).s(id_hub).sh(ct));
      }
    }
  }

  // ======== TargetFinder : entrée et sortie des cibles de la carte

  @Override
  public void targetInMap(SpotMap map, Target t, boolean notify) {
    // Keeps allocation beyond every ctarget already on the host.
    if(t.ctarget > last_ct) last_ct = t.ctarget;
    // The master relays with the map version so slaves can detect a missed update.
    if(notify && master)
      toSlaves(cmd(ProtocoleLocal.ADD_LOCAL).sh(map.version).s(t.id_hub).sh(t.ctarget).sh(t.port).sh(t.rinstance));
    // Own spots are reached through managed, never as SpotUdp peers.
    if(t.port == port && t.rinstance == randInstance) return; // spot de ce processus

    HubLocal hub = hm.getLocalHub(t.id_hub);
    if(hub == null) return;
    SpotUdp old = spots.get(t.ctarget);
    // The same port and instance is a repeated notice and is ignored; otherwise a process reused
    // the ctarget, and the old peer is dropped and replaced.
    if(old != null) {
      if(old.getPort() == t.port && old.rinstance == t.rinstance) return;
      dropSpot(old);
    }
    SpotUdp spot = new SpotUdp(hub, t.ctarget, map.ip, map.getIadr(), t.port, t.rinstance);
    hub.enter(spot, t.rinstance);
    spots.put(t.ctarget, spot);
  }

  public void targetOutMap(SpotMap map, Target t, boolean notify) {
    if(notify && master)
      toSlaves(cmd(ProtocoleLocal.REMOVE_LOCAL).sh(map.version).s(t.id_hub).sh(t.ctarget));
    if(t.port == port && t.rinstance == randInstance) {
      // le maître a retiré un spot encore vivant de ce processus : il est redéclaré ; les autres le reverront
      // arriver avec de nouveaux acquittements, ce processus reprend donc aussi les leurs à zéro
      if(!master && managed.containsKey(t.ctarget)) {
        sendMaster(cmd(ProtocoleLocal.QUERY_PLUG).s(t.id_hub).sh(t.ctarget));
        for(SpotUdp spot : spots.values()) if(spot.localhub.getHubId().equals(t.id_hub)) dropSpot(spot);
        map.searchTargetForHub(this, t.id_hub, false);
      }
      return;
    }
    SpotUdp spot = spots.get(t.ctarget);
    // Dropped only if port and instance match, so removing a stale entry cannot drop a newer peer
    // with the same ctarget.
    if(spot != null && spot.getPort() == t.port && spot.rinstance == t.rinstance) dropSpot(spot);
  }

  /**
   * Pending packets to the peer are discarded and their acks notified, so senders waiting on them
   * are released; notifications run after the lock is released.
   */
  void dropSpot(SpotUdp spot) {
    spots.remove(spot.getIdLocal());
    Vector<WaitAckPacket> dropped = new Vector<WaitAckPacket>();
    synchronized(waitacks) {
      for(int i = 0; i < waitacks.size(); i++) {
        WaitAckPacket w = waitacks.get(i);
        if(w.target == spot) {
          // i-- compensates for the shift after removal.
          waitacks.removeElementAt(i--);
          w.content.dispose();
          dropped.add(w);
        }
      }
    }
    for(WaitAckPacket w : dropped) spot.econtext.notifyAck(w.ack);
    spot.localhub.exit(spot, spot.rinstance);
  }

  // ======== envois des spots et acquittements

  public void spotSend(SpotUdp target, DataWriter dw, int ack) {
    DatagramPacket packet = dw.toDatagramPacket(target.address, target.getPort());
    // With an ack the writer and packet are kept for resends and disposed on ack or drop; without
    // one the writer is disposed right after sending.
    if(ack != 0) waitacks.add(new WaitAckPacket(target, dw, packet, ack));
    try {
      socket.send(packet);
    } catch (Exception e) {
      target.getHub().logWarning("noyau udp : envoi vers " + target.getIdTarget() + " impossible (" + e.getMessage() + ")");
    }
    if(ack == 0) dw.dispose();
  }

  public void performAck(SpotUdp spot, int ack) {
    synchronized(waitacks) {
      for(int i = 0; i < waitacks.size(); i++) {
        WaitAckPacket w = waitacks.get(i);
        // Only the first packet with this ack number and the peer's econtext is removed; notifyAck
        // runs even if none was found.
        if(w.ack == ack && ((SpotUdp) w.target).econtext == spot.econtext) {
          waitacks.removeElementAt(i);
          w.content.dispose();
          break;
        }
      }
    }
    spot.econtext.notifyAck(ack);
  }

  // renvoie les paquets non acquittés, abandonnés après MAX_RESEND renvois
  void resend() {
    // count grows once per tick, so a packet is resent MAX_RESEND times before it is abandoned and
    // its ack notified as for a dropped peer.
    Vector<WaitAckPacket> dropped = new Vector<WaitAckPacket>();
    synchronized(waitacks) {
      for(int i = 0; i < waitacks.size(); i++) {
        WaitAckPacket w = waitacks.get(i);
        if(++w.count > ProtocoleLocal.MAX_RESEND) {
          waitacks.removeElementAt(i--);
          w.content.dispose();
          dropped.add(w);
        } else try {
          socket.send(w.packet);
        } catch (Exception e) { }
      }
    }
    for(WaitAckPacket w : dropped) {
      ((SpotUdp) w.target).econtext.notifyAck(w.ack);
      w.target.getHub().logWarning("noyau udp : message " + w.ack + " vers " + w.target.getIdTarget() + " abandonné (pas d'acquittement)");
    }
  }

  // ======== réception (SocketListener)

  public void performPacket(DatagramSocket s, DatagramPacket p, byte[] buff) {
    // Packets under 4 bytes are ignored; the reader covers only the received length of buff.
    if(p.getLength() < 4) return;
    DataReader dr = DataBytes.reader(buff, 0, p.getLength());
    try {
      int proto = dr.readByte();
      // Packets arriving on master_socket are slave-to-master commands; the others come from the
      // master or from spots.
      if(proto == ProtocoleGlobal.PROTO_KERNEL)
        performKernel(s == master_socket, p.getPort(), dr);
      else if(proto == ProtocoleGlobal.PROTO_SPOT || proto == ProtocoleGlobal.PROTO_APP)
        performSpot(p, proto, dr);
    } catch (Exception e) {
      // A parse error prints and drops the packet; dr is disposed in both cases.
      e.printStackTrace();
    }
    dr.dispose();
  }

  // 55|58,ch sh(src) sh(dst) sh(ack) sh(lunack) contenu
  void performSpot(DatagramPacket p, int proto, DataReader dr) {
    // PROTO_APP carries an extra channel byte; PROTO_SPOT gets channel -1.
    int channel = proto == ProtocoleGlobal.PROTO_APP ? dr.readByte() : -1;
    int src = dr.readShort(), dst = dr.readShort(), ack = dr.readShort(), lunack = dr.readShort();

    ManagedSpot receiver = managed.get(dst);
    SpotUdp sender = spots.get(src);
    // cible ou expéditeur encore inconnus : sans acquittement, le paquet sera renvoyé
    if(receiver == null || sender == null || sender.getPort() != p.getPort() || sender.localhub != receiver.getLocalHub())
      return;
    if(ack != 0) {
      // The ACK reply swaps src and dst and sets its own ack and lunack to 0 so it is not
      // acknowledged in turn, then carries the ack number and the sender's instance.
      DataWriter aw = DataBytes.writer().b(ProtocoleGlobal.PROTO_SPOT).sh(dst).sh(src).sh(0).sh(0)
          .b(ProtocoleSpot.ACK).sh(ack).sh(sender.rinstance);
      sendTo(socket, aw, sender.getPort());
    }
    // The remaining payload goes on as its own reader because performPacket disposes dr on return.
    sender.messageFrom(receiver, ack, lunack, channel, dr.cloneRest());
  }

  // 86 cmd sh(ri) ... : vers le maître sur MASTER_PORT, ou du maître vers un esclave
  synchronized void performKernel(boolean to_master, int from, DataReader dr) {
    // Header order matches cmd(): command byte, then the sender's randInstance.
    int cmd = dr.readByte();
    int ri  = dr.readShort();

    if(to_master) {
      // Ignored unless this kernel is master, and ignored when it comes from the kernel's own spot
      // socket.
      if(!master || from == port) return;
      // Every command refreshes that slave's watchdog, and an unknown sender is registered here,
      // before REMOVE_SLAVE too.
      SlaveDescriptor sd = slaveOf(from, ri);
      switch(cmd) {
        case ProtocoleLocal.ADD_SLAVE:
          sendTo(master_socket, cmd(ProtocoleLocal.ADD_MASTER), from);
          sendLocalMap(from);
          break;
        case ProtocoleLocal.GET_LOCALMAP:
          sendLocalMap(from);
          break;
        case ProtocoleLocal.REMOVE_SLAVE:
          slaves.remove(from);
          lostSlave(sd);
          break;
        case ProtocoleLocal.QUERY_PLUG: {
          String id_hub = dr.readString();
          int ct = dr.readShort();
          int rep = ProtocoleLocal.ACCEPT_PLUG;
          // A repeated query is accepted again, so a lost ACCEPT_PLUG is recovered by the slave's
          // periodic resend.
          if(localmap.targetExist(ct, from, ri)) ; // demande répétée
          else if(isFree(ct)) localmap.addTarget(this, id_hub, ct, from, ri, 0, true);
          else rep = ProtocoleLocal.DENY_PLUG;
          sendTo(master_socket, cmd(rep).s(id_hub).sh(ct), from);
          break;
        }
        case ProtocoleLocal.REMOVE_LOCAL: {
          dr.readShort();
          String id_hub = dr.readString();
          int ct = dr.readShort();
          // Removed only when the target belongs to the requesting port and instance.
          if(localmap.targetExist(ct, from, ri)) localmap.removeTarget(this, id_hub, ct, 0, true);
          break;
        }
      }
      return;
    }

    // A slave accepts kernel commands only from MASTER_PORT.
    if(master || from != ProtocoleLocal.MASTER_PORT) return;
    if(cmd == ProtocoleLocal.ADD_MASTER) {
      master_ri    = ri;
      connected    = true;
      localmap.wd  = 0;
      hm.fireKernelLog(Hub.LOG_INFO, "noyau udp esclave enregistré auprès du maître");
      return;
    }
    if(!connected) return;
    // Each packet is checked against the instance from ADD_MASTER.
    if(ri != master_ri) { // un autre maître a pris la place
      masterLost();
      return;
    }
    localmap.wd = 0;
    switch(cmd) {
      case ProtocoleLocal.DOWN:
        masterLost();
        break;
      case ProtocoleLocal.MASTER_PULSE:
        // The pulse carries the master's map version; a mismatch makes the slave ask for the whole
        // map.
        if(dr.readShort() != localmap.version) sendMaster(cmd(ProtocoleLocal.GET_LOCALMAP));
        break;
      case ProtocoleLocal.ADD_LOCAL:
      case ProtocoleLocal.REMOVE_LOCAL: {
        int version = dr.readShort();
        String id_hub = dr.readString();
        int ct = dr.readShort();
        // Updates must arrive in sequence: the next version is applied, the current version is a
        // duplicate and ignored, anything else triggers a full map request. Port and instance
        // follow only for ADD_LOCAL.
        if(version != HubManager.nextVersion(localmap.version)) {
          // une mise à jour a été perdue : toute la carte est redemandée
          if(version != localmap.version) sendMaster(cmd(ProtocoleLocal.GET_LOCALMAP));
        } else if(cmd == ProtocoleLocal.ADD_LOCAL)
          localmap.addTarget(this, id_hub, ct, dr.readShort(), dr.readShort(), version, false);
        else
          localmap.removeTarget(this, id_hub, ct, version, false);
        break;
      }
      case ProtocoleLocal.ACCEPT_PLUG:
      case ProtocoleLocal.DENY_PLUG: {
        String id_hub = dr.readString();
        int ct = dr.readShort();
        for(JoinParam jp : joins) {
          if(jp.ctarget == ct && jp.hub.getHubId().equals(id_hub)) {
            if(cmd == ProtocoleLocal.ACCEPT_PLUG) {
              // Removing from joins while iterating is safe here only because the loop breaks
              // right after.
              joins.remove(jp);
              last_ct = ct;
              plugged(jp);
            } else {
              // The next candidate is above both the denied number and last_ct: 5 denied with
              // last_ct 9 restarts the scan at 10.
              jp.ctarget = freeCTarget(Math.max(ct, last_ct) + 1);
              sendQueryPlug(jp);
            }
            break;
          }
        }
        break;
      }
      case ProtocoleLocal.LOCALMAP:
        receiveLocalMap(ri, dr);
        break;
    }
  }

  // ======== maître

  synchronized boolean becomeMaster() {
    DatagramSocket ms = null;
    try {
      // The socket is created unbound so reuse is disabled before bind; a failed bind means
      // another process holds MASTER_PORT.
      ms = new DatagramSocket(null);
      ms.setReuseAddress(false);
      ms.bind(new InetSocketAddress(loopback, ProtocoleLocal.MASTER_PORT));
    } catch (Exception e) {
      if(ms != null) ms.close();
      return false;
    }
    master_socket = ms;
    master        = true;
    connected     = true;
    slaves.clear();
    localmap.setRInstance(randInstance, localmap.version);
    new SocketListener(this, master_socket).start();
    hm.fireKernelLog(Hub.LOG_INFO, "noyau udp maître sur le port " + ProtocoleLocal.MASTER_PORT + " (spots sur le port " + port + ")");

    // les processus de la carte reprise ont WD_LIMIT pour se déclarer
    synchronized(localmap) {
      // Each other port of the inherited map gets a descriptor with a fresh watchdog; a process
      // that sends nothing within WD_LIMIT ticks loses its targets in tick().
      for(Vector<Target> targets : localmap.hubs.values())
        for(Target t : targets)
          if(t.port != port && !slaves.containsKey(t.port)) slaves.put(t.port, new SlaveDescriptor(t.rinstance, t.port));
    }
    checkOwnTargets();
    // Each join is removed before re-joining so its own old proposal does not count as taken in
    // isFree; as master, join assigns a number at once.
    for(JoinParam jp : new Vector<JoinParam>(joins)) {
      joins.remove(jp);
      join(jp);
    }
    return true;
  }

  SlaveDescriptor slaveOf(int p, int ri) {
    SlaveDescriptor sd = slaves.get(p);
    // Same port with another instance means a new process took the port; the old one's targets are
    // removed.
    if(sd != null && sd.randInstance != ri) { // port repris par un autre processus
      slaves.remove(p);
      lostSlave(sd);
      sd = null;
    }
    if(sd == null) {
      sd = new SlaveDescriptor(ri, p);
      slaves.put(p, sd);
      hm.fireKernelLog(Hub.LOG_INFO, "noyau udp : esclave ajouté (port " + p + ")");
    }
    sd.wd = 0;
    return sd;
  }

  void lostSlave(SlaveDescriptor sd) {
    hm.fireKernelLog(Hub.LOG_INFO, "noyau udp : esclave retiré (port " + sd.port + ")");
    localmap.removeTargetOnPort(this, sd.port, sd.randInstance, 0, true);
  }

  // carte de l'hôte en pages : 86 43 sh(ri) sh(version) b(page) b(nbpage) puis id_hub, nombre, (ctarget, port, rinstance)
  void sendLocalMap(int to) {
    Vector<DataWriter> stack = new Vector<DataWriter>();
    synchronized(localmap) {
      // Byte offsets: 0 protocol, 1 command, 2-3 instance, 4-5 version, 6 page number, 7 page
      // count.
      DataWriter cdw = cmd(ProtocoleLocal.LOCALMAP).sh(localmap.version).b(1).b(0);
      stack.add(cdw);
      localmap.buildSpotMap(ProtocoleLocal.LOCALMAP, randInstance, localmap.version, stack, 1, cdw);
    }
    for(DataWriter dw : stack) {
      // The count is patched once every page exists: with 3 pages, byte 7 is 3 in each.
      dw.setByte(7, stack.size());
      sendTo(master_socket, dw, to);
    }
  }

  void toSlaves(DataWriter dw) {
    // One writer is serialized for every slave and disposed once at the end.
    for(SlaveDescriptor sd : slaves.values()) {
      try {
        master_socket.send(dw.toDatagramPacket(loopback, sd.port));
      } catch (Exception e) { }
    }
    dw.dispose();
  }

  // ======== esclave

  void masterLost() {
    connected = false;
    hm.fireKernelLog(Hub.LOG_INFO, "noyau udp : perte du maître");
    // The old master's targets are dropped without notify, then the slave tries to take
    // MASTER_PORT, else it registers with whichever process did.
    localmap.removeTargetOnPort(this, 0, master_ri, 0, false);
    if(!becomeMaster()) sendMaster(cmd(ProtocoleLocal.ADD_SLAVE));
  }

  void receiveLocalMap(int ri, DataReader dr) {
    int version = dr.readShort();
    if(!recomposer.add(ri, version, dr.cloneRest()) || !recomposer.lock()) return;

    Vector<Target> news = new Vector<Target>();
    DataReader page = recomposer.curPage();
    // A hub's entries can span pages: an exhausted page moves on to the next, even in the middle
    // of a hub's count of (ctarget, port, instance) triples.
    while(page != null) {
      if(!page.canRead()) {
        page = recomposer.next_page();
        continue;
      }
      String id_hub = page.readString();
      int nb = page.readInt();
      for(int i = 0; i < nb && page != null; i++) {
        while(page != null && !page.canRead()) page = recomposer.next_page();
        if(page != null) news.add(new Target(id_hub, page.readShort(), page.readShort(), page.readShort()));
      }
    }
    recomposer.purge(true);

    // retire ce qui n'est plus dans la carte du maître, ajoute ce qui manque
    synchronized(localmap) {
      Vector<Target> olds = new Vector<Target>();
      for(Vector<Target> targets : localmap.hubs.values()) olds.addAll(targets);
      // The map is brought in line with the master's: entries absent from news are removed, new
      // ones added.
      for(Target t : olds)
        if(!contains(news, t)) localmap.removeTarget(this, t.id_hub, t.ctarget, version, false);
      for(Target t : news)
        if(!contains(olds, t)) localmap.addTarget(this, t.id_hub, t.ctarget, t.port, t.rinstance, version, false);
      localmap.setRInstance(ri, version);
    }
    // Own spots missing from the master's map are declared again, and pending joins are
    // re-proposed.
    checkOwnTargets();
    for(JoinParam jp : joins) sendQueryPlug(jp);
  }

  /**
   * Targets match only when all four fields are equal.
   */
  static boolean contains(Vector<Target> targets, Target t) {
    for(Target cur : targets)
      if(cur.ctarget == t.ctarget && cur.port == t.port && cur.rinstance == t.rinstance && cur.id_hub.equals(t.id_hub))
        return true;
    return false;
  }

  // ======== horloge : renvois, pulsations et chiens de garde

  void tick() {
    try {
      // Resending runs before taking the kernel lock.
      resend();
      synchronized(this) {
        tick++;
        // With PULSE_TICKS 5 and TICK 100, a pulse goes out every 500 ms.
        boolean pulse = tick % PULSE_TICKS == 0;
        if(master) {
          Vector<SlaveDescriptor> dead = new Vector<SlaveDescriptor>();
          for(SlaveDescriptor sd : slaves.values()) {
            // wd counts ticks since the slave's last command; slaveOf resets it.
            if(++sd.wd > WD_LIMIT) dead.add(sd);
            else if(pulse) sendTo(master_socket, cmd(ProtocoleLocal.MASTER_PULSE).sh(localmap.version), sd.port);
          }
          // Removal waits until after the loop so slaves is not modified while being iterated.
          for(SlaveDescriptor sd : dead) {
            slaves.remove(sd.port);
            lostSlave(sd);
          }
        } else if(connected) {
          if(++localmap.wd > WD_LIMIT) masterLost();
          else {
            if(pulse) sendMaster(cmd(ProtocoleLocal.SLAVE_PULSE));
            // Unanswered plug queries are resent every third tick, 300 ms.
            if(tick % 3 == 0) for(JoinParam jp : joins) sendQueryPlug(jp);
          }
        } else if(pulse && !becomeMaster())
          sendMaster(cmd(ProtocoleLocal.ADD_SLAVE));

        // A map whose pages stay incomplete for WD_LIMIT ticks is discarded.
        if(recomposer.stack != null && !recomposer.stack.isEmpty() && ++recomposer.wd > WD_LIMIT)
          recomposer.purge(true);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // arrêt du processus : les autres le voient partir tout de suite
  synchronized void stop() {
    // A master sends DOWN so slaves call masterLost at once; a slave sends REMOVE_SLAVE.
    ticker.cancel();
    if(master) toSlaves(cmd(ProtocoleLocal.DOWN));
    else sendMaster(cmd(ProtocoleLocal.REMOVE_SLAVE));
    master = connected = false;
  }

  // ======== outils

  DataWriter cmd(int c) {
    return DataBytes.writer().b(ProtocoleGlobal.PROTO_KERNEL).b(c).sh(randInstance);
  }

  void sendMaster(DataWriter dw) {
    // Slaves send from their spot socket, so the master keys each slave by its spot port, the same
    // port its map targets carry.
    sendTo(socket, dw, ProtocoleLocal.MASTER_PORT);
  }

  /**
   * Send failures are ignored; the writer is disposed in every case.
   */
  void sendTo(DatagramSocket s, DataWriter dw, int to) {
    try {
      s.send(dw.toDatagramPacket(loopback, to));
    } catch (Exception e) { }
    dw.dispose();
  }
}
