/*
 * Runs one level. onLevelSelect lays out a new level in GameState. Each drawOverlay call then
 * moves the fairy by the held keys and the goblin by the time played, collects the stars it
 * touches, drains energy while the goblin touches it, draws the scene and a status line, and ends
 * the level when no star is left or when energy or time runs out. resumeGame and pauseGame restore
 * and store that GameState through loadGame and saveGame.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// the level play: the fairy (127) takes the stars (129) and keeps away from the goblin (128);
// stageConfig per level: stars, fairy's speed, goblin's speed (pixels a second), time limit (seconds, 0 none)
public class Game extends GameCanvas {
	/**
	 * Index of the last level; it caps highestLevel and chooses the closing screen after that
	 * level.
	 */
	private static final int lastLevel = 14;

	public void onLevelSelect(int level) {
		GameState.stageIndex = level;
		GameState.energy = 100;
		GameState.gold = 0;
		GameState.startTime = System.currentTimeMillis();
		GameState.lastPlayTime = GameState.startTime;
		// Random below gets the same seed, so the star places follow from startTime.
		Sprite.seed = (int) GameState.startTime;
		loadStageImages();
		GameState.playerRecord = new SaveRecord(127, screenWidth / 2, screenHeight - 50, stageConfig[level][1]);
		GameState.bossRecord = new SaveRecord(128, 12, 36, stageConfig[level][2]);
		GameState.extras = new Vector();
		Random random = new Random(Sprite.seed);
		// Each star lands at x from 12 to screenWidth - 13 and at y from 36 to screenHeight - 85.
		for (int i = 0; i < stageConfig[level][0]; i++) {
			GameState.extras.addElement(new SaveRecord(129, 12 + random.nextInt(screenWidth - 24),
					36 + random.nextInt(screenHeight - 120), 0));
		}
	}

	public void resumeGame() {
		loadGame();
		selectedLevel = GameState.stageIndex;
	}

	public void pauseGame() {
		saveGame();
	}

	protected void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
		if (cheatIndex == cheatCode.length) {
			highestLevel = lastLevel;
			saveOptions();
		}
	}

	public void drawOverlay(Graphics g) {
		if (keyStates[keySoftB]) {
			saveGame();
			changeScreen(0);
			return;
		}
		int level = GameState.stageIndex;
		long now = System.currentTimeMillis();
		long played = now - GameState.startTime;
		SaveRecord fairy = GameState.playerRecord;
		// Pixels the fairy may move since its last move: at speed 60, 50 ms gives 3. lastPlayTime
		// advances only by whole pixels (3 * 1000 / 60 = 50 ms), so at 10 ms a frame step stays 0
		// and the time adds up until a pixel is due.
		int step = (int) ((now - GameState.lastPlayTime) * fairy.speed / 1000);
		if (step > 0) {
			GameState.lastPlayTime += step * 1000L / fairy.speed;
			int x = fairy.posX + (keyStates[keyRight] ? step : 0) - (keyStates[keyLeft] ? step : 0);
			int y = fairy.posY + (keyStates[keyDown] ? step : 0) - (keyStates[keyUp] ? step : 0);
			fairy.posX = (short) Math.max(12, Math.min(screenWidth - 12, x));
			fairy.posY = (short) Math.max(28, Math.min(screenHeight - 12, y));
		}
		SaveRecord boss = GameState.bossRecord;
		// The goblin's place comes from the total time played, not from the last frame. It runs
		// 4/5 of path across and 3/5 down, so by the 3-4-5 triangle it covers speed pixels a
		// second along its diagonal and turns back at the edges.
		int path = (int) (played * boss.speed / 1000);
		boss.posX = (short) (12 + bounce(path * 4 / 5, screenWidth - 24));
		boss.posY = (short) (36 + bounce(path * 3 / 5, screenHeight - 48));
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(GameState.bgImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		g.drawImage(GameState.stageImage, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
		boolean starsLeft = false;
		for (int i = 0; i < GameState.extras.size(); i++) {
			SaveRecord star = (SaveRecord) GameState.extras.elementAt(i);
			if (!star.done && touches(fairy, star, 20)) {
				star.done = true;
				GameState.gold += 10;
			}
			if (!star.done) {
				starsLeft = true;
				Sprite.drawSprite(g, star.id, star.posX, star.posY, Graphics.HCENTER | Graphics.VCENTER, clipRect, false);
			}
		}
		// The reach is a square, not a circle, and energy drops by one for every drawn frame in
		// which the two overlap.
		if (touches(fairy, boss, 24)) {
			GameState.energy--;
			if (Config.vibrateOn) {
				Display.getDisplay(Mid.ins).vibrate(100);
			}
		}
		Sprite.drawSprite(g, boss.id, boss.posX, boss.posY, Graphics.HCENTER | Graphics.VCENTER, clipRect, false);
		Sprite.drawSprite(g, fairy.id, fairy.posX, fairy.posY, Graphics.HCENTER | Graphics.VCENTER, clipRect, keyStates[keyLeft]);
		int limit = stageConfig[level][3];
		// joinBytes puts a -1 separator before each label, even the first, so the status line
		// starts with a space.
		byte[] status = withValue(withValue(new byte[0], 15, GameState.gold), 20, GameState.energy);
		if (limit > 0) {
			// Seconds left, rounded down: a limit of 60 with 12 500 ms played shows 48.
			status = withValue(status, 30, limit - played / 1000);
		}
		Utils.drawBytes(g, status, screenWidth / 2, 4, 1);
		if (!starsLeft) {
			// Score is gold plus the energy left, kept only if it beats the stored one; the next
			// level unlocks, but never past lastLevel.
			scores[level] = Math.max(scores[level], GameState.gold + GameState.energy);
			GameState.bestTime = played / 1000;
			highestLevel = Math.max(highestLevel, Math.min(level + 1, lastLevel));
			saveOptions();
			deleteRecordStore("qfairy.save");
			changeScreen(level == lastLevel ? 14 : 12);
		} else if ((GameState.energy <= 0) || ((limit > 0) && (played >= limit * 1000L))) {
			deleteRecordStore("qfairy.save");
			changeScreen(13);
		}
	}

	// a distance along a path that turns back at each end of range
	private static int bounce(int distance, int range) {
		// With range 216, a distance of 300 becomes 432 - 300 = 132 on the way back.
		distance %= 2 * range;
		return distance < range ? distance : 2 * range - distance;
	}

	private static boolean touches(SaveRecord a, SaveRecord b, int reach) {
		return (Math.abs(a.posX - b.posX) < reach) && (Math.abs(a.posY - b.posY) < reach);
	}

	private static byte[] withValue(byte[] line, int textId, long value) {
		line = Utils.joinBytes(line, Utils.textBlock(textId, Utils.language), (byte) -1);
		return Utils.joinBytes(line, Utils.encodeText(String.valueOf(value)), (byte) -1);
	}
}
