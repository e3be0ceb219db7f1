package selrevio.agentu.implementation.amanager;

/**
 * Simple container to collect the data that must be
 * logged.
 *
 */
public class LogMessage {
	/**
	 * Message to log
	 */
	String mess;
	
	/**
	 * Time of the message
	 */
	long time;

	/**
	 * Constructor.
	 * @param mess message that must be logged
	 * @param time time of the message
	 */
	public LogMessage(String mess, long time) {
		this.mess = mess;
		this.time = time;
	}

	/**
	 * Return the message to log	
	 * @return
	 */
	public String getMess() {
		return mess;
	}
	
	/**
	 * Return the time of the message
	 * @return
	 */
	public long getTime() {
		return time;
	}
}
