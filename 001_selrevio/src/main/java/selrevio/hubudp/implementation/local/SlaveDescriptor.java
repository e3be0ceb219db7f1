/*
 * Records a slave's port and randInstance number, with wd starting at zero.
 */
package selrevio.hubudp.implementation.local;

class SlaveDescriptor {
  int port;
  int randInstance;
  int wd;

  public SlaveDescriptor(int r, int p) {
    randInstance = r;
    port         = p;
    wd           = 0;
  }
}
