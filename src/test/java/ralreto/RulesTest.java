/*
 * Checks the game's rules directly on engine objects. race builds a RaceEngine through the game's
 * own load, stops its thread and sets progress to 1. After that each test drives the race with
 * tick alone and changes its state with place, use and set, all by reflection. Track entries form
 * one short array of four values each: distance first, type third and timer fourth, kept in order
 * of distance. Cars point at their entry by segment index and timers point at theirs through
 * slotTable, which assertConsistent checks. start boots once for the class, so every test shares
 * one MIDlet and the Game settings and sound player.
 */
package ralreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ralreto.Phone.*;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, on races that the game's own load sets up on track 1 and that the test
 * then runs tick by tick.
 */
public class RulesTest {
	@BeforeClass
	public static void start() {
		menu();
	}

	/** A race of this mode on track 1 with character 0, its thread stopped and its countdown over. */
	static Object race(int mode) throws InterruptedException {
		// Takes the mode, track 1, and the resource paths for tracks and for the root; mode 1
		// races hold computer cars, as car(engine, 1) in the tests below shows.
		Object engine = create("RaceEngine", mode, 1, "/tracks/", "/");
		// Registers the midlet as listener, so the engine's events reach the game as they do in
		// play.
		call(engine, "addListener", midlet);
		call(engine, "load", mode, 0);
		Thread thread = (Thread) get(engine, "raceThread");
		// pause followed by join ends the race thread, so only the test's tick calls move the
		// race. Progress 1 puts the race past the countdown, which the sound test runs at negative
		// progress.
		call(engine, "pause");
		thread.join();
		set(engine, "progress", 1);
		return engine;
	}

	static void tick(Object engine, int ticks) {
		for (int i = 0; i < ticks; i++) {
			call(engine, "tick");
		}
	}

	static Object player(Object engine) {
		return call(engine, "getPlayer");
	}

	static Object car(Object engine, int index) {
		return ((Object[]) get(engine, "cars"))[index];
	}

	static short[] entries(Object engine) {
		return (short[]) get(engine, "trackEntries");
	}

	/** Puts a racer's entry at this distance and lane. */
	static void place(Object engine, Object racer, int distance, int lane) {
		// Moves the entry first and the racer's own position second, so both agree. getSegment is
		// read before the move, so it is the racer's old entry that gets moved.
		call(engine, "moveItem", call(racer, "getSegment"), (short) distance, (short) lane);
		call(racer, "setTrackPosition", (short) distance, (short) lane);
	}

	/** Index of the first entry of this type, or -1. */
	static int find(Object engine, int type) {
		short[] e = entries(engine);
		for (int i = 0; i < e.length; i += 4) {
			if (e[i + 2] == type) {
				// Returns the entry index, not the array index; callers multiply it by 4.
				return i / 4;
			}
		}
		return -1;
	}

	/** Gives the player this item and has it used at the next tick. */
	static void use(Object player, int item) {
		set(player, "itemSlot", item);
		// requestUse only sets a flag, and the next tick uses the item.
		call(player, "requestUse");
	}

	static int speed(Object racer) {
		return (Integer) call(racer, "getSpeed");
	}

	static boolean stunned(Object racer) {
		return (Boolean) call(racer, "isStunned");
	}

	static short y(Object racer) {
		return (Short) get(racer, "trackY");
	}

	/** The entries stand in order of distance; each car and each timer points at its own entry. */
	static void assertConsistent(Object engine) {
		short[] e = entries(engine);
		for (int i = 4; i < e.length; i += 4) {
			assertTrue(e[i - 4] <= e[i]);
		}
		for (Object car : (Object[]) get(engine, "cars")) {
			if (car != null) {
				assertTrue(e[(Integer) call(car, "getSegment") * 4 + 2] < 10); // a car's or a rocket's entry
			}
		}
		// slotTable holds three ints for each of 16 timers, the first being an entry index or -1
		// when the timer is free; an active timer's entry must carry that timer's number at offset
		// 3.
		int[] slots = (int[]) get(engine, "slotTable");
		for (int timer = 0; timer < 16; timer++) {
			if (slots[timer * 3] != -1) {
				assertEquals(timer, e[slots[timer * 3] * 4 + 3]);
			}
		}
	}

