/*
 * Maps a context string to a six-character id, kept in an XML file as "idc" elements whose
 * "context" and "id" attributes hold each pair. getIdContext returns the stored id, or makes and
 * saves a new one through newIdContext. A new id is drawn at random until no local hub has a spot
 * using it in that context. Both methods are synchronized on this manager, and hub scans lock the
 * hub manager's localHubs map.
 */
package selrevio.hubudp.implementation;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import selrevio.util.base.Util;
import selrevio.util.base.XmlManager;

public class IdContextManager
{
    /**
     * A relative path, so it resolves against the process working directory.
     */
    File idcontext_file	= new File( "idcontext.xml" );
    
    HubManager hmanager;

    	public IdContextManager( HubManager hmanager ) {
    		this.hmanager = hmanager;
    	}

    	protected synchronized String getIdContext(String ch_context) {
    	    	if( idcontext_file.exists() ){
    			Element racine = XmlManager.readFile( idcontext_file );
    			if( racine != null ){
    				NodeList node_list = racine.getChildNodes();
    				for( int i = 0 ; i< node_list.getLength() ; i++ ){
    					Node cur_node = node_list.item(i);
    					if( cur_node.getNodeType() == Node.ELEMENT_NODE ){
    						Element cur = (Element) cur_node; 
    						String node_name = cur.getNodeName();
    						if( node_name.equals( "idc" ) ){
    							String cur_ch = XmlManager.getAtt( cur, "context", null );
    							if( cur_ch!=null && cur_ch.equals( ch_context ) )
    								return XmlManager.getAtt( cur, "id", null );
    						}
    					}
    				}
    			}
    		}
    		// Reached when the file is absent, readFile gives null, or no entry matches; the new
    		// id is saved, but hubs are not notified.
    		return newIdContext( ch_context, true, false );
    }

    	protected synchronized String newIdContext(String ch_context, boolean save, boolean notifie_change) {
    		String idc = null;
    		// Collisions are checked only against spots in local hubs.
    		do {	 
    			idc = Util.randString( 6 );
    		}while( existIdContext( ch_context, idc ) );
    		if( save ) saveIdContext( ch_context, idc ); 
    		if( notifie_change ) {
    			// The localHubs lock is held while hubs are notified, as in existIdContext.
    			synchronized ( hmanager.localHubs ) {
    				for( HubImpl hub : hmanager.localHubs.values() )
    					hub.idContextChanged( ch_context, idc ); 
    				return idc; 
    			}
    		}
    		return idc;
    	}

    	private void saveIdContext( String ch_context , String id_context ){ 
    		Element racine	= null;
    		Document xml_doc= null;
    		Element idc_node	= null;
    		// With no file or a null root, a fresh "idcontext" document is built.
    		if( idcontext_file.exists() ) racine = XmlManager.readFile( idcontext_file );
    		if( racine != null ){ 
    			xml_doc = racine.getOwnerDocument();
    			NodeList node_list = racine.getChildNodes();
    			search : {

    				for( int i = 0 ; i< node_list.getLength() ; i++ ){
    					Node cur_node = node_list.item(i);
    					if( cur_node.getNodeType() == Node.ELEMENT_NODE ){
    						Element cur = (Element) cur_node; 
    						String node_name = cur.getNodeName();
    						if( node_name.equals( "idc" ) ){
    							String cur_ch = XmlManager.getAtt( cur, "context", null );
    							if( cur_ch!=null && cur_ch.equals( ch_context ) ){ 
    								idc_node= cur;
    								// The first matching entry is reused, so its id is overwritten
    								// rather than duplicated.
    								break search; 
    							}
    						}
    					}
    				}  
    			} 
    		}else{ 
    			xml_doc= XmlManager.newXMLDocument( "idcontext" );
    			racine = xml_doc.getDocumentElement();
    		}
    		if ( idc_node==null ) { 
    			idc_node= xml_doc.createElement( "idc" );
    			idc_node.setAttribute( "context", ch_context );
    			racine.appendChild( idc_node );
    		}

    		idc_node.setAttribute( "id", id_context );
    		// The whole tree is written back on every save.
    		XmlManager.writeFile( racine, idcontext_file );
    	} 
    
    	private boolean existIdContext(String ch_context, String id) {
    		synchronized( hmanager.localHubs ){ 
    			for( HubImpl hub : hmanager.localHubs.values()  )
    				if( hub.getSpotByIdContext( ch_context, id ) != null ) return true;
    			return false;
    		}
    }
}
