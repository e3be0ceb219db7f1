package selrevio.agentu;

import java.util.HashMap;
import java.util.Map;

import selrevio.agentu.implementation.RTAgentManager;
import selrevio.hubudp.Hub;
import selrevio.hubudp.HubUdp;
import selrevio.hubudp.Spot;
import selrevio.util.base.ConstantIterable;
import selrevio.util.databytes.DataReader;
import selrevio.util.value.Value;

public class ServerAU
{
	private static Map<String, ServerAU> persitentServer = new HashMap<>();
	
	RTAgentManager dbagent;
	
	private ServerAU(Hub hub, String name)
	{
		dbagent = new RTAgentManager(hub, this, name);
	}
	
	public static ServerAU newServer(Hub hub)
	{
		if (hub == null)
			hub = HubUdp.joinLocalHub();
		return new ServerAU(hub, null);
	}

	public static synchronized ServerAU get(Hub hub, String name)
	{
		if (hub == null)
			hub = HubUdp.joinLocalHub();
		
		ServerAU serv = persitentServer.get(name);
		if (serv == null)
		{
			serv = new ServerAU(hub, name);
			persitentServer.put(name, serv);
		}
		else
		{
			if (serv.dbagent.kernel.hub != hub)
				return null;
		}
		
		return serv;
	}

	/**
	 * create a type agent on the server agent (if the type isn't already created).
	 * 
	 * @param classe
	 * @return the code_type agent on the server.
	 */
	public int addTypeAgent(Class <? extends AgentU> classe)
	{
		return dbagent.addTypeAgent(classe.getName(), classe);
	}
	
	/**
	 * create a type agent (class) on the server agent (if the type isn't already created).
	 * 
	 * @param type_name the arbitrary name of this type
	 * @param classe the compiled class
	 * @return the code_type agent on the server.
	 */
	public int addTypeAgent(String type_name, Class <? extends AgentU> classe)
	{
		return dbagent.addTypeAgent(type_name, classe);
	}

	public Iterable<String> namesTypeAgent()
	{
		return dbagent.namesTypeAgent();
	}


	/**
	 * give the code of an agent type (on agent server).
	 * 
	 * @param name_type_agent the name of the type on agent server.
	 * @return the type code on agent server.
	 */
	public int codeTypeAgent(String name_type_agent)
	{
		return dbagent.codeTypeAgent(name_type_agent);
	}

	/**
	 * create an agent on agent server with the following parameters,
	 * where the type agent's class is added automatically before.
	 * 
	 * @param classe the class (compiled) associated to the futur agent.
	 * @param agent_name the arbitrary name of the futur agent (can be null).
	 * @return the local number of the agent on agent server.
	 */
	public int createAgent(Class <? extends AgentU> classe,
												String agent_name)
	{
		int code_type = addTypeAgent(classe);
		return dbagent.newAgent(code_type, agent_name, null);
	}

	/**
	 * create an agent on agent server with the following parameters.
	 * 
	 * @param code_type the type (on agent server) of the futur agent (can be created with {@link #addTypeAgent(String, Class)}).
	 * @param agent_name the arbitrary name of the futur agent (can be null).
	 * @return the local number of the agent on agent server.
	 */
	public int createAgent(int code_type,
												String agent_name)
	{
		return dbagent.newAgent(code_type, agent_name, null);
	}

	/**
	 * create an agent on agent server with the following parameters.
	 * 
	 * @param type_name the name of the type (on agent server) of the futur agent (can be created with {@link #addTypeAgent(String, Class)}).
	 * @param agent_name the arbitrary name of the futur agent (can be null).
	 * @return the local number of the agent on agent server.
	 */
	public int createAgent(String type_name,
												String agent_name)
	{
		return dbagent.newAgent(type_name, agent_name, null);
	}

	/**
	 * create an agent on agent server with the following parameters,
	 * where the type agent's class is added automatically before.
	 * 
	 * @param classe the class (compiled) associated to the futur agent.
	 * @param agent_name the arbitrary name of the futur agent (can be null).
	 * @param config_behavior the initial configuration of the agent.
	 * @return the local number of the agent on agent server.
	 */
	public int createAgent(Class <? extends AgentU> classe,
												String agent_name, Value config_behavior)
	{
		int code_type = addTypeAgent(classe);
		return dbagent.newAgent(code_type, agent_name, config_behavior);
	}

	/**
	 * create an agent on agent server with the following parameters.
	 * 
	 * @param code_type the type (on agent server) of the futur agent (can be created with {@link #addTypeAgent(String, Class)}).
	 * @param agent_name the arbitrary name of the futur agent (can be null).
	 * @param config_behavior the initial configuration of the agent.
	 * @return the local number of the agent on agent server.
	 */
	public int createAgent(int code_type,
												String agent_name, Value config_behavior)
	{
		return dbagent.newAgent(code_type, agent_name, config_behavior);
	}

