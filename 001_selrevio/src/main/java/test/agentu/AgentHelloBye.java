/*
 * Runs a test agent that prints a greeting when its avatar is plugged, a farewell on stop, and a
 * message on pause and resume. The agent whose config string is "master" takes the alias "OPAL RT"
 * and prints alias removals it sees in the space. Every other agent starts the "sendToMaster"
 * pulse; behavior then mails a fixed payload to that alias, and receive prints whatever arrives.
 * main reads the launch options, joins a UDP hub, builds a ServerAU and creates agents according
 * to -opal, -m and -mp.
 */
package test.agentu;

import selrevio.agentu.AgentUDescriptor;
import selrevio.agentu.ServerAU;
import selrevio.agentu.util.AgentLogger;
import selrevio.agentu.util.AgentUAdapter;
import selrevio.hubudp.Hub;
import selrevio.hubudp.HubUdp;
import selrevio.ubiquity.space.Avatar;
import selrevio.ubiquity.space.Participant;
import selrevio.ubiquity.space.alias.AliasListener;
import selrevio.ubiquity.space.mailbox.MailBox;
import selrevio.ubiquity.space.mailbox.Message;
import selrevio.util.base.LaunchOption;
import selrevio.util.time.Pulse;
import selrevio.util.value.Value;

public class AgentHelloBye extends AgentUAdapter implements AliasListener {
  public static final String physical_specif = "";
  public static final String social_specif = "space : world;";
  
  String space_id = null;
  
  @Override
  public void start(AgentUDescriptor aud, int ctx) {
  }
  @Override
  public void notifyPlugAvatar(AgentUDescriptor aud, String slot, Avatar avatar, int ctx) {
    space_id = avatar.participant().localId();
    System.out.println("Hello ! I am "+space_id);
    Value config = aud.getConfig(); 
    // Only the agent that main creates under -opal carries the "master" config; agents created
    // without a config get null and take the else branch.
    if ((config != null) && config.s().equals("master")) {
      avatar.alias().setAlias("OPAL RT");
      avatar.participant().getSpace().addAliasListener(this);
    }
    else {
      // Both timing arguments are drawn once per agent at plug time, so with 60 agents the sends
      // are staggered rather than simultaneous.
      aud.loopPulse("sendToMaster", randInt(500, 3000), randInt(2000, 4000), false);
      avatar.alias().setAlias("alias_"+space_id);
    }
  }
  @Override
  public void stop(AgentUDescriptor aud, int ctx) {
    System.out.println("I was "+space_id+", Bye !");
  }
  @Override
  public void behavior(AgentUDescriptor aud, Pulse pulse) {
    if (pulse.is("sendToMaster")) {
      // "space" matches the slot name declared in social_specif.
      MailBox mbox = aud.getAvatar("space").mailBox();
      // The recipient is the master's alias with a leading "#".
      mbox.send("#OPAL RT", "test", Value.s("{  \"cs\": \"1#005#001\",  \"ds\": \"53.5774258456613\",  \"id_src\": \"102\",  \"alias\": \"WaterHeater_102\",  \"id_order\": \"1\",  \"resCode\": \"0\",  \"resDesc\": \"HW Temp returned\"}"));
    }
  }
  @Override
  public void event(AgentUDescriptor aud, int event_code, int event_args) {
    switch (event_code) {
      case PAUSED : 
        System.out.println("I am "+aud.getName()+" and i go sleep, Good night !");
      break;
      case RESUMED : 
        System.out.println("Good morning ! I am "+aud.getName()+" and i wake up."); 
      break;
    }
  }
  
  /**
   * Returns an integer in [min, max] inclusive: Math.random() is in [0,1), scaling by max-min+1
   * and adding min then truncating gives, for (500, 3000), a value from 500 to 3000.
   */
  public static int randInt(int min, int max) {
    return (int)(Math.random() * (max - min + 1) + min);
  }
  
