/*
 * Opens bundled resources through MainCanvas's class and reads their bytes as text. A null stream
 * or any exception gives null or "".
 */
import java.io.InputStream;

public class ResourceReader {
	public static InputStream openResource(String name) {
		try {
			return MainCanvas.instance.getClass().getResourceAsStream(name);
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

	/**
	 * With skipLeadingBreaks 1, leading CR/LF are skipped and the next break ends the text, so
	 * "\r\nab\ncd" gives "ab". Other bytes become chars of the same value.
	 */
	public static String readText(InputStream input, int mapRussian, int skipLeadingBreaks) {
		try {
			StringBuffer text = new StringBuffer();
			boolean beforeContent = true;
			int value;
			while ((value = input.read()) != -1) {
				if (skipLeadingBreaks == 1 && (value == '\n' || value == '\r')) {
					if (beforeContent) {
						continue;
					}
					return text.toString();
				}
				beforeContent = false;
				// Windows-1251 bytes 0xC0-0xFF map to Cyrillic U+0410-U+044F
				if (mapRussian == 1 && value >= 192 && value <= 255) {
					value += 848;
				}
				text.append((char) value);
			}
			return text.toString();
		} catch (Exception ex) {
			return "";
		}
	}
}
