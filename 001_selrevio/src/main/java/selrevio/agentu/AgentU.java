package selrevio.agentu;

import selrevio.ubiquity.space.Avatar;
import selrevio.ubiquity.space.mailbox.MailBox;
import selrevio.ubiquity.space.mailbox.Message;
import selrevio.uda.Device;
import selrevio.util.time.Pulse;
import selrevio.util.value.Value;

/**
 * <p>
 * Les fonctions de callback d'un agent, exécutées par le kernel :
 * <ul>
 * <li> start : quand l'agent est mis en route (activé)
 * <li> stop : quand l'agent est arrêté (mais toujours présent en mémoire)
 * <li> event : un évènement système impactant l'agent (détaillé dans la méthode)
 * <li> behavior : le comportement associé à une pulsation
 * </ul>
 */
public interface AgentU
{
	byte NOT_POSSIBLE = -2;  // Erreur générique
	byte ERROR = -1;         // Erreur générique
	int OK = 1;              // Ok générique

	// Les états
	byte NOT_EXIST = 0;
	byte OFF = 1;
	byte PAUSE = 2;
	byte RUN = 3;

	static String stateToString(byte vstate)
	{
		switch (vstate)
		{
			case NOT_EXIST: return "NOT_EXIST";
			case OFF: return "OFF";
			case PAUSE: return "PAUSE";
			case RUN: return "RUN";
		}
		return "- unknow -";
	}

	// Les différents modes de fonctionnement (plugged vs pas plugged)
	byte ALL_PLUGGED = +12;
	byte MISSING_PLUG = +13;

	byte PAUSED = +10;
	byte RESUMED = +11;

	// Les différents objectifs que l'agent peut avoir
	byte MANUAL = +20;
	byte ALLWAYS_RUN = +21;

	byte BREAKPLUG_STOP = +22;
	byte BREAKPLUG_PAUSE = +23;


	byte OP_START = 30;
	byte OP_RESUME = 31;
	byte OP_PAUSE = 32;
	byte OP_STOP = 33;
	byte OP_REMOVE = 34;
	byte OP_SPACE_CHANGE = 35;
	byte OP_LOCAL_ID_RELEASE = 36;

	// Les contextes d'exécution
	byte RUN_MODE_UNPLUG = +40;
	byte RUN_MODE_PLUG = +41;

	byte DISTANT_ORDER = +42;
	byte LOCAL_ORDER = +43;

	byte INIT_SERVER = +44;
	byte SHUTDOWN = +45;


	static String ctxToString(byte vctx)
	{
		switch (vctx)
		{
			case RUN_MODE_UNPLUG: return "RUN_MODE_UNPLUG";
			case RUN_MODE_PLUG: return "RUN_MODE_PLUG";
			case DISTANT_ORDER: return "DISTANT_ORDER";
			case LOCAL_ORDER: return "LOCAL_ORDER";
			case INIT_SERVER: return "INIT_SERVER";
			case SHUTDOWN: return "SHUTDOWN";
			case PLUG_NOTIFICATION: return "PLUG_NOTIFICATION";
			case UNPLUG_NOTIFICATION: return "UNPLUG_NOTIFICATION";
		}
		return "- unknow -";
	}

	// Les évènements
	byte PLUG_NOTIFICATION = 46;
	byte UNPLUG_NOTIFICATION = 47;

	/**
	 * Appelé quand l'agent est mis en route (activé ou relancé).
	 * 
	 * @param self l'interface de l'agent pour effectuer des opérations d'inspection.
	 * @param ctx le contexte de démarrage.
	 */
	void start(AgentUDescriptor self, int ctx);

	/**
	 * Appelé quand l'agent est interrompu.
	 * 
	 * @param self l'interface de l'agent pour effectuer des opérations d'inspection.
	 * @param ctx le contexte de l'arrêt.
	 */
	void stop(AgentUDescriptor self, int ctx);
	
   /**
	 * Appelé lors des différents évènements :
	 * <ul>
	 * <li> OP_START, OP_STOP, OP_PAUSE, OP_RESUME, OP_REMOVE : l'agent est manipulé 
	 * <li> OP_LOCAL_ID_RELEASE : opération effectué durant uen modification de l'espace
	 * <li> OP_SPACE_CHANGE : l'espace est modifié (rejoint ou quitté)
	 * </ul>
	 * 
	 * @param self l'interface de l'agent pour effectuer des opérations d'inspection.
	 * @param typ le type d'évènement.
	 * @param param la ressource concernée par l'évènement (un id d'agent local, un localId d'espace ou rien).
	 */
	void event(AgentUDescriptor self, int typ, int param);

