/*
 * Describes one remote spot by ip, port and context target, along with its smd reader, smd version
 * and a list of context id pairs.
 */
package selrevio.hubudp.implementation.portal;

import java.util.Vector;

import selrevio.util.databytes.DataReader;

class SpotDescriptor {
	String ip;
	int port;
	int ctarget;
	
	DataReader smd;

	int version_smd;
	
	String id_target;

	Vector<String[]> idContexts;
	public SpotDescriptor(String ip,int port,int ctarget) {
		this.ip=ip;
		this.port=port;
		this.ctarget=ctarget;
		id_target=this.ip+'#'+this.ctarget;
		idContexts=new Vector<>();
		smd=null;
		version_smd=0;
	}
	/**
	 * Overwrites the id of an existing ch_context or appends a new pair, locking the vector so the
	 * search and add happen together.
	 */
	public void setIdContext(String ch_context,String id_context) {
		synchronized(idContexts) {
			for(int i=0;i<idContexts.size();i++) {
				if(idContexts.get(i)[0].equals(ch_context)) {
					idContexts.get(i)[1]=id_context;
					return;
				}
			}
			String[] st= {ch_context,id_context};
			idContexts.add(st);
		}
	}
	
	
	public boolean isIt(String idTarget) {
		return id_target.equals(idTarget);
	}
}
