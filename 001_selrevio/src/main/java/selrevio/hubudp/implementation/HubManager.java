/*
 * Keeps a registry of local hubs keyed by hub id and of distant-hub joiners keyed by portal id,
 * creates either on demand, and relays hub events to registered listeners. Local hubs come from a
 * UdpKernel built on the first local join, and distant hubs from one Joiner per portal address and
 * key. Listener calls are queued through ThreadStack rather than run inline, and a newly added
 * listener is told at once about every hub already ready.
 */
package selrevio.hubudp.implementation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import selrevio.hubudp.Hub;
import selrevio.hubudp.HubListener;
import selrevio.hubudp.LocalSpot;
import selrevio.hubudp.implementation.local.HubLocal;
import selrevio.hubudp.implementation.local.UdpKernel;
import selrevio.hubudp.implementation.portal.Joiner;
import selrevio.hubudp.implementation.portal.Portal;
import selrevio.util.base.Util;
import selrevio.util.thread.ThreadStack;

public class HubManager
{ 
    private Vector<HubListener> listeners	= new Vector<HubListener>();		
    /**
     * Set once by logHubEvent so the console listener is installed a single time.
     */
    boolean	hub_event_logged			= false;
    
    /**
     * Both hub maps are guarded by synchronizing on the map itself.
     */
    Map<String, HubLocal>			localHubs	= new HashMap<String, HubLocal>();
    Map<String, Joiner>				distantHubs	= new HashMap<String, Joiner>();
    
    IdContextManager idcManager	= new IdContextManager( this );
    
    UdpKernel udpKernel		= null;
    

    public String getIdContext( String ch_context ){ 
        return idcManager.getIdContext( ch_context );
    }
    
    	public void registerLocalHub( String id_hub, HubLocal hl ) {
    	    		synchronized( localHubs ) {
    	    			localHubs.put( id_hub, hl );
    	    		}
    	}
    
    	public boolean existLocalHub( String id_hub ){ 
    	    synchronized( localHubs ) { return localHubs.containsKey( id_hub ); }
    }
    	
    	public HubLocal getLocalHub( String id_hub ) {
    	    		synchronized( localHubs ) { return localHubs.get( id_hub ); }
    	}
    	
    	/**
    	 * Hands out the live map itself, so callers that iterate it should lock on it as the
    	 * methods here do.
    	 */
    	public Map<String, HubLocal> getAllLocalHubs(){
        return localHubs;
    }
    	
    	/**
    	 * An empty key counts as no key, and an empty name becomes "default". Names containing ':'
    	 * are rejected with null because ':' separates the name from the key hash in the id. For
    	 * example, name "room" with key "k" gives "room:" plus the ten-character hash of "k".
    	 */
    	public synchronized Hub joinLocalHub( String name, String key ){
    	    	
    		if( key == null || key.length() == 0 ) key = null; 

    		if( name == null || name.length() == 0 ) name = "default";
    		else {
    			if( name.indexOf(':') != -1 ) return null;
    		}
    		String id_hub = null;
    		if ( key==null ) id_hub = name; 
    		else id_hub = name +":"+ hashKey( key ); 
    		
    		HubLocal hub = localHubs.get( id_hub );
    		if ( hub==null ){ 

    			// The kernel is created only when the first unknown local hub is joined.
    			if (udpKernel==null) udpKernel = new UdpKernel ( this );

    			return udpKernel.joinLocalHub( id_hub, name, key ); 
    		}
    		return hub; 
    }

    	
    	/**
    	 * Duplicates are ignored. A new listener gets a queued HUB_READY for each ready local and
    	 * distant hub, so it does not miss hubs that became ready earlier. The casts require map
    	 * values to be HubImpl instances.
    	 */
    	public void addListener( HubListener obs ) {
    	    		synchronized ( listeners ) {
    	    			if ( !listeners.contains( obs )) {
    	    				listeners.add( obs );
    	    				synchronized ( localHubs ){ 
    	    					Iterator i = localHubs.values().iterator();
    	    					while ( i.hasNext() ){
    	    						final HubImpl ihub = (HubImpl)i.next();
    	    						if ( ihub.ready ) ThreadStack.perform( ()->obs.hubEvent( ihub, Hub.HUB_READY, ihub.getHubName()) );
    	    					}
    	    				}
    	    				synchronized ( distantHubs ){ 
    	    					Iterator i = distantHubs.values().iterator();
    	    					while ( i.hasNext() ){	
    	    						final HubImpl ihub = (HubImpl) i.next();
    	    						if ( ihub.ready ) ThreadStack.perform( ()->obs.hubEvent( ihub, Hub.HUB_READY, ihub.getHubName()) );
    	    					}
    	    				}
    	    			} 
    	    		}	
    	}

