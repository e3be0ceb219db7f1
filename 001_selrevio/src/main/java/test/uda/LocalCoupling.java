package test.uda;

import javax.swing.JFrame;

import selrevio.uda.gui.device.DButton;
import selrevio.uda.gui.device.DLight;
import selrevio.uda.tools.Coupler;
import selrevio.util.base.LaunchOption;
import selrevio.util.gui.HaveGUI;

/**
 * Programme permettant de tester le coupleur de device (uda.tools.Coupler) en mode local (pas d'interaction sur le réseau,
 * tout se passe dans le même contexte d'exécution).
 * Comportement de l'exécution du programme : 
 * <ul>
 * <li>Un device bouton virtuel est créé.
 * <li>Un device lumière virtuelle est créé.
 * <li>Ces deux devices sont couplés localement.
 * <li>Une fenêtre est affichée pour chacun des 2 devices à l'aide de la classe HaveGUI.
 * </ul>
 * Exemple de lancement du programme :
 * <pre>
 *  java test.uda.LocalCoupling
 * </pre>
 * <p>
 */
public class LocalCoupling
{
   public static void main(String[] args)
   {
      LaunchOption options = new LaunchOption(args);

      if(options.existField("h"))
      { 
         final String tab = "    ";
         System.out.println(" Programme LocalCoupling : permet de tester le bon fonction du coupleur de device (uda.tools.Coupleur)\n"
                 + " en mode local (pas d'interaction sur le réseau, tout se passe dans le même contexte d'exécution).\n"
                 + "  Comportement du programme : \n"
                 + tab + "- un device bouton virtuel (classe uda.gui.device.DButton) est créé.\n"
                 + tab + "- un device lumière virtuel (classe uda.gui.device.DLight) est créé.\n"
                 + tab + "- ces 2 devices sont couplés localement l'un à l'autre à l'aide du coupleur uda.tools.Coupleur.\n"
                 + "\n"
                 + " Arguments de lancement possibles (tous facultatifs, sauf mention contraire):\n"
                 + tab + "  (aucun)"
                 );
      }
      else
      {
         System.out.println("[LocalCoupling] programme lancé");

         final DButton dButton = new DButton("Le bouton");
         final DLight dLight = new DLight("La lumière");

         // on associe le device bouton virtuel au device lumière virtuelle :
         Coupler.plug(dButton,0, dLight,0);

         // mise en place de 2 interfaces graphiques pour utiliser ces devices directement.
         JFrame f1 = HaveGUI.FrameFor(dButton,"Le bouton",true);
         JFrame f2 = HaveGUI.FrameFor(dLight,"La lumière",true);
         f1.setSize(250,250); f1.setLocation(100,100);
         f2.setSize(250,250); f2.setLocation(400,100);
      }
   }

}
