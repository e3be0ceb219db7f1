/*
 * Command-line tool that reads a remote portal address from its launch options, joins the local
 * hub those same options describe, and asks that hub to link to the portal, printing whether it
 * worked. With -h it only prints usage, including the hub's own option help, and connects to
 * nothing.
 */
package tools.hubudp;

import selrevio.hubudp.Hub;
import selrevio.hubudp.HubUdp;
import selrevio.util.base.LaunchOption;

/**
 * Cet outil relie un portail distant au hub local.
 * <p>
 */
public class LinkerPortal
{
   public static void main(String[] config)
   {
      LaunchOption options = new LaunchOption(config);

      if(options.existField("h"))
      { 
         final String tab = "    ";
         System.out.println(" Programme LinkerPortal : active un portail distant (i.e. le relie au hub local). \n"
               + " Arguments de lancement possibles (tous facultatifs, sauf mention contraire):\n"
               + tab + "-portal IP PORT : IP:PORT du portail à activer [obligatoire]\n"
               + tab + "-link_key LINK_KEY : mot de passe pour l'activiation du portail"
               );
         System.out.println(HubUdp.hubOptions(tab, false));
      }
      else
      {
         System.out.println("[LinkerPortal] programme lancé");

         // lecture des paramètres du portail
         String ip_portal = options.val("portal",null);
         // The port comes from the same -portal option as the IP, and any value of 0 or below is
         // rejected by the check that follows.
         int port_portal = options.intVal("portal",1,0);
         String link_key = options.val("link_key",null);
         
         // Both parts are required before any hub connection is attempted.
         if(ip_portal == null || port_portal <= 0)
         {
            System.out.println("Erreur: vous devez indiquer l'ip et le port du portail à activer via l'option : -portal IP PORT");
         }
         else
         {
            // connexion automatique sur le hub indiqué par les options
            Hub hub = HubUdp.joinHub(options,false);
            // A null hub means the join failed, so linking is skipped.
            if(hub != null)
            {
               // The link key stays null when -link_key is absent and is passed on as is.
               if (hub.linkPortal(ip_portal, port_portal,link_key))
                  System.out.println("- association du hub avec le portail : " + ip_portal + ":" + port_portal + " établie !");
               else System.out.println("... impossible de s'associer au portail : " + ip_portal + ":" + port_portal);
                  
            }
            else System.out.println("... impossible de se connecter au hub !");
         }
      }
   }

}
