/*
 * Replaces the main canvas with one that records touch input in static fields. init builds a
 * PointerScreen and stores it in MainCanvas.instance. It also builds a new off-screen image and
 * Graphics and makes the screen current in both FW and the display. The platform then calls the
 * pointer callbacks, which store press, release and drag points. Game code reads them through the
 * getters and zeroes them with resetPointer.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

class PointerScreen extends MainCanvas implements Runnable {
	public static int pointerX = 0;
	public static int pointerY = 0;
	public static int releaseX = 0;
	public static int releaseY = 0;
	public static int dragX = 0;
	public static int dragY = 0;
	public static int hasPointer = 0;
	public static int hasPointerMotion = 0;
	public static int pointerDown = 0;

	/**
	 * hasPointer and hasPointerMotion become 1 only when the device reports those events,
	 * otherwise 0.
	 */
	PointerScreen() {
		hasPointer = 0;
		hasPointerMotion = 0;
		if (hasPointerEvents()) {
			hasPointer = 1;
		}
		if (hasPointerMotionEvents()) {
			hasPointerMotion = 1;
		}
	}

	public static void init() {
		instance = new PointerScreen();
		// The drag position is not cleared here.
		releaseY = releaseX = pointerY = pointerX = 0;
		screenImage = Image.createImage(instance.getWidth(),
				instance.getHeight());
		graphics = screenImage.getGraphics();
		FW.currentScreen = instance;
		Display.getDisplay(FW.instance).setCurrent(instance);
	}

	public static int getPointerX() {
		return pointerX;
	}

	public static int getPointerY() {
		return pointerY;
	}

	public static int getReleaseX() {
		return releaseX;
	}

	public static int getReleaseY() {
		return releaseY;
	}

	protected void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		// pointerDown is 1 from a press until the matching release.
		pointerDown = 1;
	}

	protected void pointerReleased(int x, int y) {
		releaseX = x;
		releaseY = y;
		pointerDown = 0;
	}

	protected void pointerDragged(int x, int y) {
		dragX = x;
		dragY = y;
	}

	/**
	 * pointerDown and the hasPointer flags keep their values; the result is always 1.
	 */
	public static int resetPointer() {
		pointerY = releaseY = dragY = dragX = pointerX = releaseX = 0;
		return 1;
	}
}
