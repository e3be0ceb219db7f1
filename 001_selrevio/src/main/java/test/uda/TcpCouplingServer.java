package test.uda;

import selrevio.uda.gui.device.DLight;
import selrevio.uda.gui.net.ConnectibleGUIFrame;
import selrevio.uda.net.TcpServerDevice;
import selrevio.util.base.LaunchOption;

/**
 * Programme permettant de tester le ponteur UDA <TcpServerDevice> + interface graphique <ConnectibleGUIFrame>.
 * Comportement de l'exécution du programme : 
 * <ul>
 * <li>Un device lumière virtuelle est créé
 * <li>Ce device lumière est associé au ponteur serveur TCP
 * <li>Une interface graphique pour gérer la connexion du ponteur serveur TCP est affichée
 * </ul>
 * Ce programme s'utilise avec le programme client (test.uda.TcpCouplingClient).
 * <p>
 */
public class TcpCouplingServer
{
   public static void main(String[] args)
   {
      LaunchOption options = new LaunchOption(args);

      if(options.existField("h"))
      { 
         final String tab = "    ";
         System.out.println(" Programme TcpCouplingServer : permet de le bon fonction du ponteur TCP.\n"
                 + " NB: ce programme s'utilise avec le programme test.uda.TcpCouplingClient.\n"
                 + "  Comportement du programme : \n"
                 + tab + "- un device lumière virtuel (classe uda.gui.device.DLight) est créé.\n"
                 + tab + "- ce device est ensuite couplé localement avec le ponteur TcpServerDevice (uda.net.TcpServerDevice)\n"
                 + tab + "- une interface graphique pour gérer la connexion TCP du ponteur TcpServerDevice est affichée à\n"
                 + tab + "  l'aide de la classe ConnectibleGUIFrame.\n"
                 + "\n"
                 + " Arguments de lancement possibles :\n"
                 + tab + "  (aucun)"
                 );
      }
      else
      {

         // Le device lumière :
         DLight dLight = new DLight("La lumière");

         // Le ponteur TCP :
         TcpServerDevice tcp_device = new TcpServerDevice(dLight);
         
         // l'interface graphique :
         ConnectibleGUIFrame ccf = new ConnectibleGUIFrame("Server slave",tcp_device,dLight,true);
         ccf.setLocation(500,200);
      }
   }

}
