/*
 * Holds one shared space of participants: a local node for the participants created here, distant
 * nodes for remote ones, and per-alias vectors ordered by priority whose first entry holds the
 * alias focus. Participants are created through newAvatar and found or addressed by string ids,
 * where a leading '#', '&', '*' or '!' selects through an alias and an '@' suffix names the node.
 * Apart from alias focus changes, each notifier passes the change to the matching registered
 * listeners through ThreadStack.perform and, when the participant is local, writes one Protocole
 * packet that is sent to every distant node's spot. Messages go through send, which either
 * delivers locally via ImplMessage or posts a packet, and delivery reports return through
 * notifySendingReport, which also moves cascading sends along an alias. Access to the shared
 * collections is mostly guarded by synchronizing on the collection itself.
 */
package selrevio.ubiquity.implementation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import selrevio.SELREVIO;
import selrevio.hubudp.Hub;
import selrevio.hubudp.Spot;
import selrevio.ubiquity.Ubiquity;
import selrevio.ubiquity.space.Avatar;
import selrevio.ubiquity.space.Participant;
import selrevio.ubiquity.space.ParticipantListener;
import selrevio.ubiquity.space.Space;
import selrevio.ubiquity.space.activity.ActivityListener;
import selrevio.ubiquity.space.alias.AliasListener;
import selrevio.ubiquity.space.skill.SkillListener;
import selrevio.ubiquity.space.state.StateListener;
import selrevio.util.base.Util;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.DataReader;
import selrevio.util.thread.ThreadStack;
import selrevio.util.thread.Waiter;
import selrevio.util.value.Value;

/**
 * Each alias vector in aliases is kept sorted by descending priority, with ties broken by
 * ImplParticipant.ordoredBefore, so index 0 is always the participant that holds the alias focus.
 */
public class ImplSpace implements Space
{
	//Name and connection information of this space
	String name, password;
	
	//Special id for this space
	String spaceid;
	
	//Collection of all aliased participants grouped by alias name
	Map<String, Vector<ImplParticipant>> aliases;
	
	//The node corresponding to the local participants
	LocalNode localNode;
	
	//All the nodes corresponding to distant participants
	Vector<DistantNode> distant_nodes;
	
	public ImplSpace(Hub hub, String vspaceid, String name, String pass)
	{
		// The space id is passed on to the local node, which receives this space so that its
		// participants can call back into the notify methods.
		spaceid = vspaceid;
		this.name = name;
		this.password = pass;
		aliases = new HashMap<>();
		distant_nodes = new Vector<DistantNode>();
		localNode = new LocalNode(hub, this, vspaceid);
	}
	
	/**
	 * Same setup built from a Spot instead of a Hub; the space id stays null both here and in the
	 * local node.
	 */
	public ImplSpace(Spot spot, String name, String pass)
	{
		spaceid = null;
		this.name = name;
		this.password = pass;
		aliases = new HashMap<>();
		distant_nodes = new Vector<DistantNode>();
		localNode = new LocalNode(spot, this, null);
	}
	
	public void destroy()
	{
		// Drops every collection and listener reference, so any later call on this space that
		// reaches one of these fields hits null.
		aliases = null;
		distant_nodes = null;
		localNode = null;
		identityListener = null;
		aliasListener = null;
		skillListener = null;
		activityListener = null;
		stateListener = null;
	}

	//Add a node to participate on this space
	protected void addDistantNode(DistantNode dp)
	{
		// Distant nodes are only ever appended here; the notifiers loop over this vector to fan
		// out packets and getNode searches it.
		synchronized(distant_nodes) {
			distant_nodes.add(dp);
		}
	}
	
	//Return true if the given password is the one to access this space
	public boolean isThisPassword(String test_password)
	{
		// A space with no password accepts only a null candidate; otherwise plain String equality
		// decides.
		if(password==null)
			if(test_password==null) return(true);
			else return(false);
		else
			return(password.equals(test_password));
	}
	
	//Return true if the given crypted password is the one to access this space
	public boolean isThisPassword(String crypted_password, String key)
	{
		// Hashes the stored password with the caller's key through Util.cryptMD5 and compares the
		// result with the received value, so the clear password never has to be sent; a space
		// without a password again accepts only null.
		if(password==null)
			if(crypted_password==null) return(true);
			else return(false);
		else
			return(Util.cryptMD5(password, key).equals(crypted_password));
	}
	
	@Override
	public String nameSpace()
	{
		return(name);
	}
	
	@Override
	public boolean havePassword()
	{
		// True exactly when a password was given at construction, null meaning an open space.
		if(password!=null) return(true);
		else return(false);
	}

	@Override
	public Avatar newAvatar()
	{
		return(newAvatar(null));
	}

