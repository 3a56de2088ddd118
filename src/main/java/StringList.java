/*
 * Keeps one shared Vector of strings for all callers. split rebuilds it from text using the
 * delimiter's first character, and get, set and size work on that result. Empty pieces are
 * dropped, so "a||b|" with "|" gives just "a" and "b".
 */
import java.util.Vector;

public class StringList {

    public static Vector items = new Vector();

    public static int size() {
        return items.size();
    }

    public static String get(int index) {
        return (String) items.elementAt(index);
    }

    public static void set(String value, int index) {
        items.setElementAt(value, index);
    }

    public static void clear() {
        items.removeAllElements();
        
        // Asks the VM to collect garbage after the list is emptied.
        System.gc();
    }

    public static void split(String text, String delimiter) {
        items.removeAllElements();

        // Only the first character of the delimiter is used; an empty delimiter throws.
        char splitChar = delimiter.charAt(0);
        int textLength = text.length();
        String currentItem = "";

        for (int i = 0; i < textLength; i++) {
            char currentChar = text.charAt(i);

            if (currentChar == splitChar) {
                // Empty pieces are dropped, so runs of delimiters and leading or trailing
                // delimiters add nothing.
                if (currentItem.length() > 0) {
                    items.addElement(currentItem);
                    currentItem = "";
                }
            } else {
                currentItem = currentItem + String.valueOf(currentChar);
            }
        }

        if (currentItem.length() > 0) {
            items.addElement(currentItem);
        }
    }

}
