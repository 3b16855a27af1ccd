import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The engine: numbered resources, texts, save-data helpers, input, the screen, the view, the map
 * of a level, backgrounds and drawing.
 */
public class GameCore {
    // ---- resources, texts, save data, input and helpers ----

    // ---- screen, view, map, backgrounds and drawing ----
}