	/**
	 * Appelé après réception d'une pulsation, va déclencher les actions à effectuer selon
	 * le contexte.
	 * 
	 * @param self l'interface de l'agent pour effectuer des opérations d'inspection.
	 * @param pls la pulsation reçue.
	 */
	void behavior(AgentUDescriptor self, Pulse pls);



	/**
	 * Appelé lors de l'ajout d'un device.
	 * 
	 * @param self l'interface de l'agent pour effectuer des opérations d'inspection.
	 * @param slot le nom du slot concerné.
	 * @param device le device qui vient d'être mis en place.
	 */
	void notifyPlugDevice(AgentUDescriptor self, String slot, Device device);

	/**
	 * Appelé lors du retrait d'un device.
	 * 
	 * @param self l'interface de l'agent pour effectuer des opérations d'inspection.
	 * @param slot le nom du slot concerné.
	 */
	void notifyUnplugDevice(AgentUDescriptor self, String slot);

	/**
	 * appelé lors d'un changement de device.
	 * 
	 * @param self l'interface de l'agent pour effectuer des opérations d'inspection.
	 * @param slot le nom du slot concerné.
	 * @param new_device le nouveau device mis en place.
	 */
	void notifyChangeDevice(AgentUDescriptor self, String slot, Device new_device);



	/**
	 * Appelé lors d'un changement d'état du device.
	 * 
	 * @param self l'interface de l'agent pour effectuer des opérations d'inspection.
	 * @param slot le nom du slot concerné.
	 * @param device le device concerné.
	 * @param is_calculating la mise en route (true) ou l'arrêt (false) de la transcription.
	 * @param is_retainable true si la capture de la trame est possible, false sinon.
	 */
	void stateDevice(AgentUDescriptor self, String slot, Device device, boolean is_calculating, boolean is_retainable);




	/**
	 * Appelé lors d'un changement (oui ou non) d'une valeur d'un capteur.
	 * 
	 * @param self l'interface de l'agent pour effectuer des opérations d'inspection.
	 * @param slot le nom du slot concerné.
	 * @param sensor_rem le nom du capteur distant.
	 * @param new_value la nouvelle valeur.
	 */
	void sensorChange(AgentUDescriptor self, String slot, int sensor_rem, Value new_value);

	/**
	 * Appelé lorsqu'un nouveau relevé est effectué pour un capteur actif.
	 * 
	 * @param self l'interface de l'agent pour effectuer des opérations d'inspection.
	 * @param slot le nom du slot concerné.
	 * @param new_value la nouvelle valeur.
	 */
	void sensorReading(AgentUDescriptor self, String slot, Value new_value);




	/**
	 * Appelé lors de l'ajout d'un social plug.
	 * 
	 * @param self l'interface de l'agent pour effectuer des opérations d'inspection.
	 * @param slot le nom du slot concerné.
	 * @param host_fake
	 * @param typ le type de cet ajout.
	 */
	void notifyPlugAvatar(AgentUDescriptor self, String slot, Avatar host_fake, int typ);

	/**
	 * Appelé quand un social plug va être retiré.
	 * 
	 * @param self l'interface de l'agent pour effectuer des opérations d'inspection.
	 * @param slot le nom du slot concerné.
	 * @param host_fake l'avatar qui va être supprimé (host_behavior est toujours placé).
	 * @param typ le type de cet ajout.
	 */
	void beforeUnplugAvatar(AgentUDescriptor self, String slot, Avatar host_fake, int typ);

	/**
	 * Appelé quand un social plug est retiré.
	 * 
	 * @param self l'interface de l'agent pour effectuer des opérations d'inspection.
	 * @param slot le nom du slot concerné.
	 * @param typ le type de cet ajout.
	 */
	void notifyUnplugAvatar(AgentUDescriptor self, String slot, int typ);


	/**
	 * Appelé lors de la réception d'un message.
	 * 
	 * @param self l'interface de l'agent pour effectuer des opérations d'inspection.
	 * @param from l'avatar de l'émetteur (notamment pour répondre).
	 * @param mbox la mailbox d'origine (et de réception).
	 * @param msg le message reçu.
	 */
	void receive(AgentUDescriptor self, Avatar from, MailBox mbox, Message msg);

	@Deprecated
	void sensorValue(AgentUDescriptor self, String slot, Device device, int sensor, int value);

	@Deprecated
	void sensorValue(AgentUDescriptor self, String slot, Device device, int sensor, float value);

	@Deprecated
	void sensorValue(AgentUDescriptor self, String slot, Device device, int sensor, byte[] value);
}