	@Override
	public Avatar newAvatar(String id)
	{
		// A null, empty or "#new" id asks for a generated id; any other id is used as given but is
		// refused with null when the local node already has it.
		if(id==null || id.length()==0 || id.equals("#new"))
		{
			// The id length n starts at 2 and grows while the local count exceeds 0.66*62^n: up to
			// 2537 participants (0.66*3844) ids are 2 characters, from 2538 up to 157296 they are
			// 3.
			int n = 2;
			while(localNode.nbParticipant() > 0.66*Math.pow(62, n)) n++;
			// Random ids are drawn again until one is not already used on the local node.
			do
			{
				id = Util.randString(n);
			} while(localNode.existParticipant(id));
		}
		else if(localNode.existParticipant(id)) return(null);
		// The participant is registered on the local node before its avatar is returned to the
		// caller.
		LocalParticipant lpart = new LocalParticipant(id, localNode);
		localNode.addParticipant(lpart);
		return(lpart.getAvatar());
	}

	@Override
	public Participant getParticipant(String id)
	{
		// Ids are read by prefix: "#alias" gives the alias focus holder, "&alias" a random member,
		// "id@node" looks on that node, and a bare "id" looks on the local node.
		if(id==null) return(null);
		int posAlpha;
		
		if(id.length()>0)
		{
			char firstLetter = id.charAt(0);
			// The alias prefix is tested before any '@', so "#a@b" looks up the alias named "a@b".
			if(firstLetter=='#' || firstLetter=='&') //Select the aliased participant
			{
				String alias = id.substring(1);
				synchronized (aliases) {
					Vector<ImplParticipant> aliasor = aliases.get(alias);
					if(aliasor==null || aliasor.size()<=0) return(null);
					// '#' always takes index 0, the focus holder; a single-member alias gives that
					// member for '&' too.
					if(firstLetter=='#' || aliasor.size()==1) return(aliasor.get(0));
					// For '&' with several members, the index comes from Util.randInt over 0 to
					// size-1.
					return(aliasor.get(Util.randInt(0, aliasor.size()-1)));
				}
			}
			else if((posAlpha = id.indexOf('@'))==-1) //No node given, search on the local node
				return(localNode.getParticipant(id));
			else { //Search the participant on the given node
				// For "bob@site1", siteId is "site1" and the id searched on that node is "bob".
				String siteId = id.substring(posAlpha+1);
				id = id.substring(0, posAlpha);
				Node node = getNode(siteId);
				if(node!=null)
					return(node.getParticipant(id));
			}
		}
		return(null);
	}
	
	protected Node getNode(String node_id)
	{
		// The local node is matched on its spot's global id; node_id must not be null, since
		// equals is called on it.
		if(node_id.equals(localNode.spot().getIdGlobal()))
			return(localNode);
		// Linear scan of the distant nodes by id, returning the first match or null.
		synchronized(distant_nodes)
		{
			Iterator iterator = distant_nodes.iterator();
			DistantNode cur;
			while(iterator.hasNext())
			{
				cur = (DistantNode) iterator.next();
				if(node_id.equals(cur.getId())) return(cur);
			}
		}
		return(null);
	}
	
	//---------------------------------------- Listeners management ----------------------------------------
	//-----------------------------------------------------------------------------------------------------

	//Identity listener management
	Vector<ParticipantListener> identityListener = null;
	
	@Override
	synchronized public void addParticipantListener(ParticipantListener ial)
	{
		// The vector is created lazily under the space's monitor, so it is null until the first
		// listener is added.
		if(identityListener == null) identityListener = new Vector<ParticipantListener>();
		synchronized(identityListener) {
			identityListener.add(ial);
		}
		// A new participant listener is replayed every participant that already exists, local
		// first and then per distant node, so it starts with the full current set.
		localNode.fireAllExistParticipant(ial);
		synchronized(distant_nodes) {
			for(DistantNode cur : distant_nodes) cur.fireAllExistParticipant(ial);
		}
	}
	
	@Override
	public void removeParticipantListener(ParticipantListener ial)
	{
		// Removal is a no-op when no listener of this kind was ever added.
		if(identityListener != null) synchronized(identityListener) {
			identityListener.remove(ial);
		}
	}
	
	//Alias listener management
	Vector<AliasListener> aliasListener = null;
	
	@Override
	synchronized public void addAliasListener(AliasListener ial)
	{
		// Alias listeners get no replay of existing aliases, unlike participant and skill
		// listeners.
		if(aliasListener == null) aliasListener = new Vector<AliasListener>();
		synchronized(aliasListener) {
			aliasListener.add(ial);
		}
	}
	
	@Override
	public void removeAliasListener(AliasListener ial)
	{
		if(aliasListener != null) synchronized(aliasListener) {
			aliasListener.remove(ial);
		}
	}
	
	//Skill listener management
	Vector<SkillListener> skillListener = null;
	
	@Override
	synchronized public void addSkillListener(SkillListener fl)
	{
		if(skillListener == null) skillListener = new Vector<SkillListener>();
		synchronized(skillListener) {
			skillListener.add(fl);
		}
		// A new skill listener is replayed the skills already present on the local node and on
		// every distant node.
		localNode.fireAllExistSkill(fl);
		synchronized(distant_nodes) {
			for(DistantNode cur : distant_nodes) cur.fireAllExistSkill(fl);
		}
	}
	
	@Override
	public void removeSkillListener(SkillListener fl)
	{
		if(skillListener != null) synchronized(skillListener) {
			skillListener.remove(fl);
		}
	}
	
