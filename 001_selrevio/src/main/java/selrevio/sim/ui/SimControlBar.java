/*
 * Toolbar with reset, stop, start and pause buttons that drives a SimPilot and follows its state.
 * Clicks go through actionPerformed to the pilot. Reset, stop and pause also unlock the shared
 * SimSpeedClock. The bar registers itself as a simulation observer, so every non-cycle event
 * reruns majButton, which enables only the buttons allowed in the pilot's current state. Each
 * button takes its icons from the classpath and falls back to a text label.
 */
package selrevio.sim.ui;

import selrevio.sim.SimObserver;
import selrevio.sim.simop.ReadSimOperation;
import selrevio.sim.simop.SimPilot;

public class SimControlBar extends javax.swing.JToolBar implements java.awt.event.ActionListener,SimObserver
{
  /**
   * May be null. The buttons are still built and keep Swing's default enabled state, but clicks do
   * nothing.
   */
  SimPilot simpilot;

  javax.swing.JButton bt_reset;
  javax.swing.JButton bt_start;
  javax.swing.JButton bt_pause;
  javax.swing.JButton bt_stop;

  /**
   * actionPerformed calls this without a null check. When the pilot is non-null, it must be
   * non-null for reset, stop and pause.
   */
  SimSpeedClock speed_clock;

  public SimControlBar( SimPilot vsimpilot,SimSpeedClock ssc )
  {
    speed_clock = ssc;
    simpilot = vsimpilot;
    setFloatable( false );
    
    // The add order sets the left-to-right order: reset, stop, start, pause. The first argument is
    // both the action command and the icon file stem.
    bt_reset = makeButton("reset",
                          "Réinitialiser la simulation",
                          "Reset");
    add(bt_reset);
    bt_stop = makeButton("stop",
                          "Stopper la simulation",
                          "Stop");
    add(bt_stop);
    bt_start = makeButton("start",
                          "Lancer/reprendre la simulation",
                          "Play");
    add(bt_start);
    bt_pause = makeButton("pause",
                          "Mettre la simulation en pause",
                          "Pause");
    add(bt_pause);
    if (simpilot != null)
    {
      // After registering, majButton sets the initial enabling from the current state. For
      // example, OFF leaves only start enabled.
      simpilot.addSimObserver(this);   
      majButton();
    }

  }

  @Override
  public void actionPerformed(java.awt.event.ActionEvent event)
  {
    if (simpilot != null)
    {
      String cmd = event.getActionCommand();
      // Commands match the strings given to makeButton, and any other command is ignored. Unlike
      // the other three, start leaves the speed clock locked or unlocked as it was.
      switch (cmd){
        case "reset": 
                      simpilot.reset();
                      speed_clock.unlockSpeedClock();
                      break;
        case "stop": 
                      simpilot.stop();
                      speed_clock.unlockSpeedClock();
                      break;
        case "start": 
                      simpilot.start();
                      break;
        case "pause": 
                      simpilot.pause();
                      speed_clock.unlockSpeedClock();
                      break;
      }

    }

  }
  
  @Override
  public void simEvent(SimPilot sim_pilot, int code_evenement, ReadSimOperation rsop, long momentLog)
  {
    // BEGIN_CYCLE and END_CYCLE are skipped. Every other code triggers a refresh from
    // getProcessState.
    if ( ! ( code_evenement == SimPilot.BEGIN_CYCLE || code_evenement == SimPilot.END_CYCLE ) )
    {
      majButton(); 
    }
    
  }

  @Override
  public void simLog(SimPilot sim_pilot, long momentLog, String mess)
  {
    
  }
  
  private void majButton()
  {
    // Maps the pilot state to the allowed commands. For example, PAUSED enables reset, stop and
    // start but not pause. A state code outside these cases leaves the buttons as they are.
    switch (simpilot.getProcessState()) {
        case SimPilot.STOPPED,SimPilot.ENDED:
          bt_reset.setEnabled(true);
          bt_start.setEnabled(false);
          bt_stop.setEnabled(false);
          bt_pause.setEnabled(false);
          break;
        case SimPilot.PAUSED:
          bt_reset.setEnabled(true);
          bt_stop.setEnabled(true);
          bt_start.setEnabled(true);
          bt_pause.setEnabled(false);
          break;
        case SimPilot.INITIALIZING, SimPilot.IN_RUN, SimPilot.PAUSE_PLANNED,SimPilot.RESUMED:
          bt_reset.setEnabled(true);
          bt_stop.setEnabled(true);
          bt_pause.setEnabled(true);
          bt_start.setEnabled(false);
          break;
        case SimPilot.OFF:
          bt_start.setEnabled(true);
          bt_reset.setEnabled(false);
          bt_stop.setEnabled(false);
          bt_pause.setEnabled(false);
          break;
      }
  }

  // Crée un bouton avec son icone, ou son texte alternatif si l'image manque.
  protected javax.swing.JButton makeButton(String nom_action,
                                           String desc_bulle,
                                           String texte_alternatif)
  {
    javax.swing.JButton bt = new javax.swing.JButton();
    bt.setActionCommand(nom_action);
    bt.setToolTipText(desc_bulle);
    bt.addActionListener(this);
    
    // The path is resolved relative to this class's package. For example, command "pause" looks
    // for images/pause.png, then images/pause_d.png.
    String imgLocation = "images/" + nom_action + ".png";
    java.net.URL imageURL = SimControlBar.class.getResource(imgLocation);
    if (imageURL != null)
    { //image found
        bt.setIcon(new javax.swing.ImageIcon(imageURL, texte_alternatif));
    } 
    else
    { //no image found
        bt.setText(texte_alternatif);
        System.err.println("Resource not found: " + imgLocation);
    }
    // The _d image is the source for the disabled icon, which getGray turns gray. If it is
    // missing, Swing derives the disabled look from the normal icon.
    imgLocation = "images/" + nom_action + "_d.png";
    imageURL = SimControlBar.class.getResource(imgLocation);
    if (imageURL != null)
    { //image found
        bt.setDisabledIcon(getGray(new javax.swing.ImageIcon(imageURL, texte_alternatif)));
    } 
    else
    { //no image found
        System.err.println("Resource not found: " + imgLocation);
    }
    return bt;
  }
  
  // icone grisée pour un bouton désactivé
  private javax.swing.Icon getGray( javax.swing.Icon icon )
  {
    // Paints the icon into a translucent image of the same size, compatible with the default
    // screen. GrayFilter needs an Image, while an Icon can only paint itself.
    int w = icon.getIconWidth();
    int h = icon.getIconHeight();;

    // One which can be rendered by the video card
    java.awt.GraphicsEnvironment ge
        = java.awt.GraphicsEnvironment.
            getLocalGraphicsEnvironment();
    java.awt.GraphicsDevice gd
          = ge.getDefaultScreenDevice();
    java.awt.GraphicsConfiguration gc
                = gd.getDefaultConfiguration();
    java.awt.image.BufferedImage image
                = gc.createCompatibleImage(
                w, h,
                java.awt.Transparency.TRANSLUCENT);

    java.awt.Graphics2D g2d = image.createGraphics();
   // In Swing, Icons don't really contain images
   // just a paint method, so the icon is painted into the image.
   icon.paintIcon( null, g2d, 0, 0 );

   java.awt.Image gray = javax.swing.GrayFilter.
                  createDisabledImage( image );
   return new javax.swing.ImageIcon( gray );

  }


}
