package de.ixnovo.Basics;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Hashtable;
import java.util.Map;

/**
 * Eine zerlegte Rechenformel aus Zahlen, Variablen, den Operatoren + - * /, Vorzeichen und
 * Klammern, z.B. "(A100 + P2.1) / 2 - PJ_KSTK". Ein Variablenname beginnt mit einem Buchstaben
 * oder "_" und enthält Buchstaben, Ziffern, "_" und "."; er wird in der Variablen-Map so, wie er
 * geschrieben ist, und sonst in Großbuchstaben gesucht (Kontenschlüssel stehen dort groß). Der
 * Wert einer Variablen ist eine Zahl oder ein weiteres FormelParserElement, das dann zuerst
 * berechnet wird. Eine leere Formel ergibt 0, eine Division durch 0 ergibt 0. Funktionen kennt
 * der Parser nicht.
 */
public class FormelParserElement {

    /** Ein Knoten des Formelbaums. */
    private interface Knoten {
        BigDecimal wert(Map<String, Object> variablen, int task) throws Exception;
    }

    private final String formel;
    private final Knoten wurzel;
    /**
     * Parse position, used only while the constructor runs.
     */
    private int pos;

    /**
     * Result of the last compute, valid for the task number stored in task.
     */
    private BigDecimal wert;
    private int task;
    /**
     * Set while this formula evaluates, so a variable that leads back to it is reported as a
     * circular reference.
     */
    private boolean inBerechnung;

    private FormelParserElement(String formel) throws FormelException {
        this.formel = formel;
        if (formel.isBlank()) {
            wurzel = (variablen, task) -> BigDecimal.ZERO;
        } else {
            wurzel = summe();
            // Trailing input must be rejected: "2 3" stops after the 2 and fails with unexpected
            // '3' at position 3.
            if (pos < formel.length())
                throw fehler("unerwartetes Zeichen '" + formel.charAt(pos) + "'");
        }
    }

    /**
     * Liefert die zerlegte Formel; eine schon zerlegte gleiche Formel wird aus der Tabelle genommen.
     *
     * @param formel    Text der Formel
     * @param functions Klassen mit Formelfunktionen (hier nicht ausgewertet)
     * @param parsed    Tabelle der zerlegten Formeln, nach dem Formeltext
     * @param merken    ob eine neu zerlegte Formel in die Tabelle kommt
     * @throws FormelException bei einem Syntaxfehler
     */
    public static FormelParserElement getInstance(String formel, Class<?>[] functions, Hashtable<String, FormelParserElement> parsed, boolean merken) throws FormelException {
        // A cached instance is returned even when merken is false; merken only controls storing a
        // new one. Cached instances share their computed value.
        FormelParserElement fpe = parsed == null ? null : parsed.get(formel);
        if (fpe == null) {
            fpe = new FormelParserElement(formel);
            if (merken && parsed != null)
                parsed.put(formel, fpe);
        }
        return fpe;
    }

    /**
     * Berechnet die Formel mit den Variablen. Innerhalb derselben Task-Nummer wird eine Formel nur
     * einmal berechnet, auch wenn mehrere Formeln sie verwenden.
     *
     * @throws FormelException bei einer unbekannten Variablen, einer Variablen ohne Zahlenwert oder
     *                         einem Zirkelbezug
     */
    public void compute(Map<String, Object> variablen, int task) throws Exception {
        // Within one task the cached value is returned even if another variable map is passed; use
        // a new task number after variables change.
        if (wert != null && this.task == task)
            return;
        inBerechnung = true;
        try {
            wert = wurzel.wert(variablen, task);
            this.task = task;
        } finally {
            // Reset in finally, so a failed computation does not leave the formula looking
            // circular.
            inBerechnung = false;
        }
    }

    //-- Berechnung ------------------------------------------------------------

    private BigDecimal variable(String name, Map<String, Object> variablen, int task) throws Exception {
        // Exact spelling first, then upper case: "pj_kstk" finds the key "PJ_KSTK".
        String key = variablen.containsKey(name) ? name : name.toUpperCase();
        if (!variablen.containsKey(key))
            throw new FormelException("Unbekannte Variable " + name + " in Formel \"" + formel + "\".");
        Object value = variablen.get(key);
        if (value instanceof FormelParserElement) {
            FormelParserElement fpe = (FormelParserElement) value;
            if (fpe.inBerechnung)
                throw new FormelException("Zirkelbezug über Variable " + name + " in Formel \"" + formel + "\".");
            fpe.compute(variablen, task);
            return fpe.wert;
        }
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        // Converted via toString so a Double 0.1 becomes 0.1, not its binary expansion.
        if (value instanceof Number)
            return new BigDecimal(value.toString());
        throw new FormelException("Variable " + name + " in Formel \"" + formel + "\" hat keinen Zahlenwert.");
    }

