package selrevio.agentu;

import selrevio.hubudp.Spot;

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
	 * @param agent_id its local number
	 * @param code_type its agent type (on agent server).
	 */
	void agentCreated(int agent_id, int code_type);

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
	 * @param new_state
	 * @param old_state
	 */
	void agentStateChange(int agent_id, byte new_state, byte old_state, byte context);
	

	/**
	 * change the run mode of an agent on agent server.
	 * 
	 * @param agent_id its local number
	 * @param new_run_mode
	 * @param old_run_mode
	 */
	void agentRunModeChange(int agent_id, byte new_run_mode, byte old_run_mode);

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
	void socialChange(int agent_id, String name_space, String password, String name_slot, String local_id);

	/**
	 * a social link has been succeded to plug to an agent.
	 * 
	 * @param agent_id its local number
	 * @param name_space
	 * @param local_id the id of social link (on the agent).
	 */
	void socialPlug(int agent_id, String name_space, String local_id, int state);

	/**
	 * a social link has been disconnect
	 * 
	 * @param agent_id its local number
	 * @param local_id the id of social link on the agent.
	 */
	void socialUnplug(int agent_id, String local_id, int code);

	void physicalPlug(int agent_id, String slot_name, Spot device, int trueDeviceType);
	
	void physicalChange(int agent_id, String slot_name, Spot device, int trueDeviceType);
	
	void physicalPlugRuleAdded(int agent_id, String slot_name, int device, int add_mode, PhysicalPlugRule rule);
	
	void physicalPlugRuleRemoved(int agent_id, String slot_name, int device);
	
	void physicalPlugRuleMoved(int agent_id, String slot_name, int device, byte up_down);
	
	void physicalUnplug(int agent_id, String slot_name);
}