	/**
	 * create an agent on agent server with the following parameters.
	 * 
	 * @param type_name the name of the type (on agent server) of the futur agent (can be created with {@link #addTypeAgent(String, Class)}).
	 * @param agent_name the arbitrary name of the futur agent (can be null).
	 * @param config_behavior the initial configuration of the agent.
	 * @return the local number of the agent on agent server.
	 */
	public int createAgent(String type_name,
			String agent_name, Value config_behavior)
	{
		return dbagent.newAgent(type_name, agent_name, config_behavior);
	}

	/**
	 * remove an agent on agent server.
	 * 
	 * @param agent_id its local number
	 */
	public boolean removeAgent(int agent_id)
	{
		return dbagent.removeAgent(agent_id);
	}
	
	/**
	 * rename an agent on agent server.
	 * 
	 * @param agent_id its local number
	 * @param name its new name
	 */
	boolean renameAgent(int agent_id, String name)
	{
		return dbagent.renameAgent(agent_id, name);
	}
	
	/**
	 * retype an agent on agent server.
	 * 
	 * @param agent_id its local number
	 * @param code_type its new type (on agent server).
	 */
	boolean retypeAgent(int agent_id, int code_type)
	{
		return dbagent.retypeAgent(agent_id, code_type);
	}
	
	/**
	 * retype an agent on agent server.
	 * 
	 * @param agent_id its local number
	 * @param type_name its new type (on agent server).
	 */
	boolean retypeAgent(int agent_id, String type_name)
	{
		return dbagent.retypeAgent(agent_id, type_name);
	}
	
	/**
	 * give all agents id (on agent server).
	 * @return the tables of agents id with the starting index.
	 */
	public Iterable<Integer> allAgentsId()
	{
		return dbagent.allAgentsId();
	}
	
	/**
	 * give all agents id (on agent server) with this name.
	 * @param agent_name 
	 * @return the tables of agents id with the starting index.
	 */
	public Iterable<Integer> agentsId(String agent_name)
	{
		return dbagent.agentsId(agent_name);
	}
	

	public boolean existAgent(int agentId)
	{
		return dbagent.existAgent(agentId);
	}
	
	public boolean existAgentWithName(String agent_name)
	{
		return dbagent.existAgentWithName(agent_name);
	}
	
	public int agentType(int agentId)
	{
		return dbagent.agentType(agentId);
	}
	
	public String agentTypeName(int agentId)
	{
		return dbagent.agentTypeName(agentId);
	}
	
	public String agentName(int agentId)
	{
		return dbagent.agentName(agentId);
	}
	
	public byte agentState(int agentId)
	{
		return dbagent.agentState(agentId);
	}
	
	public byte agentRunMode(int agentId)
	{
		return dbagent.agentRunMode(agentId);
	}
	

	/**
	 * start an agent on agent server.
	 * 
	 * @param agent_id its local number
	 */
	public boolean runAgent(int agentId)
	{
		return dbagent.runAgent(agentId);
	}

	/**
	 * stop an agent on agent server (running for now).
	 * 
	 * @param agent_id its local number
	 */
	public boolean stopAgent(int agentId)
	{
		return dbagent.stopAgent(agentId);
	}

	/**
	 * pause an agent on agent server (running for now).
	 * 
	 * @param agent_id its local number
	 */
	public boolean pauseAgent(int agentId)
	{
		return dbagent.pauseAgent(agentId);
	}
	
	/**
	 * change run mode of an agent on agent server (running for now).
	 * 
	 * @param agent_id its local number
	 */
	public boolean changeRunModeAgent(int agentId, byte run_mode)
	{
		return dbagent.changeRunModeAgent(agentId, run_mode);
	}
	

	public void addAllAgentObserver(AgentUObserver obs)
	{
		dbagent.addAllAgentObserver(obs, false);
	}
	
	public boolean removeAllAgentObserver(AgentUObserver obs)
	{
		return dbagent.removeAllAgentObserver(obs, false);
	}
 
	public boolean addAgentObserver(int agentId, AgentUObserver obs)
	{
		return dbagent.addAgentObserver(agentId, obs, false);
	}
	
	public boolean removeAgentObserver(int agentId, AgentUObserver obs)
	{
		return dbagent.removeAgentObserver(agentId, obs, false);
	}

	
	
	/**
	 * give all constants social plugs for on agent type.
	 * 
	 * @param code_type the code type on the agent server
	 * @return the constants social plugs if the agent exist, null else.
	 */
	public ConstantIterable<SocialSpecif> socialsSpecif(int code_type_agent)
	{
		return dbagent.socialsSpecif(code_type_agent);
	}
	
