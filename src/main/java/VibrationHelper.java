/**
 * Vibrates the device for the given milliseconds through the MIDlet's Display.
 */
class VibrationHelper {
	public static void vibrate(int durationMillis) {
		FW.instance.display.vibrate(durationMillis);
	}
}
