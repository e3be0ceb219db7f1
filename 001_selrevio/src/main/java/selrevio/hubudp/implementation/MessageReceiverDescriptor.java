/*
 * Holds a message receiver together with the name given to it when it was built.
 */
package selrevio.hubudp.implementation;

import selrevio.hubudp.MessageReceiver;

public class MessageReceiverDescriptor {
	public MessageReceiver receiver;
	String name;
	
	public MessageReceiverDescriptor(MessageReceiver r, String n) {
		receiver = r;
		name = n;
	}
}
