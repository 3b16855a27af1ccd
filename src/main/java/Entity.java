import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite: one animation of an image pack (the pack's byte[], laid out as GameCore's
 * drawing section describes) and the step it is on. The sequences draw these (EffectScene
 * sequenceSprites) and every actor is one.
 *
 * Each advance shows the next step. The advance that reaches the last step is the event frame
 * (for a one-step animation, the first advance); the advance after that, made on the last step,
 * finishes the animation: in mode 0 it stays on the last step and stays finished, in mode 1 (the
 * default) it starts again from step 0.
 */
public class Entity
{
	public byte imageData[];
	// The animation number in the pack (-1: none) and its current step.
	public int anim = -1;
	public int step;
	// 0 plays once and holds the last step, 1 loops.
	public int animMode = 1;
	// Set by the first advance after setAnimation or a restart.
	public boolean started;
	public boolean event;
	public boolean finished;

	public static boolean isFinished(Entity e)
	{
		return e.finished;
	}

	public static boolean isEventFrame(Entity e)
	{
		return e.event;
	}

	/**
	 * A fresh entity: p is the caller's parameter block (UnitSprite reads its slot and side from
	 * it); the entity itself only drops what it showed.
	 */
	public void init(int p[])
	{
		clear();
	}

	public void setMode(int mode)
	{
		animMode = mode;
	}

	public void setAnimation(int a)
	{
		anim = a;
		step = 0;
		started = false;
		event = false;
		finished = false;
	}

	public void advance()
	{
		int last = stepCount() - 1;
		boolean first = !started;
		started = true;
		event = false;
		finished = false;
		if (step < last)
		{
			step++;
			event = step == last;
		}
		else if (first)
			event = true;
		else
		{
			finished = true;
			if (animMode != 0)
			{
				step = 0;
				started = false;
			}
		}
	}

	/**
	 * Draws the current step with its origin at x, y on the screen (GameCore.offsetX, offsetY
	 * are added). flags: bits 0-1 a transform as GameCore.drawSprite takes it (1 flips, 2
	 * mirrors), bits 2-9 the alpha (255 opaque).
	 */
	public void draw(Graphics g, int x, int y, int flags)
	{
		int alpha = flags >> 2 & 0xff;
		int transform = flags & 3;
		x += GameCore.offsetX;
		y += GameCore.offsetY;
		if (alpha == 255)
		{
			GameCore.drawSprite(g, x, y, anim, step, -1, true, transform, imageData);
			return;
		}
		int f = frameOffset(frame());
		Image img = GameCore.packImage(imageData);
		if (f < 0 || img == null || alpha == 0)
			return;
		int w = GameCore.readShort(imageData, f + 4);
		int h = GameCore.readShort(imageData, f + 6);
		if (w <= 0 || h <= 0)
			return;
		int rgb[] = new int[w * h];
		img.getRGB(rgb, 0, w, GameCore.readShort(imageData, f), GameCore.readShort(imageData, f + 2), w, h);
		int out[] = new int[w * h];
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++)
			{
				// The pixels are reflected as drawRegion's transform would.
				int si = (transform & 2) != 0 ? w - 1 - i : i;
				int sj = (transform & 1) != 0 ? h - 1 - j : j;
				int c = rgb[sj * w + si];
				out[j * w + i] = ((c >>> 24) * alpha / 255) << 24 | c & 0xffffff;
			}
		// Cut to the clip first: MicroEmulator's drawRGB throws for pixels off its screen.
		x += GameCore.readShort(imageData, f + 8);
		y += GameCore.readShort(imageData, f + 10);
		int l = Math.max(x, g.getClipX()), t = Math.max(y, g.getClipY());
		int r = Math.min(x + w, g.getClipX() + g.getClipWidth()), b = Math.min(y + h, g.getClipY() + g.getClipHeight());
		if (r > l && b > t)
			g.drawRGB(out, (t - y) * w + l - x, w, l, t, r - l, b - t, true);
	}

	// Lets go of the pack; the entity draws nothing until it gets one again.
	public void release()
	{
		imageData = null;
	}

	public void clear()
	{
		release();
		setAnimation(-1);
	}

	public void dispose()
	{
		clear();
	}

	// ---- the pack ----

	// Byte offset of animation a's record (its step count, then its frame numbers), or -1.
	public int animOffset(int a)
	{
		if (imageData == null || a < 0)
			return -1;
		int p = 2 + 12 * GameCore.readShort(imageData, 0);
		if (a >= GameCore.readShort(imageData, p))
			return -1;
		p += 2;
		for (int i = 0; i < a; i++)
			p += 2 + 2 * GameCore.readShort(imageData, p);
		return p;
	}

	// The step count of the current animation, at least 1.
	public int stepCount()
	{
		int p = animOffset(anim);
		int n = p < 0 ? 0 : GameCore.readShort(imageData, p);
		return n < 1 ? 1 : n;
	}

	// The frame number the current step shows, or -1.
	public int frame()
	{
		int p = animOffset(anim);
		if (p < 0 || GameCore.readShort(imageData, p) <= 0)
			return -1;
		int s = step < GameCore.readShort(imageData, p) ? step : GameCore.readShort(imageData, p) - 1;
		return GameCore.readShort(imageData, p + 2 + 2 * s);
	}

	// Byte offset of frame f's record (x, y, w, h in the image, then ox, oy), or -1.
	public int frameOffset(int f)
	{
		if (f < 0 || imageData == null || f >= GameCore.readShort(imageData, 0))
			return -1;
		return 2 + 12 * f;
	}
}
