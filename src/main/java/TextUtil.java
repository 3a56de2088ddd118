/*
 * Gives small helpers that return a fallback instead of throwing: 0 for a bad number or index, and
 * the source string for a bad position. readLine reads bytes as chars 0 to 255. It skips leading
 * CR/LF and stops at the next break or at the end. "\r\nab\r\ncd" therefore gives "ab" on the
 * first call and "cd" on the next. cropImage copies a region into a new mutable image, and
 * cropScreen applies it to MainCanvas's off-screen buffer.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextUtil {
	public static int parseInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (Exception ex) {
			return 0;
		}
	}

	public static int charAtOrZero(String value, int position) {
		try {
			// Gives the char code, or 0 when the position is out of range or the string is null.
			return value.charAt(position);
		} catch (Exception ex) {
			return 0;
		}
	}

	public static String setCharAt(String source, int value, int position) {
		try {
			StringBuffer buffer = new StringBuffer(source);
			buffer.setCharAt(position, (char) value);
			return buffer.toString();
		} catch (Exception ex) {
			// An out-of-range position leaves the source string unchanged.
			return source;
		}
	}

	public static InputStream getResource(String path) {
		try {
			return FW.instance.getClass().getResourceAsStream(path);
		} catch (Exception ex) {
			return null;
		}
	}

	public static void closeStream(InputStream stream) {
		try {
			stream.close();
		} catch (Exception ex) {
		}
	}

	public static String readLine(InputStream input) {
		StringBuffer line = new StringBuffer();
		try {
			byte[] buffer = new byte[2];
			boolean sawContent = false;
			while (true) {
				// One byte is read per call, so a stream that returns 0 bytes keeps the loop
				// going.
				if (input.read(buffer, 0, 1) == -1) {
					return line.toString();
				}
				if (buffer[0] != '\n' && buffer[0] != '\r') {
					sawContent = true;
					line.append((char) (buffer[0] & 0xFF));
				} else if (sawContent) {
					return line.toString();
				}
			}
		} catch (Exception ex) {
			return line.toString();
		}
	}

	/**
	 * Drawing at (-x, -y) moves the region to the origin. On failure a 1x1 image is returned.
	 */
	public static Image cropImage(Image source, int x, int y, int width, int height) {
		try {
			Image result = Image.createImage(width, height);
			result.getGraphics().drawImage(source, -x, -y, Graphics.TOP | Graphics.LEFT);
			return result;
		} catch (Exception ex) {
			return Image.createImage(1, 1);
		}
	}

	public static Image cropScreen(int x, int y, int width, int height) {
		// Copies a region of the off-screen buffer, not of the visible screen.
		return cropImage(MainCanvas.screenImage, x, y, width, height);
	}
}
