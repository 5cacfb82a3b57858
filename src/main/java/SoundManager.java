/*
 * Loads up to five looping MIDI tracks at start and plays at most one at a time. play stops every
 * player first, then starts the chosen track only if sound is on and that track loaded.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager {
	public static Player[] players = new Player[5];

	public static void preloadTracks() {
		for (int i = 0; i < players.length; i++) {
			String name = "/m" + i + ".mid";
			if (GameCanvas.resourceExists(name)) {
				try {
					players[i] = Manager.createPlayer(
							Mid.ins.getClass().getResourceAsStream(name), "audio/midi");
					players[i].setLoopCount(-1);
					players[i].prefetch();
				} catch (Exception ex) {
					players[i] = null;
				}
			}
		}
	}

	public static void play(int track) {
		stop();
		if (Config.soundOn && (players[track] != null)) {
			try {
				players[track].start();
			} catch (Exception ex) {
			}
		}
	}

	public static void stop() {
		for (int i = 0; i < players.length; i++) {
			try {
				if (players[i] != null) {
					players[i].stop();
				}
			} catch (Exception ex) {
			}
		}
	}
}
