/*
 * Checks how HNumRoutine renumbers hierarchical headings, for example 4.2 under 4, into gap-free
 * numbers within each level. Each test passes the heading list to sort and reads the map from old
 * to new number. Digits stay digits, letters stay letters and Roman numerals stay Roman, while
 * words and separators are kept. When letters run out, an error is stored under the heading in an
 * optional error map.
 */
package de.ixnovo.kondad2.server.services.berichtsDokumentService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HNumRoutineTest {

    /**
     * Sorts with no error map, so errors are dropped.
     */
    private static Map<String, String> sort(String... nums) {
        return new HNumRoutine("2024").sort(Arrays.asList(nums), null);
    }

    @Test
    void ziffernWerdenJeEbeneLueckenlosUndNumerischSortiertNeuNummeriert() {
        // The duplicate 4 and the null entry add no keys, which leaves five entries.
        Map<String, String> m = sort("4", "1", "1.3", "4.2", "10", "4", null);
        assertEquals("1", m.get("1"));
        // Numbers restart at 1 under each parent, so 1.3 becomes 1.1.
        assertEquals("1.1", m.get("1.3"));
        assertEquals("2", m.get("4"));
        assertEquals("2.1", m.get("4.2"));
        // 10 sorts after 4 by value, not as text, and so becomes 3.
        assertEquals("3", m.get("10"));
        assertEquals(5, m.size());
    }

    @Test
    void buchstabenUndRoemischeZahlenBehaltenIhreArt() {
        Map<String, String> m = sort("B", "B.II", "B.II.3", "D", "D.V");
        assertEquals("A", m.get("B"));
        assertEquals("A.I", m.get("B.II"));
        // The third level keeps digits, renumbered from 3 to 1 under B.II.
        assertEquals("A.I.1", m.get("B.II.3"));
        assertEquals("B", m.get("D"));
        assertEquals("B.I", m.get("D.V"));
    }

    @Test
    void woerterUndTrennzeichenBleibenStehenFehlendeEltern() {
        Map<String, String> m = sort("AKTIVA", "10 a", "10 c", "2", "1.");
        assertEquals("AKTIVA", m.get("AKTIVA"));
        assertEquals("1.", m.get("1."));
        assertEquals("2", m.get("2"));
        // "10" selbst fehlt, zählt aber als Eltern der Unterausweise mit
        assertEquals("3 a", m.get("10 a"));
        // 10 c becomes b because sub-letters are also renumbered without gaps, while the space and
        // the letter form stay.
        assertEquals("3 b", m.get("10 c"));
    }

    @Test
    void mehrAls26BuchstabenMeldetFehlerUndBehaeltDieNummer() {
        // 26 capitals A to Z and a lower-case a, 27 letter headings in all.
        List<String> nums = new java.util.ArrayList<>();
        for (char c = 'A'; c <= 'Z'; c++)
            nums.add(String.valueOf(c));
        nums.add("a");
        Map<Object, Throwable> errors = new HashMap<>();
        Map<String, String> m = new HNumRoutine("2024").sort(nums, errors);
        // The lower-case a takes the next free letter, b.
        assertEquals("b", m.get("a"));
        assertEquals("Z", m.get("Z"));
        assertEquals(1, errors.size());
        // Exactly one error, stored under Z, with a message that starts with the year given to the
        // constructor.
        assertTrue(errors.get("Z").getMessage().startsWith("Nummerierung 2024:"));
        // ohne Fehler-Map wird der Fehler nur übergangen
        assertEquals("Z", new HNumRoutine("x").sort(nums, null).get("Z"));
    }
}
