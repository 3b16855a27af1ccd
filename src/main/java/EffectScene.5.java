import javax.microedition.lcdui.Graphics;

public class EffectScene
{
    public static int currentMode = -1;
    public static int focusSlot = -1;
    public static int focusId = -1;
    public static int countdown;
    public static byte iconData[];
    public static int elapsedTicks;
    public static byte[] animBytes;
    public static byte spriteData[];
    public static byte actionTable[];
    public static short frameTable[];
    public static int angleTable[];
    public static int drawCursor;
    public static int drawCount;
    public static int imageIds[];
    public static ResourceLoader[] headerImages;
    public static int[] hudOffsets;
    public static short scriptChars[];
    public static int drawOrder[];
    public static int effectMode;
    public static int[] effectParticles;
    public static int[] frameOffsets;
    public static int gameState;
    public static int flags;
    public static int killCount;
    public static int ammo;
    public static int health;
    public static int pendingX;
    public static int combo;
    public static char nameChars[];
    public static int[] mapData;
    public static int lives;
    public static int animTimer;
    public static int gradientStep;
    public static int gradientSeed;
    public static int boxWidth;
    public static int boxHeight;
    public static int animIndex;
    public static int colorFg;
    public static int colorBg;
    public static int activeCount;
    public static int levelIndex;
    public static short[] tildeIndices;
    public static int[] savedPos;
    public static short[] spriteFrames;
    public static int goldAmount;
    public static byte[] occupancy;
    public static int bufferedMode;
    public static int closeCount;
    public static short[] animFrames;

