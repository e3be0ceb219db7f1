package selrevio.ubiquity.space.mailbox;

import selrevio.ubiquity.space.Participant;
import selrevio.util.value.Value;

/**
 * A low level but very powerful commutation point beetween the participants of a ubiquitous space.
 * The mailbox is also a place where the messages received by the participant are available. The
 * mail box can be seen like a little virtual database with messages and their own names.
 */
public interface MailBox {

	/** Get the target participant. The participant is immutable. */
	public Participant participant();

	/** If the mailbox contain messages. */
	public boolean haveMessage();

	/** Get the number of messages in the mailbox. */
	public int nbMessage();

	/**
	 * Get a message of the mailbox. Messages are listed by their arrival date.
	 * 
	 * @param n
	 *            The number of the message.
	 * @return The message or null if the index is out of the range of messages.
	 */
	public Message get(int n);

	/** Pop the last message of the mailbox. */
	public Message pop();

	/**
	 * Add a listener for the messages received by this mail box.<br>
	 * The listener is also called for every message already unconsumed and present in the mailbox.
	 * After this the listener is called again only for new received messages.<br>
	 * Many messages will probably be processed before the next call to your listener. So
	 * consummed message will never trigger the listener.
	 */
	public void addListener(MessageListener l);

	/** Remove a listener for the messages received by this mail box. */
	public void removeListener(MessageListener l);

	/**
	 * Add a reporter for the messages sent from this mail box. If the message fail to be sent to
	 * all receivers the listener is called.
	 */
	public void addReporter(SendReportListener l);

	/** Remove a reporter for the messages sent from this mail box. */
	public void removeReporter(SendReportListener l);

	/**
	 * Send a message to a given participant.
	 * 
	 * @param target
	 *            The receiver (not null).
	 * @param context
	 *            The context tag of the message, for example "game.move" (not null).
	 * @param value
	 *            The value object of the message (not null).
	 * @return The number of participants who will receive the message.<br>
	 *         Return 0 if the there is no receiver udpatable.<br>
	 *         Event.FAIL if an error occurs and it may be retrying later.
	 * @throws NullPointerException
	 *             If target or context or value is null.
	 */
	public byte send(Participant target, String context, Value value);

	/**
	 * Send a message to a given participant.
	 * 
	 * @param target
	 *            The receiver (not null).
	 * @param context
	 *            The context tag of the message, for example "game.move" (not null).
	 * @param value
	 *            The value object of the message (not null).
	 * @param reportTag
	 *            An opaque tag given back by the sending report.
	 * @return The number of participants who will receive the message.<br>
	 *         Return 0 if the there is no receiver udpatable.<br>
	 *         Event.FAIL if an error occurs and it may be retrying later.
	 * @throws NullPointerException
	 *             If target or context or value is null.
	 */
	public byte send(Participant target, String context, Value value, String reportTag);

	/**
	 * Send a message to participants defined by a pattern.
	 * 
	 * @param pattern
	 *            A regex query to select participant in the local space. The query is applied on
	 *            every nickname of the participants (not null). A "*" pattern send to all
	 *            participants.
	 * @param context
	 *            The context tag of the message, for example "game.move" (not null).
	 * @param value
	 *            The initial value object for the field (not null).
	 * @return The number of participants who will receive the message.<br>
	 *         Return 0 if the there is no receiver udpatable.<br>
	 *         Event.FAIL if an error occurs and it may be retrying later.
	 * @throws NullPointerException
	 *             If pattern or context or value is null.
	 */
	public byte send(String pattern, String context, Value value);

	/**
	 * Send a message to participants defined by a pattern.
	 * 
	 * @param pattern
	 *            A regex query to select participant in the local space. The query is applied on
	 *            every nickname of the participants (not null). A "*" pattern send to all
	 *            participants.
	 * @param context
	 *            The context tag of the message, for example "game.move" (not null).
	 * @param value
	 *            The initial value object for the field (not null).
	 * @param reportTag
	 *            An opaque tag given back by the sending report.
	 * @return The number of participants who will receive the message.<br>
	 *         Return 0 if the there is no receiver udpatable.<br>
	 *         Event.FAIL if an error occurs and it may be retrying later.
	 * @throws NullPointerException
	 *             If pattern or context or value is null.
	 */
	public byte send(String pattern, String context, Value value, String reportTag);

}
