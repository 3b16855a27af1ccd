import javax.microedition.lcdui.Image;

/**
 * A set of images loaded by FixedMath (loadFile, loadResource, deriveResource). images[0] is
 * the main image.
 */
public class ResourceLoader {
    public Image[] images;
}
