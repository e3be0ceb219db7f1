package selrevio.sim.simop;

import selrevio.agentu.AgentU;
import selrevio.agentu.PhysicalPlugRule;
import selrevio.sim.Pulsable;
import selrevio.sim.SmdValue;
import selrevio.sim.VirtualEnv;
import selrevio.sim.VirtualSpot;
import selrevio.uda.Device;
import selrevio.util.databytes.DataReader;
import selrevio.util.value.Value;

public interface StartSimOperation extends ReadSimOperation
{
    
  /**
   * Chargement du fichier " CarthUHO " de la simulation
   *
   * @param xl_name
   * @return
   */
  public boolean loadXeloc(String xl_name);

  /**
   * Fonction appelée par la boite de travail de la simulation pour le traçage.
   *
   * @param mess
   */
  public void log(String mess);

  /**
   * Ajout d'un nouvel objet pour le cycle de simulation.
   *
   * @param venv
   */
  public void addVirtualEnv(VirtualEnv venv);
  
  /**
   * Retrait d'un objet du cycle de simulation.
   *
   * @param venv
   * @return 
   */
  public boolean removeVirtualEnv(VirtualEnv venv);

  /**
   * Ajout d'un objet pour le pulse cardiaque de la simulation.
   * @param model
   */
  public void addPulsable(Pulsable model);
  
  /**
   * Retrait d'un objet du pulse cardiaque de la simulation.
   * @param model
   * @return 
   */
  public boolean removePulsable(Pulsable model);

  /**
   * Ajout d'une racine du système de management de DNS de la simulation.
   *
   * @param root_name
   * @param smd_file
   */
  public void setHostRootSMD(String root_name, String smd_file);

  /**
   * Ajout d'une racine du système de management de DNS de la simulation.
   *
   * @param root_name
   * @param root
   */
  public void setHostRootSMD(String root_name, SmdValue[] root);

  /**
   * Creation d'un nouveau spot.
   *
   * @param spot_name
   * @return
   */
  public VirtualSpot newSpot(String spot_name);

  /**
   * Le spot local.
   *
   * @return
   */
  public VirtualSpot localspot();

  /**
   * Liaison d'un device virtuel - la sim devient son slot - au spot local
   * @param D
   * @return 
   */
  public PhysicalPlugRule addDevice(Device D);
  
  /**
   * Retrait d'un device à la simulation
   * @param D
   * @return 
   */
  public boolean removeDevice(Device D);

  /**
   * Ajout d'un type d'agent dans la sim
   *
   * @param agent_class
   * @return
   */
  public int addTypeAgent(Class<? extends AgentU> agent_class);

  /**
   * Ajout d'un type d'agent dans la sim
   *
   * @param type_name
   * @param agent_class
   * @return
   */
  public int addTypeAgent(String type_name, Class<? extends AgentU> agent_class);

  public int createAgent(Class<? extends AgentU> agent_class, String agent_name, Value parameters);

  public int createAgent(int agent_type, String agent_name, Value parameters);

  public int createAgent(String type_name, String agent_name, Value parameters);

  public int createAgent(Class<? extends AgentU> agent_class, String agent_name);

  public int createAgent(int agent_type, String agent_name);

  /**
   * Creation d'un agent avec param par default.
   *
   * @param type_name
   * @param agent_name
   * @return
   */
  public int createAgent(String type_name, String agent_name);

  public boolean removeAgent(int agentid);

  public boolean changeRunModeAgent(int agentid, byte mode);

  /**
   * Connection d'un plug social d'un agent - s'il n'y a pas de connection la
   * variable de contexte est :
   * {@link SocialSpecif#CONTEXT_FORMAT_INVAL_CODE }.
   *
   * @param agentid
   * @param plug_name
   * @param name_space_id
   * @param name_space_pswd
   * @param local_id
   * @return
   */
  public byte setSocialPlug(int agentid, String plug_name, String name_space_id, String name_space_pswd, String local_id);

  /**
   * Ajout d'une règle de connection physique
   *
   * @param agentid
   * @param plug_name
   * @param rule_bytes
   * @return
   */
  public int addPhysicalPlugRule(int agentid, String plug_name, DataReader rule_bytes);

  /**
   * Ajout d'une règle de connection physique
   *
   * @param agentid
   * @param plug_name
   * @param rule_script
   * @return
   */
  public int addPhysicalPlugRule(int agentid, String plug_name, String rule_script);

  /**
   * Ajout d'une règle de connection physique
   *
   * @param agentid
   * @param plug_name
   * @param rule_val
   * @return
   */
  public int addPhysicalPlugRule(int agentid, String plug_name, Value rule_val);

  /**
   * Ajout d'une règle de connection physique
   *
   * @param agentid
   * @param plug_name
   * @param rule_impl
   * @return
   */
  public int addPhysicalPlugRule(int agentid, String plug_name, PhysicalPlugRule rule_impl);

  /**
   * Changement de l'ordre des règle PhysicalPlugRule
   *
   * @param agentid
   * @param plug_name
   * @param rule_id
   * @param direction
   * @return
   */
  public byte movePhysicalPlugRule(int agentid, String plug_name, byte rule_id, byte direction);

  /**
   * Retire une règle de connection physique - la connection est rompue - la
   * variable de contexte de retour vaut
   * {@link PhysicalSpecif#CONTEXT_FORMAT_INVAL_CODE } si ça ne marche pas.
   *
   * @param agentid
   * @param plug_name
   * @param rule_id
   * @return
   */
  public int removePhysicalPlugRule(int agentid, String plug_name, byte rule_id);

  @Deprecated
  public void addVirtaulEnv(VirtualEnv venv);
  
  @Deprecated
  public boolean removeVirtaulEnv(VirtualEnv venv);

}