    // Moves the point xy[x_ofs], xy[y_ofs] toward (tx, ty) against the tile grid; returns the wall angle hit or -1.
    public static int snapToWall(int[] xy, int x_ofs, int y_ofs, int tx, int ty, int sub, boolean allowSnap, boolean atWall)
    {
    int rlt = -1;
    int dir = 0;
    // Tiles are 20 pixels and positions are fixed point with 8 fractional bits. The result is a
    // tile index, or -1 when the point is off the map.
    int idx_p = SnapToGrid(xy[x_ofs], xy[y_ofs], 20);
    int idx_t = SnapToGrid(tx, ty, 20);
    int c_tst = SnapToCost(tx, ty, 20);
    // If the target is in the same tile and that tile costs 5 or more, nothing is moved and -1 is
    // returned.
    if(idx_p == idx_t && c_tst >= 5)return -1;
    int ck_p = SnapToCost(xy[x_ofs], xy[y_ofs], 20);
    // A target tile costing 3 or 4 is handled as a slope first. If that gives an angle, the edge
    // tests under `rlt == -1` are skipped.
    if(c_tst >= 3 && c_tst < 5 && allowSnap)
    {
    dir = GetCellDirection(idx_t);
    rlt = xySnap(tx, ty, xy[x_ofs], xy[y_ofs], tx, ty, xy, x_ofs, y_ofs);
    }
    int x1 = xy[x_ofs];
    int y1 = xy[y_ofs];
    int ty1 = tx;
    int ty2 = ty;
    int difX = x1 - ty1;
    int difY = y1 - ty2;
    // True when the move is mostly horizontal (|dx| > |dy|).
    boolean yNoSupply = difX * difX > difY * difY;
    int xs = x1 >> 8;
    int ys = y1 >> 8;
    int tys = ty1 >> 8;
    int tye = ty2 >> 8;
    // Pixel coordinates are shifted by 80 before the crossing tests, and every hit point is
    // shifted back the same way.
    xs += 80;
    tys += 80;
    ys += 80;
    tye += 80;
    int dstl_x = xs;
    int dstl_y = ys;
    // These are the start tile's edges in shifted pixels. For example, 47 falls in tile 2, so the
    // edges are 40 and 59.
    int dstl_tix = dstl_x / 20;
    int dstl_tiy = dstl_y / 20;
    dstl_x = dstl_tix * 20;
    int dstl_xe = ((dstl_tix + 1) * 20 - 1);
    dstl_y = dstl_tiy * 20;
    int dstl_ye = ((dstl_tiy + 1) * 20 - 1);
    if(rlt == -1)
     {
    if(dstl_tix == tys / 20)
    {
     if(ck_p >= 5)
     {
        rlt = -1;
     }
     else if(ck_p >= 3)
     {
        rlt = xySnap(xy[x_ofs], xy[y_ofs], xy[x_ofs], xy[y_ofs], tx, ty, xy, x_ofs, y_ofs);
     }
     else if(GameCore.CheckCross2(xs, ys, tys, tye, dstl_x, dstl_y, dstl_xe, dstl_y, xy, x_ofs, y_ofs) == 1)
     {
        rlt = 64 + 128;
     }
     else if(GameCore.CheckCross2(xs, ys, tys, tye, dstl_x, dstl_ye, dstl_xe, dstl_ye, xy, x_ofs, y_ofs) == 1)
     {
        rlt = 64;
     }
    }
    // The crossing test leaves the hit point in `xy` as shifted pixels. This turns it back into
    // fixed point, so 100 becomes (100-80)<<8 = 5120.
    if(rlt == 64 || rlt == 64 + 128)
    {
    xy[x_ofs] = (xy[x_ofs] - 80) << 8;
    xy[y_ofs] = (xy[y_ofs] - 80) << 8;
    }
    // The side edges are tested when the move is mostly horizontal, or when no top or bottom edge
    // was hit yet. A side hit can then replace a top or bottom hit.
    if(dstl_tiy == tye / 20 && (yNoSupply || rlt == -1))
    {
     if(ck_p >= 5)
     {
        rlt = -1;
     }
     else if(ck_p >= 3)
     {
        rlt = xySnap(xy[x_ofs], xy[y_ofs], xy[x_ofs], xy[y_ofs], tx, ty, xy, x_ofs, y_ofs);
     }
     else if(GameCore.CheckCross2(xs, ys, tys, tye, dstl_x, dstl_y, dstl_x, dstl_ye, xy, x_ofs, y_ofs) == 1)
     {
        rlt = 128;
     }
     else if(GameCore.CheckCross2(xs, ys, tys, tye, dstl_xe, dstl_y, dstl_xe, dstl_ye, xy, x_ofs, y_ofs) == 1)
     {
        rlt = 0;
     }
    if(rlt == 128 || rlt == 0)
    {
        xy[x_ofs] = (xy[x_ofs] - 80) << 8;
        xy[y_ofs] = (xy[y_ofs] - 80) << 8;
    }
    }
    // This runs when the move leaves the start tile's row and column at once. A row line and a
    // column line are tested separately, and their results are merged below.
    if(dstl_tiy != tye / 20 && dstl_tix != tys / 20)
    {
     rlt = -1;
     int lhs_pos_x = -1;
     int xx = xy[x_ofs];
     int yy = xy[y_ofs];
     int ttx = ty1;
     int tty = ty2;
     xx = xx >> 8;
     ttx = ttx >> 8;
     yy = yy >> 8;
     tty = tty >> 8;
     xx += 80;
     ttx += 80;
     yy += 80;
     tty += 80;
     // bounding box of the move
     int minx;
     int maxx;
     if(xx > ttx)
     {
        minx = ttx;
        maxx = xx;
     }
     else
     {
        minx = xx;
        maxx = ttx;
     }
     int miny;
     int maxy;
     if(yy > tty)
     {
        miny = tty;
        maxy = yy;
     }
     else
     {
        miny = yy;
        maxy = tty;
     }
     // This builds a tile-aligned box around the move. The `_stand` values are the last pixel of
     // the tile past the maximum, and the far line is pulled back one pixel when moving toward it.
     int tmpc1 = (minx / 20) * 20;
     int tmpc2 = (maxx / 20) * 20;
     int tmpc2_stand = tmpc2 + 20;
     int r1 = (miny / 20) * 20;
     int r2 = (maxy / 20) * 20;
     int r2_stand = r2 + 20;
     if(xx < ttx)
     {
        tmpc2--;
     }
     if(yy < tty)
     {
        r2--;
     }
     tmpc2_stand--;
     r2_stand--;
     // This tests the row line. Its hit is kept in `dstl_x`/`dstl_y` with the angle in `rlt`.
     if(GameCore.CheckCross2(xx, yy, ttx, tty, tmpc1, r2, tmpc2_stand, r2, xy, x_ofs, y_ofs) == 1)
     {
        dstl_x = (xy[x_ofs] - 80) << 8;
        dstl_y = (xy[y_ofs] - 80) << 8;
        int costl = SnapToCost(dstl_x, dstl_y, 20);
        if(costl >= 5)
        {
    rlt = -1;
        }
        else if(costl >= 3)
        {
    rlt = xySnap(dstl_x, dstl_y, (xx - 80) << 8, (yy - 80) << 8, tx, ty, xy, x_ofs, y_ofs);
    if(rlt != -1)
    {
     dstl_x = xy[x_ofs];
     dstl_y = xy[y_ofs];
    }
        }
        else
        {
    if(yy < tty)
    {
     rlt = 64;
    }
    else
    {
     rlt = 64 + 128;
    }
        }
     }
     // This tests the column line. Its hit is kept in `dstl_xe`/`dstl_ye` with the angle in
     // `lhs_pos_x`.
     if(GameCore.CheckCross2(xx, yy, ttx, tty, tmpc2, r1, tmpc2, r2_stand, xy, x_ofs, y_ofs) == 1)
     {
        dstl_xe = (xy[x_ofs] - 80) << 8;
        dstl_ye = (xy[y_ofs] - 80) << 8;
        int costl = SnapToCost(dstl_xe, dstl_ye, 20);
        if(costl >= 5)
        {
    lhs_pos_x = -1;
        }
        else if(costl >= 3)
        {
    lhs_pos_x = xySnap(dstl_xe, dstl_ye, (xx - 80) << 8, (yy - 80) << 8, tx, ty, xy, x_ofs, y_ofs);
    if(lhs_pos_x != -1)
    {
     dstl_xe = xy[x_ofs];
     dstl_ye = xy[y_ofs];
    }
        }
        else
        {
    if(xx < ttx)
    {
     lhs_pos_x = 0;
    }
    else
    {
     lhs_pos_x = 128;
    }
        }
     }
     xy[x_ofs] = xx << 8;
     xy[y_ofs] = yy << 8;
     // Neither line gave a usable hit.
     if(lhs_pos_x == -1 && rlt == -1)
     {
     xy[x_ofs] = xy[x_ofs] - 20 * 256;
     xy[y_ofs] = xy[y_ofs] - 20 * 256;
    rlt = -1;
     }
     else if(lhs_pos_x == -1 && lhs_pos_x != rlt)
     {
    xy[x_ofs] = dstl_x;
    xy[y_ofs] = dstl_y;
     }
     else if(rlt == -1 && lhs_pos_x != rlt)
     {
    xy[x_ofs] = dstl_xe;
    xy[y_ofs] = dstl_ye;
    rlt = lhs_pos_x;
     }
     else
     {
    // Both lines hit. Each axis gets a step of one pixel (±256) toward the wall normal, and the
    // tile past the row hit is probed. A cost above 2 keeps the row hit, and otherwise the column
    // hit is used.
    int addx = FixedMath.mulCos(256L, rlt);
    int addy = FixedMath.mulSin(256L, rlt);
    if(addx > 0)
    {
        addx = 256;
    }
    if(addx < 0)
    {
        addx = -256;
    }
    if(addy > 0)
    {
        addy = 256;
    }
    if(addy < 0)
    {
        addy = -256;
    }
    if(atWall || addx == 0 || addy == 0)
    {
     xx = dstl_x + addx;
     yy = dstl_y + addy;
    }
    int costl = SnapToCost(xx, yy, 20);
    if(costl > 2)
    {
     xy[x_ofs] = dstl_x;
     xy[y_ofs] = dstl_y;
    }
    else
    {
     xy[x_ofs] = dstl_xe;
     xy[y_ofs] = dstl_ye;
     rlt = lhs_pos_x;
    }
     }
    }
     }
     // This pushes one pixel off the wall. If that spot costs 2 or less, the full target is taken
     // instead.
     if(rlt != -1)
     {
    int addx = FixedMath.mulCos(256L, rlt);
    int addy = FixedMath.mulSin(256L, rlt);
    if(addx > 0)
    {
        addx = 256;
    }
    if(addx < 0)
    {
        addx = -256;
    }
    if(addy > 0)
    {
        addy = 256;
    }
    if(addy < 0)
    {
        addy = -256;
    }
    if(atWall || addx == 0 || addy == 0)
    {
     xy[x_ofs] = xy[x_ofs] + addx;
     xy[y_ofs] = xy[y_ofs] + addy;
    }
    int costl = SnapToCost(xy[x_ofs], xy[y_ofs], 20);
    if(costl <= 2)
    {
     xy[x_ofs] = tx;
     xy[y_ofs] = ty;
     }
     }
    return rlt;
    }