    	public boolean removeListener( HubListener obs ) {
    	    	synchronized ( listeners ) { return listeners.remove( obs ); }
    }
    

    	/**
    	 * In the console line, a null hub stands for kernel-level events and prints as "-all-".
    	 */
    	public synchronized void logHubEvent() { 
    	    		if( !hub_event_logged ) { 
    	    			hub_event_logged = true; 
    	    			addListener( (vhub,event,args)-> System.out.println( "#HubEvent# hub = " + (vhub!=null? vhub.getHubName() : "-all-") +" , event = "+ Hub.eventName(event) +" : "+ args ) );
    	    		} 
    	}
    

    	/**
    	 * A portal id is "ip:port", plus ":" and the key hash when a key is given. For example,
    	 * "host" and 5000 with no key gives "host:5000", so repeated joins with the same address
    	 * and key return the same Joiner.
    	 */
    	public synchronized Hub joinDistantHub( final String ip_portal, final int port_portal, String key ) { 
        		
    		if( key == null || key.length() == 0 ) key = null; 

    		String id_portal = ip_portal +':' +port_portal;

    		if ( key!=null ) id_portal += ":" + hashKey( key ); 

    		Joiner joiner = distantHubs.get( id_portal );
    		if ( joiner==null ){
    			joiner = new Joiner( this, ip_portal, port_portal, key ); 
    			synchronized ( distantHubs ){ distantHubs.put( id_portal, joiner ); }
    		}
    		return joiner; 
    }
    
        	public boolean newPortal( int port_portal, String link_key ) {  
            		// Ports of zero or below are refused without creating a portal.
            		if (port_portal<=0) return false;
            		Portal portal = new Portal( this, port_portal, link_key ); 
            		return portal.inRun();
        }

    		/**
    		 * Collects the local spots of ready hubs whose spot returns a non-null id for the
    		 * given context.
    		 */
    		public Vector<LocalSpot> haveIdContext( String ch_contex ){
    			Vector<LocalSpot> rep = new Vector<LocalSpot>(); 
    			if( localHubs != null ){
    				synchronized( localHubs ){ 
    					Iterator<HubLocal> i = localHubs.values().iterator();
    					while( i.hasNext() ){
    						HubImpl hl = i.next();  
    						if( hl.ready && hl.localSpot().getIdContext( ch_contex )!=null ) rep.add(hl.localSpot() );
    					}
    					return rep;
    				}
    			}
    			return rep;
    	}
    	
        public void fireHubEvent ( final Hub hub, final byte type, final String mess  ){
    		// The lock is held only while queuing calls, so a slow listener cannot block event
    		// firing.
    		synchronized ( listeners ){ 
    			for( final HubListener hl : listeners )
    				ThreadStack.perform( ()-> hl.hubEvent( hub, type, mess ) );
    		}
    }
    public void fireKernelLog ( final byte type, final String mess  ){
		synchronized ( listeners ){ 
			for( final HubListener hl : listeners )
				ThreadStack.perform( ()-> hl.hubEvent( null, type, mess ) );
		}
    }
        
        // wraps back to 1 once past 65500
        public static int nextVersion( int nv ){ 
        	// For example, 10 gives 11, and 65500 increments to 65501 and becomes 1.
        	if( ++nv > 65500 ) nv = 1; 	
        	return nv;
        }
    
    	
    public static String hashKey( String key ){ 
        		String hk = Util.cryptMD5( key );
        		// Only the first ten characters of the digest string are kept.
        		return hk.substring( 0, 10);
    	}
}
