import javax.microedition.lcdui.Graphics;

/**
 * The base of the units (UnitSprite): an Entity whose animation steps last stepLimit updates,
 * drawn with an orientation, with a box and shot points taken from the frame it shows.
 *
 * Shot points: a unit's image pack carries, after its animations (past the layout in GameCore's
 * drawing section, which GameCore does not read), one record of 17 values per frame, in frame
 * order and written like the rest of the pack: count (the shots the frame fires, pointCount), then
 * 8 points x, y in pixels relative to the point the frame is drawn at. UnitSprite fires from
 * points 0 .. count-1 (shoot), 2 .. count+1 (pulse), point k for the direction k * 32 (kind 17)
 * and point 6 (offsets[12], offsets[13]) for its bursts. A frame without a record has no shot
 * points.
 */
public abstract class Actor extends Entity
{
	public int stateFlags;
	// 0 the player, 1 the allies, 2 the enemies.
	public int side;
	// The actor's index in EffectScene.actors.
	public int slot;
	public int hitCount;
	// The box of the current frame relative to the position: left, top, right, bottom, in fixed
	// point (8 fraction bits).
	public int bounds[] = new int[4];
	// The 8 shot points of the current frame, x and y in fixed point, reflected by the orientation.
	public int offsets[] = new int[16];
	public int pointCount;
	// The transform the frames are drawn with (1 flips, 2 mirrors), from the frame table.
	public int orientation;
	// Where the unit was last drawn, and the pixels its drawing is moved back by.
	public int screenX, screenY;
	public int offsetX, offsetY;
	// Cleared by UnitSprite.reset when the unit takes a kind.
	public int timer;
	// Updates each animation step lasts, and the updates the current step has lasted.
	public int stepLimit = 1;
	public int pendingCount;

	public abstract int update();

	public abstract boolean adjustFatigue(int m);

	public abstract boolean tryMove(int speed, boolean testOnly);

	public abstract void paint(Graphics g);

	public abstract void paintHud(Graphics g);

	public abstract void attack(boolean c);

	public abstract void access(int type, int hitAngle);

	// Point i of the current frame in pixels: x in the high 16 bits, y (signed) in the low 16.
	public int packedOffset(int i)
	{
		return (offsets[2 * i] >> 8) << 16 | (offsets[2 * i + 1] >> 8) & 0xffff;
	}

	public void setFrame(int a)
	{
		setAnimation(a);
		pendingCount = 0;
		refreshView(true);
	}

	// Goes to step i of the current animation (the last step at most).
	public void playAnim(int i)
	{
		int last = stepCount() - 1;
		step = i < 0 ? 0 : i > last ? last : i;
		started = step > 0;
		event = false;
		finished = false;
		refreshView(true);
	}

	/**
	 * One update of the animation: a step every stepLimit updates. The event and finish of an
	 * advance last that one update.
	 */
	public void prepare()
	{
		if (++pendingCount < stepLimit)
		{
			event = false;
			finished = false;
			return;
		}
		pendingCount = 0;
		advance();
		refreshView(true);
	}

	/**
	 * Takes the box and the shot points from the frame shown now; with reflect set, the points are
	 * reflected within the box as the orientation draws the frame.
	 */
	public void refreshView(boolean reflect)
	{
		int f = frameOffset(frame());
		for (int i = 0; i < 16; i++)
			offsets[i] = 0;
		pointCount = 0;
		if (f < 0)
		{
			for (int i = 0; i < 4; i++)
				bounds[i] = 0;
			return;
		}
		int w = GameCore.readShort(imageData, f + 4);
		int h = GameCore.readShort(imageData, f + 6);
		int ox = GameCore.readShort(imageData, f + 8);
		int oy = GameCore.readShort(imageData, f + 10);
		bounds[0] = ox << 8;
		bounds[1] = oy << 8;
		bounds[2] = ox + w << 8;
		bounds[3] = oy + h << 8;
		// The point records follow the last animation.
		int p = animOffset(GameCore.readShort(imageData, 2 + 12 * GameCore.readShort(imageData, 0)) - 1);
		if (p < 0)
			return;
		p += 2 + 2 * GameCore.readShort(imageData, p) + 34 * frame();
		if (p + 34 > imageData.length)
			return;
		pointCount = GameCore.readShort(imageData, p);
		for (int i = 0; i < 8; i++)
		{
			int x = GameCore.readShort(imageData, p + 2 + 4 * i);
			int y = GameCore.readShort(imageData, p + 4 + 4 * i);
			if (reflect && (orientation & 2) != 0)
				x = 2 * ox + w - x;
			if (reflect && (orientation & 1) != 0)
				y = 2 * oy + h - y;
			offsets[2 * i] = x << 8;
			offsets[2 * i + 1] = y << 8;
		}
	}

	/**
	 * Draws the unit at x, y on the screen. flags as Entity.draw takes them, except that bits 0-1
	 * choose which of the orientation's reflections apply (1 the flip, 2 the mirror).
	 */
	public void drawSprites(Graphics g, int x, int y, int flags)
	{
		draw(g, x, y, flags & ~3 | orientation & flags & 3);
	}

	public void dispose()
	{
		super.dispose();
		bounds = null;
		offsets = null;
	}
}