    // Handles a slope tile; returns the slope angle, or -1.
    public static int xySnap(int x_1, int y_1, int tx, int ty, int x_0, int y_0, int[] xy, int x_ofs, int y_ofs)
    {
    // `x_1`/`y_1` pick the tile, and the segment runs from (`tx`,`ty`) to (`x_0`,`y_0`).
    int dir = GetCellDirection(SnapToGrid(x_1, y_1, 20));
    int cx = x_1 >> 8;
    int cy = y_1 >> 8;
    int fx = tx >> 8;
    int fy = ty >> 8;
    int ex = x_0 >> 8;
    int ey = y_0 >> 8;
    cx += 80;
    cy += 80;
    fx += 80;
    fy += 80;
    ex += 80;
    ey += 80;
    int left = (cx / 20) * 20;
    int right = left + 20 - 1;
    int top = (cy / 20) * 20;
    int bottom = top + 20 - 1;
    int slope = GetDirValue(dir);
    // `GetDirValue` only yields 32, 96, 160 or 224, so the default branch never runs. Angles 32
    // and 160 use the diagonal from bottom-left to top-right, and 96 and 224 use the other
    // diagonal.
    switch(slope)
    {
    case 32:
    case 160:
        {
        // The call with a null array only classifies the crossing. The second call writes the hit
        // point into `xy`.
        int hit = GameCore.CheckCross2(fx, fy, ex, ey, left, bottom, right, top, null, x_ofs, y_ofs);
        if(hit == 1)
        {
            GameCore.CheckCross2(fx, fy, ex, ey, left, bottom, right, top, xy, x_ofs, y_ofs);
            xy[x_ofs] = (xy[x_ofs] - 80) << 8;
            xy[y_ofs] = (xy[y_ofs] - 80) << 8;
            break;
        }
        if(hit != 2)
        {
            return -1;
        }
        // Result 2 puts the point at the segment start, and any other miss returns -1.
        xy[x_ofs] = (fx - 80) << 8;
        xy[y_ofs] = (fy - 80) << 8;
        break;
        }
    case 96:
    case 224:
        {
        int hit = GameCore.CheckCross2(fx, fy, ex, ey, left, top, right, bottom, null, x_ofs, y_ofs);
        if(hit == 1)
        {
            GameCore.CheckCross2(fx, fy, ex, ey, left, top, right, bottom, xy, x_ofs, y_ofs);
            xy[x_ofs] = (xy[x_ofs] - 80) << 8;
            xy[y_ofs] = (xy[y_ofs] - 80) << 8;
            break;
        }
        if(hit != 2)
        {
            return -1;
        }
        xy[x_ofs] = (fx - 80) << 8;
        xy[y_ofs] = (fy - 80) << 8;
        break;
        }
    default:
        break;
    }
    return slope;
    }

