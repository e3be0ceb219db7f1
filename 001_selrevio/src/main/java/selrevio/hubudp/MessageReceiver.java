package selrevio.hubudp;

import selrevio.util.databytes.DataReader;

public interface MessageReceiver
  {
    /** récéption d'un message d'un Spot
      * @param sender : le spot qui a émis la diffusion
      * @param content : le contenu du message diffusé
      * @param channel : le canal du message
      */
    void receive (Spot sender, DataReader content, int channel);
  }
