/*
 * Declares connecting to an ip and port, disconnecting, checking state and registering
 * ConnectionListener callbacks, each returning a boolean.
 */
package selrevio.uda.net;

public interface Connectable {

	public boolean connect(String ip,int port);
	public boolean disconnet();
	public boolean isConnected();

	
	public boolean addConnectionListener(ConnectionListener cl);
	public boolean removeConnectionListener(ConnectionListener cl);
	
}
