/*
 * Window showing one simulation: a log area in the centre and, on top, a panel holding the control
 * bar, the progress bar and the speed clock, all attached to the same SimPilot. The speed clock is
 * built before the control bar so it can be passed to it. It is kept in a field so setLevelSpeed
 * can forward to it.
 */
package selrevio.sim.ui;

import selrevio.sim.simop.SimPilot;

/**
 * Une fenetre pour visualiser l'execution d'une simulation
 * 
 * 
 */
public class SimFrame extends javax.swing.JFrame
{
  SimSpeedClock ssc;

  /**
   * 
   * @param simpilot la simulation observée par la fenetre.
   * @param exit_on_close si vrai, fermer la fenetre termine l'application.
   */
  public SimFrame(SimPilot simpilot,boolean exit_on_close)
  {
    // The pilot must be non-null here because its name becomes the title, even though SimLogger
    // and SimControlBar accept null.
    super(simpilot.getName());
    // Without this flag the JFrame default applies, which only hides the window when it is closed.
    if (exit_on_close)
    {
      setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
    }
    java.awt.Container content = getContentPane();
    content.setLayout( new java.awt.BorderLayout());

    
    SimLogger logger = new SimLogger(simpilot);
    content.add(logger, java.awt.BorderLayout.CENTER);

    javax.swing.JPanel control_panel = new javax.swing.JPanel();
    ssc = new SimSpeedClock(simpilot);
    
    control_panel.setLayout(new java.awt.BorderLayout());
    control_panel.add(new SimControlBar(simpilot, ssc), java.awt.BorderLayout.WEST);
    control_panel.add(new SimProgressBar(simpilot), java.awt.BorderLayout.CENTER);

    control_panel.add(ssc, java.awt.BorderLayout.SOUTH);
    add(control_panel, java.awt.BorderLayout.NORTH);
    
    setBounds(100, 100, 450, 300 );
    
    
  }  
  
  public void setLevelSpeed(int speed)
  {
    ssc.setLevelSpeed(speed);
  }
    
}
