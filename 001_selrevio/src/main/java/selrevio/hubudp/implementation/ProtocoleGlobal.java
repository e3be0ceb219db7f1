/*
 * Holds the byte codes for the three protocol layers: kernel, spot and application.
 */
package selrevio.hubudp.implementation;

public class ProtocoleGlobal {
	public static final byte PROTO_KERNEL = 86;
	public static final byte PROTO_SPOT = 55;
	public static final byte PROTO_APP = 58;
}
