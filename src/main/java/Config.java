/**
 * Static sound and vibration switches, shared process-wide, both on until other code clears them.
 */
public class Config {
	public static boolean soundOn = true;
	public static boolean vibrateOn = true;
}