	//State listener management
	Vector<StateListener> stateListener = null;
	
	@Override
	synchronized public void addStateListener(StateListener fl)
	{
		// State listeners get no replay of current state values.
		if(stateListener == null) stateListener = new Vector<StateListener>();
		synchronized(stateListener) {
			stateListener.add(fl);
		}
	}
	
	@Override
	public void removeStateListener(StateListener fl)
	{
		if(stateListener != null) synchronized(stateListener) {
			stateListener.remove(fl);
		}
	}
	
	//Activity listener management
	Vector<ActivityListener> activityListener = null;
	
	@Override
	synchronized public void addActivityListener(ActivityListener ial)
	{
		// Activity listeners get no replay of current activities.
		if(activityListener == null) activityListener = new Vector<ActivityListener>();
		synchronized(activityListener) {
			activityListener.add(ial);
		}
	}
	
	@Override
	public void removeActivityListener(ActivityListener ial)
	{
		if(activityListener != null) synchronized(activityListener) {
			activityListener.remove(ial);
		}
	}

	//---------------------------------------- Internal usage ----------------------------------------
	//------------------------------------------------------------------------------------------------
	
	//Send to a specified participant (deliver a packet if target is remote)
	protected byte send(ImplParticipant sender, Participant target, String skill_context, Value message, String idreport)
	{
		// Return codes: NOT_ACTIF for a sender that no longer exists, EMPTY_MESS for a null
		// message, 0 when the target is missing, gone or not an ImplParticipant, ERROR when it
		// belongs to another space.
		if(!sender.exist()) return(Ubiquity.NOT_ACTIF);
		if(message==null) return(Ubiquity.EMPTY_MESS);
		if(target==null || !target.exist()) return(0);
		if(!(target instanceof ImplParticipant)) return(0);
		ImplParticipant ptarget = (ImplParticipant)target;
		// The target must belong to this very space instance, compared by reference.
		if(ptarget.node.space!=this) return(Ubiquity.ERROR);
		// A local target gets an ImplMessage whose deliver result is returned as is.
		if(target.isLocal()) {
			ImplMessage mess = new ImplMessage((LocalParticipant)target, sender, skill_context, message, idreport);
			return(mess.deliver());
		}
		else {
			// A remote target gets a POST_MESSAGE packet on its node's spot with sender space id,
			// sender id, target id, skill context, message and report id; a null report id is
			// written as "".
			ptarget.node.spot().send(SELREVIO.UBIQUITY, DataBytes.writer()
				.b(Protocole.POST_MESSAGE)
				.s(sender.node.id_space).s(sender.localId).s(ptarget.localId)
				.s(skill_context).v(message).s(idreport!=null?idreport:"").flushReader());
			// For a remote target, 1 only means the packet was handed to the spot, not that it was
			// delivered.
			return(1);
		}
	}

	/**
	 * Maps each pending cascading id ('@' plus 10 random characters) to its descriptor; created on
	 * the first '!' send together with its cleanup waiter.
	 */
	private Map<String, CascadingDescriptor> cascadingTargeting = null;
	/**
	 * Age after which the cleanup waiter drops a cascading descriptor, compared with the
	 * difference between the waiter's ct argument and the descriptor's date.
	 */
	public static final int CASCADING_TIMEOUT = 30*1000;
	
	protected void notifySendingReport(final ImplParticipant sender, final ImplParticipant receiver, String idReport, byte code)
	{
		// Only report ids starting with '@' can be cascading ids, and only when a cascading send
		// has ever happened.
		if(cascadingTargeting!=null && idReport != null && idReport.length()>0 && idReport.charAt(0)=='@')
		{
			final CascadingDescriptor cascDesc;
			synchronized(cascadingTargeting) {
				cascDesc = cascadingTargeting.get(idReport);
			}
			if(cascDesc!=null)
			{
				// Reports from any participant other than the current cascade target do not move
				// the cascade.
				if(receiver==cascDesc.participant_target)
				{
					// On PERFORMED the cascade ends and its descriptor is dropped.
					if(code == Ubiquity.PERFORMED) //Message successfully delivered, stop the cascading
						synchronized(cascadingTargeting) {
							cascadingTargeting.remove(idReport);
						}
					else if(code == Ubiquity.IGNORED) //Delivery failed, select the next participant of the alias
					{
						// On IGNORED the cascade moves to the member right after the current
						// target in the alias order: with alias [A,B,C] and A ignoring, the
						// message is sent again to B under the same cascading id.
						synchronized(aliases) {
							Vector<ImplParticipant> aliasor = aliases.get(cascDesc.alias);
							if(aliasor!=null && aliasor.size()>0)
								for(int i=0; i < aliasor.size(); i++)
									if(aliasor.get(i)==cascDesc.participant_target) {
										// The index is advanced past the matched target; when the
										// matched target was the last member the loop ends with no
										// resend.
										i++;
										if(i<aliasor.size()) {
											cascDesc.participant_target = aliasor.get(i);
											send(sender, cascDesc.participant_target, cascDesc.skill_context, cascDesc.message, idReport);
											// The sender is told nothing yet, since the cascade is
											// still running and will report later under the
											// original id.
											return; //Never return the cascadingId to the sender because (if a cascading process is still pending) it will be the orginal idreport
										}
									}
						}
					}
				}
				// Any report that reaches the sender carries the id the sender gave, not the
				// internal cascading id; a cascade that ran out of members keeps its descriptor
				// until the cleanup waiter removes it.
				idReport = cascDesc.idreport;
			}
		}
		// Reports for a sender that no longer exists are dropped.
		if(sender.exist())
		{
			// A local sender is called directly; a remote sender is reached through a
			// SENDING_REPORT packet on its own spot.
			if(sender.isLocal())
				((LocalParticipant)sender).notifySendingReport(receiver, idReport, code);
			else
				sender.spot().send(SELREVIO.UBIQUITY, DataBytes.writer()
					.b(Protocole.SENDING_REPORT)
					.s(receiver.node.id_space).s(sender.localId).s(receiver.localId)
					.s(idReport).b(code).flushReader());
		}
	}
	
