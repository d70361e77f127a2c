/*
 * Runs the whole game on one canvas. A thread started by the constructor calls repaint once per
 * frame, and paint both updates and draws the state held in gameState. Every state change goes
 * through setState, which first tears down the state being left, then prepares the new one and
 * records previousState. Entering state 2 starts a LoaderThread; runLoadStep and getLoadProgress
 * expose loadStep and its counter, and paint calls finishLoading once loadProgress reaches 100.
 * Actors live in the shared actors array at the slot stored in their stats[1]; collectActors
 * rebuilds the active list and the y-sorted draw lists that updateActors and paintScene then use.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas: runs the frame loop, the state machine, scene loading and drawing.
 */
public final class MainCanvas extends Canvas implements Runnable
{
	/**
	 * Stored by the constructor before the game thread starts, so run can call notifyDestroyed on
	 * it once the loop ends.
	 */
	public static MIDlet midlet;

	/** Milliseconds per frame. */
	public static byte frameDelay = 60;

	/**
	 * Read from config.bin; sceneOffsets gets levelCount + 1 entries and levelAnimations one row
	 * per level.
	 */
	private static byte levelCount;

	/** Offsets of each level inside scenes.bin. */
	private static int[] sceneOffsets;

	/**
	 * Size of Animation.animations. Keep-sets passed to releaseUnused use animationCount / 64 + 1
	 * longs, one bit per animation id.
	 */
	private static short animationCount;

	public static short tileSetCount;

	/**
	 * Size of Animation.modules; releaseUnused builds its used-module bit set from it.
	 */
	private static short moduleCount;

	/** Animation ids used by each level. */
	private static short[][] levelAnimations;

	/**
	 * Length of the parallel class tables below, which are indexed by an actor's class id (info[0]
	 * or stats[0]).
	 */
	private static short classCount;

	private static short[] classIds;

	public static short[] classTypes;

	private static byte[] classParams;

	public static byte[] classFlags;

	private static byte[] classExtras;

	/**
	 * Section of string.bin loaded into strings when the scene is read.
	 */
	private static short sceneTextId;

	/**
	 * Tested through hasSceneFlag: bit 2 turns on the wave logic, bit 1 decides the hero's flag
	 * 1024 on level entry.
	 */
	private static int sceneFlags;

	/**
	 * Slots below this index in actors belong to the scene file; slots from it up to the end are
	 * filled at run time by createActor, cloneActor and the companion.
	 */
	private static short sceneActorCount;

	public static String[] strings;

	private static short dialogIconAnim;

	public static short publicIconAnim;

	public static short uiAnim;

	/**
	 * Five animation states for inline dialog icons; paintDialogText uses entries 1 to 4, one per
	 * icon on the page.
	 */
	private static short[][] dialogIconStates;

	public static boolean running;

	/**
	 * State to return to after trailers and the store; setState never stores 14 here.
	 */
	public static byte previousState;

	public static byte gameState;

	/**
	 * Frames spent in the current state; setState resets it and paint increments it before the
	 * state switch.
	 */
	private static int stateFrames;

	private static byte previousLevel;

	public static byte level;

	public static boolean actorsPaused = false;

	public static byte gameMode = 0;

	public static boolean fatalError = false;

	public static boolean suspended = false;

	public static boolean testMode = false;

	public static boolean returnToMenu = false;

	private static Image skipImage = null;

	public static boolean firstRun = true;

	private static short[] autoPlayAnimState = new short[2];

	private static short autoPlayAction = 65;

	public static boolean vibrationEnabled = false;

	private static long lastFrameTime = 0L;

	public static boolean paused = false;

	public static boolean resumeAllowed = true;

	public static int bonusCount = 0;

	public static boolean autoResumed = false;

	/**
	 * Set to 1 by keyPressed when raw key 6 arrives in the store state; paint then ends the pause
	 * automatically.
	 */
	private static short pauseKeyCount = 0;

	public static int resumeDelay = 0;

	private static boolean logoShown = false;

	/**
	 * Copied from warpPosX, warpPosY and warpDir when the cover transition finishes, and applied
	 * by finishLoading in load mode 2.
	 */
	private static int warpX;

	private static int warpY;

	private static int warpDirection;

	public static boolean demoMode = false;

	private static Image logo1;

	private static Image logo2;

	private static Image logo3;

	private static Image currentImage;

	private static byte selection = 0;

	/**
	 * x, y, width, height of the about and help text areas, set when those screens open.
	 */
	private static short[] textBox = new short[4];

	public static final String[] MENU_ITEMS =
	{ "Chơi mới", "Chơi tiếp", null, "QQ", "Bảng điểm tích lũy", "QQ", "Giới thiệu", "Trợ giúp", "Thoát", "Game khác" };

	private static byte menuIndex = 0;

	/**
	 * -2 plays the title animation, -1 shows the item list, and other values are the index of the
	 * opened item's screen.
	 */
	private static byte menuState = -1;

	private static final String[] MUSIC_OPTIONS =
	{ "Âm nhạc mở", "Âm nhạc tắt" };

	/**
	 * One state per action of animation 10, sized on entering the menu. For item n, action 5 + 2n
	 * plays when it is selected and 6 + 2n loops afterwards.
	 */
	private static short[][] menuAnimStates = null;

	private static boolean confirmDelete = false;

	private static byte recommendIndex = 0;

	private static boolean menuItemAnimating = false;

	private static boolean titleAnimating = true;

	private static Image[] recommendImages = null;

	/** Name colour of each save slot, indexed by the hero's profession. */
	private static int[] slotColors =
	{ 0xffffff, 0xff0000, 0x0000ff, 0xfa6a0a };

	public static boolean transitionActive = false;

	private static boolean transitionZooming = false;

	/**
	 * Inset of the cover window from the screen's top-left corner; during the zoom phase it is the
	 * window's corner.
	 */
	private static short coverX = 0;

	private static short coverY = 0;

	private static short coverStepX = 0;

	private static short coverStepY = 0;

	private static short coverSize = 80;

	private static Image coverImage = null;

	private static short[] coverAnimState = null;

	public static byte warpLevel;

	public static short warpPosX;

	public static short warpPosY;

	public static short warpDir;

	/**
	 * How finishLoading places the hero: 0 new game, 1 continue from save, 2 warp, 3 hero rebuilt
	 * from the scene data, 4 saved hero placed at warpPosX and warpPosY.
	 */
	private static byte loadMode;

	private static int waveTimer = 0;

	public static boolean waveActive = false;

	public static boolean bossWave = false;

	private static boolean waveFinished = false;

	/**
	 * Number of removed respawnable actors counted during the wave clearing phase before that
	 * phase ends.
	 */
	public static byte waveEnemies = 4;

	public static int waveKills = 0;

	public static boolean waveAnnounced = false;

	public static boolean waveClearing = false;

	public static boolean waveReady = true;

	private static byte introFrames = 0;

	public static AniPlayer aniPlayer;

	public static short dialogType;

	public static short dialogActorId;

	public static short dialogAction;

	public static short dialogTextId;

	private static Fighter dialogActor;

	private static String dialogText;

	private static int dialogSignCount;

	/**
	 * Triples of {text position, kind, value}; kind 0 breaks the line, 1 draws an icon, 2 sets a
	 * colour from Util.colors and 3 restores white.
	 */
	private static short[] dialogSigns;

	private static int dialogColor;

	private static int dialogEndColor;

	/**
	 * dialogStart and dialogEnd delimit the part of dialogText on the current page;
	 * paintDialogText lowers dialogEnd when the page runs out of lines.
	 */
	private static int dialogStart;

	private static int dialogEnd;

	/**
	 * x, y, width, height of the current dialog, death or option box; bubbles from
	 * computeDialogBox add the speaker's screen x and a point 40 px above its y.
	 */
	private static short[] dialogBox;

	private static Animation dialogAnimation = null;

	private static short[] dialogAnimState = new short[2];

	private static byte dialogIconCount = 18;

	private static short autoPlayTimer = 0;

	private static boolean dialogReady = false;

	private static short captionAlpha = 0;

	private static byte captionPhase = 0;

	private static byte slidePhase = 0;

	private static byte slideTimer = 0;

	public static int cameraSpeed;

	private static int cameraStepX;

	private static int cameraStepY;

	public static int cameraTargetX;

	public static int cameraTargetY;

	private static int cameraX;

	private static int cameraY;

	/**
	 * Frames left in a camera move; each frame moves the centre by cameraStepX and cameraStepY.
	 */
	private static int cameraSteps;

	private static short loadProgress;

	/**
	 * Raw data of each scene actor as read from scenes.bin; element 0 is the class id and entry 0
	 * must describe the hero.
	 */
	public static short[][] sceneActors = null;

	public static byte mapActorId = 0;

	public static byte containerType = 0;

	public static short npcActorId = 0;

	public static byte weatherType = -1;

	public static byte sceneMode = 0;

	private static byte baseMonsterLevel = 0;

	public static int cameraLeft;

	public static int cameraTop;

	/** Visible screen rectangle in map coordinates. */
	public static short[] viewRect = new short[4];

	/** Screen rectangle enlarged by one screen on each side. */
	private static short[] activeRect = new short[4];

	private static boolean cameraLocked = false;

	private static Fighter cameraTarget;

	/**
	 * Actor the camera follows after loading, taken from the scene settings object.
	 */
	private static short cameraActorId;

	public static int trailerIndex;

	public static int trailerFrame;

	public static int trailerTime;

	private static int trailerCount;

	private static short[] trailerLengths;

	private static byte[] trailerActorCounts;

	private static short[][] trailerActors;

	/**
	 * Per trailer and actor, the raw movement data, nine bytes per action.
	 */
	public static byte[][][] trailerActions;

	public static Fighter trailerActor;

	public static InteractiveActor activeDialog = null;

	/**
	 * Index in activeActors where updateActors continues after an actor started a script; -1
	 * starts from the beginning.
	 */
	private static int resumeIndex = -1;

	private static short pauseTimer = 0;

	/** Saved actor states of visited levels, keyed by level number. */
	public static Hashtable levelStates = new Hashtable();

	public static Hero2 hero;

	public static short[] heroInfo = null;

	private static short lastActorId;

	/**
	 * Hero at slot 0, scene actors at their scene index, extras above sceneActorCount; sized
	 * sceneActorCount + 70 by createActors.
	 */
	public static Fighter[] actors;

	public static short activeCount;

	public static short[] activeActors = new short[120];

	public static byte drawCount;

	/**
	 * Slots of drawn actors ordered by descending y; paintScene draws from the end, so actors
	 * lower on screen are drawn last and overlap those above.
	 */
	public static short[] drawList = new short[60];

	private static byte overlayCount;

	/**
	 * Effect actors (class type 9), drawn after all drawList actors.
	 */
	private static short[] overlayList = new short[30];

	private static byte extraCount;

	private static short[] extraList = new short[10];

	private static byte trailerActorCount;

	private static short[] trailerActorIds = new short[120];

	/** Screen effects: [0] shake, [1] flash, [2] fade; each holds {frames, parameter}. */
	private static short[][] effects = new short[5][2];

	/**
	 * 0 raises fadeAlpha towards 255, 1 lowers it towards 0.
	 */
	private static short fadeDirection = 0;

	private static short fadeAlpha = 0;

	private static short fadeStep = 0;

	private static byte effectMode = 0;

	/**
	 * While set and fadeAlpha is 255, paintEffects keeps the screen covered in the fade colour.
	 */
	private static boolean fadeHold = true;

	private static boolean shakeFlip = false;

	private static short flashFrame = 0;

	private static short[] messageIcons = new short[4];

	/**
	 * Ring of four messages with matching messageIcons and messageTimers; messageHead is the
	 * oldest entry and messageCount how many follow it.
	 */
	private static String[] messages = new String[4];

	private static short[] messageTimers = new short[4];

	private static byte messageDuration = 50;

	private static byte messageCount = 0;

	private static byte messageHead = 0;

	private static short messageBaseY = 170;

	private static String promptText = null;

	/**
	 * -1 means no prompt, 0 a toast drawn over play, 1 and 2 prompts that take over the whole
	 * frame.
	 */
	private static byte promptType = -1;

	private static byte promptAnswer = -1;

	private static byte promptTimer = 0;

	private static short[] promptBox = new short[4];

	private static byte promptId = -1;

	public static String[] prompts = null;

	private static String optionTitle;

	private static String[] options;

	public static byte optionId;

	private static int optionIndex;

	public static boolean buffActive = false;

	public static boolean buffShown = false;

	private static String noticeText = "";

	private static boolean noticeVisible = false;

	public static boolean noticeCompact = true;

	public static boolean bannerVisible = false;

	public static boolean levelBanner = false;

	private static boolean waveBanner = false;

	private static String waveText = "";

	public static short bannerTimer = 0;

	public static short tipIndex = 0;

	private static short[] bannerBox = null;

	/**
	 * 0 while a banner comes in, 1 while it goes out.
	 */
	private static byte bannerPhase = 0;

	private static int bannerAlpha = 0;

	private static boolean promoActive = false;

	private static short promoTimer = 0;

	/**
	 * Creates the shared AniPlayer and gives it 50 slots for animation records and their states
	 * when the constructor left them null; paintScene walks these slots.
	 */
	static
	{
		AniPlayer player = new AniPlayer();

		if (player.anims == null)
		{
			player.anims = new short[50][];
		}

		if (player.states == null)
		{
			player.states = new short[50][];
		}

		aniPlayer = player;
	}

	/**
	 * Draws an icon from the public icon animation.
	 * @param g graphics context
	 * @param iconId icon number
	 * @param offsetX x position
	 * @param offsetY y position
	 */
	public static final void drawPublicIcon(Graphics g, int iconId, short offsetX, short offsetY)
	{
		// Negative ids are logged and skipped; paintMessages passes ids parsed from message text
		// here.
		if (iconId < 0)
		{
			Log.error("drawPublicIcon() iconId < 0");

			return;
		}

		Animation.animations[publicIconAnim].paintFrame(g, iconId, 0, offsetX, offsetY, false);
	}

	/**
	 * Creates the canvas and starts the game thread.
	 * @param midlet
	 */
	public MainCanvas(MIDlet midlet)
	{
		// Both states start at -1 so the first setState(0) has no state to tear down and records
		// -1 as the previous state.
		gameState = -1;

		previousState = -1;

		Device.init();

		Script.initScripts();

		Script.initVariables();

		// Allocates Animation.animations, Animation.modules and TileMap.objects, reads the class
		// tables and loads string section 0 and the game data.
		loadConfig();

		TileMap.init();

		Hud.init();

		Util.init();

		Util.initTables();

		GameText.init();

		SaveData.loadSlots();

		setState((byte) 0);

		setFullScreenMode(true);

		TextRenderer.init();

		MainCanvas.midlet = midlet;

		// Started last, after midlet is stored, because run uses it when the loop stops.
		new Thread(this).start();
	}

