/*
 * Shared constants for the local UDP protocol: buffer and header sizes, a resend count, and
 * one-byte message codes.
 */
package selrevio.hubudp.implementation.local;

public class ProtocoleLocal {
  public static final int MASTER_PORT            = 8266;
  /**
   * SocketListener sizes its receive buffer from this value. Bytes of a datagram past 500 are
   * dropped by DatagramSocket.receive.
   */
  public static final int MAX_UDP_BUFFER_SIZE    = 500;
  public static final int HEAD_SPOT_SIZE         = 20;
  /**
   * Gives 500 - 20 = 480 bytes of content per datagram after the header.
   */
  public static final int CONTENT_SPOT_SIZE      = MAX_UDP_BUFFER_SIZE - HEAD_SPOT_SIZE;
  public static final int MAX_RESEND             = 20;

  /**
   * Message codes run from 20 to 43 with no constant at 29. DOWN is 66. All values are distinct
   * and fit in a byte.
   */
  public static final byte ADD_DISTANT     = 20;
  public static final byte REMOVE_DISTANT  = 21;
  public static final byte CHANGE_MASTER   = 22;

  public static final byte ADD_MASTER      = 23;
  public static final byte REMOVE_MASTER   = 24;
  public static final byte MASTER_PULSE    = 25;
  public static final byte SLAVE_PULSE     = 26;
  public static final byte ADD_SLAVE       = 27;
  public static final byte REMOVE_SLAVE    = 28;
  public static final byte GET_SPOTLIST    = 30;
  public static final byte SPOTLIST        = 31;
  public static final byte GET_SLAVELIST   = 32;
  public static final byte SLAVELIST       = 33;
  public static final byte GET_GLOBALMAP   = 34;
  public static final byte GLOBALMAP       = 35;
  public static final byte QUERY_PLUG      = 36;
  public static final byte DENY_PLUG       = 37;
  public static final byte ACCEPT_PLUG     = 38;
  public static final byte READY_PLUG      = 39;
  public static final byte ADD_LOCAL       = 40;
  public static final byte REMOVE_LOCAL    = 41;
  public static final byte GET_LOCALMAP    = 42;
  public static final byte LOCALMAP        = 43;
  public static final byte DOWN            = 66;
}