	/**
	 * give all constants social plugs for on agent type.
	 * 
	 * @param code_type the code type on the agent server
	 * @return the constants social plugs if the agent exist, null else.
	 */
	public ConstantIterable<SocialSpecif> socialsSpecif(String name_type_agent)
	{
		return dbagent.socialsSpecif(name_type_agent);
	}
	

	/**
	 * add a social link on agent.
	 * @param agent_id its local number
	 * @param name_slot its social slot name
	 * @param name_space its name's space (or null if private)
	 * @param password its password
	 * @param local_id its local id on this social link (or null if key)
	 * @return true or false if the agent exist and the social slot is free.
	 */
	public byte setSocialPlug(int agentId, 
														String name_slot,
														String name_space, 
														String password, 
														String local_id)
	{
		return dbagent.setSocialPlug(agentId, name_slot, name_space, password, local_id);
	}

	public boolean existSocialPlug(int agentId, String name_slot)
	{
		return dbagent.existSocialPlug(agentId, name_slot);
	}
	
	public String getSocialPlugNameSpace(int agentId, String name_slot)
	{
		return dbagent.getSocialPlugNameSpace(agentId, name_slot);
	}
	
	public boolean isSocialPlugPrivateSpace(int agentId, String name_slot)
	{
		return dbagent.isSocialPlugPrivateSpace(agentId, name_slot);
	}

	
	public String getSocialSlotConfigLocalId(int agentId, String name_slot)
	{
		return dbagent.getSocialSlotConfigLocalId(agentId, name_slot);
	}
	

	public String getSocialPlugCurrentLocalId(int agentId, String name_slot)
	{
		return dbagent.getSocialPlugCurrentLocalId(agentId, name_slot);
	}

	

	public ConstantIterable<PhysicalSpecif> physicalsSpecif(int code_type_agent)
	{
		return dbagent.physicalsSpecif(code_type_agent);
	}
	
	public ConstantIterable<PhysicalSpecif> physicalsSpecif(String name_type_agent)
	{
		return dbagent.physicalsSpecif(name_type_agent);
	}
	

	public Iterable<Integer> physicalPlugRules(int agentId, String name_slot)
	{
		return dbagent.physicalPlugRules(agentId, name_slot);
	}
	
	/**
	 * Ajoute une règle au début de la liste.
	 * 
	 * @param agentId
	 * @param name_slot
	 * @param rule
	 * @return
	 */
	public int addPhysicalPlugRule(int agentId, String name_slot, DataReader rule)
	{		
		PhysicalPlugRule pprule = PhysicalPlugRule.parse(rule);
		rule.dispose();
		return dbagent.addPhysicalPlugRule(agentId, name_slot, pprule);
	}

	/**
	 * Ajoute une règle au début de la liste.
	 * 
	 * @param agentId
	 * @param name_slot
	 * @param rule
	 * @return
	 */
	public int addPhysicalPlugRule(int agentId, String name_slot, String rule)
	{
		return addPhysicalPlugRule(agentId, name_slot, Value.parse(rule));
	}
	
	/**
	 * Ajoute une règle au début de la liste.
	 * 
	 * @param agentId
	 * @param name_slot
	 * @param rule
	 * @return
	 */
	public int addPhysicalPlugRule(int agentId, String name_slot, Value rule)
	{		
		PhysicalPlugRule pprule = PhysicalPlugRule.parse(rule);
		return dbagent.addPhysicalPlugRule(agentId, name_slot, pprule);
	}
	
	/**
	 * Ajoute une règle au début de la liste.
	 * 
	 * @param agentId
	 * @param name_slot
	 * @param rule
	 * @return
	 */
	public int addPhysicalPlugRule(int agentId, String name_slot, PhysicalPlugRule rule)
	{
		return dbagent.addPhysicalPlugRule(agentId, name_slot, rule);
	}
	
	public byte movePhysicalPlugRule(int agentId, String name_slot, byte rule_id, byte direction)
	{
		return dbagent.movePhysicalPlugRule(agentId, name_slot, rule_id, direction);
	}
	
	public int removePhysicalPlugRule(int agentId, String name_slot, byte rule_id)
	{
		return dbagent.removePhysicalPlugRule(agentId, name_slot, rule_id);
	}
	
	public boolean physicalSlotPlugged(int agentId, String name_slot)
	{
		return dbagent.physicalSlotPlugged(agentId, name_slot);
	}
	
	public Spot getPhysicalPlugSpot(int agentId, String name_slot)
	{
		return dbagent.getPhysicalPlugSpot(agentId, name_slot);
	}

	public int getPhysicalPlugDeviceId(int agentId, String name_slot)
	{
		return dbagent.getPhysicalPlugDeviceId(agentId, name_slot);
	}
}
