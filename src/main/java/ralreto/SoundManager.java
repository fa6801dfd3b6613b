/*
 * Holds all game tones in memory and plays them through one Nokia Sound object. The static block
 * reads every sound from one resource into a byte array, with an offset and length table. It also
 * restores the on/off flag from the record store. play() copies a slice into the player only when
 * a different index is asked for. setEnabled saves the flag.
 */
package ralreto;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;

public class SoundManager {

	private static String soundKey = "sound_vibra";

	/** Sound data holding all sounds */
	private static byte[] soundData;

	/** Table providing length and offset of given sound in soundData */
	private static int[][] soundTable;

	/** Sound player */
	private static Sound player = new Sound(new byte[0], Sound.FORMAT_TONE);

	/** Index of currently loaded sound. */
	private static int loadedIndex = -1;

	/** Instance */
	private static SoundManager instance = null;

	/** Is the sound enabled? */
	private static boolean enabled = true;

	static {
		// Load sound from resource pack
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(ResourceReader.openResource("/sound/sounds.bin"));
			// The resource holds a short count, then one short size per sound, then all sound
			// bytes back to back. Sizes 10 and 20 give offsets 0 and 10.
			int count = dis.readShort();
			int o = 0;
			soundTable = new int[count][2];
			int totalSize = 0;
			for (int i = 0; i < count; i++) {
				int size = dis.readShort();
				soundTable[i][0] = o;
				soundTable[i][1] = size;
				o += size;
				totalSize += size;
			}
			soundData = ResourceReader.readByteArrayCount(dis, totalSize);
		} catch (IOException e) {
			// A read failure makes class initialization fail, so the class cannot be used.
			throw new RuntimeException();
		} finally {
			try {if(dis != null) dis.close();} catch (Exception e) {}
		}

		byte[] sound = Game.loadRecord(soundKey);
		if (sound != null) {
			// Only the first byte counts: 1 means enabled. With no saved record, sound stays
			// enabled.
			enabled = (sound[0] == 1);
		}
	}

	protected SoundManager() {
	}

	public static SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}

	public void play(int sound, boolean loop) {
		if (!enabled) {
			return; // sound disabled, don't start it.
		}

		// The player is reinitialized only when a different sound is asked for; replaying the same
		// index reuses the loaded data.
		if (loadedIndex != sound) {
			byte[] data = new byte[soundTable[sound][1]];
			System.arraycopy(soundData, soundTable[sound][0], data, 0, soundTable[sound][1]);
			player.init(data, Sound.FORMAT_TONE);
			loadedIndex = sound;
		}
		int times = 1;
		if (loop) {
			// In the Nokia Sound API, a loop count of 0 repeats without end.
			times = 0;
		}
		player.play(times);
	}

	public void setEnabled(boolean enabled) {
		SoundManager.enabled = enabled;
		byte[] sound = new byte[] { (byte) (SoundManager.enabled ? 1 : 0), 0 };
		Game.saveRecord(soundKey, sound);
	}

	public void setVibrate(boolean vibr) {
		// not supported
	}

	public void setVolume(int volume) {
		// not supported
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isSupported() {
		return false;
	}
}
