/*
 * A member of a space owned by a Node, holding four tools (activity, alias, skill, state) that are
 * created only on first use, plus a version counter that orders updates. Local changes take a new
 * number from incAndGetVersion; incoming numbers are checked with isNextVersion and
 * notFuturVersion. writeCompleteState emits the id, the version and then the four tools in a fixed
 * order, each starting with an entry count that is zero when the tool is absent; readCompleteState
 * reads the same four count-led blocks. After remove, the reader getters return null.
 */
package selrevio.ubiquity.implementation;

import java.util.Vector;

import selrevio.hubudp.Spot;
import selrevio.ubiquity.space.Participant;
import selrevio.ubiquity.space.ParticipantListener;
import selrevio.ubiquity.space.Space;
import selrevio.ubiquity.space.activity.RActivity;
import selrevio.ubiquity.space.activity.WActivity;
import selrevio.ubiquity.space.alias.RAlias;
import selrevio.ubiquity.space.alias.WAlias;
import selrevio.ubiquity.space.skill.RSkill;
import selrevio.ubiquity.space.skill.WSkill;
import selrevio.ubiquity.space.state.RState;
import selrevio.ubiquity.space.state.WState;
import selrevio.util.databytes.DataReader;
import selrevio.util.databytes.DataWriter;
import selrevio.util.thread.ThreadStack;
import selrevio.util.value.Value;

/////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////

public class ImplParticipant implements Participant {

	Node node;

	Vector<ParticipantListener> listener;

	boolean exist;

	/**
	 * Stays between 0 and 65500: 0 before the first increment, and it wraps from 65500 to 1.
	 */
	int version;

	// //////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////

	String localId;

	Alias alias;

	Skill skill;

	State state;

	Activity activity;

