/*
 * Hands the MIDlet lifecycle to GameCanvas: the constructor creates the shared canvas once, the
 * first startApp shows it and starts the game, and destroyApp blocks until cleanup ends.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet{
	public MainApp()
	{
		if (GameCanvas.canvas == null)
		{
			GameCanvas.canvas = new GameCanvas();
			GameCanvas.display = null;
		}
	}

	public void startApp()
	{
		// Later calls skip setup and only resume through showNotify.
		if (GameCanvas.display == null)
		{
			GameCanvas.display = Display.getDisplay(this);
			GameCanvas.display.setCurrent(GameCanvas.canvas);
			GameCanvas.init(this, 176, 176);
		}
		GameCanvas.canvas.showNotify();
	}

	public void pauseApp()
	{
		// 无需处理
	}

	public void destroyApp(boolean unconditional)
	{
		GameCanvas.shutdown();
	}
}
