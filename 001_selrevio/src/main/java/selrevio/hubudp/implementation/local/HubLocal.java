/*
 * Routes messages for a hub that runs over a UDP kernel. It registers itself with the hub manager,
 * creates the managed local spot, and fans each broadcast out three ways: to the local spot when
 * SERVE_LOCAL is set, to every portal linker for channel messages, and to one spot of each
 * non-local context member, wrapped in a BROADCAST header. Incoming spot commands reach
 * performSpotMessage, which dispatches on the first byte and disposes the reader. Point-to-point
 * sends resolve the target through the kernel, then either deliver to the local spot directly or
 * call isend. The sendTo/sendChunckTo methods build the wire frame and pass it to the kernel. The
 * ready flag gates public broadcasts and SMD queries.
 */
package selrevio.hubudp.implementation.local;

import java.util.HashMap;
import java.util.Map;

import selrevio.hubudp.Spot;
import selrevio.hubudp.implementation.EContextMember;
import selrevio.hubudp.implementation.HubImpl;
import selrevio.hubudp.implementation.HubManager;
import selrevio.hubudp.implementation.LocalSpotImpl;
import selrevio.hubudp.implementation.ManagedSpotProxy;
import selrevio.hubudp.implementation.ProtocoleGlobal;
import selrevio.hubudp.implementation.ProtocoleSpot;
import selrevio.hubudp.implementation.SpotImpl;
import selrevio.hubudp.implementation.SpotReceiver;
import selrevio.hubudp.implementation.SpotSender;
import selrevio.hubudp.implementation.portal.HubLinker;
import selrevio.hubudp.implementation.portal.Linker;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.DataReader;
import selrevio.util.databytes.DataWriter;
import selrevio.util.thread.ThreadStack;

public class HubLocal extends HubImpl implements HubLinker{
  String    id_hub;
  String    name;
  String    pass;

  ManagedLocalSpot  managed_localspot;
  UdpKernel         uKernel;

  Map<String, Linker> linkers;

  /**
   * Registers with the manager under id_hub and starts in INITIALIZING with the hub name; the
   * public broadcast methods return false until ready is set.
   */
  public HubLocal(HubManager hmanager, UdpKernel uk, String idh, String vname, String vpass) {
    super(hmanager);

    id_hub  = idh;
    name    = vname;
    pass    = vpass;
    uKernel = uk;
    managed_localspot = null;
    hmanager.registerLocalHub(id_hub, this);

    linkers = new HashMap<String, Linker>();

    setState(INITIALIZING, vname);
  }

  @Override
  protected LocalSpotImpl instanciateLocalSpot(int ctarget, int port) {
    managed_localspot = new ManagedLocalSpot(this, ctarget, port);
    uKernel.registerManagedLocalSpot(ctarget, managed_localspot);
    return managed_localspot;
  }

  @Override
  protected EContextMember newEContextMember(SpotImpl spot) {
    return new EContextMemberUDP(this, spot);
  }

  @Override
  public void enter(SpotImpl spot, int rinstance) {
    super.enter(spot, rinstance);
    if(ready && !spot.isLocalEContext()) {
        spot.isend(localspot, -1, ProtocoleSpot.GET, true);
    }
  }

  @Override
  public String getHubName() {
    return name;
  }

  @Override
  public boolean isPrivate() {
      if(pass != null && pass.length() > 0)
          return true;
      return false;
  }

  public String getHubId() {
    return id_hub;
  }

  public String getLocalHub() {
    return id_hub;
  }

  public ManagedLocalSpot getManagedLocalSpot() {
    return managed_localspot;
  }

  /**
   * Returns 0 while no local spot has been instantiated.
   */
  public int getLocalSpotIdLocal() {
      return managed_localspot != null ? managed_localspot.getIdLocal() : 0;
  }

  @Override
  public synchronized void setReady() {
    if(!ready) {
      super.setReady();
      synchronized (econtextes) {
        for (EContextMember cl:econtextes.values()) {
          if(!cl.isLocalEContext()) {
            for(int i = 0; i < cl.spots.size(); i++) {
              SpotImpl cur = cl.spots.get(i);
              cur.isend(localspot, -1, ProtocoleSpot.GET, true);
            }
          }
        }
      }
    }
  }

