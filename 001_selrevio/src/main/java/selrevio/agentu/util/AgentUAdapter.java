package selrevio.agentu.util;

import selrevio.agentu.AgentU;
import selrevio.agentu.AgentUDescriptor;
import selrevio.ubiquity.space.Avatar;
import selrevio.ubiquity.space.mailbox.MailBox;
import selrevio.ubiquity.space.mailbox.Message;
import selrevio.uda.Device;
import selrevio.util.time.Pulse;
import selrevio.util.value.Value;

/** AgentUAdapter est une classe d'agent vide */

public class AgentUAdapter implements AgentU
{
   public void init (AgentUDescriptor aud)
   {  }
   
   
   @Override
   public void start (AgentUDescriptor aud, int ctx)
   {  }


   @Override
   public void stop (AgentUDescriptor aud, int ctx)
   {  }
   
   
   @Override
   public void event (AgentUDescriptor aud, int code, int ctx)
   {  }

   
   @Override
   public void behavior (AgentUDescriptor aud, Pulse pulse)
   {  }
   
   
   public void inoperablePulse (AgentUDescriptor aud, Pulse pulse)
   {  }
   
   
   @Override
   public void notifyPlugDevice (AgentUDescriptor aud, String slot, Device device)
   {  }
   
   
   @Override
   public void notifyUnplugDevice (AgentUDescriptor aud, String slot)
   {  }
   
   
   @Override
   public void notifyChangeDevice (AgentUDescriptor aud, String slot, Device device)
   {  }
   
   
   @Override
   public void stateDevice (AgentUDescriptor aud, String slot, Device dev, boolean ready, boolean config_changed)
   {  }
   
   
   @Override
   public void sensorReading (AgentUDescriptor aud, String read_label, Value value)
   {  }
   
   
   @Override
   public void sensorChange (AgentUDescriptor aud, String slot, int sensor_id, Value value)
   {  }
   
   
   @Override
   public void notifyPlugAvatar (AgentUDescriptor aud, String name, Avatar avatar, int contexte)
   {  }
   
   
   @Override
   public void beforeUnplugAvatar (AgentUDescriptor aud, String name, Avatar avatar, int contexte)
   {  }
   
   
   @Override
   public void notifyUnplugAvatar (AgentUDescriptor aud, String name, int contexte)
   {  }
   
   
   @Override
   public void receive (AgentUDescriptor aud, Avatar avatar, MailBox box, Message mess)
   {  }

   
   
   
   // ====================================    Méthodes de sensorValue obsolètes =======================
   
    /** @deprecated la version actuelle des devices AgentU utilise objet Value pour l'envoi de valeur de capteur */
   @Override
   @Deprecated
   public void sensorValue (AgentUDescriptor aud, String slot, Device dev, int sensor_id, int value)
   {  }
   
   
    /** @deprecated la version actuelle des devices AgentU utilise objet Value pour l'envoi de valeur de capteur */
   @Override
   @Deprecated
   public void sensorValue (AgentUDescriptor aud, String slot, Device dev, int sensor_id, float value)
   {  }
   
   
    /** @deprecated la version actuelle des devices AgentU utilise objet Value pour l'envoi de valeur de capteur */
   @Override
   @Deprecated
   public void sensorValue (AgentUDescriptor aud, String slot, Device dev, int sensor_id, byte [] value)
   {  }
   
}
