/*
 * Keeps a local copy of the participants that a remote node holds in a space, reached through a
 * USpot. initialise loads the remote's full participant list once. Until then, and whenever an
 * incremental update carries a version that cannot be applied yet, the update is wrapped in a
 * WaitingAction and queued. pushWaintingAction starts a delayed retry task when the queue becomes
 * non-empty, and performWaitingAction replays the queue, rescheduling itself while items remain
 * and asking the remote for a participant's full state after too many failed retries. The methods
 * that change state are synchronized on the node, so queue edits and participant updates happen
 * one at a time.
 */
package selrevio.ubiquity.implementation;

import java.util.Vector;

import selrevio.SELREVIO;
import selrevio.hubudp.Spot;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.DataReader;
import selrevio.util.thread.ThreadStack;
import selrevio.util.value.Value;

/**
 * kernel implementation of distant node.
 */
public class DistantNode extends Node {

	/**
	 * Channel to the remote node; it supplies the node id, the up flag and the spot used to
	 * request resynchronisation.
	 */
	USpot cspot;
	/**
	 * Set only by initialise; while false, every incremental update and message is queued instead
	 * of applied.
	 */
	boolean initialized;
	/**
	 * Pending updates in arrival order, created lazily; null and empty both mean there is nothing
	 * to replay.
	 */
	Vector<WaitingAction> waitingActions = null;
	/**
	 * Retry task, created on first use and reused for every later scheduling.
	 */
	Runnable runner;

	protected DistantNode(ImplSpace vspace, String id_space, USpot vcspot) {
		super(vspace, id_space);
		cspot = vcspot;
		initialized = false;
		// Registers with the space during construction, before initialise has run, so the space
		// can see this node while it still has no participants.
		vspace.addDistantNode(this);
		waitingActions = null;
		runner = null;
	}

	/**
	 * Drops every mirrored participant; the space is notified only for those whose remove call
	 * returns true. The map and the id list are both emptied so they stay consistent.
	 */
	protected synchronized void clear() {
		if (allParticipants != null) {
			for (ImplParticipant p : allParticipants.values()) {
				if (p.remove()) {
					space.notifyRemoveParticipant(p);
				}
			}
			allParticipants.clear();
			participantsId.removeAllElements();
		}
	}

	@Override
	public String getId() {
		return cspot.spot.getIdGlobal();
	}

