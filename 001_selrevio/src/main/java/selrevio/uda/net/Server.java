/*
 * Declares starting and stopping a server on a port, querying its state, port and client count,
 * and registering ConnectionListener callbacks.
 */
package selrevio.uda.net;

public interface Server {
	public boolean start(int port);
	public boolean stop();
	public boolean isStarted();
	public int nbConnectedClient();
	public int getServerPort();
	
	public boolean addConnectionListener(ConnectionListener cl);
	public boolean removeConnectionListener(ConnectionListener cl);

}
