/*
 * Locates resources inside the single archive "/resources.uwe" and reads typed arrays and strings
 * from streams. The archive begins with an int giving the end offset of the root directory.
 * findEntry hashes the first path component to jump through a directory's hash table, then scans
 * entries, recursing into a matching subdirectory with the rest of the path. openResource wraps
 * the positioned archive stream so that reads stop after the entry's length.
 */
package ralreto;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

class ResourceReader {
	/**
	 * Shift-and-add hash: "ab" gives 97, then 97 * 8 + (97 >> 28) + 98 = 874.
	 */
	private static int hashName(String name) {
		int hash = 0;
		int i = 0;
		while(i < name.length()) {
		    hash = (hash << 3) + (hash >> 28) + name.charAt(i++);
		}
		
		return hash;
	}

	/**
	 * Returns the entry's data length and leaves the stream at its first byte, or returns -1. A
	 * directory starts with a short count and 6-byte hash slots, each a 4-byte hash and a 2-byte
	 * offset to skip. Each entry is an int and a UTF name, and file entries add a second int.
	 */
	private static int findEntry(DataInputStream resourceTable, int startOffset, int endOffset, String resourcePath) throws IOException {
		int offsetDelta;
		int hash;
		// A leading slash is dropped; for "gfx/HUD_lap.png" only "gfx" is hashed at this level.
		if(resourcePath.charAt(0) == '/') {
			char[] res = resourcePath.toCharArray();
			resourcePath = new String(res, 1, resourcePath.length() - 1);
		}

		int idx = resourcePath.indexOf('/');

		if(idx == -1) {
			hash = hashName(resourcePath);
		}
		else {
			char[] res = resourcePath.toCharArray();
			hash = hashName(new String(res, 0, idx));
		}

		short tableSize = resourceTable.readShort();
		byte[] hashTable = new byte[6 * tableSize];
		int currentOffset = startOffset + 2;
		resourceTable.readFully(hashTable);
		currentOffset += hashTable.length;
		int i;
		for(i = 0; i < tableSize * 6; i += 6) {
			int hashCode = (hashTable[i] & 0xFF) << 24 | (hashTable[i + 1] & 0xFF) << 16 | (hashTable[i + 2] & 0xFF) << 8 | hashTable[i + 3] & 0xFF;

			if(hashCode == hash) {
				offsetDelta = (hashTable[i + 4] & 0xFF) << 8 | hashTable[i + 5] & 0xFF;
				currentOffset += offsetDelta;

				// skip may move fewer bytes than asked, so it repeats until the offset is covered
				// or nothing moves.
				while(true) {
					int skipped = (int)resourceTable.skip(offsetDelta);
					offsetDelta -= skipped;
					if(offsetDelta <= 0 || skipped == 0) {
						break;
					}
				}
				break;
			}
		}

		if(!(i < tableSize * 6)) {
			return -1;
		}
		else {
			while(currentOffset < endOffset) {
				String entryName = null;
				if(idx != -1) {
					entryName = resourcePath.substring(0, idx);
				}

				int entrySize = resourceTable.readInt();
				currentOffset += 4;
				String childName = resourceTable.readUTF();
				currentOffset += 2 + childName.length();

				int nextOffset;
				// A set high bit marks a subdirectory whose low 31 bits give its byte size; a
				// subdirectory that doesn't match is skipped whole.
				if((entrySize & 0x80000000) != 0) {
					offsetDelta = entrySize & 0x7FFFFFFF;
					if(entryName != null && entryName.equals(childName)) {
						return findEntry(resourceTable, currentOffset, endOffset, new String(resourcePath.toCharArray(), idx + 1, resourcePath.length() - idx - 1));
					}

					currentOffset = (int)(currentOffset + resourceTable.skip(offsetDelta));
				}
				else {
					offsetDelta = resourceTable.readInt();
					currentOffset += 4;

					if(resourcePath.equals(childName)) {
						// The skip lands entrySize bytes past endOffset, the root directory's end,
						// which recursion passes on unchanged. The second int is returned as the
						// data length.
						nextOffset = endOffset - currentOffset + entrySize;
						resourceTable.skip(nextOffset);
						return offsetDelta;
					}
				}
			}

			return -1;
		}
	}

