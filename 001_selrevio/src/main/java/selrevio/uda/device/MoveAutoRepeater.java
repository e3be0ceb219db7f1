/*
 * Repeats the last nonzero move on the slave every freq milliseconds from a worker started through
 * ThreadStack.perform, until a zero command or stop() ends the loop.
 */
package selrevio.uda.device;

import selrevio.uda.Device;
import selrevio.util.thread.ThreadStack;

public class MoveAutoRepeater extends DeviceWrapper implements Runnable {
	volatile boolean in_run ;
	volatile int cur_move = 0 ;
	volatile int cur_force = 0 ;
	
	long freq ;	
	public MoveAutoRepeater(Device vslave,long vfreq){ 
		super(vslave); 
		freq = vfreq ;
		in_run = false ;
	}
	
	public void setFrequency(long vfreq){freq = vfreq ;}
	public long getFrequency(){ return freq ; }
	
	public void run(){
		in_run = true ;
		// cur_move is volatile and read on each pass, so move(0,...) or stop() ends the loop after
		// the current sleep.
		while(in_run && cur_move != 0){
			 slave.move(cur_move, cur_force);
			try {
				Thread.sleep(freq);
			} catch (Exception e) {
			}
		};
		in_run = false ;
	}
	
	public void stop(){ cur_move = 0 ;}
	
	@Override
	public synchronized boolean move(int cmd,int power){
		cur_move = cmd ;
		cur_force = power ;
		// in_run is set before perform so a second call starts no second loop; during a run the
		// new command goes straight to the slave and the loop then repeats it.
		if( cur_move != 0 && !in_run ){
			in_run = true ;
			ThreadStack.perform(this);
			return true ;
			
		}else return slave.move(cmd, power);
	}
}
