package selrevio.util.thread;

/**
 * Tâche rappelée périodiquement par {@link ThreadStack#addWaiter(Waiter)}.
 */
public interface Waiter {

	/**
	 * @param now l'heure courante (ms, horloge réelle)
	 */
	public void run(long now);

}
