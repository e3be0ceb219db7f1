package selrevio.ubiquity.implementation;

import java.util.Iterator;
import java.util.Vector;

import selrevio.ubiquity.Ubiquity;
import selrevio.ubiquity.space.Participant;
import selrevio.ubiquity.space.alias.AliasListener;
import selrevio.ubiquity.space.alias.RAlias;
import selrevio.ubiquity.space.alias.WAlias;
import selrevio.util.databytes.DataReader;
import selrevio.util.databytes.DataWriter;
import selrevio.util.thread.ThreadStack;

/**
 * Implementation of WAlias for Ubiquity.
 */
public class Alias implements WAlias {

	/**
	 * Aliases of one participant with their priorities. The alias and listener lists are created
	 * on first use; null means empty.
	 */
	ImplParticipant thisParticipant;
	AliasProxyReader rproxy;
	Vector<AliasValue> alias;
	Vector<AliasListener> listener;

	protected Alias(ImplParticipant p) {
		thisParticipant = p;
		alias = null;
		listener = null;
		rproxy = null;
	}

	@Override
	public Participant participant() {
		return thisParticipant;
	}

	@Override
	public int nbAlias() {
		return alias == null ? 0 : alias.size();
	}

	@Override
	public String aliasName(int num) {
		// Read the field once: readCompleteState may replace the list, and the bounds check and
		// get must use the same one. An out-of-range num gives null.
		Vector<AliasValue> list = alias;
		if (list != null && num < list.size() && num >= 0) {
			return list.get(num).name;
		}
		return null;
	}

	@Override
	public int aliasPriority(int num) {
		Vector<AliasValue> list = alias;
		if (list != null && num < list.size() && num >= 0) {
			return list.get(num).priority;
		}
		return 0;
	}

	@Override
	public int priority(String alias_name) {
		AliasValue existing = findAlias(alias_name);
		if (existing != null) {
			return existing.priority;
		}
		return 0;
	}

	/**
	 * Searches if the participant speaks (has) an alias.
	 *
	 * @param alias_name Name of the searched alias.
	 * @return <code>true</code> if the participant speaks (has) the alias, else
	 * false.
	 */
	@Override
	public boolean haveAlias(String alias_name) {
		if (findAlias(alias_name) != null) {
			return true;
		}
		return false;
	}

	/**
	 *
	 * @return <code>true</code> if participant is get focus on this alias, else
	 * <code>false</code>
	 */
	@Override
	public boolean haveFocus(String alias_name) {
		// Focus is kept by the space, not by this object.
		return thisParticipant.node.space.haveFocus(thisParticipant, alias_name);
	}

	@Override
	public synchronized void addListener(AliasListener il) {
		if (listener == null) {
			listener = new Vector<>();
		}
		synchronized (listener) {
			listener.add(il);
		}
	}

	@Override
	public void removeListener(AliasListener il) {
		if (listener != null) {
			synchronized (listener) {
				listener.remove(il);
			}
		}
	}

	protected AliasValue findAlias(String alias_name) {
		// verrou de la liste, celui de ses add / remove ; pas celui de l'Alias : ImplSpace lit les priorités en tenant son verrou des alias
		Vector<AliasValue> list = alias;
		if (alias_name == null || list == null) {
			return null;
		}
		// Iterate while holding the Vector's own monitor. Its iterator is not synchronized, but
		// its add and remove are, so they wait for the scan to finish.
		synchronized (list) {
			for (Iterator i = list.iterator(); i.hasNext();) {
				AliasValue cur = (AliasValue) i.next();
				if (alias_name.equals(cur.name)) {
					return cur;
				}
			}
		}
		return null;
	}

	/**
	 * Return a proxy in reader mode.
	 */
	@Override
	public RAlias reader() {
		// Created on the first call and returned on every later call.
		if (rproxy == null) {
			rproxy = new AliasProxyReader(this);
		}
		return rproxy;
	}

	/**
	 * Defines an alias and gives it the default priority (10). Priority is use
	 * to order alias know by several participants when they are many on the
	 * same alias.
	 *
	 * @param alias_name Name of the alias.
	 * @return 1 on success, 3 if the name is null, 4 if the participant no
	 * longer exists.
	 */
	@Override
	public byte setAlias(String alias_name) {
		return setAlias(alias_name, 10);
	}

	/**
	 * Defines an alias priority. Priority is use to order alias know by several
	 * participants when they are many on the same alias.
	 *
	 * @param alias_name Name of the alias.
	 * @param newPriority Priority of the name.
	 * @return 1 on success, 3 if the name is null, 4 if the participant no
	 * longer exists.
	 */
	@Override
	public synchronized byte setAlias(String alias_name, int newPriority) {
		// Priorities are capped at 32000 with no lower bound: 0 removes the alias and negative
		// values are stored. The cap is applied before any other check.
		if (newPriority > 32000) {
			newPriority = 32000;
		}
		if (!thisParticipant.exist()) {
			return Ubiquity.NOT_ACTIF;
		}
		if (alias_name == null) {
			return Ubiquity.ERROR;
		}
		if (newPriority == 0) {
			return removeAlias(alias_name);
		}
		AliasValue existing = findAlias(alias_name);

		if (existing != null) {
			// Setting the same priority again returns OK and fires nothing.
			if (existing.priority == newPriority) {
				return Ubiquity.OK; // no modification
			}
			int oldPriority = existing.priority;

			// The priority is changed in place before notifying, so the entry already holds the
			// new priority when listeners and the space are told.
			existing.priority = newPriority;

			fireChangeAliasPriority(alias_name, oldPriority, newPriority);
		} else {
			existing = new AliasValue(alias_name, newPriority);
			if (alias == null) {
				alias = new Vector<>();
			}
			alias.add(existing);

			fireAddAlias(alias_name, newPriority);
		}

		return Ubiquity.OK;
	}