	//Send to an aliased or direct-indexed participant (find the target, then use the participant version of "send")
	protected byte send(ImplParticipant sender, String target, String skill_context, Value message, String idreport)
	{
		// Resolves a string address and forwards to the participant version of send, which
		// supplies the final return code.
		if(!sender.exist()) return(Ubiquity.NOT_ACTIF);
		if(message==null) return(Ubiquity.EMPTY_MESS);
		// An empty or null address returns 0 before charAt(0) is reached.
		if(target==null || target.length()==0) return(0);
		Participant participant_target = null;
		char firstLetter = target.charAt(0);
		int posAlpha;
		switch(firstLetter)
		{
		// '#' and '&' resolve to one alias member exactly as getParticipant does.
		case '#':
		case '&':
			participant_target = getParticipant(target);
			break;
		// '*' sends to every alias member, '!' starts a cascade that tries the members one after
		// another in alias order.
		case '*':
		case '!':
			final String alias = target.substring(1);
			synchronized(aliases) {
				Vector<ImplParticipant> aliasor = aliases.get(alias);
				if(aliasor==null || aliasor.size()<=0) break;
				if(firstLetter=='*') {
					// The result counts the members whose send returned 1; it is a byte, so above
					// 127 successes it wraps to negative values.
					byte nb = 0;
					for(ImplParticipant atarget : aliasor)
						if(send(sender, atarget, skill_context, message, idreport)==1) nb++;
					return(nb);
				}
				else { //Cascading
					// A fresh cascading id is drawn until it does not clash with a pending one.
					String cascadingId; //Craft an id which is not used
					do {
						cascadingId = '@' + Util.randString(10);
					} while(cascadingTargeting != null && cascadingTargeting.get(cascadingId)!=null);
					// The cascade begins with the alias focus holder at index 0.
					participant_target = aliasor.get(0);
					CascadingDescriptor cascDesc = new CascadingDescriptor(cascadingId, alias, participant_target, skill_context, message, idreport);
					if(cascadingTargeting==null) {
						cascadingTargeting = new HashMap<String, CascadingDescriptor>();
						//Check often to clean the cascadingTargeting when process are no longer active
						ThreadStack.addWaiter(new Waiter() {
							public void run(long ct) {
								// Each run drops at most one descriptor older than
								// CASCADING_TIMEOUT, so several stale entries leave over several
								// runs.
								if(cascadingTargeting.size()>0) synchronized(cascadingTargeting) {
									String to_remove = null;
									for(CascadingDescriptor cd : cascadingTargeting.values()) {
										if(ct-cd.date > CASCADING_TIMEOUT) {
											to_remove = cd.cascadingId;
											break;
										}
									}
									if(to_remove!=null) cascadingTargeting.remove(to_remove);
								}
							}
						});
					}
					synchronized(cascadingTargeting)
					{
						// The original report id is kept in the descriptor, and the cascading id
						// replaces it for the send, so reports can be matched in
						// notifySendingReport.
						cascadingTargeting.put(cascadingId, cascDesc);
						idreport = cascadingId;
					}
				}
			}
			break;
		default:
			String participantId=null;
			Node node=null;
			// Without '@' the id is looked up on the local node; with it, "id@node" is split and
			// looked up on that node, and an unknown node gives 0.
			if((posAlpha = target.indexOf('@'))==-1) //Current local node 
				{ participantId = target; node = localNode; }
			else { //Search the participant on the described node
				String siteId = target.substring(posAlpha+1);
				participantId = target.substring(0, posAlpha);
				node = getNode(siteId);
			}
			if(participantId!=null && node!=null)
				participant_target = node.getParticipant(participantId);
			break;
		}
		// Every resolved address, including the first cascade target, goes through the participant
		// version of send.
		if(participant_target!=null) return(send(sender, participant_target, skill_context, message, idreport));
		return(0);
	}
	
