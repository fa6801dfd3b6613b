/*
 * Entry point of the MIDlet: the constructor records this instance as the global Game.mainMidlet.
 * The first startApp spawns a thread that shows a logo slideshow and then the main menu. Race
 * screens register through addScreen into a fixed table of eight slots and subscribe this midlet
 * as listener, so onFinish can free their slot. Pause, resume and destroy forward to the
 * registered screens.
 */
package ralreto;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main
extends MIDlet
implements Runnable, RaceListener
{
	private Display display;
	private Thread gameThread;

	private RaceControl[] screens = new RaceControl[8];
	private boolean paused = false;
	
	public Main()
	{
		// Only one instance may exist; a second construction throws, because other code reaches
		// the midlet through Game.mainMidlet.
		if (Game.mainMidlet != null)
			throw new RuntimeException();
		Game.mainMidlet = this;

		display = Display.getDisplay(this);
	}

	/* (non-Javadoc)
	 * @see ralreto.RaceListener#onFinish(ralreto.RaceControl)
	 */
	public void onFinish(RaceControl screen)
	{
		for (int i = 0; i < screens.length; i++)
		{
			if (screens[i] == screen)
			{
				screens[i] = null;
				return;
			}
		}
	}

	/* (non-Javadoc)
	 * @see ralreto.RaceListener#onStart(ralreto.RaceControl)
	 */
	public void onStart(RaceControl screen)
	{
		// nothing to do here
	}

	public synchronized void addScreen(RaceControl screen)
	{
		int i = 0;
		// Takes the first free slot, so with slots 0 and 1 filled a new screen lands in slot 2;
		// when all eight are full it throws.
		while ((i < screens.length) && (screens[i] != null))
			i++;
		if (i >= screens.length)
			throw new RuntimeException();
		screens[i] = screen;
		screen.addListener(this);
	}

	public Display getDisplay()
	{
		return display;
	}

	public void startApp()
	{
		// The paused flag separates a resume from the first start: a resume restarts the screens
		// instead of spawning a second game thread.
		if (paused)
		{
			paused = false;
			// The pause and resume loops start at slot 0 and stop at the first empty slot.
			for (int i = 0; (i < screens.length) && (screens[i] != null); i++)
				screens[i].start();
			return;
		}

		gameThread = new Thread(this);
		gameThread.start();
	}

	public void pauseApp()
	{
		paused = true;

		for (int i = 0; (i < screens.length) && (screens[i] != null); i++)
			screens[i].pause();

		notifyPaused();
	}

	public void destroyApp(boolean unconditional)
	{
		for (int i = 0; i < screens.length; i++)
			if (screens[i] != null)
				screens[i].stop();

		notifyDestroyed();
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		SlideshowCanvas slideshow = new SlideshowCanvas();
		String language = getAppProperty("neomedia-MIDlet-language");
		String targetType = getAppProperty("neomedia-MIDlet-targettype");
		String basename = "/gfx/mhkr3d_logo";
		// With targettype "demo" and language "de" the file becomes
		// "/gfx/mhkr3d_logo_demo_de.png".
		if ((targetType != null) && (targetType.equals("demo")))
			basename += "_demo";
		if ((language != null) && (language.equals("de")))
			basename += "_de";
		String filename = basename + ".png";
		try
		{
			slideshow.addImage(RaceCanvas.createImage("/gfx/ms_logo.png"));
			slideshow.addImage(RaceCanvas.createImage(filename));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		display.setCurrent(slideshow);
		// The slideshow runs on this thread, so the menu appears only after it returns.
		slideshow.run();

		MainMenu menu = new MainMenu();
		display.setCurrent(menu);
	}
}
