/*
 * Plays each job through the emulated phone as a player would: each test boots the MIDlet through
 * Phone, moves through the menus with select, command and key, and waits for each screen by title
 * or class before acting, because the game changes screens on its own threads. The helpers build
 * on one another: intro goes from a fresh menu to the first track's intro, and race presses OK
 * there and returns the engine. advance then forces laps on any racer. Game objects are read by
 * reflection with get and call, so the field and method names used here must match the game's own.
 */
package ralreto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ralreto.Phone.*;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job in shared/JOBS.md, played through the menus as a player would. */
public class JobsTest {
	/**
	 * Reads the top-left pixel of a slide's image and drops the alpha byte, so the expected values
	 * are plain 0xRRGGBB.
	 */
	static int colour(Object slide) {
		int[] rgb = new int[1];
		((Image) get(slide, "image")).getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/**
	 * Formats with the game's own static formatTime, taken from the emulator's class loader, so
	 * the expected texts are built exactly as the screens build them.
	 */
	static String formatTime(int time) {
		return (String) call(game("Game"), "formatTime", time);
	}

	/** From a fresh start to the intro of track 1 as Ralf. */
	static void intro() {
		menu();
		// Entry 0 of the main menu is Race, and the next entry 0 picks Ralf, as the lists checked
		// in the tests below show.
		select(0);
		waitFor("Choose your driver");
		select(0);
		waitFor("Next race");
	}

	/** From a fresh start to a race on track 1 as Ralf; gives its engine. */
	static Object race() {
		intro();
		// OK on the intro starts the race, and engine() waits for the RaceCanvas before its game
		// field is read.
		command("OK");
		return engine();
	}

	/** The phone pauses the game, as for a call, and resumes it. */
	static void callComesIn() throws Exception {
		// Each step is followed by 300 ms so the game's threads can react before the test goes on.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		sleep(300);
		MIDletBridge.getMIDletAccess(midlet).startApp();
		sleep(300);
	}

	@Test
	public void startUpShowsBothLogosForTwoSecondsEachThenTheMainMenu() {
		// Uses boot(true) rather than menu(), so no key skips the logos and their timing can be
		// measured.
		boot(true);
		long start = System.currentTimeMillis();
		Vector slides = (Vector) get(waitFor("SlideshowCanvas"), "images");
		assertEquals(0x283CA0, colour(slides.elementAt(0))); // ms_logo
		assertEquals(0xB42828, colour(slides.elementAt(1))); // mhkr3d_logo
		List menu = (List) waitFor("MainMenu");
		// Two logos of two seconds each make 4000 ms; the bound of 3500 ms leaves room for the
		// time spent before start was taken.
		assertTrue(System.currentTimeMillis() - start >= 3500);
		assertEquals("ralreto", menu.getTitle());
		assertArrayEquals(new String[] {"Race", "Time trial", "Records", "Help", "About", "Options", "Exit"},
				entries(menu));
	}

	@Test
	public void aWonRaceSavesTheRecordAndOpensTheNextTrack() {
		menu();
		select(0);
		List characters = (List) waitFor("Choose your driver");
		assertArrayEquals(new String[] {"Ralf", "Tina", "Uwe", "Lena", "Max"}, entries(characters));
		assertNotNull(characters.getImage(4));
		// Picks Tina, so the new record later names Tina as its driver, while the intro still
		// shows the stored default best held by Ralf.
		select(1);
		String intro = text(waitFor("Next race"));
		assertTrue(intro, intro.startsWith("Harbour Ring\nBest time:\n1:00:0\nRalf\nDriver: Ralf"));
		assertTrue(intro, intro.endsWith("Finish in place 3 or better to open the next track."));
		command("OK");
		Object engine = engine();
		Object[] cars = (Object[]) get(engine, "cars");
		assertTrue(cars[4] != null && cars[5] == null); // the player and four computer cars
		// Three laps for the player and none for the others: advance makes 13 quarter-lap moves,
		// so the player finishes first, and the name form that follows shows the time beat the
		// stored best.
		advance(call(engine, "getPlayer"), 3);

		Form name = (Form) waitFor("New record!");
		((TextField) name.get(1)).setString("Tester");
		command("OK");
		String result = text(waitFor("Result"));
		// The engine's progress after the finish is taken as the race time; both result lines are
		// built from it.
		int time = (Integer) call(engine, "getProgress");
		assertTrue(result, result.startsWith("You won! The next track is open.\n\nYour time:\n" + formatTime(time)));
		assertTrue(result, result.endsWith("Best time:\n" + formatTime(time) + "\nTester\nDriver: Tina\n\n"));
		command("OK");
		String next = text(waitFor("Next race"));
		assertTrue(next, next.startsWith("Mountain Pass\n") && next.endsWith("This is the last track."));

		// Enters the second race only to leave it: key -6 opens the Options list, and entry 1
		// there quits to the main menu.
		command("OK");
		engine();
		key(-6);
		waitFor("Options");
		select(1);
		waitFor("MainMenu");
		select(2);
		// Main menu entry 2 is Records; Harbour Ring now shows the new holder in place of the
		// default one.
		assertTrue(text(waitFor("Records")).startsWith("Harbour Ring\nTester: " + formatTime(time) + "\nDriver: Tina"));
		command("Back");
		waitFor("MainMenu");
		// In the time trial the track list now holds both tracks, because the unlock was stored.
		select(1);
		waitFor("Choose your driver");
		select(0);
		assertArrayEquals(new String[] {"Harbour Ring", "Mountain Pass"}, entries((List) waitFor("Choose a track")));
	}

	@Test
	public void theNameFormRefusesAnEmptyNameAndOffersTheLastNameAgain() {
		advance(call(race(), "getPlayer"), 3);
		Form name = (Form) waitFor("New record!");
		// On an empty store there is no earlier name to offer, so the field starts empty.
		assertEquals("", ((TextField) name.get(1)).getString());
		// OK with an empty name brings up an Alert; its OK returns to the same form, so the name
		// variable still points at the shown field.
		command("OK");
		assertEquals("Please enter a name.", ((Alert) waitFor("Alert")).getString());
		command("OK");
		waitFor("New record!");
		((TextField) name.get(1)).setString("Tester");
		command("OK");
		waitFor("Result");
		command("OK");
		waitFor("Next race");
		command("OK");
		// The second track, won at once, opens the form with the last name already filled in, so
		// OK alone is accepted.
		advance(call(engine(), "getPlayer"), 3);
		name = (Form) waitFor("New record!");
		assertEquals("Tester", ((TextField) name.get(1)).getString());
		command("OK");
		assertTrue(text(waitFor("Result")).startsWith("You won the last track!"));
		command("OK");
		waitFor("MainMenu");
	}

	@Test
	public void aLostRaceGoesBackToTheMainMenu() {
		Object engine = race();
		Object[] cars = (Object[]) get(engine, "cars");
		// Cars 1 to 4 get four laps each before cars[0] gets three, so four cars finish ahead of
		// it and it misses place 3. Its time still beats the stored best, so the name form
		// appears.
		for (int i = 1; i < 5; i++) {
			advance(cars[i], 4);
		}
		advance(cars[0], 3);
		((TextField) ((Form) waitFor("New record!")).get(1)).setString("Loser");
		command("OK");
		assertTrue(text(waitFor("Result")).startsWith("You lost. The next track is still closed."));
		command("OK");
		waitFor("MainMenu");
		select(1);
		waitFor("Choose your driver");
		select(0);
		// Only Harbour Ring: the loss opened nothing.
		assertArrayEquals(new String[] {"Harbour Ring"}, entries((List) waitFor("Choose a track")));
	}

	@Test
	public void theTimeTrialRunsTheCarAloneAndShowsTheBestLap() {
		menu();
		select(1);
		waitFor("Choose your driver");
		select(2);
		List tracks = (List) waitFor("Choose a track");
		assertArrayEquals(new String[] {"Harbour Ring"}, entries(tracks));
		select(0);
		Object canvas = waitFor("RaceCanvas");
		Object engine = get(canvas, "game");
		Object[] cars = (Object[]) get(engine, "cars");
		// Slot 1 is empty, so no computer car races in a time trial.
		assertNull(cars[1]);
		short[] entries = (short[]) get(engine, "trackEntries");
		// Each entry is four shorts, with the type at offset 2; types 10 to 16, which RulesTest
		// uses for item spots and items, must not occur.
		for (int i = 2; i < entries.length; i += 4) {
			assertTrue(entries[i] < 10 || entries[i] > 16);
		}
		// Waits until progress passes 450 before finishing the lap, so the split time shown must
		// be at least that; 400 ms gives the canvas time to take it.
		while ((Integer) call(engine, "getProgress") <= 450) {
			sleep(50);
		}
		advance(cars[0], 1);
		sleep(400);
		assertTrue((Integer) get(canvas, "splitTime") >= 450);
		key(-6);
		waitFor("Options");
		select(1);
		waitFor("MainMenu");
	}

	@Test
	public void recordsListEveryTrackWithItsHolder() {
		menu();
		select(2);
		Form records = (Form) waitFor("Records");
		// The first item is matched by its simple class name, checked only for the prefix Image.
		assertTrue(records.get(0).getClass().getSimpleName().startsWith("Image"));
		// A fresh store holds the default records: Ralf on the first track and Uwe on the second.
		assertEquals("Harbour Ring\nRalf: 1:00:0\nDriver: Ralf\n\nMountain Pass\nUwe: 1:30:0\nDriver: Uwe\n\n",
				text(records));
		command("Back");
		waitFor("MainMenu");
	}

	@Test
	public void helpAndAboutShowTheirTextsAndGoBack() {
		menu();
		select(3);
		assertTrue(text(waitFor("Help")).startsWith("Left and right steer"));
		command("Back");
		waitFor("MainMenu");
		select(4);
		// The About text takes its version from the MIDlet-Version property, which is checked
		// right after.
		assertEquals("ralreto\nVersion " + midlet.getAppProperty("MIDlet-Version") + "\n3D racing for Nokia phones.",
				text(waitFor("About")));
		assertEquals("1.0.0", midlet.getAppProperty("MIDlet-Version"));
		command("Back");
		waitFor("MainMenu");
	}

	@Test
	public void theMusicOptionIsKeptAfterARestart() {
		menu();
		select(5);
		List options = (List) waitFor("Options");
		assertArrayEquals(new String[] {"Music: on"}, entries(options));
		select(0);
		assertArrayEquals(new String[] {"Music: off"}, entries(options));
		command("Back");
		waitFor("MainMenu");
		// boot(false) keeps the record store, so the toggled option must survive the restart; key
		// -5 skips the logos as menu() does.
		boot(false);
		key(-5);
		waitFor("MainMenu");
		select(5);
		assertArrayEquals(new String[] {"Music: off"}, entries((List) waitFor("Options")));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		menu();
		Object game = midlet;
		select(6);
		// Exit is entry 6; the test waits until the emulator's current MIDlet is some other
		// object.
		until(() -> MIDletBridge.getCurrentMIDlet() != game, "the end of the MIDlet");

		Object engine = race(); // the phone ends the game in a race
		// The thread is read before destroyApp and checked at once afterwards, so destroyApp must
		// have ended it before it returned.
		Thread thread = (Thread) get(engine, "raceThread");
		MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		assertFalse(thread.isAlive());
		assertArrayEquals(new Object[8], (Object[]) get(midlet, "screens")); // the race has told it ended

		intro(); // the phone ends the game at a track's intro
		Object atIntro = midlet;
		MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		assertTrue(MIDletBridge.getCurrentMIDlet() != atIntro);
	}

	@Test
	public void thePauseMenuHoldsTheRaceResumesItAndQuitsIt() throws Exception {
		intro();
		callComesIn(); // at the intro, and once more in the race
		command("OK");
		Object engine = engine();
		callComesIn();
		// After the resume the race's own screen is current again, and its progress grows over 300
		// ms.
		assertEquals(get(engine, "screen"), current());
		int raced = (Integer) call(engine, "getProgress");
		sleep(300);
		assertTrue((Integer) call(engine, "getProgress") > raced);

		// Key -7 opens the pause list; progress read after 300 ms must then stay the same over
		// another 600 ms.
		key(-7);
		List pause = (List) waitFor("Options");
		assertArrayEquals(new String[] {"Music: on", "Quit race"}, entries(pause));
		sleep(300);
		int held = (Integer) call(engine, "getProgress");
		sleep(600);
		assertEquals(held, call(engine, "getProgress"));
		// Back returns to the race canvas and progress moves on; key -5 opens the same list again,
		// and entry 1 quits.
		command("Back");
		waitFor("RaceCanvas");
		sleep(600);
		assertTrue((Integer) call(engine, "getProgress") > held);
		key(-5);
		waitFor("Options");
		select(1);
		waitFor("MainMenu");
		// Quitting clears the engine's screen field.
		assertNull(get(engine, "screen"));
	}
}
