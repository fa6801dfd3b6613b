/*
 * Form tied to one RaceEngine that runs the intro, loading and results of a race. In mode 1 it
 * shows the track thumbnail, title, best time and place needed, and waits for OK. Mode 2 shows no
 * intro. As the engine's listener, onFinish sets state and defers to run() on the UI thread. In
 * run(), state 2 loads the track. State 1 may first ask for the winner's name and only commits the
 * record on the second pass. It then shows the results, unlocks the next level and keeps the next
 * engine for the results OK command.
 */
package ralreto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Race mode screen, displaying player's time, track thumbnail and record holder.
 */
public class RaceScreen extends Form implements CommandListener, RaceListener, Runnable {
    // Menu screen - general
    private Command okCommand = new Command(Game.getString(1), Command.OK, 1);

    // Race data
    private int mode;
    /**
     * Character index passed to track.load.
     */
    private int character;
    private RaceEngine track;
    /**
     * Blocks repeated OK presses on the intro; mode 2 sets it at once, so the intro OK branch
     * never fires there.
     */
    private boolean finished = false;

    // results screen & entering winner's name
    private Form resultForm;
    private Form nameForm;
    private TextField nameField;

    // best stats
    private int bestTime = -1;
    private String bestPlayer;
    private int bestCharacter;

    /** title message resource ID */
    private short trackTitle;

    /** name of the thumbnail image */
    private String imageName;

    /**
     * Selects run()'s branch: 1 shows results, 2 loads the track, and any other value throws. It
     * is always set before callSerially.
     */
    private int state;

    public RaceScreen(int mode, int character, RaceEngine engine) {
        super(Game.getString(45));
        this.mode = mode;
        this.character = character;
        this.track = engine;
        engine.addListener(this);
        Game.mainMidlet.addScreen(engine);

        try {
            // Same layout that MainMenu reads. An IOException leaves the later fields at their
            // defaults, and bestTime stays -1 if readInt is never reached.
            DataInputStream dis = new DataInputStream(ResourceReader.openResource("/tracks/" + engine.getLevel() + "/info.bin"));
            trackTitle = dis.readShort();
            imageName = new String(ResourceReader.readCharString(dis));
            // read highscore, if any
            byte[] storedScore = Game.loadRecord("highscore" + engine.getLevel());
            if(storedScore != null) {
                dis.close();
                dis = new DataInputStream(new ByteArrayInputStream(storedScore));
                bestPlayer = dis.readUTF();
            } else {
                bestPlayer = new String(ResourceReader.readCharString(dis));
            }
            bestTime = dis.readInt();
            bestCharacter = dis.readByte();
        } catch (IOException e) {
        }

        switch(mode) {
        case 1:
            /* Initialize menu screen */
            addCommand(okCommand);

            try {
                append(Image.createImage("/gfx/" + imageName + ".png"));
            } catch (IOException e) {
            }
            append(Game.getString(trackTitle) + '\n');

            showBestTimes(this);

            // race mode => check if there is a next track
            boolean lastTrack;
            // A next track exists when level+1 has a settings file; a null stream or an
            // IOException both mean this is the last track.
            String nextSettings = "/tracks/" + (engine.getLevel() + 1)  + "/" + RaceEngine.settingsFile;
            try {
                lastTrack = (ResourceReader.openResource(nextSettings) == null);
            } catch (IOException e) {
                lastTrack = true;
            }

            if(!lastTrack) {
                append(Game.getString(55));
                // The required place is printed between messages 55 and 56.
                append(Integer.toString(engine.getRequiredPlace()));
                append(Game.getString(56));
            } else {
                append(Game.getString(57));
            }
            setCommandListener(this);
            break;
        case 2:
            finished = true;
            break; // starting right away is actually handled by TrackSelectList
        }
    }

    public void onStart(RaceControl engine) {
    }
    /**
     * The engine may report the end off the UI thread, so the results are built in run() through
     * callSerially.
     */
    public void onFinish(RaceControl engine) {
        state = 1; // state: result
        Game.mainMidlet.getDisplay().callSerially(this); // continue on the UI thread
    }

    /** Display best race/lap time to the given form. */
    private void showBestTimes(Form f) {
        if(bestTime != -1) {
            f.append(Game.getString(77) + '\n');
            f.append(Game.formatTime(bestTime) + '\n');
            f.append(bestPlayer + '\n');
            f.append(Game.getString(78));
            int msgCharacter = 5 + bestCharacter; // character names start at message 5
            f.append(Game.getString(msgCharacter) + "\n\n");
        } else {
            f.append(Game.getString(79));
        }
    }

