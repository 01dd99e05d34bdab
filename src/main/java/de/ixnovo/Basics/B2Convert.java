package de.ixnovo.Basics;

/**
 * Umwandlungen von Texten.
 */
public class B2Convert {

    /**
     * Füllt den Text rechts mit dem Zeichen auf die Länge auf.
     */
    public static String fill(String text, int len, char c) {
        // Longer text is returned unchanged; fill("AB", 4, '0') gives "AB00".
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() < len)
            sb.append(c);
        return sb.toString();
    }
}
