package selrevio.ubiquity.space.mailbox;

import selrevio.ubiquity.space.Participant;
import selrevio.util.value.Value;

/**
 * A value initially sent from a sender to a receiver. It is stored in the mailbox of the receiver.
 */
public interface Message {

	/** Get the participant who sent this message. The sender is immutable. */
	public Participant sender();

	/** Get the context of the mailbox message. The context is immutable. */
	public String context();

	/** Get the value of the mailbox message. The value is immutable. */
	public Value value();

	/**
	 * A message can be consumed. A consumed message is removed from the mail box and don't trigger
	 * the listener.
	 * 
	 * @param consume
	 *            Do we remove this message from the mail box ?
	 * @return True if we have consume the message. False if this message has already been consumed.
	 */
	public boolean consume(boolean consume);

}
