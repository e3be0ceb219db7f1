package selrevio.ubiquity.space.mailbox;

import selrevio.ubiquity.space.Avatar;
import selrevio.ubiquity.space.Participant;

/**
 * Listener for the mibox sending report. It is associated with a mailbox objet.
 */
public interface SendReportListener {

	/**
	 * A message sending have been done. The report give the status in the case of a fail.
	 * 
	 * @param sender
	 *            The avatar that send the message. The avatar is immutable.
	 * @param target
	 *            The participant targeted by the sent message.
	 * @param context
	 *            The context of the sent message.
	 * @param status
	 *            The status of the message send.<br>
	 *            Event.OK if the message has been sent correctly. <br>
	 *            Event.DENIED if the avatar can't send the message. <br>
	 *            Event.NOT_FOUND if the participant targeted by the message no longer exist. <br>
	 *            Event.CLOSED_SPACE if the message can't be send because the space is offline.
	 */
	public void sendingReport(Avatar sender, Participant target, String context, byte status);

}
