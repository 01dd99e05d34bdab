/*
 * Checks how FormelParserElement parses and computes formulas. A shared Hashtable caches parsed
 * formulas by their text. A variable map supplies numbers, or further formulas, under upper-case
 * keys. The tests cover accepted syntax, caching, unknown and non-numeric variables, formulas that
 * refer to formulas, cycles, and error positions.
 */
package de.ixnovo.Basics;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FormelParserElementTest {

    private final Hashtable<String, FormelParserElement> parsed = new Hashtable<>();
    /**
     * A mutable copy so that tests can add or replace variables; one value is an Integer and one
     * key contains a dot, and both are expected to work.
     */
    private final Map<String, Object> variablen = new HashMap<>(Map.of("A100", BigDecimal.ONE, "P2.1", 2));

    private void compute(String formel) throws Exception {
        FormelParserElement.getInstance(formel, null, parsed, true).compute(variablen, 1);
    }

    @Test
    void validFormulasPass() {
        assertDoesNotThrow(() -> compute("-(A100 + P2.1) * 2.5 / 3 - +1"));
        // Kontenschlüssel stehen groß in der Map, die Formel darf sie klein schreiben
        assertDoesNotThrow(() -> compute("a100*p2.1"));
        // nicht endende Division und Division durch 0 führen zu keinem Fehler
        assertDoesNotThrow(() -> compute("A100/(A100-A100) + 1/3"));
        // A blank formula is expected to compute without error.
        assertDoesNotThrow(() -> compute("  "));
    }

    @Test
    void sameFormulaIsParsedOnce() throws Exception {
        FormelParserElement fpe = FormelParserElement.getInstance("A100+1", null, parsed, true);
        // The same text returns the same cached object; the call with false for A100+2 is expected
        // to leave the cache at one entry.
        assertSame(fpe, FormelParserElement.getInstance("A100+1", null, parsed, true));
        assertEquals(1, parsed.size());
        FormelParserElement.getInstance("A100+2", null, parsed, false);
        assertEquals(1, parsed.size());
    }

    @Test
    void unknownVariableIsNamed() {
        Exception e = assertThrows(FormelException.class, () -> compute("A100 + X_1"));
        // The message names the unknown variable and the formula text as written.
        assertEquals("Unbekannte Variable X_1 in Formel \"A100 + X_1\".", e.getMessage());
    }

    @Test
    void referencedFormulaIsComputedWithItsOwnErrors() throws Exception {
        variablen.put("UMSATZ", FormelParserElement.getInstance("A100 * 2", null, parsed, true));
        variablen.put("FEHLT", FormelParserElement.getInstance("A999", null, parsed, true));
        assertDoesNotThrow(() -> compute("UMSATZ - 1"));
        Exception e = assertThrows(FormelException.class, () -> compute("UMSATZ + FEHLT"));
        // The error comes from the referenced formula, so the message shows its text "A999", not
        // the outer "UMSATZ + FEHLT".
        assertEquals("Unbekannte Variable A999 in Formel \"A999\".", e.getMessage());
    }

    @Test
    void cycleIsRefused() throws Exception {
        variablen.put("X", FormelParserElement.getInstance("Y + 1", null, parsed, true));
        variablen.put("Y", FormelParserElement.getInstance("A100 * X", null, parsed, true));
        Exception e = assertThrows(FormelException.class, () -> compute("X"));
        // X refers to Y and Y refers back to X, so computing X reaches X again while inside Y; the
        // message names X and the formula of Y.
        assertEquals("Zirkelbezug über Variable X in Formel \"A100 * X\".", e.getMessage());
        // die Formeln bleiben danach berechenbar, wenn der Bezug aufgelöst ist
        variablen.put("Y", BigDecimal.TEN);
        // Once Y is replaced with a number, no state left over from the cycle may block the
        // computation.
        assertDoesNotThrow(() -> compute("X"));
    }

    @Test
    void variableWithoutNumberIsRefused() {
        variablen.put("TEXT", "abc");
        Exception e = assertThrows(FormelException.class, () -> compute("TEXT*2"));
        // A String variable fails because a number is needed; only part of the message is checked.
        assertTrue(e.getMessage().contains("hat keinen Zahlenwert"));
    }

    @Test
    void syntaxErrorsNameThePosition() {
        // Positions count from 1: the six-character "A100 +" ends after its operator, so the
        // operand is expected at 7, and in "A100 A200" the second A is the sixth character.
        assertEquals("Formel \"A100 +\": Zahl, Variable oder '(' erwartet an Stelle 7.",
                assertThrows(FormelException.class, () -> compute("A100 +")).getMessage());
        assertEquals("Formel \"(A100\": ')' erwartet an Stelle 6.",
                assertThrows(FormelException.class, () -> compute("(A100")).getMessage());
        assertEquals("Formel \"A100 A200\": unerwartetes Zeichen 'A' an Stelle 6.",
                assertThrows(FormelException.class, () -> compute("A100 A200")).getMessage());
        assertEquals("Formel \"1.+2\": Ziffer erwartet an Stelle 3.",
                assertThrows(FormelException.class, () -> compute("1.+2")).getMessage());
        assertThrows(FormelException.class, () -> compute("A100 % 2"));
        assertThrows(FormelException.class, () -> compute("SUMME(A100)"));
        assertThrows(FormelException.class, () -> compute("A100 */ 2"));
        // No formula that failed to parse may stay in the cache.
        assertTrue(parsed.isEmpty());
    }
}
