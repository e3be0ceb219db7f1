/*
 * Static constants only: a version label and two groups of integer codes.
 */
package selrevio;

public class SELREVIO {
	
    public static final String VERSION = "0.1_b22";

    //Les codes systèmes
	public static final int UDA = 112;
	public static final int UBIQUITY = 113;
	public static final int AGENTU = 114;
	
	/**
	 * Second group, numbered apart from the system codes above.
	 */
	public static final int SMD_DEVICE = 10000;
	public static final int SMD_UBIQUITY = 10001;
	public static final int SMD_SERVER_AGENTU = 10002;
}
