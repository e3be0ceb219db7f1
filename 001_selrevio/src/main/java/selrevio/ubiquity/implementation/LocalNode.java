/*
 * The node of this process: its id and Spot come from a local Spot that is either passed in or set
 * when the hub reports ready. Until then getId and spot return null. sendFullSpotState packs every
 * participant of the node into one FULL_NODE_STATE packet for a peer. The receiver methods turn an
 * incoming message into an ImplMessage for a local participant and pass sending reports on to
 * local senders.
 */
package selrevio.ubiquity.implementation;

import selrevio.SELREVIO;
import selrevio.hubudp.Hub;
import selrevio.hubudp.Spot;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.DataWriter;
import selrevio.util.value.Value;

public class LocalNode extends Node {

	private Spot localspot;

	protected LocalNode(final Hub hub, final ImplSpace vspace, final String id_space) {
		super(vspace, id_space);
		// localspot is set only in this callback.
		hub.whenReady(lspot -> localspot = lspot);
	}

	protected LocalNode(final Spot spot, final ImplSpace vspace, final String id_space) {
		super(vspace, id_space);
		localspot = spot;
	}

	@Override
	public String getId() {
		return localspot != null ? localspot.getIdGlobal() : null;
	}

	/**
	 * @see selrevio.ubiquity.implementation.Node#isUp()
	 */
	@Override
	public boolean isUp() {
		// A local node is always reported as up.
		return true;
	}

	/**
	 * @see selrevio.ubiquity.implementation.Node#spot()
	 */
	@Override
	public Spot spot() {
		return localspot;
	}

	@Override
	public boolean isLocal() {
		return true;
	}

	/**
	 * Send the complete state of all participants of this node to the target.
	 * 
	 * @param target
	 */
	protected synchronized void sendFullSpotState(final Spot target) {
		DataWriter mess = DataBytes.writer();
		// Packet layout: type byte, space id, participant count, then each participant's complete
		// state.
		mess.b(Protocole.FULL_NODE_STATE).s(space.spaceid);
		// The map is locked so that the count written matches the entries that follow.
		if (allParticipants != null) synchronized (allParticipants) {
			mess.i(allParticipants.size());
			for (ImplParticipant participant : allParticipants.values()) {
				participant.writeCompleteState(mess);
			}
		} else mess.i(0);
		target.send(SELREVIO.UBIQUITY, mess.flushReader());
	}

	/////////////////////////////////////////////////////////////////////////////////
	// SPACE_SUBTOOLS RECEIVER

	/**
	 * @param sender
	 * @param id_target
	 * @param context
	 * @param mess
	 * @param id_report
	 */
	protected synchronized void internalReceiveMessage(final ImplParticipant sender, final String id_target, final String context,
			final Value mess, final String id_report) {
		// An unknown id gives a null receiver; deliver then returns 0 and sends no report.
		final LocalParticipant receiver = (LocalParticipant) getParticipant(id_target);
		final ImplMessage imess = new ImplMessage(receiver, sender, context, mess, id_report);
		imess.deliver();
	}

	/**
	 * @param sender_id
	 * @param receiver
	 * @param id_report
	 * @param code
	 */
	protected synchronized void internalSendingReport(final String sender_id, final ImplParticipant receiver, final String id_report,
			final int code) {
		final LocalParticipant sender = (LocalParticipant) getParticipant(sender_id);
		// A report for an unknown sender id is dropped; the int code is narrowed to a byte.
		if (sender != null) space.notifySendingReport(sender, receiver, id_report, (byte) code);
	}

}
