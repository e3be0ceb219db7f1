/*
 * Shows a read-only, scrolling text log of a simulation's lifecycle events, its log messages and
 * the log messages of its agents. It registers as a simulation observer in the constructor. On
 * SIM_INIT it also registers with every agent through the ReadSimOperation, so agent logs only
 * arrive after initialization. All output goes through addLog, and SIM_RESET clears the text
 * first.
 */
package selrevio.sim.ui;

import selrevio.agentu.AgentUObserver;
import selrevio.agentu.PhysicalPlugRule;
import selrevio.hubudp.Spot;
import selrevio.sim.SimObserver;
import selrevio.sim.simop.ReadSimOperation;
import selrevio.sim.simop.SimPilot;
import selrevio.util.time.UT;

public class SimLogger extends javax.swing.JPanel implements SimObserver,AgentUObserver
{
  javax.swing.JTextArea txt_area = new javax.swing.JTextArea();
  /**
   * Kept so addLog can decide whether to follow new lines.
   */
  javax.swing.JScrollBar verticalBar;
  
  public SimLogger(SimPilot simpilot)
  {
    super();
    txt_area.setEditable(false);
    setLayout( new java.awt.BorderLayout());
    javax.swing.JScrollPane pane = new javax.swing.JScrollPane(txt_area);
    verticalBar = pane.getVerticalScrollBar();
    add(pane, java.awt.BorderLayout.CENTER);

    if (simpilot != null)
    {
      simpilot.addSimObserver(this);
    }
  }
  
  public void addLog( String mess )
  {
    txt_area.append(mess + "\n");
    // Reads the scrollbar after appending and jumps to the end only when fewer than 50 units
    // separate the view's lower edge from the maximum, with the scrollbar's own height used as the
    // visible span. For example, max 1000, pos 920 and H 60 leave 20, so the view follows the log.
    // A view scrolled up to pos 500 stays where it is.
    int pos = verticalBar.getValue();
    int max = verticalBar.getMaximum();
    int H = verticalBar.getHeight();

    // défilement automatique si la vue est déjà proche du bas
    if (max - (pos + H) < 50)
    {
      verticalBar.setValue(max);
    }
    
  }


  @Override
  public void simEvent(SimPilot sim_pilot, int code_evenement, ReadSimOperation rsop, long momentLog)
  {
   // Only lifecycle codes write a line. BEGIN_CYCLE, END_CYCLE and unknown codes are ignored.
   switch (code_evenement) {
      case SimPilot.SIM_INIT:
        // inscription ! pour le logger
        rsop.addAllAgentObserver(this);
        addLog("{SIM_INIT}...");
        break;
      case SimPilot.SIM_START:
        String mess = "...{SIM_START ";
        long end_time = rsop.getEndTime();
        // An end time of zero or less means the run has no end limit. Only a bounded run prints
        // its start and end interval.
        if (end_time <= 0)
        {
          mess += " - no end limite - }";
        } 
        else
        {
          mess += "[" + UT.format( rsop.getStartTime() ) + " ; " + UT.format( end_time ) + "] }";
        }
        addLog(mess);  
        break;
      case SimPilot.SIM_END:
        addLog("{SIM_END}");
        break;
      case SimPilot.SIM_PAUSE:
        addLog("{SIM_PAUSE - " + UT.format( rsop.curTime() ) +" }");  
        break;
      case SimPilot.SIM_RESUME:
        addLog("{SIM_RESUME}");
        break;
      case SimPilot.SIM_STOP:
        addLog("{SIM_STOP}");  
        break;
      case SimPilot.SIM_RESET:
        // Clearing comes before the log call, so the reset notice becomes the first line of the
        // new log.
        txt_area.setText("");
        addLog("{SIM_RESET ok}");
        break;
      
      }
    
  }

  @Override
  public void simLog(SimPilot sim_pilot, long momentLog, String mess)
  {
    // Each simulation message is prefixed with its moment, which keeps it distinct from agent
    // lines.
    addLog("[SimLog - " + UT.format( momentLog ) + "] " + mess); 
  }

  /**
   * Empty callbacks: of the agent notifications, only agentLog produces output.
   */
  @Override
  public void agentTypeAdded(String name_type, int code_type)
  {

  }

  @Override
  public void agentTypeSourceChanged(int code_type)
  {
  }

  @Override
  public void agentCreated(int code_type, int agent_id)
  {
  }

  @Override
  public void agentRemoved(int agent_id)
  {
  }

  @Override
  public void agentStateChange(int agent_id, byte old_state, byte new_state, byte ctx)
  {
  }

  @Override
  public void agentRunModeChange(int agent_id, byte old_run_mode, byte new_run_mode)
  {
  }

  @Override
  public void agentRenamed(int agent_id, String new_name)
  {
  }

  @Override
  public void agentRetypep(int agent_id, int new_code)
  {
  }

  @Override
  public void agentWaitRetype(int agent_id, int new_code)
  {
  }

  @Override
  public void agentLog(int agent_id, String mess, long mom)
  {
    // The agent id is included so lines from several agents can be told apart in one shared log.
    addLog("[AgentLog # " + agent_id + " - " + UT.format( mom ) + "] " + mess );
  }

  @Override
  public void socialChange(int agent_id, String name_slot, String name_space,
      String md5_space_password, String local_id)
  {
  }

  @Override
  public void socialPlug(int agent_id, String name_slot, String current_id, int ctx)
  {
  }

  @Override
  public void socialUnplug(int agent_id, String name_slot, int ctx)
  {
  }

  @Override
  public void physicalPlug(int agent_id, String name_slot, Spot device_spot, int device_id)
  {
  }

  @Override
  public void physicalChange(int agent_id, String name_slot, Spot device_spot, int device_id)
  {
  }

  @Override
  public void physicalPlugRuleAdded(int agent_id, String name_slot,
      int rule_id, int order, PhysicalPlugRule rule)
  {
  }

  @Override
  public void physicalPlugRuleRemoved(int agent_id, String name_slot, int rule_id)
  {
  }

  @Override
  public void physicalPlugRuleMoved(int agent_id, String name_slot, int rule_id, byte direction)
  {
  }

  @Override
  public void physicalUnplug(int agent_id, String name_slot)
  {
  }

  
}
