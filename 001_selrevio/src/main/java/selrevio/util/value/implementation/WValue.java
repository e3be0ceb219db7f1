/*
 * Provides a mutable value that can hold an atom, a boolean, an array or a hash and changes kind
 * as its writers are called. type holds the current code and selects which backing field answers
 * each read. A read of the wrong kind returns a neutral default (null, 0 or false, or ERROR_VALUE
 * from get) instead of failing. Writers create the backing WAtome, WArray or WHash on first use
 * and then reuse it. toConstant returns the constant form of whichever backing field is current.
 */
package selrevio.util.value.implementation;

import selrevio.util.value.Value;
import selrevio.util.value.ValueWriter;

public class WValue extends ValueWriter
{
	/**
	 * Holds the shared Value.TRUE or Value.FALSE while type is 4; booleans are never stored in
	 * watome.
	 */
	Value vbool;
	WHash whash;
	WArray warray;
	WAtome watome;

	// type codes: 1 string, 2 int, 4 boolean, 8 float, 16 array, 32 hash, 64 bytes, -128 null
	protected byte type = -128;
	protected String description;

	public void setDescription(String vd)
	{
		description = vd;
	}

	public byte getType()
	{
		return type;
	}

	/**
	 * Booleans (4) and byte arrays (64) count as atoms, even though booleans live in vbool rather
	 * than watome.
	 */
	public boolean isAtome()
	{
		if(type==1 || type==2 || type==4 || type==8 || type==64)
			return true;
		else
			return false;
	}

	public boolean isArray()
	{
		if(type==16)
			return true;
		else
			return false;
	}

	public boolean isHash()
	{
		if(type==32)
			return true;
		else
			return false;
	}

	public String description()
	{
		return description;
	}

	/**
	 * Booleans are answered by vbool and the other atom codes by watome. Arrays, hashes and null
	 * give null.
	 */
	public String toString()
	{
		switch(type)
		{
			case 1 :
			case 2 :
			case 8 :
			case 64 : return watome.toString();

			case 4 : return vbool.toString();

			default : return null;
		}
	}

	public int toInt()
	{
		switch(type)
		{
			case 1 :
			case 2 :
			case 8 :
			case 64 : return watome.toInt();

			case 4 : return vbool.toInt();

			default : return 0;
		}
	}

	public boolean toBool()
	{
		switch(type)
		{
			case 1 :
			case 2 :
			case 8 :
			case 64 : return watome.toBool();

			case 4 : return vbool.toBool();

			default : return false;
		}
	}

	public float toFloat()
	{
		switch(type)
		{
			case 1 :
			case 2 :
			case 8 :
			case 64 : return watome.toFloat();

			case 4 : return vbool.toFloat();

			default : return 0;
		}
	}

	public byte[] toBytes()
	{
		switch(type)
		{
			case 1 :
			case 2 :
			case 8 :
			case 64 : return watome.toBytes();

			case 4 : return vbool.toBytes();

			default : return null;
		}
	}

	public boolean exist(int p)
	{
		if(type!=16)
			return false;

		return warray.exist(p);
	}

	public int size()
	{
		switch(type)
		{
			case 16 : return warray.size();

			case 32 : return whash.size();

			default : return 0;
		}
	}

	/**
	 * Unlike the typed indexed getters, which return null, 0 or false, a non-array answers
	 * ERROR_VALUE here.
	 */
	public Value get(int p)
	{
		if(type!=16)
			return Value.ERROR_VALUE;

		return warray.get(p);
	}

	public String getString(int p)
	{
		if(type!=16)
			return null;

		return warray.getString(p);
	}

	public int getInt(int p)
	{
		if(type!=16)
			return 0;

		return warray.getInt(p);
	}

	public boolean getBool(int p)
	{
		if(type!=16)
			return false;

		return warray.getBool(p);
	}

	public float getFloat(int p)
	{
		if(type!=16)
			return 0;

		return warray.getFloat(p);
	}

	public byte[] getBytes(int p)
	{
		if(type!=16)
			return null;

		return warray.getBytes(p);
	}