    private static BigDecimal rechne(char op, BigDecimal a, BigDecimal b) {
        switch (op) {
            case '+': return a.add(b);
            case '-': return a.subtract(b);
            case '*': return a.multiply(b);
            // Only '/' reaches here. DECIMAL64 keeps 16 significant digits: 1/3 gives
            // 0.3333333333333333, and "5/0" gives 0.
            default: return b.signum() == 0 ? BigDecimal.ZERO : a.divide(b, MathContext.DECIMAL64);
        }
    }

    //-- Zerlegung -------------------------------------------------------------

    /** summe := produkt (('+' | '-') produkt)* */
    private Knoten summe() throws FormelException {
        Knoten links = produkt();
        // The loop makes operators left-associative: "8 - 3 - 2" gives 3, not 7.
        for (char op = zeichen(); op == '+' || op == '-'; op = zeichen()) {
            pos++;
            links = verknuepfe(op, links, produkt());
        }
        return links;
    }

    /** produkt := faktor (('*' | '/') faktor)* */
    private Knoten produkt() throws FormelException {
        Knoten links = faktor();
        for (char op = zeichen(); op == '*' || op == '/'; op = zeichen()) {
            pos++;
            links = verknuepfe(op, links, faktor());
        }
        return links;
    }

    /** faktor := ('+' | '-') faktor | '(' summe ')' | zahl | name */
    private Knoten faktor() throws FormelException {
        char c = zeichen();
        if (c == '-' || c == '+') {
            pos++;
            Knoten k = faktor();
            // Signs bind tighter than * and /, and may follow an operator, as in "2 * -3".
            return c == '+' ? k : (variablen, task) -> k.wert(variablen, task).negate();
        }
        if (c == '(') {
            pos++;
            Knoten k = summe();
            if (zeichen() != ')')
                throw fehler("')' erwartet");
            pos++;
            return k;
        }
        int start = pos;
        if (Character.isDigit(c)) {
            while (pos < formel.length() && Character.isDigit(formel.charAt(pos)))
                pos++;
            if (pos < formel.length() && formel.charAt(pos) == '.') {
                pos++;
                // A decimal point needs a following digit: "1." fails, and ".5" is not taken as a
                // number.
                if (pos >= formel.length() || !Character.isDigit(formel.charAt(pos)))
                    throw fehler("Ziffer erwartet");
                while (pos < formel.length() && Character.isDigit(formel.charAt(pos)))
                    pos++;
            }
            BigDecimal zahl = new BigDecimal(formel.substring(start, pos));
            return (variablen, task) -> zahl;
        }
        if (Character.isLetter(c) || c == '_') {
            while (pos < formel.length() && (Character.isLetterOrDigit(formel.charAt(pos)) || formel.charAt(pos) == '_' || formel.charAt(pos) == '.'))
                pos++;
            String name = formel.substring(start, pos);
            return (variablen, task) -> variable(name, variablen, task);
        }
        throw fehler(c == 0 ? "Zahl, Variable oder '(' erwartet" : "unerwartetes Zeichen '" + c + "'");
    }

    private static Knoten verknuepfe(char op, Knoten links, Knoten rechts) {
        // The left operand is evaluated before the right one.
        return (variablen, task) -> rechne(op, links.wert(variablen, task), rechts.wert(variablen, task));
    }

    /** Überspringt Leerraum und liefert das nächste Zeichen, am Ende 0. */
    private char zeichen() {
        while (pos < formel.length() && Character.isWhitespace(formel.charAt(pos)))
            pos++;
        return pos < formel.length() ? formel.charAt(pos) : 0;
    }

    private FormelException fehler(String text) {
        // Position is 1-based: "2 + )" reports position 5.
        return new FormelException("Formel \"" + formel + "\": " + text + " an Stelle " + (pos + 1) + ".");
    }
}