  @Override
  protected void localBroadcastAppMessage(SpotSender spot_sender, int protocole, DataReader mess, boolean serve_sender) {
    if((serve_sender || !spot_sender.getSpot().isLocalSpot()))
      receiveLocalAppMessage(spot_sender, protocole, mess.clone());

    synchronized(linkers) {
        for(Linker lk:linkers.values()) {
            lk.broadcast(spot_sender.getSpot(), protocole, mess.clone(), serve_sender);
        }
    }

    mess.dispose();
  }

  @Override
  public void performSpotMessage(SpotSender sender, SpotReceiver receiver, DataReader mess) {
    // The first byte selects the command. The reader is disposed at the end for every branch,
    // including unknown commands.
    int cmd = mess.readByte();
    switch(cmd) {
      case ProtocoleSpot.SMD: // SMD update
        int smdv        = sender.smdVersion();
        int new_version = mess.readByte();
        // The SMD is replaced only when the version byte differs from the stored one; the rest of
        // the reader becomes the new SMD, and the local spot is told the sender's global id
        // exists.
        if(new_version != smdv) {
          sender.setSMD(new_version, mess.cloneRest());
          if(managed_localspot != null)
            managed_localspot.notifyExistGlobalId(sender.getSpot().getIdGlobal());
        }
        break;
      case ProtocoleSpot.PART: // message part
        // Only SpotUdp senders can recompose PART frames; others are logged and dropped.
        if(sender instanceof SpotUdp)
            ((SpotUdp)sender).recomposeMessage(receiver, mess);
        else
            logWarning("PART message receive from non SpotUdp instance in HubLocal.performSpotMessage(...)");
        break;
      case ProtocoleSpot.ACK: // acknowledgement
        int ack = mess.readShort();
        int ri = mess.readShort();
        // The ACK carries an ack number and a random instance; it is applied only when the
        // instance matches uKernel.randInstance, so acknowledgements carrying another instance
        // value are ignored.
        if(ri == uKernel.randInstance) {
          if(sender instanceof SpotUdp)
            uKernel.performAck((SpotUdp)sender, ack);
          else
            logWarning("ACK message receive from non SpotUdp instance in HubLocal.performSpotMessage(...)");
        }
        break;
      case ProtocoleSpot.GET: // SMD query
        receiver.queryGet(sender);
        break;
      case ProtocoleSpot.BROADCAST: // wrapped message: 55 = spot command, 58 = app message on a channel
        // PROTO_SPOT recurses on the remaining bytes as a new spot command. PROTO_APP reads a
        // channel byte and delivers the rest with serve_sender true. Any other byte is ignored.
        int conf = mess.readByte();
        if(conf == ProtocoleGlobal.PROTO_SPOT) {
          performSpotMessage(sender, receiver, mess);
        } else if(conf == ProtocoleGlobal.PROTO_APP) {
          int protocole = mess.readByte();
          localBroadcastAppMessage(sender, protocole, mess.cloneRest(), true);
        }
        break;
      case ProtocoleSpot.TAG_VALUE: // tag
        sender.receiveTag(mess);
        break;
      case ProtocoleSpot.GET_TAG: // tag query
        receiver.queryTag(sender, mess.readString());
        break;
      case ProtocoleSpot.SET_ID_CONTEXT: // context id
        String ch_ctx = mess.readString();
        String idc = mess.readString();
        sender.internalFixIdContext(ch_ctx, idc);
        checkIdContextConflict(sender.getSpot(), ch_ctx, idc);
        break;
      case ProtocoleSpot.ALL_ID_CONTEXT: // context id list
    	// An int count is followed by that many pairs of context strings, each applied and
    	// conflict-checked like SET_ID_CONTEXT.
    	int nb = mess.readInt();
    	for(int i = 0; i < nb; i++) {
    		ch_ctx = mess.readString();
		    idc = mess.readString();
		    sender.internalFixIdContext(ch_ctx, idc);
		    checkIdContextConflict(sender.getSpot(), ch_ctx, idc);
    	}
    	break;
      default:
        logWarning("Unknow command spot receive for master mode [" + cmd + "] (sender: " + sender.getIdLocal() + ")");
    }
    mess.dispose();
  }

  @Override
  protected void notifyLocalSpotSetIdContext(String ch_context, String idc) {
    // Sent only once ready, and not served to the local spot itself.
    if(ready)
      ibroadcast(localspot, -1, DataBytes.writer().b(ProtocoleSpot.SET_ID_CONTEXT).s(ch_context).s(idc).flushReader(), NO_SERVE_LOCAL);
  }

