/*
 * Holds a fixed list of Values with an optional description and reports type 16. Arrays and hashes
 * are written as text through the shared text method, which CHash also uses.
 */
package selrevio.util.value.implementation;

import java.util.Vector;

import selrevio.util.value.Value;

// tableau constant
public class CArray extends Value
{
	protected Vector<Value> content;
	protected String description;

	public CArray()
	{
		content = new Vector<>();
	}

	public CArray(Vector<Value> vcontent, String desc)
	{
		// Copies the given vector, so later changes to it do not reach this array.
		content = new Vector<>(vcontent);
		description = desc;
	}

	public byte getType()
	{
		return 16;
	}

	public String description()
	{
		return description;
	}

	public int size()
	{
		return content.size();
	}

	public boolean exist(int p)
	{
		return p>=0 && p<content.size();
	}

	public Value get(int p)
	{
		synchronized(content)
		{
			// The bounds check and the read happen under the same lock, and an index outside
			// 0..size-1 yields UNDEFINED_VALUE rather than an exception.
			return exist(p) ? content.get(p) : Value.UNDEFINED_VALUE;
		}
	}

	public boolean equals(Value v)
	{
		if(v==null || !v.isArray() || v.size()!=size())
			return false;

		for(int i=0; i<size(); i++)
		{
			if(!get(i).equals(v.get(i)))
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
		text(sb, this);
		return sb.toString();
	}

	// forme texte relisible par Value.parse
	static void text(StringBuilder sb, Value v)
	{
		// A null value maps to -128, falls to the default branch and is printed as null.
		byte type = (v==null ? -128 : v.getType());

		switch(type)
		{
			case 1 :
			case 64 :	String st = v.toString();

						if(st==null)
							sb.append("null");
						else
							sb.append('"').append(st.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
						break;

			case 2 :
			case 4 :
			case 8 :	sb.append(v.toString());
						break;

			case 16 :	sb.append('[');

						for(int i=0; i<v.size(); i++)
						{
							if(i>0)
								sb.append(',');

							text(sb, v.get(i));
						}

						sb.append(']');
						break;

			case 32 :	sb.append('{');
						boolean first = true;

						for(String k : v.keys())
						{
							if(!first)
								sb.append(',');

							first = false;
							text(sb, Value.s(k));
							sb.append(':');
							text(sb, v.get(k));
						}

						sb.append('}');
						break;

			default :	sb.append("null");
		}
	}
}