  @Override
  public void receive(AgentUDescriptor aud, Avatar avatar, MailBox mailbox, Message mess) {
    System.out.println("["+space_id+"] message recu de "+mess.sender().localId()+" contenu : {"+mess.value().toString()+"}");
  }
  public void aliasAdded(Participant part, String alias, int priority) {
  }
  public void aliasRemoved(Participant part, String alias, int priority) {
    System.out.println("* Retrait de l'alias : participant_id = "+part.localId()+" // host_global_id = "+part.spot().getIdGlobal()+" alias = {"+alias+"}");
  }
  public void aliasPriorityChange(Participant part, String alias, int old_priority, int new_priority) {
  }
  public void aliasFocusChange(Participant part, String alias, boolean old_focus, boolean new_focus) {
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
        " Programme AgentHelloBye : permet de tester le lancement, la mise en pause et la reprise de l'exécution d'un agent.\n"+
        "  Comportement du programme : \n"+
        tab+"- ce programme se connecte sur le hub spécifié dans les arguments de lancement.\n"+
        tab+"- un agent de type AgentHelloBye est créé et son exécution est lancée.\n"+
        tab+"- le comportement d'un agent de type AgentHelloBye est le suivant :\n"+
        tab+"  -> dès son lancement il écrit le message \"Hello, I am XXX.\", avec XXX le nom de l'agent.\n"+
        tab+"  -> quand il est mis en pause il écrit \"I am XXX and i go sleep, Good night !\".\n"+
        tab+"  -> quand son exécution est relancé il écrit \"Good morning ! I am XXX and i wake up.\".\n"+
        tab+"  -> à l'arrêt de son exécution il est écrit \"I was XXX, Bye !\".\n"+
        "\n"+
        " Arguments de lancement possibles (tous facultatifs, sauf mention contraire):\n"+
        tab+"-trace : active le mode de traçage des logs et des changements d'état de l'agent\n"+
        tab+"-m : créés 60 agent de type AgentHelloBye\n"+
        tab+"-mp : créés 60 agent de type AgentHelloBye et fait une pause de 300ms entre chaque création.\n"
      );
      System.out.println(HubUdp.hubOptions(tab, true)); 
      // Leaving after the help text means the hub is never joined.
      return; 
    }
    
    System.out.println("[AgentHelloBye] programme lancé");
    
    // connexion à un hub UDP, création du serveur d'agent.
    Hub hub = HubUdp.joinHub(options, true);
    ServerAU servau = ServerAU.newServer(hub);
    
    // -opal creates the single master; it combines with -m or -mp, which add 60 non-master agents
    // alongside it.
    if (options.existField("opal")) {
      int agent_id = servau.createAgent(AgentHelloBye.class, null, Value.writer().set("master").toConstant());
      // Only the master and the single default agent get a logger; the 60 agents of -m and -mp
      // never do.
      if (options.existField("trace")) new AgentLogger(servau, 3).observeAgent(agent_id);
      servau.runAgent(agent_id);
    }

    if (options.existField("m") || options.existField("mp")) {
      // création de 60 agents de type AgentHelloBye, avec une pause de 300ms entre chaque création si "mp".
      for (int i = 0; i < 60; i++)  {
        int id = servau.createAgent(AgentHelloBye.class, null); 
        servau.runAgent(id);
        if (options.existField("mp")) {
          // An interruption is ignored and only cuts this 300 ms pause short.
          try { Thread.sleep(300); } catch (Exception e) {} 
        }
      }
      
      // Returning here keeps the default single agent below from also being created.
      return;
    }

    // Reached without -m or -mp, so plain launches and -opal launches each end up with exactly one
    // agent.
    if (!options.existField("opal")) {
      // sans -opal, -m ni -mp : un agent de type AgentHelloBye est créé et lancé.
      int agent_id = servau.createAgent(AgentHelloBye.class, null);
      if (options.existField("trace")) new AgentLogger(servau, 3).observeAgent(agent_id);
      servau.runAgent(agent_id);
    }
  }
}