  /**
   * timer_update coalesces SMD changes, and smd_sender is created once and reused.
   */
  boolean timer_update = false;
  Runnable smd_sender  = null;

  @Override
  protected synchronized void notifyLocalSpotUpdateSMD() {
    if(!timer_update) {
      timer_update = true;

      if(smd_sender == null)
        smd_sender = new Runnable() {
          @Override
          public void run() {
            timer_update = false;
            ibroadcast(localspot, -1, localspot.getDefSMD(), NEED_ACK);
          }
        };

      ThreadStack.perform(smd_sender, 200L);
    }
  }

  @Override
  public boolean broadcastByte(int channel, byte content, int option) {
    // Negative channels are rejected here, so spot commands (channel -1) go out only through the
    // internal ibroadcast* methods.
    if(ready && channel >= 0) {
      ibroadcastByte(localspot, channel, content, option);
      return true;
    } else return false;
  }

  @Override
  public void ibroadcastByte(SpotSender sender, int channel, byte content, int option) {
    byte[] buff_broadcast = null;
    boolean need_ack = ((option & NEED_ACK) != 0);
    boolean serve_local = ((option & SERVE_LOCAL) != 0);
    // For channel -1 the frame is BROADCAST, PROTO_SPOT, content, which is 3 bytes; otherwise it
    // is BROADCAST, PROTO_APP, channel, content, which is 4 bytes, with the channel truncated to a
    // byte.
    int length = channel == -1 ? 3 : 4;

    // Processed here when SERVE_LOCAL is set or when a channel message must reach linkers. Channel
    // -1 runs through performSpotMessage as if the local spot had received it.
    if(serve_local || (channel >= 0 && !linkers.isEmpty())) {
      DataReader mess = DataBytes.writer().b(content).flushReader();
      if(channel < 0) performSpotMessage(sender, localspot, mess);
      else localBroadcastAppMessage(sender, channel, mess, serve_local);
    }

    synchronized (econtextes) {
      for(EContextMember cl:econtextes.values()) {
        if(!cl.isLocalEContext()) {
          // The frame is built lazily, once, and shared by all remote contexts; nothing is built
          // when there are no remote contexts.
          if(buff_broadcast == null) {
            buff_broadcast   = new byte[length];
            buff_broadcast[0] = ProtocoleSpot.BROADCAST;
            if(channel == -1) {
              buff_broadcast[1] = ProtocoleGlobal.PROTO_SPOT;
              buff_broadcast[2] = content;
            } else {
              buff_broadcast[1] = ProtocoleGlobal.PROTO_APP;
              buff_broadcast[2] = (byte)channel;
              buff_broadcast[3] = content;
            }
          }

          // Each remote context receives the frame through a single spot from cl.one().
          SpotImpl target = cl.one();
          target.isend(sender, -1, buff_broadcast, 0, length, need_ack);
        }
      }
    }
  }

  @Override
  public boolean broadcastBuff(int channel, byte[] buff, int offset, int size, int option) {
    if(ready && channel >= 0){
      ibroadcastBuff(localspot, channel, buff, offset, size, option);
      return true;
    } else return false;
  }

  @Override
  public void ibroadcastBuff(SpotSender sender, int channel, byte[] buff, int offset, int size, int option) {
    DataReader br_content = null;
    boolean need_ack = ((option & NEED_ACK) != 0);
    boolean serve_local = ((option & SERVE_LOCAL) != 0);

    // The reader wraps the caller's slice rather than copying it, and the outgoing frame copies
    // the slice once for all targets.
    if(serve_local || (channel >= 0 && !linkers.isEmpty())) {
      DataReader mess = DataBytes.reader(buff, offset, size);
      if(channel < 0) performSpotMessage(sender, localspot, mess);
      else localBroadcastAppMessage(sender, channel, mess, serve_local);
    }

    synchronized (econtextes) {
      for(EContextMember cl:econtextes.values()) {
        if(!cl.isLocalEContext()) {
          if(br_content == null) {
            DataWriter dw = DataBytes.writer().b(ProtocoleSpot.BROADCAST);
            if(channel == -1) dw.b(ProtocoleGlobal.PROTO_SPOT);
            else dw.b(ProtocoleGlobal.PROTO_APP).b(channel);
            dw.copyBytes(buff, offset, size);
            br_content = dw.flushReader();
          }
          SpotImpl target = cl.one();
          target.isend(sender, -1, br_content, need_ack, false);
        }
      }
      // The shared frame is disposed after every target's isend has been called.
      if(br_content != null) br_content.dispose();
    }
  }

