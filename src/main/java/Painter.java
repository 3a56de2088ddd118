/*
 * Clips and draws on MainCanvas.graphics, the shared off-screen buffer. saveClip and restoreClip
 * keep one clip in static fields, so a second save overwrites the first. repaintRegion asks the
 * canvas to repaint the given rectangle.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Painter {
	private static int clipX = 0;
	private static int clipY = 0;
	private static int clipWidth = 0;
	private static int clipHeight = 0;

	public static void saveClip() {
		clipX = MainCanvas.graphics.getClipX();
		clipY = MainCanvas.graphics.getClipY();
		clipWidth = MainCanvas.graphics.getClipWidth();
		clipHeight = MainCanvas.graphics.getClipHeight();
	}

	public static void restoreClip() {
		MainCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static void repaintRegion(int x, int y, int width, int height) {
		MainCanvas.instance.repaint(x, y, width, height);
	}

	public static void setClip(int x, int y, int width, int height) {
		MainCanvas.graphics.setClip(x, y, width, height);
	}

	/**
	 * For (10,20) with source (32,0) and size 16x16, the clip is 10,20,16,16 and the image is
	 * drawn at (-22,20), so source x 32..47 shows at 10..25. The clip is left changed.
	 */
	public static void drawImageClipped(int drawX, int drawY, Image image, int srcX, int srcY, int width, int height) {
		MainCanvas.graphics.setClip(drawX, drawY, width, height);
		MainCanvas.graphics.drawImage(image, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
	}
}
