package ralreto;

import java.io.File;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Boots the MIDlet jar in MicroEmulator, in this JVM, and drives it as a player would. The game's
 * classes exist here only as the emulator loaded them, so they are reached by reflection.
 */
final class Phone {
	/**
	 * boot deletes this folder for a fresh start; the game's store is kept here under --rms file.
	 */
	static final File STORE = new File(System.getProperty("user.home"), ".microemulator");

	/**
	 * Replaced at each boot, and every helper acts on it.
	 */
	static MIDlet midlet;

	/** Starts the game from target/ralreto.jar; with fresh, on an empty record store. */
	static void boot(boolean fresh) {
		if (fresh) {
			delete(STORE);
		}
		Headless.main(new String[] {"--rms", "file", "target/ralreto.jar"});
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	/** Starts the game on an empty record store and skips the logos with a key. */
	static List menu() {
		boot(true);
		// Accepts either screen, so the test passes whether or not the logos are still showing.
		waitFor("MainMenu", "SlideshowCanvas");
		key(-5);
		return (List) waitFor("MainMenu");
	}

	/** Waits for the race canvas and gives the race engine behind it. */
	static Object engine() {
		return get(waitFor("RaceCanvas"), "game");
	}

	/** Moves a racer on by whole laps, in quarter laps that the lap counter takes as forward moves. */
	static void advance(Object racer, int laps) {
		int total = (Integer) call(get(racer, "track"), "getTrackTotal");
		// One more quarter than the laps need; because total / 4 rounds down, four quarters can
		// fall short of a lap. For example, a total of 12001 gives steps of 3000, and 3 laps take
		// 13 calls.
		for (int i = 0; i < laps * 4 + 1; i++) {
			call(racer, "advance", total / 4);
		}
	}

	static void delete(File f) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion;
		// children go first because a folder must be empty before it can be deleted.
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}

	static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits until the current screen is of one of the given classes, or has one of the titles. */
	static Displayable waitFor(String... names) {
		until(() -> {
			for (String name : names) {
				Displayable d = current();
				// Matches either the class name or the title, so both "RaceCanvas" and "Next race"
				// can be waited for.
				if (d != null && (d.getClass().getSimpleName().equals(name) || name.equals(d.getTitle()))) {
					return true;
				}
			}
			return false;
		}, String.join("/", names));
		return current();
	}

	/** Waits up to ten seconds for the condition. */
	static void until(BooleanSupplier condition, String what) {
		// fail throws, so the loop ends after ten seconds at most.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("waited for " + what + ", shows " + current());
			}
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Made unchecked so that callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	static void key(int code) {
		// A press followed by a release, as a tap on the phone.
		access().keyPressed(code);
		access().keyReleased(code);
	}

	/** Picks entry index of the current List, as select does. */
	static void select(int index) {
		List list = (List) current();
		// Moves the selection first, because the List's select command acts on the selected entry.
		list.setSelectedIndex(index, true);
		access().commandAction(List.SELECT_COMMAND, list);
	}

	/** Gives the current screen's command with this label. */
	static void command(String label) {
		Displayable d = current();
		// MIDP gives no public getter for a screen's commands, so they are reached by method name.
		Vector commands = (Vector) call(d, "getCommands");
		for (Object c : commands) {
			if (((Command) c).getLabel().equals(label)) {
				access().commandAction((Command) c, d);
				return;
			}
		}
		fail("no command " + label + " on " + d.getTitle());
	}

	/** The texts of a Form's string items, one after another. */
	static String text(Displayable form) {
		StringBuilder s = new StringBuilder();
		// Items that are not StringItems, such as images and text fields, are skipped, and texts
		// are joined with nothing between them, so expected strings carry their own newlines.
		for (int i = 0; i < ((Form) form).size(); i++) {
			if (((Form) form).get(i) instanceof StringItem) {
				s.append(((StringItem) ((Form) form).get(i)).getText());
			}
		}
		return s.toString();
	}

	static String[] entries(List list) {
		String[] s = new String[list.size()];
		for (int i = 0; i < s.length; i++) {
			s[i] = list.getString(i);
		}
		return s;
	}

	/** The game's class of this name, as the emulator loaded it. */
	static Class<?> game(String name) {
		try {
			// Must use the MIDlet's loader; the test's own loader would give a separate class with
			// separate statics.
			return Class.forName("ralreto." + name, true, midlet.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	static Object get(Object target, String name) {
		try {
			// A Class target means a static field, which is read with a null instance.
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target instanceof Class ? null : target, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Object target, String name) throws NoSuchFieldException {
		// getDeclaredFields lists only a class's own fields, so superclasses are searched too, and
		// the first match from the subclass up wins.
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Calls the method of this name that takes these arguments; target is an object, or a class for a static one. */
	static Object call(Object target, String name, Object... args) {
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// The first method whose name and arguments fit wins; when two overloads both fit,
				// the choice follows the order of getDeclaredMethods, which is not fixed.
				if (m.getName().equals(name) && fits(m.getParameterTypes(), args)) {
					try {
						m.setAccessible(true);
						return m.invoke(target instanceof Class ? null : target, args);
					} catch (java.lang.reflect.InvocationTargetException e) {
						// Unwrapped, so the game's own exception shows in the failure.
						throw new RuntimeException(e.getCause());
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		throw new RuntimeException("no method " + name);
	}

	private static boolean fits(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			// wrap boxes a primitive parameter type, so an Integer fits int, but there is no
			// widening: a Short does not fit int, hence the (short) casts in the tests. A null
			// argument fits any parameter.
			if (args[i] != null && !MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	/** Creates one of the game's objects through its constructor with this many arguments. */
	static Object create(String name, Object... args) {
		// The first constructor whose parameter types fit the arguments is used.
		for (Constructor<?> c : game(name).getDeclaredConstructors()) {
			if (fits(c.getParameterTypes(), args)) {
				try {
					c.setAccessible(true);
					return c.newInstance(args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					throw new RuntimeException(e.getCause());
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			}
		}
		throw new RuntimeException("no constructor of " + name);
	}
}