	//Internal interface to notify listeners add of participants existing on nodes
	protected void notifyAddParticipant(final ImplParticipant p)
	{
		// Listeners are called through ThreadStack.perform while the listener vector is locked.
		if(identityListener!=null)
			synchronized(identityListener) {
				for(final ParticipantListener l : identityListener)
					ThreadStack.perform(() -> l.participantAdded(p));
			}
		// Only changes of local participants are sent to distant nodes; changes arriving about
		// remote participants are only passed to listeners.
		if(p.isLocal() && distant_nodes.size()>0)
			synchronized(distant_nodes) {
				// One packet is built and sent to every distant spot, then disposed once after the
				// loop.
				DataReader mess = DataBytes.writer().b(Protocole.NOTIFY_ADD_PARTICIPANT)
					.s(p.node.id_space).s(p.localId).flushReader();
				for(DistantNode dspot : distant_nodes) dspot.spot().send(SELREVIO.UBIQUITY, mess, false, false);
				mess.dispose();
			}
	}
	
	//Internal interface to notify listeners remove of participants existing on nodes
	protected void notifyRemoveParticipant(final ImplParticipant p)
	{
		//Removes from aliases
		int nb_alias = p.alias!=null ? p.alias.nbAlias() : 0;
		// The participant is taken out of every alias vector it belongs to before listeners hear
		// of its removal.
		if(nb_alias>0) synchronized(aliases)
		{
			String alias_name;
			for(int i=0; i<nb_alias; i++)
			{
				alias_name = p.alias.aliasName(i);
				Vector<ImplParticipant> aliasor = aliases.get(alias_name);
				if(aliasor!=null)
				{
					int removePosition=-1;
					for(int j=0; j < aliasor.size(); j++) if(p==aliasor.get(j))
						{ removePosition = j; aliasor.removeElementAt(j); break; }
					// When the removed participant held the focus (index 0), it is told it lost
					// the focus and the new head, if any, is told it gained it.
					if(removePosition==0)
					{
						p.alias.fireAliasFocusChange(alias_name, true, false);
						notifyAliasFocusChange(p, alias_name, true, false);
						if(aliasor.size()>0)
						{
							ImplParticipant new_focuser = aliasor.get(0);
							new_focuser.alias.fireAliasFocusChange(alias_name, false, true);
							notifyAliasFocusChange(new_focuser, alias_name, false, true);
						}
					}
				}
			}
		}
		if(identityListener!=null)
			synchronized(identityListener) {
				for(final ParticipantListener l : identityListener)
					ThreadStack.perform(() -> l.participantRemoved(p));
			}
		if(p.isLocal() && distant_nodes.size()>0)
			synchronized(distant_nodes) {
				// The removal packet carries the participant's incremented version, unlike the add
				// packet.
				DataReader mess = DataBytes.writer().b(Protocole.NOTIFY_REMOVE_PARTICIPANT)
					.s(p.node.id_space).s(p.localId).i(p.incAndGetVersion()).flushReader();
				for(DistantNode dspot : distant_nodes) dspot.spot().send(SELREVIO.UBIQUITY, mess, false, false);
				mess.dispose();
			}
	}

	//Internal interface to notify listeners addition of skills to a participant (can be remote)
	protected void notifyAddSkill(final ImplParticipant participant, final String newSkill)
	{
		if(skillListener!=null)
			synchronized(skillListener) {
				for(final SkillListener l : skillListener)
					ThreadStack.perform(() -> l.skillAdded(participant, newSkill));
			}
		// Each packet for a local participant change carries participant.incAndGetVersion(), so
		// every sent change bumps the version once.
		if(participant.isLocal() && distant_nodes.size()>0)
			synchronized(distant_nodes) {
				DataReader mess = DataBytes.writer().b(Protocole.NOTIFY_ADD_SKILL)
					.s(participant.node.id_space).s(participant.localId).i(participant.incAndGetVersion())
					.s(newSkill).flushReader();
				for(DistantNode dspot : distant_nodes) dspot.spot().send(SELREVIO.UBIQUITY, mess, false, false);
				mess.dispose();
			}
	}
	
	//Internal interface to notify listeners removal of skills to a participant (can be remote)
	protected void notifyRemoveSkill(final ImplParticipant participant, final String lostSkill)
	{
		if(skillListener!=null)
			synchronized(skillListener) {
				for(final SkillListener l : skillListener)
					ThreadStack.perform(() -> l.skillRemoved(participant, lostSkill));
			}
		if(participant.isLocal() && distant_nodes.size()>0)
			synchronized(distant_nodes) {
				DataReader mess = DataBytes.writer().b(Protocole.NOTIFY_REMOVE_SKILL)
					.s(participant.node.id_space).s(participant.localId).i(participant.incAndGetVersion())
					.s(lostSkill).flushReader();
				for(DistantNode dspot : distant_nodes) dspot.spot().send(SELREVIO.UBIQUITY, mess, false, false);
				mess.dispose();
			}
	}

