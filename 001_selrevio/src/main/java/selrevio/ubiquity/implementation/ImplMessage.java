/*
 * Carries one value from a sender to a local receiver through states 0 (created), 1 (delivered)
 * and 2 (consumed). deliver moves a message only out of state 0 and consume only out of state 1,
 * so repeated calls do nothing. When idreport is non-empty each step reports to the space:
 * TARGET_NOT_EXIST or DELIVRED on delivery, then PERFORMED or IGNORED on consumption.
 */
package selrevio.ubiquity.implementation;

import selrevio.ubiquity.Ubiquity;
import selrevio.ubiquity.space.Participant;
import selrevio.ubiquity.space.mailbox.Message;
import selrevio.util.value.Value;

public class ImplMessage implements Message {	


	Value value;
	
	String context;
	
	String idreport;
	
	ImplParticipant sender;
	
	LocalParticipant receiver;

	byte state;

	
	/**
	 * @param vreceiver
	 * @param vsender
	 * @param skill_context
	 * @param vvalue
	 * @param vidreport
	 */
	protected ImplMessage(final LocalParticipant vreceiver, final ImplParticipant vsender, final String skill_context, final Value vvalue,
			final String vidreport) {
		receiver = vreceiver;
		sender = vsender;
		// The value is held as returned by toConstant.
		value = vvalue.toConstant();
		context = skill_context;
		idreport = vidreport;
		state = 0;
	}
	
	@Override
	public Participant sender() {
		return sender;
	}


	@Override
	public String context() {
		return context;
	}
	
	@Override
	public Value value() {
		return value;
	}
	
	@Override
	public boolean consume(final boolean performed) {
		if(state == 1){
			state = 2;
			receiver.eraseMessage(this);
			if(idreport != null && idreport.length()>0) {
				receiver.node.space.notifySendingReport(sender, receiver, idreport, performed ? Ubiquity.PERFORMED : Ubiquity.IGNORED);
			}
			return true;
		}
		return false;
	}
	
	protected byte deliver() {
		if(state == 0) {
			state = 1;
			// The state is set before the existence check, so a second deliver on a missing
			// receiver returns 1 without reporting again.
			if(receiver == null || !receiver.exist()) {
				if(receiver != null && idreport != null && idreport.length()>0) {
					receiver.node.space.notifySendingReport(sender, receiver, idreport, Ubiquity.TARGET_NOT_EXIST);
				}
				// Returns 0 only for a missing receiver; every other call returns 1.
				return 0;
			}
			receiver.deliverMessage(this);
			if(idreport != null && idreport.length()>0) {
				receiver.node.space.notifySendingReport(sender, receiver, idreport, Ubiquity.DELIVRED);
			}
		}
		return 1;
	}

}
