package selrevio.ubiquity.implementation;

import selrevio.ubiquity.space.Participant;
import selrevio.util.value.Value;

/**
 * Descriptor of a cascading message sent on an alias.
 */
class CascadingDescriptor {
	public String cascadingId;
	public String alias;
	public String skill_context;
	public String idreport;
	public Participant participant_target;
	public Value message;
	long date; // date of the begin of the process

	public CascadingDescriptor(String vcascadingId,
		String valias,
		Participant vparticipant_target,
		String vskill_context,
		Value vmessage, String vidreport) {
		cascadingId = vcascadingId;
		alias = valias;
		skill_context = vskill_context;
		idreport = vidreport;
		participant_target = vparticipant_target;
		message = vmessage;
		date = System.currentTimeMillis();
	}
}
