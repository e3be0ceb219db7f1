/*
 * Constants shared by the implementation package: a retry limit and delay for applying actions,
 * and the one-byte codes that tag each kind of message about spaces, node and participant state,
 * posted messages and change notifications.
 */
package selrevio.ubiquity.implementation;

public class Protocole {
  /**
   * Both the retry limit and the codes below are bytes, so each value must stay within -128 to
   * 127.
   */
  public final static byte MAX_RETRY_APPLY_ACTION = 10;
  public final static int RETRY_APPLY_ACTION_DELAY = 300;

  /**
   * Each code must be distinct from every other one here; GET_FULL_NODE_STATE uses 60, outside the
   * 22 to 27 run where its FULL_NODE_STATE counterpart sits.
   */
  public final static byte GET_LIST_SPACES = 22; 
  public final static byte LIST_SPACES = 23; 
  public final static byte ADD_SPACE = 24;
  public final static byte GET_FULL_NODE_STATE = 60;
  public final static byte FULL_NODE_STATE = 25;
  public final static byte GET_PARTCIPANT_STATE = 26;
  public final static byte FULL_PARTCIPANT_STATE = 27;  
  
  public final static byte POST_MESSAGE = 32;
  public final static byte SENDING_REPORT = 33;  
  /**
   * Notification codes form one unbroken block from 40 to 51.
   */
  public final static byte NOTIFY_ADD_PARTICIPANT = 40;
  public final static byte NOTIFY_REMOVE_PARTICIPANT = 41;
  public final static byte NOTIFY_ADD_SKILL = 42;
  public final static byte NOTIFY_REMOVE_SKILL = 43;
  public final static byte NOTIFY_ALIAS_PRIORITY = 44;
  public final static byte NOTIFY_REMOVE_ALIAS = 45;
  public final static byte NOTIFY_STATE_CHANGE = 46;
  public final static byte NOTIFY_ADD_ACTIVITY = 47;
  public final static byte NOTIFY_REMOVE_ACTIVITY = 48;
  public final static byte NOTIFY_ACTIVITY_CHANGE_MODE = 49;
  public final static byte NOTIFY_ACTIVITY_CHANGE_STATUS = 50;
  public final static byte NOTIFY_ACTIVITY_CHANGE_PROGRESS = 51;
  
}
