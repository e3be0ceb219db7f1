package selrevio.ubiquity.implementation;

import java.util.Vector;

import selrevio.ubiquity.space.Avatar;
import selrevio.ubiquity.space.Participant;
import selrevio.ubiquity.space.mailbox.MailBox;
import selrevio.ubiquity.space.mailbox.Message;
import selrevio.ubiquity.space.mailbox.MessageListener;
import selrevio.ubiquity.space.mailbox.SendReportListener;
import selrevio.util.thread.ThreadStack;
import selrevio.util.value.Value;

/**
 * Mailbox of a local participant. It keeps delivered messages in arrival order and passes arrival
 * and send-report events on to listeners.
 */
public class ImplMailBox implements MailBox {
	
	ImplParticipant thisParticipant;
	
	/**
	 * The three lists are created lazily. Null means nothing was added yet, and every reader
	 * checks for it.
	 */
	Vector<MessageListener> messageListener;
	
	Vector<SendReportListener> reportListener;
	
	Vector<Message> messages;
	
	/////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////
	
	protected ImplMailBox(final ImplParticipant participant) {
		thisParticipant = participant;
		
		messageListener = null;
		reportListener = null;
		messages = null;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// PARTICIPANT
	
	@Override
	public Participant participant() {
		return thisParticipant;
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// GET MESSAGE
	
	/**
	 * Return true if there are message in the mailbox.
	 */
	@Override
	public boolean haveMessage() {
		if( messages == null || messages.isEmpty() ) return false;
		else return true;
	}
	
	@Override
	public int nbMessage() {
		return messages == null ? 0 : messages.size();
	}
	
	/**
	 * Return on Message waiting in the mailbox.
	 * 
	 * @param num
	 *            of the message
	 * @return the Message
	 */
	@Override
	public Message get(final int num) {
		// A negative or out-of-range index, or an empty mailbox, returns null instead of throwing.
		return messages != null && num >=0 && num < messages.size() ?  messages.get(num) : null;
	}

	/**
	 * Remove the first Message waiting in the mailbox.
	 * 
	 * @return the Message, or null if the mailbox is empty
	 */
	@Override
	public Message pop(){
		// Messages come out oldest first (index 0).
		if( messages == null || messages.size() == 0 ) return null;
		Message mess = messages.firstElement();
		messages.remove(0);
		return mess;
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// MESSAGE LISTENER
	
	@Override
	public synchronized void addListener(final MessageListener il) {
		// The method is synchronized on the mailbox, so two first-time callers cannot each create
		// a list and lose one listener.
		if( messageListener == null ) messageListener = new Vector<MessageListener>();
		synchronized( messageListener ) {
			messageListener.add(il);
		}
	}

	@Override
	public void removeListener(final MessageListener il) {
		// Removing before any listener was added is a no-op.
		if( messageListener!=null )
			synchronized( messageListener ) {
				messageListener.remove(il);
			}
	}
	
	@Override
	public synchronized void addReporter(final SendReportListener sl) {
		if( reportListener == null ) reportListener = new Vector<SendReportListener>();
		synchronized( reportListener ) {
			reportListener.add(sl);
		}
	}

	@Override
	public void removeReporter(final SendReportListener sl) {
		if( reportListener!=null )
			synchronized( reportListener ) {
				reportListener.remove(sl);
			}
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// SEND MESSAGE

	/**
	 * Send the specified value to the specified participant in the specified
	 * context/session.
	 * 
	 * @param target     targeted Participant
	 * @param skill_context context/session identification
	 * @param message    to send
	 */
	@Override
	public byte send(final Participant target, final String skill_context, final Value message) {
		// All send overloads delegate to the space with this participant as sender. A null
		// idreport asks for no report, and ImplMessage also sends none for an empty id.
		return thisParticipant.node.space.send(thisParticipant, target, skill_context, message, null);
	}
	
	/**
	 * Send the specified value to the specified participant in the specified
	 * context/session.
	 * 
	 * @param target     targeted Participant
	 * @param skill_context context/session identification
	 * @param message    to send
	 * @param idreport   an identification of the sended message or null in case of
	 *                   you don't want a confirmation/report.
	 */
	@Override
	public byte send(final Participant target, final String skill_context, final Value message, final String idreport) {
		return thisParticipant.node.space.send(thisParticipant, target, skill_context, message, idreport);
	}
	
	/**
	 * Send the specified value to the specified participant in the specified
	 * context/session.
	 * 
	 * @param target     targeted Participant
	 * @param skill_context context/session identification
	 * @param message    to send
	 */
	@Override
	public byte send(final String target, final String skill_context, final Value message) {
		return thisParticipant.node.space.send(thisParticipant, target, skill_context, message, null);
	}
	
	/**
	 * Send the specified value to the specified participant in the specified
	 * context/session.
	 * 
	 * @param target     targeted Participant
	 * @param skill_context context/session identification
	 * @param message    to send
	 * @param idreport   an identification of the sended message or null in case of
	 *                   you don't want a confirmation/report.
	 */
	@Override
	public byte send(final String target, final String skill_context, final Value message, final String idreport) {
		return thisParticipant.node.space.send(thisParticipant, target, skill_context, message, idreport);
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// SENDER_SIDE
	
	protected void deliverMessage(final Message mess){
		// The message is stored before listeners are told, so a listener calling get() or pop()
		// can find it.
		if( messages == null ) messages = new Vector<Message>();
		messages.add(mess);
		if(messageListener != null){
			synchronized( messageListener ) {
				for( MessageListener l : messageListener ) {
					// Each listener gets its own ThreadStack.perform call with its own captured
					// listener and message.
					ThreadStack.perform(() ->  l.receive(this, mess) );
				}
			}
		}
	}

	protected void eraseMessage(final Message mess){
		// Called when a message is consumed. A message no longer in the list is ignored.
		if( messages != null ) messages.remove(mess);
	}
	
	protected void notifySendingReport(final Avatar sender, final Participant receiver, final String idReport, final byte code){
		if(reportListener != null){
			synchronized( reportListener ) {
				for( SendReportListener l : reportListener ) {
					// Reports reach every registered listener the same way messages do.
					ThreadStack.perform(() ->  l.sendingReport(sender, receiver, idReport, code) );
				}
			}
		}
	}

}
