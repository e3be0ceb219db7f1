package selrevio.hubudp;

import java.util.Vector;

import selrevio.hubudp.implementation.HubManager;
import selrevio.util.base.LaunchOption;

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
 

public class HubUdp
{
  public final static String VERSION = "0.1_b09";
  
  
   //== mode d'utilisation du hub =================================================
   private static HubManager hubManager;
   
   
   static { hubManager = new HubManager(); }
   
   /**
    * Every line starts with tab; the -portal line and the remote mention in -hub_pass appear only
    * when include_portal is true.
    */
   public static String hubOptions (String tab, boolean include_portal)
   {
	String rep = tab+"** Arguments de configuration du hub et du spot local : \n";
	rep += tab+" -hub_name HUB_NAME : nom du hub local à rejoindre \n";
	rep += tab+" -hub_pass HUB_PASS : mot de passe du hub à rejoindre (local"+(include_portal ? " ou distant" : "")+")\n";
	rep += tab+" -loghub : activation des logs des évènements hub \n";
	rep += tab+" -smd CODE VALUE : fixe la chaine VALUE sur le code smd CODE du spot local\n";
	rep += tab+" -spot_name SPOT_NAME : fixe le nom du spot local\n";
	rep += tab+" -host_name HOST_NAME : fixe le nom de l'hote\n";
	if (include_portal)
         rep += tab+" -portal IP PORT : IP:PORT du portail du hub à rejoindre [ignoré si -hub_name]\n";
        return rep;
   }
   
   public static Hub joinHub (String [] scmd)
   { return joinHub (new LaunchOption(scmd),true); }
   
   public static Hub joinHub (LaunchOption lo, boolean canUsePortal)
   {
      Hub hub = null;
      
      // Logging is switched on before any join is attempted.
      if (lo.existField("loghub")) logHubEvent();
      
      // hub_name takes precedence over portal, so -portal is ignored whenever -hub_name is given.
      if (lo.existField("hub_name"))
      {
	 String hubName = lo.val("hub_name");	 
	 String hubPass = lo.val("hub_pass",null);
	 hub = hubManager.joinLocalHub (hubName,hubPass);
      }
      else if (canUsePortal && lo.existField("portal"))
      {
	 String ipPortal = lo.val("portal");	 
	 // The port is the second value of -portal and defaults to 0 when absent; a port of 0 or less
	 // skips the distant join.
	 int portPortal = lo.intVal("portal",1,0);
	 String hubPass = lo.val("hub_pass",null);
	 if (portPortal > 0) hub = hubManager.joinDistantHub(ipPortal,portPortal,hubPass);
      }
      
      // Also reached when a named or distant join returns null: the "default" hub is then joined
      // without a password.
      if (hub == null) hub = hubManager.joinLocalHub("default",null);
     
      // valeur du spot local
      if (hub != null)
       if (lo.existField("smd") || lo.existField("spot_name") ||  lo.existField("host_name"))
	 hub.whenReady(localspot ->
		{
		  // The smd code is the first value of -smd, -1 when absent; only a positive code with a
		  // second value is applied, so "-smd 5 foo" sets code 5 to "foo".
		  int smd_code = lo.intVal("smd",0,-1);
		  if (smd_code > 0)
		     {
			String smd_value = lo.val("smd",1,null);
			if (smd_value != null)  localspot.setString(smd_code,smd_value);
		     }
		      
		   // code smd 22 : nom du spot
		   String nameSpot =  lo.val("spot_name",null);
		   if (nameSpot != null)  localspot.setString(Spot.SPOT_NAME,nameSpot);
		   
		   // code smd 21 : nom de l'hote
		   String nameHost =  lo.val("host_name",null);
		   if (nameHost != null)  localspot.setString(Spot.HOST_NAME,nameHost);
		});
      // The spot values are set from the whenReady callback, not before this return.
      return hub;
   }
   
   
   /** fonction explicte de récupération du hub local */
   public static Hub joinLocalHub ()
   { return hubManager.joinLocalHub("default",null); }
   
   
   /** fonction explicte de récupération du hub local */
   public static Hub joinLocalHub (String hub_name)
   { return hubManager.joinLocalHub(hub_name,null); }
   
   
   /** fonction explicte de récupération du hub local */
   public static Hub joinLocalHub (String hub_name, String hub_pass)
   { return hubManager.joinLocalHub(hub_name,hub_pass); }
   
   
   /** fonction explicte de récupération du hub distant */
   public static Hub joinDistantHub (String ip_portal, int port_portal, String join_key)
   { return hubManager.joinDistantHub(ip_portal, port_portal, join_key); }
   
   
   public static boolean newPortal (int port_portal, String link_key)
   {  return hubManager.newPortal(port_portal,link_key); }
   
    /** écouteur d'évenement hub local */
   public static void addHubListener (HubListener obs)
   {  hubManager.addListener(obs);  }
    
   public static boolean removeHubListener (HubListener obs)
   {  return hubManager.removeListener(obs); }

   
   
   
    /** renvoie les spots disponibles satisfaisant les propriétés idcontext */
   public Vector<LocalSpot> haveIdContext (String ch_contex)
   {
     return  hubManager.haveIdContext(ch_contex);
   }
   
   /** active le log des événements des hubs */
   
   public static void logHubEvent ()
   {
     hubManager.logHubEvent();
   }
}
