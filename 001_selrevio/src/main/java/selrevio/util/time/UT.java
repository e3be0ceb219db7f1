package selrevio.util.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Utilitaires de temps (en millisecondes).
 */
public class UT {

	/** pas de ping par défaut d'une simulation : une seconde */
	public static final long PING = 1000L;

	public static long hour(int n) {
		return n * 3600000L;
	}

	public static long day(int n) {
		return n * 24L * 3600000L;
	}

	public static long realCurTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Durée depuis now jusqu'à la prochaine occurrence de l'heure donnée ("8h00", "17h30", "8h"),
	 * en heure locale ; 0 si now tombe pile à cette heure.
	 */
	public static long timeLeft(long now, String hhmm) {
		int i = hhmm.indexOf('h');
		int h = Integer.parseInt(hhmm.substring(0, i).trim());
		String m = hhmm.substring(i + 1).trim();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, m.length() > 0 ? Integer.parseInt(m) : 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (c.getTimeInMillis() < now)
			c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis() - now;
	}

	/** date et heure lisibles : "dd/MM/yyyy HH:mm:ss" */
	public static String format(long time) {
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(time));
	}

}