    public void run() {
        switch(state) {
        case 2:
            // start loading the track
            track.load(mode, character);
            break;
        case 1:
            /*
             * Show the results; if the record was beaten, ask for the winner's name first.
             */
            if(track.isFinished() && mode != 2) {
                // The record is beaten when the stored time is greater than this race's progress
                // value, so lower is better.
                if(track.isFinished() && bestTime > track.getProgress()) {
                    // the record was beaten.

                    // prepare user interface for entering winner's name if the record was beaten
                    if(nameField == null) {
                        Game.settings.play(6, false);
                        nameForm = new Form(Game.getString(90));
                        nameForm.setCommandListener(this);
                        nameForm.append(Game.getString(91));
                        String lastPlayer = null;
                        byte[] storedLastPlayer = Game.loadRecord("lastplayer");
                        if(storedLastPlayer != null) {
                            try {
                                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(storedLastPlayer));
                                lastPlayer = dis.readUTF();
                            } catch (IOException e) {
                            }
                        }
                        // The field is prefilled with the last saved name and allows up to 16
                        // characters.
                        nameField = new TextField(Game.getString(92), lastPlayer, 16, TextField.ANY);
                        nameForm.append(nameField);
                        nameForm.addCommand(okCommand);
                        Game.mainMidlet.getDisplay().setCurrent(nameForm);
                        return;
                    }

                    // commit the result to record store (called from commandAction())
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    try {
                        bestPlayer = nameField.getString();
                        bestTime = track.getProgress();
                        // The character saved is the item kind at the player's current segment.
                        bestCharacter = track.getItemKind(track.getPlayer().getSegment());

                        dos.writeUTF(bestPlayer);
                        dos.writeInt(bestTime);
                        dos.writeByte(bestCharacter);
                        dos.close();
                        // The record is written as UTF name, int time, byte character, the same
                        // order the constructor and MainMenu read it in.
                        Game.saveRecord("highscore" + track.getLevel(), baos.toByteArray());
                    } catch(IOException e) {
                    }
                }

                // create the result form, show messages
                resultForm = new Form(Game.getString(54));

                RaceEngine nextTrack = null;
                int nextLevel = track.getLevel()+1;
                try {
                    // If building the next level's engine fails, nextTrack stays null and this
                    // track counts as the last one.
                    nextTrack = new RaceEngine(1, nextLevel, "/tracks/", "/");
                } catch (IOException e) {
                }

                // A lower position is better: required place 3 with position 2 is a win.
                boolean win = (track.getRequiredPlace() >= track.computePosition());
                if(win) {
                    Game.settings.play(10, false);
                }

                int msgBase;

                // Messages 46 and 47 are for a win or loss when more tracks follow; 48 and 49 are
                // for the last track.
                if(nextTrack != null) { // race
                    if(win) {
                        msgBase = 46;
                    } else {
                        msgBase = 47;
                    }
                } else { // last track
                    if(win) {
                        msgBase = 48;
                    } else {
                        msgBase = 49;
                    }
                }
                resultForm.append(Game.getString(msgBase) + "\n\n");

                resultForm.append(Game.getString(76) + '\n');
                resultForm.append(Game.formatTime(track.getProgress()) + "\n\n");

                showBestTimes(resultForm);

                // unlock next track if placed high enough
                if(nextTrack != null && win) {
                    // The record's first byte is the highest unlocked level. It is only ever
                    // raised: a stored 3 with nextLevel 2 is left as it is.
                    byte[] unlockedTracks = Game.loadRecord("unlocked");
                    if(unlockedTracks == null) {
                        unlockedTracks = new byte[1];
                    }
                    if(unlockedTracks[0] < nextLevel) {
                        unlockedTracks[0] = (byte) nextLevel;
                        Game.saveRecord("unlocked", unlockedTracks);
                    }
                }

                resultForm.addCommand(okCommand);
                resultForm.setCommandListener(this);
                Game.mainMidlet.getDisplay().setCurrent(resultForm);

                // After a win, track holds the next engine, which the results OK command starts;
                // otherwise it is null and OK returns to the menu.
                if(win)
                    track = nextTrack;
                else
                    track = null;
            } else {
                // game interrupted
                Game.mainMidlet.getDisplay().setCurrent(new MainMenu());
            }
            break;
        default:
            throw new RuntimeException();
        }
    }

    /** Replace components with a "please wait" message. */
    private void showLoading() {
        setTitle(Game.getString(70));
        // Removes every item, since this form may still show the intro content.
        while(size() > 0) {
            delete(0);
        }
        append(Game.getString(71));
        removeCommand(okCommand);
    }

    public void commandAction(Command comm, Displayable disp) {
        // OK on the results screen starts a new RaceScreen for the kept engine or returns to the
        // main menu.
        if(disp == resultForm && comm == okCommand) {
            if(track != null) {
                // switch to next track
                Game.mainMidlet.getDisplay().setCurrent(new RaceScreen(mode, this.character, track));
            } else {
                Game.mainMidlet.getDisplay().setCurrent(new MainMenu());
            }
        } else if(disp == this && comm == okCommand && !finished) {
            finished = true;
            showLoading();
            state = 2; // load the track
            Game.mainMidlet.getDisplay().callSerially(this);
        } else if(disp == nameForm && comm == okCommand) {
            // An empty name shows an error alert, then returns to nameForm.
            if(nameField.size() == 0) {
                Alert a = new Alert(null, Game.getString(93), null, AlertType.ERROR);
                Game.mainMidlet.getDisplay().setCurrent(a, nameForm);
            } else {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeUTF(nameField.getString());
                    dos.close();
                    // Saved so the next record prompt can prefill it.
                    Game.saveRecord("lastplayer", baos.toByteArray());
                } catch(IOException e) {
                    // ignore
                }
                Display ui = Game.mainMidlet.getDisplay();
                // This form shows the loading message while the deferred run() saves the record
                // and builds the results.
                showLoading();
                ui.setCurrent(this);
                state = 1;
                ui.callSerially(this);
            }
        }
    }
}
