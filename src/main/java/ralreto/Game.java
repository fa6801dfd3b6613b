/*
 * Holds game-wide statics: a string table filled when the class initialises, the sound manager,
 * and helpers that keep one byte record per RMS store and format millisecond times as text.
 */
package ralreto;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Game {
	public static int carCount = 5;
	public static Main mainMidlet;
	private static char[][] strings;
	public static SoundManager settings;
	
	static {
		// With an empty prefix the path becomes "/strings.bin", which is read through
		// ResourceReader's archive.
		loadStrings("");
		settings = SoundManager.getInstance();
	}

	public static String getString(int ordinal) {
		return new String(strings[ordinal]);
	}

	/**
	 * Reads pairs of a short id and a zero-terminated char string until EOF. The table grows in
	 * steps of eight to fit the largest id, so id 13 on an 8-slot table gives (13 / 8 + 1) * 8 =
	 * 16 slots. Ids that never appear stay null.
	 */
	private static void loadStrings(String resource) {
		DataInputStream input;

		try {
			input = new DataInputStream(ResourceReader.openResource(resource + '/' + "strings.bin"));
			strings = new char[8][];

			try {
				short strId;
				char[] str;
				while(true) {
					strId = input.readShort();
					str = ResourceReader.readCharString(input);
				
					if(strId >= strings.length) {
						char[][] tmp = new char[(strId / 8 + 1) * 8][];
						System.arraycopy(strings, 0, tmp, 0, strings.length);
						strings = tmp;
					}

					strings[strId] = str;
				}
			}
			catch(EOFException e) {
				input.close();
			}
		}
		catch(IOException e) {
			return;
		}
	}

	/**
	 * Opens an existing store without creating one and returns its first enumerated record, or
	 * null when the store is absent, empty or fails.
	 */
	public static byte[] loadRecord(String name) {
		byte[] record = null;
		RecordStore recordStore;

		try {
			recordStore = RecordStore.openRecordStore(name, false);
		}
		catch(RecordStoreException e) {
			return null;
		}

		try {
			RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
			if(recordEnum.hasNextElement()) {
				record = recordStore.getRecord(recordEnum.nextRecordId());
			}
		}
		catch(RecordStoreException e) {
			record = null;
		}
		finally {
			try {
				recordStore.closeRecordStore();
			}
			catch(RecordStoreException e) {
			}
		}

		return record;
	}

	/**
	 * Overwrites the first record or else adds one, so repeated saves keep a single record per
	 * store; errors are ignored.
	 */
	public static void saveRecord(String name, byte[] record) {
		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore(name, true);

			RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);

			if(recordEnum.hasNextElement()) {
				recordStore.setRecord(recordEnum.nextRecordId(), record, 0, record.length);
			}
			else {
				recordStore.addRecord(record, 0, record.length);
			}
		}
		catch(RecordStoreException e) {
		}
		finally {
			try {
				if(recordStore != null) {
					recordStore.closeRecordStore();
				}
			}
			catch(RecordStoreException e) {
			}
		}
	}

	/**
	 * For example, 754300 ms gives 12 minutes, 34 seconds and 3 tenths, so "12:34:3"; only the
	 * seconds get a leading zero.
	 */
	public static String formatTime(int timeMs) {
		int minutes = timeMs / 60000;
		int seconds = timeMs % 60000 / 1000;
		int tenths = timeMs / 100 % 10;
	    StringBuffer text = new StringBuffer();
		text.append(minutes);
		text.append(':');
		if(seconds <= 9) {
			text.append('0');
		}
		text.append(seconds);
		text.append(':');
		text.append(tenths);

		return text.toString();
	}

}
