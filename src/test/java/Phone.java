import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// the real MIDlet in MicroEmulator's headless phone, its keys pressed through the host
public abstract class Phone {
	/**
	 * MicroEmulator's key codes for the arrows, fire and the soft keys.
	 */
	static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT_A = -6, SOFT_B = -7;

	// a new phone with empty record stores, properties from the given JAD
	static void start(final String jad) throws Exception {
		// The first call starts the emulator on its own thread and waits for the game.
		if (GameCanvas.instance == null) {
			new Thread(() -> Headless.main(new String[] { "--appclassloader", "system",
					"--device", "org/microemu/device/large/device.xml", "--propertiesjad", jad, "Mid" })).start();
			awaitStart(null);
			return;
		}
		// Later calls point the running emulator at the new JAD through its private field.
		Field field = Common.class.getDeclaredField("propertiesJad");
		field.setAccessible(true);
		field.set(MIDletBridge.getMicroEmulator(), new File(jad).toURI().toString());
		if (MIDletBridge.getMIDletContext(Mid.ins) != null) {
			// The running game is stopped before its stores are deleted.
			Mid.ins.destroyApp(true);
			Thread.sleep(100);
		}
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; (stores != null) && (i < stores.length); i++) {
			RecordStore.deleteRecordStore(stores[i]);
		}
		restart();
	}

	// the game quit and started again on the same phone: a new process, the same record stores
	static void restart() throws Exception {
		GameCanvas old = GameCanvas.instance;
		// Static fields outlive the MIDlet in this JVM, so they are set back as a fresh process
		// would find them.
		Config.soundOn = Config.vibrateOn = true;
		Utils.language = GameCanvas.highestLevel = 0;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		awaitStart(old);
	}

	static void awaitStart(GameCanvas old) throws Exception {
		// Waits up to about 10 s for a new instance to reach screen 5, then until it moves past
		// screens 5 and 4.
		for (int i = 0; (GameCanvas.instance == old) || (screen() != 5); i++) {
			assertTrue("the game did not start", i < 1000);
			Thread.sleep(10);
		}
		while ((screen() == 5) || (screen() == 4)) {
			Thread.sleep(10);
		}
	}

	// from a new phone to the main menu, English, sound as given
	static void toMenu(boolean sound) throws Exception {
		start("qfairy.jad");
		keys(FIRE, sound ? FIRE : SOFT_B);
		assertEquals(0, screen());
	}

	static int screen() throws Exception {
		Field field = GameCanvas.class.getDeclaredField("currentScreen");
		field.setAccessible(true);
		return field.getInt(null);
	}

	/**
	 * Each key is pressed and released with a pause, so the game sees both.
	 */
	static void keys(int... codes) throws Exception {
		for (int code : codes) {
			DisplayAccess phone = MIDletBridge.getMIDletAccess(Mid.ins).getDisplayAccess();
			phone.keyPressed(code);
			Thread.sleep(80);
			phone.keyReleased(code);
			Thread.sleep(80);
		}
	}

	// one frame painted into an off-screen image, on the phone's event thread
	static int[] frame() throws Exception {
		final Image image = Image.createImage(240, 320);
		final boolean[] done = new boolean[1];
		Display.getDisplay(Mid.ins).callSerially(() -> {
			// Painted on the event thread so it doesn't race the game's own painting.
			GameCanvas.instance.paint(image.getGraphics());
			done[0] = true;
		});
		while (!done[0]) {
			Thread.sleep(10);
		}
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		for (int i = 0; i < rgb.length; i++) {
			// Alpha is dropped so pixels compare as 0xRRGGBB.
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	// the menu's bars top to bottom: S the highlighted one, o a plain one
	static String bars() throws Exception {
		int[] rgb = frame();
		String bars = "";
		// Walks the column x = 20 and counts each change into a bar colour.
		for (int y = 1; y < 320; y++) {
			int now = rgb[y * 240 + 20], before = rgb[(y - 1) * 240 + 20];
			if ((now != before) && ((now == 0xFFC94D) || (now == 0xFFFFFF))) {
				bars += now == 0xFFC94D ? "S" : "o";
			}
		}
		return bars;
	}
}
