/*
 * Holds the name, id, kind, value kind and observability of one sensor or actuator, and finds a
 * descriptor in a list by its id field.
 */
package selrevio.uda.device;

import java.util.Vector;

public class SADescriptor {
	public String name ;
	public int id ; 
	public int type_sa ;
	public int type_value ; 
	public boolean observable; 
	
	public SADescriptor( int vid,String vname, int vtype_sensor, int vtype_value,boolean vobservable){
		name = vname ;
		id = vid ; 
		type_sa = vtype_sensor ;
		type_value = vtype_value ; 
		observable = vobservable ;
	}
	
	public static SADescriptor getFromId(Vector<SADescriptor> liste, int vid){
		SADescriptor cur ;
		
		if(liste != null){
			// Linear scan that returns the first entry whose id matches; a null list or no match
			// gives null.
			for(int i= 0 ; i<liste.size() ; i++){
				cur = liste.get(i);
				if( cur.id == vid ) return cur ; 
			}
			return null ;
		}else return null ;
	}
}