	/////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Create a new participant. WARRING : must not directly used by application.
	 * 
	 * @param lid
	 * @param v_node 
	 */
	protected ImplParticipant(final String lid, final Node v_node) {
		localId = lid;
		node = v_node;
		listener = null;
		alias = null;
		skill = null;
		state = null;
		activity = null;
		exist = true;
		version = 0;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// VERSION

	protected synchronized int incAndGetVersion() {
		version++;
		// Example: from 65500 the increment gives 65501, which is reset to 1.
		if (version > 65500) version = 1;
		return version;
	}

	/**
	 * Only the exact successor is accepted and then adopted; at 65500, only 1 is accepted.
	 */
	protected boolean isNextVersion(final int vversion) {
		if (vversion == version + 1 || (version == 65500 && vversion == 1)) {
			version = vversion;
			return true;
		} else return false;
	}

	/**
	 * Returns false for versions 1 to 49 ahead. Example: at version 100, 120 gives false, while
	 * 100, 90 and 200 give true. At 65460, any value below 50 gives false, which covers the wrap.
	 */
	protected boolean notFuturVersion(final int vversion) {
		// a version slightly ahead of the current one (including wrap-around) is a future version
		if ((version > 65450 && vversion < 50) || (vversion > version && vversion - version < 50)) return false;
		else return true;

	}

	/////////////////////////////////////////////////////////////////////////////////
	// SUBTOOLS

	/**
	 * This method must always be called. It is (and have to be) the only entry
	 * for obtaining locker.
	 * 
	 */
	protected synchronized WAlias getWAlias() {
		// Synchronized so that concurrent first calls create one instance; the other accessors
		// follow the same pattern.
		if (alias == null) alias = new Alias(this);
		return alias;
	}

	/**
	 * This method must always be called. It is (and have to be) the only entry
	 * for obtaining locker.
	 * 
	 */
	protected synchronized WState getWState() {
		if (state == null) state = new State(this);
		return state;
	}

	/**
	 * This method must always be called. It is (and have to be) the only entry
	 * for obtaining locker.
	 * 
	 */
	protected synchronized WSkill getWSkill() {
		if (skill == null) skill = new Skill(this);
		return skill;
	}

	/**
	 * This method must always be called. It is (and have to be) the only entry
	 * for obtaining locker.
	 * 
	 */
	protected synchronized WActivity getWActivity() {
		// The base version has no avatar; LocalParticipant overrides this to bind its own avatar.
		if (activity == null) activity = new Activity(this, null);
		return activity;
	}

	/**
	 * Removal runs at most once: a second call returns false. Tools are cleared but kept, and
	 * exist turns false.
	 */
	protected boolean remove() {
		if (!exist) return false;
		exist = false;
		if (activity != null) activity.clear();
		if (alias != null) alias.clear();
		if (skill != null) skill.clear();
		if (state != null) state.clear();
		if (listener == null) return true;
		synchronized (listener) {
			for (ParticipantListener l : listener) {
				// Each listener call goes to ThreadStack.perform while the listener vector is
				// locked.
				ThreadStack.perform(() -> l.participantRemoved(this));
			}
		}
		return true;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// SPACE_SUBTOOLS WRITER

	// sans le verrou du participant : un outil qui change prend son verrou puis celui du participant (incAndGetVersion)
	protected void writeCompleteState(final DataWriter w) {
		// The write order must match the reader: activity, alias, skill, state, with 0 written for
		// an absent tool.
		w.s(localId).i(version);
		if (activity != null) activity.writeCompleteState(w);
		else w.i(0);
		if (alias != null) alias.writeCompleteState(w);
		else w.i(0);
		if (skill != null) skill.writeCompleteState(w);
		else w.i(0);
		if (state != null) state.writeCompleteState(w);
		else w.i(0);
	}

	/////////////////////////////////////////////////////////////////////////////////
	// SPACE_SUBTOOLS READER

	/**
	 * Read the complete state.
	 * 
	 * @param dbrb byte stream
	 */
	protected synchronized void readCompleteState(final int vversion, final DataReader dbrb) {
		// The version stays at -1 while the snapshot is applied and takes the snapshot's value
		// only at the end.
		version = -1;
		int nb_entry;
		// activity
		nb_entry = dbrb.readInt();
		if (nb_entry > 0) {
			// The accessor is called for its side effect; reentry is allowed because both methods
			// lock this object.
			if (activity == null) getWActivity();
			activity.readCompleteState(nb_entry, dbrb);
		} else if (activity != null) activity.clear();
		// alias
		nb_entry = dbrb.readInt();
		if (nb_entry > 0) {
			if (alias == null) getWAlias();
			alias.readCompleteState(nb_entry, dbrb);
		} else if (alias != null) alias.clear();
		// skill
		nb_entry = dbrb.readInt();
		if (nb_entry > 0) {
			if (skill == null) getWSkill();
			skill.readCompleteState(nb_entry, dbrb);
		} else if (skill != null) skill.clear();
		// state
		nb_entry = dbrb.readInt();
		if (nb_entry > 0) {
			if (state == null) getWState();
			state.readCompleteState(nb_entry, dbrb);
		} else if (state != null) state.clear();
		version = vversion;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// SPACE_SUBTOOLS INTERNAL-ACTION

	protected void addSkill(final String nameSkill) {
		// Adders create the tool on demand, while removers and the activity change methods do
		// nothing if the tool was never created.
		if (skill == null) getWSkill();
		skill.add(nameSkill);
	}

	protected void removeSkill(final String nameSkill) {
		if (skill != null) skill.remove(nameSkill);
	}

	protected void setAlias(final String nameAlias, final short priority) {
		if (alias == null) getWAlias();
		alias.setAlias(nameAlias, priority);
	}

	protected void removeAlias(final String nameAlias) {
		if (alias != null) alias.removeAlias(nameAlias);
	}

	protected void stateChange(final String field, final Value value) {
		if (state == null) getWState();
		state.set(field, value);
	}

	protected void addActivity(final String nameActivity) {
		if (activity == null) getWActivity();
		activity.set(nameActivity, Activity.DistantActivity);
	}

	protected void removeActivity(final String nameActivity) {
		if (activity != null) activity.remove(nameActivity);
	}

	protected void activityChangeMode(final String nameActivity, final byte newMode) {
		if (activity != null) activity.setActivityMode(nameActivity, newMode);
	}

	protected void activityChangeStatus(final String nameActivity, final byte newStatus) {
		if (activity != null) activity.setActivityStatus(nameActivity, newStatus);
	}

	protected void activityChangeProgress(final String nameActivity, final int currentStep, final int maxStep) {
		if (activity != null) activity.setActivityProgress(nameActivity, currentStep, maxStep);
	}

	/////////////////////////////////////////////////////////////////////////////////
	// INTERFACE

	@Override
	public Space getSpace() {
		// A password-protected space is hidden from this overload; the other overload returns it
		// only when the password matches.
		if (node.space.havePassword()) return null;
		else return node.space;
	}

	@Override
	public Space getSpace(final String password) {
		if (node.space.isThisPassword(password)) return node.space;
		else return null;
	}

	@Override
	public Spot spot() {
		return node.spot();
	}

	@Override
	public boolean exist() {
		return exist;
	}

	@Override
	public boolean ordoredBefore(final Participant ia) {
		// Ordering is by string comparison of localId@nodeId; equal ids make both tests return
		// false.
		if (fullId().compareTo(ia.fullId()) < 0) return true;
		else return false;
	}

	@Override
	public boolean ordoredAfter(final Participant ia) {
		if (fullId().compareTo(ia.fullId()) > 0) return true;
		else return false;
	}

	@Override
	public boolean isLocal() {
		return node.isLocal();
	}

	/**
	 * Implementation call this method for getting unique Id Don't changes the
	 * return of this method.
	 * 
	 * @return the id
	 */
	@Override
	public String localId() {
		return localId;
	}

	@Override
	public String fullId() {
		// If the node id is still null, the result ends in "@null".
		return localId + '@' + node.getId();
	}

	@Override
	public RSkill getSkill() {
		// Reading creates the tool on first access; after removal the getters return null.
		if (!exist) return null;
		if (skill == null) getWSkill();
		return skill.reader();
	}

	@Override
	public RState getState() {
		if (!exist) return null;
		if (state == null) getWState();
		return state.reader();
	}

	@Override
	public RAlias getAlias() {
		if (!exist) return null;
		if (alias == null) getWAlias();
		return alias.reader();
	}

	@Override
	public RActivity getActivity() {
		if (!exist) return null;
		if (activity == null) getWActivity();
		return activity.reader();
	}

	@Override
	public synchronized void addListener(final ParticipantListener sl) {
		if (listener == null) listener = new Vector<ParticipantListener>();
		synchronized (listener) {
			listener.add(sl);
		}
	}

	@Override
	public void removeListener(final ParticipantListener sl) {
		if (listener != null) synchronized (listener) {
			listener.remove(sl);
		}
	}
}
