/*
 * Repeats the latest move command on a TcpClientDevice at a fixed period from a ThreadStack task,
 * until a zero command or stop ends the loop. move writes the shared volatile command and power,
 * which the running loop picks up on its next pass.
 */
package selrevio.uda.net;

import selrevio.util.thread.ThreadStack;

class InternalMoveAutoRepeater implements Runnable{
	volatile boolean in_run;
	volatile int cur_move;
	volatile int cur_force;
	long freq;
	TcpClientDevice slave;

	public InternalMoveAutoRepeater(TcpClientDevice slave,long freq) {
		this.slave=slave;
		cur_move=0;
		this.freq=freq;
		in_run=false;
	}
	
	public void setFrequency(long freq) {
		this.freq=freq;
	}
	
	public long getFrequency() {
		return freq;
	}
	
	public void run() {
	in_run=true;
		while( in_run && cur_move!=0 ){
			slave.internalMove(cur_move, cur_force);
			try{Thread.sleep(freq);}catch(Exception e){}
		}
	in_run=false;
	}
	
	public void stop() {
		cur_move=0;
	}
	
	/**
	 * A zero command is sent at once so the device halts, and while the loop runs a direct send
	 * applies new values immediately; otherwise the loop is started and makes the first send
	 * itself.
	 */
	public synchronized boolean move(int cmd,int power) {
		cur_move=cmd;
		cur_force=power;
		if( cur_move==0 || in_run ) {
			return slave.internalMove(cmd, power);
		}else{
			in_run=true;
			ThreadStack.perform(this);
		}
		return true;
	}

}