	/**
	 * Returns null when the path is not in the archive.
	 */
	public static InputStream openResource(final String path) throws IOException {
		final InputStream resourceAsStream = path.getClass().getResourceAsStream("/resources.uwe");
		DataInputStream resourceInputStream = new DataInputStream(resourceAsStream);
		int rootSize = resourceInputStream.readInt();
		final int entryOffset = findEntry(resourceInputStream, 4, rootSize, path);
		if(entryOffset == -1) {
			// resource can't be found
            return null;
		}
		else {
			return new InputStream() {
				private InputStream source = resourceAsStream;
				public int remaining;
				
				{
					this.remaining = entryOffset;
				}

				// remaining caps each read at the entry's length and drops only by the bytes
				// actually read, so reads past the entry return -1.
				public int read(byte[] buf, int ofs, int len) throws IOException {
					if(this.remaining <= 0) {
						return -1;
					}
					else {
						if(this.remaining < len) {
							len = this.remaining;
						}

						int readCount = this.source.read(buf, ofs, len);
						if(readCount > 0) {
							this.remaining -= readCount;
						}

						return readCount;
					}
				}

				public int read(byte[] buf) throws IOException {
					return this.read(buf, 0, buf.length);
				}

				public int read() throws IOException {
					if(this.remaining <= 0) {
						return -1;
					}
					else {
						int value = this.source.read();
						if(value != -1) {
							--this.remaining;
						}

						return value;
					}
				}
			};
		}
	}

	static short[] readShortArray(DataInputStream input) throws IOException {
		return readShortArrayCount(input, -1);
	}

	/**
	 * maxRead -1 reads shorts until EOF; otherwise it reads at most maxRead. Capacity doubles from
	 * 4 and is trimmed at the end, so five shorts grow the array from 4 to 8 and then trim it to
	 * 5.
	 */
	static short[] readShortArrayCount(DataInputStream input, int maxRead) throws IOException {
		int arraySize = 4;
		int shift = 0;
		short[] data = new short[arraySize];

		try {
			while(maxRead != 0) {
				short tmp = input.readShort();
				if(shift == data.length) {
					short[] tmp2 = new short[2 * data.length];
					System.arraycopy(data, 0, tmp2, 0, data.length);
					data = tmp2;
				}

				data[shift++] = tmp;
				if(maxRead != -1) {
					--maxRead;
				}
			}
		}
		catch(EOFException e) {
		}

		if(shift != data.length) {
			short[] tmp2 = new short[shift];
			System.arraycopy(data, 0, tmp2, 0, shift);
			data = tmp2;
		}

		return data;
	}

	static byte[] readByteArrayCount(DataInputStream input, int maxRead) throws IOException {
		int arraySize = 4;
		int shift = 0;
		// Uses the same growth as readShortArrayCount, but starts at two bytes.
		byte[] data = new byte[arraySize / 2];

		try {
			while(maxRead != 0) {
				byte tmp = input.readByte();
				if(shift == data.length) {
					byte[] tmp2 = new byte[2 * data.length];
					System.arraycopy(data, 0, tmp2, 0, data.length);
					data = tmp2;
				}

				data[shift++] = tmp;
				if(maxRead != -1) {
					--maxRead;
				}
			}
		}
		catch(EOFException e) {
		}

		if(shift != data.length) {
			byte[] tmp2 = new byte[shift];
			System.arraycopy(data, 0, tmp2, 0, shift);
			data = tmp2;
		}

		return data;
	}

	/**
	 * Reads chars up to a zero, growing by 16 at a time; an EOF before the zero propagates as
	 * EOFException.
	 */
	static char[] readCharString(DataInputStream input) throws IOException {
		int arraySize = 16;
		int shift = 0;
		char[] data = new char[arraySize];

		char tmp;
		do {
			tmp = input.readChar();
			if(shift == data.length) {
				char[] tmp2 = new char[16 + data.length];
				System.arraycopy(data, 0, tmp2, 0, data.length);
				data = tmp2;
			}

			data[shift++] = tmp;
		} while(tmp != 0);

		// drop the terminating zero
		if(shift <= data.length) {
			char[] tmp2 = new char[shift - 1];
			System.arraycopy(data, 0, tmp2, 0, shift - 1);
			data = tmp2;
		}

		return data;
	}
}
