package tools.hubudp;

import selrevio.hubudp.HubUdp;
import selrevio.util.base.LaunchOption;

/**
 * Cet outil crée un portail de connexion sur le port indiqué (ou le port par défaut),
 * protégé par un mot de passe d'activation facultatif.
 * <p>
 */
public class Portal
{
   /** Port par défaut des portails */
   public static final int DEFAULT_PORT = 30000;

   
   public static void main(String[] args)
   {
      LaunchOption options = new LaunchOption(args);

      if(options.existField("h"))
      { 
         final String tab = "    ";
         System.out.println(" Programme Portal : crée un portail de connexion. \n"
               + " Arguments de lancement possibles (tous facultatifs, sauf mention contraire):\n"
               + tab + "-port PORT : port d'écoute du portail, (" + DEFAULT_PORT + " par défaut) \n"
               + tab + "-link_key LINK_KEY : mot de passe pour l'activiation du portail"
               );
      }
      else
      {
         System.out.println("[Portal] programme lancé");
         
         // lecture des options
         int port = options.intVal("port",DEFAULT_PORT);
         String link_key = options.val("link_key", null);
         
         if(HubUdp.newPortal(port,link_key)) System.out.println("Portail créé sur le port : " + port);
         else System.out.println("** Erreur : impossible de créé portail sur le port : " + port);
      }

   }

}
