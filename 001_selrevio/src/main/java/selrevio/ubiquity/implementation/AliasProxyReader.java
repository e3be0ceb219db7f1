package selrevio.ubiquity.implementation;

import selrevio.ubiquity.space.Participant;
import selrevio.ubiquity.space.alias.AliasListener;
import selrevio.ubiquity.space.alias.RAlias;

class AliasProxyReader implements RAlias {

	Alias kernel; // proxy d'écriture d'un LocalAlias

	public AliasProxyReader(Alias k) {
		kernel = k;
	}

	@Override
	public Participant participant() {
		return kernel.participant();
	}

	@Override
	public int nbAlias() {
		return kernel.nbAlias();
	}

	@Override
	public String aliasName(int num) {
		return kernel.aliasName(num);
	}

	@Override
	public int aliasPriority(int num) {
		return kernel.aliasPriority(num);
	}

	@Override
	public int priority(String alias_name) {
		return kernel.priority(alias_name);
	}

	/**
	 *
	 * @return <code>true</code> if participant is get focus on this alias, else
	 * <code>false</code>
	 */
	@Override
	public boolean haveFocus(String alias_name) {
		return kernel.haveFocus(alias_name);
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
		return kernel.haveAlias(alias_name);
	}


	@Override
	public void addListener(AliasListener il) {
		kernel.addListener(il);
	}

	@Override
	public void removeListener(AliasListener il) {
		kernel.removeListener(il);
	}
}
