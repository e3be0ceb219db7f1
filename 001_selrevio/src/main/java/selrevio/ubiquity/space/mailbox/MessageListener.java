package selrevio.ubiquity.space.mailbox;

/**
 * Listener for message received by the mailbox. It is associated with a mailbox objet.
 */
public interface MessageListener {

	/**
	 * A new message have been received.
	 * 
	 * @param mb
	 *            The mailbox who received this message. The mailbox is immutable.
	 * @param msg
	 *            The message. See the message object documentation.
	 */
	public void receive(MailBox mb, Message msg);

}