	//Internal interface to notify the priority change of the described alias for the alias type mentioned
	protected void notifyPriorityAlias(final ImplParticipant participant, String alias_name, int oldPriority, final int newPriority)
	{
		// A single pass over the sorted vector both removes the participant from its old place and
		// inserts it at its new one; removePosition is read in the vector as it is at that moment.
		int insertPosition = -1, removePosition=-1;
		synchronized(aliases)
		{
			Vector<ImplParticipant> aliasor = aliases.get(alias_name);
			// Vectors with one member or none need no reordering, so both positions stay -1 and no
			// focus change is fired.
			if(aliasor!=null && aliasor.size()>1) //Update the corresponding aliased-vector
			{
				ImplParticipant cur_iagent;
				int cur_p;
				for(int i=0; i<aliasor.size(); i++)
				{
					cur_iagent = aliasor.get(i);
					// Meeting the participant's old entry: when it is already last and nothing
					// before it ranked lower, it stays in place.
					if(cur_iagent==participant)
					{
						removePosition = i;
						if(insertPosition==-1 && i==aliasor.size()-1)
						{
							insertPosition = i;
							break;
						}
						else
						{
							// Otherwise the old entry is removed; if not yet reinserted, i is
							// stepped back so the element that shifted into slot i is still
							// checked.
							aliasor.removeElementAt(i);
							if(insertPosition!=-1) break;
							else i--;
						}
					}
					else if(insertPosition==-1)
					{
						cur_p = cur_iagent.getAlias().priority(alias_name);
						// The new entry goes before the first member with a lower priority, or
						// with an equal one that the participant is ordered before.
						if((cur_p==newPriority && participant.ordoredBefore(cur_iagent))
								|| cur_p<newPriority)
						{ //Vector sorted by priority first, then by participant order
							insertPosition = i;
							// After inserting, i is stepped forward so the loop skips both the new
							// entry and the member it pushed along; the old entry, met later, is
							// removed.
							aliasor.insertElementAt(participant, i);
							if(removePosition!=-1) break;
							else i++;
						}
					}
				}
				// Nothing ranked lower, so the participant goes to the end: [P(5),A(4),B(3)] with
				// P moved to 2 gives removePosition 0, insertPosition 2 and [A,B,P].
				if(insertPosition==-1)
				{
					insertPosition = aliasor.size();
					aliasor.add(participant);
				}
			}
			// Focus only changes when the participant enters or leaves index 0; in the example
			// above P loses the focus and A gains it.
			if(insertPosition!=removePosition)
			{
				if(insertPosition==0)
				{
					// The previous head, now pushed to index 1, loses the focus before the
					// participant gains it.
					if(aliasor.size()>1)
					{
						ImplParticipant old_focuser = aliasor.get(1);
						old_focuser.alias.fireAliasFocusChange(alias_name, true, false);
						notifyAliasFocusChange(old_focuser, alias_name, true, false);
					}
					participant.alias.fireAliasFocusChange(alias_name, false, true);
					notifyAliasFocusChange(participant, alias_name, false, true);
				}
				else if(removePosition==0)
				{
					participant.alias.fireAliasFocusChange(alias_name, true, false);
					notifyAliasFocusChange(participant, alias_name, true, false);
					if(aliasor.size()>0)
					{
						ImplParticipant new_focuser = aliasor.get(0);
						new_focuser.alias.fireAliasFocusChange(alias_name, false, true);
						notifyAliasFocusChange(new_focuser, alias_name, false, true);
					}
				}
			}
		}
		
		// Alias listeners are called after the aliases lock is released, while focus callbacks
		// fire inside it.
		if(aliasListener!=null)
			synchronized(aliasListener) {
				for(final AliasListener l : aliasListener)
					ThreadStack.perform(() -> l.aliasPriorityChange(participant, alias_name, oldPriority, newPriority));
			}
		if(participant.isLocal() && distant_nodes.size()>0)
			synchronized(distant_nodes) {
				DataReader mess = DataBytes.writer().b(Protocole.NOTIFY_ALIAS_PRIORITY)
					.s(participant.node.id_space).s(participant.localId).i(participant.incAndGetVersion())
					.s(alias_name).i(newPriority).flushReader();
				for(DistantNode dspot : distant_nodes) dspot.spot().send(SELREVIO.UBIQUITY, mess, false, false);
				mess.dispose();
			}
	}