	@Override
	public boolean isUp() {
		return cspot.isUp;
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	/**
	 * Get the spot use to communicate with the distant node.
	 */
	@Override
	public Spot spot() {
		return cspot.spot;
	}

 /////////////////////////////////////////////////////////////////////////////
	// ---------------------------- RECEIVING  -----------------------------
	// données de l'espace lues à la connexion depuis l'hôte distant
	protected synchronized void initialise(DataReader mess) {
		// A second snapshot from the same spot is ignored, so the participant set is built only
		// once; later changes come through updateParticipant and the internal* methods.
		if (initialized) {
			return; // un spot ne peut pas envoyer plusieurs fois cette information, c'est anormal on ignore l'information
		}
		int nb_participant = mess.readInt();
		// The count guard is needed because do-while runs its body at least once; with a count of
		// 3 the body runs for 3, 2 and 1, and stops when the predecrement yields 0.
		if (nb_participant > 0) {
			do {
				String localId = mess.readString();
				int version = mess.readInt(); // version courante du participant
				ImplParticipant iparticipant = new ImplParticipant(localId, this);
				// The participant is attached to this node before its state is read, so
				// readCompleteState works on a participant already reachable by id.
				addParticipant(iparticipant);
				iparticipant.readCompleteState(version, mess);
			} while (--nb_participant > 0);
		}
		// Queued actions are not replayed here; they wait for the retry task that is already
		// scheduled.
		initialized = true;
	}

	// données du participant d'un noeud envoyées par le distant
	protected synchronized void updateParticipant(String pid, int pversion, DataReader mess) {
		ImplParticipant p = getParticipant(pid);
		if (p != null) {
			// A version of -1 marks a removal; an unknown pid is ignored rather than queued.
			if (pversion == -1) { // remove participant
				this.internalDeleteParticipant(p, true); //efface le participant
			} else {
				p.readCompleteState(pversion, mess);
			}
		}
	}

	protected synchronized void pushWaintingAction(WaitingAction wa) {
		if (waitingActions == null) {
			waitingActions = new Vector<>();
		}
		waitingActions.add(wa);
		// Only the change from empty to one item schedules the task. While items remain,
		// performWaitingAction reschedules itself, so further pushes start no extra tasks. The
		// delay lets several commands arrive before the first replay.
		if (waitingActions.size() == 1) { // si y'avais aucune action en attente je lance un thread pour les exécuter
			// attente de 300ms pour laisser le temps à la réception de plusieurs commande si c'est le cas et tenter de résoudre les deadlock
			if (runner == null) {
				runner = new Runnable() {
					@Override
					public void run() {
						DistantNode.this.performWaitingAction();
					}
				};
			}
			ThreadStack.perform(runner, Protocole.RETRY_APPLY_ACTION_DELAY);
		}
	}

	/**
	 * Runs on the retry task. Before initialise has completed, nothing is applied and the task
	 * only reschedules. Each action that is handled is set to null and then removed from the
	 * queue.
	 */
	protected synchronized void performWaitingAction() {
		if (waitingActions != null && initialized) {
			for (int i = 0; i < waitingActions.size(); i++) {
				WaitingAction wa = waitingActions.get(i);
				ImplParticipant participant = null;
				switch (wa.cmd) {
					case Protocole.POST_MESSAGE:
						participant = getParticipant(wa.pid); // le participant émetteur du message
						if (participant != null) {
							space.localNode.internalReceiveMessage(participant, wa.st_arg, wa.st2_arg, wa.v_arg, wa.st3_arg);
							// Setting wa to null marks the action as handled; the common block
							// after the switch removes it.
							wa = null; // flag de suppression pour indiquer que le message à bien été traité
						}
						break;
					case Protocole.SENDING_REPORT:
						participant = getParticipant(wa.pid); // participant à qui doit être envoyé le compte rendu
						if (participant != null) {
							space.localNode.internalSendingReport(wa.st_arg, participant, wa.st2_arg, wa.i_arg);
							wa = null; // flag de suppression pour indiquer que le message à bien été traité
						}
						break;
					case Protocole.NOTIFY_ADD_PARTICIPANT:
						// Always consumed, whether or not the participant already exists, so it
						// never counts toward the retry limit.
						if (!existParticipant(wa.pid)) {
							addParticipant(new ImplParticipant(wa.pid, this));
						}
						wa = null; // supprime passe la suite
						break;
					case Protocole.NOTIFY_REMOVE_PARTICIPANT:
						participant = getParticipant(wa.pid);
						if (participant != null) {
							// Only a version that isNextVersion accepts is applied; any other
							// stays queued, so updates that arrive out of order are applied in
							// sequence as the gaps fill.
							if (participant.isNextVersion(wa.version)) {
								internalDeleteParticipant(participant, true); //efface le participant
								wa = null;
							}
						}
						break;
					case Protocole.NOTIFY_ADD_SKILL:
						participant = getParticipant(wa.pid);
						if (participant != null) {
							if (participant.isNextVersion(wa.version)) {
								participant.addSkill(wa.st_arg);
								wa = null;
							}
						}
						break;
					case Protocole.NOTIFY_REMOVE_SKILL:
						participant = getParticipant(wa.pid);
						if (participant != null) {
							if (participant.isNextVersion(wa.version)) {
								participant.removeSkill(wa.st_arg);
								wa = null;
							}
						}
						break;
					case Protocole.NOTIFY_ALIAS_PRIORITY:
						participant = getParticipant(wa.pid);
						if (participant != null) {
							if (participant.isNextVersion(wa.version)) {
								participant.setAlias(wa.st_arg, (short) wa.i_arg);
								wa = null;
							}
						}
						break;
					case Protocole.NOTIFY_REMOVE_ALIAS:
						participant = getParticipant(wa.pid);
						if (participant != null) {
							if (participant.isNextVersion(wa.version)) {
								participant.removeAlias(wa.st_arg);
								wa = null;
							}
						}
						break;
					case Protocole.NOTIFY_STATE_CHANGE:
						participant = getParticipant(wa.pid);
						if (participant != null) {
							if (participant.isNextVersion(wa.version)) {
								participant.stateChange(wa.st_arg, wa.v_arg);
								wa = null;
							}
						}
						break;
					case Protocole.NOTIFY_ADD_ACTIVITY:
						participant = getParticipant(wa.pid);
						if (participant != null) {
							if (participant.isNextVersion(wa.version)) {
								participant.addActivity(wa.st_arg);
								wa = null;
							}
						}
						break;
					case Protocole.NOTIFY_REMOVE_ACTIVITY:
						participant = getParticipant(wa.pid);
						if (participant != null) {
							if (participant.isNextVersion(wa.version)) {
								participant.removeActivity(wa.st_arg);
								wa = null;
							}
						}
						break;
					case Protocole.NOTIFY_ACTIVITY_CHANGE_MODE:
						participant = getParticipant(wa.pid);
						if (participant != null) {
							if (participant.isNextVersion(wa.version)) {
								participant.activityChangeMode(wa.st_arg, (byte) wa.i_arg);
								wa = null;
							}
						}
						break;
					case Protocole.NOTIFY_ACTIVITY_CHANGE_STATUS:
						participant = getParticipant(wa.pid);
						if (participant != null) {
							if (participant.isNextVersion(wa.version)) {
								participant.activityChangeStatus(wa.st_arg, (byte) wa.i_arg);
								wa = null;
							}
						}
						break;
					case Protocole.NOTIFY_ACTIVITY_CHANGE_PROGRESS:
						participant = getParticipant(wa.pid);
						if (participant != null) {
							if (participant.isNextVersion(wa.version)) {
								participant.activityChangeProgress(wa.st_arg, wa.i_arg, wa.i2_arg);
								wa = null;
							}
						}
						break;
				}
				// An action left in place counts one more failed attempt each time the loop
				// reaches it.
				if (wa != null) {
					// trop de tentatives je le supprime et je force une resynchro
					wa.count++;
					// Past the retry limit the whole queue is dropped, not just this action, and
					// the remote is asked for the full state of this action's participant. The
					// loop then ends because the queue is empty.
					if (wa.count > Protocole.MAX_RETRY_APPLY_ACTION) {
						waitingActions.removeAllElements();
						// déclenche une synchro forcée
						cspot.spot.send(SELREVIO.UBIQUITY, DataBytes.writer().b(Protocole.GET_PARTCIPANT_STATE).s(space.spaceid).s(wa.pid).flushReader());
					}
				} else {
					// Setting i to -1 makes the next increment restart the scan at index 0,
					// because applying one version can make a later version queued earlier
					// applicable; with versions 6 then 5 queued, 6 fails, 5 applies, and the
					// rescan applies 6.
					waitingActions.remove(i);
					i = -1;
				}
			}
		}
		// est-faut remonté à l'appelant qu'il ne faut pas continuer le thread r ayant achevé ?
		if (waitingActions != null && waitingActions.size() > 0) {
			// Reschedules while anything remains; once the queue is empty the task stops and the
			// next push starts it again.
			ThreadStack.perform(runner, Protocole.RETRY_APPLY_ACTION_DELAY); // une nouvelle tentative
		} // sinon le thread s'arrête et sera réactivé au prochain ordre qui arrive
	}

	/**
	 * Before initialisation the add is queued with version -1; if the snapshot already contains
	 * the participant, the replay's existence check skips it.
	 */
	protected synchronized void internalAddParticipant(String local_id) {
		if (initialized) {
			if (!existParticipant(local_id)) {
				addParticipant(new ImplParticipant(local_id, this));
			}
		} else {
			pushWaintingAction(new WaitingAction(-1, Protocole.NOTIFY_ADD_PARTICIPANT, local_id));
		}
	}

	/**
	 * Once the node is initialised, a removal for an unknown participant is dropped here, while
	 * the other updates below queue it.
	 */
	protected synchronized void internalRemoveParticipant(String local_id, int version) {
		if (initialized) {
			ImplParticipant p = getParticipant(local_id);
			if (p == null) {
				return;
			}
			// Same rule in every method below: a version that isNextVersion accepts is applied at
			// once, a version for which notFuturVersion holds is dropped, and anything else,
			// including an unknown participant or a node not yet initialised, is queued for
			// performWaitingAction.
			if (p.isNextVersion(version)) {
				internalDeleteParticipant(p, true); //efface le participant
				return;
			}
			if (p.notFuturVersion(version)) {
				return;
			}
		}
		pushWaintingAction(new WaitingAction(version, Protocole.NOTIFY_REMOVE_PARTICIPANT, local_id));
	}

	/**
	 * Unlike internalRemoveParticipant, an unknown participant is queued rather than ignored, so
	 * the update can apply once the participant is added.
	 */
	protected synchronized void internalAddSkill(String local_id, int version, String name_skill) {
		if (initialized) {
			ImplParticipant p = getParticipant(local_id);
			if (p != null) {
				if (p.isNextVersion(version)) {
					p.addSkill(name_skill);
					return;
				}
				if (p.notFuturVersion(version)) {
					return;
				}
			}
		}
		pushWaintingAction(new WaitingAction(version, Protocole.NOTIFY_ADD_SKILL, local_id, name_skill));
	}

	protected synchronized void internalRemoveSkill(String local_id, int version, String name_skill) {
		if (initialized) {
			ImplParticipant p = getParticipant(local_id);
			if (p != null) {
				if (p.isNextVersion(version)) {
					p.removeSkill(name_skill);
					return;
				}
				if (p.notFuturVersion(version)) {
					return;
				}
			}
		}
		pushWaintingAction(new WaitingAction(version, Protocole.NOTIFY_REMOVE_SKILL, local_id, name_skill));
	}

	/**
	 * The priority arrives as an int but is narrowed to short before being applied, both here and
	 * in the replay.
	 */
	protected synchronized void internalAliasPriority(String local_id, int version, String name_alias, int new_priority) {
		if (initialized) {
			ImplParticipant p = getParticipant(local_id);
			if (p != null) {
				if (p.isNextVersion(version)) {
					p.setAlias(name_alias, (short) new_priority);
					return;
				}
				if (p.notFuturVersion(version)) {
					return;
				}
			}
		}
		pushWaintingAction(new WaitingAction(version, Protocole.NOTIFY_ALIAS_PRIORITY, local_id, name_alias, new_priority));
	}

	protected synchronized void internalRemoveAlias(String local_id, int version, String name_alias) {
		if (initialized) {
			ImplParticipant p = getParticipant(local_id);
			if (p != null) {
				if (p.isNextVersion(version)) {
					p.removeAlias(name_alias);
					return;
				}
				if (p.notFuturVersion(version)) {
					return;
				}
			}
		}
		pushWaintingAction(new WaitingAction(version, Protocole.NOTIFY_REMOVE_ALIAS, local_id, name_alias));
	}

	protected synchronized void internalStateChange(String local_id, int version, String name_field, Value value) {
		if (initialized) {
			ImplParticipant p = getParticipant(local_id);
			if (p != null) {
				if (p.isNextVersion(version)) {
					p.stateChange(name_field, value);
					return;
				}
				if (p.notFuturVersion(version)) {
					return;
				}
			}
		}
		pushWaintingAction(new WaitingAction(version, Protocole.NOTIFY_STATE_CHANGE, local_id, name_field, value));
	}

	protected synchronized void internalAddActivity(String local_id, int version, String name_activity) {
		if (initialized) {
			ImplParticipant p = getParticipant(local_id);
			if (p != null) {
				if (p.isNextVersion(version)) {
					p.addActivity(name_activity);
					return;
				}
				if (p.notFuturVersion(version)) {
					return;
				}
			}
		}
		pushWaintingAction(new WaitingAction(version, Protocole.NOTIFY_ADD_ACTIVITY, local_id, name_activity));
	}

	protected synchronized void internalRemoveActivity(String local_id, int version, String name_activity) {
		if (initialized) {
			ImplParticipant p = getParticipant(local_id);
			if (p != null) {
				if (p.isNextVersion(version)) {
					p.removeActivity(name_activity);
					return;
				}
				if (p.notFuturVersion(version)) {
					return;
				}
			}
		}
		pushWaintingAction(new WaitingAction(version, Protocole.NOTIFY_REMOVE_ACTIVITY, local_id, name_activity));
	}

	protected synchronized void internalChangeModeActivity(String local_id, int version, String name_activity, byte mode) {
		if (initialized) {
			ImplParticipant p = getParticipant(local_id);
			if (p != null) {
				if (p.isNextVersion(version)) {
					p.activityChangeMode(name_activity, mode);
					return;
				}
				if (p.notFuturVersion(version)) {
					return;
				}
			}
		}
		pushWaintingAction(new WaitingAction(version, Protocole.NOTIFY_ACTIVITY_CHANGE_MODE, local_id, name_activity, mode));
	}

	protected synchronized void internalChangeStatusActivity(String local_id, int version, String name_activity, byte status) {
		if (initialized) {
			ImplParticipant p = getParticipant(local_id);
			if (p != null) {
				if (p.isNextVersion(version)) {
					p.activityChangeStatus(name_activity, status);
					return;
				}
				if (p.notFuturVersion(version)) {
					return;
				}
			}
		}
		pushWaintingAction(new WaitingAction(version, Protocole.NOTIFY_ACTIVITY_CHANGE_STATUS, local_id, name_activity, status));
	}

	protected synchronized void internalChangeProgress(String local_id, int version, String name_activity, int current, int max) {
		if (initialized) {
			ImplParticipant p = getParticipant(local_id);
			if (p != null) {
				if (p.isNextVersion(version)) {
					p.activityChangeProgress(name_activity, current, max);
					return;
				}
				if (p.notFuturVersion(version)) {
					return;
				}
			}
		}
		pushWaintingAction(new WaitingAction(version, Protocole.NOTIFY_ACTIVITY_CHANGE_PROGRESS, local_id, name_activity, current, max));
	}

	/**
	 * A message from a known sender is delivered straight to the local node. An unknown sender
	 * after initialisation triggers a full-state request for that sender, and the message is still
	 * queued with version 0 so it can be delivered once the sender appears.
	 */
	protected synchronized void internalReceiveMessage(String id_sender, String id_target, String context, Value mess, String id_report) {
		if (initialized) {
			ImplParticipant sender = getParticipant(id_sender); // peut être
			if (sender != null) {
				space.localNode.internalReceiveMessage(sender, id_target, context, mess, id_report);
				return; // ok c'est fini
			} else { // demande une resynchro entière l'an que vient, cette émission est une anomalie
				cspot.spot.send(SELREVIO.UBIQUITY, DataBytes.writer().b(Protocole.GET_PARTCIPANT_STATE).s(space.spaceid).s(id_sender).flushReader());
			}
		}
		pushWaintingAction(new WaitingAction(0, Protocole.POST_MESSAGE, id_sender, id_target, context, mess, id_report));
	}

	/**
	 * Works like internalReceiveMessage but looks up the report's target among this node's
	 * participants; id_target is passed first, in the slot the other updates use for the
	 * participant id, so the replay resolves the receiver.
	 */
	protected synchronized void internalSendingReport(String id_sender, String id_target, String id_report, int code) {
		if (initialized) {
			ImplParticipant receiver = getParticipant(id_target); // peut être
			if (receiver != null) {
				space.localNode.internalSendingReport(id_sender, receiver, id_report, code);
				return; // ok c'est fini
			} else { // demande une resynchro entière l'an que vient, cette émission est une anomalie
				cspot.spot.send(SELREVIO.UBIQUITY, DataBytes.writer().b(Protocole.GET_PARTCIPANT_STATE).s(space.spaceid).s(id_target).flushReader());
			}
		}
		pushWaintingAction(new WaitingAction(0, Protocole.SENDING_REPORT, id_target, id_sender, id_report, code));
	}

}
