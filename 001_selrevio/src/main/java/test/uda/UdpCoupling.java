package test.uda;

import selrevio.hubudp.Hub;
import selrevio.hubudp.HubUdp;
import selrevio.hubudp.Spot;
import selrevio.hubudp.SpotObserver;
import selrevio.uda.Device;
import selrevio.uda.net.UdaUdp;
import selrevio.uda.tools.Coupler;
import selrevio.util.base.LaunchOption;

/**
 * Programme permettant de tester le pontage UdaUdp de device.
 * NB: ce programme s'utilise en particulier avec les programmes
 * <ul>
 * <li>test.uda.DButtonUDP 
 * <li>test.uda.DLightUDP
 * </ul>
 * <p>
 * Comportement du programme : 
 * <ul>
 * <li>ce programme se connecte sur le hub spécifié dans les arguments de lancement.
 * <li>les notifications SMD de ce hub sont écoutées afin de détecter les devices sur lesquels le couplage doit être réalisée. La détection
 * se base sur la présence du smd CODE (valeur de l'argument -find_code CODE) et de sa valeur VALUE_SENSOR ou VALUE_ACTUATOR
 * (voir les arguments facultatifs -sensor et -actuator).
 * <li>une fois que les 2 devices cibles sont trouvés, le couplage est réalisé à l'aide de la classe uda.tools.Coupler
 * </ul>
 * <p>
 */
public class UdpCoupling implements SpotObserver
{
   /** identifiant du Sensor Device dans le pont UDP (cf UdaUdp) */
   public static final int SensorDeviceID = 1;

   /** identifiant de l'Actuator Device dans le pont UDP (cf UdaUdp) */
   public static final int ActuatorDeviceID = 1;

   
   /** smd code recherché sur les spots entrant, afin d'identifier les spots qui doivent être liés */
   int find_code;
   
   /** valeur du smd de code "find_code" associée au Sensor Device (par exemple "bouton" pour un device bouton) */
   String val_sensor;

   /** valeur du smd de code "find_code" associée à l'Actuator Device (par exemple "lumiere" pour un device lumière) */
   String val_actuator;
   
   /** le sensor device, s'il a été trouvé */
   Device sensor=null;
   
   /** le spot auquel est associé le sensor device (sensor), pour le discriminer lors de l'appel down() */
   Spot spot_sensor;
   
   /** l'actuator device, s'il a été trouvé */
   Device actuator=null;
   
   /** le spot auquel est associé l'actuator device (actuator), pour le discriminer lors de l'appel down() */
   Spot spot_actuator;
   
   /** vrai si le couplage a été établi */
   boolean coupled = false;


   /**
    * Constructeur : s'enregistre comme observateur des spots du hub
    */
   public UdpCoupling(Hub hub, int fcode, String vsensor, String vactuator)
   {
      find_code = fcode;
      val_sensor = vsensor;
      val_actuator = vactuator;
      hub.addSpotObserver(this);
   }


   //    - - - - - - - - - - - - - - - - -
   //      Interface SpotObserver
   //    - - - - - - - - - - - - - - - - -

   public void up(Spot dspot){}

   public void updateSMD(Spot dspot, boolean first_definition)
   {
      String smd_val = dspot.getString(find_code);
      if(smd_val != null)
      {
         if(sensor == null && smd_val.equals(val_sensor)) 
         {
            System.out.println("UdpCoupling : sensor ok !");
            this.spot_sensor = dspot;
            this.sensor = UdaUdp.linkDevice(dspot, SensorDeviceID);
         }
         else if(actuator == null && smd_val.equals(val_actuator)) 
         {
            this.spot_actuator = dspot;
            System.out.println("UdpCoupling : actuator ok !");
            this.actuator = UdaUdp.linkDevice(dspot, ActuatorDeviceID);
         }
         else return;
         performCoupling();
      }
   }
   
   public void down(Spot dspot)
   {
      if(sensor != null && this.spot_sensor == dspot) 
      {
         breakCoupling();
         UdaUdp.unlinkDevice(this.sensor);
         this.sensor = null;
      }
      if(actuator != null && this.spot_actuator == dspot) 
      {
         breakCoupling();
         UdaUdp.unlinkDevice(this.actuator);
         this.actuator = null;
      }
   }

   public void idContext(Spot dspot, String ch_context,String id_context){}
         
   
   //    - - - - - - - - - - - - - - - - -
   //    Actions locales
   //    - - - - - - - - - - - - - - - - -

   private void performCoupling()
   {
      if(!this.coupled && sensor != null && actuator != null)
      {
         this.coupled = true;
         Coupler.plug(sensor,0, actuator,0);
         System.out.println("UdpCoupling : Couplage établi !");
      } 
   }
   
   
   private void breakCoupling()
   {
      if(this.coupled)
      {
         this.coupled = false;
         Coupler.unplug(sensor,0, actuator,0);
         System.out.println("UdpCoupling : Couplage rompu !");
      } 
   }
   

   //    - - - - - - - - - - - - - - - - -
   //    Main
   //    - - - - - - - - - - - - - - - - -
   
   public static void main(String[] hub_config)
   {
      LaunchOption options = new LaunchOption(hub_config);

      if(options.existField("h"))
      { 
         final String tab = "    ";
         System.out.println(" Programme UdpCoupling : permet de tester le pontage UdaUdp de device.\n"
                 + " NB: ce programme s'utilise en particulier avec les programmes test.uda.DButtonUDP et test.uda.DLightUDP."
                 + "  Comportement du programme : \n"
                 + tab + "- ce programme se connecte sur le hub spécifié dans les arguments de lancement.\n"
                 + tab + "- les notifications SMD de ce hub sont écoutées afin de détecter les devices sur lesquels\n"
                 + tab + "  le couplage doit être réalisée. La détection se base sur la présence du smd CODE (valeur\n"
                 + tab + "  de l'argument obligatoire -find_code) et de sa valeur VALUE_SENSOR ou VALUE_ACTUATOR (voir\n"
                 + tab + "  les arguments facultatifs -sensor et -actuator).\n"
                 + tab + "- une fois que les 2 devices cibles sont trouvés, le couplage est réalisé à l'aide de la\n"
                 + tab + "  classe uda.tools.Coupler\n"
                 + "\n"
                 + " Arguments de lancement possibles (tous facultatifs, sauf mention contraire):\n"
                 + tab + "-find_code CODE : code smd sur lequel établir la détection (obligatoire)\n"
                 + tab + "-sensor VALUE_SENSOR : valeur du smd CODE à détecter pour identifier le capteur (par défaut \"bouton\")\n"
                 + tab + "-actuator VALUE_ACTUATOR : valeur du smd CODE à détecter pour identifier l'actuateur (par défaut \"lumiere\")"
                 );
         System.out.println(HubUdp.hubOptions(tab, true));
      }
      else
      {
         System.out.println("[UdpCoupling] programme lancé");

         int fsmd = options.intVal("find_code",-1);
         if(fsmd <= 0)
            System.out.println("Erreur : vous devez spécifier l'argument -find_code CODE\n"
                  + "         Utilisez l'option -h pour avoir plus d'information.");
         else
         {
            // connexion automatique sur le hub indiqué par les options
            Hub hub = HubUdp.joinHub(options,true);
            if(hub != null)
            {
               new UdpCoupling(hub, fsmd, 
                                     options.val("sensor","bouton"), 
                                     options.val("actuator","lumiere")
                              );
            }
            else System.out.println("... impossible de se connecter au hub !");
         }
      }
   }
   
}
