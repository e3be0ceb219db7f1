/*
 * Parses a text description into a tree of constant values: bracketed lists become arrays, braced
 * blocks become hashes keyed by quoted or bare strings, quoted text becomes an atom, and any other
 * run of text becomes an int, float, boolean, null or atom. One PosPointer is passed through every
 * recursive call, so parse, _array, _hash and _string all advance the same cursor and share one
 * error flag. Each nested call is given the characters that may end it, and it records the one it
 * stopped on in end_char. The caller reads end_char to decide whether to read another element or
 * close the container.
 */
package selrevio.util.value.implementation;

import selrevio.util.base.Util;
import selrevio.util.value.Value;

public class ValueParser
{
	public static final Value parse(String desc)
	{
		if(desc==null)
			return Value.NULL_VALUE;

		desc = desc.trim();

		// Zero is passed for both terminators, so parsing normally runs to the end of the text,
		// and the unterminated check at the end of parse does not fire.
		return parse(desc, new PosPointer(), (char) 0, (char) 0);
	}

	public static final Value parse(String desc, PosPointer p, char end1, char end2)
	{
		Value rep = Value.NULL_VALUE;
		char cur_char;

		while(p.pos<desc.length())
		{
			cur_char = desc.charAt(p.pos);

			// The terminator is tested before whitespace and is consumed here. Recording it lets
			// _array and _hash tell a ',' (more to come) from a closing ']' or '}'.
			if(cur_char==end1 || cur_char==end2)
			{
				p.end_char = cur_char;
				p.inc();
				return rep;
			}

			if(cur_char==' ' || cur_char=='\t' || cur_char=='\n')
			{
				p.inc();
				continue;
			}

			// A second token in the same slot sets the error. For example, in `"a" b`, the b that
			// follows the quoted string is rejected.
			if(rep!=Value.NULL_VALUE)
			{
				p.error();
			}

			else switch(cur_char)
			{
				case '['	: rep = _array(desc, p.inc());
								break;

				case '{'	: rep = _hash(desc, p.inc());
								break;

				case '"'	:	String val = _string(desc, p.inc(), '"', false);

								if(!p.error)
									rep = new CAtome(val);

								break;

				default		: int pos_end;

								// The scan stops only at a terminator, not at whitespace or
								// brackets. Inside a list, `[a b, c]` therefore yields the single
								// atom "a b" as its first element.
								for(pos_end = p.pos+1; pos_end<desc.length(); pos_end++)
								{
									cur_char = desc.charAt(pos_end);

									if(cur_char==end1 || cur_char==end2)
									{
										break;
									}
								}

								String cur =  desc.substring(p.pos, pos_end).trim();

								// Int is tested before float so that "3" becomes an int and "3.5"
								// a float. The words true, false and null are matched ignoring
								// case, and anything else is kept as an atom.
								if(Util.isInt(cur))
								{
									rep = CIntValue.of(Util.toInt(cur, 0));
								}

								else if(Util.isFloat(cur))
								{
									rep = new CFloatValue(Util.toFloat(cur, 0));
								}

								else if(cur.equalsIgnoreCase("true"))
								{
									rep = Value.TRUE;
								}

								else if(cur.equalsIgnoreCase("false"))
								{
									rep = Value.FALSE;
								}

								else if(cur.equalsIgnoreCase("null"))
								{
									rep = Value.NULL_VALUE;
								}

								else
								{
									rep = new CAtome(cur);
								}

								// The cursor is left on the terminator rather than past it, so the
								// next loop pass consumes it and sets end_char.
								p.pos = pos_end;
			}

			if(p.error)
				return Value.ERROR_VALUE;
		}

		// Running out of text while a terminator was still expected means an unclosed list or
		// hash, so the error is set.
		if(end1!='\0' && end2!='\0')
		{
			p.error();
		}

		return rep;
	}

	protected static final Value _array(String desc, PosPointer p)
	{
		WArray warray = new WArray();

		Value v;

		// "[ ]" is handled here because the element loop would otherwise add one NULL_VALUE for
		// the empty slot. The cursor jumps past the first ']'.
		if(desc.substring(p.pos).trim().startsWith("]"))	// tableau vide
		{
			p.pos = desc.indexOf(']', p.pos) + 1;
			return warray.toConstant();
		}

		// Each element is parsed up to ',' or ']'. An empty slot still adds NULL_VALUE, so "[1,]"
		// gives two elements.
		while(!p.error)
		{
			v = parse(desc, p, ',', ']');

			if(!p.error)
			{
				warray.add(v);

				if(p.end_char==']')
					return warray.toConstant();
			}
		}

		return Value.ERROR_VALUE;
	}

	protected static final Value _hash(String desc, PosPointer p)
	{
		WHash whash = new WHash();

		String qualifier;
		Value value;
		char cur_char;

		while(!p.error)
		{
			while(p.pos<desc.length())
			{
				cur_char = desc.charAt(p.pos);

				if(cur_char==' ' || cur_char=='\t' || cur_char=='\n')
				{
					p.inc();
					continue;
				}

				break;
			}

			if(p.pos<desc.length())
			{
				cur_char = desc.charAt(p.pos);

				// A '}' met where a key is expected closes the hash, which accepts both "{}" and a
				// trailing comma as in "{a:1,}".
				if(cur_char=='}')
				{
					p.inc();
					return whash.toConstant();
				}

				// A quoted key must be followed, after optional whitespace, by ':'. Otherwise the
				// error is set.
				if(cur_char=='"')
				{
					qualifier = _string(desc, p.inc(), '"', false);

					if(!p.error)
					{
						while(p.pos<desc.length())
						{
							cur_char = desc.charAt(p.pos);

							if(cur_char==' ' || cur_char=='\t' || cur_char=='\n')
							{
								p.inc();
								continue;
							}

							break;
						}

						if(p.pos<desc.length() && cur_char==':')
						{
							p.inc();
						}

						else
						{
							p.error();
						}
					}
				}

				else
				{
					// A bare key is read up to ':' and trimmed, so "{ a : 1 }" gives the key "a".
					qualifier = _string(desc, p, ':', true);
				}

				if(!p.error)
				{
					value = parse(desc, p, ',', '}');

					if(!p.error)
					{
						whash.set(qualifier, value);

						if(p.end_char=='}')
							return whash.toConstant();
					}
				}
			}

			else
			{
				// The text ended before a closing '}', so the hash is unterminated.
				p.error();
			}
		}

		return Value.ERROR_VALUE;
	}

	/**
	 * Reads characters up to an unescaped end character and consumes that character. A backslash
	 * before '\\' or '"' yields that character alone. Before anything else the backslash is kept,
	 * so `a\nb` keeps its two characters `\n`. Running out of text, including after a trailing
	 * backslash, sets the error and returns "".
	 */
	protected static final String _string(String desc, PosPointer p, char end, boolean trim)
	{
		StringBuffer st_buff = new StringBuffer();
		char cur;

		while(p.pos<desc.length())
		{
			cur = desc.charAt(p.pos);

			if(cur==end)
			{
				p.inc();

				String rep = st_buff.toString();

				if(trim)
					rep = rep.trim();

				return rep;
			}

			if(cur=='\\')
			{
				p.inc();

				if(p.pos>=desc.length())
					break;

				cur = desc.charAt(p.pos);

				if(!(cur=='\\' || cur=='"'))
					st_buff.append('\\');
			}

			p.inc();

			st_buff.append(cur);
		}

		p.error();

		return "";
	}
}
