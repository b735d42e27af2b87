/*
 * Runs the whole game on one canvas: a thread started by loadAssets loops in run(), dispatching on
 * gameState (0 intro, 1 menus, 2 high scores, 3 new game, 4 level loading, 5 name entry, 6 and 7
 * text pages, 8 level transition, 13 play). Each state draws into the shared static graphics, and
 * the loop flushes and sleeps so a frame takes at least 50 ms. Menus go through updateMenu using
 * menuScreen, menuIndex and menuItems, which is one of three language sets. Play runs startLevel
 * (layers plus a LayerUpdateTask on a Timer), waits in state 4 for the task, then loadLevel places
 * the actors and updateAndDraw runs each frame for the current gameMode. keyPressed and
 * keyReleased only set flags and name characters that the loop reads, and settings and scores
 * persist in the "JDB" and "JScoresDB" record stores.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas, managing and displaying the game world and the
 * auxiliary menu screens.
 */
final class GameScreen extends GameCanvas implements Runnable {

	/** The actual width of the game world. */
	static int levelWidth = 128;
	/**
	 * Fixed canvas size used for all layout. halfWidth and halfHeight below are computed once at
	 * class load (64 and 80), so they do not follow later changes to these fields.
	 */
	private static int screenWidth = 128;
	static int screenHeight = 160;
	private static int halfWidth = screenWidth >> 1;
	private static int halfHeight = screenHeight >> 1;
	/**
	 * State of the linear congruential generator shared by nextRandom and nextRandomSigned; the
	 * constructor seeds it from the clock.
	 */
	private static int randomSeed;

	// 0: traditional Chinese, 1: simplified Chinese, otherwise English
	private static int language = 2;
	/**
	 * Running score. It is zeroed when the main menu appears and on a new game, restored from
	 * saveData bytes 2..4 on Continue, and stored in three bytes, so only the low 24 bits survive
	 * a save.
	 */
	static int score;
	/**
	 * Level selector. loadLevel and updateAndDraw hold data for modes 1, 3 and 4, and case 3 of
	 * run sets mode 1. It is saved as saveData[1], and a saved value in 1..4 enables Continue.
	 */
	static int gameMode;
	/**
	 * Index for the switch in run(); static, and changed from menu handlers, key callbacks and the
	 * play code.
	 */
	private static int gameState;
	/**
	 * Last state other than the menu, recorded by the main loop and by pauseGame; resumeGame
	 * returns to it. Stays -1 until the loop records one.
	 */
	private int lastGameState = -1;

	/**
	 * One of 0, 33, 66 or 100 as set by the volume menu. It is saved as volume/33 in the low two
	 * bits of saveData[0] and reloaded as bits*33, so 100 comes back as 99.
	 */
	static int volume = 66;
	/**
	 * Saved as bit 0x04 of saveData[0].
	 */
	private boolean vibrationOn = true;
	/**
	 * True while the pause menu sits over a running game. It decides where the sound screens
	 * return to and makes Continue call resumeGame.
	 */
	private boolean paused = false;
	/**
	 * Active menu: 0 main, 1 pause, 2 sound options, 3 volume level, 4 vibration toggle, 5 yes/no
	 * confirmation, 6 continue or new game.
	 */
	private int menuScreen;
	private int menuIndex;
	/**
	 * Array currently shown. updateMenu compares it by reference with the yes/no arrays to choose
	 * their lower layout.
	 */
	private String[] menuItems;

	/**
	 * Label arrays per language. updateMenu switches on item index, so the order must match across
	 * languages. A leading '*' marks a disabled item: it is neither drawn nor selectable, and a
	 * starred first entry in a continue menu means there is no saved progress.
	 */
	private String[] mainMenuTc = { "開始", "選擇", "分數", "幫助", "關於", "退出" };
	private String[] continueMenuTc = { "*繼續", "新遊戲", "回上頁" };
	private String[] soundMenuTc = { "聲音", "振動", "回上頁" };
	private String[] levelMenuTc = { "關", "低", "中", "高", "回上頁" };
	private String[] toggleMenuTc = { "開", "關", "回上頁" };
	private String[] yesNoTc = { "否", "是" };
	private String[] pauseMenuTc = { "重新開始", "聲音", "振動", "主目錄" };
	private String[] mainMenuSc = { "开始", "选择", "分数", "帮助", "关于", "退出" };
	private String[] continueMenuSc = { "*继续", "新游戏", "回" };
	private String[] soundMenuSc = { "声音", "振动", "回" };
	private String[] levelMenuSc = { "关", "低", "中", "高", "回" };
	private String[] toggleMenuSc = { "开", "关", "回" };
	private String[] yesNoSc = { "否", "是" };
	private String[] pauseMenuSc = { "重新开始", "声音", "振动", "主目录" };

	private String[] mainMenuEn = { "START", "OPTIONS", "HIGHSCORES", "HELP", "ABOUT", "EXIT" };

	private String[] continueMenuEn = { "*CONTINUE", "NEW GAME", "BACK" };

	private String[] soundMenuEn = { "SOUNDS", "VIBRATIONS", "BACK" };

	private String[] levelMenuEn = { "OFF", "LOW", "MEDIUM", "HIGH", "BACK" };

	private String[] toggleMenuEn = { "ON", "OFF", "BACK" };

	private String[] yesNoEn = { "NO", "YES" };
	private String[] pauseMenuEn = { "RESUME", "SOUNDS", "VIBRATIONS",
			"MAIN MENU" };

	/**
	 * Owner used for vibration and for destroying the application on a confirmed exit.
	 */
	private RajuFightClub midlet;
	/**
	 * Single off-screen Graphics from getGraphics(). It is static so the static drawButtons can
	 * use it. Its translation serves as the camera during play, and every screen outside play
	 * first resets it to 0,0.
	 */
	static Graphics graphics;
	private Thread gameThread;
	/**
	 * Loop flag for run(); cleared by a confirmed exit or an interrupted sleep.
	 */
	private boolean running;

	/** Small plain and bold fonts used for drawing menus and texts. */
	private Font smallFont, boldFont;

	/**
	 * '~' forces a line break when wrapText splits this text.
	 */
	private String controlsText = "CONTROLS:~ ~JUMP = 2/UP key.~~LEFT = 4/LEFT key~~RIGHT = 6/RIGHT key~~DUCK/DOWN = 8/DOWN key~~HIGH KICK = 2 AND FIRE key~~LOW KICK = 8 AND FIRE key~~BACK KICK = LEFT/RIGHT AND FIRE key~LOW KICK = LEFT/RIGHT AND FIRE key~~KICK = 5/FIRE key~~PAUSE = RIGHT SOFT key.~";

	/**
	 * Each "~ ~" gives wrapText a line holding a single space, which shows as a blank line between
	 * sections.
	 */
	private String aboutText = " [ABOUT]~  ~RajuFightClub 1.0© 2010. " + "~ ~ALL RIGHTS RESERVED."
			+ "~ ~GAME DEVELOPED & PUBLISHED BY NORTHWIND STUDIOS." + "~ ~[CREDITS]" + "~ ~GAME DESIGN : ~Alex Morgan"
			+ "~ ~PROGRAMMERS : ~Alex Morgan" + "~Robin Lee" + "~ ~ARTISTS : ~Casey Ford"
			+ "~ ~PRODUCER : ~Jordan Blake";

	/**
	 * Shown by showCongrats before name entry.
	 */
	private String congratsText = "CONGRATULATIONS!!!" + "~You had finished playing RajuFightClub.";

	/** Layers making up the level map. */
	private TileMap[] layers;

	/**
	 * The player's fighter. It is built from the same class as the enemies, with type 0 and 49x49
	 * frames.
	 */
	private Enemy player;
	/**
	 * Three enemies in modes 1 and 3. loadLevel replaces the array with a single opponent for mode
	 * 4, and resetEnemies rebuilds the three.
	 */
	private Enemy[] enemies;

	/** Background image and stripe image used by the intro. */
	private Image background = null, stripeImage = null;
	/**
	 * Names cached for the high score screen. Null makes state 2 reload them from the record store
	 * on its next frame.
	 */
	private String[] scoreNames = null;
	/**
	 * Score values filled by loadScores, in the same order as scoreNames.
	 */
	private int[] scores = new int[5];
	/**
	 * Only slots 0 (the player portrait) and 1 (the mode 4 opponent portrait) are loaded and used
	 * by drawHud.
	 */
	private Image[] hudImages;
	private Image pickupImage;
	static Sprite hitSprite;

	/**
	 * Set in mode 4 once the opponent is dead and the player reaches the right end. Play then
	 * shows the congratulations instead of updating.
	 */
	private boolean levelWon = false;

	/** Timer value for scene transitions etc. */
	private int transitionTimer = -69;
	/** Size of the area revealed so far during a transition. */
	private int transitionOffset = 20;

	/** Kind of transition effect used. */
	private int transitionType;

	/** Areas (x1, y1, x2, y2) that lead the player to the next level. */
	private int[][] hitBoxes;
	/**
	 * One flag per hitBoxes entry, cleared once that exit fires so it cannot trigger twice.
	 */
	private boolean[] hitActive;
	/**
	 * Top-left {x, y} of each health pickup in level coordinates.
	 */
	private int[][] pickupPositions;
	/** Array indicating which pickup items are currently available. */
	private boolean[] pickupActive;
	/**
	 * Milliseconds before a taken mode 4 pickup returns. Each respawn adds 1000, capped at 20000
	 * (5000, 6000, ... 20000).
	 */
	private int respawnDelay = 5000;
	private long[] respawnTimes;// times at which taken pickups become available again
	/**
	 * Index of the available pickup the last mode 4 scan stopped on, or -1. It is handed to the
	 * opponent's think as its target.
	 */
	private int activePickup;
	/**
	 * Polling interval differs by screen: 50 ms on text pages, 500 ms in menus.
	 */
	private long nextKeyTime = -1L;// earliest time of the next key poll
	/**
	 * Horizontal centre (64) for menu labels.
	 */
	private static int menuTextX = screenWidth / 2;// a common X for drawing all the menu texts
	/**
	 * Set when New Game is chosen while progress exists. Confirmation screen 5 then shows the loss
	 * warning, and "yes" starts a new game.
	 */
	private boolean newGameRequested;
	/**
	 * Set by the main menu's exit item so that "yes" on the confirmation screen closes the
	 * application.
	 */
	private boolean exitRequested;

	// text string to store player's name
	private static int nameMaxLength = 6;
	/**
	 * True while keyReleased edits the name. Confirming clears it, and state 5 then saves the
	 * score and moves to the high score screen.
	 */
	private boolean nameEntryActive;
	/**
	 * Always six characters, padded with spaces. The bytes are written as-is into the first six
	 * bytes of a score record.
	 */
	private char playerName[] = { ' ', ' ', ' ', ' ', ' ', ' ' };
	/**
	 * Number of characters entered; also the slot a new letter is written to.
	 */
	private int nameLength;

	/**
	 * Extra presses of the same key inside the timeout window; this count picks the letter from
	 * that key's group.
	 */
	private int sameKeyCount;
	private int lastNameKey = -1;
	/**
	 * Deadline shared by two uses: the multi-tap window during name entry, and a short span after
	 * a screen change during which updateMenu discards key input.
	 */
	private long keyTimeout;
	/**
	 * A second press of the same key within 2 s cycles the last letter instead of adding one.
	 */
	private static long keyTimeoutMs = 2000;
	private boolean fireHeld;// set when the left soft key was pressed

	/**
	 * Created once by initSounds. Slot 0 holds the looping background music that the menus start
	 * and stop.
	 */
	static Player music[];
	private RecordStore recordStore;// storing settings, progress and high scores
	/**
	 * Layout: [0] volume level in bits 0-1 and vibration in bit 2, [1] gameMode, [2..4] score as
	 * low, middle and high byte.
	 */
	private byte[] saveData = new byte[5];
	private int textCharWidth;
	private int textLineHeight;
	private int textPadding;
	/**
	 * Four 8x8 frames (0 to 3), which playIntro draws at the four corners of its box.
	 */
	private Sprite cornerSprite;

	/**
	 * Side length of playIntro's growing box. Set to 0 before each text screen so the box
	 * animation plays again.
	 */
	private int introCounter;
	/**
	 * Output of wrapText, with room for 150 lines; drawTextPage reads it.
	 */
	private String[] wrappedLines;
	/**
	 * Index of the first wrapped line shown; the arrow keys change it on text pages.
	 */
	private int textScroll;
	/**
	 * Computed by drawTextPage from the page height. The help and about pages compare textScroll +
	 * linesPerPage with textLineCount to decide whether the down arrow is shown.
	 */
	private int linesPerPage;

	/** Textlines count */
	private int textLineCount;

	/** Button icons. */
	private Image[] buttonImages;

