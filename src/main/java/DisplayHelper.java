import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * The device side of the canvas: screen size, repaints and the mapping of key codes to the game's
 * action bits.
 *
 * Action bits: 1 fire, 2 up, 4 down, 8 left, 16 right, 0x40 soft keys and clear (a key, but not
 * a move: play tests keys held with mask 0xbf).
 *
 * The three tables (setTables, numeric resources 77, 80 and 90):
 *   77: key codes, for example -1 -2 -3 -4 -5 (joystick up, down, left, right, fire), 50 56 52 54
 *       53 (keys 2, 8, 4, 6, 5), -6 -7 (soft keys) and 8 (clear).
 *   80: the action bits of each code in 77, same order and length, for example 2 4 8 16 1 2 4 8
 *       16 1 64 64 64.
 *   90: the action bits of each Canvas game action, indexed by getGameAction (13 entries, 0..12:
 *       UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8), for example 0 2 8 0 0 16 4 0 1 0 0 0 0. It is
 *       used for codes that 77 does not hold.
 *
 * mapKey returns the raw key code in the high 16 bits (signed, value >> 16) and the action bits
 * in the low 16 bits (value & 0xffff), so GameCore.setKey gets both from one int.
 */
public class DisplayHelper
{
	public static MIDlet midlet;
	public static Canvas canvas;
	public static int width, height;
	// 1 until the first scene is set up, then 2; keys map to no action bits in mode 1.
	public static int mode;
	public static int keyCodes[];
	public static int keyBits[];
	public static int actionBits[];

	/**
	 * GameCanvas passes 24, 24 after the size; nothing in this game reads them, so they are not
	 * kept. The last value is the starting mode.
	 */
	public static void init(MIDlet app, int w, int h, int unusedWidth, int unusedHeight, int startMode)
	{
		midlet = app;
		width = w;
		height = h;
		mode = startMode;
	}

	public static void setTables(int codes[], int bits[], int actions[])
	{
		keyCodes = codes;
		keyBits = bits;
		actionBits = actions;
	}

	public static void setMode(int m)
	{
		mode = m;
	}

	/**
	 * Repaints and waits for paint, so the frame is drawn within the frame that asked for it.
	 */
	public static void repaint(Canvas c)
	{
		c.repaint();
		c.serviceRepaints();
	}

	public static int mapKey(Canvas c, int keyCode)
	{
		int bits = 0;
		if (mode != 1)
		{
			int i = 0;
			if (keyCodes != null)
				while (i < keyCodes.length && keyCodes[i] != keyCode)
					i++;
			if (keyCodes != null && i < keyCodes.length)
				bits = keyBits[i];
			else if (actionBits != null)
			{
				int action = 0;
				try
				{
					action = c.getGameAction(keyCode);
				}
				catch (IllegalArgumentException e)
				{
				}
				if (action > 0 && action < actionBits.length)
					bits = actionBits[action];
			}
		}
		// The game reads fire as key code 8, whatever code the device gives it.
		if ((bits & 1) != 0)
			keyCode = 8;
		return keyCode << 16 | bits & 0xffff;
	}

	public static void release()
	{
		keyCodes = null;
		keyBits = null;
		actionBits = null;
		canvas = null;
		midlet = null;
	}
}
