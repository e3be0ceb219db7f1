/*
 * Byte codes for the portal protocol. The two role markers, 80 and 90, lie outside the 1 to 40
 * range of the other codes. Those codes are handshake requests and replies, plus message types
 * grouped by direction under the comments below.
 */
package selrevio.hubudp.implementation.portal;

public class ProtocolePortal {
	public static final byte CLIENT_PORTAL=80;
	public static final byte SERVER_PORTAL=90;
	
	/**
	 * Handshake codes: LINK and JOIN are requests, answered by BAD_LINK_KEY, ALLREADY_LINKED or
	 * OK.
	 */
	public static final byte BAD_PROTOCOL=1;

	public static final byte LINK=2;
	public static final byte JOIN=3;
	
	
	public static final byte BAD_LINK_KEY=4;
	public static final byte ALLREADY_LINKED=5;
	
	public static final byte OK=6;
	
	
	/**
	 * between client & server
	 */
	public static final byte ADD_JOINER=10;
	/**
	 * Codes 12, 26 to 29 and 41 and up are unassigned, so each value here stays distinct.
	 */
	public static final byte REMOVE_JOINER=11;

	/**
	 * Server -> Client
	 */
	public static final byte NOTIFY_UP=13;
	public static final byte NOTIFY_DOWN=14;
	public static final byte NOTIFY_IDCONTEXT=15;
	public static final byte NOTIFY_UPDATE_SMD=16;
	public static final byte DELIVER_BROADCAST=17;
	public static final byte QUERY_TAG=18;
	public static final byte RECEIVE_APP_MESSAGE=19;
	/**
	 * Client -> Server
	 */
	public static final byte SEND_BROADCAST_BUFF=20;
	public static final byte SEND_BROADCAST=21;
	
	public static final byte SEND_UPDATE_SMD=22;
	public static final byte SEND_ID_CONTEXT=23;
	public static final byte SEND_MESS_BUFF=24;
	public static final byte SEND_MESS=25;
	
	
	
	/**
	 *  ProcessServer -> ProcessClient
	 */
	public static final byte PORTAL_NO_ACTIVATED=30;
	public static final byte PORTAL_ACTIVATED=31;
	public static final byte BAD_JOIN_KEY=32;
	public static final byte LOCALSPOT_LINKED=33;
	/**
	 * LocalSpot -> Joiner
	 */
	public static final byte BROADCAST_BUFF=34;
	public static final byte BROADCAST=35;
	public static final byte ALL_ID_CONTEXT=36;
	public static final byte SET_ID_CONTEXT=37;
	public static final byte UPDATE_SMD=38;
	public static final byte SEND_BUFF=39;
	public static final byte SEND=40;
	
	
	

	
	
}
