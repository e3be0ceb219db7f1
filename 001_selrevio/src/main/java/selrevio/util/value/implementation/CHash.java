/*
 * Holds an unordered table from strings to Values with an optional description and reports type
 * 32. It prints itself through CArray.text.
 */
package selrevio.util.value.implementation;

import java.util.Hashtable;

import selrevio.util.value.Value;

// hash constant
public class CHash extends Value
{
	protected Hashtable<String, Value> content;
	protected String description;

	public CHash()
	{
		content = new Hashtable<>();
	}

	public CHash(Hashtable<String, Value> vcontent, String desc)
	{
		// Keeps the given table itself rather than a copy.
		content = vcontent;
		description = desc;
	}

	public byte getType()
	{
		return 32;
	}

	public String description()
	{
		return description;
	}

	public int size()
	{
		return content.size();
	}

	public Iterable<String> keys()
	{
		return content.keySet();
	}

	public boolean exist(String p)
	{
		return p!=null && content.containsKey(p);
	}

	// clé absente : UNDEFINED_VALUE, jamais null
	public Value get(String p)
	{
		// A null key is never looked up, since Hashtable rejects null keys.
		Value rep = (p==null ? null : content.get(p));
		return rep==null ? Value.UNDEFINED_VALUE : rep;
	}

	public boolean equals(Value v)
	{
		if(v==null || !v.isHash() || v.size()!=size())
			return false;

		// Sizes already match, so finding every own key in v with an equal value proves that both
		// hold the same pairs.
		for(String k : keys())
		{
			if(!v.exist(k) || !get(k).equals(v.get(k)))
				return false;
		}

		return true;
	}

	public Value toConstant()
	{
		return this;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		CArray.text(sb, this);
		return sb.toString();
	}
}
