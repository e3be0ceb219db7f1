/*
 * Gathers static helpers for random strings and numbers, MD5 hex digests, tokenizing, strict
 * number parsing with defaults, read-only snapshots of collections and operating-system detection.
 */
package selrevio.util.base;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

// utilitaires divers
public class Util
{
	static final String ALPHANUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	static final Pattern INT = Pattern.compile("[+-]?\\d+");
	static final Pattern FLOAT = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
	static final Random random = new Random();

	// chaine aléatoire de n caractères alphanumériques
	public static String randString(int n)
	{
		char[] rep = new char[n];

		for(int i=0; i<n; i++)
			rep[i] = ALPHANUM.charAt(random.nextInt(ALPHANUM.length()));

		return new String(rep);
	}

	// entier aléatoire entre min et max inclus
	public static int randInt(int min, int max)
	{
		// max - min + 1 is the count of possible values. For example, randInt(1, 6) is 1 +
		// nextInt(6), which ranges from 1 to 6. When max is below min, nextInt throws.
		return min + random.nextInt(max - min + 1);
	}

	public static boolean same(String a, String b)
	{
		return a==null ? b==null : a.equals(b);
	}

	// empreinte MD5 en hexadécimal
	public static String cryptMD5(String st)
	{
		try
		{
			byte[] hash = MessageDigest.getInstance("MD5").digest(st.getBytes(StandardCharsets.UTF_8));
			StringBuilder rep = new StringBuilder();

			for(byte b : hash)
				rep.append(String.format("%02x", b & 0xff));

			return rep.toString();
		}
		catch(Exception e)
		{
			return null;
		}
	}

	// empreinte salée par une clé
	public static String cryptMD5(String password, String key)
	{
		// The inner digest is hashed again with the key appended, so the same password gives
		// different results under different keys.
		return cryptMD5(cryptMD5(password) + key);
	}

	// découpe selon les séparateurs, morceaux nettoyés des blancs, morceaux vides ignorés
	public static Vector<String> explode(String st, char[] seps)
	{
		Vector<String> rep = new Vector<>();

		if(st==null)
			return rep;

		// Each char of seps is a separator; for example, " a, ,b " split on ',' gives ["a", "b"].
		StringTokenizer tok = new StringTokenizer(st, new String(seps));

		while(tok.hasMoreTokens())
		{
			String cur = tok.nextToken().trim();

			if(cur.length()>0)
				rep.add(cur);
		}

		return rep;
	}

	public static void log(String sep, String head, String mess)
	{
		System.out.println(head + " " + sep + " " + mess);
	}

	public static boolean isInt(String st)
	{
		if(st==null || !INT.matcher(st).matches())
			return false;

		try
		{
			// The pattern accepts any number of digits, so parsing is still needed to reject
			// out-of-range text such as "99999999999".
			Integer.parseInt(st);
			return true;
		}
		catch(NumberFormatException e)
		{
			return false;
		}
	}

	public static boolean isFloat(String st)
	{
		// This accepts "5", "5.", ".5" and "-1e3", but not "." or "e3".
		return st!=null && FLOAT.matcher(st).matches();
	}

	public static int toInt(String st, int def)
	{
		// The text is trimmed before checking, so " 42 " gives 42, while null or "4.2" gives def.
		return isInt(st==null ? null : st.trim()) ? Integer.parseInt(st.trim()) : def;
	}

	public static float toFloat(String st, float def)
	{
		return isFloat(st==null ? null : st.trim()) ? Float.parseFloat(st.trim()) : def;
	}

	// copies figées (l'ensemble source peut changer ensuite)
	public static Iterable<String> copyStringIterable(Collection<String> set)
	{
		// The collection is copied into a new vector, so later changes to it do not reach the
		// returned iterable.
		return new ConstantIterable<>(new Vector<>(set));
	}

	public static Iterable<Integer> copyIntegerIterable(Collection<Integer> set)
	{
		return new ConstantIterable<>(new Vector<>(set));
	}

	static String os()
	{
		return System.getProperty("os.name", "").toLowerCase();
	}

	public static boolean isWindows()
	{
		return os().contains("win");
	}

	public static boolean isMac()
	{
		return os().contains("mac");
	}

	public static boolean isLinux()
	{
		return os().contains("linux");
	}
}