	protected void fireChangeAliasPriority(final String alias_name, final int oldPriority, final int newPriority) {
		if (listener != null) {
			synchronized (listener) {
				for (final AliasListener f : listener) {
					ThreadStack.perform(()->{f.aliasPriorityChange(thisParticipant, alias_name, oldPriority, newPriority);});
				}
			}
		}
		// The space is notified even when no listener is registered. fireAliasFocusChange is the
		// only fire method that skips the space.
		thisParticipant.node.space.notifyPriorityAlias(thisParticipant, alias_name, oldPriority, newPriority);
	}

	protected void fireAddAlias(final String alias_name, final int newPriority) {
		if (listener != null) {
			synchronized (listener) {
				for (final AliasListener f : listener) {
					ThreadStack.perform(()->{f.aliasAdded(thisParticipant, alias_name, newPriority);});
				}
			}
		}
		thisParticipant.node.space.notifyAddAlias(thisParticipant, alias_name, newPriority);
	}

	protected void fireRemoveAlias(final String alias_name, final int oldPriority) {
		if (listener != null) {
			synchronized (listener) {
				for (final AliasListener f : listener) {
					ThreadStack.perform(()->{f.aliasRemoved(thisParticipant, alias_name, oldPriority);});
				}
			}
		}
		thisParticipant.node.space.notifyRemoveAlias(thisParticipant, alias_name, oldPriority);
	}

	/**
	 * Remove an alias.
	 *
	 * @param alias_name Name of the alias.
	 * @return 1 on success, 3 if the name is null, 4 if the participant no
	 * longer exists.
	 */
	@Override
	public synchronized byte removeAlias(String alias_name) {
		if (!thisParticipant.exist()) {
			return Ubiquity.NOT_ACTIF;
		}
		if (alias_name == null) {
			return Ubiquity.ERROR;
		}
		AliasValue existing = findAlias(alias_name);

		if (existing != null) {
			alias.remove(existing);
			fireRemoveAlias(alias_name, existing.priority);
		}
		return Ubiquity.OK;
	}

	protected void fireAliasFocusChange(final String alias, final boolean oldFocus, final boolean newFocus) {
		if (listener != null) {
			synchronized (listener) {
				for (final AliasListener f : listener) {
					ThreadStack.perform(()->{f.aliasFocusChange(thisParticipant, alias, oldFocus, newFocus);});
				}
			}
		}
	}

	// Transfert
	protected synchronized void writeCompleteState(DataWriter w) {
		// Layout is an int count, then a name string and a priority int per alias.
		// readCompleteState reads the pairs in this order after its caller has read the count.
		int nb = alias == null ? 0 : alias.size();
		w.i(nb);
		if (nb > 0) {
			for (AliasValue av : alias) {
				w.s(av.name).i(av.priority);
			}
		}
	}

	protected synchronized Alias readCompleteState(int nb, DataReader dbrb) {
		// la liste lue reste complète jusqu'à son remplacement par la nouvelle, remplie à part
		Vector<AliasValue> old_alias = alias == null ? null : new Vector<>(alias);
		Vector<AliasValue> new_alias = new Vector<>();
		for (int i = 0; i < nb; i++) {
			String alias_name = dbrb.readString();
			int priority = dbrb.readInt();
			AliasValue nav = null;
			if (old_alias != null) {
				for (int j = 0; j < old_alias.size(); j++) {
					AliasValue cur = old_alias.get(j);
					if (cur.name.equals(alias_name)) {
						nav = cur;
						// Taking each match out of the copy leaves, at the end, only the aliases
						// missing from the received state. A name repeated in the stream matches
						// only once; the repeat is added as a new alias.
						old_alias.remove(j);
						break;
					}
				}
			}

			if (nav != null) {
				int oldPriority = nav.priority;
				if (priority != oldPriority) {
					if (priority == 0) {
						fireRemoveAlias(alias_name, oldPriority);
					} else {
						nav.priority = priority;
						new_alias.add(nav);
						fireChangeAliasPriority(alias_name, oldPriority, priority);
					}
				} else {
					new_alias.add(nav);
				}
			} else {
				nav = new AliasValue(alias_name, priority);
				new_alias.add(nav);
				fireAddAlias(alias_name, priority);
			}
		}
		// The new list replaces the old one before the leftover removals are fired, so the
		// leftovers are no longer in alias when their removal is reported.
		alias = new_alias;
		// il reste des nom d'alias qui n'ont pas été retrouvé, on appel un remove
		if (old_alias != null) {
			for (AliasValue cur : old_alias) {
				fireRemoveAlias(cur.name, cur.priority);
			}
		}
		old_alias = null;
		return this;
	}//readCompleteState

	/**
	 * Each alias is reported removed, then the same Vector is emptied in place rather than set to
	 * null.
	 */
	protected synchronized void clear() {
		if (alias != null) {
			for (AliasValue cur : alias) {
				fireRemoveAlias(cur.name, cur.priority);
			}
			alias.removeAllElements();
		}
	}
}
