/*
 * Holds one pending command as plain data: a version, a command code, a pid and some optional
 * arguments. Each constructor sets version, cmd and pid plus its own set of arguments. Any field a
 * constructor does not set stays at the Java default, which is null for the strings and v_arg and
 * 0 for the ints.
 */
package selrevio.ubiquity.implementation;

import selrevio.util.value.Value;

class WaitingAction {
	int version;
	int cmd;
	String pid;
	String st_arg;
	String st2_arg;
	String st3_arg;
	int i_arg;
	int i2_arg;
	Value v_arg;
	
	/**
	 * Starts at 0 and no constructor sets it, so any change to it has to come from other code in
	 * the package.
	 */
	int count = 0;

	public WaitingAction(int vversion,int vcmd,String vpid) {
		version = vversion;
		cmd = vcmd;
		pid = vpid;
	}
	
	public WaitingAction(int vversion,int vcmd,String vpid,String arg) {
		version = vversion;
		cmd = vcmd;
		pid = vpid;
		st_arg = arg;
	}
	
	public WaitingAction(int vversion,int vcmd,String vpid,String arg,int vi_arg) {
		version = vversion;
		cmd = vcmd;
		pid = vpid;
		st_arg = arg;
		i_arg = vi_arg;
	}
	
	public WaitingAction(int vversion,int vcmd,String vpid,String arg,String arg2,int vi_arg) {
		version = vversion;
		cmd = vcmd;
		pid = vpid;
		st_arg = arg;
		st2_arg = arg2;
		i_arg = vi_arg;
	}
	
	public WaitingAction(int vversion,int vcmd,String vpid,String arg,Value vv_arg) {
		version = vversion;
		cmd = vcmd;
		pid = vpid;
		st_arg = arg;
		v_arg = vv_arg;
	}
	
	/**
	 * The parameter order differs from the field order: the second String goes to st2_arg, the
	 * Value to v_arg and the last String to st3_arg.
	 */
	public WaitingAction(int vversion,int vcmd,String vpid,String arg,String arg2,Value vv_arg,String arg3) {
		version = vversion;
		cmd = vcmd;
		pid = vpid;
		st_arg = arg;
		v_arg = vv_arg;
		st2_arg = arg2;
		st3_arg = arg3;
	}

	public WaitingAction(int vversion,int vcmd,String vpid,String arg,int vi_arg, int vi2_arg) {
		version = vversion;
		cmd = vcmd;
		pid = vpid;
		st_arg = arg;
		i_arg = vi_arg;
		i2_arg = vi2_arg;
	}
}
