package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's sound class, which no package registry serves. The phone's
 * tone player is a device that is not rebuilt here: sounds are accepted and play silently.
 */
public class Sound {
	public static final int FORMAT_TONE = 1;

	public Sound(byte[] data, int type) {
	}

	public void setGain(int gain) {
	}

	public void play(int loops) {
	}
}