	@Test
	public void thePackFindsFilesAtTheRootAndInFoldersAndNoMissingTrack() throws Exception {
		// ResourceReader's methods are static, so they are called on the class itself.
		Class<?> reader = game("ResourceReader");
		InputStream strings = (InputStream) call(reader, "openResource", "/strings.bin");
		assertEquals(0, new DataInputStream(strings).readShort());
		DataInputStream info = new DataInputStream((InputStream) call(reader, "openResource", "/tracks/2/info.bin"));
		assertEquals(101, info.readShort());
		assertEquals("track_2", new String((char[]) call(reader, "readCharString", info)));
		assertEquals(11, new DataInputStream((InputStream) call(reader, "openResource", "/sound/sounds.bin")).readShort());
		// A track that does not exist and a file that does not exist both give null rather than an
		// exception.
		assertNull(call(reader, "openResource", "/tracks/3/info.bin"));
		assertNull(call(reader, "openResource", "/tracks/1/nothing.bin"));

		InputStream pack = midlet.getClass().getResourceAsStream("/resources.uwe");
		// The filter turns every bulk read into a one-byte read, so findEntry is tested with short
		// reads.
		DataInputStream trickle = new DataInputStream(new FilterInputStream(pack) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, 1); // a stream that hands out one byte a read
			}
		});
		int root = trickle.readInt();
		assertTrue((Integer) call(reader, "findEntry", trickle, 4, root, "/strings.bin") > 0);
	}

	@Test
	public void stringsAndTimesReadAsTheScreensShowThem() {
		Class<?> game = game("Game");
		// String ids index one table; 101 is also the short that opens tracks/2/info.bin above.
		assertEquals("Back", call(game, "getString", 0));
		assertEquals("Mountain Pass", call(game, "getString", 101));
		// Times are in milliseconds: 61234 is 1 minute, 1 second and 234 ms, shown as 1:01:2 with
		// the tenths cut off.
		assertEquals("0:00:0", call(game, "formatTime", 0));
		assertEquals("0:09:0", call(game, "formatTime", 9000));
		assertEquals("1:01:2", call(game, "formatTime", 61234));
	}

	@Test
	public void drivingKeysSteerUseTheItemAndToggleBoostMode() throws Exception {
		Object engine = race(2);
		set(engine, "driftPercent", (short) 0); // no drift: the car keeps to its lane
		Object player = player(engine);
		// Key events go to the race canvas, so the test waits until it is current.
		until(() -> current() == get(engine, "screen"), "the race canvas");
		access().keyPressed(-3);
		// Key -3 gives steerInput 2, which moves y below 0; key -4 gives 1, and six ticks bring y
		// back above 0.
		until(() -> (Integer) get(player, "steerInput") == 2, "steering left");
		tick(engine, 3);
		assertTrue(y(player) < 0);
		access().keyReleased(-3);
		access().keyPressed(-4);
		until(() -> (Integer) get(player, "steerInput") == 1, "steering right");
		tick(engine, 6);
		assertTrue(y(player) > 0);
		access().keyReleased(-4);

		// Key -2 toggles boost mode: after 12 ticks the mode index is 1 and speed is twice
		// speedUnit.
		key(-2);
		until(() -> (Boolean) get(player, "boostToggled"), "boost mode");
		tick(engine, 12);
		assertEquals(1, call(player, "getModeIndex"));
		assertEquals(2 * (Integer) get(player, "speedUnit"), speed(player));

		set(player, "itemSlot", 13);
		// With item 13 in the slot, key -1 requests its use, and one tick makes the effect active.
		key(-1);
		until(() -> (Boolean) get(player, "useRequested"), "the item used");
		tick(engine, 1);
		assertTrue((Boolean) call(player, "isEffectActive"));
	}

	@Test
	public void lapsAreCountedOverTheFinishLineAndTheRankFollowsProgress() throws Exception {
		Object engine = race(1);
		Object player = player(engine);
		// At the start the player ranks 5th of five cars.
		assertEquals(5, call(engine, "computePosition"));
		// Moving to 6000, then 11900, and ticking twice counts the move as forward. At 50 the lap
		// progress is 12050, which fits a lap of 12000.
		place(engine, player, 6000, 0);
		place(engine, player, 11900, 0);
		tick(engine, 2);
		place(engine, player, 50, 0);
		assertEquals(12050, call(player, "getLapProgress"));
		assertEquals(300, call(player, "getBestLap"));
		assertEquals(0, call(player, "getLapTicks"));
		assertEquals(1, call(engine, "computePosition"));
		// Driving back over the line lowers the progress to 11950 instead of counting another lap.
		place(engine, player, 11950, 0); // back over the line
		assertEquals(11950, call(player, "getLapProgress"));
		Object renderer = get(engine, "renderer");
		// Position 30 gives a camera at 11955, that is 75 behind it, wrapped round a lap of 12000.
		call(renderer, "setCameraPosition", 30); // the camera stands behind the line
		assertEquals(12000 - 45, get(renderer, "cameraPosition"));

		// A RivalCar added with entry type 8 and moved 10000 ahead still leaves the player first.
		Object rocket = create("RivalCar", 300);
		call(engine, "addCar", rocket, (short) 5000, (short) 0, (short) 8);
		call(rocket, "advance", 5000);
		call(rocket, "advance", 5000);
		assertEquals(1, call(engine, "computePosition")); // a rocket ahead takes no place
	}

	@Test
	public void movedEntriesStayInOrderWithTheirCarsAndTimers() throws Exception {
		Object engine = race(1);
		assertConsistent(engine);
		// removeItem takes the entry index that find returns.
		assertTrue(entries(engine)[find(engine, 11) * 4 + 3] >= 0); // a spot that fills after the delay
		call(engine, "removeItem", find(engine, 11));
		assertConsistent(engine);
		// Moves car 1 far ahead, then back to the start, then moves the player between, checking
		// order and pointers after each move.
		place(engine, car(engine, 1), 11000, 100);
		assertConsistent(engine);
		place(engine, car(engine, 1), 10, -100);
		place(engine, player(engine), 9000, 0);
		assertConsistent(engine);
		assertEquals((short) 9000, call(player(engine), "getSegmentStart"));
		assertEquals(0, entries(engine)[(Integer) call(player(engine), "getSegment") * 4 + 2]);
	}

	@Test
	public void itemSpotsGiveAnUnlockedItemAndRefillAfterTheDelay() throws Exception {
		Object engine = race(2);
		Object player = player(engine);
		// 200 draws sample the random types often enough to show that 16 is left out.
		for (int i = 0; i < 200; i++) {
			int type = (Integer) call(engine, "randomItemType");
			assertTrue(type >= 12 && type <= 15); // curse is not unlocked on track 1
		}
		// A type 12 pick-up at 150 in lane 0 lies in the player's path, and eight ticks reach it.
		call(engine, "appendEntry", (short) 150, (short) 0, (short) 12);
		tick(engine, 8);
		assertEquals(12, call(player, "getItemSlot"));
		// Taking it leaves a type 10 spot with a timer. It stays 10 for 15 more ticks, and the
		// next tick turns it into an item of type 12 or above, with its timer back at -1.
		int spot = find(engine, 10);
		short timer = entries(engine)[spot * 4 + 3];
		assertTrue(timer >= 0);
		tick(engine, 15);
		assertEquals(10, entries(engine)[spot * 4 + 2]);
		tick(engine, 1);
		assertTrue(entries(engine)[spot * 4 + 2] >= 12);
		assertEquals(-1, entries(engine)[spot * 4 + 3]);
	}

	@Test
	public void boostImmuneAndCurseChangeTheCarWhileTheyLast() throws Exception {
		Object engine = race(2);
		set(engine, "driftPercent", (short) 0); // no drift: the car keeps to its lane
		Object player = player(engine);
		int unit = (Integer) get(player, "speedUnit");
		// Item 12 brings speed to three units after 16 ticks; the slot is empty after 20, and
		// speed is back to one unit after 28.
		use(player, 12);
		tick(engine, 16);
		assertEquals(3 * unit, speed(player));
		tick(engine, 4);
		assertEquals(-1, call(player, "getItemSlot"));
		tick(engine, 8);
		assertEquals(unit, speed(player));

		// Item 13, with a type 19 weight put 200 ahead: the car ends past the weight without being
		// stunned.
		use(player, 13);
		int start = (Short) call(player, "getSegmentStart");
		call(engine, "appendEntry", (short) (start + 200), (short) 0, (short) 19);
		tick(engine, 4);
		assertFalse(stunned(player));
		assertTrue((Short) call(player, "getSegmentStart") > start + 200);
		tick(engine, 20);

		// Under item 16, steer input 1, which moved y above 0 in the key test, moves it below 0.
		use(player, 16);
		call(player, "setSteerInput", 1);
		tick(engine, 3);
		assertTrue(y(player) < 0);
	}

	@Test
	public void aRocketFliesAheadAndStunsTheCarItHits() throws Exception {
		Object engine = race(1);
		Object player = player(engine);
		Object target = car(engine, 1);
		place(engine, target, 1000, 0);
		// Item 15 puts a RivalCar in slot 5, right after the player and four cars, and empties the
		// slot.
		use(player, 15);
		tick(engine, 1);
		Object rocket = car(engine, 5);
		assertEquals("RivalCar", rocket.getClass().getSimpleName());
		assertEquals(-1, call(player, "getItemSlot"));
		// The player moves to 5600, so the second rocket, in slot 6, starts on a stretch away from
		// the target.
		place(engine, player, 5600, 0);
		use(player, 15); // a second rocket, on a free stretch
		tick(engine, 1);
		Object second = car(engine, 6);
		// Four ticks on, the target at 1000 is stunned at speed 0, and the first rocket's entry
		// has turned to type 9.
		tick(engine, 4);
		assertTrue(stunned(target));
		assertEquals(0, speed(target));
		assertEquals(9, entries(engine)[(Integer) call(rocket, "getSegment") * 4 + 2]);
		// Three ticks later the first rocket is gone and the second has moved down into slot 5, so
		// cars stays packed.
		tick(engine, 3);
		assertEquals(second, car(engine, 5)); // the second rocket flies on
		short flying = (Short) call(second, "getSegmentStart");
		tick(engine, 1);
		assertTrue((Short) call(second, "getSegmentStart") > flying);
		assertEquals(-1, find(engine, 9));
		assertConsistent(engine);
	}

	@Test
	public void aDroppedWeightLiesBehindTheCarAndStopsTheNextCarThatHitsIt() throws Exception {
		Object engine = race(2);
		Object player = player(engine);
		place(engine, player, 2000, 0);
		// Item 14 drops a type 19 entry one unit behind the car at 2000.
		use(player, 14);
		tick(engine, 1);
		int weight = find(engine, 19);
		assertEquals(1999, entries(engine)[weight * 4]);
		assertEquals(-1, call(player, "getItemSlot"));
		set(player, "speed", 150);
		place(engine, player, 1900, 0);
		tick(engine, 2);
		assertTrue(stunned(player));
		assertEquals(0, speed(player));
		assertEquals(-1, find(engine, 19));
	}

	@Test
	public void carsStopOnCarsCurbsSlowThemAndTheRoadsEdgeHoldsThem() throws Exception {
		Object engine = race(1);
		Object player = player(engine);
		Object other = car(engine, 1);
		// Car 1 at 40 in the player's lane: within three ticks the collision stuns both cars and
		// stops them.
		place(engine, other, 40, 0);
		tick(engine, 3);
		assertTrue(stunned(player) && stunned(other));
		assertEquals(0, speed(player));
		assertEquals(0, speed(other));

		engine = race(2);
		player = player(engine);
		set(player, "speed", 150);
		// A type 17 curb at 100 slows the car without stunning it, and the car has moved onto it.
		call(engine, "appendEntry", (short) 100, (short) 0, (short) 17);
		tick(engine, 1);
		assertFalse(stunned(player));
		assertEquals((short) 100, call(player, "getSegmentStart"));
		assertTrue(speed(player) < 150);

		// Placed in lane -300, past the edge; ten ticks hold it at -240, at half a speed unit.
		place(engine, player, 1000, -300);
		tick(engine, 10);
		assertEquals(-240, y(player)); // the car's half width inside the road's edge
		assertEquals((Integer) get(player, "speedUnit") / 2, speed(player));
	}

	@Test
	public void computerCarsSteerRoundWhatLiesAheadAndSlowDownInBends() throws Exception {
		Object engine = race(1);
		Object car = car(engine, 1);
		place(engine, car, 5600, 0);
		// A weight at 6400 in lane 0, 800 ahead of the car.
		call(engine, "appendEntry", (short) 6400, (short) 0, (short) 19);
		tick(engine, 6);
		assertTrue(Math.abs(y(car)) >= 100); // clear of the weight: 120 and 80 wide
		assertFalse(stunned(car));
		place(engine, car, 9400, 0); // a pick-up at 9800, lane 0: driven over, not round
		tick(engine, 6);
		assertEquals(0, y(car));

		// turnRate serves as the speed the car keeps: set at 600 that speed holds, at 3500 it
		// drops.
		int straight = (Integer) get(car, "turnRate");
		place(engine, car, 600, 0);
		set(car, "speed", straight);
		tick(engine, 1);
		assertEquals(straight, speed(car));
		place(engine, car, 3500, 0);
		tick(engine, 1);
		assertTrue(speed(car) < straight);

		place(engine, car, 4100, 190); // its edge touches the curb at 4200, lane 270, 40 wide
		set(car, "speed", straight);
		tick(engine, 4);
		assertTrue((Short) call(car, "getSegmentStart") > 4200);
	}

	@Test
	public void soundsGoToTheToneStandInOnlyWhileMusicIsOn() throws Exception {
		// Both are static fields; the player is the Sound whose data field keeps the last tone
		// data given to it.
		Object settings = get(game("Game"), "settings");
		Object sound = get(game("SoundManager"), "player");
		Object engine = race(1);
		set(engine, "progress", -3000);
		tick(engine, 1);
		assertEquals(5, ((byte[]) get(sound, "data")).length); // the countdown's beep, sound 4
		tick(engine, 20);
		assertEquals(10, ((byte[]) get(sound, "data")).length); // the start, sound 9
		place(engine, car(engine, 1), 40, 0);
		tick(engine, 3);
		assertEquals(1, ((byte[]) get(sound, "data")).length); // the crash, sound 0

		// With music off, the data stays the crash's one byte through a new countdown. finally
		// turns music back on, because all tests in this class share these settings.
		call(settings, "setEnabled", false);
		try {
			engine = race(1);
			set(engine, "progress", -3000);
			tick(engine, 20);
			assertEquals(1, ((byte[]) get(sound, "data")).length);
		} finally {
			call(settings, "setEnabled", true);
		}
	}
}
