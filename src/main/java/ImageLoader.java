import javax.microedition.lcdui.Image;

class ImageLoader {
	/**
	 * Decodes an image held in a String. An unsupported format throws IllegalArgumentException.
	 */
	public static Image loadImage(String data) {
		return Image.createImage(data.getBytes(), 0, data.length());
	}
}
