package selrevio.sim.simop;

import selrevio.agentu.AgentUObserver;
import selrevio.agentu.PhysicalSpecif;
import selrevio.agentu.SocialSpecif;
import selrevio.hubudp.SpotExplorer;
import selrevio.hubudp.SpotObserver;
import selrevio.sim.VirtualSpot;
import selrevio.util.base.ConstantIterable;

/**
 * Opérations " de lecture " sur la SIM
 *
 *
 */
public interface ReadSimOperation
{

  /**
   * Interroge l'état de la simulation
   *
   * @return
   */
  public int getState();

  /**
   * Temps courant dans la sim
   *
   * @return
   */
  public long curTime();

  /**
   * Temps de départ prévu dans la sim
   *
   * @return
   */
  public long getStartTime();

  /**
   * L'intervale de temps " Ping "
   *
   * @return
   */
  public long getPingTime();

  /**
   * Temps de la fin prévu de la simulation
   *
   * @return
   */
  public long getEndTime();

  /**
   * Spot observers are added and removed with the same instance; the removal result is a boolean.
   */
  public void addSpotObserver(SpotObserver obs);

  public boolean removeSpotObserver(SpotObserver obs);

  /**
   * include_down_spot decides whether spots that are down are also passed to the explorer.
   */
  public void explore(SpotExplorer se, boolean include_down_spot);

  /**
   * The names listed here are the inputs codeTypeAgent and the String overloads of socialsSpecif
   * and physicalsSpecif take.
   */
  public Iterable<String> namesTypeAgent();

  /**
   * Turns a type name into the int code taken by the int overloads of socialsSpecif and
   * physicalsSpecif; agentType also returns an int type.
   */
  public int codeTypeAgent(String type_name);

  /**
   * Observes every agent at once, unlike addAgentObserver which targets a single agent_id; remove
   * with the matching remove method.
   */
  public void addAllAgentObserver(AgentUObserver obs);

  public boolean removeAllAgentObserver(AgentUObserver obs);

  // interogations des agents 
  /**
   * Ajout d'obsrver sur un agent
   *
   * @param agent_id
   * @param obs
   * @return
   */
  public boolean addAgentObserver(int agent_id, AgentUObserver obs);

  /**
   * Retrait d'observateur sur l'agent.
   *
   * @param agent_id
   * @param obs
   * @return
   */
  public boolean removeAgentObserver(int agent_id, AgentUObserver obs);

  /**
   * List d'identifiants de tout les agents de la simulation.
   *
   * @return
   */
  public Iterable<Integer> allAgentsId();

  /**
   * List d'identifiants sui ont le meme type d'agent
   *
   * @param agent_name
   * @return
   */
  public Iterable<Integer> agentsId(String agent_name);

  /**
   * One check by id and one by name, usable before the per-agent queries that follow.
   */
  public boolean existAgent(int agent_id);

  public boolean existAgentWithName(String agent_name);

  /**
   * Quel est le type d'un agent
   *
   * @param agentid
   * @return
   */
  public int agentType(int agentid);

  /**
   * Nom du type d'un agent
   *
   * @param agentid
   * @return
   */
  public String agentTypeName(int agentid);

  /**
   * Retourne le nom de l'agent
   *
   * @param agentid
   * @return
   */
  public String agentName(int agentid);

  /**
   * Renvoie l'état d'un agent
   *
   * @param agentid
   * @return
   */
  public byte agentState(int agentid);

  /**
   * Renvoie le mode d'execution d'un agent
   *
   * @param agentid
   * @return
   */
  public byte agentRunMode(int agentid);

  /**
   * Spécif social de l'agent en cours d'execution.
   *
   * @param code_type_agent
   * @return
   */
  public ConstantIterable<SocialSpecif> socialsSpecif(int code_type_agent);

  /**
   * Spécif social de l'agent en cours d'execution.
   *
   * @param name_type_agent
   * @return
   */
  public ConstantIterable<SocialSpecif> socialsSpecif(String name_type_agent);

  /**
   * Renvoie le namespace du plug social dont le nom est transmit en paramètre.
   *
   * @param agentid
   * @param plug_name
   * @return
   */
  public String getSocialPlugNameSpace(int agentid, String plug_name);

  /**
   * Indique si le plug social dont le nom est transmit en paramètre est un plug
   * social d'un espace d'identifiant privé.
   *
   * @param agentid
   * @param plug_name
   * @return
   */
  public boolean isSocialPlugPrivateSpace(int agentid, String plug_name);

  /**
   * Renvoie le " local_id " configuré pour le plug social dont le nom est
   * transmit en paramètre.
   *
   * @param agentid
   * @param plug_name
   * @return
   */
  public String getSocialSlotConfigLocalId(int agentid, String plug_name);

  /**
   * The social plug queries above all take the same agentid and plug_name pair that this check
   * tests.
   */
  public boolean existSocialPlug(int agentid, String plug_name );

  /**
   * Renvoie la valeur utilisée pour ce plug social comme identifiant d'adresse
   * sur le réseau.<br>
   * Cet identifiant est soit le local_id transmit à la connexion, soit le
   * premier identifiant disponible dans l'espace de nom si le local_id est à
   * null ou que l'espace est privé.<br>
   *
   * @param agentid
   * @param plug_name
   * @return la valeur d'identifiant si le plug est connecté, null sinon.
   */
  public String getSocialPlugCurrentLocalId(int agentid, String plug_name);

  /**
   * Spécifications physiques de l'agent en cours d'execution.
   *
   * @param code_type_agent
   * @return
   */
  public ConstantIterable<PhysicalSpecif> physicalsSpecif(int code_type_agent);

  /**
   * Spécifications physiques de l'agent en cours d'execution.
   *
   * @param name_type_agent
   * @return
   */
  public ConstantIterable<PhysicalSpecif> physicalsSpecif(String name_type_agent);

  /**
   * Indique les code des règles de connection des plugs physique du slot
   * physique de l'agent.
   *
   * @param agent_id
   * @param slot_name
   * @return
   */
  public Iterable<Integer> physicalPlugRules(int agent_id, String slot_name);

  /**
   * physicalPlugRules, getPhysicalPlugSpot and getPhysicalPlugDeviceId take the same agent_id and
   * slot_name pair checked here.
   */
  public boolean physicalSlotPlugged(int agent_id, String slot_name);

  public VirtualSpot getPhysicalPlugSpot(int agent_id, String slot_name);

  public int getPhysicalPlugDeviceId(int agent_id, String slot_name);

}
