/*
 * Holds the state of one join on a HubLocal: target, join id, send counter and Linker. Both
 * constructors start ctarget at -1 and send_count at 0.
 */
package selrevio.hubudp.implementation.local;

import selrevio.hubudp.implementation.portal.Linker;

class JoinParam {
  HubLocal hub;

  int ctarget;
  int jid;
  int send_count;
  Linker linker;
  
  public JoinParam(HubLocal vhub) {
    hub        = vhub;
    ctarget    = -1;
    send_count = 0;
    jid        = 0;
  }

  /**
   * Unlike the one-argument constructor, which leaves linker null and jid 0, this one sets both
   * fields.
   */
  public JoinParam(HubLocal vhub, Linker l, int vjid) {
    hub        = vhub;
    ctarget    = -1;
    send_count = 0;
    linker     = l;
    jid        = vjid;
  }
}
