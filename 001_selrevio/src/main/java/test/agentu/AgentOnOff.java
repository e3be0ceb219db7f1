package test.agentu;

import selrevio.agentu.AgentUDescriptor;
import selrevio.agentu.PhysicalPlugRule;
import selrevio.agentu.ServerAU;
import selrevio.agentu.util.AgentLogger;
import selrevio.agentu.util.AgentUAdapter;
import selrevio.hubudp.Hub;
import selrevio.hubudp.HubUdp;
import selrevio.uda.Device;
import selrevio.uda.UDA;
import selrevio.util.base.LaunchOption;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.DataWriter;

/**
 * AgentOnOff les plugs des slots physiques des agents.
 * <br><br>NB: ce programme s'utilise avec un device de type LIGHT (ce peut être par exemple le programme
 * <br>        tools.uda.DLightUDP) et un device de type BUTTON (par exemple tools.uda.DButtonUDP).
 * <br><br>Comportement du programme : 
 * <br>- ce programme se connecte sur le hub spécifié dans les arguments de lancement.
 * <br>- un agent de type AgentOnOff est créé et son exécution est lancée.
 * <br>- une règles de plug physique lui est affecté à l'agent afin de cabler automatiquement un device
 * <br>- de type LIGHT sur son slot physique "lumière".
 * <br>- une règles de plug physique lui est affecté à l'agent afin de cabler automatiquement un device
 * <br>- de type BUTTON sur son slot physique "bouton".
 * <br>- le comportement d'un agent de type AgentOnOff est le suivant :
 * <br>  -> à chaque fois quand changement de valeur se produit sur le capteur de son slot "bouton"
 * <br>      une action de changement de valeur (on/off) est envoyée vers le device du slot "lumiere".
 */
public class AgentOnOff extends AgentUAdapter {
  /**
   * The slot names "bouton" and "lumiere" must match the getDevice() calls in event() and the slot
   * names in the rules added in main. The tabs and trailing ";" are kept as written.
   */
  public static final String physical_specif = "bouton \t: \tBUTTON\t;lumiere\t: \tLIGHT\t;";
  public static final String social_specif = "";
  
  /**
   * Both references are set together on ALL_PLUGGED and cleared together on MISSING_PLUG, so they
   * are either both null or both set.
   */
  Device leBouton = null;
  Device laLumiere = null;
  
  @Override
  public void event(AgentUDescriptor aud, int event_code, int event_args) {
    switch (event_code) {
      // tous les slots sont pluggués : on enregistre les références vers les devices.
      case ALL_PLUGGED : 
        leBouton = aud.getDevice("bouton");
        laLumiere = aud.getDevice("lumiere");
        aud.log("full plug !");
      break;
      // Both references are cleared even if only one slot lost its device, so button changes stop
      // reaching the light until every slot is plugged again.
      case MISSING_PLUG :
        leBouton = null;
        laLumiere = null;
        aud.log("break plug !");
      break;
    }
  }
  
  /**
   * These notifications only log. The device references come from the ALL_PLUGGED event.
   */
  @Override
  public void notifyPlugDevice(AgentUDescriptor aud, String slot_name, Device device) {
    aud.log("nouveau plug sur le slot "+slot_name);
  }
  @Override
  public void notifyUnplugDevice(AgentUDescriptor aud, String slot_name) {
    aud.log("suppresion du plug sur le slot "+slot_name);
  }
  @Override
  public void notifyChangeDevice(AgentUDescriptor aud, String slot_name, Device device) {
    aud.log("changement de plug sur le slot "+slot_name);
  }
  
  /**
   * reporte la valeur du capteur 0 du bouton sur l'action 0 de la lumière.
   */
  public void sensorValue(AgentUDescriptor aud, String slot_name, Device device, int sensor_id, int new_value) {
    // The identity test fails while leBouton is null, which keeps laLumiere from being used
    // unplugged. The sensor value is passed unchanged, so the light follows the button state
    // rather than toggling.
    if (device == leBouton && sensor_id == 0) laLumiere.action(0, new_value);
  }
  
