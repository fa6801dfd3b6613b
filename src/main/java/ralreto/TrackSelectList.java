/*
 * Lists the characters from characters.bin and starts a race once one is chosen. In mode 1,
 * choosing a character shows a loading form and the deferred run() (action 1) builds a RaceEngine
 * for trackNumber and a RaceScreen, which is displayed. In mode 2, run() (action 2) first builds a
 * list of unlocked tracks. Picking one sets trackNumber and reruns action 1, which loads the race
 * at once. action, selectedIndex and trackNumber carry the choices from commandAction to run().
 */
package ralreto;

import java.io.DataInputStream;
import java.io.EOFException;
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
 * Screen with a menu (List) of the characters; in one mode it also offers a list of unlocked tracks.
 */
public class TrackSelectList extends List implements CommandListener, Runnable {
    /**
     * Game mode from MainMenu, 1 or 2.
     */
    private int mode;
    /**
     * Index of the chosen character, passed to RaceScreen and track.load.
     */
    private int selectedIndex;
    private Command backCommand = new Command(Game.getString(0), Command.BACK, 1);
    private Command okCommand = new Command(Game.getString(1), Command.SCREEN, 1);

    /** List of unlocked tracks. */
    private List unlockedList;
    /** Number of tracks listed so far. */
    private int trackIndex = 0;
    /**
     * Picks run()'s branch: 1 builds and starts the race, 2 builds the unlocked-track list.
     */
    private int action;

    public TrackSelectList(int gameMode) {
        super(Game.getString(40), List.IMPLICIT);

        mode = gameMode;
        addCommand(backCommand);
        addCommand(List.SELECT_COMMAND);
        setCommandListener(this);

        // enlist all available characters

        try {
            // Each character record holds its thumbnail name, followed by 36 bytes that are
            // skipped here.
            DataInputStream dis = new DataInputStream(ResourceReader.openResource("/characters.bin"));

            // one entry per character
            for(int i = 0; i < Game.carCount; ++i) {
            	String imageName = new String(ResourceReader.readCharString(dis));
            	Image thumbnail = null;
            	try {
            		// A missing image leaves the entry without a thumbnail.
            		thumbnail = Image.createImage(RaceCanvas.createImage("/gfx/" + imageName + ".png"));
            	} catch (IOException e) {	
            	}
            	append(Game.getString(5 + i), thumbnail);
            	// skip the rest of the record
            	dis.skip(4 * 9);
            }

        } catch (EOFException e) {
            // ignore
        } catch (IOException e) {
            // ignore
        }
    }

    public void run() {
        switch(action) {
        case 1:
            // initialize & start track
            try {
                // create, initialize, and display responding screen
                RaceEngine track = new RaceEngine(mode, trackNumber, "/tracks/", "/");
                // The RaceScreen is built in both modes so it is registered as the engine's
                // listener before loading starts.
                RaceScreen raceScreen = new RaceScreen(mode, selectedIndex, track);

                switch(mode) {
                case 1:
                    Game.mainMidlet.getDisplay().setCurrent(raceScreen);
                    break;
                case 2:
                    // start loading the race right away
                    track.load(mode, selectedIndex);
                    break;
                }
            } catch (IOException e) {
                // A failure to build the engine is rethrown unchecked, keeping only its message.
                throw new RuntimeException(e.getMessage());
            }
            break;

        case 2:
            // initialize list of unlocked tracks
            unlockedList = new List(Game.getString(59), List.IMPLICIT);
            // The record's first byte is the number of unlocked tracks; with no record, only track
            // 1 is listed.
            byte[] unlockedTracks = Game.loadRecord("unlocked");
            byte trackCount;
            if(unlockedTracks == null) {
                trackCount = 1;
            } else {
                trackCount = unlockedTracks[0];
            }

            InputStream options = null;
            trackIndex = 0;
            try {
                // A stored 3 lists tracks 1 to 3 unless one of their info.bin files is missing
                // earlier.
                while(trackIndex < trackCount) {
                    options = ResourceReader.openResource("/tracks/" + (trackIndex+1) + "/info.bin");
                    if(options == null) {
                        break;
                    }
                    DataInputStream dis = new DataInputStream(options);

                    String name = Game.getString(dis.readShort());
                    String mapImage = new String(ResourceReader.readCharString(dis));
                    Image thumbnail = Image.createImage("/gfx/" + mapImage + ".png");
                    unlockedList.append(name, thumbnail);
                    
                    options.close();  // close after given option.
                    ++trackIndex;
                }
            }  catch (IOException e) {
                // ignore
            }

            unlockedList.addCommand(backCommand);
            unlockedList.setCommandListener(this);
            Game.mainMidlet.getDisplay().setCurrent(unlockedList);
        }
    }

    /** Show message that initialization is still in progress. */
    private void showLoading() {
        Form loadingForm = new Form(Game.getString(70));
        Display ui = Game.mainMidlet.getDisplay();
        loadingForm.append(Game.getString(71));
        ui.setCurrent(loadingForm);
    }

    /**
     * 1-based track number used to build the RaceEngine.
     */
    private int trackNumber = 1;

    public void commandAction(Command comm, Displayable disp) {
        Display ui = Game.mainMidlet.getDisplay();
        if(comm == backCommand && disp == this) {
            // Back to main menu
            ui.setCurrent(new MainMenu());
        } else if (comm == List.SELECT_COMMAND && disp == this) {
            selectedIndex = getSelectedIndex();
            switch(mode) {
            case 1:
                showLoading();
                action = 1;
                ui.callSerially(this);
                break;
            case 2:
                // initialize "choose track" list
                showLoading();
                action = 2;
                ui.callSerially(this);
                break;
            }
        } else if(disp == unlockedList) {
            if (comm == List.SELECT_COMMAND) {
                // List index 0 maps to track 1.
                trackNumber  = unlockedList.getSelectedIndex() + 1;
                showLoading();
                action = 1;
                ui.callSerially(this);
            } else if(comm == backCommand) {
                // Back returns to the character list; the chosen character index is kept.
                ui.setCurrent(this);
            }
        }
    }
}
