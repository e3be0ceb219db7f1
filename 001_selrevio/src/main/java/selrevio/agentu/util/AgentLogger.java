/*
 * Prints agent activity from a ServerAU to standard output, acting as an observer that the server
 * calls back on agent events. The observe and unobserve methods only pass this instance to the
 * server's registration methods, either for one agent id or for all agents. Each callback reads
 * the option bitmask at call time. Only log messages and state changes print anything, and each
 * line is labelled with the agent's type name and agent name, both looked up through the same
 * server.
 */
package selrevio.agentu.util;

import selrevio.agentu.AgentU;
import selrevio.agentu.AgentUObserver;
import selrevio.agentu.PhysicalPlugRule;
import selrevio.agentu.ServerAU;
import selrevio.hubudp.Spot;

/** AgentLogger : un observeur d'agent qui affiche les logs et les changements d'état des agents */
public class AgentLogger implements AgentUObserver
{
   /**
    * Bit flags tested with &, so they combine: option 3 (LOG|STATE) prints both kinds of line,
    * option 0 prints nothing.
    */
   public static final byte LOG = 1;
   public static final byte STATE = 2;
   
   /**
    * Used both to register this observer and to resolve names at print time.
    */
   ServerAU servau;
   int option;
   
   /**
    * Defaults to LOG, so state changes stay silent until setOption adds STATE.
    */
   public AgentLogger (ServerAU sau)
   {
      servau = sau;
      option = LOG; 
   }
   
   public AgentLogger (ServerAU sau, int voption)
   {
      servau = sau;
      option = voption; 
   }
   
   /**
    * The server holds the registration, with this instance passed as the observer.
    */
   public void observeAgent (int agent_id)
   { servau.addAgentObserver(agent_id,this); }
   
   public void unobserveAgent (int agent_id)
   {   servau.removeAgentObserver(agent_id, this); }
   
   public void observeAllAgent ()
   {    servau.addAllAgentObserver(this);  }
   
   public void unobserveAllAgent ()
   {    servau.removeAllAgentObserver(this); }
   
   /**
    * Takes effect on the next callback, since each callback reads option anew.
    */
   public void setOption (int new_option)
   {  option = new_option; }
   
   
   
   /**
    * Only agentStateChange and agentLog print anything; the other callbacks have empty bodies.
    */
   @Override
   public void agentTypeAdded (String name_type, int code_type)
   {  }

   @Override
   public void agentTypeSourceChanged (int code_type)
   { }
  
   @Override
   public void agentCreated (int code_type, int id_agent)
   {  }
  
   @Override
   public void agentRemoved (int id_agent)
   {  }
  
   @Override
   public void agentStateChange (int id_agent, byte old_state, byte new_state, byte ctx)
   {  
      // Only the new state is shown; old_state is not printed.
      if ((option & STATE) != 0)
         System.out.println("["+servau.agentTypeName(id_agent)+" - "+servau.agentName(id_agent)+" # STATE => "+AgentU.stateToString(new_state)+" (ctx: "+AgentU.ctxToString(ctx)+") ]");
   }
  
   @Override
   public void agentRunModeChange (int id_agent, byte old_run_mode, byte new_run_mode)
   {  }
  
   @Override
   public void agentRenamed (int id_agent, String newName)
   {  }
  
   @Override
   public void agentRetypep (int id_agent, int code_type)
   {  }
  
   @Override
   public void agentWaitRetype (int id_agent, int code_type)
   {  }
  
   @Override
   public void agentLog (int id_agent, String mess, long time)
   {  
      // The log time is not printed, only the message after the bracketed type and agent names.
      if ((option & LOG)!= 0)
        System.out.println("["+servau.agentTypeName(id_agent)+" - "+servau.agentName(id_agent)+"] "+mess);
   }
   
   @Override
   public void socialChange(int id_agent, String name_slot, String name_space, String md5_space_password, String local_id)
   {  }
   
   @Override
   public void socialPlug(int id_agent, String name_slot, String current_id, int ctx)
   {  }
          
   @Override
   public void  socialUnplug(int id_agent, String name_slot, int ctx)
   {  }
           
   @Override
   public void physicalPlug (int id_agent, String name_slot, Spot device_spot, int device_id)
   {  }
           
   @Override
   public void physicalChange (int id_agent, String name_slot, Spot device_Spot, int device_id)
   {  }
         
   @Override
   public void physicalUnplug (int id_agent, String name_slot)
   {  }
   
   @Override
   public void physicalPlugRuleAdded (int id_agent, String name_slot, int rule_id, int order, PhysicalPlugRule rule)
   {  }
   
   @Override
   public void physicalPlugRuleRemoved (int id_agent, String name_slot, int rule_id)
   {  }

  
   @Override
   public void physicalPlugRuleMoved (int id_agent, String name_slot, int rule_id, byte direction)
   {  }

   
   

}
