/*
 * Provides a mutable array over CArray's content that stores each element in its constant form and
 * caches the CArray snapshot returned by toConstant. Every mutation locks content and clears that
 * cache, so the next toConstant builds a fresh snapshot. The typed add and set overloads first
 * wrap primitives as atom, int, boolean or float values.
 */
package selrevio.util.value.implementation;

import selrevio.util.value.Value;
import selrevio.util.value.ValueReader;

public class WArray extends CArray// writable array
{
	/**
	 * Cached snapshot for toConstant; null means it must be rebuilt.
	 */
	CArray last_constant = null;

	public void setDescription(String desc)
	{
		description = desc;
		last_constant = null;
	}

	public WArray add(ValueReader a)
	{
		synchronized(content)
		{
			content.add(a.toConstant());
			last_constant = null;
		}

		return this;
	}

	public WArray remove(int i)
	{
		synchronized(content)
		{
			if(content.remove(i) != null)
			{
				last_constant = null;
			}
		}

		return this;
	}

	public WArray removeAll()
	{
		synchronized(content)
		{
			if(content.size() > 0)
			{
				last_constant = null;

				content.removeAllElements();
			}
		}

		return this;
	}

	public WArray insert(Value a, int i)
	{
		synchronized(content)
		{
			content.insertElementAt(a.toConstant(), i);
			last_constant = null;
		}

		return this;
	}

	public WArray add(String a)
	{
		return add(new CAtome(a));
	}

	public WArray add(int v)
	{
		return add(CIntValue.of(v));
	}

	public WArray add(boolean b)
	{
		return add((b ? CBoolValue.TRUE : CBoolValue.FALSE));
	}

	public WArray add(float f)
	{
		return add(new CFloatValue(f));
	}

	public WArray add(byte[] bs)
	{
		return add(new CAtome(bs));
	}

	public WArray set(int pos, ValueReader a)
	{
		synchronized(content)
		{
			// An out-of-range position is silently ignored and keeps the cache. insert, by
			// contrast, passes its index on without a check.
			if(pos>=0 && pos<content.size())
			{
				content.set(pos, a.toConstant());
				last_constant = null;
			}
		}

		return this;
	}

	public WArray set(int pos, String a)
	{
		return set(pos, new CAtome(a));
	}

	public WArray set(int pos, int v)
	{
		return set(pos, CIntValue.of(v));
	}

	public WArray set(int pos, boolean b)
	{
		return set(pos, (b ? CBoolValue.TRUE : CBoolValue.FALSE));
	}

	public WArray set(int pos, float f)
	{
		return set(pos, new CFloatValue(f));
	}

	public WArray set(int pos, byte[] bs)
	{
		return set(pos, new CAtome(bs));
	}

	/**
	 * The snapshot is built lazily and reused until the next mutation, so repeated calls with no
	 * change in between return the same object.
	 */
	public Value toConstant()
	{
		if(last_constant==null)
		{
			last_constant = new CArray(content, description());
		}

		return last_constant;
	}
}
