/*
 * Runs the menu front end of a MIDlet on a full-screen canvas. A thread started by the constructor
 * repaints about every 20 ms, and each paint first moves the current screen's state forward
 * (loading steps, slideshow, list cursor, level map) from the shared keyStates flags, then draws
 * that screen. Each screen is a row of screenTable whose first column picks its behaviour, and
 * changeScreen copies that row's title, icons and background into static fields and resets cursor,
 * scroll and text state for it. Options, score slots and level scores are kept in one record store
 * and game progress in another, each as a single record written and read back in the same field
 * order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
	/**
	 * Indexed by keyUp..keySoftB. keyPressed sets a flag and keyReleased clears it; paint and
	 * handleInput also clear a flag after acting on it, so a held key acts once per press on list
	 * and map screens.
	 */
	public static boolean[] keyStates = new boolean[7];
	public static int keyUp = 0;
	public static int keyDown = 1;
	public static int keyLeft = 2;
	public static int keyRight = 3;
	public static int keyFire = 4;
	public static int keySoftA = 5;
	public static int keySoftB = 6;
	/**
	 * Minimum gap between slideshow images. lastSlideTime is set to 0 on entering the slideshow,
	 * so the first image loads on the first paint.
	 */
	private static long slideDelayMs = 3000L;
	private static long lastSlideTime;
	public static GameCanvas instance;
	private boolean ready;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Counts how many leading entries of cheatCode have been pressed in a row; any other key
	 * resets it to 0 in keyPressed.
	 */
	protected static short cheatIndex = 0;
	protected static int[] cheatCode = new int[] { '0', '0', '4', '8', '6', '1', '3' };
	/**
	 * Row of screenTable in use; changeScreen updates it only after its checks of the screen being
	 * left.
	 */
	private static int currentScreen = 0;
	private static Image background;
	// per screen: type, title, left icon, right icon, background image, back target, next target, text id, menu list
	private static short[][] screenTable = new short[][] { { 0, 8, 18, 6, -1, 7, -1, -1, 0 },
			{ 2, 3, -1, 8, -1, 0, -1, 21 }, { 2, 4, -1, 8, -1, 0, -1, 22 },
			{ 2, 10, 16, 17, -1, 0, 0, 23 },
			{ -1, -1, -1, -1, -1, -1, -1, -1 },
			{ -2, -1, -1, -1, -1, -1, -1, -1 },
			{ 0, 2, 18, 9, -1, 0, -1, -1, 2 },
			{ 2, 6, 16, 17, -1, 0, -1, 6 }, { -3, -1, -1, -1, -1, -1, -1 },
			{ -3, -1, -1, -1, -1, -1, -1 },
			{ 0, 12, 18, -1, -1, -1, -1, -1, -1 },
			{ 4, -1, -1, -1, 42, 0, 8, -1, -1, -1 },
			{ 2, -1, 16, 8, -1, 0, 11, 27 },
			{ 2, -1, 16, 17, -1, 0, 8, 26 },
			{ 2, -1, 8, 19, -1, 11, 0, 29 } };
	/**
	 * Set in run. Each list holds pairs: the even entry is the text id drawn for a row, and the
	 * odd entry is the screen that fire opens. For example, the pair 1, 11 shows label 1 and leads
	 * to screen 11, the level map.
	 */
	private static int[][] menuLists = new int[0][];
	/**
	 * Rows that fit on screen, not counting rows scrolled out of view.
	 */
	private static int visibleCount = 0;
	private static int totalCount = 0;
	/**
	 * Selected list row, but on the loading screen it counts load steps and on the slideshow it
	 * numbers the next image.
	 */
	private static int cursor = 0;
	private static int stage = 0;
	private static int scrollOffset = 0;
	private static int[] menuItems;
	private static int listTop = 0;
	private static int titleId = 0;
	private static int leftIconId = 0;
	private static int rightIconId = 0;
	/**
	 * Line layout from Utils.layoutText or layoutPage; textBytes is non-null only for screens 12
	 * and 14, whose text is assembled here.
	 */
	private static short[] textLayout;
	private static byte[] textBytes;
	/**
	 * Scroll position returned by Utils.drawText on each frame and passed back on the next one.
	 */
	public static int textPos;
	public static int itemHeight = 20;
	/**
	 * Stays 0 until initProgress sets it to 6; the loading screen runs one onLevelLoad step per
	 * frame until cursor passes loadSteps + 1.
	 */
	private static int loadSteps = 0;
	/**
	 * Fifteen rows, one per level index, like mapPositions and scores.
	 */
	public static final int[][] stageConfig = new int[][] { { 17, 52, 40, 0, 0, 0 },
			{ 3, 47, 40, 180, 130, 120, 0 }, { 11, 34, 40, 180, 130, 120, 0 }, 
			{ 4, 48, 40, 180, 130, 120, 0 }, { 1, 52, 40, 180, 130, 120, 0 }, 
			{ 9, 45, 50, 180, 130, 120, 0 }, { 14, 44, 50, 240, 200, 180, 0 }, 
			{ 12, 47, 50, 240, 200, 180, 0 }, { 5, 93, 50, 180, 100, 120, 0 }, 
			{ 12, 39, 50, 240, 250, 180, 0 }, { 4, 49, 60, 280, 275, 180, 0 }, 
			{ 2, 52, 60, 280, 300, 180, 0 }, { 4, 46, 60, 300, 325, 200, 0 }, 
			{ 7, 58, 60, 300, 350, 200, 0 }, { 4, 44, 60, 340, 375, 220, 0 } };
	/**
	 * Top-left pixel of each level's marker on the map screen; highestLevel and selectedLevel
	 * index it, so they must stay below 15.
	 */
	private static final int[][] mapPositions = new int[][] { { 126, 272 }, { 141, 248 }, { 124, 228 }, 
			{ 101, 209 }, { 73, 200 }, { 74, 149 }, { 102, 133 }, 
			{ 133, 129 }, { 162, 116 }, { 180, 97 }, { 110, 53 }, 
			{ 77, 37 }, { 40, 46 }, { 24, 73 }, { 41, 99 } };
	public static int highestLevel = 0;
	public static int selectedLevel = 0;
	private static boolean paused = false;
	protected static int[] clipRect;
	/**
	 * Six tables of ten name and score entries. Only row 0 is drawn, on type 7 screens, but all
	 * sixty are saved with the options.
	 */
	private static SaveSlot[][] slots = new SaveSlot[6][10];
	/**
	 * One score per level; screens 12 and 14 show their sum.
	 */
	public static long[] scores = new long[] { 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
			0L, 0L, 0L };
	
	/**
	 * Hook called once per loading step, with steps 0 to loadSteps - 1.
	 */
	public void onLevelLoad(int step) {
	}

	public void onLevelSelect(int level) {
	}

	public void pauseGame() {
	}

	public void resumeGame() {
	}

	/**
	 * instance is set before the thread starts, because run and paint reach it through
	 * changeScreen and onLevelLoad. All sixty slots are created before any options are loaded into
	 * them.
	 */
	public GameCanvas() {
		InputHooks.install(this);
		byte[] name = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1 };
		for (int row = 0; row < 6; row++) {
			for (int col = 0; col < 10; col++) {
				slots[row][col] = new SaveSlot(this, name, 0L);
			}
		}
		instance = this;
		setFullScreenMode(true);
		new Thread(this).start();
		SoundManager.preloadTracks();
	}

	/**
	 * Nothing is drawn until run has set the screen size and entered screen 5. Type -3 screens are
	 * drawn only by drawOverlay.
	 */
	protected void paint(Graphics graphics) {
		try {
			if (!ready) {
				return;
			}
			if (screenTable[currentScreen][0] == -3) {
				drawOverlay(graphics);
				return;
			}
			// Breaking out of this block skips handleInput but still draws the screen.
			draw: {
				if (screenTable[currentScreen][0] == -1) {
					switch (cursor) {
					case 0:
						Utils.loadFont("f");
						cursor += 1;
						break;
					case 1:
						Utils.loadTexts("t");
						cursor += 1;
						break;
					default:
						// Worked example with loadSteps 6: cursor 0 loads the font, 1 loads the
						// texts, 2 to 7 call onLevelLoad(0..5), and at 8 the load ends. With
						// loadSteps 0 it ends at cursor 2 without any onLevelLoad call.
						if (cursor > loadSteps + 1) {
							// A saved options record means a returning player: with sound on the
							// game goes to screen 3, otherwise to the main menu. On first run the
							// score slots are filled with a default name and scores from 100 down
							// to 10, and the language list opens.
							if (recordStoreExists("qfairy.save.opt")) {
								loadOptions();
								if (Config.soundOn) {
									changeScreen(3);
								} else {
									changeScreen(0);
								}
							} else {
								byte[] name = { 26, 25, 21, 10, 35, 14, -1, -1 };
								for (int row = 0; row < 6; row++) {
									for (int col = 0; col < 10; col++) {
										slots[row][col].name = name;
										slots[row][col].score = (10 * (10 - col));
									}
								}
								changeScreen(10);
							}
						} else {
							instance.onLevelLoad(cursor - 2);
							cursor += 1;
						}
						break;
					}
				} else {
					if (screenTable[currentScreen][0] == -2) {
						try {
							// The real canvas size replaces the 240 by 320 default set in run.
							screenWidth = instance.getWidth();
							screenHeight = instance.getHeight();
							long now = System.currentTimeMillis();
							if (now - lastSlideTime > slideDelayMs) {
								// Slides are numbered from 0. When the next image is missing,
								// createImage throws and the catch moves on to screen 4, the
								// loading screen.
								background = Image.createImage("/l" + cursor + ".png");
								cursor += 1;
								lastSlideTime = now;
							}
							break draw;
						} catch (Exception ex) {
							changeScreen(4);
						}
					} else if (screenTable[currentScreen][0] == 0) {
						if (keyStates[keyUp]) {
							keyStates[keyUp] = false;
							// At the top row of the window, up scrolls; at the very top it wraps
							// to the last item and scrolls so that item shows. With 6 items and 4
							// visible, up from cursor 0 gives cursor 5 and scrollOffset 2.
							if (cursor <= scrollOffset) {
								if (scrollOffset > 0) {
									scrollOffset -= 1;
									cursor -= 1;
								} else {
									cursor = (totalCount - 1);
									scrollOffset = Math.max(totalCount
											- visibleCount, 0);
								}
							} else {
								cursor -= 1;
							}
						} else if (keyStates[keyDown]) {
							keyStates[keyDown] = false;
							// Down moves within the window, scrolls at its last row, and wraps to
							// the top at the end. With 6 items and 4 visible, down from cursor 5
							// at scrollOffset 2 fails both tests and resets both to 0.
							if (cursor < visibleCount + scrollOffset - 1) {
								if (cursor < totalCount - 1) {
									cursor += 1;
								} else {
									cursor = 0;
								}
							} else if (scrollOffset < totalCount - visibleCount) {
								scrollOffset += 1;
								cursor += 1;
							} else {
								cursor = 0;
								scrollOffset = 0;
							}
						}
					} else if (screenTable[currentScreen][0] == 4) {
						// On the map, down picks a lower level and up a higher one, within
						// 0..highestLevel.
						if (keyStates[keyDown] && selectedLevel > 0) {
							selectedLevel -= 1;
							keyStates[keyDown] = false;
						}
						if (keyStates[keyUp] && (selectedLevel < highestLevel)) {
							selectedLevel += 1;
							keyStates[keyUp] = false;
						}
					}
					handleInput();
				}
			}
			// Drawing comes after the state update, so the frame shows this frame's input. Any
			// exception only skips the rest of this frame.
			drawScreen(graphics);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void run() {
		// The MoreGamesOn property chooses lists that add the pair 5, 15, whose screen 15 opens
		// the site. Each main list is followed by the same list with an extra first pair 7, 9 for
		// a saved game.
		String moreGames = Mid.ins.getAppProperty("MoreGamesOn");
        if ("true".equals(moreGames)) {
        	menuLists = new int[][] {{ 1, 11, 2, 6, 3, 1, 4, 2, 5, 15, 6, 7 }, 
        			{ 7, 9, 1, 11, 2, 6, 3, 1, 4, 2, 5, 15, 6, 7 }, { -2, -1, -3, -1, 12, -1 }};
        } else {
        	menuLists = new int[][] {{ 1, 11, 2, 6, 4, 2, 3, 1, 6, 7 }, 
        			{ 7, 9, 1, 11, 2, 6, 4, 2, 3, 1, 6, 7 }, { -2, -1, -3, -1, 12, -1 }};
        }
		try {
			Thread.sleep(100L);
		} catch (Exception ex) {
		}
		screenWidth = 240;
		screenHeight = 320;
		clipRect = new int[] { 0, 0, screenWidth, screenHeight };
		// ready is set only after screen 5 has been set up, so paint never sees a half-configured
		// screen.
		changeScreen(5);
		ready = true;

		while (true) {
			// serviceRepaints blocks until paint has run, so each cycle is one full paint plus a
			// 20 ms pause.
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(20L);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Clears the flag that keyPressed set for the same key. Digit characters and small negative
	 * device codes, compared by absolute value, share the same flags.
	 */
	protected void keyReleased(int keyCode) {
		if ((keyCode == '6') || (Math.abs(keyCode) == 4)) {
			keyStates[keyRight] = false;
		} else if ((keyCode == '4') || (Math.abs(keyCode) == 3)) {
			keyStates[keyLeft] = false;
		} else if ((keyCode == '2') || (Math.abs(keyCode) == 1)) {
			keyStates[keyUp] = false;
		} else if ((keyCode == '8') || (Math.abs(keyCode) == 2)) {
			keyStates[keyDown] = false;
		} else if ((keyCode == '5') || (keyCode == -5)) {
			keyStates[keyFire] = false;
		} else if (keyCode == -6) {
			keyStates[keySoftA] = false;
		} else if (keyCode == -7) {
			keyStates[keySoftB] = false;
		}
	}

	protected void keyPressed(int keyCode) {
		// Every key press is checked against the next cheatCode entry before any flag is set.
		if ((cheatIndex < cheatCode.length) && (keyCode == cheatCode[cheatIndex])) {
			cheatIndex += 1;
		} else {
			cheatIndex = 0;
		}
		// Key codes that match none of these set no flag.
		if ((keyCode == '6') || (Math.abs(keyCode) == 4)) {
			keyStates[keyRight] = true;
		} else if ((keyCode == '4') || (Math.abs(keyCode) == 3)) {
			keyStates[keyLeft] = true;
		} else if ((keyCode == '2') || (Math.abs(keyCode) == 1)) {
			keyStates[keyUp] = true;
		} else if ((keyCode == '8') || (Math.abs(keyCode) == 2)) {
			keyStates[keyDown] = true;
		} else if ((keyCode == '5') || (Math.abs(keyCode) == 5)) {
			keyStates[keyFire] = true;
		} else if (Math.abs(keyCode) == 6) {
			keyStates[keySoftA] = true;
		} else if (Math.abs(keyCode) == 7) {
			keyStates[keySoftB] = true;
		}
	}

	/**
	 * All flags are cleared first, so the key that caused the change does not act again on the new
	 * screen.
	 */
	public static void changeScreen(int screen) {
		for (int i = 0; i < keyStates.length; i++) {
			keyStates[i] = false;
		}
		// Screen 15 has no table row; it opens the SiteURL property, or a built-in address if the
		// property is absent, and then ends the MIDlet.
		if (screen == 15) {
			try {
				String url = Mid.ins.getAppProperty("SiteURL");
				if (url == null) {
					url = "http://wap.gameportal.example";
				}
				Mid.ins.platformRequest(url);
				Mid.ins.destroyApp(true);
				return;
			} catch (Exception ex) {
				return;
			}
		}
		if (screen == 0) {
			SoundManager.play(0);
		} else {
			SoundManager.stop();
		}
		// Leaving the options or language screen saves options. This also happens for screen -1,
		// which returns without switching, as back does on the language screen.
		if ((currentScreen == 6) || (currentScreen == 10)) {
			saveOptions();
		}
		if (screen == -1) {
			return;
		}
		if ((screen >= 18) && (screen <= 21)) {
			SoundManager.play(4);
		}
		// The loading screen and the map replace the background, so leaving them restores
		// back.png. The new screen's own background, if any, then replaces it.
		if ((currentScreen == 4) || (currentScreen == 11)) {
			try {
				background = Image.createImage("/back.png");
			} catch (Exception ex) {
			}
		}
		titleId = screenTable[screen][1];
		leftIconId = screenTable[screen][2];
		rightIconId = screenTable[screen][3];
		short type = screenTable[screen][0];
		if (screenTable[screen][4] != -1) {
			try {
				background = Image.createImage("/" + screenTable[screen][4] + ".png");
			} catch (Throwable ex) {
				background = null;
				System.gc();
			}
		}
		switch (type) {
		case 0:
			listTop = itemHeight;
			cursor = 0;
			scrollOffset = 0;
			if (screenTable[screen][8] == -1) {
				// With no list in column 8, two entries are made per language, both equal to -10 -
				// k for language k, so 3 languages give 6 entries and 3 rows. Screen 10 reads the
				// cursor, not the target entry.
				menuItems = new int[Utils.countLanguages() << 1];
				for (int ind = 0; ind < menuItems.length; ind++) {
					menuItems[ind] = (-10 - (ind >> 1));
				}
			} else {
				menuItems = menuLists[screenTable[screen][8]];
				if (recordStoreExists("qfairy.save")) {
					if (screen == 0) {
						// With a saved game, the main menu uses the next list, which adds the pair
						// that resumes the game.
						menuItems = menuLists[(screenTable[screen][8] + 1)];
					}
				}
			}
			totalCount = menuItems.length / 2;
			// listTop is still itemHeight here, so the space is screenHeight minus two item
			// heights. At 320 pixels this is (320 - 40) / 23 = 12 rows. The list is then centred:
			// 6 rows give 160 - 138 / 2 = 91.
			visibleCount = Math.min(totalCount,
					(screenHeight - itemHeight - listTop)
							/ (itemHeight + 3));
			listTop = screenHeight / 2 - visibleCount * (itemHeight + 3) / 2;
			break;
		case 2:
			textBytes = null;
			// The statistics text is joined from: text block 27, an empty line, text block 30,
			// bestTime, text block 31, and the sum of scores. Separator bytes -1 and -2 are passed
			// to Utils.joinBytes.
			if (screen == 12) {
				textBytes = Utils
						.textBlock(screenTable[screen][7], Utils.language);
				long total = 0L;
				for (int ind = 0; ind < 15; ind++) {
					total += scores[ind];
				}
				textBytes = Utils.joinBytes(textBytes,
						Utils.encodeText(""), (byte) -2);
				textBytes = Utils.joinBytes(textBytes,
						Utils.textBlock(30, Utils.language),
						(byte) -1);
				textBytes = Utils.joinBytes(textBytes,
						Utils.encodeText(String.valueOf(GameState.bestTime)),
						(byte) -1);
				textBytes = Utils.joinBytes(textBytes,
						Utils.textBlock(31, Utils.language),
						(byte) -2);
				textBytes = Utils.joinBytes(textBytes,
						Utils.encodeText(String.valueOf(total)), (byte) -1);
				textLayout = Utils.layoutText(textBytes, 0, textBytes.length,
						screenWidth);
			} else if (screen == 14) {
				textBytes = Utils
						.textBlock(screenTable[screen][7], Utils.language);
				long total = 0L;
				for (int ind = 0; ind < 15; ind++) {
					total += scores[ind];
				}
				textBytes = Utils.joinBytes(textBytes,
						Utils.textBlock(31, Utils.language),
						(byte) -2);
				textBytes = Utils.joinBytes(textBytes,
						Utils.encodeText(String.valueOf(total)), (byte) -1);
				textLayout = Utils.layoutText(textBytes, 0, textBytes.length,
						screenWidth);
			} else {
				textLayout = Utils.layoutPage(screenTable[screen][7],
						screenWidth);
			}
			break;
		case 4:
			// The map opens on the highest unlocked level.
			selectedLevel = highestLevel;
			break;
		case 6:
			cursor = 0;
			stage = 0;
			listTop = screenHeight / 2 - (itemHeight << 2) + 6;
			totalCount = 5;
			break;
		case 7:
			listTop = (2 * itemHeight);
			scrollOffset = 0;
			totalCount = 10;
			visibleCount = Math.min(10, (screenHeight - itemHeight - listTop)
					/ (2 + Utils.rowSpacing()));
			// Centres visibleCount rows of itemHeight + 3 below a header of one item height.
			listTop = screenHeight / 2 + 2 + itemHeight - visibleCount
					* (itemHeight + 3) / 2;
			break;
		case -3:
			// screen 8 starts the chosen level, the other game screen continues
			if (screen == 8) {
				instance.onLevelSelect(selectedLevel);
				break;
			}
			instance.resumeGame();
			break;
		case -2:
			// Slides restart at image 0, and a zero time makes the first one load at once.
			cursor = 0;
			lastSlideTime = 0L;
			break;
		case -1:
			cursor = 0;
			try {
				// The old background is dropped before the splash loads, so both images are not
				// held at once.
				background = null;
				background = Image.createImage("/splash.png");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		case 1:
		case 3:
		case 5:
		}
		// Assigned last, so the checks of currentScreen above all refer to the screen being left.
		currentScreen = screen;
	}

	private static void drawScreen(Graphics gfx) {
		// Screens of negative type draw their own full-screen image below.
		if ((background != null) && (screenTable[currentScreen][0] >= 0)) {
			gfx.setClip(0, 0, screenWidth, screenHeight);
			gfx.drawImage(background, screenWidth / 2, 0,
					(Graphics.HCENTER | Graphics.TOP));
		}
		if (titleId != -1) {
			Utils.drawValue(gfx, titleId, screenWidth / 2, 0,
					Graphics.HCENTER);
		}
		if ((leftIconId != -1) || (rightIconId != -1)) {
			Sprite.drawSprite(gfx, 123, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM,
					clipRect, false);
			// The language screen has no back target, so only the left soft-key sprite is drawn
			// there.
			if (currentScreen != 10) {
				Sprite.drawSprite(gfx, 124, screenWidth,
						screenHeight, Graphics.RIGHT | Graphics.BOTTOM, clipRect, false);
			}
		}
		switch (screenTable[currentScreen][0]) {
		case 0:
			for (int row = 0; row < visibleCount; row++) {
				int pad = screenWidth / 20;
				int y = listTop + row * (itemHeight + 3);
				boolean selected = row + scrollOffset == cursor;
				int w = screenWidth * 9 / 10;
				// Row row shows item row + scrollOffset; its label is the even entry of its pair.
				int id = menuItems[(row + scrollOffset << 1)];
				int x = pad + w / 2;
				if (selected) {
					Sprite.drawSprite(gfx, 121, x, y, Graphics.HCENTER | Graphics.TOP,
							clipRect, false);
				} else {
					Sprite.drawSprite(gfx, 122, x, y, Graphics.HCENTER | Graphics.TOP,
							clipRect, false);
				}
				Utils.drawValue(gfx, id, x, y + itemHeight / 2, 5);
			}
			// The scroll bar appears only when items are hidden. Its track runs from itemHeight
			// over screenHeight minus two item heights, and the division is done before the
			// multiplication. At 320 pixels the track is 280; with 14 items, 20 pixels per item,
			// so scrollOffset 2 with 12 visible gives a thumb at y 60, 240 pixels tall.
			if (visibleCount < totalCount) {
				int bar = screenHeight - itemHeight - itemHeight;
				gfx.setColor(5393969);
				gfx.fillRect(screenWidth - 3, itemHeight, 3, bar);
				gfx.setColor(13480309);
				gfx.fillRect(screenWidth - 3, itemHeight + bar / totalCount
						* scrollOffset, 3, bar / totalCount * visibleCount);
			}
			break;
		case -2:
			gfx.setClip(0, 0, screenWidth, screenHeight);
			gfx.setColor(16777215);
			gfx.fillRect(0, 0, screenWidth, screenHeight);
			gfx.drawImage(background, screenWidth / 2, screenHeight / 2,
					Graphics.HCENTER | Graphics.VCENTER);
			break;
		case 2:
			if (textBytes != null) {
				// Without textBytes the page is clipped to the area between the title row and the
				// soft-key row.
				textPos = Utils.drawText(gfx, textBytes,
						textLayout, textPos, clipRect, 5);
			} else {
				textPos = Utils.drawText(gfx, textLayout, textPos, new int[] {
						0, itemHeight, screenWidth, screenHeight - itemHeight }, 5);
			}
			break;
		case -1:
			gfx.setColor(16777215);
			gfx.setClip(0, 0, screenWidth, screenHeight);
			gfx.fillRect(0, screenHeight - itemHeight / 2, screenWidth,
					itemHeight);
			gfx.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
			gfx.setColor(1742085);
			// The progress bar grows with cursor over loadSteps + 2 steps; with loadSteps 6 it is
			// full at cursor 8, the step on which loading ends.
			gfx.fillRect(0, screenHeight - itemHeight / 2 + 6, screenWidth
					* cursor / (loadSteps + 2), 4);
			break;
		case 4:
			// Every unlocked level gets a marker, then the selected one is drawn on top with its
			// own sprite.
			for (int row = 0; row <= highestLevel; row++) {
				Sprite.drawSprite(gfx, 125, mapPositions[row][0],
						mapPositions[row][1], Graphics.LEFT | Graphics.TOP,
						clipRect, false);
			}
			Sprite.drawSprite(gfx, 126, mapPositions[selectedLevel][0],
					mapPositions[selectedLevel][1], Graphics.LEFT
							| Graphics.TOP, clipRect, false);
			Sprite.drawSprite(gfx, 123, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM, clipRect,
					false);
			Sprite.drawSprite(gfx, 124, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM,
					clipRect, false);
			break;
		case 7:
			int rowH = 2 + Utils.rowSpacing();
			for (int i = 0; i < visibleCount; i++) {
				// Each row shows rank, name and score from slots[0], with the score right-aligned
				// a tenth of the width from the edge.
				Utils.drawBytes(gfx,
						Utils.joinBytes(Utils.encodeText(
								(i + scrollOffset + 1) + "."),
								slots[0][i + scrollOffset].name,
								(byte) -1), screenWidth / 10, listTop + rowH
								* i, 0);
				Utils.drawBytes(gfx, Utils.encodeText(""
						+ slots[0][i + scrollOffset].score), screenWidth
						- screenWidth / 10, listTop + rowH * i, 2);
			}
			if (visibleCount < totalCount) {
				int bar = screenHeight - (itemHeight << 1) - itemHeight;
				gfx.setColor(5393969);
				gfx.fillRect(screenWidth - 3, itemHeight << 1, 3, bar);
				gfx.setColor(13480309);
				gfx.fillRect(screenWidth - 3, (itemHeight << 1) + bar
						/ totalCount * scrollOffset, 3, bar / totalCount
						* visibleCount);
			}
			Utils.drawBytes(gfx, Utils.encodeText("<"), screenWidth / 10,
					itemHeight, 6);
			Utils.drawBytes(gfx, Utils.encodeText(">"), screenWidth
					- screenWidth / 10, itemHeight, 4);
		}
	}

	/**
	 * Back is checked before select, so if both are down only back acts. Back goes to column 5 of
	 * the row, except on screen 3.
	 */
	private static void handleInput() {
		if (keyStates[keySoftB]) {
			if (currentScreen == 3) {
				Config.soundOn = false;
				changeScreen(0);
				return;
			}
			keyStates[keySoftB] = false;
			changeScreen(screenTable[currentScreen][5]);
			return;
		}
		if ((keyStates[keySoftA]) || (keyStates[keyFire])) {
			keyStates[keyFire] = false;
			keyStates[keySoftA] = false;
			// Screen 3 is a sound choice: select turns sound on and back turns it off, and both
			// lead to the main menu.
			if (currentScreen == 3) {
				Config.soundOn = true;
				changeScreen(0);
				return;
			}
			if (currentScreen == 10) {
				// The list row becomes the language index. On first run, with no options saved
				// yet, the sound choice follows.
				Utils.language = cursor;
				if (recordStoreExists("qfairy.save.opt")) {
					changeScreen(0);
				} else {
					changeScreen(3);
				}
				return;
			}
			if (currentScreen == 6) {
				// Rows 0 and 1 toggle sound and vibration; any other row opens the language list.
				// Options are saved at once either way.
				if (cursor == 0) {
					Config.soundOn = !Config.soundOn;
				} else if (cursor == 1) {
					Config.vibrateOn = !Config.vibrateOn;
				} else {
					changeScreen(10);
				}
				saveOptions();
				return;
			}
			if (currentScreen == 7) {
				try {
					Mid.ins.destroyApp(true);
				} catch (Exception ex) {
				}
				return;
			}
			// List screens take the target from the odd entry of the selected pair; other screens
			// use column 6.
			int i = screenTable[currentScreen][6];
			if (screenTable[currentScreen][0] == 0) {
				i = menuItems[(cursor << 1) + 1];
			}
			changeScreen(i);
		}
	}

	public void drawOverlay(Graphics gfx) {
	}

	/**
	 * Sets six loading steps whatever value is passed.
	 */
	public static void initProgress(int value) {
		loadSteps = 6;
	}

	public static void loadGame() {
		// Fields must be read in exactly the order saveGame writes them. If the record store is
		// missing, dis is null and the exception is only printed; fields read before a failure
		// keep their new values.
		DataInputStream dis = openRecordInput("qfairy.save");
		try {
			GameState.achievements = new Vector();
			GameState.extras = new Vector();
			Sprite.seed = dis.readInt();
			// Times are saved as elapsed durations and restored relative to the current time, so a
			// game resumes with the same elapsed values.
			GameState.startTime = System.currentTimeMillis() - dis.readLong();
			GameState.lastPlayTime = System.currentTimeMillis() - dis.readLong();
			GameState.gold = dis.readInt();
			GameState.keys = dis.readInt();
			GameState.ammo = dis.readInt();
			GameState.shield = dis.readInt();
			GameState.energy = dis.readInt();
			GameState.level = dis.readInt();
			GameState.stageIndex = dis.readInt();
			GameState.flags = dis.readShort();
			GameState.bestTime = dis.readLong();
			SaveRecord.pairCount = dis.readShort();
			SaveRecord.pairs = new short[SaveRecord.pairCount][2];
			for (int i = 0; i < SaveRecord.pairCount; i++) {
				SaveRecord.pairs[i][0] = dis.readShort();
				SaveRecord.pairs[i][1] = dis.readShort();
			}
			int count = dis.readInt();
			for (int i = 0; i < count; i++) {
				GameState.achievements.addElement(new SaveRecord(dis));
			}
			count = dis.readInt();
			for (int i = 0; i < count; i++) {
				GameState.extras.addElement(new SaveRecord(dis));
			}
			GameState.playerRecord = new SaveRecord(dis);
			GameState.bossRecord = new SaveRecord(dis);
			count = dis.readInt();
			for (int i = 0; i < count; i++) {
				GameState.unlocked.addElement(new Achievement(dis));
			}
			dis.close();
			loadStageImages();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void loadStageImages() {
		try {
			// Stage indices 0 to 4 use the first background set, later ones the second; the stage
			// image number is one above the index.
			if (GameState.stageIndex < 5) {
				GameState.bgImage = Image.createImage("/bg1.png");
			} else {
				GameState.bgImage = Image.createImage("/bg2.png");
			}
			GameState.stageImage = Image.createImage("/r" + (GameState.stageIndex + 1) + ".png");
		} catch (Throwable ex) {
		}
	}

	public static void saveGame() {
		ByteArrayOutputStream saveData = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(saveData);
		try {
			stream.writeInt(Sprite.seed);
			stream.writeLong(System.currentTimeMillis() - GameState.startTime);
			stream.writeLong(System.currentTimeMillis() - GameState.lastPlayTime);
			stream.writeInt(GameState.gold);
			stream.writeInt(GameState.keys);
			stream.writeInt(GameState.ammo);
			stream.writeInt(GameState.shield);
			stream.writeInt(GameState.energy);
			stream.writeInt(GameState.level);
			stream.writeInt(GameState.stageIndex);
			stream.writeShort(GameState.flags);
			stream.writeLong(GameState.bestTime);
			stream.writeShort(SaveRecord.pairCount);
			for (int i = 0; i < SaveRecord.pairCount; i++) {
				stream.writeShort(SaveRecord.pairs[i][0]);
				stream.writeShort(SaveRecord.pairs[i][1]);
			}
			stream.writeInt(GameState.achievements.size());
			// Each record is written as int id, four shorts (kind, posX, posY, speed), boolean
			// done, then int time. loadGame reads them back through the SaveRecord stream
			// constructor, so both must keep the same layout.
			for (int i = 0; i < GameState.achievements.size(); i++) {
				SaveRecord sp = (SaveRecord) GameState.achievements.elementAt(i);
				stream.writeInt(sp.id);
				stream.writeShort(sp.kind);
				stream.writeShort(sp.posX);
				stream.writeShort(sp.posY);
				stream.writeShort(sp.speed);
				stream.writeBoolean(sp.done);
				stream.writeInt(sp.time);
			}
			stream.writeInt(GameState.extras.size());
			for (int i = 0; i < GameState.extras.size(); i++) {
				SaveRecord sp = (SaveRecord) GameState.extras.elementAt(i);
				stream.writeInt(sp.id);
				stream.writeShort(sp.kind);
				stream.writeShort(sp.posX);
				stream.writeShort(sp.posY);
				stream.writeShort(sp.speed);
				stream.writeBoolean(sp.done);
				stream.writeInt(sp.time);
			}
			SaveRecord player = GameState.playerRecord;
			stream.writeInt(player.id);
			stream.writeShort(player.kind);
			stream.writeShort(player.posX);
			stream.writeShort(player.posY);
			stream.writeShort(player.speed);
			stream.writeBoolean(player.done);
			stream.writeInt(player.time);
			SaveRecord boss = GameState.bossRecord;
			stream.writeInt(boss.id);
			stream.writeShort(boss.kind);
			stream.writeShort(boss.posX);
			stream.writeShort(boss.posY);
			stream.writeShort(boss.speed);
			stream.writeBoolean(boss.done);
			stream.writeInt(boss.time);
			stream.writeInt(GameState.unlocked.size());
			for (int i = 0; i < GameState.unlocked.size(); i++) {
				((Achievement) GameState.unlocked.elementAt(i)).write(stream);
			}
			// DataOutputStream writes straight into saveData, so every field is already there
			// before the streams are closed.
			writeRecord(saveData, "qfairy.save");
			stream.close();
			saveData.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The layout is two booleans, a language byte, an int, sixty entries of 8 name bytes and a
	 * long, then fifteen longs: 2 + 1 + 4 + 960 + 120 = 1087 bytes. saveOptions writes the same
	 * order.
	 */
	private static void loadOptions() {
		DataInputStream dis = openRecordInput("qfairy.save.opt");
		try {
			Config.soundOn = dis.readBoolean();
			Config.vibrateOn = dis.readBoolean();
			Utils.language = dis.readByte();
			highestLevel = dis.readInt();
			for (int row = 0; row < 6; row++) {
				for (int col = 0; col < 10; col++) {
					for (int i = 0; i < 8; i++) {
						slots[row][col].name[i] = dis.readByte();
					}
					slots[row][col].score = dis.readLong();
				}
			}
			for (int i = 0; i < 15; i++) {
				scores[i] = dis.readLong();
			}
			dis.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void saveOptions() {
		ByteArrayOutputStream saveData = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(saveData);
		try {
			stream.writeBoolean(Config.soundOn);
			stream.writeBoolean(Config.vibrateOn);
			stream.writeByte(Utils.language);
			stream.writeInt(highestLevel);
			for (int row = 0; row < 6; row++) {
				for (int col = 0; col < 10; col++) {
					for (int i = 0; i < 8; i++) {
						stream.writeByte(slots[row][col].name[i]);
					}
					stream.writeLong(slots[row][col].score);
				}
			}
			for (int i = 0; i < 15; i++) {
				stream.writeLong(scores[i]);
			}
			writeRecord(saveData, "qfairy.save.opt");
			stream.close();
			saveData.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static final DataInputStream openRecordInput(String name) {
		try {
			// Opened without create, so a missing store throws and null is returned. Only record 1
			// is read, and the store is closed even when getRecord fails.
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data;
			try {
				data = store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
			return new DataInputStream(new ByteArrayInputStream(data));
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private static boolean recordStoreExists(String name) {
		try {
			// Opening without create throws for a missing store, which gives false.
			RecordStore.openRecordStore(name, false).closeRecordStore();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public static final void deleteRecordStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception ex) {
		}
	}

	private static boolean writeRecord(ByteArrayOutputStream data, String name) {
		try {
			// setRecord fails on a newly created store that has no record 1. addRecord then stores
			// the data as the store's first record, which RMS numbers 1.
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				store.setRecord(1, data.toByteArray(), 0, data.size());
			} catch (Exception ex) {
				store.addRecord(data.toByteArray(), 0, data.size());
				ex.printStackTrace();
			} finally {
				store.closeRecordStore();
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public static boolean resourceExists(String resName) {
		boolean exists = false;
		try {
			// The stream is opened only to test for the resource and is closed straight away.
			InputStream is = Mid.ins.getClass().getResourceAsStream(resName);
			if (is != null) {
				exists = true;
				is.close();
			}
		} catch (Exception ex) {
			exists = false;
		}
		return exists;
	}

	protected void hideNotify() {
		// Hiding during play pauses the game and shows the main menu when GameState.suspendOnHide
		// is set; music stops in every case.
		if ((GameState.suspendOnHide) && (screenTable[currentScreen][0] == -3)) {
			pauseGame();
			changeScreen(0);
		}
		SoundManager.stop();
	}

	protected void showNotify() {
		// Coming back to a game screen always shows the main menu, where the saved-game list lets
		// play resume.
		if (screenTable[currentScreen][0] == -3) {
			changeScreen(0);
		}
	}

}
