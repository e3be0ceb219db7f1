package selrevio.agentu;

import selrevio.hubudp.Spot;

/**
 * Receives changes made on the agent server. Agents are identified by their local number
 * (agent_id), and agent types by their code on that server.
 */
public interface AgentUObserver
{
	/**
	 * a new agent type added on agent server.
	 * 
	 * @param type_name name of type added
	 * @param code_type its code on agent server
	 */
	void agentTypeAdded(String type_name, int code_type);

	// cela signifie que la source du code a changé
	void agentTypeSourceChanged(int code_type);

	/**
	 * create an agent on agent server.
	 * 
	 * @param code_type its agent type (on agent server).
	 * @param agent_id its local number
	 */
	void agentCreated(int code_type, int agent_id);

	/**
	 * remove an agent on agent server.
	 * 
	 * @param agent_id its local number
	 */
	void agentRemoved(int agent_id);

	/**
	 * change the state of an agent on agent server.
	 * 
	 * @param agent_id its local number
	 * @param old_state
	 * @param new_state
	 */
	void agentStateChange(int agent_id, byte old_state, byte new_state, byte context);
	

	/**
	 * change the run mode of an agent on agent server.
	 * 
	 * @param agent_id its local number
	 * @param old_run_mode
	 * @param new_run_mode
	 */
	void agentRunModeChange(int agent_id, byte old_run_mode, byte new_run_mode);

	/**
	 * rename an agent on agent server.
	 * 
	 * @param agent_id its local number
	 * @param new_name its new name
	 */
	void agentRenamed(int agent_id, String new_name);

	/**
	 * change the type of an agent on agent server.
	 * This change can be succeded or not.
	 * 
	 * @param agent_id its local number
	 * @param code_type its new type (on agent server).
	 */
	void agentRetypep(int agent_id, int code_type);

	/**
	 * put in wait state for change its type when it finishes its current method.
	 * This change can be succeded or not.
	 * 
	 * @param agent_id its local number
	 * @param code_type the next type code.
	 */
	void agentWaitRetype(int agent_id, int code_type);

	/**
	 * put traces.
	 * 
	 * @param agent_id its local number
	 * @param trace the text of the trace
	 * @param calltime the exact time of the call
	 */
	void agentLog(int agent_id, String trace, long calltime);

	/**
	 * a social link has been add to change or replace on an agent.
	 * 
	 * @param agent_id its local number
	 * @param local_id the id of social link (on the agent).
	 * @param name_space
	 * @param password
	 * @param name_slot
	 */
	void socialChange(int agent_id, String name_slot, String name_space, String password, String local_id);

	/**
	 * a social link has been succeded to plug to an agent.
	 * 
	 * @param agent_id its local number
	 * @param name_slot
	 * @param local_id the id of social link (on the agent).
	 */
	void socialPlug(int agent_id, String name_slot, String local_id, int ctx);

	/**
	 * a social link has been disconnect
	 * 
	 * @param agent_id its local number
	 * @param name_slot the social slot of the agent.
	 */
	void socialUnplug(int agent_id, String name_slot, int ctx);

	/**
	 * Reports that an agent's physical slot is bound to a device, identified by the spot it sits
	 * on and its id. physicalChange takes the same arguments.
	 */
	void physicalPlug(int agent_id, String slot_name, Spot device_spot, int device_id);
	
	void physicalChange(int agent_id, String slot_name, Spot device_spot, int device_id);
	
	/**
	 * A rule is added to a slot at position order. The removed and moved calls later refer to it
	 * by rule_id together with the same slot_name.
	 */
	void physicalPlugRuleAdded(int agent_id, String slot_name, int rule_id, int order, PhysicalPlugRule rule);
	
	void physicalPlugRuleRemoved(int agent_id, String slot_name, int rule_id);
	
	void physicalPlugRuleMoved(int agent_id, String slot_name, int rule_id, byte up_down);
	
	void physicalUnplug(int agent_id, String slot_name);
}
