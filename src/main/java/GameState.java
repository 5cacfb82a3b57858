/*
 * Keeps the game's shared state in static fields, so all classes use one copy without passing
 * instances. The vectors start empty and hold untyped objects, so callers must cast what they take
 * out. Numbers start at zero and records and images at null until other code assigns them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class GameState {
	public static Vector achievements = new Vector();
	public static Vector extras = new Vector();
	public static Vector unlocked = new Vector();
	public static long startTime;
	public static long lastPlayTime;
	public static long bestTime;
	public static int gold;
	public static int keys;
	public static int ammo;
	public static int shield;
	public static int energy;
	public static int level;
	public static int stageIndex;
	public static short flags;
	public static SaveRecord playerRecord;
	public static SaveRecord bossRecord;
	public static Image bgImage;
	public static Image stageImage;
	public static boolean suspendOnHide = true;
}
