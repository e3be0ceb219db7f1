package selrevio.util.thread;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Pile de threads partagée : exécution asynchrone de tâches, immédiate, différée ou périodique.
 * 
 * Les tâches tournent sur des threads non démons d'un pool sans limite (une tâche bloquante
 * ne retient pas les autres, et une tâche en cours garde le programme en vie).
 * Les threads inactifs disparaissent après IDLE_TIMEOUT ; le timer est un démon :
 * une tâche seulement programmée ne retient pas la JVM, elle passe au pool à son échéance.
 */
public class ThreadStack {

	static final long IDLE_TIMEOUT = 2000;
	/** période d'appel des waiters (ms) */
	static final long WAITER_PERIOD = 500;

	static final ThreadPoolExecutor pool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, IDLE_TIMEOUT,
			TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>(), r -> {
				Thread t = new Thread(r, "ThreadStack");
				t.setDaemon(false);
				return t;
			});

	static final Timer timer = new Timer("ThreadStack-timer", true);

	static final CopyOnWriteArrayList<Waiter> waiters = new CopyOnWriteArrayList<Waiter>();
	static TimerTask waiter_task = null;

	/** lance la tâche dans un thread de la pile */
	public static void perform(Runnable task) {
		pool.execute(task);
	}

	/** lance la tâche après delay ms ; la tâche rendue peut être annulée */
	public static TimerTask perform(Runnable task, long delay) {
		TimerTask tt = new StackTask(task);
		timer.schedule(tt, Math.max(delay, 0));
		return tt;
	}

	/** lance la tâche après delay ms puis toutes les period ms, jusqu'à cancel() */
	public static TimerTask perform(Runnable task, long delay, long period) {
		if (period <= 0)
			return perform(task, delay);
		TimerTask tt = new StackTask(task);
		timer.schedule(tt, Math.max(delay, 0), period);
		return tt;
	}

	/** ajoute un waiter appelé périodiquement avec l'heure courante */
	public static synchronized void addWaiter(Waiter w) {
		waiters.add(w);
		if (waiter_task == null) {
			// appels brefs, faits sur le thread (démon) du timer : les waiters ne retiennent pas la JVM
			waiter_task = new TimerTask() {
				@Override
				public void run() {
					long now = System.currentTimeMillis();
					for (Waiter wt : waiters) {
						try {
							wt.run(now);
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
			};
			timer.schedule(waiter_task, WAITER_PERIOD, WAITER_PERIOD);
		}
	}

	/** tâche du timer : passe la main au pool, sans chevaucher l'exécution précédente */
	static class StackTask extends TimerTask {
		final Runnable task;
		final AtomicBoolean running = new AtomicBoolean(false);

		StackTask(Runnable task) {
			this.task = task;
		}

		@Override
		public void run() {
			if (!running.compareAndSet(false, true))
				return;
			perform(() -> {
				try {
					task.run();
				} finally {
					running.set(false);
				}
			});
		}
	}

}
