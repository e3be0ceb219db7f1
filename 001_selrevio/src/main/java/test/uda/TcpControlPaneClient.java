package test.uda;

import selrevio.uda.gui.ControlPane;
import selrevio.uda.gui.net.ConnectibleGUIFrame;
import selrevio.uda.net.ConnectionListener;
import selrevio.uda.net.TcpClientDevice;

/**
 * Programme permettant de tester la classe selrevio.uda.gui.ControlPane.
 * <p>
 * Détail du programme :
 * <ul>
 * <li>Un ponteur TCP côté client (<code>selrevio.uda.net.TcpClientDevice</code>) est créé.
 * <li>Un panneau <code>selrevio.uda.gui.ControlPane</code> est créé pour ce ponteur.
 * <li>Un objet <code>selrevio.uda.net.ConnectionListener</code> est associé au ponteur afin d'afficher les événements
 * liés à la connexion.
 * <li>Une fenêtre <code>selrevio.uda.gui.net.ConnectibleGUIFrame</code> utilise le ponteur et le panneau pour gérer
 * la connexion TCP.</li>
 * </ul>
 * <p>
 */
public class TcpControlPaneClient
{
   public static void main(String[] args)
   {
      
      //    - - - - - - - - - - - - - - - - -
      //       Construction
      //    - - - - - - - - - - - - - - - - -
      
      // 1) Création du ponteur côté client <TcpClientDevice> :
      final TcpClientDevice tcp_device = new TcpClientDevice();

      // 2) Création du panneau d'interface <ControlPane>. 
      final ControlPane cpane = new ControlPane(tcp_device);

      // 3) Surveillance des événements de connexion via un ConnectionListener :
      tcp_device.addConnectionListener(
         new ConnectionListener()
         {
            public void newConnection(String device_label, String host_ip, int tcp_port)
            {
               System.out.println("--> Connexion On: [" + device_label + "] ip =" + host_ip + " // port =" + tcp_port );
            }
            
            public void lostConnection(String device_label, String host_ip, int tcp_port)
            {
               System.out.println("--> Connexion Off: [" + device_label + "] ip =" + host_ip + " // port =" + tcp_port );
            }
            
            public void errorConnection(String error_msg)
            {
               System.out.println("--> Connexion ERROR : " + error_msg );
            }
            
            public void warningConnection(String warning)
            {
               System.out.println("--> Connexion WARNING : " + warning );
            }
         }
      );

      // 4) Création de l'interface graphique qui illustre le device contrôlé côté client :
      final ConnectibleGUIFrame ccf = new ConnectibleGUIFrame("Controlled Device",tcp_device,cpane,true);
      ccf.setLocation(100,200);

   }

}
