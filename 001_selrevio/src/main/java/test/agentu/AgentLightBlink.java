package test.agentu;

import selrevio.agentu.AgentUDescriptor;
import selrevio.agentu.ServerAU;
import selrevio.agentu.util.AgentLogger;
import selrevio.agentu.util.AgentUAdapter;
import selrevio.hubudp.Hub;
import selrevio.hubudp.HubUdp;
import selrevio.uda.Device;
import selrevio.util.base.LaunchOption;
import selrevio.util.time.Pulse;

/**
 * * AgentLightBlink l'interaction d'un agent avec un device automatiquement pluggué sur un slot physique.
 * <br><br>NB: ce programme s'utilise avec un device de type LIGHT sur le réseau (ce peut être par exemple
 * <br>        tools.uda.DLightUDP).
 * <br><br>Comportement du programme : 
 * <br>- ce programme se connecte sur le hub spécifié dans les arguments de lancement.
 * <br>- un agent de type AgentLightBlink est créé et son exécution est lancée.
 * <br>- une règles de plug physique lui est affecté à l'agent afin de cabler automatiquement un device
 * <br>- de type LIGHT sur son slot physique "lumière".
 * <br>- le comportement d'un agent de type AgentLightBlink est le suivant :
 * <br>  -> dès son lancement un pulse temporel périodique (3 secondes) est définie.
 * <br>  -> à chaque déclenchement de ce pulse, si le slot "lumière" est pluggué une action de changement
 * <br>     de valeur (on/off) est envoyée au device correspondant.
 * 
 */
public class AgentLightBlink extends AgentUAdapter {
  /**
   * The slot name "lumiere" must match the slot named in the plug rule added in main.
   */
  public static final String physical_specif = "lumiere : LIGHT";
  public static final String social_specif = "";
  
  /**
   * Null until a device is plugged, and reset to null on unplug. behavior() checks it before each
   * action.
   */
  Device laLumiere = null;
  /**
   * The state is not reset on unplug, so after a replug the blinking continues from the last
   * value.
   */
  boolean light_state = false;
  
  @Override
  public void start(AgentUDescriptor aud, int ctx) {
    aud.log("started");
    // This pulse name must match the one tested in behavior().
    aud.loopPulse("blink light", 3000 /* toutes les 3 secs */, 3000, true);
  }
  
  /**
   * si la lumière est pluggué allume/eteint la lumière à chaque déclenchement du pulse.
   */
  @Override
  public void behavior(AgentUDescriptor aud, Pulse pulse) {
    // The null check comes first, so pulses that fire with no device plugged leave light_state
    // unchanged.
    if (laLumiere != null && pulse.is("blink light")) {
      light_state = !light_state;
      aud.log("blink -> "+light_state);
      
      // on allume/eteint la lumière.
      laLumiere.action(0, light_state ? 1 : 0);
    }
  }
  
  // dès qu'un device est plugé sur le slot physique "lumière" on enregistre la référence vers le device.
  @Override
  public void notifyPlugDevice(AgentUDescriptor aud, String slot_name, Device device) {
    aud.log("nouveau plug sur le slot "+slot_name);
    // slot_name is not checked. The agent declares only one physical slot, so any plugged device
    // is taken as the light.
    laLumiere = device;
  }
  @Override
  public void notifyUnplugDevice(AgentUDescriptor aud, String slot_name) {
    aud.log("suppresion du plug sur le slot "+slot_name);
    laLumiere = null;
  }
  @Override
  public void notifyChangeDevice(AgentUDescriptor aud, String slot_name, Device device) {
    aud.log("changement de plug sur le slot "+slot_name);
    // The new device simply replaces the old one. The blink state carries over.
    laLumiere = device;
  }
   
  /**
   * programme principal.
   * @param hub_config arguments de lancement du programme.
   */
  public static void main(String[] hub_config) {
    // récupération des paramètres de lancement.
    LaunchOption options = new LaunchOption(hub_config);
    if (options.existField("h")) { 
      String tab = "    "; 
      System.out.println(
        " Programme AgentLightBlink : l'interaction d'un agent avec les devices pluggués sur ses slots physiques.\n"+
        "  NB: ce programme s'utilise avec un device de type LIGHT sur le réseau (ce peut être par exemple\n"+
        "\t   le programme tools.uda.DLightUDP).\n"+
        "  Comportement du programme : \n"+
        tab+"- ce programme se connecte sur le hub spécifié dans les arguments de lancement.\n"+
        tab+"- un agent de type AgentLightBlink est créé et son exécution est lancée.\n"+
        tab+"- une règles de plug physique lui est affecté à l'agent afin de cabler automatiquement un device\n"+
        tab+"- de type LIGHT sur son slot physique \"lumière\".\n"+
        tab+"- le comportement d'un agent de type AgentLightBlink est le suivant :\n"+
        tab+"  -> dès son lancement un pulse temporel périodique (3 secondes) est définie.\n"+
        tab+"  -> à chaque déclenchement de ce pulse, si le slot \"lumière\" est pluggué une action de changement\n"+
        tab+"     de valeur (on/off) est envoyée au device correspondant.\n"+
        "\n"+
        " Arguments de lancement possibles (tous facultatifs, sauf mention contraire):\n"+
        tab+"-trace : active le mode de traçage des logs et des changements d'état de l'agent"
      );
      // The help option exits before joining the hub or creating any agent.
      System.out.println(HubUdp.hubOptions(tab, true)); return; 
    }
    
    System.out.println("[AgentLightBlink] programme lancé");
    
    // connexion à un hub UDP, création du serveur d'agent.
    Hub hub = HubUdp.joinHub(options, true);
    ServerAU servau = ServerAU.newServer(hub);
    
    // création de l'agent et exécution.
    int agent_id = servau.createAgent(AgentLightBlink.class, null);

    // l'agent est observé par un logger.
    if (options.existField("trace")) new AgentLogger(servau, 3).observeAgent(agent_id);
    
    // lancement de l'agent.
    servau.runAgent(agent_id);

    // mise en place d'une règles de plug automatique, sur le nom du slot physique "lumière".
    // seuls les devices qui renseignent le champ info.TYPE = LIGHT seront pluggués sur le slot.
    servau.addPhysicalPlugRule(agent_id, "lumiere", "{ device : [ TYPE , LIGHT ] }");
  }
}
