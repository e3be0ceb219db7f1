package selrevio.util.time;

/**
 * Filtre temporel d'un {@link Pulse} : une pulsation n'est délivrée que si son heure est valide.
 */
public interface TimeFilter {

	/**
	 * The time passed is the scheduler time at which the pulse falls due.
	 */
	public boolean validTime(long time);

}
