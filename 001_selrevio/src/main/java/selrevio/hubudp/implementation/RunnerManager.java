/*
 * Runs one message delivery as a separate task. The constructor copies the unread rest of the
 * message, then submits itself to ThreadStack, and run later calls the receiver.
 */
package selrevio.hubudp.implementation;

import selrevio.hubudp.MessageReceiver;
import selrevio.hubudp.Spot;
import selrevio.util.databytes.DataReader;
import selrevio.util.thread.ThreadStack;

public class RunnerManager implements Runnable {
	MessageReceiver manager;
	Spot sender;
	DataReader message;
	int protocole;

	public RunnerManager(MessageReceiver ma, Spot se, int pr, DataReader me) {
		manager = ma;
		sender = se;
		message = me.cloneRest();
		protocole = pr;
		// This must stay the last step, because run may start as soon as the task is submitted and
		// needs every field to be set.
		ThreadStack.perform(this);
	}

	@Override
	public void run() {
		manager.receive(sender, message, protocole);
	}
}
