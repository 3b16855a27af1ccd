import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Fixed-point maths on a 256-step circle (0 points along +x, 64 along +y, which is down on the
 * screen), the bit buffer of the save data, the record store, music and tones, image sets and
 * the map layer helpers.
 */
public class FixedMath {

    // ---- maths ----

    // sin of 0..64 steps (a quarter circle) with 16 fraction bits: 65536 is 1.0.
    public static int[] sinTable;
    // tan of 0..32 steps (up to 45 degrees) with 16 fraction bits, for the angle of a vector.
    public static int[] tanTable;

    static {
        sinTable = new int[65];
        tanTable = new int[33];
        for (int i = 0; i <= 64; i++)
            sinTable[i] = (int) (Math.sin(i * Math.PI / 128) * 65536 + 0.5);
        sinTable[64] = 65536;
        for (int i = 0; i <= 32; i++)
            tanTable[i] = (int) (((long) sinTable[i] << 16) / sinTable[64 - i]);
    }

    // Sine of a 256-step angle, 16 fraction bits (-65536..65536). Any int angle is taken mod 256.
    public static int sin(int angle) {
        angle &= 255;
        if (angle < 128)
            return angle <= 64 ? sinTable[angle] : sinTable[128 - angle];
        angle -= 128;
        return -(angle <= 64 ? sinTable[angle] : sinTable[128 - angle]);
    }

    public static int cos(int angle) {
        return sin(angle + 64);
    }

    // length times the cosine (the x step of a move of `length` along `angle`), in the unit of
    // `length`: 256 (one pixel with 8 fraction bits) at angle 0 gives 256.
    public static int cosScaled(long length, int angle) {
        return (int) (length * sin(angle + 64) >> 16);
    }

    public static int sinScaled(long length, int angle) {
        return (int) (length * sin(angle) >> 16);
    }

    // Angle 0..255 of the vector (dx, dy): cosScaled and sinScaled of the result point the same
    // way. (0, 0) gives 0.
    public static int angleOf(int dx, int dy) {
        long ax = dx < 0 ? -(long) dx : dx;
        long ay = dy < 0 ? -(long) dy : dy;
        if (ax == 0 && ay == 0)
            return 0;
        int a;
        if (ax >= ay)
            a = atanSteps((int) ((ay << 16) / ax));
        else
            a = 64 - atanSteps((int) ((ax << 16) / ay));
        if (dx < 0)
            a = 128 - a;
        if (dy < 0)
            a = 256 - a;
        return a & 255;
    }

    // The step 0..32 whose tangent is nearest to `ratio` (16 fraction bits, 0..65536).
    public static int atanSteps(int ratio) {
        int a = 0;
        while (a < 32 && tanTable[a + 1] <= ratio)
            a++;
        if (a < 32 && tanTable[a + 1] - ratio < ratio - tanTable[a])
            a++;
        return a;
    }

    // Integer square root, rounded down; 0 for n <= 0.
    public static int isqrt(long n) {
        long root = 0;
        for (long bit = 1L << 62; bit != 0; bit >>>= 2) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return (int) root;
    }

    // ---- bit buffer, most significant bit first ----

    public static byte[] buffer;
    public static int bitPos;

    // Reads and writes go to `data` from its first bit on.
    public static void setBuffer(byte[] data) {
        buffer = data;
        bitPos = 0;
    }

    // The next `count` bits (up to 32) as an unsigned number.
    public static int readBits(int count) {
        int value = 0;
        for (int i = 0; i < count; i++, bitPos++)
            value = value << 1 | buffer[bitPos >> 3] >> (7 - (bitPos & 7)) & 1;
        return value;
    }

    // Writes the low `count` bits of value.
    public static void writeBits(int value, int count) {
        for (int i = count - 1; i >= 0; i--, bitPos++) {
            int mask = 0x80 >> (bitPos & 7);
            if ((value >> i & 1) != 0)
                buffer[bitPos >> 3] |= mask;
            else
                buffer[bitPos >> 3] &= ~mask;
        }
    }

    // ---- record store and data resources ----