  @Override
  public boolean broadcast(int channel, DataReader content, int option) {
    if(ready && channel >= 0){
      ibroadcast(localspot, channel, content, option);
      return true;
    } else return false;
  }

  @Override
  public void ibroadcast(SpotSender sender, int channel, DataReader content, int option) {
    DataReader br_content = null;
    boolean need_ack = ((option & NEED_ACK) != 0);
    boolean serve_local = ((option & SERVE_LOCAL) != 0);
    
    if(serve_local || (channel >= 0 && !linkers.isEmpty())) {
        if(channel < 0) performSpotMessage(sender, localspot, content.clone());
        else localBroadcastAppMessage(sender, channel, content.clone(), serve_local);
    }
    
    synchronized (econtextes) {
      for(EContextMember cl:econtextes.values()) {
        if(!cl.isLocalEContext()) {
          if(br_content == null) {
            DataWriter dw = DataBytes.writer().b(ProtocoleSpot.BROADCAST);
            if(channel == -1) dw.b(ProtocoleGlobal.PROTO_SPOT);
            else dw.b(ProtocoleGlobal.PROTO_APP).b(channel);
            dw.writeData(content);
            br_content = dw.flushReader();
          }
          SpotImpl target = cl.one();
          target.isend(sender, -1, br_content, need_ack, false);
        }
      }
      if(br_content != null) br_content.dispose();
    }
    
    if((option & AUTO_DISPOSE) != 0) content.dispose();
  }

  @Override
  public void internal_send(SpotSender sender, String ip_target, int ctarget, int channel, DataReader content, boolean need_ack) {
    Spot target = uKernel.getSpot(ip_target, ctarget);
    if(target != null) {
      if(target.isLocalSpot())
        localspot.ireceive(sender, channel, content, true);
      else
        ((SpotImpl)target).isend(sender, channel, content, need_ack, true);
    } else
        logWarning("internal_send to unknow target : " + ip_target + "#" + ctarget);
  }

  @Override
  public void internal_sendByte(SpotSender sender, String ip_target, int ctarget, int channel, byte content, boolean need_ack) {
    Spot target = uKernel.getSpot(ip_target, ctarget);
    if(target != null) {
      if(target.isLocalSpot())
        localspot.ireceive(sender, channel, DataBytes.writer().b(content).flushReader(), true);
      else
        ((SpotImpl)target).isend(sender, channel, content, need_ack);
    } else
        logWarning("internal_send to unknow target : " + ip_target + "#" + ctarget);
  }
  
  @Override
  public void internal_sendBuff(SpotSender sender, String ip_target, int ctarget, int channel, byte[] content, boolean need_ack) {
    Spot target = uKernel.getSpot(ip_target, ctarget);
    if(target != null) {
      if(target.isLocalSpot())
        localspot.ireceive(sender, channel, DataBytes.writer().b(content).flushReader(), true);
      else
        ((SpotImpl)target).isend(sender, channel, content, 0, content.length, need_ack);
    } else
        logWarning("internal_send to unknow target : " + ip_target + "#" + ctarget);
  }

 /**
  * The frame is the protocol byte (plus the channel byte for app messages), then the sender id,
  * target id, ack and lunack as shorts, then the payload. For example, channel 5 gives PROTO_APP,
  * 5, sender, target, ack, lunack, content.
  */
 public void sendTo(SpotSender sender, SpotUdp spot_target, int ack, int lunack, int channel, byte content) {
    DataWriter dw = DataBytes.writer();

    if(channel == -1) dw.b(ProtocoleGlobal.PROTO_SPOT);
    else dw.b(ProtocoleGlobal.PROTO_APP).b(channel);
    dw.sh(sender.getIdLocal()).sh(spot_target.getIdLocal()).sh(ack).sh(lunack).b(content);

    uKernel.spotSend(spot_target, dw, ack);
  }

  public void sendTo(SpotSender sender, SpotUdp spot_target, int ack, int lunack, int channel, DataReader content) {
    DataWriter dw = DataBytes.writer();

    if(channel == -1) dw.b(ProtocoleGlobal.PROTO_SPOT);
    else dw.b(ProtocoleGlobal.PROTO_APP).b(channel);
    dw.sh(sender.getIdLocal()).sh(spot_target.getIdLocal()).sh(ack).sh(lunack);
    dw.writeData(content);

    uKernel.spotSend(spot_target, dw, ack);
  }