	public Value get(String p)
	{
		if(type!=32)
			return Value.ERROR_VALUE;

		return whash.get(p);
	}

	/**
	 * A non-hash returns null rather than an empty iterable, so callers must check before
	 * iterating.
	 */
	public Iterable<String> keys()
	{
		if(type!=32)
			return null;

		return whash.keys();
	}

	public boolean exist(String p)
	{
		if(type!=32)
			return false;

		return whash.exist(p);
	}

	public String getString(String p)
	{
		if(type!=32)
			return null;

		return whash.getString(p);
	}

	public int getInt(String p)
	{
		if(type!=32)
			return 0;

		return whash.getInt(p);
	}

	public boolean getBool(String p)
	{
		if(type!=32)
			return false;

		return whash.getBool(p);
	}

	public float getFloat(String p)
	{
		if(type!=32)
			return 0;

		return whash.getFloat(p);
	}

	public byte[] getBytes(String p)
	{
		if(type!=32)
			return null;

		return whash.getBytes(p);
	}

	/**
	 * A boolean returns the shared constant itself, and atom codes go to watome. Any code not set
	 * by these writers gives ERROR_VALUE.
	 */
	public Value toConstant()
	{
		switch(type)
		{
			case -128 : return Value.NULL_VALUE;

			case 1 :
			case 2 :
			case 8 : return watome.toConstant();

			case 4 : return vbool;

			case 32 : return whash.toConstant();

			case 16 : return warray.toConstant();

			case 64 : return watome.toConstant();

			default : return Value.ERROR_VALUE;
		}
	}

	/**
	 * Switching to an atom leaves any array or hash contents in place but unused. They are cleared
	 * only when an array or hash writer is called again.
	 */
	public ValueWriter set(String val)
	{
		if(watome==null)
			watome = new WAtome();

		type = 1;
		watome.set(val);

		return this;
	}

	public ValueWriter set(int val)
	{
		if(watome==null)
			watome = new WAtome();

		type = 2;
		watome.set(val);

		return this;
	}

	public ValueWriter set(float val)
	{
		if(watome==null)
			watome = new WAtome();

		type = 8;
		watome.set(val);

		return this;
	}

	public ValueWriter set(byte[] val)
	{
		if(watome==null)
			watome = new WAtome();

		type = 64;
		watome.set(val);

		return this;
	}

	/**
	 * Only type and vbool change here; watome keeps whatever it held.
	 */
	public ValueWriter set(boolean val)
	{
		type = 4;

		if(val)
			vbool = Value.TRUE;
		else
			vbool = Value.FALSE;

		return this;
	}

	/**
	 * If the writer was another kind, the leftover array is emptied first. For example, add(1),
	 * then set("x"), then add(2) leaves an array holding only 2.
	 */
	public ValueWriter add(Value val)
	{
		if(warray==null)
			warray = new WArray();

		else if(type!=16)
			warray.removeAll();

		type = 16;
		warray.add(val);

		return this;
	}

	public ValueWriter add(String val)
	{
		if(warray==null)
			warray = new WArray();

		else if(type!=16)
			warray.removeAll();

		type = 16;
		warray.add(val);

		return this;
	}

	public ValueWriter add(int val)
	{
		if(warray==null)
			warray = new WArray();

		else if(type!=16)
			warray.removeAll();

		type = 16;
		warray.add(val);

		return this;
	}

	public ValueWriter add(float val)
	{
		if(warray==null)
			warray = new WArray();

		else if(type!=16)
			warray.removeAll();

		type = 16;
		warray.add(val);

		return this;
	}

	public ValueWriter add(byte[] val)
	{
		if(warray==null)
			warray = new WArray();

		else if(type!=16)
			warray.removeAll();

		type = 16;
		warray.add(val);

		return this;
	}

	public ValueWriter add(boolean val)
	{
		if(warray==null)
			warray = new WArray();

		else if(type!=16)
			warray.removeAll();

		type = 16;
		warray.add(val);

		return this;
	}

