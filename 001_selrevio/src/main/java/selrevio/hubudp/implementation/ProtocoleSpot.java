/*
 * Holds the byte codes for spot-protocol messages, which cover replies, acknowledgements,
 * broadcasts, id-context exchanges and tag lookups.
 */
package selrevio.hubudp.implementation;

public class ProtocoleSpot {
	public static final byte OK = 44;
	public static final byte TARGET_NOT_EXIST = 45;
	public static final byte ACK = 46;
	public static final byte PART = 47;
	public static final byte BROADCAST = 48;
	public static final byte GET = 49;
	public static final byte SMD = 50;
	public static final byte ID_CONTEXT_LIST = 51;
	public static final byte SET_ID_CONTEXT = 52;
	/**
	 * Starts the reply to a get query: a count, then that many key and value string pairs.
	 */
	public static final byte ALL_ID_CONTEXT = 53;
	public static final byte GET_TAG = 54;
	public static final byte TAG_VALUE = 55;
}