  /**
   * programme principal.
   * @param config arguments de lancement du programme.
   */
  public static void main(String[] config) {
    // récupération des paramètres de lancement.
    LaunchOption options = new LaunchOption(config);
    if (options.existField("h")) { 
      String tab = "    ";
      System.out.println(
        " Programme AgentOnOff : les plugs des slots physiques des agents.\n"+
        "  NB: ce programme s'utilise avec un device de type LIGHT (ce peut être par exemple le programme\n"+
        "\t   tools.uda.DLightUDP) et un device de type BUTTON (par exemple tools.uda.DButtonUDP).\n"+
        "  Comportement du programme : \n"+
        tab+"- ce programme se connecte sur le hub spécifié dans les arguments de lancement.\n"+
        tab+"- un agent de type AgentOnOff est créé et son exécution est lancée.\n"+
        tab+"- une règles de plug physique lui est affecté à l'agent afin de cabler automatiquement un device\n"+
        tab+"- de type LIGHT sur son slot physique \"lumière\".\n"+
        tab+"- une règles de plug physique lui est affecté à l'agent afin de cabler automatiquement un device\n"+
        tab+"- de type BUTTON sur son slot physique \"bouton\".\n"+
        tab+"- le comportement d'un agent de type AgentOnOff est le suivant :\n"+
        tab+"  -> à chaque fois quand changement de valeur se produit sur le capteur de son slot \"bouton\"\n"+
        tab+"      une action de changement de valeur (on/off) est envoyée vers le device du slot \"lumiere\".\n"+
        "\n"+
        " Arguments de lancement possibles (tous facultatifs, sauf mention contraire):\n"+
        tab+"-trace : active le mode de traçage des logs et des changements d'état de l'agent\n"+
        tab+"-lgid SPOT_ID_L : la règle de plug appliquée sur le slot \"lumiere\" ciblera spécifiquement\n"+
        tab+" le spot dont l'identifiant global a la valeur SPOT_ID_L\n"+
        tab+"-bgid SPOT_ID_B : la règle de plug appliquée sur le slot \"bouton\" ciblera spécifiquement\n"+
        tab+" le spot dont l'identifiant global a la valeur SPOT_ID_B"
      );
      System.out.println(HubUdp.hubOptions(tab, true)); return;
    }
    
    System.out.println("[AgentOnOff] programme lancé");
    
    // connexion à un hub UDP, création du serveur d'agent.
    Hub hub = HubUdp.joinHub(options, true);
    ServerAU servau = ServerAU.newServer(hub);
    
    // création de l'agent et exécution.
    int agent_id = servau.createAgent(AgentOnOff.class, "agent o/n");

    // l'agent est observé par un logger.
    if (options.existField("trace")) new AgentLogger(servau, 3).observeAgent(agent_id);
    
    // lancement de l'agent.
    servau.runAgent(agent_id);

    // A null default means the option was not given, which selects the unrestricted branch below.
    String lgid = options.val("lgid", null);
    String bgid = options.val("bgid", null);
    
    // mise en place d'une règle de plug automatique sur le slot physique "lumiere",
    // restreinte au spot d'identifiant global lgid s'il est fourni.
    PhysicalPlugRule rule;
    
    // Rule bytes are written in the order parse() reads them: a leading ALL, then either ALL or ID
    // followed by the spot id, then TYPE followed by the device type.
    DataWriter wdesc_rule = DataBytes.writer().b(PhysicalPlugRule.ALL);
    if (lgid == null) wdesc_rule.b(PhysicalPlugRule.ALL); else wdesc_rule.b(PhysicalPlugRule.ID).s(lgid);
    wdesc_rule.b(PhysicalPlugRule.TYPE).i(UDA.LIGHT);
    // flushReader() turns the written bytes into the input that parse() expects.
    rule = PhysicalPlugRule.parse(wdesc_rule.flushReader());
    servau.addPhysicalPlugRule(agent_id, "lumiere", rule);
    
    // même chose pour le slot "bouton", restreinte au spot d'identifiant global bgid s'il est fourni.
    wdesc_rule = DataBytes.writer().b(PhysicalPlugRule.ALL);
    // Same byte layout as the "lumiere" rule, using bgid and the BUTTON type.
    if (bgid == null) wdesc_rule.b(PhysicalPlugRule.ALL); else wdesc_rule.b(PhysicalPlugRule.ID).s(bgid);
    wdesc_rule.b(PhysicalPlugRule.TYPE).i(UDA.BUTTON);
    rule = PhysicalPlugRule.parse(wdesc_rule.flushReader());
    // Both rules are added after runAgent(), so the agent is already running when its slots start
    // to be plugged.
    servau.addPhysicalPlugRule(agent_id, "bouton", rule);
  }
}