    // The save bytes are the one record of this store.
    public static final String STORE_NAME = "save";

    // Copies the saved record into data; data stays as it is when nothing was saved yet.
    public static void loadRecord(byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, false);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                if (record != null)
                    System.arraycopy(record, 0, data, 0, Math.min(record.length, data.length));
            }
        } catch (Exception e) {
        }
        closeStore(store);
    }

    public static void saveRecord(byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
        } catch (Exception e) {
        }
        closeStore(store);
    }

    public static void closeStore(RecordStore store) {
        if (store == null)
            return;
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Numeric table `id` (/id.dat) as bytes, or null when the jar has no such table.
    public static DataResource openResource(int id) {
        InputStream in = FixedMath.class.getResourceAsStream(new StringBuffer().append('/').append(id).append(".dat").toString());
        if (in == null)
            return null;
        try {
            in.close();
        } catch (IOException e) {
        }
        DataResource resource = new DataResource();
        resource.data = GameCore.loadBytes(id);
        return resource;
    }

    public static int resourceSize(DataResource resource) {
        return resource.data.length;
    }

    // The first `size` bytes of the resource, as a new array.
    public static byte[] readBytes(DataResource resource, int size) {
        byte[] bytes = new byte[size];
        System.arraycopy(resource.data, 0, bytes, 0, size);
        return bytes;
    }

    // ---- music and tones ----

    public static Player player;
    // The next load loops the music (setLoopCount(-1)); otherwise it plays once and its
    // END_OF_MEDIA reaches GameCanvas.playerUpdate.
    public static boolean looping;
    // Set while the music is paused (setPaused); updateMusic loads nothing then.
    public static boolean paused;
    // Sound is off (the device has none, or the saved setting): no music is loaded.
    public static boolean soundOff;
    // Tones are given as vibration (no sound, or the tone output failed in attach).
    public static boolean tonesAsVibration;

    // Starts the music at `path`, used as written ("/m12" is the MIDI file m12 at the jar's root).
    // A missing file or a device without audio leaves the game silent.
    public static void load(MIDlet midlet, String path) {
        stop();
        if (soundOff)
            return;
        InputStream in = midlet.getClass().getResourceAsStream(path);
        if (in == null)
            return;
        try {
            player = Manager.createPlayer(in, "audio/midi");
            player.addPlayerListener(GameCanvas.canvas);
            player.realize();
            if (looping)
                player.setLoopCount(-1);
            player.start();
        } catch (Throwable e) {
            stop();
        }
    }

    public static void stop() {
        if (player == null)
            return;
        try {
            player.stop();
        } catch (Throwable e) {
        }
        try {
            player.close();
        } catch (Throwable e) {
        }
        player = null;
    }

    public static void setPaused(boolean pause) {
        paused = pause;
        if (player == null)
            return;
        try {
            if (pause)
                player.stop();
            else
                player.start();
        } catch (Throwable e) {
        }
    }

    // True when the device offers the Mobile Media API.
    public static boolean hasSound(Display display) {
        try {
            Class.forName("javax.microedition.media.Manager");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    // Sound was switched on: tries the tone output once (silently). If it fails, tones go on
    // as vibration.
    public static void attach(Display display) {
        try {
            Manager.playTone(84, 1, 0);
        } catch (Throwable e) {
            tonesAsVibration = true;
        }
    }

    // Vibrates `count` pulses of `duration` hundredths of a second, back to back.
    public static void vibrate(Display display, int duration, int count) {
        if (display != null)
            display.vibrate(duration * count * 10);
    }

    // A short beep of `count` pulses of `duration` hundredths of a second, or the same
    // vibration when tones are given as vibration.
    public static void playTone(Display display, int duration, int count) {
        if (tonesAsVibration) {
            vibrate(display, duration, count);
            return;
        }
        try {
            Manager.playTone(84, duration * count * 10, 100);
        } catch (Throwable e) {
            vibrate(display, duration, count);
        }
    }

    // ---- image sets ----

    // Image set `id`: /id.png, then /id-1.png, /id-2.png ... as long as they exist, each turned
    // by `transform` (a Sprite.TRANS_ value: 0 as drawn, 2 mirrored).
    public static ResourceLoader loadResource(int id, int transform) {
        int count = 1;
        while (FixedMath.class.getResourceAsStream(imagePath(id, count)) != null)
            count++;
        ResourceLoader set = new ResourceLoader();
        set.images = new Image[count];
        for (int i = 0; i < count; i++)
            set.images[i] = loadPng(FixedMath.class.getResourceAsStream(imagePath(id, i)), imagePath(id, i), transform);
        return set;
    }

    // "/id.png" for image 0 of a set, "/id-k.png" for image k.
    public static String imagePath(int id, int k) {
        StringBuffer path = new StringBuffer().append('/').append(id);
        if (k > 0)
            path.append('-').append(k);
        return path.append(".png").toString();
    }

    // The one image at `path` in the MIDlet's jar.
    public static ResourceLoader loadFile(MIDlet midlet, String path, int transform) {
        ResourceLoader set = new ResourceLoader();
        set.images = new Image[] { loadPng(midlet.getClass().getResourceAsStream(path), path, transform) };
        return set;
    }

    public static Image loadPng(InputStream in, String name, int transform) {
        try {
            Image image = Image.createImage(in);
            in.close();
            if (transform != 0)
                image = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
            return image;
        } catch (Exception e) {
            throw new RuntimeException(name);
        }
    }

    // A new set made from image `index` of `source` (-1: every image), its colours changed by
    // `table`: pairs of 0xRRGGBB values, the first of a pair replaced by the second. `table` is
    // the numeric table that GameCore.loadInts gives (int[], short[] or byte[]).
    public static ResourceLoader deriveResource(ResourceLoader source, Object table, int index) {
        int first = index < 0 ? 0 : index;
        int count = index < 0 ? source.images.length : 1;
        int pairs = (table instanceof int[] ? ((int[]) table).length : table instanceof short[] ? ((short[]) table).length : ((byte[]) table).length) >> 1;
        ResourceLoader set = new ResourceLoader();
        set.images = new Image[count];
        for (int k = 0; k < count; k++) {
            Image image = source.images[first + k];
            int w = image.getWidth();
            int h = image.getHeight();
            int[] rgb = new int[w * h];
            image.getRGB(rgb, 0, w, 0, 0, w, h);
            for (int i = 0; i < rgb.length; i++) {
                if ((rgb[i] & 0xFF000000) == 0)
                    continue;
                for (int p = 0; p < pairs; p++) {
                    if ((rgb[i] & 0xFFFFFF) == (tableValue(table, p * 2) & 0xFFFFFF)) {
                        rgb[i] = rgb[i] & 0xFF000000 | tableValue(table, p * 2 + 1) & 0xFFFFFF;
                        break;
                    }
                }
            }
            set.images[k] = Image.createRGBImage(rgb, w, h, true);
        }
        return set;
    }

    public static int tableValue(Object table, int i) {
        if (table instanceof int[])
            return ((int[]) table)[i];
        if (table instanceof short[])
            return ((short[]) table)[i];
        return ((byte[]) table)[i];
    }

    // Drops the images of a set (null is allowed).
    public static void releaseResource(ResourceLoader set) {
        if (set == null)
            return;
        for (int i = 0; i < set.images.length; i++)
            set.images[i] = null;
        set.images = null;
    }

    // ---- map layers ----

    // Cost (bits 10-14) of cell (x, y) of a layer; see TileMap.
    public static int getTileCost(TileMap layer, int x, int y) {
        return layer.tiles[y * layer.width + x] >> 10 & 31;
    }

    // Records a path cell on a path map: cell (x, y) gets `cost` and direction `dir`, and its
    // path mark (bit 15) is set or, with mark false, cleared. The tile image stays.
    public static void markPath(TileMap pathMap, int x, int y, int cost, int dir, boolean mark) {
        int i = y * pathMap.width + x;
        int cell = pathMap.tiles[i] & 0xFF | (dir & 3) << 8 | (cost & 31) << 10;
        if (mark)
            cell |= 0x8000;
        pathMap.tiles[i] = (short) cell;
    }
}