  public void sendChunckTo(SpotSender sender, SpotUdp spot_target, int ack, int lunack, int num, int total, int channel, DataReader content, int size) {
    // A chunk frame is always PROTO_SPOT with the PART command, followed by num and total as ints,
    // then the inner protocol header and size bytes of content. The receiver handles it in
    // performSpotMessage's PART case.
    DataWriter dw = DataBytes.writer().b(ProtocoleGlobal.PROTO_SPOT).sh(sender.getIdLocal()).sh(spot_target.getIdLocal()).sh(ack).sh(lunack).b(ProtocoleSpot.PART).i(num).i(total);

    if(channel == -1) dw.b(ProtocoleGlobal.PROTO_SPOT);
    else dw.b(ProtocoleGlobal.PROTO_APP).b(channel);
    dw.writeData(content, size);

    uKernel.spotSend(spot_target, dw, ack);
  }

  public void sendTo(SpotSender sender, SpotUdp spot_target, int ack, int lunack, int channel, byte[] buff, int offset, int size) {
    DataWriter dw = DataBytes.writer();

    if(channel == -1) dw.b(ProtocoleGlobal.PROTO_SPOT);
    else dw.b(ProtocoleGlobal.PROTO_APP).b(channel);
    dw.sh(sender.getIdLocal()).sh(spot_target.getIdLocal()).sh(ack).sh(lunack);
    dw.copyBytes(buff, offset, size);

    uKernel.spotSend(spot_target, dw, ack);
  }

  public void sendChunckTo(SpotSender sender, SpotUdp spot_target, int ack, int lunack, int num, int total, int channel, byte[] buff, int offset, int size) {
    DataWriter dw = DataBytes.writer().b(ProtocoleGlobal.PROTO_SPOT).sh(sender.getIdLocal()).sh(spot_target.getIdLocal()).sh(ack).sh(lunack).b(ProtocoleSpot.PART).i(num).i(total);

    if(channel == -1) dw.b(ProtocoleGlobal.PROTO_SPOT);
    else dw.b(ProtocoleGlobal.PROTO_APP).b(channel);
    dw.copyBytes(buff, offset, size);

    uKernel.spotSend(spot_target, dw, ack);
  }

  @Override
  public Spot getSpotByIdTarget(String idTarget) {
    return uKernel.getSpotByIdTarget(idTarget);
  }

  @Override
  public Spot getSpotByIdLocal(int local_id) {
    return uKernel.getSpotByIdLocal(local_id);
  }

  @Override
  public boolean linkPortal(String ip_portal, int port_portal, String link_key) {
    // The key is ip:port, with $key appended only for a non-empty key, for example "host:4000$k".
    // A duplicate id creates no new Linker, and the method returns true either way.
    final String linker_id = ip_portal + ':' + port_portal + ((link_key != null && link_key.length() > 0) ? "$" + link_key:"");

    synchronized(linkers) {
        if(!linkers.containsKey(linker_id))
            linkers.put(linker_id, new Linker(this, ip_portal, port_portal, link_key, pass));
    }

    return true;
  }

  @Override
  public void connectionError(Linker l, String err_mess) {
    logError(err_mess);
  }

  @Override
  public void linked(Linker l) {
    logInfo("link to portal ["+l.portal_id+"] enabled");
  }

  @Override
  public void unlinked(Linker vl, String err_mess) {
    logInfo("link to portal ["+vl.portal_id+"] disabled");
    uKernel.removeSpotProxy(this, vl, 0);
  }

  @Override
  public void addSpotProxy(Linker vl, int vjid) {
    uKernel.addSpotProxy(this, vl, vjid);
  }

  @Override
  public void removeSpotProxy(Linker vl, int vjid) {
    uKernel.removeSpotProxy(this, vl, vjid);
  }

  @Override
  public ManagedSpotProxy getSpotProxy(Linker vl, int vjid) {
    return uKernel.getSpotProxy(vl, vjid);
  }

  @Override
  public DataReader getRawSMD(Spot spot) {
    DataReader smd = null;

    if(spot.isLocalSpot()) smd = managed_localspot.getRawSMD();
    else smd = ((SpotImpl)spot).getRawSMD();

    return smd != null ? smd.clone():null;
  }

  @Override
  public int getInternalVersionSMD(Spot spot) {
    if(spot.isLocalSpot()) return managed_localspot.smdVersion();
    return ((SpotImpl)spot).smdVersion();
  }
}