	/**
	 * Frame loop: updates input, repaints and waits so that one frame lasts frameDelay ms.
	 */
	public final void run()
	{
		running = true;
		// Each pass gives Clock the milliseconds since the previous frame start, samples the keys,
		// paints synchronously through serviceRepaints and then yields until frameDelay ms have
		// passed. For example, with frameDelay 60 and a 25 ms paint, the loop yields for about 35
		// ms; a paint over 60 ms gets no wait.
		lastFrameTime = System.currentTimeMillis();

		while (running)
		{
			long frameStart = System.currentTimeMillis();

			Clock.update((byte) 0, (int) (frameStart - lastFrameTime));

			KeyState.update();

			repaint();
			serviceRepaints();

			while (frameStart + frameDelay > System.currentTimeMillis())
			{
				Thread.yield();
			}
			lastFrameTime = frameStart;
		}

		if (!running)
		{
			// Reached once running is cleared, by the exit screen or by prompts 28 and 29: the
			// menu and all level data are dropped before the MIDlet is destroyed.
			clearMenu();
			releaseResources(true);
			TileMap.reset();
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Updates and draws the current game state once per frame.
	 */
	public final void paint(Graphics g)
	{
		// While paused, outside the store the frame shows only the pause screen until key mask
		// 8192 resumes sound and play. In the store state the pause is dropped on the next frame.
		if (paused)
		{
			if (gameState != 14)
			{
				fillScreen(g, 0);
				TextRenderer.drawText(g, "Tạm dừng...", 160, 120, Graphics.HCENTER | Graphics.TOP, 0xffffff);
				TextRenderer.drawText(g, "Trở về", 320, 240, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
			}

			// Raw key 6 in the store ends the pause and sets autoResumed and resumeDelay;
			// Util.random(100) % 5 + 2 turns a draw of 37 into a delay of 4.
			if (gameState == 14 && pauseKeyCount == 1)
			{
				if (resumeDelay == 0)
				{
					resumeDelay = Util.random(100) % 5 + 2;
				}

				paused = false;
				autoResumed = true;
				resumeAllowed = false;
			}

			if (gameState != 14)
			{
				if (KeyState.isPressed(8192))
				{
					Sound.resume();

					paused = false;

					KeyState.reset();

					return;
				}
			}
			else
			{
				paused = false;
			}
			return;
		}

		// Prompts of type 1 and 2 replace the whole frame, so no state updates while they show;
		// type 0 toasts are drawn inside the playing state.
		if (promptType > 0)
		{
			paintPrompt(g);
			return;
		}

		stateFrames++;

		stateSwitch: switch (gameState)
		{
			case 0: // logo
				// Each loaded logo shows for 15 frames; a missing logo falls through to the next
				// test. After frame 45 the menu opens with the title animation.
				if (stateFrames < 15 && logo1 != null)
				{
					currentImage = logo1;
				}
				else if (stateFrames < 30 && logo2 != null)
				{
					currentImage = logo2;
				}
				else if (stateFrames < 45 && logo3 != null)
				{
					currentImage = logo3;
				}
				else
				{
					setState((byte) 1);
					menuState = -2;
				}

				// Each case updates first and draws only if it is still in the same state, because
				// setState may already have released what the drawing needs.
				if (gameState == 0)
				{
					fillScreen(g, 0xffffff);

					if (currentImage != null)
					{
						g.drawImage(currentImage, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
					}
				}

				break;
			case 1: // main menu
				// The delete confirmation takes all menu input: key mask 20480 deletes the current
				// slot if it holds a hero, key mask 8192 only closes it.
				if (confirmDelete)
				{
					if (KeyState.isPressed(20480))
					{
						if (SaveData.heroes[SaveData.currentSlot - 1] != null)
						{
							SaveData.delete(SaveData.currentSlot);
						}

						confirmDelete = false;
					}

					if (KeyState.isPressed(8192))
					{
						confirmDelete = false;
					}
				}
				else
				{
					switch (menuState)
					{
						case -2: // title animation
							// Leaves the title once the drawing code has cleared titleAnimating
							// and KeyState.isPressed(0) is false.
							if (!titleAnimating && !KeyState.isPressed(0))
							{
								menuState = -1;
							}
							break;
						case -1: // menu list
							if (KeyState.isPressed(20480))
							{
								switch (menuIndex)
								{
									case 0: // new game
										GameText.prepareNewGame();
										menuState = 0;
										break;
									case 1: // continue
										if (KeyState.isPressed(20480))
										{
											// Needs a save and a hero loaded for the last used
											// slot; otherwise prompt 0 appears as type 1. keepSlot
											// then drops every other slot's hero.
											if (SaveData.hasSave && SaveData.heroes[SaveData.lastSlot - 1] != null)
											{
												SaveData.currentSlot = SaveData.lastSlot;
												continueGame(SaveData.lastSlot);
												keepSlot((byte) (SaveData.lastSlot - 1));
											}
											else
											{
												showPrompt((byte) 1, (byte) 0);
											}
										}
										break;
									case 2: // music
										// Preselects the line that matches the current sound
										// setting.
										selection = Sound.enabled ? (byte) 0 : (byte) 1;
										menuState = 2;
										break;
									case 5:
										if (GameMain.headerText != null)
										{
											GameMain.openUrl(GameMain.headerText, true);
										}
										break;
									case 6: // about
										// Centres a 240 by 200 area: x = (320 - 240) >> 1 = 40, y
										// = (240 - 200) >> 1 = 20.
										textBox[2] = 240;
										textBox[3] = 200;
										textBox[0] = (short) ((320 - textBox[2]) >> 1);
										textBox[1] = (short) ((240 - textBox[3]) >> 1);
										menuState = 6;
										break;
									case 7: // help
										menuState = 7;

										textBox[2] = 240;
										textBox[3] = 120;
										textBox[0] = (short) ((320 - textBox[2]) >> 1);
										textBox[1] = (short) ((240 - textBox[3]) >> 1);

										// Centres a 240 by 120 area at (40, 60) and splits the
										// help text into pages that fit it.
										Util.layoutPages(GameText.helpText, textBox);
										break;
									case 8: // exit
										menuState = 8;
										break;
									case 9: // other games
										recommendIndex = 0;
										// The two images are loaded when this screen opens and
										// dropped when it closes.
										recommendImages = new Image[2];
										recommendImages[0] = Util.loadImage("recommend1");
										recommendImages[1] = Util.loadImage("recommend2");
										menuState = 9;
										break;
									default:
										break;
								}
								break;
							}

							// Key masks 1 and 4 move back, 2 and 8 forward, wrapping and skipping
							// null or empty names. Forward from 1 lands on 2, which is null, so it
							// moves on to 3; back from 0 gives (0 - 1 + 10) % 10 = 9.
							if (!KeyState.isPressed(1) && !KeyState.isPressed(4))
							{
								if (!KeyState.isPressed(2) && !KeyState.isPressed(8))
								{
									break;
								}

								menuIndex = (byte) ((menuIndex + 1) % MENU_ITEMS.length);

								while (MENU_ITEMS[menuIndex] == null || MENU_ITEMS[menuIndex].equals(""))
								{
									menuIndex = (byte) ((menuIndex + 1) % MENU_ITEMS.length);
								}

								menuItemAnimating = true;

								// Rewinds the new item's selection action so it plays from its
								// first frame; the drawing code clears menuItemAnimating when it
								// ends.
								menuAnimStates[5 + (menuIndex << 1)][0] = 0;
								menuAnimStates[5 + (menuIndex << 1)][1] = 0;
								break;
							}

							menuIndex = (byte) ((menuIndex - 1 + MENU_ITEMS.length) % MENU_ITEMS.length);

							while (MENU_ITEMS[menuIndex] == null || MENU_ITEMS[menuIndex].equals(""))
							{
								menuIndex = (byte) ((menuIndex - 1) % MENU_ITEMS.length);
							}

							menuItemAnimating = true;

							menuAnimStates[5 + (menuIndex << 1)][0] = 0;
							menuAnimStates[5 + (menuIndex << 1)][1] = 0;
							break;
						case 0: // save slot selection
							// updateSlotSelection keeps currentSlot in 1..3; key mask 16 asks to
							// delete only when the slot holds a hero.
							updateSlotSelection();
							if (KeyState.isPressed(16))
							{
								if (SaveData.heroes[SaveData.currentSlot - 1] != null)
								{
									confirmDelete = true;
								}
								break;
							}

							if (KeyState.isPressed(20480))
							{
								// An empty slot starts a new game at level 0; an occupied one
								// continues it. Either way only the chosen slot's hero is kept.
								if (SaveData.heroes[SaveData.currentSlot - 1] == null)
								{
									loadMode = 0;

									changeLevel((byte) 0);
								}
								else
								{
									continueGame(SaveData.currentSlot);
								}

								keepSlot((byte) (SaveData.currentSlot - 1));
								break;
							}

							if (KeyState.isPressed(8192))
							{
								menuState = -1;
							}
							break;
						case 2: // music setting
							if (KeyState.isPressed(8192))
							{
								menuState = -1;
								break;
							}

							if (KeyState.isPressed(2))
							{
								selection = 1;
								break;
							}

							if (KeyState.isPressed(1))
							{
								selection = 0;
								break;
							}

							// Confirming returns to the list; volume changes only when the choice
							// differs from the current state.
							if (KeyState.isPressed(20480))
							{
								menuState = -1;
								switch (selection)
								{
									case 0:
										if (!Sound.enabled)
										{
											Sound.volume = 100;
											Sound.setVolume(100);
										}
										break;
									case 1:
										if (Sound.enabled)
										{
											Sound.setVolume(0);
											menuState = -1;
										}
										break;
									default:
										break;
								}
							}
							break;
						case 5:
							if (KeyState.isPressed(20480))
							{
								GameMain.openUrl(GameMain.headerText, true);
								break;
							}

							if (KeyState.isPressed(8192))
							{
								menuState = -1;
							}
							break;
						case 6:
							if (KeyState.isPressed(8192))
							{
								menuState = -1;
							}
							break;
						case 7:
							if (KeyState.isPressed(8192))
							{
								menuState = -1;
							}

							if (KeyState.isPressed(4))
							{
								Util.previousPage();
							}

							if (KeyState.isPressed(8))
							{
								Util.nextPage();
							}
							break;
						case 8:
							if (KeyState.isPressed(8192))
							{
								menuState = -1;
								break;
							}

							if (KeyState.isPressed(20480))
							{
								if (GameMain.footerText != null)
								{
									GameMain.openUrl(GameMain.footerText, true);
								}

								running = false;
							}
							break;
						case 9:
							if (KeyState.isPressed(4))
							{
								recommendIndex = 0;
							}

							if (KeyState.isPressed(8))
							{
								recommendIndex = 1;
							}

							// mainValues and mainNames are indexed by recommendIndex, 0 or 1,
							// matching the two images.
							if (KeyState.isPressed(4096))
							{
								GameMain.openUrl(GameMain.mainValues[recommendIndex], true);
							}

							if (KeyState.isPressed(8192))
							{
								menuState = -1;
								recommendIndex = 0;
								recommendImages = null;
							}
							break;
						default:
							break;
					}
				}

				if (1 == gameState)
				{
					switch (menuState)
					{
						case -2:
							// Animation state {0, 0} is taken as the end of a play. Action 1 plays
							// once over action 0; after that, actions 2 and 4 are drawn.
							Animation.animations[10].paint(g, 0, menuAnimStates[0], 160, 120, false);
							if (titleAnimating)
							{
								Animation.animations[10].paint(g, 1, menuAnimStates[1], 160, 120, false);
								if (menuAnimStates[1][0] == 0 && menuAnimStates[1][1] == 0)
								{
									titleAnimating = false;
								}
								break;
							}

							Animation.animations[10].paint(g, 2, menuAnimStates[2], 160, 120, false);
							Animation.animations[10].paint(g, 4, menuAnimStates[4], 160, 120, false);
							break;
						case -1:
							Animation.animations[10].paint(g, 0, menuAnimStates[0], 160, 120, false);
							Animation.animations[10].paint(g, 2, menuAnimStates[2], 160, 120, false);

							// The list screen draws the selected name at y 190 over a background
							// strip covering the lower half.
							Util.prepareBackground((byte) 3, 1);
							Util.drawBackground(g, Util.background, 0, 120, 320, 120);
							TextRenderer.drawText(g, MENU_ITEMS[menuIndex], 160, 190, Graphics.HCENTER | Graphics.TOP, 0xffffff);

							if (menuItemAnimating)
							{
								Animation.animations[10].paint(g, 5 + (menuIndex << 1), menuAnimStates[5 + (menuIndex << 1)], 160, 120, false);
								if (menuAnimStates[5 + (menuIndex << 1)][0] == 0 && menuAnimStates[5 + (menuIndex << 1)][1] == 0)
								{
									menuItemAnimating = false;
								}
								break;
							}

							Animation.animations[10].paint(g, 6 + (menuIndex << 1), menuAnimStates[6 + (menuIndex << 1)], 160, 120, false);
							break;
						case 0:
							fillScreen(g, 0);

							Animation.animations[10].paint(g, 3, menuAnimStates[3], 160, 120, false);

							paintSlots(g);

							TextRenderer.drawTextShadowed(g, "Bấm 0 để xóa lưu trữ", 1, 1, Graphics.LEFT | Graphics.TOP, 0xf0f000, 0x46475a);
							break;
						case 2:
							fillScreen(g, 0);

							for (int i = 0; i < 2; ++i)
							{
								TextRenderer.drawText(g, MUSIC_OPTIONS[i], 160, 120 + (i * 22), Graphics.HCENTER | Graphics.TOP, i == selection ? 0xff0000 : 0xffffff);
							}

							TextRenderer.drawText(g, "Xác nhận", 0, 240, Graphics.LEFT | Graphics.BOTTOM, 0xffffff);
							TextRenderer.drawText(g, "Trở về", 320, 240, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
							break;
						case 5:
							fillScreen(g, 0);

							TextRenderer.drawText(g, "Xác nhận phỏng vấn?", 160, 120, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff);

							TextRenderer.drawText(g, "Xác nhận", 0, 240, Graphics.LEFT | Graphics.BOTTOM, 0xffffff);
							TextRenderer.drawText(g, "Trở về", 320, 240, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
							break;
						case 6:
							fillScreen(g, 0);

							Util.drawWrappedText(g, GameText.aboutText, (short) 0, textBox, Graphics.HCENTER | Graphics.TOP, 0xffffff);
							TextRenderer.drawText(g, "Trở về", 320, 240, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
							break;
						case 7:
							fillScreen(g, 0);

							TextRenderer.drawText(g, "Trợ giúp", textBox[0], textBox[1] - 10, Graphics.LEFT | Graphics.BOTTOM, 0xffffff);
							// Header shows page n of total; next and previous labels appear only
							// when such a page exists.
							TextRenderer.drawText(g, (Util.currentPage + 1) + "/" + Util.pages.length, textBox[0] + textBox[2], textBox[1] - 10, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);

							g.setColor(0x666666);
							g.drawLine(textBox[0], textBox[1] - 5, textBox[0] + textBox[2], textBox[1] - 5);
							g.drawLine(textBox[0], textBox[1] + textBox[3] + 10, textBox[0] + textBox[2], textBox[1] + textBox[3] + 10);

							if (Util.currentPage < Util.pages.length - 1)
							{
								TextRenderer.drawText(g, "Sau", textBox[0] + textBox[2], textBox[1] + textBox[3] + 15, Graphics.RIGHT | Graphics.TOP, 0xffffff);
							}

							if (Util.currentPage > 0)
							{
								TextRenderer.drawText(g, "Trước", textBox[0], textBox[1] + textBox[3] + 15, Graphics.LEFT | Graphics.TOP, 0xffffff);
							}

							Util.paintPage(g, GameText.helpText, textBox, 0xcccccc);

							TextRenderer.drawText(g, "Trở về", 320, 240, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
							break;
						case 8:
							fillScreen(g, 0);

							TextRenderer.drawText(g, "Bạn muốn thoát khỏi trò chơi?", 160, 120, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff);

							TextRenderer.drawText(g, "Xác nhận", 0, 240, Graphics.LEFT | Graphics.BOTTOM, 0xffffff);
							TextRenderer.drawText(g, "Hủy bỏ", 320, 240, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
							break;
						case 9:
							fillScreen(g, 0);

							Hud.scrollOffset = 0;

							g.drawImage(recommendImages[recommendIndex], 160, 0, Graphics.HCENTER | Graphics.TOP);

							// The name box runs from 5 px below the image to 60 px above the
							// screen bottom; an image 100 px high gives y 105 and height 240 - 105
							// - 60 = 75.
							Hud.drawTextBox(g, GameMain.mainNames[recommendIndex], new short[] {5, (short) (recommendImages[recommendIndex].getHeight() + 5), 310, (short) (240 - (recommendImages[recommendIndex].getHeight() + 5) - 60) }, 0xffffff);

							if (recommendIndex == 1)
							{
								TextRenderer.drawText(g, "<<", 140, 225, Graphics.LEFT | Graphics.BOTTOM, 0xffffff);
							}

							if (recommendIndex == 0)
							{
								TextRenderer.drawText(g, ">>", 180, 225, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
							}

							TextRenderer.drawText(g, "Download", 0, 240, Graphics.LEFT | Graphics.BOTTOM, 0xffffff);
							TextRenderer.drawText(g, "Trở về", 320, 240, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
							break;
						default:
							break;
					}

					if (confirmDelete)
					{
						g.setColor(0x000000);
						// The confirmation is drawn over whatever menu screen is below, in a black
						// band from y 90 to 170.
						g.fillRect(0, 90, 320, 80);

						Util.drawWrappedText(g, "Bạn có muốn xóa lưu trữ không?", (short) 0, new short[] {5, 95, 310, 50 }, Graphics.HCENTER | Graphics.TOP, 0xffffff);
						TextRenderer.drawText(g, "Có", 5, 165, Graphics.LEFT | Graphics.BOTTOM, 0xffffff);
						TextRenderer.drawText(g, "Không", 315, 165, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
					}
				}

				break;
			case 2: // loading
				// finishLoading switches to state 3, so the loading screen is not drawn on that
				// frame.
				if (loadProgress >= 100)
				{
					finishLoading();
				}

				if (2 == gameState)
				{
					paintLoading(g);
				}
				break;
			case 3: // playing
				if (hasSceneFlag((byte) 2) && (waveActive || bossWave))
				{
					// Wave scenes time each wave in frames: 100 normally, 333 when Script.vars[53]
					// is 10 or for a boss wave. At the default 60 ms frame, 100 frames last about
					// 6 s.
					int maxTime = 100;
					if (Script.vars[53] == 10)
					{
						maxTime = 333;
					}

					if (bossWave)
					{
						maxTime = 333;
						Script.vars[53] = 0;
					}

					// The timer is tested before it increments, so the wave stays active for
					// counts 0 to maxTime - 1 and ends on the frame the count reaches maxTime.
					waveActive = waveTimer++ < maxTime;

					waveFinished = !waveActive;

					if (waveFinished)
					{
						bossWave = false;
						hideBanner();
						bannerVisible = true;
						waveBanner = true;
						waveAnnounced = true;

						// The banner text numbers the values from Script.vars[54] and
						// Script.vars[53] starting at 1, and the timer restarts for the next wave.
						waveText = " thứ " + (Script.vars[54] + 1) + "Lần -" + " thứ " + (Script.vars[53] + 1) + "Sóng";

						waveTimer = 0;
					}
				}

				// introFrames counts only frames without an active dialog; the level name banner
				// appears on the fifth one. finishLoading resets the count.
				if (introFrames < 5 && activeDialog == null && ++introFrames == 5)
				{
					bannerVisible = true;
					levelBanner = true;
					bannerTimer = 0;
				}

				// Lists are rebuilt before the update so removed actors are skipped, trailer
				// actors stay active off screen, and the camera follows the target's new position.
				collectActors();

				addTrailerActors();

				updateActors((byte) 3);

				updateCamera();

				// Script.vars[57] is the remaining buff time, decremented once per playing frame
				// while buffActive.
				if (buffActive && --Script.vars[57] <= 0)
				{
					buffActive = false;
					buffShown = false;
				}

				// promoTimer cycles through 0..99, so startPromo runs on every fifth playing frame
				// while promoActive is set.
				if (promoActive && (promoTimer = (short) ((promoTimer + 1) % 100)) % 5 == 0)
				{
					startPromo();
				}

				if (hero != null && hero.hasFlag(128))
				{
				}

				// The left soft key opens the in-game menu.
				if (KeyState.isPressed(4096))
				{
					setState((byte) 10);
				}

				if (3 == gameState)
				{
					paintGame(g);

					if (promptType == 0)
					{
						paintPrompt(g);
					}
				}
				break;
			case 4: // hero died
				if (KeyState.isPressed(1))
				{
					if (hero.hasTown)
					{
						// With a town there are three rows (0..2), clamped at both ends; without
						// one, up selects 0 and down selects 1.
						selection = selection - 1 < 0 ? (byte) 0 : --selection;
					}
					else
					{
						selection = 0;
					}
				}
				else if (KeyState.isPressed(2))
				{
					if (hero.hasTown)
					{
						selection = selection + 1 > 2 ? (byte) 2 : ++selection;
					}
					else
					{
						selection = 1;
					}
				}

				if (KeyState.isPressed(20480))
				{
					if (hero.hasTown)
					{
						switch (selection)
						{
							case 0: // revive
								// Free revives go through hero.retire and resume play; with none
								// left, GameMain.selectIndex(1, false) is called instead.
								if (Hero2.stockCount > 0)
								{
									hero.retire();

									setState((byte) 3);
									break;
								}

								GameMain.selectIndex((byte) 1, false);
								break;
							case 1: // back to town
								// Returning to town sets attributes[0] to 50 and removes a tenth
								// of experience and money by integer division, so 1234 money
								// becomes 1234 - 123 = 1111.
								hero.attributes[0] = 50;
								hero.experience -= hero.experience / 10;
								hero.money -= hero.money / 10;
								hero.riding = false;
								hero.setFlag(16);
								hero.setFlag(64);
								hero.setFlag(8);

								// Targets the centre of tile (15, 13) on level 15; with 16 px
								// tiles that is (248, 216). The cover transition then performs the
								// warp.
								warpLevel = 15;
								warpPosX = (short) (15 * TileMap.getTileWidth() + (TileMap.getTileWidth() >> 1));
								warpPosY = (short) (13 * TileMap.getTileHeight() + (TileMap.getTileHeight() >> 1));
								warpDir = 3;

								resetLevelProgress();

								setState((byte) 11);
								break;
							case 2: // main menu
								setState((byte) 1);
								break;
							default:
								break;
						}
					}
					else
					{
						switch (selection)
						{
							case 0: // revive
								if (Hero2.stockCount > 0)
								{
									hero.retire();

									setState((byte) 3);
									break;
								}

								GameMain.selectIndex((byte) 1, false);
								break;
							case 1: // main menu
								setState((byte) 1);
								break;
							default:
								break;
						}
					}
				}

				if (4 == gameState)
				{
					// Only the map is drawn behind the death box; its rows are 16 px apart, and
					// the selected one is red.
					TileMap.draw(g, cameraLeft, cameraTop);

					if (Util.openBox(g, dialogBox, 0x80151e4a))
					{
						short y = (short) (dialogBox[1] + 4);
						TextRenderer.drawText(g, "Bạn đã tử vong! Mời lựa chọn ", dialogBox[0] + (dialogBox[2] >> 1) + 3, y, Graphics.HCENTER | Graphics.TOP, 0xffffff);
						g.setColor(0xffffff);

						if (Hero2.stockCount > 0)
						{
							y += 16;
							TextRenderer.drawText(g, "( còn thừa" + Hero2.stockCount + " lần hồi sinh miễn phí)", dialogBox[0] + (dialogBox[2] >> 1) + 3, y, Graphics.HCENTER | Graphics.TOP, 0x29760c);
						}

						y += 16;
						g.drawLine(dialogBox[0] + 8, y, dialogBox[0] + dialogBox[2] - 8, y);

						y += 6;
						TextRenderer.drawText(g, "Hồi sinh", dialogBox[0] + (dialogBox[2] >> 1) + 3, y, Graphics.HCENTER | Graphics.TOP, selection == 0 ? 0xff0000 : 0xffffff);

						y += 16;
						if (hero.hasTown)
						{
							TextRenderer.drawText(g, "Về thành chủ (kinh nghiệm -10%, tiền -10%)",
							   dialogBox[0] + (dialogBox[2] >> 1) + 3,
							   y,
							   Graphics.HCENTER | Graphics.TOP,
							   selection == 1 ? 0xff0000 : 0xffffff);
							y += 16;
						}

						TextRenderer.drawText(g, "Về menu chính", dialogBox[0] + (dialogBox[2] >> 1) + 3, y, Graphics.HCENTER | Graphics.TOP, selection == (hero.hasTown ? 2 : 1) ? 0xff0000 : 0xffffff);

						dialogReady = true;
					}
				}

				break;
			case 5:
				setState((byte) 1);

				if (5 == gameState)
				{
				}
				break;

			case 6: // trailer
				collectActors();

				addTrailerActors();

				updateActors((byte) 2);

				// trailerTime advances by 3 per frame. When trailerFrame reaches the trailer's
				// length, the previous state is restored and the camera is not updated that frame.
				trailerTime += 3;

				if (++trailerFrame >= trailerLengths[trailerIndex])
				{
					setState(previousState);
				}
				else
				{
					updateCamera();
				}

				TileMap.markDirty();

				TileMap.markDirty();

				if (6 == gameState)
				{
					paintScene(g);
				}
				break;
			case 7: // script
				Script.update();

				if (7 == gameState)
				{
					Script.paint(g);
				}
				break;
			case 8: // dialog
				if (Script.parallel)
				{
					Script.runParallel();
				}

				dialogInput:
				{
					// A finished or skipped script returns to state 7 with dialogStart moved to
					// dialogEnd. The skip image is loaded on first need and dropped when leaving
					// state 8.
					if (Script.finished)
					{
						dialogStart = dialogEnd;
						setState((byte) 7);
					}
					else
					{
						if (Script.skippable)
						{
							if (skipImage == null)
							{
								skipImage = Util.loadImage("skip");
							}

							if (KeyState.isPressed(8192))
							{
								Script.finished = true;
								break dialogInput;
							}
						}

						updateActors((byte) 2);

						if (dialogType == 5)
						{
							dialogReady = true;
						}

						// Input is read only after the drawing code has opened the box and set
						// dialogReady, so a key cannot dismiss a box before it appears.
						if (dialogReady)
						{
							switch (dialogType)
							{
								case 2:
									// Key mask 16392 either ends the dialog when the whole text is
									// shown, or turns the page: the next page starts at dialogEnd
									// and keeps the colour the previous page ended in.
									if (KeyState.isPressed(16392))
									{
										if (dialogEnd == dialogText.length())
										{
											setState((byte) 7);
										}
										else
										{
											dialogStart = dialogEnd;
											dialogEnd = dialogText.length();
											dialogColor = dialogEndColor;
										}
										KeyState.reset();
										break dialogInput;
									}

									if (KeyState.isPressed(8192))
									{
										setState((byte) 7);
									}
									break dialogInput;
								case 3:
									// Pressing during the fade-in jumps straight to full alpha and
									// starts the fade-out.
									if (KeyState.isPressed(16384) && captionPhase == 0)
									{
										captionAlpha = 255;
										captionPhase = 1;
									}
									break dialogInput;
								case 4:
									break dialogInput;
								case 5:
									// Plays the speaker animation action once; when its state
									// returns to {0, 0} the script resumes.
									dialogAnimation.updateAction(dialogAction, dialogAnimState);

									if (dialogAnimState[0] == 0 && dialogAnimState[1] == 0)
									{
										setState((byte) 7);
									}
									break;
								default:
									break;
							}

							if (dialogType != 5)
							{
								// With autoPlay, a page turns when the pre-incremented timer
								// exceeds Script.autoPlayDelay, so a delay of 30 turns it on the
								// 31st frame.
								if (Script.autoPlay)
								{
									if (++autoPlayTimer > Script.autoPlayDelay)
									{
										if (dialogEnd == dialogText.length())
										{
											setState((byte) 7);
										}
										else
										{
											dialogStart = dialogEnd;
											dialogEnd = dialogText.length();
											dialogColor = dialogEndColor;
										}

										autoPlayTimer = 0;
									}
								}
								else if (KeyState.isPressed(16384))
								{
									if (dialogEnd == dialogText.length())
									{
										setState((byte) 7);
									}
									else
									{
										dialogStart = dialogEnd;
										dialogEnd = dialogText.length();
										dialogColor = dialogEndColor;
									}

									KeyState.reset();
								}
							}
						}
					}
				}

				if (8 == gameState)
				{
					paintGame(g);

					switch (dialogType)
					{
						case 0:
							if (Util.popBox(g, dialogBox, 0x80151e4a))
							{
								// When a parallel script follows the speaker, the bubble is
								// recomputed every frame so it moves with the actor.
								if (Script.parallel && Script.followSpeaker)
								{
									dialogBox = computeDialogBox(dialogActor, dialogText);
								}

								paintDialogText(g, 2, dialogBox);

								dialogReady = true;
							}
							break;
						case 1:
							if (Util.openBox(g, dialogBox, 0x80151e4a))
							{
								paintDialogText(g, 2, dialogBox);

								dialogReady = true;
							}
							break;
						case 3: // fading caption
							dialogReady = true;
							// Alpha rises by 8 per frame to 255 and then falls by 8; reaching 0
							// resumes the script, and break stateSwitch skips the rest of this
							// state's drawing.
							if (captionPhase == 0)
							{
								if ((captionAlpha += 8) >= 255)
								{
									captionAlpha = 255;
									captionPhase = 1;
								}
							}
							else if (captionPhase == 1 && (captionAlpha -= 8) <= 0)
							{
								captionAlpha = 0;

								setState((byte) 7);

								break stateSwitch;
							}

							// A 16 px strip at the box's y is darkened at half the caption's alpha
							// behind the text.
							Util.fillAlphaRect(g, 0, dialogBox[1], 320, 16, (captionAlpha / 2) << 24);

							Util.drawFadedText(g, dialogText, (short) 0, dialogBox, captionAlpha << 24 | 0xffffff, Graphics.HCENTER | Graphics.TOP, true);
							break;
						case 4: // sliding text
							Hud.paintStatus(g);

							// Phase 0 slides the text in; once Util.slideText reports it has
							// arrived, slideTimer counts those frames and after 21 the text slides
							// out. The end of the slide-out resumes the script.
							if (slidePhase == 0)
							{
								if (Util.slideText(g, dialogText, dialogBox, 0x88000000, slidePhase))
								{
									dialogReady = true;

									slideTimer++;
								}

								if (slideTimer > 20)
								{
									slideTimer = 0;
									slidePhase = 1;
								}
								break;
							}

							if (Util.slideText(g, dialogText, dialogBox, 0x88000000, slidePhase))
							{
								setState((byte) 7);

								break stateSwitch;
							}
							break;
						case 5:
							// The animation is drawn at the speaker's screen position, map
							// position minus the camera corner.
							dialogAnimation.paintFrame(g, dialogAction, dialogAnimState[0], dialogActor.stats[8] - cameraLeft, dialogActor.stats[9] - cameraTop, false);
							break;
						default:
							break;
					}

					if (Script.skippable && skipImage != null)
					{
						g.drawImage(skipImage, 320, 240, Graphics.RIGHT | Graphics.BOTTOM);
					}
				}

				break;
			case 9: // camera move
				// Each frame moves the camera centre by one step; because the step count is the
				// distance divided by the speed, 100 px at speed 5 takes 20 frames.
				if (cameraSteps == 0)
				{
					setState((byte) 7);
				}
				else
				{
					cameraSteps--;
					cameraX += cameraStepX;
					cameraY += cameraStepY;
					centerCamera(cameraX, cameraY);

					collectActors();

					TileMap.markDirty();

					updateActors((byte) 2);
				}

				if (9 == gameState)
				{
					paintScene(g);
				}
				break;
			case 10: // in-game menu
				Hud.updateGameMenu();

				if (10 == gameState)
				{
					fillScreen(g, 0);
					paintScene(g);
					Hud.paintGameMenu(g);
				}
				break;
			case 11: // cover transition
				// The window first shrinks towards a centred 80 px square: steps of 10 and 5 px
				// move coverX from 0 to (320 - 80) >> 1 = 120 in 12 frames and coverY to 80 in 16,
				// each clamped at its target.
				if (!transitionZooming)
				{
					coverX += coverStepX;
					coverY += coverStepY;

					int targetX = 320 - coverSize >> 1;
					int targetY = 240 - coverSize >> 1;

					if (coverX > targetX)
					{
						coverX = (short) targetX;
					}

					if (coverY > targetY)
					{
						coverY = (short) targetY;
					}

					transitionZooming = coverX == targetX && coverY == targetY;

					if (transitionZooming)
					{
						// With the window at (120, 80), the zoom steps are (320 - 120) >> 3 = 25
						// and (240 - 80) >> 3 = 20 px per frame, so coverX passes 320 after 8
						// frames.
						coverStepX = (short) ((320 - targetX) >> 3);
						coverStepY = (short) ((240 - targetY) >> 3);
					}
				}
				else
				{
					coverX += coverStepX;
					coverY += coverStepY;

					// The square loses 4 px per frame but never drops below 1.
					coverSize = coverSize - 4 > 0 ? (short) (coverSize - 4) : (short) 1;
				}

				if (11 == gameState)
				{
					fillScreen(g, 0);

					int clipW = 0;
					int clipH = 0;

					// Before the zoom the window is the screen minus the inset on both sides;
					// during the zoom it is the coverSize square.
					if (!transitionZooming)
					{
						clipW = 320 - (coverX << 1);
						clipH = 240 - (coverY << 1);
					}
					else if (transitionZooming)
					{
						clipW = coverSize;
						clipH = coverSize;
					}

					g.setClip(coverX, coverY, clipW, clipH);

					paintScene(g);

					// TileMap and ImageTransformer reset the clip to the whole screen, so the
					// scene outside the window is covered black again here.
					g.setColor(0);
					g.fillRect(0, 0, 320, coverY);
					g.fillRect(0, coverY + clipH, 320, 240);
					g.fillRect(0, coverY, coverX, clipH);
					g.fillRect(coverX + clipW, coverY, 320, clipH);

					// The cover image is drawn four times, along the window's top, bottom, left and
					// right edges, each with a different transform value, over the scene drawn
					// through the clip.
					ImageTransformer.drawTransformed(g, coverImage, 0, 0, coverImage.getWidth(), coverImage.getHeight(), coverX, coverY, Graphics.LEFT | Graphics.TOP, 0);

					ImageTransformer.drawTransformed(g, coverImage, 0, 0, coverImage.getWidth(), coverImage.getHeight(), coverX, coverY + clipH, Graphics.LEFT | Graphics.BOTTOM, 2);

					ImageTransformer.drawTransformed(g, coverImage, 0, 0, coverImage.getWidth(), coverImage.getHeight(), coverX, coverY, Graphics.LEFT | Graphics.TOP, 1);

					ImageTransformer.drawTransformed(g, coverImage, 0, 0, coverImage.getWidth(), coverImage.getHeight(), coverX + clipW, coverY, Graphics.RIGHT | Graphics.TOP, 3);

					g.setClip(0, 0, 320, 240);

					// Action 66 of uiAnim advances only while the window's bottom-right corner is
					// at or beyond (310, 230) and the window is narrower than 160 px.
					Animation.animations[uiAnim].paintFrame(g, 66, coverAnimState[0], 300, 220, false);

					if (coverX + clipW >= 310 && coverY + clipH >= 230 && clipW < 160)
					{
						Animation.animations[uiAnim].updateAction(66, coverAnimState);
					}

					paintEffects(g);

					// The cover has left the screen: warp to the target level.
					if (coverX >= 320)
					{
						// The current level's persistent actors are stored before changeLevel, so
						// finishLoading can restore them when the level is loaded again.
						warpX = warpPosX;
						warpY = warpPosY;
						warpDirection = warpDir;
						storeLevelState(level);
						loadMode = 2;
						changeLevel(warpLevel);
					}
				}
				break;

			case 12: // option selection
				if (dialogReady)
				{
					// Key masks 1 and 2 move the highlight, clamped to the option list; key mask 8
					// pages the title text, restarting from 0 when all of it is shown.
					if (KeyState.isPressed(1))
					{
						if (--optionIndex < 0)
						{
							optionIndex = 0;
						}
					}
					else if (KeyState.isPressed(2) && ++optionIndex >= options.length)
					{
						optionIndex = options.length - 1;
					}

					if (KeyState.isPressed(8))
					{
						if (dialogEnd == optionTitle.length())
						{
							dialogStart = 0;
							dialogEnd = optionTitle.length();
						}
						else
						{
							dialogStart = dialogEnd;
							dialogEnd = optionTitle.length();
						}
					}

					if (KeyState.isPressed(16384))
					{
						// The chosen index is stored for the script under optionId before the
						// script resumes.
						Script.optionResults[optionId] = optionIndex;

						setState((byte) 7);

						KeyState.reset();
					}
				}

				if (12 == gameState)
				{
					fillScreen(g, 0);
					paintScene(g);

					if (Util.openBox(g, dialogBox, 0x95151e4a))
					{
						paintOptions(g, dialogBox);

						dialogReady = true;
					}
				}
				break;

			case 13: // sound prompt
				// Either answer leaves for the menu; turning sound off also zeros the volume.
				if (KeyState.isPressed(4096))
				{
					Sound.enabled = true;

					setState((byte) 1);
				}
				else if (KeyState.isPressed(8192))
				{
					Sound.enabled = false;
					Sound.volume = 0;
					setState((byte) 1);
				}

				if (13 == gameState)
				{
					fillScreen(g, 0);

					if (currentImage != null)
					{
						g.drawRegion(currentImage, 0, 0, 43, 43, 0, 160, 120, Graphics.HCENTER | Graphics.VCENTER);

						g.drawRegion(currentImage, 0, 43, 85, 15, 0, 160, 150, Graphics.HCENTER | Graphics.VCENTER);

						g.drawRegion(currentImage, 43, 27, 15, 15, 0, 0, 240, Graphics.LEFT | Graphics.BOTTOM);

						g.drawRegion(currentImage, 58, 27, 15, 15, 0, 320, 240, Graphics.RIGHT | Graphics.BOTTOM);

						TextRenderer.drawText(g, "Tắt nhạc giúp chơi game mượt hơn", 160, 180, Graphics.HCENTER | Graphics.BOTTOM, 0xff0000);
					}
				}
				break;

			case 14: // store
				// The store handles its own keys, then draws over the map and the status bar.
				GameMain.handleKey();

				if (gameState == 14)
				{
					TileMap.draw(g, cameraLeft, cameraTop);

					Hud.paintStatus(g);
					GameMain.render(g);
				}

				break;

			case 15:
				Hud.updatePanel();
				if (15 == gameState)
				{
					paintGame(g);
					Hud.paintPanel(g);
				}
				break;

			case 16:
				Hud.updatePage();
				if (16 == gameState)
				{
					Hud.paintPage(g);
				}
				break;

			default:
				Log.error("undefined game state: gameState=" + gameState);
				break;
		}

		// Drawn after every state: the interactive dialog, the notice, the auto-play marker and
		// the banner.
		if (activeDialog != null)
		{
			activeDialog.paintDialog(g);
		}

		if (noticeVisible)
		{
			// Line count is text width / 315 + 1; for width 700 that is 3, so a compact notice is
			// 46 px high at y 97. The text area is then narrowed inside the full-width fill.
			int count = TextRenderer.stringWidth(noticeText) / 315 + 1;

			if (noticeCompact)
			{
				promptBox[3] = (short) (count * 12 + 10);
			}
			else
			{
				promptBox[3] = (short) (count * (FontInfo.lineHeight + 5) + 70);
			}

			promptBox[2] = 320;
			promptBox[1] = (short) (120 - promptBox[3] / 2);
			promptBox[0] = 0;

			Util.fillBox(g, promptBox, Integer.MIN_VALUE);
			promptBox[0] = 2;
			promptBox[2] = 316;

			if (!noticeCompact)
			{
				promptBox[0] = 5;
				promptBox[2] -= 10;
			}

			Util.drawWrappedText(g, noticeText, (short) (noticeCompact ? 6 : 2), promptBox, Graphics.HCENTER | Graphics.TOP, 0xffffff);
		}

		if (Script.autoPlay)
		{
			Animation.animations[uiAnim].updateAction(autoPlayAction, autoPlayAnimState);
			Animation.animations[uiAnim].paintFrame(g, autoPlayAction, autoPlayAnimState[0], 160, 120, false);
		}

		if (bannerVisible)
		{
			// The level banner is held back while playing with an interactive dialog open.
			if (!levelBanner || gameState != 3 || activeDialog == null)
			{
				boolean isSpecial = false;

				String label = "";

				int style;

				// Level and wave banners use style 1; tips read their text from tips[tipIndex * 3
				// + 2] and their style from tips[tipIndex * 3 + 1], so tip 2 uses entries 8 and 7.
				if (levelBanner)
				{
					style = 1;

					if (level <= GameText.levelNames.length)
					{
						label = GameText.levelNames[level];
					}
				}
				else if (waveBanner)
				{
					style = 1;
					label = waveText;
				}
				else
				{
					label = GameText.tips[tipIndex * 3 + 2];
					style = Integer.parseInt(GameText.tips[tipIndex * 3 + 1]);
				}

				if (bannerBox == null)
				{
					bannerBox = new short[6];
				}

				// Box starts as a 320 by 24 strip; styles 0 and 1 put it at y 120 - 96 = 24, 2 and
				// 3 at 96, 4 and 5 at 180. Styles 1, 3 and 5 take the special branch.
				bannerBox[0] = 0;
				bannerBox[1] = 0;
				bannerBox[2] = 320;
				bannerBox[3] = 24;
				bannerBox[4] = 160;
				bannerBox[5] = 120;

				switch (style)
				{
					case 0:
						bannerBox[1] = (short) (120 - (bannerBox[3] << 2));
						break;
					case 1:
						bannerBox[1] = (short) (120 - (bannerBox[3] << 2));

						if (levelBanner || waveBanner)
						{
							bannerBox[0] += 20;
							bannerBox[2] -= 40;
						}

						isSpecial = true;
						break;
					case 2:
						bannerBox[1] = (short) (120 - bannerBox[3]);
						break;
					case 3:
						bannerBox[1] = (short) (120 - bannerBox[3]);

						isSpecial = true;
						break;
					case 4:
						bannerBox[1] = 180;
						break;
					case 5:
						bannerBox[1] = 180;

						isSpecial = true;
						break;
					default:
						break;
				}

				if (isSpecial)
				{
					// Style 1 narrows the box to 220 px at x 50 for level and wave banners. After
					// the slide-in, bannerTimer counts to 41, so the first finished slide-out
					// frame pushes it past 41 and hides the banner.
					if (style == 1)
					{
						bannerBox[0] += 30;
						bannerBox[2] -= 60;
						bannerBox[3] -= 10;

						if (bannerPhase == 0)
						{
							if (Util.slideText(g, label, bannerBox, 0x88000000, (byte) 0) && ++bannerTimer > 40)
							{
								bannerPhase = 1;
							}
						}
						else if (Util.slideText(g, label, bannerBox, 0x88000000, (byte) 1) && ++bannerTimer > 41)
						{
							bannerTimer = 0;
							bannerPhase = 0;

							bannerVisible = false;

							if (levelBanner)
							{
								levelBanner = false;
							}
						}
					}
					else
					{
						// Styles 3 and 5 pop up a box and hide it 100 frames after it has opened.
						bannerBox[0] += 15;
						bannerBox[2] -= 40;

						if (Util.popBox(g, bannerBox, 0x80151e4a))
						{
							if (++bannerTimer > 100)
							{
								bannerTimer = 0;
								bannerVisible = false;

								if (levelBanner)
								{
									levelBanner = false;
								}
							}

							Util.drawWrappedText(g, label, (short) 6, bannerBox, Graphics.HCENTER | Graphics.TOP, 0xffffff);
						}
					}
				}
				else
				{
					int color;

					// fade in, then fade out
					if (bannerPhase == 0)
					{
						// Styles 0, 2 and 4 fade the text colour's alpha in by 8 per frame, then
						// out again, and hide the banner when it reaches 0.
						if (bannerAlpha < 255)
						{
							bannerAlpha += 8;
						}

						if (bannerAlpha >= 255)
						{
							bannerPhase = 1;
						}

						color = bannerAlpha << 24 | 0xffffff;

						Util.fillBox(g, bannerBox, Integer.MIN_VALUE);

						Util.drawWrappedText(g, label, (short) 6, bannerBox, Graphics.HCENTER | Graphics.TOP, color);
					}
					else if (bannerPhase == 1)
					{
						if (bannerAlpha >= 0)
						{
							bannerAlpha -= 8;
						}

						if (bannerAlpha <= 0)
						{
							bannerVisible = false;
							if (levelBanner)
							{
								levelBanner = false;
							}

							bannerPhase = 0;
						}
						else
						{
							color = bannerAlpha << 24 | 0xffffff;

							Util.fillBox(g, bannerBox, Integer.MIN_VALUE);

							Util.drawWrappedText(g, label, (short) 6, bannerBox, Graphics.HCENTER | Graphics.TOP, color);
						}
					}
					else
					{
						color = bannerAlpha << 24 | 0xffffff;

						Util.fillBox(g, bannerBox, Integer.MIN_VALUE);

						Util.drawWrappedText(g, label, (short) 6, bannerBox, Graphics.HCENTER | Graphics.TOP, color);
					}
				}
			}
		}

		// While a script is marked finished, the frame is blanked after all drawing.
		if (Script.finished)
		{
			fillScreen(g, 0);
		}
	}

	protected final void hideNotify()
	{
		// Paint shows the pause screen until key mask 8192 is pressed; keys are cleared so nothing
		// held carries over.
		paused = true;

		Sound.pause();

		KeyState.reset();
	}

	protected final void keyPressed(int keyCode)
	{
		// An open notice swallows the first key press only to close it.
		if (noticeVisible)
		{
			noticeVisible = false;
			noticeText = "";
			noticeCompact = true;

			return;
		}

		// Key codes are taken as absolute values, so a negative code maps like its positive
		// counterpart.
		int key = Math.abs(keyCode);

		int mapped = KeyState.toKeyMask(key);

		// An open interactive dialog receives the key directly unless paused; otherwise the key's
		// bit is added to KeyState.lastQueued and the new mask is queued.
		if (activeDialog != null && !paused)
		{
			activeDialog.handleKey(mapped);
		}
		else
		{
			KeyState.queueKey(KeyState.lastQueued |= mapped);
		}

		// Counts raw key 6 only in the store, which receives every raw code through
		// GameMain.setKeyCode.
		pauseKeyCount = 0;

		if (gameState == 14)
		{
			if (key == 6)
			{
				pauseKeyCount++;
			}

			GameMain.setKeyCode(key);
			return;
		}
	}

	protected final void keyReleased(int keyCode)
	{
		int key = Math.abs(keyCode);
		// Clears the released key's bit from the queued mask so other held keys remain.
		KeyState.queueKey(KeyState.lastQueued &= ~KeyState.toKeyMask(key));
	}

	/**
	 * Loads the given save slot and continues the game there.
	 */
	private static void continueGame(byte slot)
	{
		// Slots are numbered 1..3 and heroes is indexed slot - 1. The level is not changed here,
		// and load mode 1 keeps the saved position.
		SaveData.load("ARMS_SEN", slot);
		SaveData.load("ARMS_ROL", slot);
		hero = SaveData.heroes[slot - 1];

		loadMode = 1;

		setState((byte) 2);
	}

	public static void loadSlotToTown(byte slot, byte unused)
	{
		SaveData.load("ARMS_SEN", slot);
		SaveData.load("ARMS_ROL", slot);
		hero = SaveData.heroes[slot - 1];

		// Sends the saved hero to level 11 at warpPosX and warpPosY; Script.vars[86] is set to 2
		// first.
		level = 11;
		loadMode = 4;
		Script.vars[86] = 2;

		setState((byte) 2);
	}

	public static void loadSlotFresh(byte slot)
	{
		SaveData.load("ARMS_SEN", slot);
		SaveData.load("ARMS_ROL", slot);
		hero = SaveData.heroes[slot - 1];

		// Load mode 3 rebuilds the hero from the scene data in finishLoading instead of using the
		// loaded one.
		loadMode = 3;

		setState((byte) 2);
	}

	private static void resetScene()
	{
		// Clears screen effects and the script's finished mark so the new scene does not start
		// covered or blanked.
		resetEffects();
		Script.finished = false;
	}

	/**
	 * Completes level loading: restores saved actors, places the hero and starts play.
	 */
	private static void finishLoading()
	{
		// Wave scenes start each load with a fresh, active wave and spawning unlocked.
		if (hasSceneFlag((byte) 2))
		{
			waveActive = true;
			waveFinished = false;
			waveKills = 0;
			waveTimer = 0;

			waveAnnounced = false;
			waveClearing = false;

			waveReady = true;

			Hero.spawnLocked = false;
		}

		byte[] data;

		// storeLevelState wrote each flag-32 actor from the last slot to the first, and this reads
		// them back in the same order, so each actor reads its own record; a failed restore is
		// printed and the others continue.
		if ((data = (byte[]) levelStates.get(String.valueOf(level))) != null)
		{
			ByteArrayInputStream bai = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bai);

			for (int i = actors.length - 1; i >= 0; --i)
			{
				Fighter actor;

				if ((actor = actors[i]) != null && actor.hasFlag(32))
				{
					try
					{
						actor.restore(dis);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		resetScene();

		switch (loadMode)
		{
			case 0: // new game
				// newActor returns null for class type 0, so the hero object is always built here
				// or kept from the save, never by createActors.
				hero = null;

				hero = new Hero2();

				hero.load(heroInfo);

				hero.initNewGame();

				resetProgress();

				returnToMenu = false;

				break;
			case 2: // warp
				hero.setPosition((short) warpX, (short) warpY);

				hero.setDirection((short) warpDirection);
				break;
			case 3:
				hero = new Hero2();

				hero.fromSave = false;

				hero.load(heroInfo);
				hero.resetStats();

				// A rebuilt hero starts with attributes[0] and attributes[2] filled to attributes[1]
				// and attributes[3].
				hero.attributes[0] = hero.attributes[1];
				hero.attributes[2] = hero.attributes[3];

				hero.setPosition(warpPosX, warpPosY);

				hero.setDirection((short) warpDirection);
				hero.fromSave = false;

				break;
			case 4:
				hero.setPosition(warpPosX, warpPosY);

				hero.setDirection((short) warpDirection);

				break;
			default:
				break;
		}

		// Slot 0 stays empty from createActors until the hero is put there.
		setState((byte) 3);

		actors[0] = hero;

		hero.setState((short) 0);

		hero.resetActions();

		// Except when continuing a save, the hero's flag 1024 is the opposite of scene flag 1.
		if (loadMode != 1)
		{
			if (hasSceneFlag((byte) 1))
			{
				hero.clearFlag(1024);
			}
			else
			{
				hero.setFlag(1024);
			}
		}

		// Variables of type 2 last one level and are cleared on every load.
		for (int i = 0; i < Script.vars.length; ++i)
		{
			if (Script.varTypes[i] == 2)
			{
				Script.vars[i] = 0;
			}
		}

		resetEffects();

		KeyState.reset();

		short focusId;
		// The scene's camera actor is followed if it exists and is not removed (flag 128);
		// otherwise the hero is.
		if ((focusId = cameraActorId) != -1 && actors[focusId] != null && !actors[focusId].hasFlag(128))
		{
			setCameraTarget(actors[focusId]);
		}
		else
		{
			setCameraTarget(hero);
		}

		updateCamera();

		messageCount = 0;
		resetEffects();

		Fighter.lastHitSlot = -1;

		collectActors();

		// The companion is reset to the hero's position and put in the first free extra slot, with
		// stats[1] set to that slot; if none is free it is not listed in actors but spawn is still
		// called.
		if (hero.companion != null)
		{
			hero.companion.target = null;
			hero.companion.engaged = false;

			hero.companion.setPosition(hero.stats[8], hero.stats[9]);
			hero.companion.setState((short) 0);

			Fighter companion = hero.companion;
			short slot;

			if ((slot = findFreeActorSlot()) != -1)
			{
				actors[slot] = companion;
				companion.stats[1] = slot;
			}

			hero.companion.spawn();
		}

		Sound.resume();

		hero.refreshEquipment();

		hero.refreshSkills();

		// Script.vars[129] mirrors whether GameMain.unlocked[0] is set, as 1 or 0.
		Script.vars[129] = GameMain.unlocked[0] ? (short) 1 : (short) 0;
		introFrames = 0;
	}

	/**
	 * Resets script variables and task progress for a new game.
	 */
	private static void resetProgress()
	{
		// Every variable with a non-zero type and every task's progress return to 0 for a new
		// game.
		for (int i = 0; i < Script.vars.length; ++i)
		{
			if (Script.varTypes[i] != 0)
			{
				Script.vars[i] = 0;
			}
		}

		for (int i = 0; i < Task.tasks.length; ++i)
		{
			if (Task.tasks[i] != null)
			{
				Task.tasks[i].progress = 0;
			}
		}
	}

	public static void saveGame()
	{
		// Both records of the current slot are written, then the shared record in slot 1.
		SaveData.save("ARMS_ROL", SaveData.currentSlot);
		SaveData.save("ARMS_SEN", SaveData.currentSlot);

		SaveData.save("ARMS_PUB", 1);
	}

	private static void changeLevel(byte target)
	{
		// The previous level is remembered before state 2 starts loading the new one.
		previousLevel = level;
		level = target;
		setState((byte) 2);
	}

	public static void fillScreen(Graphics g, int fillcolor)
	{
		g.setColor(fillcolor);
		g.fillRect(0, 0, 320, 240);
	}

	/**
	 * Draws the map, the visible actors, the screen effects and the running animations.
	 */
	public static void paintScene(Graphics g)
	{
		// Each shake frame moves cameraTop by the parameter with alternating sign and decrements
		// the frame count.
		if (effects[0][0] > 0)
		{
			cameraTop += shakeFlip ? -effects[0][1] : effects[0][1];

			shakeFlip = !shakeFlip;

			if (effects[0][0] > 0)
			{
				effects[0][0]--;
			}
			else
			{
				clearEffect(0);
			}
		}

		TileMap.draw(g, cameraLeft, cameraTop);

		Fighter actor;

		// Both lists run from the end, drawing the smallest y first; positions are map coordinates
		// minus the camera corner.
		for (int i = drawCount - 1; i >= 0; --i)
		{
			actor = actors[drawList[i]];
			actor.paint(g, actor.stats[8] - cameraLeft, actor.stats[9] - cameraTop);
		}

		for (int i = overlayCount - 1; i >= 0; --i)
		{
			actor = actors[overlayList[i]];
			actor.paint(g, actor.stats[8] - cameraLeft, actor.stats[9] - cameraTop);
		}

		paintEffects(g);

		Weather.paint(g);

		AniPlayer player = aniPlayer;

		// Each record is {animation id, action, x, y, flags}. Flag bit 4 means map coordinates,
		// bit 2 draws flipped, and without bit 1 the record is removed once its state returns to
		// {0, 0}.
		for (byte i = 0; i < player.anims.length; i++)
		{
			if (player.anims[i] != null)
			{
				short[] anim = player.anims[i];

				Animation animation;

				if ((animation = Animation.animations[anim[0]]) == null)
				{
					Log.error("AniPlayer >> anime không có ghi vào! animationID = " + anim[0]);
					player.remove(i);
				}
				else
				{
					// bit 4: map coordinates, bit 2: flipped, bit 1: looping
					if ((anim[4] & 4) != 0)
					{
						// Longer map-coordinate records hold several groups of five; each group's
						// action and position is drawn with the slot's single state, which then
						// advances once.
						if (anim.length > 5)
						{
							for (byte j = 0; j < anim.length; j += 5)
							{
								short thisX = (short) (anim[j + 2] - cameraLeft);
								short thisY = (short) (anim[j + 3] - cameraTop);

								animation.paintFrame(g, anim[j + 1], player.states[i][0], thisX, thisY, (anim[4] & 2) != 0);
							}

							animation.updateAction(anim[1], player.states[i]);
						}
						else
						{
							short thisX = (short) (anim[2] - cameraLeft);
							short thisY = (short) (anim[3] - cameraTop);

							animation.paint(g, anim[1], player.states[i], thisX, thisY, (anim[4] & 2) != 0);
						}
					}
					else
					{
						animation.paint(g, anim[1], player.states[i], anim[2], anim[3], (anim[4] & 2) != 0);
						animation.updateAction(anim[1], player.states[i]);
					}

					if ((anim[4] & 1) == 0 && player.states[i][0] == 0 && player.states[i][1] == 0)
					{
						player.remove(i);
					}
				}
			}
		}
	}

	/**
	 * Releases the hero, the actors and level data.
	 */
	public static void releaseResources(boolean all)
	{
		// With all false, only animation 0 survives releaseUnused; with all true every animation
		// is released.
		hero = null;

		cameraTarget = null;

		if (all)
		{
			TileMap.instance.refreshObjects();
		}

		long[] keep = new long[animationCount / 64 + 1];

		if (!all)
		{
			keep[0] |= 1L;
		}
		releaseUnused(keep);

		if (actors != null)
		{
			for (int i = actors.length - 1; i >= 0; --i)
			{
				actors[i] = null;
			}

			actors = null;
		}

		Script.scriptData = null;
		Script.scriptOffsets = null;
		Script.dialogTexts = null;
		strings = null;
		trailerLengths = null;
		trailerActorCounts = null;
		trailerActors = null;
		trailerActions = null;
		trailerActor = null;
	}

	/**
	 * Leaves the current game state and enters the given one.
	 */
	public static void setState(byte state)
	{
		// The first switch tears down the state being left, the second prepares the new state, and
		// only then are previousState and gameState updated.
		stateFrames = 0;

		switch (gameState)
		{
			case 0:
				logo1 = null;
				logo2 = null;
				logo3 = null;
				currentImage = null;
				break;
			case 1:
				clearMenu();
				break;
			case 3:
				KeyState.reset();
				break;
			case 4:
				selection = 0;
				dialogBox = null;
				break;
			case 6:
				trailerActorCount = 0;
				trailerIndex = -1;
				trailerFrame = -1;

				// Leaving a trailer marks trailerActor removed and undrawn, so trailerActor must
				// be set when state 6 ends.
				trailerActor.setFlag(128);
				trailerActor.clearFlag(8);
				trailerActor.clearFlag(16);

				trailerActor = null;

				if (hero.routeIndex >= 0)
				{
					hero.setState((short) 0);
				}
				break;
			case 8:
				dialogActor = null;

				dialogText = null;
				dialogSignCount = 0;
				dialogSigns = null;

				Util.textMode = 1;

				dialogReady = false;

				skipImage = null;
				break;
			case 10:
				Hud.closeGameMenu();
				break;
			case 11:
				transitionActive = false;
				transitionZooming = false;
				coverX = 0;
				coverY = 0;
				coverStepX = 0;
				coverStepY = 0;
				coverImage = null;
				coverAnimState = null;
				break;
			case 12:
				optionTitle = null;
				options = null;
				dialogBox = null;

				Util.textMode = 0;

				dialogReady = false;
				break;
			case 13:
				currentImage = null;
				break;
			case 14:
				GameMain.pendingItem = null;
				break;
			case 16:
				Hud.closePage();
				break;
			default:
				break;
		}

		switch (state)
		{
			case 0:
				logo1 = Util.loadImage("logo_1");
				logo2 = Util.loadImage("logo_2");
				logo3 = Util.loadImage("logo_3");
				break;
			case 1:
				// Entering the menu reloads the shared record and slots, forgets stored level
				// states, releases all but animation 0 and loads animation 10.
				SaveData.load("ARMS_PUB", 1);
				SaveData.loadSlots();

				gameMode = 0;
				Hud.selectedTab = 0;
				// A level banner still showing from play would index levelNames[-1].
				hideBanner();

				level = -1;
				previousLevel = -1;

				levelStates.clear();

				KeyState.reset();

				releaseResources(false);

				// Continue is preselected when a save exists.
				menuIndex = SaveData.hasSave ? (byte) 1 : (byte) 0;

				sceneMode = 0;

				loadAnimation((short) 10);

				menuAnimStates = new short[Animation.animations[10].actionCount][2];
				break;
			case 2:
				Sound.pause();

				// selection starts at -1 because loadStep pre-increments it to index the level's
				// animation list.
				loadProgress = 0;
				selection = -1;

				new LoaderThread().start();

				Hero.spawnLocked = false;
				break;
			case 3:
				KeyState.reset();
				break;
			case 4:
				hideBanner();

				selection = 0;

				dialogBox = new short[4];

				// 160 px wide and 56 px high, plus 18 px each for the free-revive line and the
				// town row; with both, 92 px high at (80, 74).
				dialogBox[2] = 160;

				dialogBox[3] = (short) (56 + (Hero2.stockCount > 0 ? 18 : 0));

				if (hero.hasTown)
				{
					dialogBox[3] += 18;
				}

				dialogBox[0] = (short) (160 - (dialogBox[2] >> 1));
				dialogBox[1] = (short) (120 - (dialogBox[3] >> 1));
				break;
			case 6:
				trailerActorCount = 0;

				Fighter actor;
				// trailerIndex must be set before entering. All route indices go to -1; each
				// listed actor that exists gets its list index as route, flags 8 and 16 and its
				// first followRoute call.
				for (short off = 0; off < actors.length; off++)
				{
					if ((actor = actors[off]) != null)
					{
						actor.routeIndex = -1;
					}
				}

				hero.routeIndex = -1;

				trailerFrame = 0;
				trailerTime = 0;

				// Actors listed in the trailer get their index as routeIndex. Missing ones are
				// logged and skipped, and all others keep -1.
				for (int i = 0; i < trailerActorCounts[trailerIndex]; i++)
				{
					short actorID = trailerActors[trailerIndex][i];

					if ((actor = getActor(actorID)) == null)
					{
						System.out.println("InitCurrentTrailer():actor=null, actorID=" + actorID);
					}
					else
					{
						trailerActorIds[trailerActorCount++] = actorID;

						actor.setFlag(8);
						actor.setFlag(16);

						actor.routeIndex = i;
						actor.routeProgress = 0;

						actor.followRoute();
					}
				}
				break;
			case 8:
				hideBanner();

				dialogActor = getActor(dialogActorId);

				// The promotion reads its text from strings section 2, which replaces the scene's
				// strings.
				if (promoActive)
				{
					loadStrings(2);
					dialogText = strings[0];
				}
				else
				{
					dialogText = Script.dialogTexts[dialogTextId];
				}

				// Signs come from dialogTextId even for the promotion text, and a quarter of a
				// sign triple is never left over because the count is length / 3.
				dialogSigns = Script.dialogSigns[dialogTextId];
				dialogSignCount = dialogSigns.length / 3;

				if (Script.speaker instanceof Npc)
				{
					Script.speaker.setDirection(Script.speaker.directionToFighter(hero));
				}

				// The hero stops unless it has flag 512 or a parallel script follows the speaker.
				if (!hero.hasFlag(512) && (!Script.parallel || !Script.followSpeaker))
				{
					hero.setState((short) 0);
				}

				dialogStart = 0;
				dialogEnd = dialogText.length();
				dialogColor = 0xffffff;

				switch (dialogType)
				{
					case 0: // bubble over the speaker
						dialogBox = computeDialogBox(dialogActor, dialogText);
						break;
					case 1:
						dialogBox = new short[] {25, 96, 260, 48 };
						break;
					case 3: // caption
						captionAlpha = 0;
						captionPhase = 0;
						dialogBox = new short[] {10, 96, 300, 48 };
						break;
					case 4: // sliding text
						// Width is 6 px per character and the box twice that wide, centred on x
						// 160; 20 characters give a 240 px box at x 40.
						short width = (short) (dialogText.length() * 6);
						Util.textMode = 0;
						slidePhase = 0;
						dialogBox = new short[] {(short) (160 - width), 60, (short) (width << 1), 16 };
						break;
					case 5: // animation
						dialogAnimation = Animation.animations[63];
						break;
					default:
						break;
				}
				break;
			case 9:
				// The move starts from the current screen centre; a speed of 0 or less falls back
				// to 5.
				cameraX = cameraLeft + 160;
				cameraY = cameraTop + 120;

				if (cameraSpeed <= 0)
				{
					cameraSpeed = 5;
				}

				int angle = Util.angle(cameraTargetX - cameraX, cameraTargetY - cameraY);
				cameraStepX = Util.cosScale(cameraSpeed, angle);
				cameraStepY = Util.sinScale(cameraSpeed, angle);

				cameraSteps = Util.distance(Math.abs(cameraX - cameraTargetX), Math.abs(cameraY - cameraTargetY)) / cameraSpeed;
				break;
			case 10:
				Hud.openGameMenu();
				break;
			case 11:
				coverImage = Util.loadImage("dialogCover");
				transitionActive = true;
				transitionZooming = false;
				coverX = 0;
				coverY = 0;
				coverSize = 80;

				// With coverSize 80 the shrink steps are (320 - 160) >> 4 = 10 and (240 - 160) >>
				// 4 = 5.
				coverStepX = (short) ((320 - (coverSize << 1)) >> 4);
				coverStepY = (short) ((240 - (coverSize << 1)) >> 4);

				stateFrames = 0;

				coverAnimState = new short[2];
				break;
			case 12:
				hideBanner();

				optionTitle = Script.optionTitles[optionId];
				options = Script.optionLists[optionId];

				dialogStart = 0;
				dialogEnd = optionTitle.length();
				optionIndex = 0;

				KeyState.reset();

				// Height is 15 px per option plus one line for the title and 8 px margin; three
				// options give 68. The width is the title's width and the box is centred.
				short h = (short) ((options.length + 1) * 15 + 8);
				short w = TextRenderer.stringWidth(optionTitle);
				dialogBox = new short[] {(short) (160 - (w >> 1)), (short) (120 - (h >> 1)), w, h };

				Util.textMode = 0;
				dialogReady = false;
				break;
			case 13:
				currentImage = Util.loadImage("music");
				break;
			case 14:
				// The store remembers the state to return to, which setState then records in place
				// of 14.
				GameMain.pendingState = previousState;
				break;
			case 15:
				Hud.openPanel();
				break;
			case 16:
				Hud.openPage();
				break;
			default:
				break;
		}

		// Leaving the store records GameMain.pendingState rather than 14, so the store never becomes
		// the state to return to.
		previousState = gameState == 14 ? GameMain.pendingState : gameState;
		gameState = state;
	}

	public static void setSceneMode(byte mode)
	{
		sceneMode = mode;
	}

	public static void pauseSound()
	{
		Sound.pause();
	}

	public static void resumeSound()
	{
		Sound.resume();
	}

	private static void clearMenu()
	{
		currentImage = null;
		menuAnimStates = null;
		menuState = -1;
	}

	/**
	 * Drops every loaded save slot except the given one.
	 */
	public static void keepSlot(byte slot)
	{
		// slot is zero-based here, one less than SaveData.currentSlot.
		for (int i = 0; i < SaveData.heroes.length; ++i)
		{
			if (SaveData.heroes[i] != null && i != slot)
			{
				SaveData.heroes[i] = null;
			}
		}
	}

	public static void updateSlotSelection()
	{
		// currentSlot stays between 1 and 3.
		if (KeyState.isPressed(1))
		{
			SaveData.currentSlot = SaveData.currentSlot - 1 <= 0 ? 1 : --SaveData.currentSlot;
		}

		if (KeyState.isPressed(2))
		{
			SaveData.currentSlot = SaveData.currentSlot + 1 > 3 ? 3 : ++SaveData.currentSlot;
		}
	}

	public static void paintSlots(Graphics g)
	{
		// Slot rectangles are entries 2.. of layout 26; the highlight is drawn 5 px above the
		// current slot's rectangle, and names take the colour of their hero's profession.
		short[] rect = Layout.getRect(26, 2 + SaveData.currentSlot - 1);
		Layout.paint(g, 26);
		Util.fillAlphaRect(g, rect[0], rect[1] - 5, rect[2], rect[3], 0xa0ffffff);

		for (int i = 0; i < SaveData.slotNames.length; ++i)
		{
			short[] slotRect = Layout.getRect(26, i + 2);
			Util.drawWrappedText(g, SaveData.slotNames[i], (short) 0, slotRect, Graphics.HCENTER | Graphics.TOP, SaveData.heroes[i] != null ? slotColors[SaveData.heroes[i].profession] : 0xffffff);
		}
	}

	private static void paintLoading(Graphics g)
	{
		fillScreen(g, 0);

		g.drawString(loadProgress + "%", 160, 120, Graphics.HCENTER | Graphics.BOTTOM);

		TextRenderer.drawText(g, "Loading", 278, 240, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);

		// loadProgress % 4 dots animate as the counter rises.
		for (int i = 0; i < loadProgress % 4; ++i)
		{
			TextRenderer.drawText(g, ".", 278 + i * 6, 240, Graphics.LEFT | Graphics.BOTTOM, 0xffffff);
		}

		TextRenderer.drawText(g, loadProgress + "%", 320, 240, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
	}

	public static void paintGame(Graphics g)
	{
		fillScreen(g, 0);
		paintScene(g);
		Hud.paintStatus(g);
		paintMessages(g);
	}

	public static boolean isHudLevel()
	{
		// Levels 0 to 13 and 15 to 17; paintMessages uses this to choose a message baseline of 170
		// or 200.
		if (level >= 0 && level <= 13 || level >= 15 && level <= 17)
		{
			return true;
		}

		return false;
	}

	/**
	 * Clears level variables and tasks when the hero is sent back to town.
	 */
	public static void resetLevelProgress()
	{
		// Sending the hero to town clears variables 3 to 12, 53 and 62, tasks 12 to 15 and 51 to
		// 53, and every item 45 of kind 1.
		for (byte i = 3; i <= 12; i++)
		{
			Script.vars[i] = 0;
		}

		Script.vars[53] = 0;
		Script.vars[62] = 0;

		for (byte i = 12; i <= 15; i++)
		{
			Task.tasks[i].progress = 0;
		}

		for (byte i = 51; i <= 53; i++)
		{
			Task.tasks[i].progress = 0;
		}

		InventoryItem item;

		if ((item = hero.findItem(45, (byte) 1)) != null)
		{
			hero.removeItem(item, item.count);
		}
	}

	/**
	 * Computes the bubble rectangle above the speaking actor.
	 */
	private static short[] computeDialogBox(Fighter speaker, String dialog)
	{
		short x = (short) (speaker.stats[8] - cameraLeft);

		short y = (short) (speaker.stats[9] - cameraTop);

		int breaks = 0;

		// Counts line-break signs (kind 0) and icon signs (kind 1); the icon count is stored in
		// dialogIconCount, which limits paintDialogText's sign loop.
		for (int i = 1; i < dialogSignCount * 3; i += 3)
		{
			if (dialogSigns[i] == 0)
			{
				breaks++;
			}
		}

		dialogIconCount = 0;

		for (byte i = 0; i < dialogSignCount; i++)
		{
			if (dialogSigns[i * 3 + 1] == 1)
			{
				dialogIconCount++;
			}
		}

		short w;

		// A single line fits when 12 px per character plus 20 px per icon is at most 160; "Hello"
		// with one icon gives 80, so the box is 84 wide. Otherwise it is 164.
		if (breaks <= 0 && dialog.length() * 12 + dialogIconCount * 20 <= 160)
		{
			w = (short) (dialog.length() * 12 + dialogIconCount * 20 + 4);
		}
		else
		{
			w = 164;
		}

		short left = (short) (x - (w >> 1) - 2);
		// Room for the three lines paintDialogText draws (TextRenderer.height + 1 apart, 3 px margin).
		short h = (short) (3 * TextRenderer.height + 9);
		short top = (short) (y - h - 50);

		// The box ends 50 px above the speaker, with x kept within [6, 320 - w - 12] and y within
		// [6, 192]. Elements 4 and 5 hold the speaker's screen x and y - 40.
		short boxX = (short) (left > 6 ? (left > 320 - w - 12 ? 320 - w - 12 : left) : 6);
		short boxY = (short) (top > 6 ? (top > 192 ? 192 : top) : 6);

		Util.textMode = 1;

		// Speaker at screen (30, 100) with width 84: left 30 - 42 - 2 = -14 clamps to 6; with
		// TextRenderer.height 12, h is 45 and top 100 - 45 - 50 = 5 clamps to 6.
		return new short[] {boxX, boxY, w, h, x, (short) (y - 50 + 10) };
	}

	/**
	 * Draws the dialog text with its inline signs (line break, icon, colour).
	 */
	private static void paintDialogText(Graphics g, int color, short[] area)
	{
		int x = (short) (area[0] + 10);
		int y = area[1] + 3;

		int newLine = 0;
		int iconAddCount = 0;

		g.setColor(dialogColor);

		int xRight = area[0] + area[2];

		int xRightLimit = xRight - TextRenderer.wrapMargin;
		int lineHeight = TextRenderer.height + 1;

		// The loop runs to dialogEnd inclusive so signs placed after the last character still
		// apply.
		for (int j = dialogStart; j <= dialogEnd; j++)
		{
			int breakLine = 0;

			int signOffset = 0;

			// Every sign is checked at each position; signOffset advances by three for each
			// triple.
			for (int i = 0; i < dialogSignCount && iconAddCount <= dialogIconCount; i++)
			{
				if (j == dialogSigns[signOffset])
				{
					switch (dialogSigns[signOffset + 1])
					{
						case 0: // line break
							breakLine = 1;
							break;

						case 1: // icon
						{
							byte icon = (byte) (dialogSigns[signOffset + 2] - 1);

							// An icon that would cross the right edge starts a new line, and a
							// second such line ends the page at this position.
							if (x + 20 > area[0] + area[2] - 2)
							{
								newLine++;
								x = area[0] + 12;
								y += 16;

								if (newLine >= 2)
								{
									dialogEnd = j;
									break;
								}
							}

							iconAddCount++;

							short iconY = (short) (y - 3);
							short iconX = (short) (x - 7);

							// Only the first four icons on a page are drawn, each with its own
							// entry of dialogIconStates.
							if (iconAddCount < 5)
							{
								Animation.animations[dialogIconAnim].paint(g, icon, dialogIconStates[iconAddCount], (short) (iconX + 10), (short) (iconY + 10), false);
							}

							x += 20;
							break;
						}

						case 2: // colour
						{
							short colorID = dialogSigns[signOffset + 2];
							g.setColor(Util.colors[colorID]);
							break;
						}

						case 3: // default colour
							g.setColor(0xffffff);
							break;

						default:
							System.out.println("matchDialogSign():no match the dialog text sign = " + dialogSigns[i + 1]);
							break;
					}
				}

				signOffset += 3;
			}

			if (j < dialogEnd)
			{
				char ch = dialogText.charAt(j);

				int charWidth = TextRenderer.charWidth(ch);

				int next = x + charWidth;

				// A line breaks at a break sign, past the right edge, or at a space beyond the
				// wrap margin; a space starting a new line takes no width.
				if (breakLine == 1 || x > xRight || ch == ' ' && x > xRightLimit)
				{
					newLine++;
					x = next = area[0];

					if (ch != ' ')
					{
						next += charWidth;
					}

					y += TextRenderer.height + 1;

					// On a third line the page ends here: dialogEnd becomes j and the remaining
					// positions draw nothing, leaving them for the next page.
					if (newLine >= 3)
					{
						dialogEnd = j;
						continue;
					}
				}

				TextRenderer.drawChar(g, ch, x, y);

				x = next;

				if (j == dialogText.length() - 1)
				{
					dialogEnd = dialogText.length();
				}
			}
		}

		// Saved so the next page starts in the colour this one ended in.
		dialogEndColor = g.getColor();
	}

	/**
	 * Jumps the camera to its target and returns to the script.
	 */
	public static void finishCameraMove()
	{
		// Jumps to the exact target, because the stepped move can stop short of it after integer
		// division.
		centerCamera(cameraTargetX, cameraTargetY);

		collectActors();

		TileMap.markDirty();

		updateActors((byte) 2);

		setState((byte) 7);
	}

	public static final Fighter getActor(int id)
	{
		// Id 0 always means the hero, whatever actors[0] holds; ids outside actors or empty slots
		// are logged and give null.
		if (id < 0)
		{
			return null;
		}

		Fighter actor = null;

		if (id == 0)
		{
			actor = hero;
		}
		else if (id < actors.length)
		{
			actor = actors[id];
		}

		if (actor == null)
		{
			Log.error("runScript()->getObject(): nhân vật không có sáng tạo, thỉnh kiểm tra đo lường có hay không vi toàn cục kích hoạt! actorID=" + id);
		}

		return actor;
	}

	/**
	 * Reads config.bin: level offsets, resource counts and the actor class table.
	 */
	private static void loadConfig()
	{
		try
		{
			// Layout: level count, levelCount + 1 scene offsets, four animation ids (one ignored),
			// counts of animations, tile sets and modules, each level's animation list, then the
			// class table.
			DataInputStream dis = Util.openStream("config.bin");

			levelCount = dis.readByte();

			sceneOffsets = new int[levelCount + 1];

			for (int i = 0; i < sceneOffsets.length; ++i)
			{
				sceneOffsets[i] = dis.readInt();
			}

			dialogIconAnim = dis.readShort();
			dis.readShort();
			publicIconAnim = dis.readShort();
			uiAnim = dis.readShort();

			dialogIconStates = new short[5][2];

			Animation.animations = new Animation[animationCount = dis.readShort()];

			TileMap.objects = new ImageSet[tileSetCount = dis.readShort()];

			Animation.modules = new ImageSet[moduleCount = dis.readShort()];

			levelAnimations = new short[levelCount][];
			for (int i = 0; i < levelCount; ++i)
			{
				levelAnimations[i] = new short[dis.readShort()];

				for (int j = 0; j < levelAnimations[i].length; ++j)
				{
					levelAnimations[i][j] = dis.readShort();
				}
			}

			classCount = dis.readByte();
			classIds = new short[classCount];
			classTypes = new short[classCount];
			classParams = new byte[classCount];
			classFlags = new byte[classCount];
			classExtras = new byte[classCount];
			for (int i = 0; i < classCount; ++i)
			{
				classIds[i] = dis.readShort();
				classTypes[i] = dis.readShort();
				classParams[i] = dis.readByte();
				classFlags[i] = dis.readByte();
				classExtras[i] = dis.readByte();
			}

			dis.close();
		}
		catch (Exception ex)
		{
			// A read failure is printed and the remaining fields stay unset; strings and game data
			// are still loaded.
			ex.printStackTrace();
		}

		loadStrings(0);

		GameData.load();
	}

	/**
	 * Performs the loading step for the current progress value and advances it.
	 */
	private static int loadStep()
	{
		// Each call does the work for the current loadProgress and returns it before incrementing.
		// Steps 0, 5, 10, 96 and 99 do fixed work, 15 and up load one animation per call, and
		// values in between only advance.
		if (loadProgress == 0)
		{
			// mark the animations this level needs and release the rest
			byte currentLevel = level;
			long[] keep = new long[animationCount / 64 + 1];
			for (int i = levelAnimations[currentLevel].length - 1; i >= 0; --i)
			{
				short id = levelAnimations[currentLevel][i];
				// Animation 70 sets bit 6 of keep[1]; animation 0 is always kept, as is the
				// companion's animation.
				keep[id / 64] |= 1L << id % 64;
			}
			keep[0] |= 1L;

			if (hero != null && hero.companion != null)
			{
				short id = hero.companion.stats[6];
				keep[id / 64] |= 1L << id % 64;
			}
			releaseUnused(keep);
			Script.scriptData = null;
			Script.scriptOffsets = null;
			Script.dialogTexts = null;

			resumeIndex = -1;
			Hud.sceneImage = null;

			System.gc();
		}
		else if (loadProgress == 5)
		{
			TileMap.instance.loadLevel(level);
			System.gc();
		}
		else if (loadProgress == 10)
		{
			Script.loadLevel(level);
		}
		else if (loadProgress >= 15 && loadProgress <= 95)
		{
			// Progress stays at 95 while animations remain, by dropping back to 94 before the
			// increment, and becomes 95 once the list is done, so every animation loads however
			// long the list is.
			if (++selection < levelAnimations[level].length)
			{
				loadAnimation(levelAnimations[level][selection]);
				loadProgress = loadProgress == 95 ? 94 : loadProgress;
			}
			else
			{
				loadProgress = 95;
			}
		}
		else if (loadProgress == 96)
		{
			if (hero != null && hero.companion != null)
			{
				loadAnimation(hero.companion.stats[6]);
			}
		}
		else if (loadProgress == 99)
		{
			byte currentLevel = level;

			sceneActors = null;

			try
			{
				// Skips to the level's offset, then reads the text id, an ignored short, the flag
				// word, another ignored short, the actor count and count + 1 byte offsets.
				DataInputStream dis = Util.openStream("scenes.bin");

				dis.skip(sceneOffsets[currentLevel]);

				sceneTextId = dis.readShort();

				dis.readShort();
				sceneFlags = dis.readInt();

				dis.readShort();

				int[] offset = new int[(sceneActorCount = dis.readShort()) + 1];

				for (int i = 0; i < offset.length; ++i)
				{
					offset[i] = dis.readInt();
				}

				sceneActors = new short[sceneActorCount][];

				for (int i = 0; i < sceneActors.length; ++i)
				{
					// Each actor gets half its byte span in shorts; offsets 0 and 40 give 20
					// values.
					sceneActors[i] = new short[offset[i + 1] - offset[i] >> 1];
					for (int j = 0; j < sceneActors[i].length; ++j)
					{
						sceneActors[i][j] = dis.readShort();
					}

					if (sceneActors[i].length < 16)
					{
						new StringBuffer().append("baseInfo length less than XObject.OBJ_LENGTH,actorID = ").append(i).append(",classID= ").append(sceneActors[i][0]).toString();
					}
				}

				loadTrailers(dis);

				loadStrings(sceneTextId);

				dis.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			// Actors are built after the scene is read, even if the read failed part way.
			createActors();
		}

		return loadProgress++;
	}

	public static boolean hasSceneFlag(byte flag)
	{
		if ((sceneFlags & flag) != 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * Creates the actors of the loaded scene.
	 */
	private static void createActors()
	{
		// Extra slots start at sceneActorCount, and there are 70 of them.
		lastActorId = sceneActorCount;
		actors = new Fighter[sceneActorCount + 70];

		short[] heroData = sceneActors[0];
		// Entry 0 must be of class type 0; it becomes heroInfo, and an existing hero takes its
		// stats array, or just stats[6] and stats[0] when it already has one.
		if (classTypes[heroData[0]] != 0)
		{
			Log.error("HERO_ACTOR_ID != DEF_HERO_ACTOR_ID");
		}
		else
		{
			heroInfo = heroData;

			if (hero != null)
			{
				if (hero.stats == null)
				{
					hero.stats = heroInfo;
				}
				else
				{
					hero.stats[6] = heroData[6];
					hero.stats[0] = heroData[0];
				}
			}
		}

		mapActorId = -1;
		npcActorId = -1;
		containerType = -1;

		for (short i = 0; i < sceneActorCount; i++)
		{
			short[] info = sceneActors[i];

			// Class flag 8 marks the scene settings object: monster level, camera actor, map
			// actor, scene image, scene mode and weather come from info[18], 17, 1, 16, 19 and 15.
			if ((classFlags[info[0]] & 8) == 8)
			{
				// scene settings object
				baseMonsterLevel = (byte) info[18];

				cameraActorId = info[17];

				mapActorId = (byte) info[1];

				Hud.sceneImage = Util.loadImage("sm/" + info[16]);

				sceneMode = (byte) info[19];

				Weather.stop(weatherType);

				Weather.start(weatherType = (byte) info[15]);
			}
			else if ((classFlags[info[0]] & 0x20) == 32)
			{
				// Class flags 0x20 and 0x40 only record the container type and the NPC id; they
				// create no actor.
				containerType = (byte) info[6];
			}
			else if ((classFlags[info[0]] & 0x40) == 64)
			{
				npcActorId = info[1];
			}
			else if ((info[2] & 2) != 2)
			{
				new StringBuffer().append("produceActor():actorID=").append(i).append(" phải không sáng tạo đối tượng!'Sáng tạo 'Dấu hiệu vi không").toString();
			}
			else
			{
				// Other entries are built only when info[2] has bit 2 set; class types with no
				// object leave the slot empty.
				actors[i] = newActor(info[0]);

				if (actors[i] != null)
				{
					actors[i].load(sceneActors[i]);

					new StringBuffer().append("produceActor():actorID=").append(i).toString();
				}
				else
				{
					new StringBuffer().append("produceActor(): đối tượng sáng tạo thất bại! actorID=").append(i).append(",classID=").append(info[0]).toString();
				}
			}
		}
	}

	/**
	 * Releases every animation not marked in the bit set, and the modules no longer used.
	 */
	private static final void releaseUnused(long[] keep)
	{
		// Kept animations mark the modules they use; unkept ones are released. Modules are then
		// released only when no kept animation marked them, so shared modules survive.
		long[] used = new long[moduleCount / 64 + 1];

		for (int i = 0; i < animationCount; ++i)
		{
			if ((keep[i / 64] & 1L << i % 64) != 0L)
			{
				if (Animation.animations[i] != null)
				{
					Animation.animations[i].markUsed(used);
				}
			}
			else if (Animation.animations[i] != null)
			{
				Animation.animations[i].release();
				Animation.animations[i] = null;
			}
		}

		for (int i = 0; i < moduleCount; ++i)
		{
			if (Animation.modules[i] != null && (used[i / 64] & 1L << i % 64) == 0L)
			{
				Animation.modules[i].release();
				Animation.modules[i] = null;
			}
		}
	}

	public static void loadAnimation(short id)
	{
		// Already loaded animations are left as they are; otherwise it reads ani/<id>a.bin and
		// then any of its modules not yet loaded.
		if (Animation.animations[id] != null)
		{
			return;
		}

		try
		{
			DataInputStream dis = Util.openStream("ani/" + id + "a.bin");

			Animation.animations[id] = Animation.load(dis);

			dis.close();

			short[] moduleIds = Animation.animations[id].moduleIds;
			for (byte i = 0; i < moduleIds.length; ++i)
			{
				if (Animation.modules[moduleIds[i]] == null)
				{
					loadModule(moduleIds[i]);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		System.gc();
	}

	public static void loadModule(short id)
	{
		// A module that fails to load is left null without a message.
		if (Animation.modules[id] == null)
		{
			try
			{
				DataInputStream dis = Util.openStream("ani/" + id + "m.bin");
				Animation.modules[id] = ImageSet.load(dis);
				dis.close();
				return;
			}
			catch (Exception ex)
			{
				return;
			}
		}
	}

	public static void updateCamera()
	{
		// Does nothing when no target is set, which releaseResources causes.
		if (cameraTarget != null)
		{
			centerCamera(cameraTarget.stats[8], cameraTarget.stats[9]);
		}
	}

	public static void setCameraTarget(Fighter target)
	{
		// The map is marked dirty only when a new, non-null target is set.
		if (target != null && target != cameraTarget)
		{
			TileMap.markDirty();
		}

		cameraTarget = target;
	}

	/**
	 * Centers the camera on the given map point, clamped to the map size.
	 */
	private static void centerCamera(int centerX, int centerY)
	{
		// The centre is clamped to [160, width - 160] and [120, height - 120]; on a 480 px wide
		// map x 50 becomes 160 (left 0) and x 400 becomes 320 (left 160). Maps no larger than the
		// screen are centred.
		if (centerY < 120)
		{
			centerY = 120;
		}
		else if (centerY > TileMap.getPixelHeight() - 120)
		{
			centerY = TileMap.getPixelHeight() - 120;
		}

		if (centerX < 160)
		{
			centerX = 160;
		}
		else if (centerX > TileMap.getPixelWidth() - 160)
		{
			centerX = TileMap.getPixelWidth() - 160;
		}

		if (TileMap.getPixelWidth() <= 320)
		{
			centerX = TileMap.getPixelWidth() >> 1;
		}

		if (TileMap.getPixelHeight() <= 240)
		{
			centerY = TileMap.getPixelHeight() >> 1;
		}

		cameraLeft = centerX - 160;
		cameraTop = centerY - 120;

		// viewRect holds left, top, right, bottom of the visible area, used by collectActors for
		// visibility.
		viewRect[0] = (short) (centerX - 160);
		viewRect[1] = (short) (centerY - 120);
		viewRect[2] = (short) (centerX + 160);
		viewRect[3] = (short) (centerY + 120);

		activeRect[0] = (short) (centerX - 320);
		activeRect[1] = (short) (centerY - 240);
		activeRect[2] = (short) (centerX + 320);
		activeRect[3] = (short) (centerY + 240);
	}

	/**
	 * Reads the trailers (scripted actor movements) of the scene.
	 */
	private static void loadTrailers(DataInputStream is) throws IOException
	{
		// Layout per trailer: length, actor count, then for each actor its id and an action count
		// times nine bytes. The cursors reset so no trailer runs.
		trailerLengths = new short[trailerCount = is.readByte()];

		trailerActorCounts = new byte[trailerCount];

		trailerActors = new short[trailerCount][];

		trailerActions = new byte[trailerCount][][];

		for (int i = 0; i < trailerCount; ++i)
		{
			trailerLengths[i] = is.readShort();

			byte count = is.readByte();
			trailerActorCounts[i] = count;

			trailerActors[i] = new short[count];

			trailerActions[i] = new byte[count][];

			for (int j = 0; j < count; ++j)
			{
				trailerActors[i][j] = is.readShort();

				int length = is.readByte() * 9;

				trailerActions[i][j] = new byte[length];

				is.readFully(trailerActions[i][j]);
			}
		}

		trailerIndex = -1;
		trailerFrame = -1;

		trailerActor = null;
	}

	/**
	 * Returns the trailer that moves the given actor, or -1.
	 */
	public static int findTrailer(int actorId)
	{
		// Returns the first trailer that lists the actor.
		for (int i = 0; i < trailerCount; i++)
		{
			for (int j = 0; j < trailerActorCounts[i]; j++)
			{
				if (trailerActors[i][j] == actorId)
				{
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Loads one section of string.bin into strings.
	 */
	private static void loadStrings(int section)
	{
		try
		{
			// The header holds a section count and count + 1 offsets; the skip starts after that
			// table, so offsets count from its end. A negative section reads the first bytes after
			// the table.
			DataInputStream dis = Util.openStream("string.bin");

			int[] offset = new int[dis.readShort() + 1];

			for (int i = 0; i < offset.length; ++i)
			{
				offset[i] = dis.readInt();
			}

			if (section >= 0)
			{
				dis.skip(offset[section]);
			}

			strings = new String[dis.readShort()];

			for (int i = 0; i < strings.length; ++i)
			{
				strings[i] = dis.readUTF();
			}

			dis.close();
			return;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return;
		}
	}

	public static short makeShort(byte high, byte low)
	{
		// Masking the low byte stops its sign extension: high 0x12 and low 0xF0 give 0x12F0.
		return (short) (high << 8 | low & 0xff);
	}

	/**
	 * Updates the active actors; bit 2 of mode updates animations, bit 1 runs actor logic.
	 */
	public static void updateActors(byte mode)
	{
		// A pause freezes all actors for eleven calls, then lifts itself.
		if (actorsPaused)
		{
			if (++pauseTimer > 10)
			{
				pauseTimer = 0;
				actorsPaused = false;
			}

			return;
		}

		// Trailer routes run only while both the frame and the index are set.
		boolean trailerRunning = trailerFrame >= 0 && trailerIndex >= 0;

		// After a script started by an actor, updating resumes at that actor, which is updated
		// again.
		for (int i = resumeIndex >= 0 ? resumeIndex : 0; i < activeCount; ++i)
		{
			Fighter actor;

			if ((actor = actors[activeActors[i]]) != null)
			{
				// Mode bit 2 advances animations; actors on a trailer route follow it, Triggers
				// always update, and others update only with flag 8 and mode bit 1.
				if ((mode & 2) != 0)
				{
					actor.playAnim();
				}

				if (trailerRunning && actor.routeIndex >= 0)
				{
					actor.followRoute();
				}
				else if (actor instanceof Trigger)
				{
					actor.update();
				}
				else if (actor.hasFlag(8) && (mode & 1) != 0)
				{
					actor.update();

					// a script was started: continue from this actor next time
					if (7 == gameState)
					{
						resumeIndex = i;
						return;
					}
				}
			}
		}

		resumeIndex = -1;
	}

	/**
	 * Stores the state of the level's persistent actors under the given level number.
	 */
	public static final void storeLevelState(int index)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			DataOutputStream dos = new DataOutputStream(baos);

			// Only actors with flag 32 are written, from the last slot to the first, and the
			// record replaces any earlier one for that level.
			for (int i = actors.length - 1; i >= 0; --i)
			{
				Fighter actor;

				if ((actor = actors[i]) != null && actor.hasFlag(32))
				{
					actor.save(dos);
				}
			}

			byte[] data = baos.toByteArray();
			levelStates.put(String.valueOf(index), data);

			baos.close();
			dos.close();
			return;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return;
		}
	}

	private static short findFreeActorSlot()
	{
		// Searches only the extra slots and records the slot it returns in lastActorId.
		for (short i = sceneActorCount; i < actors.length; i++)
		{
			if (actors[i] == null)
			{
				lastActorId = i;
				return i;
			}
		}

		Log.error("CGame():createObject(): mở rộng nhân số đã đã vượt qua: 70");

		return -1;
	}

	public static final Fighter createActor(short[] info)
	{
		short index;

		// Returns null when all extra slots are taken; it also returns null when the class makes
		// no object, leaving the slot empty.
		if ((index = findFreeActorSlot()) == -1)
		{
			return null;
		}

		actors[index] = newActor(info[0]);
		if (actors[index] != null)
		{
			// The info array is copied so each created actor owns its own data.
			short[] copy = new short[info.length];
			System.arraycopy(info, 0, copy, 0, info.length);
			actors[index].load(copy);
			actors[index].stats[1] = index;
		}

		return actors[index];
	}

	public static final Fighter cloneActor(Fighter source)
	{
		short index;

		if ((index = findFreeActorSlot()) == -1)
		{
			return null;
		}

		actors[index] = newActor(source.stats[0]);
		if (actors[index] != null)
		{
			// The clone gets its own copy of the source's stats, is initialised by onInit and then
			// stores its new slot.
			actors[index].stats = new short[source.stats.length];
			System.arraycopy(source.stats, 0, actors[index].stats, 0, source.stats.length);
			actors[index].onInit();
			actors[index].stats[1] = index;
		}
		return actors[index];
	}

	/**
	 * Level of the monsters to spawn in the current scene.
	 */
	public static final int getMonsterLevel()
	{
		// Without a hero, the scene's base monster level is used.
		if (hero == null)
		{
			return baseMonsterLevel;
		}

		if (hasSceneFlag((byte) 2))
		{
			short base = 0;

			// In wave scenes the level is a base picked by Script.vars[52], plus 5 per
			// Script.vars[54], plus Script.vars[53]; values 2, 3 and 4 give 60 + 15 + 4 = 79.
			switch (Script.vars[52])
			{
				case 1:
					base = 30;
					break;
				case 2:
					base = 60;
					break;
				case 3:
					base = 100;
					break;
				case 4:
					base = 150;
					break;
				case 5:
					base = 190;
					break;
				case 6:
					base = 230;
					break;
				case 7:
					base = (short) (hero.attributes[12] + 5);
					break;
				default:
					break;
			}

			short withRound = (short) (base + Script.vars[54] * 5);

			return (short) (withRound + Script.vars[53]);
		}

		// Elsewhere the bound is attributes[12] / 8 + 1. For example, attributes[12] 40 gives
		// Util.random(6).
		return Util.random((hero.attributes[12] >> 3) + 1);
	}

	/**
	 * Creates an actor object for the given class id.
	 */
	private static Fighter newActor(int type)
	{
		// Class types 0 and 8 produce no object; unlisted types become plain Fighters.
		switch (classTypes[type])
		{
			case 0:
			case 8:
				return null;
			case 6:
				return new Trigger();
			case 9:
				return new Effect();
			case 10:
				return new Npc();
			case 20:
			case 30:
				return new Hero();
			case 50:
			case 51:
				return new Item();
			case 60:
				return new Item();
			case 101:
			case 102:
			case 104:
				return new InteractiveActor();
			case 120:
			case 130:
				return new Projectile();
			default:
				return new Fighter();
		}
	}

	/**
	 * Rebuilds the lists of active and drawn actors and handles removed actors.
	 */
	public static void collectActors()
	{
		// Slots are scanned from the last to the first.
		activeCount = 0;
		drawCount = 0;
		overlayCount = 0;
		extraCount = 0;

		for (int i = actors.length - 1; i >= 0; --i)
		{
			Fighter actor;

			if ((actor = actors[i]) != null)
			{
				// Flag 128 marks a removed actor. Removed actors in the extra slots (index >=
				// sceneActorCount) are freed. Removed scene actors with class flag 1 may respawn at
				// their spawn point.
				if (actor.hasFlag(128))
				{
					// Removed actors in extra slots are freed; removed scene actors with class
					// flag 1 may respawn at their spawn point.
					if (i >= sceneActorCount)
					{
						actors[i] = null;
					}
					else if (actor.hasClassFlag(1))
					{
						// Outside the clearing phase the respawn timer is set to 2 on every pass
						// and the decrement below leaves it at 1, so the actor waits; during
						// clearing it is set to 0 and respawns in the same pass while each such
						// removal counts towards waveEnemies.
						if (hasSceneFlag((byte) 2))
						{
							if (!waveClearing)
							{
								actor.respawnTimer = 2;
							}
							else
							{
								actor.respawnTimer = 0;

								if (++waveKills == waveEnemies)
								{
									waveKills = 0;
									waveFinished = false;
									waveClearing = false;
								}
							}
						}

						// respawn
						if (actor.stats[18] > 0 && --actor.respawnTimer <= 0)
						{
							// Class type 60 actors only reset their frame and flags; others are
							// fully reinitialised at their spawn point, with the spawn animation
							// skipped in wave scenes.
							if (classTypes[actor.stats[0]] == 60)
							{
								actor.setFrame((short) 0);
								actor.setFlag(16);
								actor.setFlag(8);
								actor.clearFlag(128);
								aniPlayer.play(uiAnim, (short) 58, actor.spawnX, actor.spawnY, (short) 4);
							}
							else
							{
								actor.onInit();
								actor.clearFlag(128);
								actor.setFlag(16);
								actor.setFlag(8);
								actor.setState((short) 0);
								actor.setPosition(actor.spawnX, actor.spawnY);

								if (!hasSceneFlag((byte) 2))
								{
									aniPlayer.play(uiAnim, (short) 58, actor.spawnX, actor.spawnY, (short) 4);
								}
							}
						}
					}

					if (Fighter.lastHitSlot == i)
					{
						Fighter.lastHitSlot = -1;
					}
				}
				else
				{
					// Type 0 is always active and drawn; types 20 and 120 are drawn when on screen
					// and active when near it or flagged 4; type 101 and 102 actors are active but
					// never drawn.
					switch (classTypes[actor.stats[0]])
					{
						case 0:
							addActive(actor);
							drawCount = insertSorted(actor, drawList, drawCount);
							break;
						case 9:
							// attributes[9] counts down once per pass as a start delay. The effect
							// becomes active and drawn only after the count drops to zero or
							// below.
							if (actor.attributes[9]-- <= 0)
							{
								addActive(actor);
								overlayCount = insertSorted(actor, overlayList, overlayCount);
							}
							break;
						case 20:
						case 120:
							if (Util.intersects(actor.getBounds(), viewRect))
							{
								addActive(actor);
								drawCount = insertSorted(actor, drawList, drawCount);
								break;
							}

							if (actor.hasFlag(4) || Util.intersects(actor.getBounds(), activeRect))
							{
								addActive(actor);
							}

							if (Fighter.lastHitSlot == i)
							{
								Fighter.lastHitSlot = -1;
							}
							break;
						case 50:
							if (Util.intersects(actor.getArea(), viewRect))
							{
								addActive(actor);
								drawCount = insertSorted(actor, drawList, drawCount);
								break;
							}

							if (actor.hasFlag(4))
							{
								addActive(actor);
							}
							break;
						case 101:
						case 102:
							if (actor.hasFlag(4))
							{
								addActive(actor);
								break;
							}

							if (Util.intersects(actor.getArea(), viewRect))
							{
								addActive(actor);
							}
							break;
						default:
							if (Util.intersects(actor.getBounds(), viewRect))
							{
								addActive(actor);
								drawCount = insertSorted(actor, drawList, drawCount);
								break;
							}

							if (actor.hasFlag(4))
							{
								addActive(actor);
							}
							break;
					}
				}
			}
		}
	}

	private static void addActive(Fighter actor)
	{
		// Actors beyond the 120 entries are silently left inactive.
		if (activeCount < activeActors.length)
		{
			activeActors[activeCount++] = actor.stats[1];
		}
	}

	/**
	 * Inserts the actor into the list sorted by its y coordinate.
	 */
	private static byte insertSorted(Fighter actor, short[] list, byte count)
	{
		// Only actors with flag 16 are listed, and a full list ignores further actors.
		if (!actor.hasFlag(16))
		{
			return count;
		}

		if (count < list.length)
		{
			if (count > 0)
			{
				short index;
				// Entries from the insertion index on shift one place right to keep the order by
				// descending y.
				if ((index = (short) findInsertIndex(actor.stats[9], list, count)) != count)
				{
					for (short i = count; i > index; i--)
					{
						list[i] = list[i - 1];
					}
				}
				list[index] = actor.stats[1];
				count++;
			}
			else
			{
				list[count++] = actor.stats[1];
			}
		}

		return count;
	}

	/**
	 * Binary search in a list sorted by descending y.
	 */
	public static int findInsertIndex(short value, short[] list, byte count)
	{
		// With y values [300, 200, 100], the value 150 returns 2 and 200 returns 1, so equal
		// values go before existing ones. An empty list returns -1, which insertSorted avoids.
		int left = 0;
		int right = count - 1;
		int mid = -1;

		while (left <= right)
		{
			mid = (left + right) >> 1;
			if (value > actors[list[mid]].stats[9])
			{
				if (mid != 0 && value >= actors[list[mid - 1]].stats[9])
				{
					right = mid - 1;
					continue;
				}
				return mid;
			}

			if (value >= actors[list[mid]].stats[9])
			{
				return mid;
			}

			if (mid == count - 1 || value > actors[list[mid + 1]].stats[9])
			{
				return mid + 1;
			}
			left = mid + 1;
		}
		return mid;
	}

	/**
	 * Keeps actors of the running trailer active even when off screen.
	 */
	private static final void addTrailerActors()
	{
		// Trailer actors not already active are added and drawn; each listed id must refer to an
		// existing actor.
		for (int i = trailerActorCount - 1; i >= 0; --i)
		{
			boolean found = false;

			for (int j = activeCount - 1; j >= 0; --j)
			{
				if (trailerActorIds[i] == activeActors[j])
				{
					found = true;
					break;
				}
			}

			if (!found)
			{
				addActive(actors[trailerActorIds[i]]);
				drawCount = insertSorted(actors[trailerActorIds[i]], drawList, drawCount);
			}
		}
	}

	/**
	 * Starts a screen effect; for the fade effect (index 2) the direction depends on the current alpha.
	 */
	public static void startEffect(byte index, short frames, short parameter)
	{
		// A zero parameter keeps the previous one, and zero frames leaves the effect unchanged.
		if (parameter != 0)
		{
			effects[index][1] = parameter;
		}

		if (frames != 0)
		{
			effects[index][0] = frames;

			if (index == 2)
			{
				// Step is 255 / frames, so 10 frames give 25. A fully covered screen fades out,
				// anything else fades in, and the first step is applied at once.
				fadeStep = (short) (255 / frames);

				if (fadeAlpha == 255)
				{
					fadeAlpha -= fadeStep;
					fadeDirection = 1;
					return;
				}

				fadeAlpha += fadeStep;
				fadeDirection = 0;
			}
			return;
		}
	}

	private static void resetEffects()
	{
		for (int i = 0; i < effects.length; ++i)
		{
			clearEffect(i);
		}

		fadeAlpha = 0;
		fadeStep = 0;
		fadeDirection = 0;
		flashFrame = 0;
		fadeHold = true;
	}

	private static void clearEffect(int index)
	{
		effects[index][0] = 0;
		effects[index][1] = 0;
	}

	/**
	 * Draws the flash and fade effects.
	 */
	private static void paintEffects(Graphics g)
	{
		if (effects[1][0] > 0)
		{
			// Flash parameters 1 to 3 fill a solid colour; 4 and 5 alternate with black on each
			// frame.
			switch (effects[1][1])
			{
				case 1:
					fillScreen(g, 0x000000);
					break;
				case 2:
					fillScreen(g, 0xffffff);
					break;
				case 3:
					fillScreen(g, 0xff0000);
					break;
				case 4:
					fillScreen(g, (flashFrame & 1) == 0 ? 0xff0000 : 0x000000);
					break;
				case 5:
					fillScreen(g, (flashFrame & 1) == 0 ? 0xffffff : 0x000000);
					break;
				default:
					break;
			}

			if (effects[1][0] > 0)
			{
				effects[1][0]--;
				flashFrame++;
			}
			else
			{
				clearEffect(1);
			}
		}

		// At full alpha the screen stays covered while fadeHold is set, and no fade is drawn.
		if (fadeAlpha == 255)
		{
			if (fadeHold)
			{
				fillScreen(g, effects[2][1] == 1 ? 0x000000 : 0xffffff);
			}

			return;
		}

		// The fade's frame count is not decremented; the fade ends when alpha reaches a bound,
		// which clears it.
		if (effects[2][0] <= 0)
		{
			fadeHold = true;

			return;
		}

		switch (effects[2][1])
		{
			case 1:
				Util.fillAlphaRect(g, 0, 0, 320, 240, fadeAlpha << 24);
				break;
			case 2:
				Util.fillAlphaRect(g, 0, 0, 320, 240, fadeAlpha << 24 | 0xffffff);
				break;
			default:
				break;
		}

		// With step 25, alpha goes 25, 50, ... 250, then 275 is clamped to 255 and the fade stops.
		switch (fadeDirection)
		{
			case 0:
				if ((fadeAlpha += fadeStep) >= 255)
				{
					fadeAlpha = 255;

					effects[2][0] = 0;

					return;
				}
				break;
			case 1:
				if ((fadeAlpha -= fadeStep) <= 0)
				{
					fadeAlpha = 0;

					effects[2][0] = 0;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Queues a message in the four-entry message ring.
	 */
	public static void addMessage(String content, byte icon)
	{
		// The count stops at four; once full, a new message replaces the entry at (messageHead +
		// 3) % 4.
		messageCount = messageCount >= 4 ? messageCount : ++messageCount;
		int idx = (messageHead + messageCount - 1) % 4;
		messageIcons[idx] = icon;

		messages[idx] = content;
		messageTimers[idx] = messageDuration;
	}

	public static void paintMessages(Graphics g)
	{
		// The oldest message sits on the baseline and each newer one 17 px higher.
		if (isHudLevel())
		{
			messageBaseY = 170;
		}
		else
		{
			messageBaseY = 200;
		}

		int count = 0;

		for (int i = 0; i < messageCount; ++i)
		{
			int idx = (messageHead + i) % 4;

			if (messageTimers[idx] > 0)
			{
				messageTimers[idx]--;

				switch (messageIcons[idx])
				{
					case 0:
						// The icon's x is 298 minus 16 px per extra character, so "50" puts it at
						// 282.
						Layout.drawIcon(g, 17, 4, (short) (298 - (messages[idx].length() - 1 << 4)), (short) (messageBaseY - i * 17 + 6));

						TextRenderer.drawTextBordered(g, "+" + messages[idx], 318, messageBaseY - i * 17, Graphics.RIGHT | Graphics.TOP, 0x000000, 0xf0f000);
						break;
					case 1:
						Layout.drawIcon(g, 17, 6, (short) (298 - (messages[idx].length() - 1 << 4)), (short) (messageBaseY - i * 17));

						TextRenderer.drawTextBordered(g, "+" + messages[idx], 318, messageBaseY - i * 17, Graphics.RIGHT | Graphics.TOP, 0x000000, 0x00f000);
						break;
					case 2:
						Layout.drawIcon(g, 17, 7, (short) (298 - (messages[idx].length() - 1 << 4)), (short) (messageBaseY - i * 17));

						TextRenderer.drawTextBordered(g, "+" + messages[idx], 318, messageBaseY - i * 17, Graphics.RIGHT | Graphics.TOP, 0x0000ff, 0x67c78b);
						break;
					case 3:
						Layout.drawIcon(g, 17, 8, (short) (298 - (messages[idx].length() - 1 << 4)), (short) (messageBaseY - i * 17));

						TextRenderer.drawTextBordered(g, "+" + messages[idx], 318, messageBaseY - i * 17, Graphics.RIGHT | Graphics.TOP, 0x000000, 0xff981d);
						break;
					case 4: // "<icon>T]<flag>N]<name>C]<color>"
					{
						// Type 4 text holds an icon id, a flag, a name and a colour split by the
						// markers T], N] and C]; the colour applies only when the flag is 0 and
						// the colour is non-zero.
						int iconId = Integer.parseInt(messages[idx].substring(0, messages[idx].indexOf("T]")));

						int flag = Integer.parseInt(messages[idx].substring(messages[idx].indexOf("T]") + 2, messages[idx].indexOf("N]")));

						String shortName = messages[idx].substring(messages[idx].indexOf("N]") + 2, messages[idx].indexOf("C]"));

						int itemColor = Integer.parseInt(messages[idx].substring(messages[idx].indexOf("C]") + 2, messages[idx].length()));

						TextRenderer.drawTextBordered(g,
						   shortName,
						   295,
						   messageBaseY - i * 17,
						   Graphics.RIGHT | Graphics.TOP,
						   0x000000,
						   flag == 0 && itemColor != 0 ? itemColor : 0xffffff);

						drawPublicIcon(g, iconId, (short) 305, (short) (messageBaseY - i * 17 + 7));
						break;
					}
					case 5:
						TextRenderer.drawTextBordered(g, messages[idx], 318, messageBaseY - i * 17, Graphics.RIGHT | Graphics.TOP, 0x000000, 0xffffff);
						break;
					case 6:
						// Type 6 messages stack down from y 50 at the centre, apart from the
						// others.
						TextRenderer.drawTextBordered(g, messages[idx], 160, 50 + count * 17, Graphics.HCENTER | Graphics.TOP, 0x000000, 0xff981d);
						count++;
						break;
					default:
						break;
				}
			}
		}

		// Only the oldest entry expires, at most one per frame and only once its timer is 0.
		if (messageTimers[messageHead] == 0 && messages[messageHead] != null)
		{
			messages[messageHead] = null;
			messageCount--;

			messageHead = (byte) ((messageHead + 1) % 4);
		}
	}

	/**
	 * Returns the first drawn actor whose box overlaps the actor's box at the given position.
	 */
	public static Fighter findCollision(Fighter actor, short tX, short tY)
	{
		// Both actors need class flag 2, and the actor's box is taken at the tested position.
		if (!actor.hasClassFlag(2))
		{
			return null;
		}

		// Since the list is ordered by descending y, the larger y gives the smaller index. Only
		// actors between tY plus two tiles and tY minus two tiles are tested. For example, with
		// tileHeight 16 and tY 200, the scan covers y from 232 down to 168, the upper index
		// excluded.
		int top = findInsertIndex((short) (tY + (TileMap.instance.tileHeight << 1)), drawList, drawCount);
		int bottom = findInsertIndex((short) (tY - (TileMap.instance.tileHeight << 1)), drawList, drawCount);

		short[] box = actor.getBoundsAt(tX, tY);

		for (int i = top; i < bottom; i++)
		{
			Fighter other = actors[drawList[i]];

			if (actor != other && other.hasClassFlag(2) && Util.intersects(box, other.getBounds()))
			{
				return other;
			}
		}

		return null;
	}

	public static void showPrompt(byte type, byte index)
	{
		// The box is the full screen width and 12 px per line: text width / 320 lines plus 2, or 3
		// for confirmations. Width 500 for type 2 gives 48 px at y 96.
		promptId = index;

		promptText = prompts[index];

		promptType = type;

		promptAnswer = -1;
		promptTimer = 0;

		int count = TextRenderer.stringWidth(prompts[index]) / 320;
		promptBox[3] = (short) ((count + (type == 2 ? 3 : 2)) * 12);
		promptBox[2] = 320;
		promptBox[1] = (short) (120 - promptBox[3] / 2);
		promptBox[0] = 0;
	}

	public static void showToast(byte type, String content)
	{
		promptText = content;

		promptType = 0;

		promptAnswer = -1;
		promptTimer = 0;

		// Text width 400 gives 400 / 320 + 2 = 3 lines and a 40 px box at y 100.
		int count = TextRenderer.stringWidth(promptText) / 320 + 2;

		promptBox[3] = (short) (count * 12 + 4);
		promptBox[2] = 320;
		promptBox[1] = (short) (120 - promptBox[3] / 2);
		promptBox[0] = 0;
	}

	/**
	 * Closes the prompt and runs the action bound to its id.
	 */
	private static void closePrompt()
	{
		// Prompts 3 and 20 act only on a confirmed answer; 28 and 29 stop the game loop.
		switch (promptId)
		{
			case 3:
				if (promptAnswer == 1)
				{
					GameMain.selectIndex((byte) 2, false);
				}
				break;
			case 20:
				if (promptAnswer == 1)
				{
					GameMain.selectIndex((byte) 4, false);
				}
				break;
			case 28:
			case 29:
				running = false;
				break;
			default:
				break;
		}

		// Clearing the type lets paint run the game states again.
		promptText = null;
		promptType = -1;
		promptId = -1;
		KeyState.reset();
	}

	/**
	 * Draws the prompt: 0 closes by itself, 1 closes on any key, 2 asks for confirmation.
	 */
	private static void paintPrompt(Graphics g)
	{
		switch (promptType)
		{
			case 0:
				Util.fillBox(g, promptBox, 0x80151e4a);
				Util.drawWrappedText(g, promptText, (short) 6, promptBox, Graphics.HCENTER | Graphics.TOP, 0xffffff);

				// A type 0 prompt closes by itself after 31 frames.
				if (promptTimer <= 30)
				{
					promptTimer++;
				}

				if (promptTimer > 30)
				{
					closePrompt();
				}
				return;
			case 1:
				if (promptTimer <= 3)
				{
					Util.fillBox(g, promptBox, 0x10151e4a);
				}

				Util.drawWrappedText(g, promptText, (short) 6, promptBox, Graphics.HCENTER | Graphics.TOP, 0xffffff);

				// Closes once KeyState.isPressed(0) reports false.
				if (!KeyState.isPressed(0))
				{
					closePrompt();
				}
				return;
			case 2:
				if (promptTimer <= 3)
				{
					Util.fillBox(g, promptBox, Integer.MIN_VALUE);
				}

				Util.drawWrappedText(g, promptText, (short) 6, promptBox, Graphics.HCENTER | Graphics.TOP, 0xffffff);

				TextRenderer.drawText(g, "Hủy bỏ", promptBox[0] + promptBox[2], promptBox[1] + promptBox[3] - 2, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);

				TextRenderer.drawText(g, "Xác nhận", promptBox[0], promptBox[1] + promptBox[3] - 2, Graphics.LEFT | Graphics.BOTTOM, 0xffffff);

				// Key mask 4096 answers 1 and key mask 8192 answers 0; keys are cleared every
				// frame while the prompt waits.
				if (KeyState.isPressed(4096))
				{
					promptAnswer = 1;
					closePrompt();
				}

				if (KeyState.isPressed(8192))
				{
					promptAnswer = 0;
					closePrompt();
				}

				KeyState.reset();
				return;
			default:
				return;
		}
	}

	private static void paintOptions(Graphics g, short[] xywh)
	{
		// Title at the top, a divider 19 px down, then one option every 15 px; the selected option
		// is red.
		TextRenderer.drawText(g, optionTitle, xywh[0] + 4, xywh[1] + 4, Graphics.LEFT | Graphics.TOP, 0xffffff);

		g.setColor(0x6deeff);
		g.drawLine(xywh[0] + 6, xywh[1] + 12 + 7, xywh[0] + xywh[2] - 6, xywh[1] + 12 + 7);

		for (int i = 0; i < options.length; ++i)
		{
			if (optionIndex == i)
			{
				TextRenderer.drawText(g, options[i], xywh[0] + (xywh[2] >> 1) + 4, xywh[1] + 9 + 15 * (i + 1), Graphics.HCENTER | Graphics.TOP, 0xff0000);
			}
			else
			{
				TextRenderer.drawText(g, options[i], xywh[0] + (xywh[2] >> 1) + 4, xywh[1] + 9 + 15 * (i + 1), Graphics.HCENTER | Graphics.TOP, 0xffffff);
			}
		}
	}

	public static void showNotice(String content)
	{
		// Stays up until the next key press, which keyPressed uses only to close it.
		noticeText = content;
		noticeVisible = true;
	}

	public static void hideBanner()
	{
		// Also returns Util.textMode to 0 and clears the wave banner.
		levelBanner = false;
		bannerVisible = false;
		bannerTimer = 0;
		tipIndex = 0;

		bannerPhase = 0;
		bannerBox = null;

		Util.textMode = 0;
		waveBanner = false;
		waveText = "";
	}

	/**
	 * Resets the store purchases and starts the promotion dialog.
	 */
	public static final void startPromo()
	{
		// Clears GameMain.levels over the length of GameMain.unlocked, then shows the promotion as
		// a type 1 dialog with actor 0.
		for (int i = 0; i < GameMain.unlocked.length; ++i)
		{
			GameMain.levels[i] = 0;
		}

		GameMain.reset();

		dialogType = 1;
		dialogActorId = 0;
		dialogAction = -1;
		dialogTextId = 0;

		promoActive = true;

		setState((byte) 8);
	}

	static short getLoadProgress()
	{
		// loadProgress and loadStep are private, so these give package-level access to them.
		return loadProgress;
	}

	static int runLoadStep()
	{
		return loadStep();
	}
}