	//Internal interface to notify the addition of the described alias for the alias type mentioned
	protected void notifyAddAlias(final ImplParticipant participant, String alias_name, final int newPriority)
	{
		int insertPosition = -1;
		synchronized(aliases)
		{
			Vector<ImplParticipant> aliasor = aliases.get(alias_name);
			if(aliasor!=null) //Update the corresponding aliased-vector
			{
				ImplParticipant cur_iagent;
				int cur_p;
				for(int i=0; i<aliasor.size(); i++)
				{
					cur_iagent = aliasor.get(i);
					cur_p = cur_iagent.getAlias().priority(alias_name);
					// Inserted before the first member with a lower priority, or with an equal
					// priority that the participant is ordered before: priorities [5,3,1] with a
					// new 3 gives index 1 or 2 depending on the order against the existing 3.
					if((cur_p==newPriority && participant.ordoredBefore(cur_iagent))
							|| cur_p<newPriority)
					{ //Vector sorted by priority first, then by participant order
						insertPosition = i;
						aliasor.insertElementAt(participant, i);
						break;
					}
				}
				if(insertPosition==-1)
				{
					insertPosition = aliasor.size();
					aliasor.add(participant);
				}
			}
			else
			{
				// The first member of a new alias starts a new vector and takes the focus at once.
				aliasor = new Vector<ImplParticipant>();
				aliasor.add(participant);
				insertPosition = 0;
				aliases.put(alias_name, aliasor);
			}
			// Inserting at the head moves the focus: the former head, now at index 1, loses it
			// first.
			if(insertPosition==0)
			{
				if(aliasor.size()>1)
				{
					ImplParticipant old_focuser = aliasor.get(1);
					old_focuser.alias.fireAliasFocusChange(alias_name, true, false);
					notifyAliasFocusChange(old_focuser, alias_name, true, false);
				}
				participant.alias.fireAliasFocusChange(alias_name, false, true);
				notifyAliasFocusChange(participant, alias_name, false, true);
			}
		}
		
		if(aliasListener!=null)
			synchronized(aliasListener) {
				for(final AliasListener l : aliasListener)
					ThreadStack.perform(() ->  l.aliasAdded(participant, alias_name, newPriority));
			}
		if(participant.isLocal() && distant_nodes.size()>0)
			synchronized(distant_nodes) {
				DataReader mess = DataBytes.writer().b(Protocole.NOTIFY_ALIAS_PRIORITY)
					.s(participant.node.id_space).s(participant.localId).i(participant.incAndGetVersion())
					.s(alias_name).i(newPriority).flushReader();
				for(DistantNode dspot : distant_nodes) dspot.spot().send(SELREVIO.UBIQUITY, mess, false, false);
				mess.dispose();
			}
	}

	//Internal interface to notify the removal of the described alias for the alias type mentioned
	protected void notifyRemoveAlias(final ImplParticipant participant, String alias_name, int oldPriority)
	{
		// removePosition stays -1 when the participant was not in the vector or no vector exists,
		// so no focus change follows.
		int removePosition=-1;
		synchronized(aliases)
		{
			Vector<ImplParticipant> aliasor = aliases.get(alias_name);
			if(aliasor!=null) //Update the corresponding aliased-vector
			{
				ImplParticipant cur_participant;
				for(int i=0; i<aliasor.size(); i++)
				{
					cur_participant = aliasor.get(i);
					if(participant == cur_participant)
					{
						removePosition = i;
						aliasor.removeElementAt(i);
						break;
					}
				}
			}
			// Removing the head passes the focus to the next member, if any remains.
			if(removePosition==0)
			{
				participant.alias.fireAliasFocusChange(alias_name, true, false);
				notifyAliasFocusChange(participant, alias_name, true, false);
				if(aliasor.size()>0)
				{
					ImplParticipant new_focuser = aliasor.get(0);
					new_focuser.alias.fireAliasFocusChange(alias_name, false, true);
					notifyAliasFocusChange(new_focuser, alias_name, false, true);
				}
			}
		}
		
		if(aliasListener!=null)
			synchronized(aliasListener) {
				for(final AliasListener l : aliasListener)
					ThreadStack.perform(() -> l.aliasRemoved(participant, alias_name, oldPriority));
			}
		if(participant.isLocal() && distant_nodes.size()>0)
			synchronized(distant_nodes) {
				DataReader mess = DataBytes.writer().b(Protocole.NOTIFY_REMOVE_ALIAS)
					.s(participant.node.id_space).s(participant.localId).i(participant.incAndGetVersion())
					.s(alias_name).flushReader();
				for(DistantNode dspot : distant_nodes) dspot.spot().send(SELREVIO.UBIQUITY, mess, false, false);
				mess.dispose();
			}
	}
	
	//Internal interface to notify the alias focus change
	protected void notifyAliasFocusChange(final ImplParticipant participant, final String alias, final boolean oldFocus, final boolean newFocus)
	{
		// Focus changes reach listeners only; no packet is sent to distant nodes for them.
		if(aliasListener!=null)
			synchronized(aliasListener) {
				for(final AliasListener l : aliasListener)
					ThreadStack.perform(() -> l.aliasFocusChange(participant, alias, oldFocus, newFocus));
			}
	}

	//Internal interface to notify listeners on state change of participants existing on nodes
	protected void notifyStateChange(final ImplParticipant participant, final String field, final Value oldValue, final Value newValue)
	{
		if(stateListener!=null)
			synchronized(stateListener) {
				for(final StateListener l : stateListener)
					ThreadStack.perform(() -> l.stateChange(participant, field, oldValue, newValue));
			}
		if(participant.isLocal() && distant_nodes.size()>0)
			synchronized(distant_nodes) {
				// Only the new value goes into the packet; the old value reaches local listeners
				// only.
				DataReader mess = DataBytes.writer().b(Protocole.NOTIFY_STATE_CHANGE)
					.s(participant.node.id_space).s(participant.localId).i(participant.incAndGetVersion())
					.s(field).v(newValue).flushReader();
				for(DistantNode dspot : distant_nodes) dspot.spot().send(SELREVIO.UBIQUITY, mess, false, false);
				mess.dispose();
			}
	}

