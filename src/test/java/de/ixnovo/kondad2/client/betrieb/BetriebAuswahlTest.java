/*
 * Tests creating a new Beleg from the start page: a BelegArt is chosen in the combo box, and Neuer
 * Beleg opens ContextBetriebAuswahl. The assertions cover the lists it builds: Betriebe the user
 * may book, Gegenbetriebe that never include the chosen Betrieb, and start years in which both
 * have a BetriebJahr. Anlegen only appears once everything the BelegArt needs is set, and it then
 * opens a ContextBeleg whose labels are checked. Each test adds its own rows or rights to the
 * fresh database of ClientTestBase.
 */
package de.ixnovo.kondad2.client.betrieb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.kondad2.client.ClientTestBase;
import de.ixnovo.kondad2.client.beleg.ContextBeleg;
import de.ixnovo.kondad2.client.main.ContextMain;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.jupiter.api.Test;

/**
 * Neuer Beleg von der Startseite: Betrieb-Auswahl für die gewählte BelegArt, dann der Beleg.
 */
class BetriebAuswahlTest extends ClientTestBase {

    /** Wählt in der Auswahlliste den Eintrag, dessen Text so beginnt, wie ein Benutzer. */
    private void choose(String id, String text) throws Exception {
        // Matching uses the text the renderer shows, since the items are objects. The text is
        // rendered into a throwaway list, and the first prefix match wins.
        JComboBox<Object> combo = component(id);
        run(() -> {
            for (int i = 0; i < combo.getItemCount(); i++) {
                Object item = combo.getItemAt(i);
                String s = ((JLabel) combo.getRenderer().getListCellRendererComponent(new JList<>(), item, i, false, false)).getText();
                if (s.startsWith(text)) {
                    // Setting the index fires the same events as a user selection, so the context
                    // updates its dependent lists.
                    combo.setSelectedIndex(i);
                    return;
                }
            }
            // This is thrown on the EDT. It is not an Exception, so get rethrows it wrapped in an
            // ExecutionException.
            throw new AssertionError(text + " fehlt in " + id);
        });
    }

    private void click(String id) throws Exception {
        JButton button = component(id);
        run(button::doClick);
    }

    private boolean visible(String id) throws Exception {
        // isShowing is false when the component or any ancestor is hidden.
        return get(() -> component(id).isShowing());
    }

    private static List<String> betriebe(Collection<BetriebJahr> list) {
        // Stream order is kept, so these assertions check the order of the lists, not just their
        // content.
        return list.stream().map(BetriebJahr::getBetrieb).collect(Collectors.toList());
    }

    private static List<String> jahre(Collection<Konsolidierungsjahr> list) {
        return list.stream().map(Konsolidierungsjahr::getKonsolidierungsJahr).collect(Collectors.toList());
    }

    @Test
    void neuerBelegC2() throws Exception {
        // Adds the open year 2025, in which 10000 and 20000 exist, and a 30000 that exists only in
        // 2024.
        exec("insert into konsolidierungsjahre (mandant, konsolidierungsjahr, abgeschlossen) values ('0001', '2025', 0)");
        exec("insert into betriebjahr (mandant, betrieb, konsolidierungsjahr, brutto, bezeichnung, konsolidierungsart) values"
                + " ('0001', '10000', '2025', 0, 'Kernverwaltung', 'K'), ('0001', '20000', '2025', 1, 'Stadtwerke', 'V'),"
                + " ('0001', '30000', '2024', 1, 'Bäder GmbH', 'V')");
        choose("cmbBelegArt", "C2");
        click("btnNeuerBeleg");
        ContextBetriebAuswahl ctx = top();
        // jeder Betrieb einmal, der erste vorgewählt; Gegenbetrieb ein anderer
        assertEquals(List.of("10000", "20000", "30000"), betriebe(ctx.betriebe));
        assertEquals("10000", ctx.betrieb.getBetrieb());
        assertEquals(List.of("20000", "30000"), betriebe(ctx.gegenBetriebe));
        assertEquals("20000", ctx.gegenBetrieb.getBetrieb());
        // Jahre, in denen beide ein BetriebJahr haben
        assertEquals(List.of("2024", "2025"), jahre(ctx.konsJahrList));
        assertEquals("2024", ctx.startJahr.getKonsolidierungsJahr());
        assertTrue(visible("btnAnlegen"));

        choose("cmbBetrieb", "30000");
        assertEquals("Bäder GmbH", get(() -> this.<JLabel>component("lblBetrieb").getText()));
        assertEquals(List.of("10000", "20000"), betriebe(ctx.gegenBetriebe));
        assertEquals("20000", ctx.gegenBetrieb.getBetrieb());
        // With 30000 as the Betrieb and 20000 as the Gegenbetrieb, only 2024 is shared.
        assertEquals(List.of("2024"), jahre(ctx.konsJahrList));

        click("btnAnlegen");
        ContextBeleg beleg = top();
        assertEquals("Kondad - Neuer Beleg", get(() -> window.getTitle()));
        assertEquals("C2 - Konzerninterne Verrechnung", get(() -> this.<JLabel>component("lblBelegArt").getText()));
        assertEquals("30000 Bäder GmbH", get(() -> this.<JLabel>component("lblBetrieb").getText()));
        // das BetriebJahr des letzten Jahres
        assertEquals("20000 Stadtwerke", get(() -> this.<JLabel>component("lblGegenbetrieb").getText()));
        assertEquals("2024", get(() -> this.<JLabel>component("lblStartJahr").getText()));
        // ohne Lizenz FAELLE keine Fälle rechts
        assertNull(top("RIGHT"));
        assertNull(beleg.contextFallVerwaltung);
        click("btnZurueck");
        assertTrue(top() instanceof ContextMain);
    }

