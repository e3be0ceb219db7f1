/*
 * Holds one coded value that its constructor tags as a number, string or byte buffer; buffers are
 * stored as copies cut to 250 bytes, and isSameBuffer compares against that copy with the same
 * cut.
 */
package selrevio.hubudp.implementation;

public class ValueSMD
{
	public static final int NUMBER=0;
	public static final int BUFFER=1;
	public static final int STRING=2;

	public int code;
	public int type;
	public int num_value;
	public String st_value;
	public byte[] buffer_value;
	public ValueSMD(int code,int value)
	{
		this.code=code;
		type=NUMBER;
		this.num_value=value;
	}
	
	public ValueSMD(int code,String value)
	{
		this.code=code;
		type=STRING;
		this.st_value=value;
	}
	public ValueSMD(int code, byte[] value)
	{
		this.code=code;
		type=BUFFER;
		if(value!=null)
		{
			// A 300-byte input keeps only its first 250 bytes.
			int length=Math.min(value.length, 250);
			buffer_value=new byte[length];
			for(int i=0;i<length;i++) buffer_value[i]=value[i];
		}
		else buffer_value=null;
	}
	
	public boolean isSameBuffer(byte[] buff)
	{
		if (type!=BUFFER) return false;
		if (buff==null&&buffer_value==null) return true;
		if (buff==null||buffer_value==null) return false;
		// Uses the same 250-byte cut as the constructor, so a 300-byte array matches its stored
		// prefix.
		int length=Math.min(buff.length, 250);
		if (buffer_value.length!=length) return false;
		for(int i=0;i<length;i++) if (buffer_value[i]!=buff[i]) return false;
		return true;
	}

}
