package selrevio.util.time;

/**
 * Une pulsation (unique ou en boucle) délivrée à un comportement.
 */
public interface Pulse {

	/** vrai si le label de la pulsation est vlabel (null compris) */
	public boolean is(String vlabel);

	public String label();

	/** vrai pour une pulsation périodique */
	public boolean isLoop();

	public boolean isActive();

	/** nombre de pulsations déjà délivrées */
	public int count();

	/** arrête la pulsation ; faux si elle l'était déjà */
	public boolean cancel();

	/**
	 * A pulse whose time the filter rejects is skipped. In InternalTemporalRule, null delivers
	 * every pulse.
	 */
	public void setFilter(TimeFilter tf);

}
