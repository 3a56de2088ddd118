/**
 * The program's hidden strings stay hidden: decode gives the string back as it is (a Server-URL
 * attribute names the server instead), and so does convert, since /about.txt ships as plain text.
 */
class Decoder {
	/**
	 * Returns its argument unchanged for every input, the empty string included.
	 */
	public static String decode(String value) {
		return value;
	}

	public static String convert(String value) {
		return value;
	}
}
