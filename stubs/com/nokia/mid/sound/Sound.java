/*
 * Stand-in for the Nokia UI API's Sound, written for this project (the Nokia UI API is not served
 * anywhere, and the phone's tone player is a device): it keeps the tone data it is given and plays
 * nothing.
 */
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_TONE = 1;

	private byte[] data;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
	}

	/**
	 * Silent here, whereas Nokia's Sound plays the tone.
	 */
	public void play(int loops) {
		// no tone player here
	}
}
