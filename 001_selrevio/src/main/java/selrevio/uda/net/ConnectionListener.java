/*
 * Receives connection events: gained and lost connections report client type, ip and port, while
 * errors and warnings carry only a message.
 */
package selrevio.uda.net;

public interface ConnectionListener{
	
	public void newConnection(String typeOfClient,String ip,int port);
	public void lostConnection(String typeOfClient,String ip,int port);
	public void errorConnection(String messageError);
	public void warningConnection(String messageWarning);
}
