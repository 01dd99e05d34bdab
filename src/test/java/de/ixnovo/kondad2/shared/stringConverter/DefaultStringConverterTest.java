/*
 * Checks that DefaultStringConverter picks the key and text form by the value's class, and falls
 * back to a plain string for classes it does not know and to null for null.
 */
package de.ixnovo.kondad2.shared.stringConverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.ixnovo.kondad2.pojo.BetriebsKonto;
import de.ixnovo.kondad2.pojo.Gremium;
import de.ixnovo.kondad2.pojo.PersonRecord;
import de.ixnovo.kondad2.shared.enumerations.Geschlecht;
import de.ixnovo.kondad2.shared.enumerations.KontenArt;

import org.junit.jupiter.api.Test;

class DefaultStringConverterTest {

    private final DefaultStringConverter dsc = DefaultStringConverter.getInstance();

    @Test
    void waehltDenConverterNachDerKlasseDesWertes() {
        BetriebsKonto bk = new BetriebsKonto();
        bk.setKontenArt(KontenArt.PASSIVA);
        bk.setAusweis("1.2");
        bk.setKonto("4711");
        // With an Ausweis set, a PASSIVA account's key is "P1.2" rather than its Konto number.
        assertEquals("P1.2", dsc.getKey(bk));
        bk.setAusweis(null);
        // Without an Ausweis, the key falls back to the Konto number.
        assertEquals("4711", dsc.getKey(bk));

        Gremium g = new Gremium();
        g.setGremium("AR");
        g.setBezeichnung("Aufsichtsrat");
        assertEquals("AR", dsc.getKey(g));
        assertEquals("Aufsichtsrat", dsc.getText(g));

        PersonRecord pr = new PersonRecord();
        pr.setPersonid(42L);
        pr.setName("Muster");
        // The personid 42 is zero-padded to five digits.
        assertEquals("00042", dsc.getKey(pr));
        assertEquals("Muster", dsc.getText(pr));

        assertEquals("W", dsc.getKey(Geschlecht.W));
        // For the enum, the key is the constant name and the text is a readable label.
        assertEquals("weiblich", dsc.getText(Geschlecht.W));
    }

    @Test
    void unbekannteKlassenUndNull() {
        // A class with no specific converter is turned into its plain string.
        assertEquals("17", dsc.getKey(17));
        assertEquals("text", dsc.getText("text"));
        // null yields null for both key and text, not an exception.
        assertNull(dsc.getKey(null));
        assertNull(dsc.getText(null));
    }
}
