/*
 * Shows an implicit list whose first entry toggles the music setting. A second entry for leaving
 * the race is added only when a race is passed in. Each entry's position is stored in an index
 * field when it is appended, and commandAction compares the selected position against those
 * fields. The Back command returns to the parent screen and restarts the race if there is one.
 */
package ralreto;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Options list with the music setting and, while a race is running, an entry to leave it.
 */
public class OptionsList
extends List
implements CommandListener
{
	/**
	 * Positions default to -1 and are set only for entries that are actually appended.
	 */
	private int musicIndex = -1, sfxIndex = -1, backIndex = -1;
	private Command backCommand = new Command(Game.getString(0), Command.BACK, 1);
	private Displayable parent;
	private RaceEngine race;

	private void refreshLabels()
	{
		String enabledSuffix = Game.settings.isEnabled() ? Game.getString(2) : Game.getString(3);
		set(musicIndex, Game.getString(32) + enabledSuffix, null);
	}

	/**
	 * Constructor.
	 * @param parent Parent to return to on "Back".
	 * @param race Running race, or null if no race is running.
	 */
	public OptionsList(Displayable parent, RaceEngine race)
	{
		super(Game.getString(30), List.IMPLICIT);
		this.parent = parent;
		this.race = race;

		addCommand(backCommand);

		int index = 0;
		// An empty placeholder is appended first so that refreshLabels can fill its text with
		// set() as string 32 plus the on or off suffix.
		append("", null);
		musicIndex = index++;
		refreshLabels();

		// The leave entry exists only with a race, which keeps race.stop() in the backIndex branch
		// from running without one.
		if (race != null)
		{
			append(Game.getString(31), null);
			backIndex = index++;
		}

		setCommandListener(this);
	}

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		if ((displayable == this) && (command == List.SELECT_COMMAND))
		{
			int index = getSelectedIndex();
			if (index == musicIndex)
			{
				boolean enabled = Game.settings.isEnabled();
				Game.settings.setEnabled(!enabled);
				refreshLabels();
			}
			else if (index == sfxIndex)
			{
				boolean enabled = Game.settings.isSupported();
				Game.settings.setVibrate(!enabled);
				refreshLabels();
			}
			else if (index == backIndex)
			{
				// Stops the race and drops the race and parent references before yielding and
				// calling gc, so that memory can be reclaimed before a new main menu is built.
				race.stop();
				race = null;
				parent = null;
				Thread.yield();
				System.gc();
				Game.mainMidlet.getDisplay().setCurrent(new MainMenu());
			}
		}
		else if (command == backCommand)
		{
			Display.getDisplay(Game.mainMidlet).setCurrent(parent);
			if (race != null)
				race.start();
		}
	}
}
