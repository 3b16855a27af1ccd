import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	public static Graphics graphics;
	public static MainApp midlet;
	public static GameCanvas canvas;
	public static Display display;
	public static boolean running;
	public static int screenWidth, screenHeight;
	public static int level;
	public static int savedLevel;
	public static int frameCount;
	public static int stateFlags;
	public static char pauseChars[];
	public static int pauseOffsets[];

	/**
	 * Screen size is at least 176 by 204, even when the canvas reports less.
	 */
	public static void init(MainApp app, int width, int height)
	{
		Runtime.getRuntime().gc();
		midlet = app;
		stateFlags = 0;
		canvas.setFullScreenMode(true);
		screenWidth = Math.max(176, canvas.getWidth());
		screenHeight = Math.max(204, canvas.getHeight());
		DisplayHelper.init(midlet, screenWidth, screenHeight, 24, 24, 1);
		DisplayHelper.canvas = canvas;
		canvas.initGame();
		canvas.loadAssets();
		running = true;
		new Thread(canvas).start();
	}

	public static void shutdown()
	{
		// Busy-waits until run() sets 0x4000 after releasing resources.
		running = false;
		// wait until the game thread has finished its cleanup
		while ((stateFlags & 0x4000) == 0)
			Thread.yield();
	}

	private static void releaseResources()
	{
		// 0x1004 makes key handlers ignore input, and 0x1000 also stops visibility handlers;
		// clearing 0x20 and 0x40 drops the pause state.
		stateFlags |= 0x1004;
		stateFlags &= ~(0x20 | 0x40);
		GameLogic.suspend(0);
		canvas.loadLevel();
		canvas.unloadAssets();
		DisplayHelper.release();
		graphics = null;
		canvas = null;
		display = null;
	}

	public void run()
	{
		// Cleared here so shutdown() waits for this thread's cleanup.
		stateFlags &= ~0x4000;
		for (; running;)
		{
			// 0x2000 is set while hidden or finished, and frames are skipped then.
			if ((stateFlags & 0x2000) == 0)
			{
				long startTime = System.currentTimeMillis();
				// Bit 1 marks a frame in progress until paint or the no-repaint branch clears it.
				stateFlags |= 1;
				stateFlags &= ~0x100;
				int stage = checkInput();
				// Stage 1 means paused with no key, so only the pause screen is repainted.
				if (stage != 1)
				{
					GameLogic.tick();
					int gameState = updateState();
					if (stage == 2)
						stateFlags &= ~0x20;
					if (gameState == 1)
						break;
					updateMemory(gameState);
					if (gameState == 3)
						DisplayHelper.repaint(canvas);
					else
						stateFlags &= ~1;
				}
				else
					DisplayHelper.repaint(canvas);
				frameCount++;
				// each frame takes at least 71 ms; slower frames set flag 0x100
				long elapsedTime = System.currentTimeMillis() - startTime;
				try
				{
					// A 30 ms frame sleeps 41 ms; a 90 ms frame sets 0x100 and does not sleep.
					if (elapsedTime < 71)
						Thread.sleep(71 - elapsedTime);
					else if (elapsedTime > 71)
						stateFlags |= 0x100;
				}
				catch (InterruptedException e)
				{
				}
			}
			else
			{
				Thread.yield();
			}
		}
		running = false;
		releaseResources();
		// 0x2000 stops painting; 0x4000 lets shutdown() return.
		stateFlags |= 0x2000 | 0x4000;
		midlet.notifyDestroyed();
	}

	private static void updateMemory(int stage)
	{
		int spriteCount = 0;
		// Garbage collection runs only when 0x10 was requested and nothing is pending; the request
		// is cleared either way.
		boolean hasPendingOps = GameLogic.handleRequests(midlet);
		if ((stateFlags & 0x10) != 0 && !hasPendingOps)
			Runtime.getRuntime().gc();
		stateFlags &= ~0x10;
	}

	public void paint(Graphics g)
	{
		if ((stateFlags & 0x2000) == 0)
		{
			g.setClip(0, 0, screenWidth, screenHeight);
			// renderFrame returns 0 when not paused, and only then is the scene drawn.
			if (renderFrame(g) == 0)
			{
				paintScene(g);
				stateFlags &= ~0x40;
			}
			g = null;
			stateFlags &= ~1;
		}
	}

	public void keyPressed(int keyCode)
	{
		if ((stateFlags & 0x1004) != 0)
			return;
		keyDown(DisplayHelper.mapKey(canvas, keyCode), keyCode);
	}

	public void keyReleased(int keyCode)
	{
		if ((stateFlags & 0x1004) != 0)
			return;
		keyUp(DisplayHelper.mapKey(canvas, keyCode), keyCode);
	}

	public void showNotify()
	{
		// Ignored during teardown and at levels 2 and below.
		if ((stateFlags & 0x1000) != 0)
			return;
		if (level <= 2)
			return;
		stateFlags &= ~0x2000;
	}

	public void hideNotify()
	{
		if ((stateFlags & 0x1000) != 0)
			return;
		if (level <= 2)
			return;
		// Halts frames and shows the pause screen on return; GameLogic is suspended only while the
		// game thread is still running.
		stateFlags |= 0x2000;
		stateFlags |= 0x20;
		if ((stateFlags & 0x4000) == 0)
			GameLogic.suspend(64);
	}

	public void playerUpdate(Player player, String event, Object data)
	{
		if (event != PlayerListener.END_OF_MEDIA)
			return;
		stateFlags |= 0x10000;
	}

	public static void loadAssets()
	{
		GameState.loadText(132);
		// Kept so renderFrame can swap the pause text into GameState.
		pauseChars = GameState.textChars;
		pauseOffsets = GameState.textOffsets;
	}

	public static void unloadAssets()
	{
		pauseChars = null;
		pauseOffsets = null;
	}

	private static int checkInput()
	{
		GameState.frame = frameCount;
		if ((stateFlags & 0x20) == 0)
			return 0;
		// while paused, a key press resumes the game
		if (GameState.keyEvent)
		{
			GameState.keyEvent = false;
			if (GameState.heldKeys != 0 || GameState.newKeys != 0)
			{
				// 0x40 stays set until the next scene is painted.
				stateFlags |= 0x48;
				GameState.resumeInput();
				return 2;
			}
		}
		return 1;
	}

	private static int renderFrame(Graphics g)
	{
		if ((stateFlags & 0x20) == 0)
			return 0;
		g.setColor(0);
		g.fillRect(0, 0, GameState.width, GameState.height);
		// The current text is restored after drawing so the pause text does not replace it.
		char savedChars[] = GameState.textChars;
		int savedOffsets[] = GameState.textOffsets;
		GameState.setText(pauseChars, pauseOffsets);
		GameState.drawText(g, 0, GameState.viewWidth >> 1,
				GameState.viewHeight >> 1, 15, 0, 0, 0);
		GameState.setText(savedChars, savedOffsets);
		return 1;
	}

	private static void initGame()
	{
		GameState.width = screenWidth;
		GameState.height = screenHeight;
		int firstTable[] = GameState.loadInts(77);
		int lastTable[] = GameState.loadInts(90);
		DisplayHelper.setTables(firstTable, GameState.loadInts(80), lastTable);
		GameState.initView(GameState.width, GameState.height, true, 0, 0);
		if (GameLogic.needsStore())
			GameLogic.createStore();
		GameState.setMode(1);
		GameState.configure(0, 11, 93);
		GameState.prepare();
		GameState.setRate(60);
		GameLogic.initCore();
		GameLogic.initObjects();
		GameLogic.initState();
		GameLogic.counter = 0;
		int startLevel = 19;
		if ((GameLogic.options[0] & 1) == 0)
		{
		}
		canvas.setLevel(startLevel);
	}

	private static void loadLevel()
	{
		GameLogic.stopAll();
		if (level < 27)
			GameLogic.endPlay();
		else
			GameLogic.endMenu();
		GameLogic.freeState();
		GameLogic.freeObjects();
		GameLogic.freeCore();
		GameState.releaseView();
		GameState.releaseImages();
		GameState.releaseData();
		GameLogic.closeStore();
	}

	private static int updateState()
	{
		// Keys are latched once per frame; later presses go to the next frame.
		GameState.frameKeys = GameState.pendingKeys;
		GameState.frameReleases = GameState.pendingReleases;
		GameState.pendingKeys = 0;
		GameState.pendingReleases = 0;
		// 0x02 requests a return to savedLevel, or an exit when teardown flag 0x1000 is set.
		if ((stateFlags & 0x02) != 0)
		{
			stateFlags &= ~0x02;
			if ((stateFlags & 0x1000) != 0)
				return 1;
			canvas.setLevel(savedLevel);
			return 0;
		}
		boolean gameOver;
		if (level < 27)
			gameOver = GameLogic.updatePlay();
		else
			gameOver = GameLogic.updateMenu();
		// 3 asks run() for a repaint; 0 skips painting this frame.
		if (!gameOver)
			return 3;
		return 0;
	}

	private static void paintScene(Graphics g)
	{
		if (level < 27)
			GameLogic.paintPlay(g);
		else
			GameLogic.paintMenu(g);
	}

	private static void keyDown(int action, int keyCode)
	{
		GameState.setKey(action, true);
	}

	private static void keyUp(int action, int keyCode)
	{
		GameState.setKey(action, false);
	}

	public static void setLevel(int l)
	{
		level = l;
		// Clearing 0x04 re-enables key input.
		stateFlags &= ~0x04;
		GameLogic.enterLevel(level);
		// Levels below 27 are play levels; 27 and above are menus.
		if (level < 27)
		{
			GameLogic.startPlay();
			DisplayHelper.setMode(2);
			Runtime.getRuntime().gc();
			stateFlags &= ~0x10;
		}
		else
			GameLogic.startMenu();
	}
}