	/** Timer running the layer task. */
	private Timer gameTimer;
	/** Task working on the level layers. */
	private LayerUpdateTask gameTask;

	/** Constructor. */
	GameScreen(RajuFightClub midlet) {
		// Passing false keeps ordinary key events on, so keyPressed and keyReleased still receive
		// codes alongside getKeyStates.
		super(false);
		setFullScreenMode(true);

		// The clock in milliseconds, cut to an int, seeds the generator.
		randomSeed = (int) System.currentTimeMillis();
		this.midlet = midlet;

		// Set up Graphics object for drawing on screen.
		graphics = getGraphics();

		// Clears the screen to black so the intro reveal starts from a blank background.
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		// Picks one of five reveal styles (0 to 4) for the intro.
		transitionType = nextRandom(5);
	}

	/**
	 * Must be called once after construction. It reads settings, makes sure the score store
	 * exists, creates the sound players, loads images and finally starts the game thread. The
	 * thread starts last because run() uses music[0], the fonts and the images from its first
	 * frames.
	 */
	final void loadAssets() {
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// Stays true only if record 1 of "JDB" could be read. On a first launch the read fails and
		// the field defaults stay in place.
		boolean settingsRead = true;
		try {
			recordStore = RecordStore.openRecordStore("JDB", true);
			saveData = recordStore.getRecord(1);
			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("cant open settings recordStore for reading" + e);
			settingsRead = false;
		}
		if (settingsRead) {
			// Example: a stored 0x06 gives volume (6&3)*33 = 66, and bit 0x04 turns vibration on.
			volume = (saveData[0] & 3) * 33;
			if ((saveData[0] & 4) == 0)
				vibrationOn = false;
			else
				vibrationOn = true;
			// The assignment also sets gameMode. A saved mode of 1..4 removes the '*' from
			// Continue so it becomes selectable, and any other value keeps it starred and skipped.
			if ((gameMode = saveData[1]) > 0 && gameMode <= 4) {
				if (language == 0)
					continueMenuTc[0] = "繼續";
				else if (language == 1)
					continueMenuSc[0] = "继续";
				else
					continueMenuEn[0] = "CONTINUE";
			} else {
				if (language == 0)
					continueMenuTc[0] = "*繼續";
				else if (language == 1)
					continueMenuSc[0] = "*继续";
				else
					continueMenuEn[0] = "*CONTINUE";
			}
		}
		// Seeds "JScoresDB" with five zero-filled 14-byte records on first use, so loadScores and
		// saveScore can always address record ids 1..5.
		try {
			recordStore = RecordStore.openRecordStore("JScoresDB", true);
			if (recordStore.getNumRecords() > 0)
				recordStore.closeRecordStore();
			else {
				// player name (6 bytes) and score (3 bytes), padded to 14 bytes
				byte[] scoreImg = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
				recordStore.addRecord(scoreImg, 0, scoreImg.length);
				recordStore.addRecord(scoreImg, 0, scoreImg.length);
				recordStore.addRecord(scoreImg, 0, scoreImg.length);
				recordStore.addRecord(scoreImg, 0, scoreImg.length);
				recordStore.addRecord(scoreImg, 0, scoreImg.length);
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
			System.out.println("cant write into rs : " + e);
		}

		// Creates the players before the thread starts, since intro state 0 calls
		// music[0].getState().
		initSounds();

		// Initialise game state.
		running = true;
		gameState = 0;

		// Read top scores from RMS.
		loadScores(scores);

		// Create game assets.
		Image playerImage = null;
		try {
			playerImage = Image.createImage("/player.png");
			// Player sprite frames are 49x49, created with type 0.
			player = new Enemy(playerImage, 49, 49, 0);

			pickupImage = Image.createImage("/h.png");

			// Sized for three images, though only two are loaded.
			hudImages = new Image[3];
			hudImages[0] = Image.createImage("/ph.png");
			hudImages[1] = Image.createImage("/mh.png");

			// button icons
			buttonImages = new Image[] 
			                          {
					Image.createImage("/use.png"), 
					Image.createImage("/ok.png"), 
					Image.createImage("/cancel.png"),
					Image.createImage("/pause.png"), 
					Image.createImage("/up.png"), 
					Image.createImage("/down.png") 
					};
			// Slots used elsewhere: [1] left soft key icon on menus and text pages, [2] right soft
			// key during name entry, [3] pause icon during play, [4] up arrow, [5] down arrow.
			cornerSprite = new Sprite(Image.createImage("/box.png"), 8, 8);

			// Enemy images
			Image[] enemyImages = new Image[3];
			// Each enemy gets its own frame size and a type number (2, 1, 3) passed to its
			// constructor.
			enemies = new Enemy[3];

			enemyImages[0] = Image.createImage("/e1.png");
			enemies[0] = new Enemy(enemyImages[0], 40, 56, 2);

			enemyImages[1] = Image.createImage("/e2.png");
			enemies[1] = new Enemy(enemyImages[1], 27, 41, 1);

			enemyImages[2] = Image.createImage("/e3.png");
			enemies[2] = new Enemy(enemyImages[2], 40, 55, 3);

			hitSprite = new Sprite(Image.createImage("/bld.png"), 15, 16);

		} catch (IOException e) {
			System.out.println("error while creating gameAssets");
			e.printStackTrace();
		}

		try {
			// Logo shown during the intro reveal. It is replaced by the menu background when
			// transitionTimer reaches 0.
			background = Image.createImage("/lg.png");
			stripeImage = Image.createImage("/b.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Start game thread.
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}// end of loadAssets

	/**
	 * Rebuilds the three level enemies, because mode 4 replaces the array with one opponent, and
	 * restores the player to full health (50).
	 */
	private void resetEnemies() {
		player.health = 50;
		enemies = new Enemy[3];

		try {
			enemies[0] = new Enemy(Image.createImage("/e1.png"), 40, 56, 2);

			enemies[1] = new Enemy(Image.createImage("/e2.png"), 27, 41, 1);

			enemies[2] = new Enemy(Image.createImage("/e3.png"), 40, 55, 3);

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * This is the main control method looping continuously during the game and
	 * regulating the overall flow of the game.
	 */
	public final void run() {

		int key, overshoot, cameraX, cameraY;
		while (running) {
			// Frame start time, used at the end of the loop to pace frames to at least 50 ms.
			long time = System.currentTimeMillis();

			try {

				switch (gameState) {

				// transitionTimer starts at -69. From -68 to -41 the logo is revealed, from -40 to
				// -1 stripes are drawn, at 0 the menu background loads, and on the next frame the
				// final branch opens the main menu.
				case 0:
					// Intro sequence with transition effects.
					transitionTimer++;
					if (transitionTimer < -40) {
						switch (transitionType) {
						// Two edge strips: the left one is drawn here, and the right one gets its
						// clip set for the shared drawImage after the switch. Each grows by 128/30
						// = 4 pixels per frame.
						case 0:
							graphics.setClip(0, 0, transitionOffset, screenHeight);
							graphics.drawImage(background, halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
							graphics.setClip(screenWidth - transitionOffset, 0, transitionOffset, screenHeight);
							transitionOffset += screenWidth / 30;
							break;
						// A horizontal band centred vertically, growing by 160/30 = 5 pixels each
						// way per frame.
						case 2:
							graphics.setClip(0, halfHeight - transitionOffset, screenWidth, transitionOffset << 1);
							transitionOffset += screenHeight / 30;
							break;
						// The clip set here is replaced by the default branch's square, so only
						// transitionOffset keeps the effect: it grows by 4 + 5 = 9 per frame.
						case 3:
							graphics.setClip(halfWidth - transitionOffset, 0, transitionOffset << 1, screenHeight);
							transitionOffset += screenWidth / 30;
							// falls through: the middle square gets wider as well
						default:
							graphics.setClip(halfWidth - transitionOffset, halfHeight - transitionOffset,
									transitionOffset << 1, transitionOffset << 1);
							transitionOffset += screenHeight / 30;
							break;
						}
						// Draw background.
						graphics.drawImage(background, halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
					} else if (transitionTimer >= -40 && transitionTimer < 0) {
						// Draw stripes for a smooth transition.
						for (int scanLine = 0; scanLine < 16; scanLine++) {
							// Sixteen copies centred horizontally at y = 0, 20, ..., 300.
							graphics.drawImage(stripeImage, screenWidth / 2, scanLine * 20,
									Graphics.HCENTER | Graphics.TOP);
						}
					} else if (transitionTimer == 0) {
						try {
							// Load menu background.
							background = Image.createImage("/ms.png");
						} catch (Exception e) {
							System.out.println("cant find menuscreen");
							e.printStackTrace();
						}
					} else if (transitionTimer > 30 && transitionTimer < 83) {
						// Shows only the menu background.
						graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
					} else {
						// Draw basic menu screen.
						graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
						// reset score when mainMenu screen appears
						score = 0;
						// Resets both values so later transitions start from zero.
						transitionTimer = 0;
						transitionOffset = 0;
						if (language == 0)
							menuItems = mainMenuTc;
						else if (language == 1)
							menuItems = mainMenuSc;
						else
							menuItems = mainMenuEn;
						menuScreen = 0;
						// Ignores menu input for 200 ms, so the key that ended the intro is not
						// taken as a selection.
						keyTimeout = System.currentTimeMillis() + 200;
						// Show menu screen.
						gameState = 1;
						// Music starts only when volume is above 0 and the player is not already
						// running.
						if (volume > 0 && music[0].getState() != Player.STARTED) {
							try {
								music[0].start();
							} catch (MediaException e) {
								e.printStackTrace();
							}
						}
					}
					break;

				case 1:
					// Update and draw menu screen.
					graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
					graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);

					// The confirmation screen shows a warning header: a progress-loss warning when
					// New Game was requested, otherwise a plain question.
					if (menuScreen == 5) {
						if (newGameRequested) {
							graphics.drawString("YOU WILL LOSE YOUR", halfWidth, 12, Graphics.TOP | Graphics.HCENTER);
							graphics.drawString("CURRENT PROGRESS!", halfWidth, 12 * 2,
									Graphics.TOP | Graphics.HCENTER);
						} else
							graphics.drawString("ARE U SURE?", halfWidth, 12 * 2, Graphics.TOP | Graphics.HCENTER);

					} else if (paused)
						graphics.drawString("GAME PAUSED", halfWidth, 12, Graphics.TOP | Graphics.HCENTER);
					// Handles input and draws the items on top of the background and header drawn
					// above.
					updateMenu();

					drawButtons(buttonImages[1], null);
					break;

				// High score screen: the framed box animates open first, then the names, scores
				// and title are drawn inside it.
				case 2:
					// Draw high scores.
					graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
					// Loads the names lazily, once per visit; leaving sets scoreNames back to
					// null.
					if (scoreNames == null) {
						scoreNames = loadScores(scores);
					}
					if (playIntro()) {
						// Only entries with a positive score are listed, in rows 12 px apart
						// starting at y = 56.
						for (int i = 0; i < 5; i++) {
							if (scores[i] > 0) {
								graphics.setFont(smallFont);
								graphics.drawString(scoreNames[i], 15, 50 + i * 12 + 6, Graphics.TOP | Graphics.LEFT);
								graphics.drawString("" + scores[i], 110, 50 + i * 12 + 6,
										Graphics.TOP | Graphics.RIGHT);
							}
						}
						drawTextPage(screenWidth / 2, 25, Graphics.TOP | Graphics.HCENTER, 2, 0xffffff,
								screenHeight - 85);
						drawButtons(buttonImages[1], null);
						// key first holds the raw bitmask. Every 50 ms it is read again and mapped
						// to -1 (up), 1 (down) or -5 (fire). A bitmask is never negative, so
						// between polls key cannot equal -5 and only fire at poll time or fireHeld
						// leaves this screen.
						key = getKeyStates();
						if (nextKeyTime < System.currentTimeMillis()) {
							nextKeyTime = System.currentTimeMillis() + 50;
							key = getKeyStates();
							if ((key & UP_PRESSED) != 0)
								key = -1;
							else if ((key & DOWN_PRESSED) != 0)
								key = 1;
							else if ((key & FIRE_PRESSED) != 0)
								key = -5;
						}
						if (key != -5 && !fireHeld)
							break;

						// Back to the main menu. scoreNames is cleared so the next visit rereads
						// the store.
						menuIndex = 0;
						paused = false;
						if (language == 0)
							menuItems = mainMenuTc;
						else if (language == 1)
							menuItems = mainMenuSc;
						else
							menuItems = mainMenuEn;
						menuScreen = 0;
						keyTimeout = System.currentTimeMillis() + 200;
						gameState = 1;
						scoreNames = null;
						fireHeld = false;
						// getKeyStates also clears latched key states, so the fire press is not
						// reused by the menu.
						getKeyStates();
					}
					break;

				// New game: always starts at mode 1 with score 0 and fresh enemies, then falls
				// into loading state 4.
				case 3:
					// Start entire game.
					gameMode = 1;
					score = 0;
					textScroll = 0;
					introCounter = 0;
					resetEnemies();
					graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
					// Creates the layers and starts the timer task that state 4 waits for.
					startLevel();
					gameState = 4;
					// falls through

				case 4:
					// Level loading.
					levelWon = false;

					try {
						// The menu music stops while loading and playing.
						music[0].stop();
					} catch (MediaException e) {
						e.printStackTrace();
					}

					// A positive loadProgress from the layer task ends loading. loadLevel then
					// places the actors, and state 8 plays a randomly chosen reveal from offset
					// and timer 0.
					if (gameTask.loadProgress > 0) {// indicates loading is over
						loadLevel();
						gameState = 8;
						transitionType = nextRandom(5);
						transitionOffset = 0;
						transitionTimer = 0;
						// Drops keys pressed while loading.
						getKeyStates();
					}

					// Otherwise, draw text until loading is complete.
					else {
						if (language == 0)
							graphics.drawString("載入中...", halfWidth, screenHeight - 10,
									Graphics.BOTTOM | Graphics.HCENTER);
						else if (language == 1)
							graphics.drawString("體入中...", halfWidth, screenHeight - 10,
									Graphics.BOTTOM | Graphics.HCENTER);
						else
							graphics.drawString("Loading...", halfWidth, screenHeight - 10,
									Graphics.BOTTOM | Graphics.HCENTER);
					}
					break;

				case 5:
					// Name entry after the game is over.
					graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
					// Name entry stays hidden until the box animation finishes.
					if (playIntro()) {
						graphics.setColor(0xd0fcfa);
						graphics.setFont(smallFont);
						drawTextPage(screenWidth / 2, 20, Graphics.HCENTER | Graphics.TOP, 2, 0xffffff,
								screenHeight - 35);
						// Move on to the next character once the multi-tap timeout passed.
						if (nameLength < nameMaxLength - 1
								&& playerName[nameLength] != ' '
								&& keyTimeout < System.currentTimeMillis()) {
							nameLength++;
							sameKeyCount = 0;
						}

						// Draw entry frame and letters entered so far.
						graphics.drawRect(halfWidth - 40, halfHeight + 30, 70, 15);
						graphics.setFont(boldFont);

						String name = new String(playerName);
						graphics.drawString(name, halfWidth - 35, halfHeight + 30 + 3, 0);

						// The underscore cursor sits after the entered characters, measured with
						// boldFont. Once a character exists, the right soft key cancel icon also
						// appears.
						if (nameLength > 0) {
							drawButtons(buttonImages[1], buttonImages[2]);
							graphics.drawString("_", halfWidth - 35
									+ boldFont.charsWidth(playerName, 0, nameLength), halfHeight + 30, 0);
						} else {
							graphics.drawString("_", halfWidth - 35, halfHeight + 30, 0);
						}
						// keyReleased clears nameEntryActive on confirmation. The score is then
						// saved, the high score title is wrapped, and the screen switches to state
						// 2.
						if (!nameEntryActive) {
							saveScore();
							nameEntryActive = false;
							scoreNames = null;
							if (language == 0)
								textLineCount = wrapText("分數", screenWidth - 20, 0);
							else if (language == 1)
								textLineCount = wrapText("分数", screenWidth - 20, 0);
							else
								textLineCount = wrapText("HIGHSCORES", screenWidth - 10, 0);
							textScroll = 0;
							introCounter = 0;
							fireHeld = false;
							gameState = 2;
							// After a finished game Continue becomes selectable by losing its '*'.
							if (language == 0)
								continueMenuTc[0] = "繼續";
							else if (language == 1)
								continueMenuSc[0] = "继续";
							else
								continueMenuEn[0] = "CONTINUE";
						}
					}
					break;

				// Help (7) and about (6) share one scrolling text page. It stays until fire or the
				// soft key sets backToMenu.
				case 6:
				case 7: {
					// About and help texts.
					graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);

					graphics.setFont(smallFont);

					boolean backToMenu;
					if (playIntro()) {
						drawTextPage(screenWidth / 2, 15, Graphics.TOP | Graphics.HCENTER, 2, 0xffffff,
								screenHeight - 30);
						drawButtons(buttonImages[1], null);

						key = getKeyStates();
						if (nextKeyTime < System.currentTimeMillis()) {
							nextKeyTime = System.currentTimeMillis() + 50;
							key = getKeyStates();
							if ((key & UP_PRESSED) != 0)
								key = -1;
							else if ((key & DOWN_PRESSED) != 0)
								key = 1;
							else if ((key & FIRE_PRESSED) != 0)
								key = -5;
						}
						// The down arrow shows while more lines remain below the page, and one
						// line is scrolled per 50 ms poll. The up arrow works the same way while
						// textScroll is above 0.
						if (textScroll + linesPerPage < textLineCount) {
							graphics.drawImage(buttonImages[5], halfWidth, halfHeight + 65,
									Graphics.HCENTER | Graphics.VCENTER);
							if (key == 1)
								textScroll++;
						}
						if (textScroll > 0) {
							graphics.drawImage(buttonImages[4], halfWidth, halfHeight - 65,
									Graphics.HCENTER | Graphics.VCENTER);
							if (key == -1)
								textScroll--;
						}

						if (key == -5 || fireHeld)
							backToMenu = true;
						else
							backToMenu = false;
					} else {
						backToMenu = false;
					}

					// Pressing fire returns to main menu.
					if (backToMenu) {
						// The 200 ms key pause stops the same fire press from selecting a menu
						// item.
						keyTimeout = System.currentTimeMillis() + 200;
						gameState = 1;
						fireHeld = false;
					}
					break;
				}

				// Level reveal: for transitionTimer 1..29 the level is drawn through a growing
				// clip that depends on transitionType. Play (state 13) starts once the timer
				// reaches 30.
				case 8: {
					// Transition into the level.
					transitionTimer++;
					if (transitionTimer < 30) {
						switch (transitionType) {
						// Cases 0 and 1 draw the scene twice: once through the first strip here,
						// and again after setting the clip for the opposite strip.
						case 0:
							graphics.setClip(0, 0, transitionOffset, screenHeight);
							drawLayers();
							player.paint(graphics);
							graphics.setClip(screenWidth - transitionOffset, 0, transitionOffset, screenHeight);
							transitionOffset += screenWidth / 30;
							break;
						case 1:
							graphics.setClip(0, 0, screenWidth, transitionOffset);
							drawLayers();
							player.paint(graphics);
							graphics.setClip(0, screenHeight - transitionOffset, screenWidth, transitionOffset);
							transitionOffset += screenWidth / 30;
							break;
						case 2:
							graphics.setClip(0, halfHeight - transitionOffset, screenWidth, transitionOffset << 1);
							transitionOffset += screenHeight / 30;
							break;
						case 3:
							graphics.setClip(halfWidth - transitionOffset, 0, transitionOffset << 1, screenHeight);
							transitionOffset += screenWidth / 30;
							// falls through
						default:
							graphics.setClip(halfWidth - transitionOffset, halfHeight - transitionOffset,
									transitionOffset << 1, transitionOffset << 1);
							transitionOffset += screenHeight / 30;
							break;
						}
						drawLayers();
						player.paint(graphics);
						// Keeps the state at 8 until the timer reaches 30.
						break;
					}
					getKeyStates();
					// In mode 4 one update frame with no keys runs before play starts, after the
					// clip is widened back to the full screen. The translation is then reset and
					// the layers and player are painted again.
					if (gameMode == 4) {
						graphics.setClip(0, 0, screenWidth, screenHeight);
						updateAndDraw(0);
						int resetX = -graphics.getTranslateX();
						int resetY = -graphics.getTranslateY();
						graphics.translate(resetX, resetY);
						drawLayers();
						player.paint(graphics);
						gameState = 13;
						break;
					}
					gameState = 13;
					break;
				}

				// Play: reads keys, checks for game over, moves the camera, then draws layers and
				// updates actors. Exceptions are printed, and the frame still ends normally.
				case 13:
					// Game being played.
					try {
						// Any held key cancels a pending soft key press in fireHeld.
						if ((key = getKeyStates()) != 0) {
							fireHeld = false;
						}
						// A true result ends the game. nextRandom(20) picks a tip: 1-3, 4-6 and
						// 7-9 select specific tips and all other values the default. Mode 4 has
						// its own set. Every tip ends with the name prompt and is wrapped slightly
						// wider than the screen.
						if (player.update(key)) { // Game is over.
							switch (nextRandom(20)) {
							case 1:
							case 2:
							case 3:
								if (gameMode == 4) {
									if (language == 0) {
										textLineCount = wrapText("盡可能地對抗和殺死所有的敵人.千萬不要讓他選擇生命值.~ ~輸入你的名字:",
												screenWidth + 30, 0);
										break;
									}
									if (language == 1) {
										textLineCount = wrapText("尽可能地对抗和杀死所有的敌人.千万不要让他选择生命值.~ ~输入你的名字:",
												screenWidth + 30, 0);
										break;
									}
									textLineCount = wrapText(
											"Try again and kill the villain. And dont let him pick the health.~Enter Your name:",
											screenWidth + 30, 0);
									break;
								}
								if (language == 0) {
									textLineCount = wrapText("不要輕易死掉!~使用踢的動作可得到更多的殺傷力及分數.~ ~輸入你的名字:",
											screenWidth + 30, 0);
									break;
								}
								if (language == 1) {
									textLineCount = wrapText("不要轻易死掉!~使用踢的动作可得到更多的杀伤力及分数.~ ~输入你的名字:",
											screenWidth + 30, 0);
									break;
								}
								textLineCount = wrapText("Use action kicks for more damage and score.~Enter Your name:",
										screenWidth + 30, 0);
								break;
							case 4:
							case 5:
							case 6:
								if (gameMode == 4) {
									if (language == 0) {
										textLineCount = wrapText("盡可能地移動.千萬不要讓他選擇生命值.~ ~輸入你的名字:",
												screenWidth + 30, 0);
										break;
									}
									if (language == 1) {
										textLineCount = wrapText("尽可能地移动.千万不要让他选择生命值.~ ~输入你的名字:",
												screenWidth + 30, 0);
										break;
									}
									textLineCount = wrapText(
											"Try your best moves. And dont let him pick the health.~Enter Your name:",
											screenWidth + 25, 0);
									break;
								}
								if (language == 0) {
									textLineCount = wrapText("小心!~在攻擊之間你可以借著按相反~的方向就可使用自動的迴踢.~ ~輸入你的名字:",
											screenWidth + 30, 0);
									break;
								}
								if (language == 1) {
									textLineCount = wrapText("小心 !~在攻击之间你可以借着按相反的方向就可使用自动的回踢.~ ~输入你的名字:",
											screenWidth + 30, 0);
									break;
								}
								textLineCount = wrapText(
										"You can use autoBackKick by pressing opposite direction.~Enter Your name:",
										screenWidth + 25, 0);
								break;
							case 7:
							case 8:
							case 9:
								if (gameMode == 4) {
									if (language == 0) {
										textLineCount = wrapText("現在誰將來拯救你的王國~ ~輸入你的名字:",
												screenWidth + 20, 0);
										break;
									}
									if (language == 1) {
										textLineCount = wrapText("现在谁将来拯救你的王国?~ ~输入你的名字:",
												screenWidth + 20, 0);
										break;
									}
									textLineCount = wrapText("Now, who will save your kingdom?~ ~Enter Your name:",
											screenWidth + 25, 0);
									break;
								}
								if (language == 0) {
									textLineCount = wrapText("小心你敵人的動作 ~使用下踢去傷害或閃避敵人.~ ~輸入你的名字:",
											screenWidth + 20, 0);
									break;
								}
								if (language == 1) {
									textLineCount = wrapText("小心你敌人的动作!~使用下踢去伤害或闪避敌人.~ ~输入你的名字:",
											screenWidth + 20, 0);
									break;
								}
								textLineCount = wrapText("Use low kick to hurt ducking enemy.~Enter Your name:",
										screenWidth + 25, 0);
								break;

							default:
								if (gameMode == 4) {
									if (language == 0) {
										textLineCount = wrapText("盡可能地對抗和殺死所有的敵人.千萬不要讓他選擇生命值.~ ~輸入你的名字:",
												screenWidth + 30, 0);
										break;
									}
									if (language == 1) {
										textLineCount = wrapText("尽可能地对抗和杀死所有的敌人.千万不要让他选择生命值.~ ~输入你的名字:",
												screenWidth + 30, 0);
										break;
									}
									textLineCount = wrapText(
											"Try again and kill the villain. And dont let him pick the health.~Enter Your name:",
											screenWidth + 30, 0);
									break;
								}
								if (language == 0) {
									textLineCount = wrapText("別讓你自己被殺到!~要對抗弓箭手迴踢是很有效的.~ ~輸入你的名字:",
											screenWidth + 20, 0);
									break;
								}
								if (language == 1) {
									textLineCount = wrapText("别让你自己被杀到! ~要对抗弓箭手回踢是很有效的.~ ~输入你的名字:",
											screenWidth + 20, 0);
									break;
								}
								textLineCount = wrapText(
										"Back Kick is very effective against the Enemy.~Enter Your name:",
										screenWidth + 25, 0);
								break;
							}

							// Switches to name entry with the box animation restarting and the
							// camera reset.
							textScroll = 0;
							introCounter = 0;
							graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

							gameState = 5;
							getKeyStates();
							fireHeld = false;
							nameEntryActive = true;
							break;
						}

						if (!levelWon) {
							// Adjust translation to follow the player.
							cameraX = 0;
							cameraY = 0;
							boolean fellInPit = false;
							// Horizontal follow keeps the player's centre at x = 64 once it passes
							// that point. Example: x = 200 and width 49 give centre 224, so
							// cameraX = 64 - 224 = -160.
							if (player.getX() + (player.width >> 1) >= halfWidth)
								cameraX = halfWidth - (player.getX() + (player.width >> 1));
							// Vertical follow applies only below mode 2. Otherwise a player whose
							// y has passed the bottom edge (160) has fallen into a pit, and the
							// game ends with the pit tip.
							if (gameMode < 2 && player.getY() - 20 > halfHeight)
								cameraY = halfHeight - (player.getY() - 20);
							else if (player.getY() > screenHeight) {
								if (language == 0)
									textLineCount = wrapText("別掉入窪坑裡!~做一跑跳動作.~ ~ ~輸入你的名字:",
											screenWidth + 20, 0);
								else if (language == 1)
									textLineCount = wrapText("别掉入洼坑里! ~做一跑跳动作.~ ~ ~输入你的名字:",
											screenWidth + 20, 0);
								else
									textLineCount = wrapText(
											"Dont fall in the pit!~Take a running jump.~Enter your name:",
											screenWidth + 20, 0);
								textScroll = 0;
								introCounter = 0;
								graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
								gameState = 5;
								getKeyStates();
								fireHeld = false;
								nameEntryActive = true;
								fellInPit = true;
							}
							// Skipped after a fall, because the translation was already reset for
							// name entry.
							if (!fellInPit) {
								// Limit overall map display to edge of level.
								graphics.translate(cameraX - graphics.getTranslateX(),
										cameraY - graphics.getTranslateY());
								// Keeps the view inside the level. Example: levelWidth 2880 and a
								// translation of -2800 give 2800 + 128 - 2880 = 48 overshoot, so
								// the view shifts back to end exactly at 2880.
								if (-graphics.getTranslateX() + screenWidth > levelWidth) {
									overshoot = -graphics.getTranslateX() + screenWidth - levelWidth;
									graphics.translate(overshoot, 0);
								}
							}

							// Layers go first so actors and the HUD are painted over them.
							drawLayers();
							updateAndDraw(key);
							break;
						}
						// Reached only when levelWon is set: shows the closing text and moves to
						// name entry.
						showCongrats();
					} catch (Exception e) {
						System.out.println("problem");
						e.printStackTrace();
					}
					break;

				default:
					break;
				}

				// Remember game state for resuming after a pause.
				if (gameState != 1)
					lastGameState = gameState;
			}// end of try
			catch (Exception e) {
				// Show error message on-screen for debugging.
				graphics.setColor(0);
				// Any exception in a state is shown on screen instead of ending the thread, and
				// the loop keeps running.
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.setColor(0xffffff);
				graphics.drawString("Err: " + e.getMessage(), 0, 5, 0);
				graphics.drawString("Ex: " + e, 0, 20, 0);
				e.printStackTrace();
			}
			// Copies the off-screen buffer to the display once per loop pass.
			flushGraphics();

			int drawTime = (int) (System.currentTimeMillis() - time);
			// Example: a 20 ms frame sleeps 30 ms, while a frame of 50 ms or more only yields.
			if (drawTime < 50) {
				// Cap framerate at 20 frames per second.
				try {
					Thread.sleep(50 - drawTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
					running = false;
				}
			} else {
				Thread.yield();
			}
		}
	}

	/**
	 * Main run-time loop for actual play. Handles enemies as well as collision
	 * with level items.
	 */
	private void updateAndDraw(int key) {

		int i;

		// Per-mode play logic. Mode 1 and 3 levels end at a hit box that starts the next mode.
		// Mode 4 is a single opponent with respawning pickups and a win area at the right end.
		switch (gameMode) {

		case 1:
			// Check if player reached the end of the level.
			for (i = hitBoxes.length - 1; i >= 0; i--) {
				// Reaching an exit box switches to mode 3, saves progress (mode and score), starts
				// the next level's layers and returns to loading state 4.
				if (hitActive[i]
						&& player.intersects(hitBoxes[i][0], hitBoxes[i][1],
								hitBoxes[i][2], hitBoxes[i][3])) {
					gameMode = 3;

					saveSettings();
					textScroll = 0;
					introCounter = 0;

					graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

					getKeyStates();
					startLevel();
					gameState = 4;

					hitActive[i] = false;
					break;
				}

			}

			// Check if player touched one of the pickups.
			for (i = pickupPositions.length - 1; i >= 0; i--) {
				// Pickups are drawn only while available. When health is below 50 and the player
				// overlaps one, a down arrow hint is shown, and down without fire restores 50
				// health and removes the pickup for the rest of the level.
				if (pickupActive[i]) {

					graphics.drawImage(pickupImage, pickupPositions[i][0],
							pickupPositions[i][1], 0);

					if (player.health < 50
							&& player.intersects(pickupPositions[i][0] + 30,
									pickupPositions[i][1], pickupPositions[i][0],
									pickupPositions[i][1])) {
						graphics.drawImage(buttonImages[5], -graphics.getTranslateX() + halfWidth,
								-graphics.getTranslateY() + screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);

						// use health button
						if ((key & DOWN_PRESSED) != 0 && (key & FIRE_PRESSED) == 0) {
							// player obtains health
							player.health = 50;
							pickupActive[i] = false;
						}
						// Stops after the first pickup in range, so only one hint is drawn per
						// frame.
						break;
					}

				}
			}

			// The player is painted on top of the enemies while in state 6, and underneath
			// otherwise.
			if (player.state == 6) {
				updateEnemies();
				player.paint(graphics);
			} else {
				player.paint(graphics);
				updateEnemies();
			}

			// Pause icon over the right soft key.
			drawButtons(null, buttonImages[3]);
			break;

		case 3:

			// Check if player reached the end of the level.
			for (i = hitBoxes.length - 1; i >= 0; i--) {
				// Exit from mode 3 leads to the mode 4 level. The loop does not break, but
				// loadLevel gives this mode a single exit box.
				if (hitActive[i]
						&& player.intersects(hitBoxes[i][0], hitBoxes[i][1],
								hitBoxes[i][2], hitBoxes[i][3])) {
					gameMode = 4;

					saveSettings();
					textScroll = 0;
					introCounter = 0;

					graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

					getKeyStates();
					fireHeld = false;
					startLevel();

					gameState = 4;
					hitActive[i] = false;
				}
			}

			if (player.state == 6) {
				updateEnemies();
				player.paint(graphics);
			} else {
				player.paint(graphics);
				updateEnemies();
			}

			// Check if player touched one of the pickups.
			for (i = pickupPositions.length - 1; i >= 0; i--) {
				if (pickupActive[i]) {

					graphics.drawImage(pickupImage, pickupPositions[i][0],
							pickupPositions[i][1], 0);
					// The hint and key depend on height. A pickup whose top is above the player's
					// vertical middle shows the up arrow and takes the up key, and a lower one
					// shows the down arrow and takes the down key. Fire must not be held in either
					// case.
					if (player.health < 50
							&& player.intersects(pickupPositions[i][0],
									pickupPositions[i][1], pickupPositions[i][0]
											+ pickupImage.getWidth(),
									pickupPositions[i][1])) {
						// pickup above the player's middle
						if (pickupPositions[i][1] < player.getY()
								+ player.getHeight() / 2) {
							graphics.drawImage(buttonImages[4],
									-graphics.getTranslateX() + halfWidth,
									-graphics.getTranslateY() + screenHeight - 2,
									Graphics.BOTTOM | Graphics.HCENTER);
							if ((key & UP_PRESSED) != 0 && (key & FIRE_PRESSED) == 0) {
								player.health = 50;
								pickupActive[i] = false;
							}
							break;
						}
						// pickup below the player's middle
						graphics.drawImage(buttonImages[5],
								-graphics.getTranslateX() + halfWidth,
								-graphics.getTranslateY() + screenHeight - 2,
								Graphics.BOTTOM | Graphics.HCENTER);
						if ((key & DOWN_PRESSED) != 0 && (key & FIRE_PRESSED) == 0) {
							player.health = 50;
							pickupActive[i] = false;
						}
						break;
					}

				}
			}

			drawButtons(null, buttonImages[3]);
			break;

		// Keeps the player's x between 50 and 480.
		case 4:

			// restrict the player from moving beyond view
			if (player.getX() < 50)
				player.setPosition(50, player.getY());
			else if (player.getX() > 480)
				player.setPosition(480, player.getY());

			// The player is painted under the opponent while in state 6 or once the opponent is
			// dead, and on top otherwise.
			if (player.state != 6 && enemies[0].health > 0) {
				player.paint(graphics);
				updateFirstEnemy();
			} else {
				updateFirstEnemy();
				player.paint(graphics);
			}

			// Check if player or enemy touched one of the pickups.
			activePickup = -1;
			// Scans from the last pickup to the first. activePickup records each available one, so
			// without an early break it ends on the lowest available index. A taken pickup gets a
			// respawn time of now plus respawnDelay.
			for (i = pickupPositions.length - 1; i >= 0; i--) {
				if (pickupActive[i]) {
					activePickup = i;
					graphics.drawImage(pickupImage, pickupPositions[i][0],
							pickupPositions[i][1], 0);
					if (player.health < 50
							&& player.intersects(pickupPositions[i][0],
									pickupPositions[i][1],
									pickupPositions[i][0] + 22,
									pickupPositions[i][1] + 19)) {
						graphics.drawImage(buttonImages[5], -graphics.getTranslateX() + halfWidth,
								-graphics.getTranslateY() + screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
						if ((key & DOWN_PRESSED) != 0 && (key & FIRE_PRESSED) == 0) {
							player.health = 50;
							pickupActive[i] = false;
							activePickup = -1;
							respawnTimes[i] = System.currentTimeMillis() + respawnDelay;
						}
						break;
					}

					// The opponent takes a pickup when hurt, overlapping it and in state 2. The
					// hint arrow is still drawn in that case.
					if (activePickup >= 0 && enemies[0].health < 50
							&& enemies[0].intersects(pickupPositions[i][0],
									pickupPositions[i][1],
									pickupPositions[i][0] + 22,
									pickupPositions[i][1] + 19)) {
						graphics.drawImage(buttonImages[5], -graphics.getTranslateX() + halfWidth,
								-graphics.getTranslateY() + screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
						if (enemies[0].state == 2) {
							enemies[0].health = 50;
							pickupActive[i] = false;
							respawnTimes[i] = System.currentTimeMillis() + respawnDelay;
						}
						break;
					}

				} else if (gameMode == 4 && respawnTimes[i] < System.currentTimeMillis()) {
					// Each respawn makes the next wait one second longer, with the delay capped at
					// 20 s.
					respawnDelay += 1000;
					if (respawnDelay > 20000)// maxDelay=20sec
						respawnDelay = 20000;

					pickupActive[i] = true;
				}

			}

			// Win when the opponent is dead and the player overlaps the area spanning the last 50
			// px of the level and y 70..160. levelWon then keeps showing the congratulations on
			// later calls.
			if (enemies[0].health <= 0
					&& player.intersects(levelWidth - 50, screenHeight - 90, levelWidth, screenHeight)) {
				levelWon = true;
				showCongrats();
			} else if (levelWon) {
				showCongrats();
			} else if (player.health <= 0 && player.state != 5) {
				// Once the player's health is gone and it is not already in state 5, die(false) is
				// called.
				player.die(false);
			}

			drawButtons(null, buttonImages[3]);
			break;

		default:
			break;
		}
	}

	/**
	 * Mode 4 opponent update: the opponent thinks and is painted, a landed player hit is checked,
	 * then the HUD is drawn. Enemy.enemySide is reset to 0 here and is not set again.
	 */
	private void updateFirstEnemy() {

		Enemy.enemySide = 0;
		// True while the opponent is alive and overlaps the player; it makes the HUD flicker.
		boolean combatMode = false;

		// Check if enemy collides with player, set combat mode if so.
		if (enemies[0].health > 0
				&& player.intersects(enemies[0].getX(), enemies[0].getY(),
						enemies[0].getX() + enemies[0].getWidth(),
						enemies[0].getY() + enemies[0].getHeight()))
			combatMode = true;

		// Update enemy physics.
		enemies[0].think(activePickup < 0 ? null : pickupPositions[activePickup], player, combatMode);

		// Update enemy visuals.
		enemies[0].paint(graphics);

		// Check if the player landed a hit.
		if (player.state == 6
				&& !Enemy.kickLanded
				&& enemies[0].state != 5
				&& player.collidesWith(enemies[0], false)) {

			// Compute distance, depending on flipping.
			if (player.getX() + 27 <= enemies[0].getX()) {
				// With the opponent to the right (player x + 27 <= opponent x), a hit counts when
				// the player faces right and Enemy.mode is not -1, or faces left and Enemy.mode is
				// -1. The branch for the opponent on the left mirrors this.
				if (player.facingRight) {
					if (Enemy.mode != -1)
						enemies[0].takeHit(1, player.guarding);
				} else {
					if (Enemy.mode == -1)
						enemies[0].takeHit(1, player.guarding);
				}
			} else {
				if (player.facingRight) {
					if (Enemy.mode == -1)
						enemies[0].takeHit(1, player.guarding);
				} else {
					if (Enemy.mode != -1)
						enemies[0].takeHit(1, player.guarding);
				}
			}

		}

		drawHud(combatMode);
	}

	/**
	 * Enemy update for modes 1 and 3: finds the enemy in contact, applies its attack to the player
	 * once per attack, updates and draws the enemies near the view, resets the ones left behind,
	 * then applies the player's hit.
	 */
	private void updateEnemies() {

		Enemy.enemySide = 0;
		boolean combatMode = false;

		// Index of the enemy in contact with the player, or -1. The scan runs from the last enemy
		// down and stops at the first live overlap.
		int enemyHit = -1;
		int absCameraX = -graphics.getTranslateX();
		int absCameraY = -graphics.getTranslateY();
		int absPlayerX = player.getX();

		// Check if an enemy collides with player, set combat mode if so.
		for (int i = enemies.length - 1; i >= 0; i--) {

			if (enemies[i].health > 0
					&& player.intersects(enemies[i].getX(), enemies[i].getY(),
							enemies[i].getX() + enemies[i].getWidth(),
							enemies[i].getY() + enemies[i].getHeight())) {

				combatMode = true;
				// enemySide is 1 when the enemy is to the right of the player's centre and -1
				// otherwise.
				enemyHit = i;
				// Compute side of the enemy relative to the player.
				if (absPlayerX + player.width / 2 <= enemies[enemyHit].getX())
					Enemy.enemySide = 1;
				else
					Enemy.enemySide = -1;

				// Enemy hits the player once per attack.
				if (player.state != 5 && !enemies[i].hasHitPlayer && enemies[i].state == 6) {
					// hasHitPlayer keeps one state-6 attack from damaging the player on every
					// frame it lasts.
					enemies[i].hasHitPlayer = true;
					player.takeHit(1, enemies[i].guarding);
				}

				break;
			}
		}

		if (gameMode == 4) {
			enemies[0].think(activePickup < 0 ? null : pickupPositions[activePickup], player, combatMode);
			enemies[0].paint(graphics);

			// Health bar: a 25 px red strip with green width health/2 over it, so 50 health fills
			// it completely.
			graphics.setColor(0xff0000);
			graphics.fillRect(enemies[0].getX(), enemies[0].getY() - 5, 25, 3);
			graphics.setColor(0x00ff00);
			graphics.fillRect(enemies[0].getX(), enemies[0].getY() - 5, enemies[0].health / 2, 3);
		} else {
			// Update all enemies that are currently onscreen plus a small margin.
			for (int i = enemies.length - 1; i >= 0; i--) {

				// Only enemies overlapping the view widened by 20 px on each side are updated and
				// drawn. The enemy in contact receives false as its combat flag and the others
				// receive combatMode.
				if (enemies[i].intersects(absCameraX - 20, absCameraY,
						absCameraX + screenWidth + 20, absCameraY + screenHeight)) {
					enemies[i].react(absPlayerX, i == enemyHit ? false : combatMode);
					if (enemies[i].health > 0) {
						// draw health bar of the enemy
						graphics.setColor(0xff0000);
						graphics.fillRect(enemies[i].getX(), enemies[i].getY() - 5, 25, 3);

						graphics.setColor(0x00ff00);
						graphics.fillRect(enemies[i].getX(), enemies[i].getY() - 5, enemies[i].health / 2, 3);
					}
					enemies[i].paint(graphics);

				}

			}
			// Reset enemies left far behind the player.
			for (int i = enemies.length - 1; i >= 0; i--) {
				// Any enemy overlapping the band 180 to 200 px left of the player is reset.
				if (enemies[i].intersects(absPlayerX - 200, absCameraY,
						absPlayerX - 180, absCameraY + screenHeight))
					enemies[i].reset();
			}
		}

		// Check if the player landed a hit.
		if (player.state == 6 && !Enemy.kickLanded
				&& enemyHit >= 0 && enemies[enemyHit].state != 5
				&& player.collidesWith(enemies[enemyHit], false)) {
			// A landed kick counts only when the player faces the side the enemy is on, measured
			// from the player's centre.
			if (absPlayerX + player.width / 2 <= enemies[enemyHit].getX()) {
				if (player.facingRight) {
					enemies[enemyHit].takeHit(1, player.guarding);
				}
			} else {
				if (!player.facingRight) {
					enemies[enemyHit].takeHit(1, player.guarding);
				}
			}

		}
		drawHud(combatMode);

	}

	/**
	 * Draws the HUD at the top-left of the screen. All coordinates are offset by the current
	 * translation, so it stays fixed while the camera moves.
	 */
	private void drawHud(boolean combatMode) {
		// flicker the player icon background while fighting
		if (combatMode)
			graphics.setColor(153 + nextRandomSigned(50), 34 + nextRandomSigned(20),
					34 + nextRandomSigned(20));
		else
			graphics.setColor(0x11aa11);

		int hudX = -graphics.getTranslateX();
		int hudY = -graphics.getTranslateY();

		// In combat the background colour changes every frame: red 103..202, green and blue
		// 14..53, because nextRandomSigned(50) returns -50..49 and nextRandomSigned(20) returns
		// -20..19.
		graphics.fillRoundRect(hudX + 2, hudY + 2, hudImages[0].getWidth(),
				hudImages[0].getHeight(), 5, 5);
		graphics.drawImage(hudImages[0], hudX + 2, hudY + 2, 0);
		graphics.setColor(0xff0000);
		// player health bar
		graphics.fillRoundRect(hudX + 25, hudY + 3, 25, 4, 1, 1);
		graphics.setColor(0x00ff00);
		graphics.fillRoundRect(hudX + 25, hudY + 3, player.health / 2, 4, 1, 1);
		String scoreText = "" + score;
		graphics.setFont(smallFont);
		int height = smallFont.getHeight();
		int charsWidth = smallFont.charsWidth(scoreText.toCharArray(), 0, scoreText.length());
		graphics.setColor(0xffb90f);
		// The score box is sized from the text width plus 14, so it grows with the number of
		// digits.
		graphics.drawRoundRect(hudX + 25, hudY + 10, charsWidth + 14, height + 4, 3, 3);
		graphics.setColor(0);
		graphics.fillRoundRect(hudX + 26, hudY + 11, charsWidth + 13, height + 3, 3, 3);
		graphics.setColor(0xffb90f);
		graphics.drawString(scoreText, hudX + 33, hudY + 12, 0);

		// health of the final enemy
		if (gameMode == 4) {
			graphics.drawImage(hudImages[1], hudX + screenWidth - 2, hudY + 2, Graphics.TOP | Graphics.RIGHT);
			graphics.setColor(0xff0000);
			// Opponent bar at x = 90 + 128 - 139 = 79. The green part is right-aligned by starting
			// at 25 - health/2, so it shrinks toward the right edge.
			graphics.fillRoundRect(hudX + 90 + screenWidth - 139, hudY + 3, 25, 4, 1, 1);
			graphics.setColor(0x00ff00);
			graphics.fillRoundRect(hudX + 90 + screenWidth - 139
					+ (25 - enemies[0].health / 2), hudY + 3,
					enemies[0].health / 2, 4, 1, 1);
		}
	}

	/** Shows the closing text and asks for the player's name. */
	private void showCongrats() {
		// Wrapped at screen width with the fixed 10 px metrics.
		textLineCount = wrapText(congratsText, screenWidth, 0);

		textScroll = 0;
		introCounter = 0;
		// The name entry screen draws in screen coordinates, so the camera translation is cleared.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		getKeyStates();
		gameState = 5;
		nameEntryActive = true;
	}

	/**
	 * Initializes level data for the current game mode: exit areas, pickups
	 * and the positions of player and enemies.
	 */
	private void loadLevel() {

		// Sets exit boxes, pickups and start positions for the mode. This runs after startLevel,
		// so levelWidth already holds the new level's width (2880 for modes 1 to 3).
		switch (gameMode) {

		case 1: {
			// With levelWidth 2880 the exit box spans x 2856..2928 and y 84..216.
			int[][] hitPoints = { { levelWidth - 24, 84, levelWidth + 48, 216 } };
			hitBoxes = hitPoints;
			hitActive = new boolean[hitBoxes.length];
			for (int i = hitActive.length - 1; i >= 0; i--)
				hitActive[i] = true;
			// Initialise pickups.
			int[][] pickupPoints = { { 252, screenHeight - 36 }, { 612, screenHeight - 36 },
					{ 864, screenHeight - 36 }, { 1104, screenHeight - 36 }, { 1440, screenHeight - 36 },
					{ 1680, screenHeight - 36 } };

			pickupPositions = pickupPoints;
			pickupActive = new boolean[pickupPositions.length];

			for (int i = pickupActive.length - 1; i >= 0; i--)
				pickupActive[i] = true;

			// Reset player.
			player.reset();
			// Player at (60, 85). Enemies follow at x 260, 360 and 460, raised so their bottoms
			// line up with the player's bottom.
			player.setPosition(60, screenHeight - 75);

			for (int i = enemies.length - 1; i >= 0; i--) {
				enemies[i].setPosition(player.getX() + 200 + i * 100,
						player.getY() - (enemies[i].height - player.height));
			}
			break;
		}

		case 3: {
			int[][] hitPoints = { { levelWidth - 24, 84, levelWidth + 48, 216 } };

			hitBoxes = hitPoints;
			hitActive = new boolean[hitBoxes.length];

			for (int i = hitActive.length - 1; i >= 0; i--)
				hitActive[i] = true;

			// Initialise pickups.
			int[][] pickupPoints = { { 492, screenHeight - 20 - 12 }, { 816, screenHeight - 20 - 12 },
					{ 1104, screenHeight - 20 - 12 }, { 1500, screenHeight - 20 - 12 },
					{ 1680, screenHeight - 20 - 12 }, { 2400, screenHeight - 20 - 12 } };

			pickupPositions = pickupPoints;
			pickupActive = new boolean[pickupPositions.length];
			for (int i = pickupActive.length - 1; i >= 0; i--)
				pickupActive[i] = true;

			// Reset player.
			player.reset();
			// Player at (35, 85). Enemies at x 145, 405 and 665.
			player.setPosition(35, screenHeight - 75);

			for (int i = enemies.length - 1; i >= 0; i--) {
				enemies[i].setPosition(player.getX() + 110 + i * 260,
						player.getY() - (enemies[i].getHeight() - player.getHeight()));
			}

			break;
		}

		// Mode 4 has no exit box. Two pickups sit at y 136, and respawnTimes is allocated only
		// here because only this mode respawns pickups.
		case 4: {
			player.reset();
			player.setPosition(30, screenHeight - 70);

			// Initialise pickups.
			int[][] pickupPoints = { { 72, screenHeight - 24 }, { 300, screenHeight - 24 } };

			pickupPositions = pickupPoints;
			pickupActive = new boolean[pickupPositions.length];
			respawnTimes = new long[pickupPositions.length];
			for (int i = pickupActive.length - 1; i >= 0; i--)
				pickupActive[i] = true;

			// Replaces the three enemies with one opponent (29x40 frames, type 4) at (230, 70);
			// resetEnemies restores the three on a new game.
			enemies = new Enemy[1];
			try {
				enemies[0] = new Enemy(Image.createImage("/e4.png"), 29, 40, 4);
			} catch (IOException e) {
				e.printStackTrace();
			}
			enemies[0].setPosition(player.getX() + 200, screenHeight - 90);

			break;
		}

		default:
			break;
		}
	}

	/**
	 * Called by the platform when the canvas leaves the display. The music is stopped, and a game
	 * in progress is paused so it does not keep running unseen.
	 */
	protected final void hideNotify() {
		// Stop the music and pause a running game when the canvas is hidden.
		try {
			music[0].stop();
		} catch (MediaException e) {
			e.printStackTrace();
		}

		if (gameState >= 13)
			pauseGame();

	}

	/** Updates main menu. */
	private void updateMenu() {

		// 0 means no input this frame. Afterward key may become -1 (up), 1 (down) or -5 (select).
		int key = 0;
		// Until keyTimeout passes, states are read only to discard presses carried over from the
		// previous screen.
		if (keyTimeout > System.currentTimeMillis())
			getKeyStates(); // keys still down from the screen before are no menu input
		else if (nextKeyTime < System.currentTimeMillis()) {
			// Polls every 500 ms, so a held key moves the highlight one item per half second.
			nextKeyTime = System.currentTimeMillis() + 500;
			key = getKeyStates();

			// Update main menu selection.
			if (key != 0) {

				// Any key restarts the music if sound is on and the player is stopped.
				if (volume > 0 && music[0].getState() != Player.STARTED) {
					try {
						music[0].start();
					} catch (MediaException e) {
						e.printStackTrace();
					}
				}
				if ((key & UP_PRESSED) != 0)
					key = -1;
				else if ((key & DOWN_PRESSED) != 0)
					key = 1;
				else if ((key & FIRE_PRESSED) != 0)
					key = -5;
			}
		}
		// A soft key press recorded by keyPressed counts as select, and it is consumed on every
		// call.
		if (fireHeld)
			key = -5;
		fireHeld = false;

		// Select current menu item and perform required action.
		if (key == -5) {
			switch (menuScreen) {
			// MainMenu
			case 0:
				// Main menu items by index: 0 continue or new game, 1 options, 2 high scores, 3
				// help, 4 about, and any other (exit) opens the confirmation screen.
				switch (menuIndex) {

				case 0:

					if (language == 0)
						menuItems = continueMenuTc;
					else if (language == 1)
						menuItems = continueMenuSc;
					else
						menuItems = continueMenuEn;

					menuScreen = 6;
					break;

				case 1:
					if (language == 0)
						menuItems = soundMenuTc;
					else if (language == 1)
						menuItems = soundMenuSc;
					else
						menuItems = soundMenuEn;

					menuScreen = 2;
					break;

				// The high score title is wrapped with the small font metrics (font 2) in English
				// and with the fixed 10 px metrics otherwise.
				case 2:
					if (language == 0)
						textLineCount = wrapText("分數", screenWidth - 20, 0);
					else if (language == 1)
						textLineCount = wrapText("分数", screenWidth - 20, 0);
					else
						textLineCount = wrapText("HIGHSCORES", screenWidth - 20, 2);
					textScroll = 0;
					introCounter = 0;
					gameState = 2;
					break;

				case 3:
					textLineCount = wrapText(controlsText, screenWidth, 0);
					textScroll = 0;
					introCounter = 0;
					gameState = 7;
					break;

				case 4:
					textLineCount = wrapText(aboutText, screenWidth, 0);
					textScroll = 0;
					introCounter = 0;

					gameState = 6;
					break;
				default:
					menuIndex = 0;
					if (language == 0)
						menuItems = yesNoTc;
					else if (language == 1)
						menuItems = yesNoSc;
					else
						menuItems = yesNoEn;
					menuScreen = 5;
					exitRequested = true;
					break;
				}

				break;

			// Pause menu items: resume, volume, vibration, and main menu.
			case 1: // pauseMenu
				switch (menuIndex) {
				case 0:
					resumeGame();
					break;

				case 1:
					// Preselects the current level: 66/33 = 2 (medium), 100/33 = 3 (high).
					menuIndex = volume / 33;
					if (language == 0)
						menuItems = levelMenuTc;
					else if (language == 1)
						menuItems = levelMenuSc;
					else
						menuItems = levelMenuEn;

					menuScreen = 3;
					break;

				case 2:
					if (vibrationOn)
						menuIndex = 0;
					else
						menuIndex = 1;
					if (language == 0)
						menuItems = toggleMenuTc;
					else if (language == 1)
						menuItems = toggleMenuSc;
					else
						menuItems = toggleMenuEn;
					menuScreen = 4;
					break;

				// Leaves the paused game for the main menu with paused still true. The continue
				// item is relabelled without '*', so choosing it later calls resumeGame.
				case 3: {
					menuIndex = 0;
					if (language == 0)
						menuItems = mainMenuTc;
					else if (language == 1)
						menuItems = mainMenuSc;
					else
						menuItems = mainMenuEn;
					menuScreen = 0;
					getKeyStates();

					if (language == 0)
						continueMenuTc[0] = "重新開始";
					else if (language == 1)
						continueMenuSc[0] = "重新开始";
					else
						continueMenuEn[0] = "RESUME";

					// A 500 ms wait before the next poll stops the select press from acting again
					// on the main menu.
					nextKeyTime = System.currentTimeMillis() + 500;
					break;
				}
				default:
					break;
				}
				break;

			case 2: // SoundMenu
				switch (menuIndex) {
				case 0:
					menuIndex = volume / 33;
					if (language == 0)
						menuItems = levelMenuTc;
					else if (language == 1)
						menuItems = levelMenuSc;
					else
						menuItems = levelMenuEn;
					menuScreen = 3;
					break;

				case 1:
					if (vibrationOn)
						menuIndex = 0;
					else
						menuIndex = 1;
					if (language == 0)
						menuItems = toggleMenuTc;
					else if (language == 1)
						menuItems = toggleMenuSc;
					else
						menuItems = toggleMenuEn;
					menuScreen = 4;
					break;

				default:
					if (paused) {

						if (language == 0)
							menuItems = pauseMenuTc;
						else if (language == 1)
							menuItems = pauseMenuSc;
						else
							menuItems = pauseMenuEn;
						menuScreen = 1;
					}

					else {
						if (language == 0)
							menuItems = mainMenuTc;
						else if (language == 1)
							menuItems = mainMenuSc;
						else
							menuItems = mainMenuEn;
						menuScreen = 0;
					}
				}
				break;
			// Any chosen level is saved and reapplied to the players at once. The "back" entry
			// (index 4) changes nothing.
			case 3:
				switch (menuIndex) {
				case 0: {
					volume = 0;
					saveSettings();
					initSounds();
					break;

				}
				case 1: {
					volume = 33;
					saveSettings();
					initSounds();

					break;
				}
				case 2: {
					volume = 66;
					saveSettings();
					initSounds();

					break;
				}
				case 3: {
					volume = 100;
					saveSettings();
					initSounds();
					break;
				}
				default:
					break;
				}

				// Returns to the pause menu when reached from a paused game, otherwise to the
				// sound options.
				if (paused) {

					if (language == 0)
						menuItems = pauseMenuTc;
					else if (language == 1)
						menuItems = pauseMenuSc;
					else
						menuItems = pauseMenuEn;
					menuScreen = 1;
				}

				else {
					if (language == 0)
						menuItems = soundMenuTc;
					else if (language == 1)
						menuItems = soundMenuSc;
					else
						menuItems = soundMenuEn;
					menuScreen = 2;
				}

				break;

			case 4:
				switch (menuIndex) {
				case 0: {
					vibrationOn = true;

					// Turning vibration on gives a one-second test vibration.
					midlet.vibrate(1000);
					saveSettings();
					break;
				}
				case 1: {
					vibrationOn = false;
					saveSettings();

					break;
				}
				default:
					break;
				}

				if (paused) {

					if (language == 0)
						menuItems = pauseMenuTc;
					else if (language == 1)
						menuItems = pauseMenuSc;
					else
						menuItems = pauseMenuEn;
					menuScreen = 1;
				}

				else {

					if (language == 0)
						menuItems = soundMenuTc;
					else if (language == 1)
						menuItems = soundMenuSc;
					else
						menuItems = soundMenuEn;
					menuScreen = 2;
				}

				break;

			// Confirmation screen: index 0 is "no" and index 1 is "yes" in every language.
			case 5:
				switch (menuIndex) {

				case 0:

					// "No" after an exit request returns to the main menu, after a new game
					// request returns to the continue menu, and otherwise returns to the main
					// menu.
					if (exitRequested) {

						exitRequested = false;
						menuIndex = 0;

						if (language == 0)
							menuItems = mainMenuTc;
						else if (language == 1)
							menuItems = mainMenuSc;
						else
							menuItems = mainMenuEn;
						menuScreen = 0;
					} else if (newGameRequested) {

						menuIndex = 0;

						if (language == 0)
							menuItems = continueMenuTc;
						else if (language == 1)
							menuItems = continueMenuSc;
						else
							menuItems = continueMenuEn;

						menuScreen = 6;
					} else {

						menuIndex = 0;
						if (language == 0)
							menuItems = mainMenuTc;
						else if (language == 1)
							menuItems = mainMenuSc;
						else
							menuItems = mainMenuEn;
						menuScreen = 0;
					}

					break;

				case 1:
					if (exitRequested) {

						// Ends the loop, stops every player, and hands shutdown to the
						// application.
						running = false;
						try {
							for (int i = music.length - 1; i >= 0; i--) {
								music[i].stop();
							}
						} catch (MediaException e) {
							e.printStackTrace();
						}
						midlet.destroyApp(true);
						midlet.notifyDestroyed();
					} else if (newGameRequested) {
						// A new game replaces any paused one.
						paused = false;
						gameState = 3;
					}
					break;

				default:
					break;
				}
				break;

			case 6:
				switch (menuIndex) {

				case 0:

					// Continue either resumes a paused game or restores saved progress. Example:
					// saveData[2..4] = 0x10, 0x27, 0x00 gives score 0x2710 = 10000. It then loads
					// the saved mode's level. Without saved progress it starts a new game.
					if (paused) {

						newGameRequested = false;
						paused = false;
						resumeGame();
					}
					else if ((gameMode = saveData[1]) > 0 && gameMode <= 4) {
						score = ((saveData[4] << 16) & 0xff0000)
								| ((saveData[3] << 8) & 0xff00)
								| (saveData[2] & 0xff);

						textScroll = 0;
						introCounter = 0;
						graphics.translate(-graphics.getTranslateX(),
								-graphics.getTranslateY());

						startLevel();

						gameState = 4;
					} else
						gameState = 3;
					break;

				// New Game starts at once when Continue is still starred (no progress to lose),
				// and asks for confirmation otherwise.
				case 1:
					if (language == 0) {
						if (continueMenuTc[0].charAt(0) == '*')
							gameState = 3;
						else {
							newGameRequested = true;

							menuIndex = 0;
							menuItems = yesNoTc;
							menuScreen = 5;
						}

					} else if (language == 1) {
						if (continueMenuSc[0].charAt(0) == '*')
							gameState = 3;
						else {
							newGameRequested = true;

							menuIndex = 0;
							menuItems = yesNoSc;
							menuScreen = 5;
						}

					} else {
						if (continueMenuEn[0].charAt(0) == '*')
							gameState = 3;
						else {
							newGameRequested = true;

							menuIndex = 0;
							menuItems = yesNoEn;
							menuScreen = 5;
						}
					}

					break;

				default:
					if (language == 0)
						menuItems = mainMenuTc;
					else if (language == 1)
						menuItems = mainMenuSc;
					else
						menuItems = mainMenuEn;
					menuScreen = 0;
					break;

				}
				break;

			default:
				break;
			}

			// Volume and vibration screens keep the preselected item.
			if (menuScreen != 3 && menuScreen != 4)
				menuIndex = 0;
		}

		// Compute change of menu selection, skipping disabled items.
		if (menuItems[menuIndex].charAt(0) == '*')
			key = 1;
		// A disabled highlight is treated as a down press. The loop then steps with wraparound
		// until it lands on an item without '*', so every shown menu needs at least one such item.
		// Example: continue menu with "*CONTINUE" at 0 moves to 1.
		if (key == 1 || key == -1) {
			do {
				menuIndex = menuIndex + key;
				if (menuIndex == -1)
					menuIndex = menuItems.length - 1;
				else if (menuIndex == menuItems.length)
					menuIndex = 0;
			} while (menuItems[menuIndex].charAt(0) == '*');
		}

		// Draw menu: selected item is bold and highlighted.
		for (int i = 0; i < menuItems.length; i++) {
			// Starred items are not drawn, but they keep their row, so the gap stays on screen.
			if (menuItems[i].charAt(0) == '*')
				continue;
			if (i == menuIndex) {
				graphics.setFont(boldFont);

				graphics.setColor(0xcb0303);
			} else {
				graphics.setFont(smallFont);

				graphics.setColor(0x4cff3e);
			}
			// Yes/no rows start at y 60, and other menus start at y 30, all 13 px apart.
			if (menuItems == yesNoTc || menuItems == yesNoSc
					|| menuItems == yesNoEn)
				graphics.drawString(menuItems[i], menuTextX, 13 * i + 60,
						Graphics.TOP | Graphics.HCENTER);
			else
				graphics.drawString(menuItems[i], menuTextX, 13 * i + 30,
						Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Raw key code -7 pauses play (only from state 13 up). Code -6 records a soft key press in
	 * fireHeld for the loop.
	 */
	public final void keyPressed(int key) {
		if (key == -7) {

			if (gameState >= 13)
				pauseGame();

		} else if (key == -6)
			fireHeld = true;

	}

	private void pauseGame() {
		// Returns at once if already paused, so lastGameState is not overwritten with the menu
		// state.
		if (paused) // calling this method twice will do nothing
			return;

		try {
			music[0].stop();
		} catch (MediaException e) {
			e.printStackTrace();
		}
		graphics.translate(-graphics.getTranslateX(),
				-graphics.getTranslateY());

		if (language == 0)
			menuItems = pauseMenuTc;
		else if (language == 1)
			menuItems = pauseMenuSc;
		else
			menuItems = pauseMenuEn;

		menuScreen = 1;
		menuIndex = 0;

		// resumeGame restores this state. The main loop does not record state 1, so the game state
		// survives the menu.
		lastGameState = gameState;

		keyTimeout = System.currentTimeMillis() + 200;

		// Clears latched presses so the pause key is not taken as a menu selection.
		getKeyStates();
		gameState = 1;
		paused = true;

	}

	private void resumeGame() {
		paused = false;

		try {
			music[0].stop();
		} catch (MediaException e) {
			e.printStackTrace();
		}
		// The music stays stopped while playing, as in the loading state.
		gameState = lastGameState;
	}

	public final void keyReleased(int key) {

		// Multi-tap name entry on key release. Keys '2'..'9' map to letter groups through the
		// formula key + 15 + 2*(key - '2'): '2' gives 'A', '3' 'D', ... '7' 'P'. '8' and '9' start
		// at 'T' and 'W', and '1' enters '-'.
		if (nameEntryActive) {
			// Keys '2'..'9' enter letters in multi-tap fashion.
			if (key >= '1' && key <= '9') {
				// Same key again before the timeout: cycle the last letter.
				if (lastNameKey == key && keyTimeout > System.currentTimeMillis() && nameLength > 0) {
					// A repeat press rewrites the last character: the slot is stepped back, the
					// count raised and the window renewed. Example: pressing '2' three times
					// yields 'A', 'B', 'C'.
					nameLength--;
					sameKeyCount++;
					keyTimeout = System.currentTimeMillis() + keyTimeoutMs;
					lastNameKey = key;
					switch (key) {

					case '7':
						// Key '7' has four letters (P to S). The fifth press gives the digit
						// itself, and the next wraps back to 'P'.
						if (sameKeyCount < 4) {
							playerName[nameLength] = (char) (key + 15 + 2 * (key - '2') + sameKeyCount);
							nameLength++;
						} else if (sameKeyCount == 4) {
							playerName[nameLength] = (char) (key);
							nameLength++;
						} else {
							sameKeyCount = 0;
							playerName[nameLength] = (char) (key + 15 + 2 * (key - '2'));
							nameLength++;
						}
						break;
					// Key '8' cycles T, U, V, then '8', then back to 'T'.
					case '8':
						if (sameKeyCount < 3) {
							playerName[nameLength] = (char) ('T' + sameKeyCount);
							nameLength++;
						} else if (sameKeyCount == 3) {
							playerName[nameLength] = (char) (key);
							nameLength++;
						} else {
							sameKeyCount = 0;
							playerName[nameLength] = 'T';
							nameLength++;
						}
						break;
					// Key '9' cycles W, X, Y, Z, then '9', then back to 'W'.
					case '9':
						if (sameKeyCount < 4) {
							playerName[nameLength] = (char) ('W' + sameKeyCount);
							nameLength++;
						} else if (sameKeyCount == 4) {
							playerName[nameLength] = (char) (key);
							nameLength++;
						} else {
							sameKeyCount = 0;
							playerName[nameLength] = 'W';
							nameLength++;
						}
						break;

					// Three-letter keys: presses 1-3 give the letters, the fourth the digit, and
					// the fifth wraps to the first letter.
					default:
						if (sameKeyCount < 3) {
							playerName[nameLength] = (char) (key + 15 + 2 * (key - '2') + sameKeyCount);
							nameLength++;
						} else if (sameKeyCount == 3) {
							playerName[nameLength] = (char) (key);
							nameLength++;
						} else {
							sameKeyCount = 0;
							playerName[nameLength] = (char) (key + 15 + 2 * (key - '2'));
							nameLength++;
						}
					}
				}

				// New key: store the first letter of that key.
				else if (nameLength < nameMaxLength) {
					// A different key, or the same key after the window, adds a character only
					// while fewer than six are entered.
					sameKeyCount = 0;
					keyTimeout = System.currentTimeMillis() + keyTimeoutMs;
					lastNameKey = key;
					switch (key) {
					case '1':
						playerName[nameLength] = '-';
						nameLength++;
						break;

					case '8':
						playerName[nameLength] = 'T';
						nameLength++;
						break;
					case '9':
						playerName[nameLength] = 'W';
						nameLength++;
						break;
					default:
						playerName[nameLength] = (char) (key + 15 + 2 * (key - '2'));
						nameLength++;
						break;

					}

				}

			}
			else if ((key == -8 || key == -7 || key == -23) && nameLength > 0) {
				// Deletes the last character and closes the multi-tap window, so the next press
				// starts a new letter.
				nameLength--;
				playerName[nameLength] = ' ';

				// Code -4 only closes the window. Codes -5 and -6 confirm, but only once at least
				// one character exists.
				keyTimeout = System.currentTimeMillis(); // make immediate keyTimeout
			}

			else if (key == -4)
				keyTimeout = System.currentTimeMillis();
			else if ((key == -5 || key == -6) && nameLength >= 1)
				nameEntryActive = false;
		}
	}

	/**
	 * Initializes all sound and music player instances and applies the current
	 * volume.
	 */
	private void initSounds() {
		// Players are created only on the first call. Later calls only apply the volume or stop
		// playback.
		if (music == null) {
			String[] soundFiles = { "/bg.mid", // Background music.
					"/sword.wav",
					"/attack.wav",
					"/bg2.wav",
			};
			String midExtension = "mid";
			// One player for each of the first three file names; the last name in the list gets no
			// player.
			music = new Player[soundFiles.length - 1];

			// Create and realize players for sound files.
			for (int i = 0; i < music.length; ++i) {
				try {
					InputStream is = getClass().getResourceAsStream(soundFiles[i]);
					// Sound files are in WAV format, music files as MIDI.
					if (soundFiles[i].endsWith(midExtension))
						music[i] = Manager.createPlayer(is, "audio/midi");
					else
						music[i] = Manager.createPlayer(is, "audio/X-wav");
					// realize() is done up front so the menus can start and stop the music without
					// delay.
					music[i].realize();
				}
				catch (Exception e) {
					e.printStackTrace();
					System.out.println(" " + e.getMessage());
				}
			}
			// Slot 0 loops without end.
			music[0].setLoopCount(-1);
		}

		// A positive volume is applied to every player, and volume 0 stops them all instead.
		if (volume > 0) {
			// set volume
			VolumeControl vc = (VolumeControl) music[0].getControl("VolumeControl");
			vc.setLevel(volume);
			for (int i = 1; i < music.length; i++) {
				vc = (VolumeControl) music[i].getControl("VolumeControl");
				vc.setLevel(volume);
			}
		} else {
			try {
				for (int i = 0; i < music.length; i++) {
					music[i].stop();
				}
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}

	}

	/** Stores progress and options in RMS. */
	private void saveSettings() {

		// Example: volume 66 with vibration on gives 2 | 0x04 = 0x06. The score is split into low,
		// middle and high bytes, matching the read in updateMenu.
		saveData[0] = (byte) (volume / 33);
		if (vibrationOn)
			saveData[0] |= 0x04;
		saveData[1] = (byte) gameMode;
		saveData[2] = (byte) (score);
		saveData[3] = (byte) (score >>> 8);
		saveData[4] = (byte) (score >>> 16);
		try {
			recordStore = RecordStore.openRecordStore("JDB", true);
			// Updates record 1 when the store already has records, otherwise creates it. Both
			// paths keep settings at record id 1, where loadAssets reads them.
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, saveData, 0, 5);
			} else {
				recordStore.addRecord(saveData, 0, 5);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("cant write into rs : " + e);
		}
	}

	/**
	 * Loads high scores from RMS.
	 * 
	 * @param scores
	 *            array to store top scores in.
	 * @return array with high score names.
	 */
	private String[] loadScores(int[] scores) {

		// Records 1..5 are read in rank order. Bytes 0..5 hold the name and bytes 6..8 hold the
		// score, low byte first.
		String[] scoreNames = new String[5];
		try {
			recordStore = RecordStore.openRecordStore("JScoresDB", true);
			// Load individual high scores.
			byte[] scoreRow = null;

			scoreRow = recordStore.getRecord(1);
			scoreNames[0] = new String(scoreRow, 0, 6);
			// Example: bytes 6..8 = 0xE8, 0x03, 0x00 give 0x03E8 = 1000. Masking each byte stops
			// sign extension from negative byte values.
			scores[0] = scoreRow[6] & 0xff | (scoreRow[7] << 8) & 0xff00 | (scoreRow[8] << 16) & 0xff0000;

			// second
			scoreRow = recordStore.getRecord(2);
			scoreNames[1] = new String(scoreRow, 0, 6);
			scores[1] = scoreRow[6] & 0xff | (scoreRow[7] << 8) & 0xff00
					| (scoreRow[8] << 16) & 0xff0000;
			// third
			scoreRow = recordStore.getRecord(3);
			scoreNames[2] = new String(scoreRow, 0, 6);
			scores[2] = scoreRow[6] & 0xff | (scoreRow[7] << 8) & 0xff00
					| (scoreRow[8] << 16) & 0xff0000;

			// 4th
			scoreRow = recordStore.getRecord(4);
			scoreNames[3] = new String(scoreRow, 0, 6);
			scores[3] = scoreRow[6] & 0xff | (scoreRow[7] << 8) & 0xff00
					| (scoreRow[8] << 16) & 0xff0000;

			// 5th
			scoreRow = recordStore.getRecord(5);
			scoreNames[4] = new String(scoreRow, 0, 6);
			scores[4] = scoreRow[6] & 0xff | (scoreRow[7] << 8) & 0xff00
					| (scoreRow[8] << 16) & 0xff0000;

			// If any read fails, the later entries keep their old values and their names stay
			// null.
			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("cant open scores recordStore " + e);
		}
		return scoreNames;
	}

	/**
	 * Adds player score to high score table if needed.
	 */
	private void saveScore() {

		// Zero or negative scores never enter the table.
		if (score <= 0)
			return;

		int newIndex = -1;

		// Read current high scores.
		int[] scores = new int[5];
		byte[][] scoreTable = new byte[14][5];
		try {
			recordStore = RecordStore.openRecordStore("JScoresDB", true);
			scoreTable[0] = recordStore.getRecord(1);
			// Decodes the current five scores exactly as loadScores does.
			scores[0] = scoreTable[0][6] & 0xff | (scoreTable[0][7] << 8) & 0xff00
					| (scoreTable[0][8] << 16) & 0xff0000;
			scoreTable[1] = recordStore.getRecord(2);
			scores[1] = scoreTable[1][6] & 0xff
					| (scoreTable[1][7] << 8) & 0xff00
					| (scoreTable[1][8] << 16) & 0xff0000;
			scoreTable[2] = recordStore.getRecord(3);
			scores[2] = scoreTable[2][6] & 0xff
					| (scoreTable[2][7] << 8) & 0xff00
					| (scoreTable[2][8] << 16) & 0xff0000;
			scoreTable[3] = recordStore.getRecord(4);
			scores[3] = scoreTable[3][6] & 0xff
					| (scoreTable[3][7] << 8) & 0xff00
					| (scoreTable[3][8] << 16) & 0xff0000;
			scoreTable[4] = recordStore.getRecord(5);
			scores[4] = scoreTable[4][6] & 0xff
					| (scoreTable[4][7] << 8) & 0xff00
					| (scoreTable[4][8] << 16) & 0xff0000;

			// find the position of the new score
			for (int i = 4; i >= 0; i--)
				if (score > scores[i])
					newIndex = i;

			// The loop above leaves newIndex at the highest rank the score beats. Example: scores
			// {900, 500, 300, 0, 0} and score 600 give newIndex 1.
			if (newIndex != -1) {
				// Shift lower entries down.
				for (int i = 4; i > newIndex - 1; i--) {

					// Copies each row one rank down, from the bottom up, so no row is overwritten
					// before it has been copied. The check on i == 1 stops before index i - 1
					// could become -1 when newIndex is 0.
					System.arraycopy(scoreTable[i - 1], 0, scoreTable[i], 0, 14);
					if (i == 1)
						break;

				}
				// name at indices 0..5, score at 6..8
				scoreTable[newIndex][0] = (byte) playerName[0];
				scoreTable[newIndex][1] = (byte) playerName[1];
				scoreTable[newIndex][2] = (byte) playerName[2];
				scoreTable[newIndex][3] = (byte) playerName[3];
				scoreTable[newIndex][4] = (byte) playerName[4];
				scoreTable[newIndex][5] = (byte) playerName[5];
				// Score bytes use the same low-first order as the decoding above.
				scoreTable[newIndex][6] = (byte) score;
				scoreTable[newIndex][7] = (byte) (score >>> 8);
				scoreTable[newIndex][8] = (byte) (score >>> 16);

				// Only the records from the new rank down are rewritten, as 14-byte rows.
				for (int i = newIndex; i < 5; i++) {
					recordStore.setRecord(i + 1, scoreTable[i], 0, 14);

				}
				if (language == 0)
					mainMenuTc[2] = "分數";
				else if (language == 1)
					mainMenuSc[2] = "分数";
				else
					mainMenuEn[2] = "HIGHSCORES";
			}
			recordStore.closeRecordStore();

		} catch (Exception e) {
			System.out.println("cant open scores recordStore for updation" + e);
		}
	}

	/**
	 * Selects the text metrics used for wrapping.
	 * 
	 * @param size
	 *            0 for fixed 10 pixel characters, 2 for the small font.
	 */
	private void setTextFont(int size) {
		// Size 0 uses fixed 10 px characters and lines. Size 2 takes the line height and the width
		// of 'B' from the small font. Any other value leaves the previous metrics in place.
		if (size == 0) {
			textCharWidth = 10;
			textLineHeight = 10;
			textPadding = 6;
		} else if (size == 2) {
			textLineHeight = smallFont.getHeight();
			textCharWidth = smallFont.charWidth('B');
		}
	}

	/** Draws the expanding framed box; returns true once it is fully open. */
	private boolean playIntro() {
		// The box side grows by (130 - size)/5 + 1 each frame: 0, 27, 48, 65, 79, 90, 99, ... It
		// lands exactly on 130, because the step never exceeds the remaining distance.
		if (introCounter < 130) {
			introCounter += (130 - introCounter) / 5 + 1;
			graphics.setColor(0);
			graphics.fillRect(halfWidth - (introCounter >> 1), halfHeight - (introCounter >> 1),
							introCounter, introCounter);
			graphics.setColor(0x96fffe);
			graphics.drawRect(halfWidth - (introCounter >> 1), halfHeight - (introCounter >> 1),
					introCounter, introCounter);

			cornerSprite.setFrame(0);
			cornerSprite.setPosition(halfWidth - (introCounter >> 1), halfHeight
					- (introCounter >> 1));
			cornerSprite.paint(graphics);
			cornerSprite.setFrame(1);
			// Corner frames 1 to 3 are drawn 7 px in from the right and bottom edges so the 8 px
			// corners sit inside the box.
			cornerSprite.setPosition(halfWidth + (introCounter >> 1) - 7, halfHeight - (introCounter >> 1));
			cornerSprite.paint(graphics);

			cornerSprite.setFrame(2);
			cornerSprite.setPosition(halfWidth - (introCounter >> 1), halfHeight + (introCounter >> 1) - 7);
			cornerSprite.paint(graphics);

			cornerSprite.setFrame(3);
			cornerSprite.setPosition(halfWidth + (introCounter >> 1) - 7, halfHeight + (introCounter >> 1) - 7);
			cornerSprite.paint(graphics);

			// Keys pressed during the animation are discarded.
			getKeyStates();
			return false;
		} else {

			// Once open, the full 130x130 box is redrawn every frame, and true lets the caller
			// draw content on it.
			graphics.setColor(0);
			graphics.fillRect(halfWidth - 65, halfHeight - 65, 130, 130);
			graphics.setColor(0x96fffe);
			graphics.drawRect(halfWidth - 65, halfHeight - 65, 130, 130);

			cornerSprite.setFrame(0);
			cornerSprite.setPosition(halfWidth - 65, halfHeight - 65);
			cornerSprite.paint(graphics);
			cornerSprite.setFrame(1);
			cornerSprite.setPosition(halfWidth + 65 - 7, halfHeight - 65);
			cornerSprite.paint(graphics);

			cornerSprite.setFrame(2);
			cornerSprite.setPosition(halfWidth - 65, halfHeight + 65 - 7);
			cornerSprite.paint(graphics);

			cornerSprite.setFrame(3);
			cornerSprite.setPosition(halfWidth + 65 - 7, halfHeight + 65 - 7);
			cornerSprite.paint(graphics);
			return true;
		}
	}

	/**
	 * Splits text into wrappedLines and returns the number of lines. Font 2 measures with the
	 * small font, and other values use character count times 10 px. Example: with lineWidth 128
	 * and font 0, 12 characters take 120 px, and the 13th reaches 130 and forces a break.
	 */
	private int wrapText(String text, int lineWidth, int font) {
		// Split text into lines; '~' forces a line break.
		setTextFont(font);
		String currentLine = "";
		// A fresh 150-slot array on each call, so lines from the previous text do not remain.
		wrappedLines = new String[150];
		int wordIndex = 0;
		// index of the last break character
		int lastSpace = 0;
		// position of the last break character within the current line
		int lastSpaceLen = 0;
		int position = 0;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			position++;
			currentLine += text.charAt(i);
			int currentWidth;
			// Width is measured after adding the character, so the character that first reaches
			// lineWidth is the one that triggers a break.
			if (font != 2)
				currentWidth = currentLine.length() * textCharWidth;
			else
				currentWidth = smallFont.stringWidth(currentLine);
			// Record the possible break points
			if (ch == ' ' || ch == '.' || ch == '!' || ch == '?' || ch == ',' || ch == '-' || ch == '=')
			{
				// Space and the listed punctuation mark break points. A line broken there keeps
				// the break character at its end.
				lastSpace = i;
				lastSpaceLen = position;
			}
			if (ch == '~') {

				// A '~' ends the current line without the '~'. A '~' at the very start of a line
				// stores nothing, so "~~" gives one break while "~ ~" stores a line holding one
				// space.
				if (position != 1) {
					if (currentLine.length() > 0)
						wrappedLines[wordIndex] = currentLine.substring(0, currentLine.length() - 1);
					else
						wrappedLines[wordIndex] = "";
					wordIndex++;
				}
				currentLine = "";
				position = 0;
				lastSpaceLen = 0;
			}

			// Handles a line that has reached the width, or the last character of the text.
			if (currentWidth >= lineWidth || i >= text.length() - 1) {

				if (lastSpaceLen <= 0) {
					// Without a break point, text that still fits is the final line. Otherwise the
					// last character is cut off and handled again on the next line by stepping i
					// back.
					if (currentWidth < lineWidth) {
						wrappedLines[wordIndex] = currentLine.substring(0, currentLine.length());
						return wordIndex + 1;
					}
					else {
						// No break point: cut off the last character.
						if (currentLine.length() > 0)
							wrappedLines[wordIndex] = currentLine.substring(0, currentLine.length() - 1);
						else
							wrappedLines[wordIndex] = "";

						i--;
						wordIndex++;
						currentLine = "";
						position = 0;
						lastSpaceLen = 0;

					}
					continue;
				}
				if (currentWidth < lineWidth) {

					wrappedLines[wordIndex] = currentLine.substring(0, currentLine.length());
					return wordIndex + 1;
				}
				// Break the line at the last break point.
				else
				{
					wrappedLines[wordIndex] = currentLine.substring(0, lastSpaceLen);
					// The loop's i++ then resumes right after the break character.
					i = lastSpace;
					wordIndex++;
					currentLine = "";
					position = 0;
					lastSpaceLen = 0;
				}
			}
		}
		return wordIndex;

	}

	private void drawTextPage(int pageXPosition, int pageYPos, int anchor, int spacing, int color, int pageHeight) {

		// Each row is 4 px taller than the text. Example: 10 px metrics give 14 px rows, so a 130
		// px page holds 130/14 = 9 lines.
		int lineHeight = textLineHeight + 4;
		linesPerPage = pageHeight / lineHeight;
		for (int j = textScroll; j < textScroll + linesPerPage; j++) {
			// Empty slots past the end of the text are skipped. textScroll + linesPerPage must
			// stay within the 150 slots.
			if (wrappedLines[j] != null)
				drawCentredString(graphics, wrappedLines[j], pageXPosition, pageYPos + (j - textScroll) * lineHeight,
						color, Graphics.TOP | Graphics.HCENTER);

		}
	}

	/** Draws text in the given colour at the given anchor point. */
	private static void drawCentredString(Graphics g, String s, int x, int y,
			int color, int anchor) {
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Draws the soft key icons.
	 * 
	 * @param b1Icon
	 *            icon for Button 1.
	 * @param b2Icon
	 *            icon for Button 2.
	 */
	private static void drawButtons(Image b1Icon, Image b2Icon) {
		// Adjust for translation.
		int offsetX = -graphics.getTranslateX();
		// Undoes the translation so the icons stay in the bottom corners of the screen even while
		// the camera is moved.
		int offsetY = -graphics.getTranslateY();

		if (b1Icon != null)
			graphics.drawImage(b1Icon, offsetX + 2, offsetY + screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
		if (b2Icon != null)
			graphics.drawImage(b2Icon, offsetX + screenWidth - 2, offsetY + screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	private void startLevel() {

		// Mode 4 uses a single layer and the other modes use three. The array starts empty and is
		// handed to the layer task.
		if (gameMode == 4) {
			layers = new TileMap[1];
		}

		else {
			layers = new TileMap[3];
		}

		// Kick off the layer task.
		gameTask = new LayerUpdateTask(layers);
		// The task runs every 75 ms on its own Timer. Loading state 4 waits until its loadProgress
		// turns positive.
		gameTimer = new Timer();
		gameTimer.scheduleAtFixedRate(gameTask, 0L, 75L);

		// Level width in pixels: 2880 for modes 1 to 3 and 360 for mode 4. The camera clamp in
		// play and the exit boxes in loadLevel use it.
		switch (gameMode) {

		case 1:
		case 2:
		case 3:
			levelWidth = 2880;
			break;
		case 4:
			levelWidth = 360;
			break;
		default:
			break;
		}
		// Passes the new mode to the player's configureBounds.
		player.configureBounds(gameMode);
	}

	/**
	 * Draws the level layers that are visible on screen.
	 */
	private void drawLayers() {
		// Make sure only level is drawn.
		int x = -(graphics.getTranslateX());
		int y = -(graphics.getTranslateY());
		// Clips to the visible screen in level coordinates, undoing any clip left by a transition.
		graphics.setClip(x, y, screenWidth, screenHeight);

		// Mode 4 paints its one layer directly, without a bounds check.
		if (gameMode == 4) {
			layers[0].paint(graphics, -graphics.getTranslateX(), -graphics.getTranslateY());
			return;
		}

		// Each layer spans its offset plus 12 px per column and row. A layer is painted only if
		// that box overlaps the view, and null entries are skipped.
		int rightX = x + screenWidth, bottomY = y + screenHeight;
		for (int i = layers.length - 1; i >= 0; i--) {
			if (layers[i] != null) {
				int lx, ly, lrx, lry;
				// layer cells are 12 pixels wide and high
				lrx = (lx = layers[i].getOffsetX())
						+ layers[i].getColumns() * 12;
				lry = (ly = layers[i].getOffsetY())
						+ layers[i].getRows() * 12;
				if (lx < rightX && ly < bottomY && lrx > x && lry > y) {
					layers[i].paint(graphics, x, y);
				}
			}
		}

	}

	/**
	 * 24-bit generator: seed = (seed * 0xdeece66d + 11) & 0xffffff. The upper 16 bits (0..65535)
	 * are taken modulo range, so range must be positive. Example: nextRandom(5) returns 0..4.
	 */
	static int nextRandom(int range) {
		return ((randomSeed = (randomSeed * 0xdeece66d + 11) & 0xffffff) >>> 8) % range;
	}

	/**
	 * Same step as nextRandom, mapped to -delta..delta-1. Example: delta 50 gives -50..49.
	 */
	private static int nextRandomSigned(int delta) {
		return ((randomSeed = (randomSeed * 0xdeece66d + 11) & 0xffffff) >>> 8) % (2 * delta) - delta;
	}

}
