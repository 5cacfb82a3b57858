import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

// the real MIDlet in MicroEmulator's headless phone, its keys pressed through the host
public class MenuTest {
	static final int UP = -1, DOWN = -2, FIRE = -5, SOFT_A = -6, SOFT_B = -7;

	// a new phone with empty record stores, properties from the given JAD
	static void start(final String jad) throws Exception {
		if (GameCanvas.instance == null) {
			new Thread(() -> Headless.main(new String[] { "--appclassloader", "system",
					"--device", "org/microemu/device/large/device.xml", "--propertiesjad", jad, "Mid" })).start();
			awaitStart(null);
			return;
		}
		Field field = Common.class.getDeclaredField("propertiesJad");
		field.setAccessible(true);
		field.set(MIDletBridge.getMicroEmulator(), new File(jad).toURI().toString());
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; (stores != null) && (i < stores.length); i++) {
			RecordStore.deleteRecordStore(stores[i]);
		}
		restart();
	}

	// the game quit and started again on the same phone: a new process, the same record stores
	static void restart() throws Exception {
		GameCanvas old = GameCanvas.instance;
		Config.soundOn = Config.vibrateOn = true;
		Utils.language = GameCanvas.highestLevel = 0;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		awaitStart(old);
	}

	static void awaitStart(GameCanvas old) throws Exception {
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
			GameCanvas.instance.paint(image.getGraphics());
			done[0] = true;
		});
		while (!done[0]) {
			Thread.sleep(10);
		}
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	// the menu's bars top to bottom: S the highlighted one, o a plain one
	static String bars() throws Exception {
		int[] rgb = frame();
		String bars = "";
		for (int y = 1; y < 320; y++) {
			int now = rgb[y * 240 + 20], before = rgb[(y - 1) * 240 + 20];
			if ((now != before) && ((now == 0xFFC94D) || (now == 0xFFFFFF))) {
				bars += now == 0xFFC94D ? "S" : "o";
			}
		}
		return bars;
	}

	@Test
	public void firstStartAsksLanguageAndSoundThenLaterStartReadsThemBack() throws Exception {
		start("qfairy.jad");
		assertEquals(10, screen());
		assertEquals("So", bars());
		keys(DOWN, FIRE);
		assertEquals(3, screen());
		assertEquals(1, Utils.language);
		keys(SOFT_A);
		assertEquals(0, screen());
		restart();
		assertEquals(3, screen());
		assertEquals(1, Utils.language);
		keys(SOFT_B);
		assertEquals(0, screen());
		assertFalse(Config.soundOn);
	}

	@Test
	public void menuWrapsAroundOffersContinueAndLeadsToExitPage() throws Exception {
		toMenu(false);
		assertEquals("Sooooo", bars());
		keys(UP);
		assertEquals("oooooS", bars());
		keys(DOWN, DOWN);
		assertEquals("oSoooo", bars());
		RecordStore.openRecordStore("qfairy.save", true).closeRecordStore();
		keys(SOFT_B);
		assertEquals(7, screen());
		keys(SOFT_B);
		assertEquals("Soooooo", bars());
	}

	@Test
	public void optionsToggleAndSurviveARestartInTheLanguagePicked() throws Exception {
		toMenu(true);
		int[] english = frame();
		keys(DOWN, FIRE);
		assertEquals(6, screen());
		int[] on = frame();
		keys(FIRE, DOWN, FIRE);
		assertFalse(Config.soundOn || Config.vibrateOn);
		assertFalse(Arrays.equals(on, frame()));
		keys(DOWN, FIRE);
		assertEquals(10, screen());
		keys(DOWN, FIRE);
		assertEquals(0, screen());
		assertFalse(Arrays.equals(english, frame()));
		restart();
		assertEquals(0, screen());
		assertFalse(Config.soundOn || Config.vibrateOn);
		assertEquals(1, Utils.language);
	}

	@Test
	public void helpAndAboutScrollAndGoBack() throws Exception {
		toMenu(false);
		keys(DOWN, DOWN, FIRE);
		assertEquals(1, screen());
		int[] top = frame();
		keys(DOWN, DOWN);
		assertEquals(2, GameCanvas.textPos);
		assertFalse(Arrays.equals(top, frame()));
		keys(UP, UP, UP);
		assertEquals(0, GameCanvas.textPos);
		keys(SOFT_B, DOWN, DOWN, DOWN, FIRE);
		assertEquals(2, screen());
		keys(DOWN);
		assertEquals(0, GameCanvas.textPos);
		keys(SOFT_B);
		assertEquals(0, screen());
	}

	@Test
	public void moreGamesAsksThePhoneToOpenTheSiteAndQuits() throws Exception {
		final String[] said = new String[1];
		Message.addListener((level, title, text, cause) -> said[0] = text);
		toMenu(false);
		keys(UP, UP, FIRE);
		Thread.sleep(300);
		assertTrue(said[0], said[0].endsWith("http://localhost:8080/games"));
		assertNull(MIDletBridge.getMIDletContext(Mid.ins));
		start("src/test/resources/nomore.jad");
		keys(FIRE, SOFT_B);
		assertEquals("Soooo", bars());
	}

	@Test
	public void exitPageQuitsOrGoesBack() throws Exception {
		toMenu(false);
		keys(SOFT_B);
		assertEquals(7, screen());
		keys(SOFT_B, SOFT_B);
		assertEquals(7, screen());
		keys(FIRE);
		assertNull(MIDletBridge.getMIDletContext(Mid.ins));
	}

	@Test
	public void mapShowsTheUnlockedLevelsAndMovesTheCursorWithinThem() throws Exception {
		toMenu(false);
		GameCanvas.highestLevel = 2;
		keys(FIRE);
		assertEquals(11, screen());
		int[] map = frame();
		assertEquals(0xFF5A00, map[228 * 240 + 124]);
		assertEquals(0x6A3FA0, map[248 * 240 + 141]);
		assertEquals(0x9CCF8A, map[209 * 240 + 101]);
		keys(UP, DOWN);
		assertEquals(1, GameCanvas.selectedLevel);
		assertEquals(0xFF5A00, frame()[248 * 240 + 141]);
		keys(DOWN, DOWN);
		assertEquals(0, GameCanvas.selectedLevel);
		keys(SOFT_B);
		assertEquals(0, screen());
	}

	@Test
	public void menuMusicPlaysOnlyOnTheMenuWithSoundOn() throws Exception {
		toMenu(true);
		assertEquals(Player.STARTED, SoundManager.players[0].getState());
		keys(DOWN, FIRE);
		assertNotEquals(Player.STARTED, SoundManager.players[0].getState());
		keys(FIRE, SOFT_B);
		assertNotEquals(Player.STARTED, SoundManager.players[0].getState());
	}

	@Test
	public void textsEncodeJoinAndWrap() throws Exception {
		toMenu(false);
		byte[] name = Utils.encodeText("QPLAZE 0");
		assertArrayEquals(new byte[] { 26, 25, 21, 10, 35, 14, -1, 0 }, name);
		assertArrayEquals(new byte[] { 0, -2, 1 }, Utils.mixBytes(Utils.encodeText("0"), Utils.encodeText("1"), (byte) -2));
		byte[] text = Utils.encodeText("one two three\nfour");
		assertArrayEquals(new short[] { 0, 13, 14, 18 }, Utils.layoutText(text, 0, text.length, 1000));
		int width = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM).stringWidth("one two");
		assertArrayEquals(new short[] { 0, 7, 8, 13, 14, 18 }, Utils.layoutText(text, 0, text.length, width));
		assertArrayEquals(new short[] { 0, 1, 1, 2, 3, 4, 4, 5 }, Utils.layoutText(Utils.encodeText("ab cd"), 0, 5, 1));
	}
}
