/*
 * Decodes image data held in a string's bytes in the platform encoding.
 */
import javax.microedition.lcdui.Image;

class ImageLoader {
	public static Image loadImage(String data) {
		byte[] bytes = data.getBytes();
		return Image.createImage(bytes, 0, bytes.length);
	}
}
