package selrevio.agentu;

import selrevio.ubiquity.space.Avatar;
import selrevio.uda.Device;
import selrevio.util.time.Pulse;
import selrevio.util.value.Value;

/**
 * L'interface accessible pour l'agent. Depuis celle-ci il peut obtenir tout un tas d'informations,
 * utiles notamment dans l'implémentation des différents callback.
 */
public interface AgentUDescriptor
{
	// Général
	int id();                // L'id local de l'agent
	String getName();           // Son nom
	String typeAgent();         // Son type
	long curTime();             // Le baseTime courant

	int state();
	int runMode();

   void log(String msg);

	// Config
	Value getConfig();

	// Pour les liens sociaux
	Avatar getAvatar(String slot);
	
	String socialSlot(Avatar host);
	
	boolean isSocialPlugged(String slot);
	
	Iterable<SocialSpecif> socialsSpecif();


	// Pour les liens physiques
	Device getDevice(String slot);

	void readSensor(String slot, SensorTarget[] targets);

	String physicalSlot(Device dev);
	
	boolean isPhysicalPlugged(String slot);

	Iterable<PhysicalSpecif> physicalsSpecif();

	boolean isReady(String slot);

	int trueType(String slot);

	// Les pulsations
	Pulse pulse(String ppty, long base_time, boolean calculate_reference);

	Pulse loopPulse(String ppty, long delay, long loop, boolean calculate_reference);
}
