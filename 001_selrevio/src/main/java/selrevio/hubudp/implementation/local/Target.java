/*
 * Stores a hub id string and three ints, all set by the constructor.
 */
package selrevio.hubudp.implementation.local;

public class Target {
	
	String id_hub;
	
	int ctarget;
	
	int port;
	
	int rinstance;
	
	public Target(String ih, int ct, int p, int r){
		this.id_hub = ih;
		this.ctarget = ct;
		this.port = p;
		this.rinstance = r;
	}

}
