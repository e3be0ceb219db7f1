package test.agentu;

import selrevio.agentu.AgentUDescriptor;
import selrevio.agentu.ServerAU;
import selrevio.agentu.util.AgentLogger;
import selrevio.agentu.util.AgentUAdapter;
import selrevio.hubudp.Hub;
import selrevio.hubudp.HubUdp;
import selrevio.util.base.LaunchOption;
import selrevio.util.time.Pulse;

/**
 * AgentLogBlink les pulses des comportements et les messages logs des agents.
 * <br><br>Comportement du programme : 
 * <br>- ce programme se connecte sur le hub spécifié dans les arguments de lancement.
 * <br>- un agent de type AgentLogBlink est créé, observé par une instance AgentLogger et son exécution est lancée.
 * <br>- le comportement d'un agent de type AgentLogBlink est le suivant :
 * <br>  -> dès son lancement un pulse temporel périodique (3 secondes) est définie.
 * <br>  -> à chaque déclenchement de ce pulse un log "blink" est produit par l'agent.
 */
public class AgentLogBlink extends AgentUAdapter {
  /**
   * No slots are declared, so the agent only reacts to its own pulse.
   */
  public static final String physical_specif = "";
  public static final String social_specif = "";
  
  /**
   * mise en place du pulse sur l'agent.
   */
  @Override
  public void start(AgentUDescriptor aud, int ctx) {
    aud.log("started");
    // This pulse name must match the one tested in behavior().
    aud.loopPulse("log blink", 3000 /* toutes les 3 secs */, 3000, true);
  }
  
  /**
   * production du log à chaque déclenchement du pulse.
   */
  @Override
  public void behavior(AgentUDescriptor aud, Pulse pulse) {
    // Any other pulse is ignored.
    if (pulse.is("log blink")) aud.log("blink");
  }
   
  /**
   * programme principal.
   * @param hub_config arguments de lancement du programme.
   */
  public static void main(String[] hub_config) {
    // récupération des paramètres de lancement.
    LaunchOption options = new LaunchOption(hub_config);
    // The help option exits before joining the hub.
    if (options.existField("h")) { String tab = "    "; 
      System.out.println(
        " Programme AgentLogBlink : les pulses des comportements et les messages logs des agents.\n"+
        "  Comportement du programme : \n"+
        tab+"- ce programme se connecte sur le hub spécifié dans les arguments de lancement.\n"+
        tab+"- un agent de type AgentLogBlink est créé, observé par une instance AgentLogger et son exécution est lancée.\n"+
        tab+"- le comportement d'un agent de type AgentLogBlink est le suivant :\n"+
        tab+"  -> dès son lancement un pulse temporel périodique (3 secondes) est définie.\n"+
        tab+"  -> à chaque déclenchement de ce pulse un log \"blink\" est produit par l'agent.\n"+
        "\n"+
        " Arguments de lancement possibles (tous facultatifs, sauf mention contraire):"
      );
      System.out.println(HubUdp.hubOptions(tab, true)); return; 
    }
    
    System.out.println("[AgentLogBlink] programme lancé");
    
    // connexion à un hub UDP, création du serveur d'agent.
    Hub hub = HubUdp.joinHub(options, true);
    // In main the logger is attached without checking -trace, so the "blink" logs are always
    // observed.
    ServerAU servau = ServerAU.newServer(hub);
    
    // création de l'agent et exécution.
    int agent_id = servau.createAgent(AgentLogBlink.class, "agent b");

    // l'agent est observé par un logger.
    new AgentLogger(servau, 3).observeAgent(agent_id);
    
    // lancement de l'agent.
    servau.runAgent(agent_id);
  }
}
