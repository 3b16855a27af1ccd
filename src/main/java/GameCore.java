import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The engine: numbered resources, texts, save-data helpers, input, the screen, the view, the map
 * of a level, backgrounds and drawing.
 */
public class GameCore {
    // ---- resources, texts, save data, input and helpers ----

    /*
     * Numbered resources. A table /N.dat is plain text: decimal integers (negative allowed, 0x..
     * hex allowed) separated by whitespace or commas; '#' starts a comment to the end of the line.
     * loadBytes, loadShorts and loadInts read the same file and cast each number.
     */

    public static int[] loadInts(int id) {
        return readNumbers("/" + id + ".dat");
    }

    public static byte[] loadBytes(int id) {
        return toBytes(readNumbers("/" + id + ".dat"));
    }

    public static short[] loadShorts(int id) {
        int v[] = readNumbers("/" + id + ".dat");
        if (v == null)
            return null;
        short s[] = new short[v.length];
        for (int i = 0; i < v.length; i++)
            s[i] = (short) v[i];
        return s;
    }

    // The whole of a resource, or null when the jar does not hold it.
    public static byte[] readResource(String path) {
        try {
            InputStream in = GameCore.class.getResourceAsStream(path);
            if (in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buf[] = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (java.io.IOException e) {
            return null;
        }
    }

    // Parses a numeric .dat file.
    public static int[] readNumbers(String path) {
        byte b[] = readResource(path);
        if (b == null)
            return null;
        int v[] = new int[b.length / 2 + 1];
        int count = 0;
        int i = 0;
        while (i < b.length) {
            int c = b[i];
            if (c == '#') {
                while (i < b.length && b[i] != '\n')
                    i++;
            } else if (c == '-' || c == '+' || c >= '0' && c <= '9') {
                int start = i;
                while (i < b.length && (b[i] == '-' || b[i] == '+' || b[i] == 'x' || b[i] == 'X'
                        || b[i] >= '0' && b[i] <= '9' || b[i] >= 'a' && b[i] <= 'f' || b[i] >= 'A' && b[i] <= 'F'))
                    i++;
                String s = new String(b, start, i - start);
                boolean negative = s.charAt(0) == '-';
                if (negative || s.charAt(0) == '+')
                    s = s.substring(1);
                long n;
                if (s.startsWith("0x") || s.startsWith("0X"))
                    n = Long.parseLong(s.substring(2), 16);
                else
                    n = Long.parseLong(s);
                v[count++] = (int) (negative ? -n : n);
            } else {
                i++;
            }
        }
        int r[] = new int[count];
        System.arraycopy(v, 0, r, 0, count);
        return r;
    }

    public static byte[] toBytes(int v[]) {
        if (v == null)
            return null;
        byte b[] = new byte[v.length];
        for (int i = 0; i < v.length; i++)
            b[i] = (byte) v[i];
        return b;
    }

    /*
     * Image packs. loadPack(N, slot, parts) loads /pack-N.dat (bit 1 of parts: the byte[]) and
     * /pack-N.png (bit 2: its Image) into a slot (-1: the first free one) and returns the slot,
     * which the game keeps in imageIds[]. getResource(slot) gives the pack's
     * byte[]; packImage(bytes) gives the Image of a pack from its byte[], for the drawing.
     */
    public static int packSlots = 16;
    public static int packIds[];
    public static byte packData[][];
    public static Image packImages[];

    public static int loadPack(int number, int slot, int parts) {
        if (slot < 0) {
            slot = 0;
            while (packIds[slot] != -1)
                slot++;
        }
        packIds[slot] = number;
        if ((parts & 1) != 0)
            packData[slot] = toBytes(readNumbers("/pack-" + number + ".dat"));
        if ((parts & 2) != 0) {
            try {
                packImages[slot] = Image.createImage("/pack-" + number + ".png");
            } catch (java.io.IOException e) {
                packImages[slot] = null;
            }
        }
        return slot;
    }

    // Drops the parts (1 the byte[], 2 the Image) of a slot; the slot is free once both are gone.
    public static void unloadPack(int slot, int parts) {
        if ((parts & 1) != 0)
            packData[slot] = null;
        if ((parts & 2) != 0)
            packImages[slot] = null;
        if (packData[slot] == null && packImages[slot] == null)
            packIds[slot] = -1;
    }

    public static byte[] getResource(int slot) {
        return packData[slot];
    }

    public static Image packImage(byte data[]) {
        for (int i = 0; i < packIds.length; i++)
            if (packData[i] == data && data != null)
                return packImages[i];
        return null;
    }

    // The step count of animation anim of a pack (0 when the pack does not hold it), read as the
    // drawing section lays a pack out.
    public static int lookupLimit(int anim, byte pack[]) {
        int p = 2 + readShort(pack, 0) * 12;
        int count = readShort(pack, p);
        p += 2;
        for (int a = 0; a < count; a++) {
            int n = readShort(pack, p);
            if (a == anim)
                return n;
            p += 2 + 2 * n;
        }
        return 0;
    }

    public static void releaseImages() {
        for (int i = 0; i < packIds.length; i++)
            unloadPack(i, 3);
    }

    public static void releaseData() {
        unloadText();
        textBuffer = null;
    }

    /*
     * Texts. A text /N.txt is UTF-8, one entry per line. textChars holds all entries one after
     * another; textIndexes[k] is entry k packed as length << 16 | start. The callers swap other
     * buffers in and out with setText. textBuffer holds the chars of the text
     * box's own text (the text box loads it with loadText and swaps the current text back).
     */
    public static char[] textChars;
    public static int[] textIndexes;
    public static char[] textBuffer;
    // The digits of the last formatNumber, least significant first.
    public static char[] digitChars = new char[11];

    public static void loadText(int id) {
        textChars = null;
        textIndexes = null;
        byte b[] = readResource("/" + id + ".txt");
        if (b == null)
            return;
        String s;
        try {
            s = new String(b, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            s = new String(b);
        }
        int lines = 0;
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) == '\n')
                lines++;
        if (s.length() > 0 && s.charAt(s.length() - 1) != '\n')
            lines++;
        char c[] = new char[s.length()];
        int idx[] = new int[lines];
        int n = 0, start = 0, entry = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\n') {
                idx[entry++] = n - start << 16 | start;
                start = n;
            } else if (ch != '\r') {
                c[n++] = ch;
            }
        }
        if (entry < lines)
            idx[entry] = n - start << 16 | start;
        textChars = new char[n];
        System.arraycopy(c, 0, textChars, 0, n);
        textIndexes = idx;
    }

    public static void unloadText() {
        textChars = null;
        textIndexes = null;
    }

    public static void setText(char chars[], int indexes[]) {
        textChars = chars;
        textIndexes = indexes;
    }

    /**
     * Puts a value into the current text at its '~' marks: the run-th run of '~' (counting runs
     * still unfilled) from the start of the entry on. The value is chars[off..off+len) when chars is
     * given, else the character value when asChar is set, else value's decimal digits. It goes in
     * from the left of the run; '~' left over become spaces and a longer value is cut to the run.
     */
    public static void formatNumber(int entry, int run, int value, char chars[], int off, int len, boolean asChar) {
        if (chars == null) {
            chars = new char[digitChars.length];
            len = formatNumber(chars, value, 0, 1, digitChars.length, asChar, -1, 0);
            off = 0;
        }
        int p = textIndexes[entry] & 0xffff;
        int end = textChars.length;
        while (p < end) {
            if (textChars[p] == '~') {
                if (run-- == 0)
                    break;
                while (p < end && textChars[p] == '~')
                    p++;
            } else {
                p++;
            }
        }
        for (int i = 0; p < end && textChars[p] == '~'; i++, p++)
            textChars[p] = i < len ? chars[off + i] : ' ';
    }

    /**
     * Writes value's digits to digitChars, least significant first: at least minDigits (zero
     * padded), at most maxDigits (the lowest ones); asChar puts the character value instead. The
     * digits also go, most significant first, to dest at off when dest is given, and to the text at
     * the run-th '~' run from entry when entry is 0 or more. Returns the digit count.
     */
    public static int formatNumber(char dest[], int value, int off, int minDigits, int maxDigits, boolean asChar, int entry, int run) {
        int n = 0;
        if (asChar) {
            digitChars[n++] = (char) value;
        } else {
            do {
                digitChars[n++] = (char) ('0' + value % 10);
                value /= 10;
            } while ((value != 0 || n < minDigits) && n < maxDigits);
        }
        if (dest != null)
            for (int i = 0; i < n; i++)
                dest[off + i] = digitChars[n - 1 - i];
        if (entry >= 0) {
            char c[] = new char[n];
            for (int i = 0; i < n; i++)
                c[i] = digitChars[n - 1 - i];
            formatNumber(entry, run, 0, c, 0, n, false);
        }
        return n;
    }

    // Font 0 is the plain text, font 1 the bold one of titles and choices.
    public static Font getFont(int font) {
        return Font.getFont(Font.FACE_PROPORTIONAL, font == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public static int fontHeight(int font) {
        return getFont(font).getHeight();
    }

    // The width of text entry `entry` in the font.
    public static int stringWidth(int font, int entry) {
        int e = textIndexes[entry];
        return getFont(font).charsWidth(textChars, e & 0xffff, e >>> 16);
    }

    /*
     * Save data: big-endian numbers in byte arrays, and bit flags kept from a byte offset (base,
     * such as EffectScene.bossHealth for the levels that can be entered or gateLimit for the hints
     * still to show), bit k of the section being bit 7 - k % 8 of byte base + k / 8. The flag
     * helpers take (buf, index, shift, count, base) and cover the count bits from bit index + shift.
     */

    public static int readInt(byte buf[], int off) {
        return buf[off] << 24 | (buf[off + 1] & 0xff) << 16 | (buf[off + 2] & 0xff) << 8 | buf[off + 3] & 0xff;
    }

    public static void writeInt(byte buf[], int off, int v) {
        buf[off] = (byte) (v >> 24);
        buf[off + 1] = (byte) (v >> 16);
        buf[off + 2] = (byte) (v >> 8);
        buf[off + 3] = (byte) v;
    }

    public static short readShort(byte buf[], int off) {
        return (short) (buf[off] << 8 | buf[off + 1] & 0xff);
    }

    public static void writeShort(byte buf[], int off, int v) {
        buf[off] = (byte) (v >> 8);
        buf[off + 1] = (byte) v;
    }

    // True when every flag is set.
    public static boolean hasChunk(byte buf[], int index, int shift, int count, int base) {
        for (int k = index + shift; k < index + shift + count; k++)
            if ((buf[base + (k >> 3)] & 0x80 >> (k & 7)) == 0)
                return false;
        return true;
    }

    public static void markRange(byte buf[], int index, int shift, int count, int base) {
        for (int k = index + shift; k < index + shift + count; k++)
            buf[base + (k >> 3)] |= 0x80 >> (k & 7);
    }

    // Takes the flags (clears them); true when they were already taken, so the hint is not shown.
    public static boolean useSlot(byte buf[], int index, int shift, int count, int base) {
        boolean taken = !hasChunk(buf, index, shift, count, base);
        for (int k = index + shift; k < index + shift + count; k++)
            buf[base + (k >> 3)] &= ~(0x80 >> (k & 7));
        return taken;
    }

    /*
     * Input. GameCanvas passes each key event to setKey as DisplayHelper.mapKey packs it: the raw
     * key code in the high 16 bits (signed: soft keys -6/-7, clear 8, '*' 42...) and the action
     * bits in the low 16 (1 fire, 2 up, 4 down, 8 left, 16 right, 0x40 soft keys and clear).
     * A press sets keyCode, lastKey and keyBits and raises keyPending, which the scene that handles
     * it clears (EffectScene.handleInput, handleKeyPress). keysHeld follows the keys that are down;
     * pendingKeys gathers the presses until GameCanvas latches them into keysPressed once a frame.
     */
    public static int keyCode;
    public static int lastKey;
    public static int keyBits;
    public static boolean keyPending;
    public static boolean keyEvent;
    public static int keysHeld;
    public static int keysPressed;
    public static int pendingKeys;
    public static int pendingReleases;
    public static int frameReleases;
    // Action bits pressed, each cleared by the code that acts on it (0x40 moves the text banner).
    public static int keyFlags;
    // The action bits that reach the game.
    public static int keyMask = 0xffff;
    // Set by setMode; in mode 1 play waits while keyMask holds back 0x40.
    public static int mode;

    public static void setKey(int key, boolean down) {
        int code = key >> 16;
        int bits = key & 0xffff & keyMask;
        keyEvent = true;
        if (down) {
            keyCode = code;
            lastKey = code;
            keyBits = bits;
            keyPending = true;
            keysHeld |= bits;
            pendingKeys |= bits;
            keyFlags |= bits;
        } else {
            keysHeld &= ~bits;
            pendingReleases |= bits;
            // Once handled and let go, the key is no longer the current one.
            if (!keyPending && code == keyCode) {
                keyCode = 0;
                keyBits = 0;
            }
        }
    }

    // Forgets every key, so a key already handled does not act again.
    public static void resetInput() {
        keyCode = 0;
        keyBits = 0;
        keyPending = false;
        keysHeld = 0;
        keysPressed = 0;
        pendingKeys = 0;
        pendingReleases = 0;
        frameReleases = 0;
    }

    /*
     * The pages of the text box are the entries of its text: it shows entry animId of
     * menuCount. While a text box is up, a key press goes to handleMenuKey: once the page is
     * fully shown it turns to the next one, and the press is used up there; on the last page it
     * is left to textBoxDone, which then closes the box.
     */
    public static int menuIndex;
    public static int menuCount;

    public static void handleMenuKey(int code) {
        menuCount = boxIndexes.length;
        if (animFrame >= boxIndexes[animId] >>> 16) {
            if (animId < menuCount - 1) {
                animId++;
                animFrame = 0;
                keysPressed = 0;
                menuIndex = animId;
            } else
                menuIndex = menuCount;
        }
    }

    /*
     * Helpers.
     */
    // Frames since the scene or level began: GameCanvas counts one each frame.
    public static int ticks;
    // The item chosen in scenes 3 and 4.
    public static int selectedItem;
    // The rate (frames a second) the game was set up for.
    public static int rate;
    public static Random random = new Random();

    // A number from a to b, both included, in either order.
    public static int randomRange(int a, int b) {
        int lo = Math.min(a, b);
        return lo + (random.nextInt() >>> 1) % (Math.max(a, b) - lo + 1);
    }

    // The list moves one place towards its head; the head goes to the end.
    public static void rotateNext(short list[]) {
        short head = list[0];
        System.arraycopy(list, 1, list, 0, list.length - 1);
        list[list.length - 1] = head;
    }

    // The list moves one place towards its end; the last entry becomes the head.
    public static void rotatePrev(short list[]) {
        short last = list[list.length - 1];
        System.arraycopy(list, 0, list, 1, list.length - 1);
        list[0] = last;
    }

    // Mixes two 0xRRGGBB colours: t 0 gives a, 256 gives b.
    public static int blendColor(int a, int b, int t) {
        int r = (a >> 16 & 0xff) + ((b >> 16 & 0xff) - (a >> 16 & 0xff)) * t / 256;
        int g = (a >> 8 & 0xff) + ((b >> 8 & 0xff) - (a >> 8 & 0xff)) * t / 256;
        int bl = (a & 0xff) + ((b & 0xff) - (a & 0xff)) * t / 256;
        return r << 16 | g << 8 | bl;
    }

    // A scene starts counting its frames from 0.
    public static void refresh() {
        ticks = 0;
    }

    public static void setMode(int m) {
        mode = m;
    }

    // GameCanvas sets up the engine with (0, 11, 93): the middle value is the number of pack
    // slots; this game reads neither of the others.
    public static void configure(int first, int slots, int last) {
        packSlots = slots;
    }

    // Makes the pack slots and starts with no keys and frame 0.
    public static void prepare() {
        packIds = new int[packSlots];
        packData = new byte[packSlots][];
        packImages = new Image[packSlots];
        for (int i = 0; i < packSlots; i++)
            packIds[i] = -1;
        resetInput();
        ticks = 0;
    }

    public static void setRate(int r) {
        rate = r;
    }

    static {
        prepare();
    }

    // ---- screen, view, map, backgrounds and drawing ----

    /*
     * Data layouts read by this section (all files are numeric .dat files, see loadInts).
     *
     * Image pack /pack-N.dat (the byte[] of getResource): a list of 16-bit values, each written as
     * two numbers, high byte first (0..255 each; a value is signed, so 255 255 is -1):
     *   frameCount, then per frame: x, y, w, h (the frame's rectangle in /pack-N.png),
     *     ox, oy (where the frame's top-left corner goes, relative to the point it is drawn at);
     *   animCount, then per animation: n (its step count), then n frame numbers.
     * drawSprite(g, x, y, anim, step, ...) draws step
     * `step` of animation `anim` (the last step once past the end) and returns true when step is
     * the last step or beyond. A still image is an animation of one step; a strip of glyphs
     * (digits, icons) is one animation whose steps are the glyphs. An animation number the pack
     * does not hold draws nothing.
     *
     * Map /N.dat (a level is N = 92 + level; a sequence background, such as /118.dat, has the
     * same layout), plain numbers in this order:
     *   [0] cell size in pixels, [1] width in cells, [2] height in cells,
     *   [3] tile pack number (as loadPack takes it; -1 for none),
     *   [4], [5] 0 (set to the map's width and height in pixels when it is loaded),
     *   [6] start event (the mode loadLevel passes to requestMusic; -1 for none),
     *   [7] start hint (a text id for pendingHint; -1 for none),
     *   [8] border colour (0xRRGGBB, fills the bars beside a map narrower than the screen),
     *   [9] object count;
     *   then width * height tiles, row by row: bits 0-7 the tile's kind (drawn as step 0 of
     *     animation <kind> of the tile pack), bits 8-9 its direction (GetCellDirection), bits
     *     10-14 its cost (FixedMath.getTileCost: 1 open, 2 and 4 burnable, 3 and 4 slopes, 5 and
     *     more walls), as TileMap describes;
     *   then per object 5 numbers: header, x1, y1, x2, y2 (a box in map pixels, x1 < x2, y1 < y2).
     *     The header is kind << 13 | code (13 bits):
     *     kind 1 (0x2000) a hint trigger: hitTest sets hitTrigger to code; the text shown is
     *       194 + (code & 0xfff);
     *     kind 2 (0x4000) a door to another map: hitTest sets hitZone to object index << 16 | code;
     *       code & 0x1ff is the map id (92 + level); paintHighlights draws these on the world map;
     *     kind 4 (0x8000) a placement: in a level (code >> 5) is the actor kind (buildSpriteList:
     *       8 the player, below 8 enemies, 9-18 allies); on the world map (level 27) one marker
     *       per level with code & 0x1ff = 92 + level and code >> 5 above 18, e.g. 0x1c00 | (92 +
     *       level), so that no actor is placed there (drawMarkers), and the player's placement
     *       (code 0x100: drawMarkers reads it as the flag of code 164, so table 9 keeps flags for
     *       the codes up to 287); loadLevel moves the player onto the current level's marker.
     * mapInfo holds [0..9] of the file while a map is loaded, and [10..13] the part of the map in
     * view: x, y, width, height in map pixels (setupView sizes it, centerCamera moves it). A world
     * map (27) and a background should not be larger than the screen (240 x 320): the markers are
     * drawn unscrolled.
     */

    // Screen and view. width and height are the canvas (GameCanvas sets them); the scenes draw
    // in a screen of screenWidth x screenHeight whose top-left corner is at offsetX, offsetY on
    // the canvas; viewX, viewY, viewWidth, viewHeight is the part of that screen the current view
    // (the whole screen, or the map while it is drawn) covers, relative to the screen.
    public static int width;
    public static int height;
    public static int screenWidth;
    public static int screenHeight;
    public static int offsetX;
    public static int offsetY;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    // Shake of the painted frame in pixels, cleared by the scenes after each frame.
    public static int shakeX;
    public static int shakeY;

    /**
     * Makes the screen w x h, centred on the canvas and moved by dx, dy, and the view the whole
     * screen.
     */
    public static void setView(int w, int h, boolean full, int dx, int dy) {
        screenWidth = viewWidth = w;
        screenHeight = viewHeight = h;
        viewX = 0;
        viewY = 0;
        offsetX = (width - w >> 1) + dx;
        offsetY = (height - h >> 1) + dy;
    }

    /**
     * Drops the map and gives the view back the whole canvas.
     */
    public static void releaseView() {
        resetLayers();
        resetObjects();
        setView(width, height, false, 0, 0);
    }

    // The map: one tile layer (layers[layerIndex]; markPath marks paths in it too), its header
    // and view in mapInfo (see the layout above), and its objects, 5 shorts each.
    public static TileMap[] layers;
    public static int layerIndex;
    public static int[] mapInfo;
    public static short[] objectData;
    public static int objectCount;
    public static int startEvent = -1;
    public static int startHint = -1;
    public static int borderColor;
    // Set by the callers from readMapSize: the size of the map or of the
    // sequence background, where it sits on the screen, and which bars beside it need filling
    // (0x80 left, 0x20 right, 0x10 top, 0x40 bottom).
    public static int mapWidth;
    public static int mapHeight;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int edgeFlags;
    public static int backgroundX;
    public static int backgroundY;
    public static int backgroundWidth;
    public static int backgroundHeight;
    public static int borderFlags;
    // What the last hitTest touched: the code of a hint trigger and index << 16 | code of a door,
    // -1 for none.
    public static int hitTrigger = -1;
    public static int hitZone = -1;
    // The map file being loaded, the next step of the load and the tile pack's id.
    static int[] loadData;
    static int loadStep;
    static int tilePack = -1;

    /**
     * Loads the map /id.dat one step a call: returns true while it is still loading, false once
     * layers, mapInfo and objectData are ready.
     */
    public static boolean startLoad(int id, int a, int b, int c, int type) {
        if (loadData == null) {
            resetLayers();
            resetObjects();
            loadData = loadInts(id);
            loadStep = 0;
            return true;
        }
        int[] d = loadData;
        if (loadStep == 0) {
            mapInfo = new int[14];
            for (int i = 0; i < 10; i++)
                mapInfo[i] = d[i];
            mapInfo[4] = d[0] * d[1];
            mapInfo[5] = d[0] * d[2];
            TileMap m = new TileMap();
            m.width = d[1];
            m.height = d[2];
            m.tiles = new short[m.width * m.height];
            for (int i = 0; i < m.tiles.length; i++)
                m.tiles[i] = (short) d[10 + i];
            layers = new TileMap[] { m };
            layerIndex = 0;
            loadStep = 1;
            return true;
        }
        int p = 10 + d[1] * d[2];
        objectCount = d[9];
        objectData = new short[objectCount * 5];
        for (int i = 0; i < objectData.length; i++)
            objectData[i] = (short) d[p + i];
        startEvent = d[6];
        startHint = d[7];
        borderColor = d[8];
        if (d[3] >= 0)
            tilePack = loadPack(d[3], -1, 3);
        loadData = null;
        return false;
    }

    /**
     * Loads a sequence background: a map, loaded in one call.
     */
    public static void loadBackground(int id, int a, int b, int c, int type) {
        while (startLoad(id, a, b, c, type));
    }

    public static void resetLayers() {
        if (tilePack != -1)
            unloadPack(tilePack, 3);
        tilePack = -1;
        layers = null;
        mapInfo = null;
        // The view setupView made the map's is the whole screen again.
        viewX = viewY = 0;
        viewWidth = screenWidth;
        viewHeight = screenHeight;
    }

    public static void resetObjects() {
        objectData = null;
        objectCount = 0;
        startEvent = -1;
        startHint = -1;
    }

    public static void releaseBackground() {
        resetLayers();
        resetObjects();
    }

    /**
     * Sizes the view of the map to w x h, or to the map where it is smaller, and centres it on
     * the screen.
     */
    public static void setupView(int layer, int w, int h, boolean centre) {
        mapInfo[12] = Math.min(w, mapInfo[4]);
        mapInfo[13] = Math.min(h, mapInfo[5]);
        viewWidth = mapInfo[12];
        viewHeight = mapInfo[13];
        viewX = screenWidth - viewWidth >> 1;
        viewY = screenHeight - viewHeight >> 1;
    }

    /**
     * Puts the map's width and height in pixels in size[0] and size[1].
     */
    public static void readMapSize(int layer, int[] size) {
        size[0] = mapInfo[4];
        size[1] = mapInfo[5];
    }

    /**
     * Scrolls the view so that map point x, y (pixels) is in its middle; with clamp the view
     * stays inside the map.
     */
    public static void centerCamera(int layer, int x, int y, boolean smooth, boolean clamp) {
        x -= mapInfo[12] >> 1;
        y -= mapInfo[13] >> 1;
        if (clamp) {
            x = Math.max(0, Math.min(x, mapInfo[4] - mapInfo[12]));
            y = Math.max(0, Math.min(y, mapInfo[5] - mapInfo[13]));
        }
        mapInfo[10] = x;
        mapInfo[11] = y;
    }

    // Map pixels to screen pixels (add offsetX, offsetY to draw).
    public static int toScreenX(int layer, int x) {
        return x - mapInfo[10] + viewX;
    }

    public static int toScreenY(int layer, int y) {
        return y - mapInfo[11] + viewY;
    }

    // The same for positions with 8 fraction bits.
    public static int clampX(int layer, int x) {
        return x + (viewX - mapInfo[10] << 8);
    }

    public static int clampY(int layer, int y) {
        return y + (viewY - mapInfo[11] << 8);
    }

    /**
     * Draws the tiles in view, moved by dx, dy; the map's view becomes the current view.
     */
    public static void drawMap(int layer, Graphics g, int dx, int dy, boolean unused) {
        TileMap m = layers[layer];
        setupView(layer, mapInfo[12], mapInfo[13], false);
        int cell = mapInfo[0];
        int x0 = offsetX + viewX + dx - mapInfo[10];
        int y0 = offsetY + viewY + dy - mapInfo[11];
        g.setClip(offsetX + viewX + dx, offsetY + viewY + dy, viewWidth, viewHeight);
        g.setColor(0);
        g.fillRect(offsetX + viewX + dx, offsetY + viewY + dy, viewWidth, viewHeight);
        byte[] pack = tilePack == -1 ? null : getResource(tilePack);
        int right = Math.min(m.width, (mapInfo[10] + viewWidth + cell - 1) / cell);
        int bottom = Math.min(m.height, (mapInfo[11] + viewHeight + cell - 1) / cell);
        for (int row = mapInfo[11] / cell; row < bottom; row++)
            for (int col = mapInfo[10] / cell; col < right; col++)
                drawSprite(g, x0 + col * cell, y0 + row * cell, m.tiles[row * m.width + col] & 0xff, 0, -1, true, 0, pack);
        g.setClip(0, 0, width, height);
    }

    /**
     * Tests the box x1, y1 - x2, y2 (8 fraction bits) against the map's hint triggers and doors;
     * sets hitTrigger and hitZone and returns how many it touches.
     */
    public static int hitTest(int x1, int y1, int x2, int y2) {
        int hits = 0;
        hitTrigger = -1;
        hitZone = -1;
        x1 >>= 8;
        y1 >>= 8;
        x2 >>= 8;
        y2 >>= 8;
        for (int i = 0; i < objectCount; i++) {
            int p = i * 5;
            int kind = objectData[p] & 0xe000;
            if ((kind == 0x2000 || kind == 0x4000) && x2 >= objectData[p + 1] && x1 <= objectData[p + 3]
                    && y2 >= objectData[p + 2] && y1 <= objectData[p + 4]) {
                if (kind == 0x2000)
                    hitTrigger = objectData[p] & 0x1fff;
                else
                    hitZone = i << 16 | objectData[p] & 0x1fff;
                hits++;
            }
        }
        return hits;
    }

    /**
     * Returns 1 when segment ax, ay - bx, by crosses segment cx, cy - dx, dy (ends included),
     * else 0; on a crossing, xy (when not null) gets the crossing point at xo and yo.
     */
    public static int CheckCross(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy, int[] xy, int xo, int yo) {
        long rx = bx - ax, ry = by - ay, sx = dx - cx, sy = dy - cy;
        long den = rx * sy - ry * sx;
        if (den == 0)
            return 0;
        long qx = cx - ax, qy = cy - ay;
        long t = qx * sy - qy * sx;
        long u = qx * ry - qy * rx;
        if (den < 0) {
            den = -den;
            t = -t;
            u = -u;
        }
        if (t < 0 || t > den || u < 0 || u > den)
            return 0;
        if (xy != null) {
            xy[xo] = (int) (ax + rx * t / den);
            xy[yo] = (int) (ay + ry * t / den);
        }
        return 1;
    }

    // Drawing. Text, boxes and patterns take positions on the screen (offsetX, offsetY are
    // added); sprites, arcs and gradients take positions on the canvas.
    public static int defaultColor = 0xffffff;
    // Divides the charge distances of UnitSprite (as its 220 elsewhere).
    public static int maxCharge = 220;
    // The two colours of the text box's gradient (setGradientColors).
    static int gradientTop = 0x3050a0;
    static int gradientBottom = 0x101830;
    // Where the last line drawTextLines drew ends.
    static int textEndX;

    /**
     * Draws ch at x, y (its top-left corner) in the given font and defaultColor; 176-179 are the
     * arrows down, right, up and left. A negative x stands for -1 - x. With a null Graphics it
     * only returns the advance, otherwise the x where the next character goes.
     */
    public static int drawChar(Graphics g, char ch, int x, int y, int font, int area) {
        Font f = getFont(font);
        int s = f.getHeight() >> 1;
        int advance = ch >= 176 && ch <= 179 ? s + 2 : f.charWidth(ch);
        if (g == null)
            return advance;
        if (x < 0)
            x = -1 - x;
        g.setColor(defaultColor);
        int l = offsetX + x + 1;
        int t = offsetY + y + (f.getHeight() - s >> 1);
        if (ch == 176)
            g.fillTriangle(l, t, l + s, t, l + (s >> 1), t + s);
        else if (ch == 177)
            g.fillTriangle(l, t, l, t + s, l + s, t + (s >> 1));
        else if (ch == 178)
            g.fillTriangle(l, t + s, l + s, t + s, l + (s >> 1), t);
        else if (ch == 179)
            g.fillTriangle(l + s, t, l + s, t + s, l, t + (s >> 1));
        else {
            g.setFont(f);
            g.drawChar(ch, offsetX + x, offsetY + y, Graphics.TOP | Graphics.LEFT);
        }
        return x + advance;
    }

    /**
     * Lays out entries entry.. entry + count - 1 of the text cs/indexes (length << 16 | start)
     * in lines of at most w pixels (no wrapping when w is 0; an entry always starts a line) and
     * draws lines first.. first + max - 1 from y down, each from x or centred on x (anchor bit 1),
     * showing only the characters before limit; '@' and the letter after it are not drawn.
     * Returns the number of lines; with a null Graphics it only counts them.
     */
    static int drawTextLines(Graphics g, char[] cs, int[] indexes, int entry, int count, int x, int y, int anchor, int w, int first, int max, int font, int limit) {
        int fh = getFont(font).getHeight();
        int line = 0;
        int shown = 0;
        for (int e = entry; e < entry + count && e < indexes.length; e++) {
            int i = indexes[e] & 0xffff;
            int end = i + (indexes[e] >>> 16);
            do {
                // One line: i up to j, the next line from k.
                int j = i;
                int lw = 0;
                int brk = -1;
                int brkW = 0;
                while (j < end) {
                    if (cs[j] == '@') {
                        j += 2;
                        continue;
                    }
                    int cw = drawChar(null, cs[j], 0, 0, font, 0);
                    if (w > 0 && lw + cw > w && j > i)
                        break;
                    if (cs[j] == ' ') {
                        brk = j;
                        brkW = lw;
                    }
                    lw += cw;
                    j++;
                }
                if (j > end)
                    j = end;
                int k = j;
                if (j < end && brk > i) {
                    j = brk;
                    lw = brkW;
                    k = brk + 1;
                }
                if (line >= first && shown < max) {
                    if (g != null) {
                        int px = (anchor & 1) != 0 ? x - (lw >> 1) : x;
                        for (int c = i; c < j && c < limit; c++) {
                            if (cs[c] == '@')
                                c++;
                            else
                                px = drawChar(g, cs[c], px, y + shown * fh, font, 0);
                        }
                        textEndX = px;
                    }
                    shown++;
                }
                line++;
                i = k;
            } while (i < end);
        }
        return line;
    }

    /**
     * Draws entry `entry` of the current text (textChars, textIndexes) at x, y in font `font`.
     * anchor: 1 centres each line on x, 4 centres the drawn lines on y, 0x10000 makes it return
     * the x where the last line ends. wrap: bits 0-15 the line width (0 no wrapping), bits 16-23
     * how many lines to draw (0 all), bits 24-31 how many entries from `entry` (0 one). first
     * lines are skipped. Returns the number of lines; with a null Graphics it only counts them.
     */
    public static int drawText(Graphics g, int entry, int x, int y, int anchor, int wrap, int first, int font) {
        int count = wrap >>> 24;
        int max = wrap >> 16 & 0xff;
        if (count == 0)
            count = 1;
        if (max == 0)
            max = 0xffff;
        textEndX = x;
        int lines = drawTextLines(null, textChars, textIndexes, entry, count, x, y, anchor, wrap & 0xffff, first, max, font, 0);
        if (g != null) {
            if ((anchor & 4) != 0)
                y -= Math.max(0, Math.min(lines - first, max)) * getFont(font).getHeight() >> 1;
            drawTextLines(g, textChars, textIndexes, entry, count, x, y, anchor, wrap & 0xffff, first, max, font, textChars.length);
        }
        return (anchor & 0x10000) != 0 ? textEndX : lines;
    }

    /**
     * Draws value (0 or more) in decimal at x, y: its lowest `digits` digits, zero padded to
     * `digits` when pad is set (formatNumber leaves them in digitChars). Returns the digit count
     * with a null Graphics, otherwise the x after the number.
     */
    public static int drawNumber(Graphics g, int value, int x, int y, int digits, boolean pad, int color, int font) {
        int n = formatNumber(null, value, 0, pad ? digits : 1, digits, false, -1, 0);
        if (g == null)
            return n;
        while (--n >= 0)
            x = drawChar(g, digitChars[n], x, y, font, 0);
        return x;
    }

    /**
     * Draws step `step` of animation `anim` of an image pack (see the layout above) with its
     * origin at x, y; the low two bits of transform are a MIDP transform (1 flips, 2 mirrors).
     * Returns true when step is the animation's last step or beyond.
     */
    public static boolean drawSprite(Graphics g, int x, int y, int anim, int step, int color, boolean origin, int transform, byte[] pack) {
        if (pack == null)
            return true;
        int i = 2 + 12 * readShort(pack, 0);
        if (anim < 0 || anim >= readShort(pack, i))
            return true;
        i += 2;
        for (int a = 0; a < anim; a++)
            i += 2 + 2 * readShort(pack, i);
        int n = readShort(pack, i);
        if (n <= 0)
            return true;
        if (step < 0)
            step = 0;
        if (step >= n)
            step = n - 1;
        int f = 2 + 12 * readShort(pack, i + 2 + 2 * step);
        Image img = packImage(pack);
        if (g != null && img != null)
            g.drawRegion(img, readShort(pack, f), readShort(pack, f + 2), readShort(pack, f + 4), readShort(pack, f + 6), transform & 3,
                    x + readShort(pack, f + 8), y + readShort(pack, f + 10), Graphics.TOP | Graphics.LEFT);
        return step >= n - 1;
    }

    /**
     * Fills x, y, w, h with `border` and the part `thick` pixels inside it with `fill`.
     */
    public static void drawBox(Graphics g, int x, int y, int w, int h, int border, int fill, int thick) {
        g.setColor(border);
        g.fillRect(offsetX + x, offsetY + y, w, h);
        if (w > 2 * thick && h > 2 * thick) {
            g.setColor(fill);
            g.fillRect(offsetX + x + thick, offsetY + y + thick, w - 2 * thick, h - 2 * thick);
        }
    }

    public static void fillRect(Graphics g, int border, int fill, int x, int y, int w, int h, int thick) {
        drawBox(g, x, y, w, h, border, fill, thick);
    }

    // The outline of x, y, w, h.
    public static void drawBox(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.drawRect(offsetX + x, offsetY + y, w - 1, h - 1);
    }

    public static void fillBox(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.fillRect(offsetX + x, offsetY + y, w, h);
    }

    /**
     * Fills x, y, w, h with `steps` horizontal bands going from colour top to colour bottom.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom, int steps) {
        for (int k = 0; k < steps; k++) {
            g.setColor(blendColor(top, bottom, k * 256 / steps));
            g.fillRect(x, y + h * k / steps, w, h * (k + 1) / steps - h * k / steps);
        }
    }

    public static void setGradientColors(int top, int bottom) {
        gradientTop = top;
        gradientBottom = bottom;
    }

    /**
     * Covers x, y, w, h with copies of the image set's first image.
     */
    public static void fillPattern(Graphics g, int x, int y, int w, int h, ResourceLoader r, int a, int b, int c) {
        Image img = r.images[0];
        g.setClip(offsetX + x, offsetY + y, w, h);
        for (int ty = y; ty < y + h; ty += img.getHeight())
            for (int tx = x; tx < x + w; tx += img.getWidth())
                g.drawImage(img, offsetX + tx, offsetY + ty, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, width, height);
    }

    // The outline and the filled ellipse of radii rx, ry around cx, cy.
    public static void drawArc(Graphics g, int cx, int cy, int rx, int ry, int start, int arc, int color) {
        g.setColor(color);
        g.drawArc(cx - rx, cy - ry, rx << 1, ry << 1, start, arc);
    }

    public static void fillArcColor(Graphics g, int cx, int cy, int rx, int ry, int start, int arc, int color) {
        g.setColor(color);
        g.fillArc(cx - rx, cy - ry, rx << 1, ry << 1, start, arc);
    }

    /**
     * Places the image set's first image on the screen by the anchor bits of align (1 centred
     * across, 8 at the right, 2 centred down, 32 at the bottom, otherwise left and top), `margin`
     * pixels from the edges, and draws it unless g is null. Returns y << 16 | x.
     */
    public static int drawAligned(Graphics g, ResourceLoader r, int align, int margin) {
        Image img = r.images[0];
        int x = margin;
        int y = margin;
        if ((align & Graphics.HCENTER) != 0)
            x = screenWidth - img.getWidth() >> 1;
        else if ((align & Graphics.RIGHT) != 0)
            x = screenWidth - img.getWidth() - margin;
        if ((align & Graphics.VCENTER) != 0)
            y = screenHeight - img.getHeight() >> 1;
        else if ((align & Graphics.BOTTOM) != 0)
            y = screenHeight - img.getHeight() - margin;
        if (g != null)
            g.drawImage(img, offsetX + x, offsetY + y, Graphics.TOP | Graphics.LEFT);
        return y << 16 | x;
    }

    // The text box: a text (boxIndexes entries of textBuffer) shown at the top of the screen,
    // boxWidth wide; state is 31 while it opens and 34 once it is shown. Each entry is a page:
    // it shows entry animId (handleMenuKey turns the pages, menuIndex is the page turned to,
    // menuCount once the last is done, menuCount is the entry count), animFrame characters of it so far, animStep more each frame (animReset or a new
    // page starts it again). bannerIndex is the letter after the page's '@' (0 for a), -1 for
    // none; textAreaHeight is the box's height.
    public static int state;
    public static int bannerIndex = -1;
    public static int textAreaHeight;
    public static int animId;
    public static int animFrame;
    public static int animStep = 1;
    public static boolean animReset;
    static int[] boxIndexes;
    static int boxWidth;
    static int boxMargin;
    static int boxEntry;

    /**
     * Opens the text box with text `id` (/id.txt), lines w pixels wide, `margin` pixels of box
     * around them; the current text stays as it was.
     */
    public static void showText(int id, int a, int w, int x, int y, int margin) {
        char[] chars = textChars;
        int[] indexes = textIndexes;
        loadText(id);
        textBuffer = textChars;
        boxIndexes = textIndexes;
        setText(chars, indexes);
        boxWidth = w;
        boxMargin = margin;
        animId = 0;
        animFrame = 0;
        animStep = 1;
        menuIndex = 0;
        menuCount = boxIndexes.length;
        state = 31;
    }

    // True once the shown text box's last page has been turned (the player is done with it).
    public static boolean textBoxDone() {
        return state == 34 && menuIndex >= menuCount;
    }

    /**
     * Draws the text box at the top of the screen and types one more step of its entry.
     */
    public static void drawOverlay(Graphics g, int ticks, int a, int b) {
        if (textBuffer == null || boxIndexes.length == 0)
            return;
        int e = Math.min(animId, boxIndexes.length - 1);
        if (animReset || e != boxEntry) {
            animFrame = 0;
            animReset = false;
            boxEntry = e;
        }
        int start = boxIndexes[e] & 0xffff;
        int length = boxIndexes[e] >>> 16;
        bannerIndex = -1;
        for (int i = start; i < start + length - 1; i++)
            if (textBuffer[i] == '@') {
                bannerIndex = (textBuffer[i + 1] | 0x20) - 'a';
                break;
            }
        int lines = drawTextLines(null, textBuffer, boxIndexes, e, 1, 0, 0, 0, boxWidth, 0, 0xffff, 0, 0);
        textAreaHeight = lines * getFont(0).getHeight() + boxMargin;
        fillGradient(g, offsetX, offsetY, screenWidth, textAreaHeight, gradientTop, gradientBottom, 8);
        drawBox(g, defaultColor, 0, 0, screenWidth, textAreaHeight);
        drawTextLines(g, textBuffer, boxIndexes, e, 1, screenWidth >> 1, boxMargin >> 1, 1, boxWidth, 0, 0xffff, 0, start + animFrame);
        if (animFrame < length)
            animFrame += animStep;
        else if ((ticks & 8) != 0)
            drawChar(g, (char) 176, screenWidth - 12, textAreaHeight - 10, 0, -1);
    }
}

