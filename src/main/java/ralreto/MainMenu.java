/*
 * Shows the game's seven-entry start menu and turns each selection into a screen change. The first
 * three entries show a loading form, set action and selectedMode, and hand the work to run()
 * through Display.callSerially. run() then either opens TrackSelectList in mode 1 or 2, or builds
 * the scores form by reading tracks 1, 2, 3… until no info.bin is found. The help and about forms
 * are built at once and share one back command. That command returns to this list and clears all
 * three form fields.
 */
package ralreto;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * This is the menu shown right when the game starts.
 */
public class MainMenu extends List implements CommandListener, Runnable {
    /**
     * Tells run() what to do: 1 builds the scores form, 2 opens track selection. It is set in
     * commandAction just before callSerially, so run() always sees the latest choice.
     */
    private int action;

    /**
     * Game mode handed to TrackSelectList; entry 0 sets 1 and entry 1 sets 2.
     */
    private int selectedMode;
    private Form infoForm;
    private Form scoresForm;

    /** back command for the info, about and record screens */
    private Command backCommand = new Command(Game.getString(0), Command.BACK, 1);
    private Form aboutForm;

    /**
     * Runs on the UI thread after the loading form has been made current, so the resource reads
     * below happen while that form is shown.
     */
    public void run() {
        if(action == 1) {
            // load file with track info
            scoresForm = new Form(Game.getString(75));
            scoresForm.setCommandListener(this);
            // Track folders are numbered from 1; the loop probes each one in turn and stops at the
            // first missing info.bin.
            int trackIndex = 1;
            try {
                while(true) {
                    InputStream options = ResourceReader.openResource("/tracks/" + trackIndex + "/info.bin");
                    if(options == null) {
                        break; // no more tracks
                    }
                    DataInputStream dis = new DataInputStream(options);
                    // info.bin begins with a short string ID for the title and the thumbnail name,
                    // then a default record: holder name, int time, byte character.
                    short mapTitle = dis.readShort();
                    String mapImage = new String(ResourceReader.readCharString(dis));
                    // highscore
                    String player;
                    // A saved record replaces the default holder. The stream is swapped to the
                    // record's bytes (UTF name, int time, byte character), so the readInt and
                    // readByte below work for either source.
                    byte[] storedScore = Game.loadRecord("highscore" + trackIndex);
                    if(storedScore != null) {
                        dis.close();
                        dis = new DataInputStream(new ByteArrayInputStream(storedScore));
                        player = dis.readUTF();
                    } else {
                        player = new String(ResourceReader.readCharString(dis));
                    }
                    int time = dis.readInt();
                    int character = dis.readByte();
                    dis.close();

                    // Image.createImage(Image) gives an immutable copy, which is the kind of image
                    // Form.append accepts.
                    Image thumbnail = RaceCanvas.createImage("/gfx/" + mapImage + ".png");
                    scoresForm.append(Image.createImage(thumbnail));
                    
                    scoresForm.append(Game.getString(mapTitle) + '\n');
                    scoresForm.append(player + ": " + Game.formatTime(time) + '\n');
                    scoresForm.append(Game.getString(78));
                    scoresForm.append(Game.getString(5 + character) + "\n\n");

                    // An IOException anywhere ends the loop quietly; the entries appended up to
                    // then stay on the form.
                    ++trackIndex;
                }
            } catch (IOException e) {
            }

            scoresForm.addCommand(backCommand);
            Game.mainMidlet.getDisplay().setCurrent(scoresForm);
        } else if (action == 2) {
            Game.mainMidlet.getDisplay().setCurrent(new TrackSelectList(selectedMode));
        }
    }

    /**
     * The entries are appended in a fixed order because their indices 0 to 6 are the cases in
     * commandAction.
     */
    public MainMenu() {
        super(Game.getString(20), List.IMPLICIT);

        append(Game.getString(21), null);
        append(Game.getString(22), null);
        append(Game.getString(23), null);
        append(Game.getString(24), null);
        append(Game.getString(25), null);
        append(Game.getString(26), null);
        append(Game.getString(27), null);
        setCommandListener(this);
    }

    /** Game is still initializing (after selecting an option). Displays a message. */
    private void showLoading() {
        Form loadingForm = new Form(Game.getString(70));
        loadingForm.append(Game.getString(71));
        Game.mainMidlet.getDisplay().setCurrent(loadingForm);
    }

    public void commandAction(Command comm, Displayable disp) {
        if(disp == this && comm == List.SELECT_COMMAND) {
            switch(getSelectedIndex()) {
            case 0:
                // The loading form is made current before the deferred run(), so it stays visible
                // while run() works.
                showLoading();
                action = 2;
                selectedMode = 1;
                Game.mainMidlet.getDisplay().callSerially(this);
                break;
            case 1:
                showLoading();
                action = 2;
                selectedMode = 2;
                Game.mainMidlet.getDisplay().callSerially(this);
                break;
            case 2:
                showLoading();
                action = 1;
                Game.mainMidlet.getDisplay().callSerially(this);
                break;
            case 3: // help
                infoForm = new Form(Game.getString(24));
                infoForm.setCommandListener(this);
                infoForm.addCommand(backCommand);
                infoForm.append(Game.getString(28));
                Game.mainMidlet.getDisplay().setCurrent(infoForm);
                break;
            case 4: // about
                // The about text puts the MIDlet-Version attribute of the application descriptor
                // between two message strings.
                String string = Game.getString(36) + Game.mainMidlet.getAppProperty("MIDlet-Version")
                    + Game.getString(37);
                aboutForm = new Form(Game.getString(35));
                aboutForm.setCommandListener(this);
                aboutForm.addCommand(backCommand);
                aboutForm.append(string);
                Display.getDisplay(Game.mainMidlet).setCurrent(aboutForm);
                break;
            case 5: // options
                Game.mainMidlet.getDisplay().setCurrent(new OptionsList(this, null));
                break;
            case 6: // exit
                // destroyApp(false) releases the game first, then notifyDestroyed tells the
                // platform the MIDlet has ended.
                Game.mainMidlet.destroyApp(false);
                Game.mainMidlet.notifyDestroyed();
                break;
            }
        } else if(disp == infoForm || disp == aboutForm || disp == scoresForm) {
            // The forms are dropped so each visit builds fresh content; once they are null, later
            // events from them no longer match this branch.
            if(comm == backCommand) {
                Game.mainMidlet.getDisplay().setCurrent(this);
                infoForm = null;
                aboutForm = null;
                scoresForm = null;
            }
        }
    }
}
