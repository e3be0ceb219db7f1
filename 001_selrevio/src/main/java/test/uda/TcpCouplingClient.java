package test.uda;

import selrevio.uda.gui.device.DButton;
import selrevio.uda.gui.net.ConnectibleGUIFrame;
import selrevio.uda.net.TcpClientDevice;
import selrevio.uda.tools.Coupler;
import selrevio.util.base.LaunchOption;

/**
 * Programme permettant de tester le ponteur UDA <TcpClientDevice> + interface graphique <ConnectibleGUIFrame>
 * avec un coupleur local de device (uda.tools.Coupler).
 * Comportement de l'exécution du programme : 
 * <ul>
 * <li>Un device bouton virtuel est créé
 * <li>Ce bouton est couplé en local au ponteur client TCP
 * <li>Une interface graphique pour gérer la connexion du ponteur client TCP est affichée
 * </ul>
 * Ce programme s'utilise avec le programme serveur (test.uda.TcpCouplingServer).
 * <p>
 */
public class TcpCouplingClient
{
   public static void main(String[] args)
   {
      LaunchOption options = new LaunchOption(args);

      if(options.existField("h"))
      { 
         final String tab = "    ";
         System.out.println(" Programme TcpCouplingClient : permet de le bon fonction du ponteur TCP.\n"
                 + " NB: ce programme s'utilise avec le programme test.uda.TcpCouplingServer.\n"
                 + "  Comportement du programme : \n"
                 + tab + "- un device bouton virtuel (classe uda.gui.device.DButton) est créé.\n"
                 + tab + "- ce device est ensuite couplé localement avec le ponteur TcpClientDevice (uda.net.TcpClientDevice).\n"
                 + tab + "- une interface graphique pour gérer la connexion TCP du ponteur TcpClientDevice est affichée à\n"
                 + tab + "  l'aide de la classe ConnectibleGUIFrame.\n"
                 + "\n"
                 + " Arguments de lancement possibles :\n"
                 + tab + "  (aucun)"
                 );
      }
      else
      {

         // Le device bouton :
         DButton dButton = new DButton("Le bouton");

         // Le ponteur TCP :
         TcpClientDevice tcp_device = new TcpClientDevice();
         
         // couplage local entre le bouton et le ponteur TCP :
         Coupler.plug(dButton,0, tcp_device,0);
         
         // l'interface graphique :
         ConnectibleGUIFrame ccf = new ConnectibleGUIFrame("Client Master",tcp_device,dButton,true);
         ccf.setLocation(100,200);
      }
   }

}
