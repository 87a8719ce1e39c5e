package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's device control, which no package registry serves. The phone's
 * vibrator is a device that is not rebuilt here: a request is accepted and does nothing.
 */
public class DeviceControl {

	public static void startVibra(int frequency, long duration) {
	}
}