	/**
	 * WArray.set ignores positions out of range. Calling set(0, "a") on a fresh writer therefore
	 * turns it into an empty array and stores nothing.
	 */
	public ValueWriter set(int pos, Value val)
	{
		if(warray==null)
			warray = new WArray();

		else if(type!=16)
			warray.removeAll();

		type = 16;
		warray.set(pos, val);

		return this;
	}

	public ValueWriter set(int pos, String val)
	{
		if(warray==null)
			warray = new WArray();

		else if(type!=16)
			warray.removeAll();

		type = 16;
		warray.set(pos, val);

		return this;
	}

	public ValueWriter set(int pos, int val)
	{
		if(warray==null)
			warray = new WArray();

		else if(type!=16)
			warray.removeAll();

		type = 16;
		warray.set(pos, val);

		return this;
	}

	public ValueWriter set(int pos, float val)
	{
		if(warray==null)
			warray = new WArray();

		else if(type!=16)
			warray.removeAll();

		type = 16;
		warray.set(pos, val);

		return this;
	}

	public ValueWriter set(int pos, byte[] val)
	{
		if(warray==null)
			warray = new WArray();

		else if(type!=16)
			warray.removeAll();

		type = 16;
		warray.set(pos, val);

		return this;
	}

	public ValueWriter set(int pos, boolean val)
	{
		if(warray==null)
			warray = new WArray();

		else if(type!=16)
			warray.removeAll();

		type = 16;
		warray.set(pos, val);

		return this;
	}

	/**
	 * Does nothing unless the writer currently holds an array, and the type is left unchanged.
	 */
	public ValueWriter remove(int pos)
	{
		if(type==16)
		{
			warray.remove(pos);
		}

		return this;
	}

	/**
	 * The type is kept, so an emptied array or hash stays that kind, and any other kind is left
	 * untouched.
	 */
	public ValueWriter removeAll()
	{
		if(type==16)
			warray.removeAll();

		else if(type==32)
			whash.removeAll();

		return this;
	}

	/**
	 * Hash writers follow the same pattern as the array writers: create the WHash on first use, or
	 * empty it when switching from another kind, then set type to 32.
	 */
	public ValueWriter set(String etq, Value val)
	{
		if(whash==null)
			whash = new WHash();

		else if(type!=32)
			whash.removeAll();

		type = 32;
		whash.set(etq, val);

		return this;
	}

	public ValueWriter set(String etq, String val)
	{
		if(whash==null)
			whash = new WHash();

		else if(type!=32)
			whash.removeAll();

		type = 32;
		whash.set(etq, val);

		return this;
	}

	public ValueWriter set(String etq, int val)
	{
		if(whash==null)
			whash = new WHash();

		else if(type!=32)
			whash.removeAll();

		type = 32;
		whash.set(etq, val);

		return this;
	}

	public ValueWriter set(String etq, float val)
	{
		if(whash==null)
			whash = new WHash();

		else if(type!=32)
			whash.removeAll();

		type = 32;
		whash.set(etq, val);

		return this;
	}

	public ValueWriter set(String etq, byte[] val)
	{
		if(whash==null)
			whash = new WHash();

		else if(type!=32)
			whash.removeAll();

		type = 32;
		whash.set(etq, val);

		return this;
	}

	public ValueWriter set(String etq, boolean val)
	{
		if(whash==null)
			whash = new WHash();

		else if(type!=32)
			whash.removeAll();

		type = 32;
		whash.set(etq, val);

		return this;
	}

	public ValueWriter remove(String etq)
	{
		if(type==32)
		{
			whash.remove(etq);
		}

		return this;
	}

	public boolean equals(Value v)
	{
		switch(type)
		{
			// A null writer is equal to a null reference or to any value whose type code is -128.
			case -128 :
				if(v==null || v.getType()==-128)
					return true;
				else
					return false;

			case 1 :
			case 8 :
			case 2 : return watome.equals(v);
			case 4 : return vbool.equals(v);
			case 16 : return warray.equals(v);
			case 32 : return whash.equals(v);

			default : return false;
		}
	}
}
