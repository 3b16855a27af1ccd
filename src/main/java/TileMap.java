/**
 * One layer of a level map: width x height cells, row by row (cell of column x, row y at
 * y * width + x). A cell is a short: bits 0-7 the tile image, bits 8-9 the slope direction that
 * GetCellDirection reads, bits 10-14 the cost that FixedMath.getTileCost reads (1 open ground,
 * 2 and 4 burnable, 3 and 4 slopes, 5 and more walls), bit 15 a path mark (FixedMath.markPath).
 * GameCore fills width, height and tiles when it loads a map.
 */
public class TileMap {
    public int width;
    public int height;
    public short[] tiles;

    // Puts tile image `image` in cell (x, y). With setAttr the cell's bits 8-15 become `attr`
    // (direction in bits 0-1, cost from bit 2), otherwise they stay: a burnt cell gets image 9
    // and attr 0, so its cost drops to 0 and the fire does not spread back into it.
    public static void setTile(TileMap map, int x, int y, int image, int attr, boolean setAttr) {
        int i = y * map.width + x;
        int high = setAttr ? attr << 8 : map.tiles[i] & 0xFF00;
        map.tiles[i] = (short) (high | image & 0xFF);
    }
}
