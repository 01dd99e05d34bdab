package de.ixnovo.Basics;

/**
 * Fehler beim Zerlegen oder Berechnen einer Formel des FormelParserElement; die Meldung nennt die
 * Formel und die Stelle oder die Variable.
 */
public class FormelException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message already names the formula and the position or variable; it is shown unchanged.
     */
    public FormelException(String message) {
        super(message);
    }
}
