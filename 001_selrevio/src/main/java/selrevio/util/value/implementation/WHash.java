/*
 * Provides a mutable string-keyed hash over CHash's content whose toConstant returns a cached
 * CHash snapshot. Each set, each removal that finds its key, each removeAll on a non-empty hash,
 * and each setDescription clears that cache so the next snapshot reflects the change.
 */
package selrevio.util.value.implementation;

import java.util.Hashtable;

import selrevio.util.value.Value;

public class WHash extends CHash// writable hash
{
	CHash last_constant = null;

	public WHash()
	{
	}

	/**
	 * Copies the entries of v only when v is a hash. Any other value gives an empty hash.
	 */
	public WHash(Value v)
	{
		if(v.isHash())
		{
			for(String k : v.keys())
			{
				content.put(k, v.get(k));
			}
		}
	}

	public void setDescription(String desc)
	{
		description = desc;
		last_constant = null;
	}

	public WHash set(String p, Value a)
	{
		synchronized(content)
		{
			content.put(p, a.toConstant());
			last_constant = null;
		}

		return this;
	}

	public WHash remove(String p)
	{
		synchronized(content)
		{
			if(content.remove(p) != null)
			{
				last_constant = null;
			}
		}

		return this;
	}

	public WHash removeAll()
	{
		synchronized(content)
		{
			// Clearing an already empty hash does nothing, so the cached snapshot stays valid.
			if(content.size() > 0)
			{
				content.clear();

				last_constant = null;
			}
		}

		return this;
	}

	public WHash set(String p, String a)
	{
		return set(p, new CAtome(a));
	}

	public WHash set(String p, int v)
	{
		return set(p, CIntValue.of(v));
	}

	public WHash set(String p, boolean b)
	{
		return set(p, (b ? Value.TRUE : Value.FALSE));
	}

	public WHash set(String p, float f)
	{
		return set(p, new CFloatValue(f));
	}

	public WHash set(String p, byte[] bs)
	{
		return set(p, new CAtome(bs));
	}

	public Value toConstant()
	{
		if(last_constant==null)
		{
			// Under the content lock, each entry's constant form is copied into a new Hashtable.
			// The snapshot therefore has its own map, and later puts or removals here do not alter
			// it.
			Hashtable<String, Value> for_clone = new Hashtable<>();

			synchronized(content)
			{
				for(String k : content.keySet())
				{
					for_clone.put(k, content.get(k).toConstant());
				}

				last_constant = new CHash(for_clone, description());
			}
		}

		return last_constant;
	}
}