    /**
     * This places `pos[y]` on a slope surface. Cost is read at `y-tile` and direction at `y+tile`.
     * It returns -1 for a cost of 5 or more or below 3, and otherwise returns the slope angle.
     */
    public static int alignToTile(int[] pos, int x, int y, boolean flag, int tile)
    {
    int dir = GetCellDirection(SnapToGrid(pos[x], pos[y]+tile, 20));
    int costl = SnapToCost(pos[x], pos[y]-tile, 20);
    if(costl >= 5)
    {
     return -1;
    }
    else if(costl >= 3)
    {
        int xstart = (pos[x] >> 8) / 20;
        xstart = xstart * 20;
        int ystart = (pos[y] >> 8) / 20;
        ystart = ystart * 20;
        ystart = ystart << 8;
        // `xstart` becomes the pixel offset inside the tile, in fixed point.
        xstart = (pos[x] >> 8) - xstart;
        xstart = xstart << 8;
        if(dir == 0)
        {
        // The slope falls to the right. With the tile top at 40 and an offset of 5, y = (40 - 5 +
        // 19) << 8 = 54 << 8.
        pos[y] = ystart - xstart + 19 * 256;
        if(flag)
        {
        pos[y + 2] = pos[y];
        }
        }
        else if(dir == 2)
        {
        // The slope rises to the right, and the mirror copy sits one pixel higher.
        pos[y] = ystart + xstart;
        if(flag)
        {
        pos[y + 2] = pos[y] - 1 * 256;
        }
        }
        else if(dir == 1)
        {
        pos[y] = ystart + xstart;
        if(flag)
        {
        pos[y + 2] = pos[y] - 1 * 256;
        }
        }
        else
        {
        pos[y] = ystart - xstart + 19 * 256;
        if(flag)
        {
        pos[y + 2] = pos[y];
        }
        }
                }
    else
    {
     return -1;
    }
    return GetDirValue(dir);

    }
    /**
     * This maps the 2-bit tile direction to an angle on the 256-step circle: 0 gives 160, 1 gives
     * 96, 2 gives 224, and 3 gives 32.
     */
    public static int GetDirValue(int dir)
    {
    if(dir == 0)
    {
        dir = 20 * 8;
    }
    else if(dir == 2)
    {
        dir = 224;
    }
    else if(dir == 1)
    {
        dir = 96;
    }
    else
    {
        dir = 20 * 2 - 8;
    }
    return dir;
    }
    public static void moveUnit(int i, int dstSpeed)
    {
    // Each unit owns two entries in `scriptChars` and `hudOffsets`.
    int nowSpeedofs = 1 + i * 2;
    // Speed only changes on even ticks. It rises by 62 while it is at or under `dstSpeed`, so it
    // can overshoot by up to 62 before being clamped on a later even tick.
    if(activeCount % 2 == 0)
    {
    if(scriptChars[nowSpeedofs] <= dstSpeed)
    {
            scriptChars[nowSpeedofs] += 62;
    }
    else
    {
             scriptChars[nowSpeedofs] = (short)dstSpeed;
    }
    }
    int basic = 209 + 6 * levelIndex;
    int xi = i * 2 +0;
    int yi = i * 2 +1;
    int srcx = frameOffsets[basic + 0] << 8;
    int srcy = frameOffsets[basic + 1] << 8;
    int dstx = hudOffsets[xi + 0];
    int dsty = hudOffsets[yi+0];
    // The unit is moved back along the line from the level's anchor point toward itself, so it
    // heads toward the anchor.
    int dig = FixedMath.atan2(dstx - srcx, dsty - srcy);
    hudOffsets[xi+0] -= FixedMath.mulCos((long) scriptChars[nowSpeedofs], dig);
    hudOffsets[yi+0] -= FixedMath.mulSin((long) scriptChars[nowSpeedofs], dig);
    }
    /**
     * Angles run from 0 to 255. If `x` is within `step` of `y` it snaps to `y`, and otherwise it
     * turns the shorter way. For example, 250 → 5 with a step of 4 gives 254.
     */
    public static int approachAngle(int x, int y, int step)
    {
    if(x <= y + step && x >= y - step)
    {
        return y;
    }
    int l = y - x;
    int r = x - y;
    if(l < 0)
    {
        l += 256;
    }
    if(r < 0)
    {
        r += 256;
    }
    if(l < r)
    {
        x += step;
    }
    else
    {
        x -= step;
    }
    return normalizeAngle(x);
    }
    /**
     * This corrects by only one turn, so the input must lie in -256..511.
     */
    public static int normalizeAngle(int x)
    {
    if(x > 255)
    {
        x = x - 256;
    }
    else if(x < 0)
    {
        x = x + 256;
    }
    return x;
    }
    public static int SnapToCost(int x, int y, int subx)
    {
    // Division comes before the shift: 25600 (100 px) / 20 = 1280, and 1280 >> 8 = 5.
    x = x / subx;
    y = y / subx;
    x >>= 8;
    y >>= 8;
    if(x < GameCore.mapInfo[1] && x >= 0 && y >= 0 && y < GameCore.mapInfo[2])
    {
        return FixedMath.getTileCost(GameCore.layers[0],x, y);
    }
    // Points off the map count as cost 1, so the tests above treat them as passable.
    return 1;
    }
    /**
     * The argument is a tile index from `SnapToGrid`. -1 gives direction 0, and any other value
     * reads bits 8–9 of that tile.
     */
    public static int GetCellDirection(int cost)
    {
        int dir = 0;
    if(cost < 0)
    {
        return dir;
    }
    int ttie = GameCore.layers[0].tiles[cost];
    dir = (ttie >> 8) & 0x03;
    return dir;
    }
    public static int SnapToGrid(int x, int y, int subx)
    {
    x = x / subx;
    y = y / subx;
    x >>= 8;
    y >>= 8;
    if(x < GameCore.mapInfo[1] && x >= 0 && y >= 0 && y < GameCore.mapInfo[2])
    {
        return (y * (GameCore.mapInfo[1]) + x);
    }
    return -1;
    }
    public static void drawSprites(Graphics graphics, int i, int j)
    {
        int scale = 0;
        int limitBot = 0;
    for(int ii= i; ii < j; ii++)
    {
        int drawData = drawOrder[ii];
        if(drawData == -1)
        {
        continue;
        }
        // Packed layout: frame in bits 0–7, image slot in 8–10, mode in 11–18 (`mode >> 5` is
        // 0..7), type in 19–23, and dir in 24–31.
        int frame = (drawData >> 0) & 0xff;
        int type = (drawData >> 8) & 0x07;
        int mode = (drawData >> 11) & 0xff;
        int typec = (drawData >> 19) & 0x1f;
        int dir = (drawData >> 24) & 0xff;
        // `spriteData` holds one 17-byte record per type.
        int spriteSum = 17 * typec;
        int drawKind = spriteData[spriteSum + 13];
        int spriteFlag = spriteData[spriteSum + 15];
        short crect = 0;
        if(drawKind == 1)
            crect = frameTable[mode >> 5];
        int px = GameCore.offsetX + GameCore.toScreenX(0, hudOffsets[ii * 2 + 0] >> 8);
        int py = GameCore.offsetY + GameCore.toScreenY(0, hudOffsets[ii * 2 + 1] >> 8);
        if(typec == 17)
        {
         if(scriptChars[ii * 2 + 0] == 0)
         GameCore.drawFrame(graphics, px, py, 260, goldAmount >> 6, -1, true, 0, (byte[])GameCore.getImage(imageIds[0]));
        }
        if(drawKind == 2)
        {
        drawSelectionRing(graphics, px, py, spriteSum, dir);
        continue;
        }
        // At most 32 sprites are drawn, counted by `drawCount`. Slots below `drawCursor` are
        // skipped, and the cursor wraps at the end of `drawOrder`.
        if(drawCursor > ii || drawCount > 32)
        continue;
        short da = frameTable[8 * (37 + typec) + (mode >> 5)];
        if(typec == 13)
        {
        int daa = scriptChars[ii * 2 + 0];
        GameCore.drawFrame(graphics, px, py, 0, (daa >> 8) + 10 * ((mode >> 5) >> 1), -1, true, 0, (byte[])GameCore.getImage(imageIds[4]));
        }
        GameCore.drawFrame(graphics, px, py, da, frame, -1, true, crect, (byte[])GameCore.getImage(imageIds[type]));
        drawCount++;
        drawCursor++;
        if(drawCursor >= drawOrder.length)
        {
          drawCursor = 0;
        }
    }
    }
    public static void drawSelectionRing(Graphics graphics, int i, int j, int l, int size)
    {
        int k = spriteData[l + 5];
        int rs = spriteData[l + 6];
        int r = 2 + spriteData[l + 3] + size * 2;
        int rr = 2 + spriteData[l + 4] + size * 2;
        int disperse = spriteData[l + 12];
        // Odd and even ticks alternate between the start colour and the shrunk radius, which makes
        // the ring flicker.
        int basei = (activeCount & 1) != 0? l + 7: l + 8;
        if((activeCount & 1) == 0)
        {
        r -= disperse;
        rr -= disperse;
        }
        // do/while draws at least one ring even when the count byte is 0 or less.
        do
        {
            GameCore.drawArc(graphics, i, j, r, rr, 0, 360,
                    angleTable[110 + spriteData[basei]]);
            basei++;
            r -= rs;
            rr -= rs;
        } while(--k > 0);
    }
    /**
     * Each particle uses 7 ints: x, y, dx, dy, trail x, trail y and a flag set to 128.
     * `effectParticles` must be allocated, and `clearEffect` nulls it.
     */
    public static void initEffect(int effectType)
    {
    int dy = 0;
    effectMode = effectType;
    int ex = GameCore.mapInfo[10];
    int ww = GameCore.mapInfo[12];
    int ey;
    int hh;
    // With bit 8 set, particles spawn in a 40-pixel band 140 below the area top.
    if((effectMode & 8) == 0)
    {
        ey = GameCore.mapInfo[11];
        hh = GameCore.mapInfo[13];
    }
    else
    {
        ey = GameCore.mapInfo[11] + 140;
        hh = 40;
    }
    if((effectMode & (1 + 4 + 8)) != 0)
    {
    for(int i = 0; i < 12 * 7; i += 7)
    {
        effectParticles[i] = GameCore.randomRange(ex, ex + ww);
        effectParticles[i + 1] = GameCore.randomRange(ey, ey + hh);
        int dx;
        if((effectMode & (4 + 8)) != 0)
        {
        // With bit 4 alone, dy equals dx. With bit 8 alone, dy is left unwritten and the local
        // `dy` stays 0.
        dx = effectParticles[i + 2] = GameCore.randomRange(1, 3);
        if((effectMode & 4) != 0)
        {
            effectParticles[i + 3] = dx;
            dy = dx;
        }
        }
        else
        {
        dx = effectParticles[i + 2] = GameCore.randomRange(1, 2);
        dy = effectParticles[i + 3] = GameCore.randomRange(60, 80);
        }
        int len = GameCore.randomRange(80, 160);
        // The trail is the speed scaled by `len/256`. For example, dx 2 with len 128 gives 1.
        effectParticles[i + 4] = len * dx >> 8;
        effectParticles[i + 5] = len * dy >> 8;
        effectParticles[i + 6] = 128;
    }
    }
    }
    public static void clearEffect()
    {
     effectParticles = null;
     effectMode = 0;
    }
    /**
     * Drawing also advances the particles, so more than one call per frame speeds them up.
     */
    public static void drawEffect(Graphics graphics)
    {
    if(effectMode == 0 || effectParticles == null)
        return;
    int ex = GameCore.mapInfo[10];
    int ey = GameCore.mapInfo[11];
    int ww = GameCore.mapInfo[12];
    int hh = GameCore.mapInfo[13];
    int ox = GameCore.offsetX;
    int oy = GameCore.offsetY;
    // Bit 2 draws 8 rectangles that pulse with `elapsedTicks`. The blend weight steps by 32, from
    // 0 to 224.
    if((effectMode & 2) != 0)
    {
        int bx = 110;
        int by = 110;
        int bw = 160;
        int bh = 160;
        ox = bw / 2;
        oy = bh / 2;
        for(int y = 0; y < 8; y++)
        {
        int spacy = 60;
        int spacx = 60;
        int x1 = ox + spacx;
        int x2 = oy + spacy;
        int angle = y + elapsedTicks;
        angle += 128;
        spacx = x1 + (ox * FixedMath.cosine(angle) >> 16);
        spacy = x2 + (oy * FixedMath.cosine(angle) >> 16);
        GameCore.fillArea(graphics, GameCore.blendColor(colorBg, colorFg, y * 32), bx - (spacx >> 1) + GameCore.viewX, by - (spacx >> 1) + GameCore.viewY, spacx, spacy);
        }
    }
    if((effectMode & (1 + 4 + 8)) != 0)
    {
        int x = ex - 48;
        int ww2 = ww + 48 + ex;
        for(int i = 0; i < 12 * 7; i += 7)
        {
        graphics.setColor(colorFg);
        int oldx = ox + GameCore.toScreenX(0, effectParticles[i + 0]);
        int oldy = oy + GameCore.toScreenY(0, effectParticles[i + 1]);
        int disx = oldx + effectParticles[i + 4];
        int disy = oldy + effectParticles[i + 5];
        if((effectMode & (4 + 8)) != 0)
        {
            graphics.fillRect(oldx - (effectParticles[i + 2] >> 1),
                oldy, effectParticles[i + 2] + (effectParticles[i + 2] >> 1),
                effectParticles[i + 2] - (effectParticles[i + 2] >> 1));
            if(effectParticles[i + 2] > 1)
            {
                graphics.fillRect(oldx, oldy - (effectParticles[i + 2] >> 1),
                effectParticles[i + 2] - (effectParticles[i + 2] >> 1), effectParticles[i + 2] + (effectParticles[i + 2] >> 1));
                graphics.setColor(colorBg);
                if(effectParticles[i + 2] > 2)
                    graphics.fillRect(oldx, oldy, 2, 2);
            }
            if((effectMode & 4) != 0)
            {
                // Bit 4 always has dy ≥ 1, so this division cannot be by zero.
                int acx = oldy / effectParticles[i + 3];
                acx = (FixedMath.sine(i * 2 + acx * 28) >> 16) * effectParticles[i + 2];
                effectParticles[i + 0] += acx;
                effectParticles[i + 1] += effectParticles[i + 3];
            }
            else
            {
            effectParticles[i + 0] += 1 + (effectParticles[i + 2] >> 1 << 1);
            }
        }
        else
        {
            graphics.drawLine(oldx, oldy, disx, disy);
            effectParticles[i + 0] += effectParticles[i + 2];
            effectParticles[i + 1] += effectParticles[i + 3];
        }
        // A particle leaving the band from 48 pixels left of the area to 48 past `ww + ex`, or
        // falling below the bottom, is respawned.
        if(effectParticles[i + 0] < x || effectParticles[i + 0] > ww2
           || effectParticles[i + 1] > ey + hh)
        {
            effectParticles[i + 6] = 128;
            if((effectMode & 8) == 0)
            {
            effectParticles[i + 0] = GameCore.randomRange(x, ww2);
            effectParticles[i + 1] = ey - GameCore.randomRange(x, ww2);
            }
            else
            {
         effectParticles[i + 0] = 0;
            }
        }
        }
        }
    }
    public static void initResources()
    {
    headerImages[1] = FixedMath.loadResource(21, 0);
    // Slot 2 is derived from slot 1, so slot 1 must load first.
    headerImages[2] = FixedMath.deriveResource(headerImages[1], GameCore.loadData(187), -1);
    int rs = 20;
    headerImages[0] = FixedMath.loadResource(rs, 0);
    }
    public static void releaseResources()
    {
    GameCore.resetCache(null, null);

    mapData = null;
    nameChars = null;
    for(int i = 0; i < 3; i++)
    {
        FixedMath.releaseResource(headerImages[i]);
        headerImages[i] = null;
    }
    }
    public static void enterLevel()
    {
      // This clears bit 26 (0x04000000).
      GameCanvas.flags &= 0xfbffffff;
      GameCore.loadText(206);
        // These hold references to GameCore's text buffers, and `releaseResources` only drops the
        // references.
        nameChars = GameCore.textChars;
        mapData = GameCore.textOffsets;
        pendingX = -1;
        combo = 0;
        flags = 10;
        gameState = 0;
        closeCount = 0;
        // The buffers are allocated before the setup calls below run.
        savedPos = new int[2];
        tildeIndices = new short[186];
        spriteFrames = new short[48 * 2];
        effectParticles = new int[12 * 7];
        drawEffect2(true);
        initLevelSlots();
        createSprites();
        resetStep();
    }
    public static void exitLevel()
    {
        resetState();
        spriteFrames = null;
        savedPos = null;
        tildeIndices = null;
        animFrames = null;
        occupancy = null;
        clearEffect();
        releaseUnusedResources(GameCanvas.savedState);
    }
    public static void resetState()
    {
        releaseLetters();
        GameCore.resetLayers();
        GameCore.resetObjects();
        updateSprites();
        animFrames = null;
        occupancy = null;
        clearAttrs();
        gameState = 0;
        return;
    }
}
