/**
 * Removes leading and trailing characters at or below the space character from a string.
 */
class Codec {
	public static String trim(String value) {
		return value.trim();
	}
}
