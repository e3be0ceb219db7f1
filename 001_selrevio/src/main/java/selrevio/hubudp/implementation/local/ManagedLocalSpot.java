/*
 * A LocalSpotImpl that keeps its HubLocal and hands it back through getLocalHub to meet
 * ManagedSpot.
 */
package selrevio.hubudp.implementation.local;

import selrevio.hubudp.implementation.LocalSpotImpl;
import selrevio.hubudp.implementation.ManagedSpot;

public class ManagedLocalSpot extends LocalSpotImpl implements ManagedSpot {
  HubLocal  localhub;

  public ManagedLocalSpot(HubLocal vhub, int vctarget, int port) {
    super(vhub, vctarget, port);
    // The hub given to the superclass is also kept here, so getLocalHub returns that same object.
    localhub  = vhub;
  }

  @Override
  public HubLocal getLocalHub() {
    return localhub;
  }
}
