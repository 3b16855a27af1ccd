/*
 * Runs a full-screen game on this canvas with its own thread: init sets up display helpers, key
 * tables, game data and the pause text, then starts run, which steps one frame about every 71 ms
 * until updateState returns 1. The static stateFlags bits are shared by the game thread and the UI
 * callbacks: 0x2000 halts frames and painting, 0x20 shows the pause screen, 0x1000 or 0x04 blocks
 * key input, and 0x4000 marks cleanup as done. Each frame, checkInput handles the pause state,
 * updateState moves pending keys into the frame and steps the current scene, and updateMemory
 * updates the music and may run gc. Scenes below 27 go to EffectScene's level routines and the
 * rest to its game routines. MainApp must create canvas before init runs.
 */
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
	public static int currentScene;
	public static int nextScene;
	public static int frameCount;
	public static int stateFlags;
	public static char pauseChars[];
	public static int pauseOffsets[];

	public static void init(MainApp app, int width, int height)
	{
		Runtime.getRuntime().gc();
		midlet = app;
		stateFlags = 0;
		canvas.setFullScreenMode(true);
		// Clamped to at least 176 by 204, whatever the canvas reports.
		screenWidth = Math.max(176, canvas.getWidth());
		screenHeight = Math.max(204, canvas.getHeight());
		DisplayHelper.init(midlet, screenWidth, screenHeight, 24, 24, 1);
		DisplayHelper.canvas = canvas;
		canvas.initGame();
		canvas.loadAssets();
		// Set before the thread starts, so the loop in run does not exit at once.
		running = true;
		new Thread(canvas).start();
	}

	public static void shutdown()
	{
		// The loop ends after the current frame, and run then releases everything before it sets
		// 0x4000.
		running = false;
		// wait until the game thread has finished its cleanup
		while ((stateFlags & 0x4000) == 0)
			Thread.yield();
	}

	private static void releaseResources()
	{
		// 0x1000 and 0x04 make the key handlers ignore input, and 0x1000 also turns showNotify and
		// hideNotify into no-ops during teardown.
		stateFlags |= 0x1004;
		stateFlags &= ~(0x20 | 0x40);
		EffectScene.stopMusic(0);
		canvas.releaseGame();
		canvas.unloadAssets();
		DisplayHelper.release();
		graphics = null;
		canvas = null;
		display = null;
	}

	public void run()
	{
		// Clearing 0x4000 makes shutdown wait for this thread's own cleanup.
		stateFlags &= ~0x4000;
		for (; running;)
		{
			if ((stateFlags & 0x2000) == 0)
			{
				long startTime = System.currentTimeMillis();
				// Bit 1 stays set until paint finishes, or until a frame that needs no repaint.
				stateFlags |= 1;
				stateFlags &= ~0x100;
				// 0 means a normal frame, 1 means paused with no key (only the pause screen is
				// repainted), and 2 means a key ended the pause, so the frame runs and 0x20 is
				// cleared.
				int stage = checkInput();
				if (stage != 1)
				{
					EffectScene.processPending();
					int gameState = updateState();
					if (stage == 2)
						stateFlags &= ~0x20;
					// 1 exits, 3 means the scene continues and is repainted, and 0 means a scene
					// switch or end with no repaint this frame.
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
					// For example, a 30 ms frame sleeps 41 ms, while a 90 ms frame does not sleep
					// and sets 0x100.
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
		// 0x2000 stops painting before the resources go; 0x4000 lets shutdown() return.
		stateFlags |= 0x2000;
		releaseResources();
		stateFlags |= 0x4000;
		midlet.notifyDestroyed();
	}

	private static void updateMemory(int stage)
	{
		boolean hasPendingOps = EffectScene.updateMusic(midlet);
		// gc runs only if 0x10 was requested and the music reports nothing pending; the request is
		// cleared either way, so it lasts one frame.
		if ((stateFlags & 0x10) != 0 && !hasPendingOps)
			Runtime.getRuntime().gc();
		stateFlags &= ~0x10;
	}

	public void paint(Graphics g)
	{
		if ((stateFlags & 0x2000) == 0)
		{
			g.setClip(0, 0, screenWidth, screenHeight);
			// paintPause returns 0 when not paused, and only then is the scene drawn.
			if (paintPause(g) == 0)
			{
				paintScene(g);
				stateFlags &= ~0x40;
			}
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
		if ((stateFlags & 0x1000) != 0)
			return;
		if (currentScene <= 2)
			return;
		stateFlags &= ~0x2000;
	}

	public void hideNotify()
	{
		if ((stateFlags & 0x1000) != 0)
			return;
		if (currentScene <= 2)
			return;
		// Halts frames and shows the pause screen on return; the music is stopped only while the
		// game thread is still running.
		stateFlags |= 0x2000;
		stateFlags |= 0x20;
		if ((stateFlags & 0x4000) == 0)
			EffectScene.stopMusic(64);
	}

	public void playerUpdate(Player player, String event, Object data)
	{
		// Compared by reference with the constant; only end of media sets 0x10000.
		if (event != PlayerListener.END_OF_MEDIA)
			return;
		stateFlags |= 0x10000;
	}

	public static void loadAssets()
	{
		GameCore.loadText(132);
		// Kept so paintPause can swap the pause text into GameCore.
		pauseChars = GameCore.textChars;
		pauseOffsets = GameCore.textIndexes;
	}

	public static void unloadAssets()
	{
		pauseChars = null;
		pauseOffsets = null;
	}

	private static int checkInput()
	{
		// Ticks advance every frame, even while paused.
		GameCore.ticks++;
		if ((stateFlags & 0x20) == 0)
			return 0;
		// while paused, a key press resumes the game
		if (GameCore.keyEvent)
		{
			GameCore.keyEvent = false;
			if (GameCore.keysHeld != 0 || GameCore.pendingKeys != 0)
			{
				// Sets 0x40, which paint clears after the first full scene draw.
				stateFlags |= 0x48;
				GameCore.resetInput();
				return 2;
			}
		}
		return 1;
	}

	private static int paintPause(Graphics g)
	{
		if ((stateFlags & 0x20) == 0)
			return 0;
		g.setColor(0);
		g.fillRect(0, 0, GameCore.width, GameCore.height);
		// The scene's text tables are saved and put back, so drawing the pause text leaves them as
		// they were.
		char savedChars[] = GameCore.textChars;
		int savedOffsets[] = GameCore.textIndexes;
		GameCore.setText(pauseChars, pauseOffsets);
		GameCore.drawText(g, 0, GameCore.viewWidth >> 1,
				GameCore.viewHeight >> 1, 15, 0, 0, 0);
		GameCore.setText(savedChars, savedOffsets);
		return 1;
	}

	private static void initGame()
	{
		GameCore.width = screenWidth;
		GameCore.height = screenHeight;
		// Key code and action tables must be set before any key is mapped.
		int keyCodes[] = GameCore.loadInts(77);
		int actionBits[] = GameCore.loadInts(90);
		DisplayHelper.setTables(keyCodes, GameCore.loadInts(80), actionBits);
		GameCore.setView(GameCore.width, GameCore.height, true, 0, 0);
		// The saved slot is read only when loadState succeeds.
		if (EffectScene.loadState())
			EffectScene.readSlot();
		GameCore.setMode(1);
		GameCore.configure(0, 11, 93);
		GameCore.prepare();
		GameCore.setRate(60);
		EffectScene.initLevel();
		EffectScene.loadTables();
		EffectScene.initResources();
		EffectScene.tickCounter = 0;
		// 19 is below 27, so the game opens on a front-end scene.
		int startLevel = 19;
		canvas.setLevel(startLevel);
	}

	private static void releaseGame()
	{
		EffectScene.destroyAll();
		if (currentScene < 27)
			EffectScene.reloadLevel();
		else
			EffectScene.exitLevel();
		EffectScene.releaseResources();
		EffectScene.unloadTables();
		EffectScene.releaseLevel();
		GameCore.releaseView();
		GameCore.releaseImages();
		GameCore.releaseData();
		EffectScene.releaseBuffers();
	}

	private static int updateState()
	{
		// Keys that arrive during this frame collect in the pending fields and count in the next
		// frame.
		GameCore.keysPressed = GameCore.pendingKeys;
		GameCore.frameReleases = GameCore.pendingReleases;
		GameCore.pendingKeys = 0;
		GameCore.pendingReleases = 0;
		// 0x02 requests a return to nextScene, or an exit when teardown flag 0x1000 is set.
		if ((stateFlags & 0x02) != 0)
		{
			stateFlags &= ~0x02;
			if ((stateFlags & 0x1000) != 0)
				return 1;
			canvas.setLevel(nextScene);
			return 0;
		}
		boolean gameOver;
		if (currentScene < 27)
			gameOver = EffectScene.updateLevel();
		else
			gameOver = EffectScene.runFrame();
		// false from the scene step means keep running and repaint (3), and true returns 0.
		if (!gameOver)
			return 3;
		return 0;
	}

	private static void paintScene(Graphics g)
	{
		if (currentScene < 27)
			EffectScene.renderLevel(g);
		else
			EffectScene.paintScene(g);
	}

	private static void keyDown(int action, int keyCode)
	{
		GameCore.setKey(action, true);
	}

	private static void keyUp(int action, int keyCode)
	{
		GameCore.setKey(action, false);
	}

	public static void setLevel(int l)
	{
		currentScene = l;
		// Clearing 0x04 lets keys through again once the scene is set.
		stateFlags &= ~0x04;
		EffectScene.loadSlotResources(currentScene);
		// Levels below 27 are the front-end scenes; 27 and above are the game and its scenes.
		if (currentScene < 27)
		{
			EffectScene.setupLevel();
			DisplayHelper.setMode(2);
			Runtime.getRuntime().gc();
			stateFlags &= ~0x10;
		}
		else
			EffectScene.enterLevel();
	}
}
