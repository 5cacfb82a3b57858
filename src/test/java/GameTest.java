/*
 * Plays whole levels through the keys of the headless phone, placing the fairy by changing
 * GameState on the phone's event thread, and checks the screens, scores, unlocked levels and save
 * store that follow.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

// a level played in the headless phone; the fairy is put on the stars and the goblin where a test needs it
public class GameTest extends Phone {
	static void putFairyOn(final SaveRecord target) throws Exception {
		// The move runs on the event thread so it cannot interleave with a frame, and the 60 ms
		// sleep leaves time for a frame to register the touch.
		Display.getDisplay(Mid.ins).callSerially(() -> {
			GameState.playerRecord.posX = target.posX;
			GameState.playerRecord.posY = target.posY;
		});
		Thread.sleep(60);
	}

	static void takeStars(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			putFairyOn((SaveRecord) GameState.extras.elementAt(i));
		}
	}

	static boolean saved() throws Exception {
		String[] stores = RecordStore.listRecordStores();
		return java.util.Arrays.asList(stores).contains("qfairy.save");
	}

	@Test
	public void takingEveryStarCompletesTheLevelAndOpensTheNext() throws Exception {
		toMenu(false);
		keys(FIRE, FIRE);
		assertEquals(8, screen());
		int x = GameState.playerRecord.posX;
		keys(RIGHT);
		assertTrue(GameState.playerRecord.posX > x);
		// Taking all of level 0's stars at 10 gold each brings gold to 170.
		takeStars(17);
		assertEquals(12, screen());
		assertEquals(170, GameState.gold);
		assertEquals(170 + GameState.energy, GameCanvas.scores[0]);
		assertEquals(1, GameCanvas.highestLevel);
		assertFalse(saved());
		keys(FIRE);
		assertEquals(11, screen());
		assertEquals(1, GameCanvas.selectedLevel);
	}

	@Test
	public void runningOutOfTimeOrEnergyFailsTheLevelAndFireTriesAgain() throws Exception {
		toMenu(false);
		GameCanvas.highestLevel = 1;
		keys(FIRE, FIRE);
		// Moving startTime back three minutes puts the played time past level 1's limit.
		Display.getDisplay(Mid.ins).callSerially(() -> GameState.startTime -= 180000);
		Thread.sleep(60);
		assertEquals(13, screen());
		keys(FIRE);
		assertEquals(8, screen());
		GameState.energy = 1;
		// With one energy left, a single frame overlapping the goblin fails the level.
		putFairyOn(GameState.bossRecord);
		assertEquals(13, screen());
		keys(FIRE);
		assertEquals(8, screen());
		assertEquals(100, GameState.energy);
		assertEquals(1, GameState.stageIndex);
	}

	@Test
	public void leavingSavesTheLevelAndContinueResumesItAfterARestart() throws Exception {
		toMenu(false);
		GameCanvas.highestLevel = 1;
		keys(FIRE, FIRE);
		takeStars(1);
		int gold = GameState.gold;
		keys(SOFT_B);
		assertEquals("Soooooo", bars());
		GameState.gold = 0;
		GameState.extras = new Vector();
		restart();
		keys(SOFT_B, FIRE);
		assertEquals(9, screen());
		assertEquals(gold, GameState.gold);
		// Level 1 holds three stars; the first, taken before leaving, comes back from the save
		// already taken.
		assertEquals(3, GameState.extras.size());
		assertTrue(((SaveRecord) GameState.extras.elementAt(0)).done);
		assertEquals(1, GameCanvas.selectedLevel);
	}

	@Test
	public void cheatCodeOpensEveryLevelAndTheLastOneEndsTheGame() throws Exception {
		toMenu(false);
		// The cheat code typed on the menu unlocks level 14, and that survives a restart.
		keys('0', '0', '4', '8', '6', '1', '3');
		restart();
		assertEquals(14, GameCanvas.highestLevel);
		keys(FIRE, FIRE);
		assertEquals(14, GameState.stageIndex);
		takeStars(4);
		assertEquals(14, screen());
	}
}
