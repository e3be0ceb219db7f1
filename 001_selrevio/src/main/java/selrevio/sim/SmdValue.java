/*
 * Pairs an int code with one value, either a string, an int or bytes. fixe writes that value into
 * a VirtualSpot.
 */
package selrevio.sim;

public class SmdValue {
	int code;
	String st_val;
	int int_val;
	byte[] buff_val;
	
	public SmdValue(int code,String value) {
		this.code=code;
		st_val=value;
	}
	public SmdValue(int code,int value) {
		this.code=code;
		int_val=value;
		st_val=null;
		buff_val=null;
	}
	public SmdValue(int code,byte[] buff) {
		this.code=code;
		buff_val=buff;
		st_val=null;
	}
	/**
	 * The string is checked first, then the buffer, else the int is used. A string built with null
	 * therefore writes int 0.
	 */
	public void fixe(VirtualSpot virtual_spot) {
		if(st_val!=null) {
			virtual_spot.setString(code,st_val);
		}else if(buff_val!=null) {
			virtual_spot.setBuff(code,buff_val);
		}else {
			virtual_spot.setInt(code,int_val);	
		}
	}
}
