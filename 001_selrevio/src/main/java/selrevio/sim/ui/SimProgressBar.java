/*
 * Swing progress bar that follows a simulation through the pilot's event callbacks. At each cycle
 * it shows elapsed time as a percentage of the planned run. When the run has no end time it
 * switches to indeterminate mode on start or resume. On pause, stop or end it leaves that mode and
 * shows a status text, jumping to a fixed value if the run is unbounded. The infinyte_mode flag
 * carries the start-time choice over to those later events.
 */
package selrevio.sim.ui;

import selrevio.sim.SimObserver;
import selrevio.sim.simop.ReadSimOperation;
import selrevio.sim.simop.SimPilot;

public class SimProgressBar extends javax.swing.JProgressBar implements SimObserver
{
  SimPilot simpilot;
  // si pas de fin d'execution sur la sim la barre de progression est indéterminée
  boolean infinyte_mode;

  public SimProgressBar( SimPilot vsimpilot )
  {
    super();
    simpilot = vsimpilot;
    setMaximum(0);
    setMaximum(100);
    setStringPainted(true);
    infinyte_mode = false;
    // Without a pilot the bar is never registered as an observer and stays idle.
    if (simpilot != null)
    {
      simpilot.addSimObserver(this);   
    }

  }

  @Override
  public void simEvent(SimPilot sim_pilot, int code_evenement, ReadSimOperation rsop, long momentLog)
  {
    float duree_total,duree_en_cours;
    switch ( code_evenement )
    {
      case SimPilot.BEGIN_CYCLE:
        // Only a positive end time marks a bounded run. The float division gives the fraction
        // before scaling: start 0, end 200 and current 50 give 0.25, then 25.
        if (rsop.getEndTime() > 0)
        {
          duree_total = rsop.getEndTime() - rsop.getStartTime();
          duree_en_cours = rsop.curTime() - rsop.getStartTime();
          int percent = (int) Math.round((double) (duree_en_cours / duree_total) * 100);
          setValue( percent );
        }
        break;
      case SimPilot.SIM_START,SimPilot.SIM_RESUME:
        if (rsop.getEndTime() <= 0)
        {
          infinyte_mode = true;
          setIndeterminate(true);
          setString( "infinyte" );
        }
        else
        {
          infinyte_mode = false;
          setIndeterminate(false);
          setString( null );
        }
        break;
      case SimPilot.SIM_RESET:
        // Reset clears the value and text but does not touch the indeterminate state.
        setValue(0);
        setString(null);
        break;
      case SimPilot.SIM_PAUSE:
        // Leaves indeterminate mode so that the fixed value set below can be shown.
        setIndeterminate(false);
        if (infinyte_mode)
        {
          // pas de barre glissante - modulo la gestion de pause de la simulation 
          setValue(50);
        }
        setString( "paused" );
        break;
      case SimPilot.SIM_STOP:
        setIndeterminate(false);
        if (infinyte_mode)
        {
          // pas de barre glissante 
          setValue(100);
        }
        setString( "stopped" );
        break;
      case SimPilot.SIM_END:
        setIndeterminate(false);
        if (infinyte_mode)
        {
          // pas de barre glissante 
          setValue(100);
        }
        setString( "ended" );
        break;
      
    }

  }

  @Override
  public void simLog(SimPilot sim_pilot, long momentLog, String message)
  {
  }

  
}