    /** C2 mit dem offenen Jahr 2025: 10000 in 2024 und 2025, 20000 in 2024, 30000 in 2025. */
    private ContextBetriebAuswahl neuerBelegC2MitJahr2025() throws Exception {
        exec("insert into konsolidierungsjahre (mandant, konsolidierungsjahr, abgeschlossen) values ('0001', '2025', 0)");
        exec("insert into betriebjahr (mandant, betrieb, konsolidierungsjahr, brutto, bezeichnung, konsolidierungsart) values"
                + " ('0001', '10000', '2025', 0, 'Kernverwaltung', 'K'), ('0001', '30000', '2025', 1, 'Bäder GmbH', 'V')");
        choose("cmbBelegArt", "C2");
        click("btnNeuerBeleg");
        return top();
    }

    private List<String> beleg() throws Exception {
        // This must only be called while Anlegen is visible. It returns the Betrieb, Gegenbetrieb
        // and start year labels of the new Beleg.
        click("btnAnlegen");
        return get(() -> List.of(this.<JLabel>component("lblBetrieb").getText(),
                this.<JLabel>component("lblGegenbetrieb").getText(), this.<JLabel>component("lblStartJahr").getText()));
    }

    @Test
    void gegenbetriebNichtDerBetrieb() throws Exception {
        ContextBetriebAuswahl ctx = neuerBelegC2MitJahr2025();
        assertEquals("20000", ctx.gegenBetrieb.getBetrieb());
        // Choosing 20000 as the Betrieb removes it from the Gegenbetriebe, and the first remaining
        // one, 10000, takes its place. The two share only 2024.
        choose("cmbBetrieb", "20000");
        assertEquals(List.of("10000", "30000"), betriebe(ctx.gegenBetriebe));
        assertEquals("10000", ctx.gegenBetrieb.getBetrieb());
        assertEquals(List.of("20000 Stadtwerke Musterstadt GmbH", "10000 Kernverwaltung", "2024"), beleg());
    }

    @Test
    void startjahrAusDerNeuenListe() throws Exception {
        ContextBetriebAuswahl ctx = neuerBelegC2MitJahr2025();
        assertEquals("2024", ctx.startJahr.getKonsolidierungsJahr());
        // 10000 and 30000 share only 2025, so the earlier start year 2024 is replaced by the first
        // entry of the new list.
        choose("cmbGegenbetrieb", "30000");
        assertEquals(List.of("2025"), jahre(ctx.konsJahrList));
        assertEquals("2025", ctx.startJahr.getKonsolidierungsJahr());
        assertEquals(List.of("10000 Kernverwaltung", "30000 Bäder GmbH", "2025"), beleg());
    }

    @Test
    void anlegenNurMitBetrieb() throws Exception {
        exec("insert into benutzer (userid, username) values ('bernd', 'Bernd')");
        // The user holds no right for L1, so the Betrieb list offers nothing to choose.
        exec("insert into berechtigungen (mandant, userid, recht) values ('0001', 'bernd', 'KONZERN_ANZEIGEN'), ('0001', 'bernd', 'BELEG_K1')");
        start("0001", "bernd");
        choose("cmbBelegArt", "L1");
        click("btnNeuerBeleg");
        ContextBetriebAuswahl ctx = top();
        assertNull(ctx.betrieb);
        assertFalse(visible("btnAnlegen"));
    }

    @Test
    void anlegenNurWennAllesGesetzt() throws Exception {
        // ohne offenes Jahr kein Startjahr
        exec("update konsolidierungsjahre set abgeschlossen = 1");
        choose("cmbBelegArt", "C8");
        click("btnNeuerBeleg");
        ContextBetriebAuswahl ctx = top();
        assertTrue(ctx.konsJahrList.isEmpty());
        assertNull(ctx.startJahr);
        assertFalse(get(() -> component("cmbStartJahr").isEnabled()));
        assertFalse(visible("btnAnlegen"));
        click("btnZurueck");
        assertTrue(top() instanceof ContextMain);

        // ohne Recht auf C8 kein Betrieb, also auch kein Gegenbetrieb
        exec("update konsolidierungsjahre set abgeschlossen = 0");
        exec("delete from berechtigungen where recht = 'BELEG_C8'");
        // C8 is still selected on the start page after Zurück, so this reopens the selection for
        // C8.
        click("btnNeuerBeleg");
        ctx = top();
        assertTrue(ctx.betriebe.isEmpty());
        assertNull(ctx.gegenBetrieb);
        assertFalse(get(() -> component("cmbBetrieb").isEnabled()));
        assertFalse(visible("btnAnlegen"));
    }

    @Test
    void k1OhneStartjahrUndGegenbetrieb() throws Exception {
        // ein singulärer Beleg je Betrieb: 10000 hat schon seinen K1
        exec("insert into singulaerebelege (mandant, belegkey, betrieb, belegart) values ('0001', 1, '10000', 'K1')");
        choose("cmbBelegArt", "K1");
        click("btnNeuerBeleg");
        ContextBetriebAuswahl ctx = top();
        assertEquals(List.of("20000"), betriebe(ctx.betriebe));
        assertFalse(visible("cmbStartJahr"));
        assertFalse(visible("cmbGegenbetrieb"));
        assertTrue(visible("btnAnlegen"));
        click("btnAnlegen");
        assertEquals("20000 Stadtwerke Musterstadt GmbH", get(() -> this.<JLabel>component("lblBetrieb").getText()));
        assertFalse(visible("lblStartJahr"));
    }
}
