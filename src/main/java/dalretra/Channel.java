/*
 * Enumerates the two channel layouts, thirteen and nine channels.
 */
package dalretra;

public enum Channel {
	/**
	 * 13 channels.
	 */
	THIRTEEN,
	/**
	 * 9 channels.
	 */
	NINE
}
