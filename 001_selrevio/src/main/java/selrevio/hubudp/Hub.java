package selrevio.hubudp;

import selrevio.util.databytes.DataReader;

/** HubUdp est une API pour poster, explorer localspot sur un réseau local à travers UDP
 * Elle regroupe les opérations nécessaire au fonctionnement des applications UBI
 * C'est un gestionnaire de hub interne,  il est chargé de maintenir la liste des spots
 * Gestionnaire UDP avec avec rejoint aussi par un autre système (portail)
 *
 *  Le hubudp est constitué de quatre couches :
 *   - une couche de service de base pour l'échange de broadcast (portable)
 *   - une couche de gestion des spots (portable)
 *   - une couche plateforme qui utilise java.net
 *   - une couche portable d'accès
 */
 

public abstract class Hub
{
    public static final byte NONE = 0;
    public static final byte ALL = (byte) 0xff; 
    public static final byte NEED_ACK = 1;
    public static final byte AUTO_DISPOSE = 2;
    public static final byte SERVE_LOCAL = 4;
    public static final byte NO_SERVE_LOCAL = 3;
    
    public static final byte UNKNOW = 0;
    public static final byte HUB_READY = 1;
    public static final byte PORTAL_ENABLED = 2;
    public static final byte PORTAL_DISABLED = 3;
    public static final byte MANAGER_ADDED = 4;
    public static final byte MANAGER_REMOVED = 5;
    public static final byte LOG_WARNING = 6;
    public static final byte LOG_ERROR = 8;
    public static final byte LOG_INFO = 9;
    public static final byte INITIALIZING = 10;
    public static final byte TRY_JOIN_PORTAL = 11;
    public static final byte HUB_BREAK = 12;
    public static final byte HUB_ERROR = 13;
    public static final byte BAD_KEY = 14;
    
    
    
    public static String eventName (byte code)
    {
	switch (code)
	{
	case UNKNOW : return "UNKNOW";
	case HUB_READY : return "HUB_READY";
	case PORTAL_ENABLED : return "PORTAL_ENABLED";
	case PORTAL_DISABLED : return "PORTAL_DISABLED";
	case MANAGER_ADDED : return "MANAGER_ADDED";
	case MANAGER_REMOVED : return "MANAGER_REMOVED";
	case LOG_WARNING : return "LOG_WARNING";
	case LOG_ERROR : return "LOG_ERROR";
	case LOG_INFO : return "LOG_INFO";
	case INITIALIZING : return "INITIALIZING";
	case TRY_JOIN_PORTAL : return "TRY_JOIN_PORTAL";
	case HUB_BREAK : return "HUB_BREAK";
	case HUB_ERROR : return "HUB_ERROR";
	case BAD_KEY : return "BAD_KEY";
	default : return "-undefined-";
	}
    }
    
    public static final String DEFAULT_HUB = "default";
    
    
    
    protected byte state;
    
    
    public Hub ()
    {
	state = UNKNOW;
    }
    
    
    public byte getState ()
    {  return state; }
    
    public abstract String getHubName ();
    public abstract boolean isPrivate ();
    public abstract void whenReady (HubReadyListener hrl);
    
    
    /** permet de diffuser un contenu sur un canal à tous les spots du hub */
    public boolean broadcast (int channel, DataReader content)
    {  return broadcast(channel, content, -1); }
    
    public abstract boolean broadcast (int channel, DataReader content, int target);
    
    /** permet de diffuser un contenu sur un canal à tous les spots du hub */
    public abstract boolean broadcastByte (int channel, byte value, int target);
    
    /** permet de diffuser un contenu sur un canal à tous les spots du hub */
    public boolean broadcastBuff (int channel, byte[] buff)
    {  return broadcastBuff(channel, buff, 0, buff.length, -1); }
    
    public abstract boolean broadcastBuff (int channel, byte[] buff, int offset, int size, int target);
    
    public abstract LocalSpot localSpot ();
    
    /** permet d'ajouter un écouteur (SpotObserver) sur le hub */
    public abstract void addSpotObserver (SpotObserver obs);
    
     /** retire un écouteur (SpotObserver) du hub */
    public abstract boolean removeSpotObserver (SpotObserver obs);
    
    /** applique un explorer sur tous les spots du hub */
    public abstract void explore (SpotExplorer explorer);
    
    public abstract Spot getSpotByIdTarget (String smd_id_target);
    
    public abstract Spot getSpotByIdLocal (int smd_id_local);
    
    public abstract Spot getSpotByIdGlobal (String smd_id_global);

    public abstract Spot getSpotByIdContext (String id_context, String smd_id_global);
    
     /** ajoute un récepteur sur un canal pour un contexte donné */
    public abstract boolean addReceiver (int channel, String context, MessageReceiver rec);
    
    public abstract boolean removeReceiver (int channel, String context, MessageReceiver rec);
    
    public abstract boolean linkPortal (String ip, int port, String key);  
}