	//Internal interface to notify listeners on activity additon of participants existing on nodes
	protected void notifyAddActivity(final ImplParticipant participant, final String activity)
	{
		if(activityListener!=null)
			synchronized(activityListener) {
				for(final ActivityListener l : activityListener)
					ThreadStack.perform(() -> l.activityAdded(participant, activity));
			}
		if(participant.isLocal() && distant_nodes.size()>0)
			synchronized(distant_nodes) {
				DataReader mess = DataBytes.writer().b(Protocole.NOTIFY_ADD_ACTIVITY)
					.s(participant.node.id_space).s(participant.localId).i(participant.incAndGetVersion())
					.s(activity).flushReader();
				for(DistantNode dspot : distant_nodes) dspot.spot().send(SELREVIO.UBIQUITY, mess, false, false);
				mess.dispose();
			}
	}

	//Internal interface to notify listeners on activity removal of participants existing on nodes
	protected void notifyRemoveActivity(final ImplParticipant participant, final String activity)
	{
		if(activityListener!=null)
			synchronized(activityListener) {
				for(final ActivityListener l : activityListener)
					ThreadStack.perform(() -> l.activityRemoved(participant, activity));
			}
		if(participant.isLocal() && distant_nodes.size()>0)
			synchronized(distant_nodes) {
				DataReader mess = DataBytes.writer().b(Protocole.NOTIFY_REMOVE_ACTIVITY)
					.s(participant.node.id_space).s(participant.localId).i(participant.incAndGetVersion())
					.s(activity).flushReader();
				for(DistantNode dspot : distant_nodes) dspot.spot().send(SELREVIO.UBIQUITY, mess, false, false);
				mess.dispose();
			}
	}
	
	//Internal interface to notify listeners on activity change of mode participants existing on nodes
	protected void notifyActivityChangeMode(final ImplParticipant participant, final String activity, final byte oldMode, final byte newMode)
	{
		if(activityListener!=null)
			synchronized(activityListener) {
				for(final ActivityListener l : activityListener)
					ThreadStack.perform(() -> l.activityModeChange(participant, activity, oldMode, newMode));
			}
		if(participant.isLocal() && distant_nodes.size()>0)
			synchronized(distant_nodes) {
				DataReader mess = DataBytes.writer().b(Protocole.NOTIFY_ACTIVITY_CHANGE_MODE)
					.s(participant.node.id_space).s(participant.localId).i(participant.incAndGetVersion())
					.s(activity).b(newMode).flushReader();
				for(DistantNode dspot : distant_nodes) dspot.spot().send(SELREVIO.UBIQUITY, mess, false, false);
				mess.dispose();
			}
	}
	
	//Internal interface to notify listeners on activity change of status participants existing on nodes
	protected void notifyActivityChangeStatus(final ImplParticipant participant, final String activity, final byte oldStatus, final byte newStatus)
	{
		if(activityListener!=null)
			synchronized(activityListener) {
				for(final ActivityListener l : activityListener)
					ThreadStack.perform(() -> l.activityStatusChange(participant, activity, oldStatus, newStatus));
			}
		if(participant.isLocal() && distant_nodes.size()>0)
			synchronized(distant_nodes) {
				DataReader mess = DataBytes.writer().b(Protocole.NOTIFY_ACTIVITY_CHANGE_STATUS)
					.s(participant.node.id_space).s(participant.localId).i(participant.incAndGetVersion())
					.s(activity).b(newStatus).flushReader();
				for(DistantNode dspot : distant_nodes) dspot.spot().send(SELREVIO.UBIQUITY, mess, false, false);
				mess.dispose();
			}
	}
	
	//Internal interface to notify listeners on activity change of progress participants existing on nodes
	protected void notifyActivityProgress(final ImplParticipant participant, final String activity, final int currentStep, final int maxStep)
	{
		if(activityListener!=null)
			synchronized(activityListener) {
				for(final ActivityListener l : activityListener)
					ThreadStack.perform(() -> l.activityProgressChange(participant, activity, currentStep, maxStep));
			}
		if(participant.isLocal() && distant_nodes.size()>0)
			synchronized(distant_nodes) {
				DataReader mess = DataBytes.writer().b(Protocole.NOTIFY_ACTIVITY_CHANGE_PROGRESS)
					.s(participant.node.id_space).s(participant.localId).i(participant.incAndGetVersion())
					.s(activity).i(currentStep).i(maxStep).flushReader();
				for(DistantNode dspot : distant_nodes) dspot.spot().send(SELREVIO.UBIQUITY, mess, false, false);
				mess.dispose();
			}
	}

	//---------------------------------------- Local usage ----------------------------------------
	//---------------------------------------------------------------------------------------------

	//True if the participant have the focus on the alias
	protected boolean haveFocus(ImplParticipant iagent, String alias)
	{
		// A participant holds the focus only when it is the first entry of a non-empty alias
		// vector.
		synchronized(aliases) {
			Vector<ImplParticipant> aliasor = aliases.get(alias);
			if(aliasor!=null && aliasor.size()>0)
				return(aliasor.get(0)==iagent);
		}
		return(false);
	}
}
