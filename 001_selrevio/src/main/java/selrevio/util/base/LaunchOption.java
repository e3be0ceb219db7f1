package selrevio.util.base;

import java.util.Hashtable;
import java.util.Vector;

// options de lancement : "-nom v0 v1 ..." ; les valeurs d'un champ sont indexées à partir de 0
public class LaunchOption
{
	protected Hashtable<String, Vector<String>> fields = new Hashtable<>();

	public LaunchOption(String[] args)
	{
		Vector<String> cur = null;

		if(args!=null)
			for(String arg : args)
			{
				if(arg==null)
					continue;

				// "-5" est une valeur, "-port" un champ
				if(arg.length()>1 && arg.charAt(0)=='-' && !Util.isFloat(arg))
				{
					cur = new Vector<>();
					fields.put(arg.substring(1), cur);
				}

				else if(cur!=null)
					cur.add(arg);
			}
	}

	public boolean existField(String name)
	{
		return fields.containsKey(name);
	}

	public String val(String name)
	{
		return val(name, 0, null);
	}

	public String val(String name, String def)
	{
		return val(name, 0, def);
	}

	public String val(String name, int idx, String def)
	{
		Vector<String> vals = fields.get(name);

		if(vals==null || idx<0 || idx>=vals.size())
			return def;

		return vals.get(idx);
	}

	public int intVal(String name, int def)
	{
		return intVal(name, 0, def);
	}

	// valeur absente ou non entière : def
	public int intVal(String name, int idx, int def)
	{
		return Util.toInt(val(name, idx, null), def);
	}
}
