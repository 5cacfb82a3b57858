/*
 * Checks the menus through key presses and painted frames: the first-start language and sound
 * questions, the main menu's bars and wrapping, options, help and about scrolling, the exit page,
 * the level map, the menu music, and the text encoding and wrapping in Utils. Each test starts a
 * new phone, so record stores and settings begin empty.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class MenuTest extends Phone {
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
		// With the options already saved, a restart skips the language question, goes straight to
		// screen 3 and keeps language 1.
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
		// An existing qfairy.save adds a seventh bar, which the later bars check shows.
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
		// After language 1 is picked, the menu paints differently from the English one.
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
		// textPos is the scroll line: two DOWNs give 2, and three UPs stop at 0.
		assertEquals(2, GameCanvas.textPos);
		assertFalse(Arrays.equals(top, frame()));
		keys(UP, UP, UP);
		assertEquals(0, GameCanvas.textPos);
		keys(SOFT_B, DOWN, DOWN, DOWN, FIRE);
		assertEquals(2, screen());
		keys(DOWN);
		// DOWN leaves textPos at 0 here because drawText clamps it to lines - rows, which this
		// page keeps at or below 0.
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
		// The phone reports the opened address in a message, and once the game quits its MIDlet
		// context is gone.
		Thread.sleep(300);
		assertTrue(said[0], said[0].endsWith("http://localhost:8080/games"));
		assertNull(MIDletBridge.getMIDletContext(Mid.ins));
		// Started from nomore.jad, the same two keys as toMenu reach a menu of five bars instead
		// of six.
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
		// Frames index as y * 240 + x; after DOWN, the colour seen at 124, 228 shows at 141, 248.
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
		// Track 0 plays on the menu with sound on and stops once the menu is left.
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
		// Glyph indices from the font table, with -1 for the space.
		assertArrayEquals(new byte[] { 26, 25, 21, 10, 35, 14, -1, 0 }, name);
		assertArrayEquals(new byte[] { 0, -2, 1 }, Utils.joinBytes(Utils.encodeText("0"), Utils.encodeText("1"), (byte) -2));
		byte[] text = Utils.encodeText("one two three\nfour");
		assertArrayEquals(new short[] { 0, 13, 14, 18 }, Utils.layoutText(text, 0, text.length, 1000));
		int width = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM).stringWidth("one two");
		// At a width of exactly "one two", the line breaks after "two" at byte 7 and the space is
		// dropped.
		assertArrayEquals(new short[] { 0, 7, 8, 13, 14, 18 }, Utils.layoutText(text, 0, text.length, width));
		assertArrayEquals(new short[] { 0, 1, 1, 2, 3, 4, 4, 5 }, Utils.layoutText(Utils.encodeText("ab cd"), 0, 5, 1));
	}
}
