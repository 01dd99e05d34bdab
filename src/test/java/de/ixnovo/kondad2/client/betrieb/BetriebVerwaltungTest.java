/*
 * Drives the Betriebe screen through its contexts and the Swing table. The fixture inserts rows,
 * then oeffnen fires the konzern and betriebe actions and keeps the resulting top context in ctx.
 * The helpers read the visible table rows as pipe-joined strings, find a BetriebJahr in the model
 * by Betrieb and year (a null year is the header row of a Betrieb), and select a model row in the
 * view. Whenever a test changes permissions or the app mode in the database, it calls start and
 * oeffnen again before it asserts anything. The last tests open the Ändern dialog from row
 * 10000/2024 and check what Speichern and Abbrechen leave in the table.
 */
package de.ixnovo.kondad2.client.betrieb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.kondad2.client.ClientTestBase;
import de.ixnovo.kondad2.pojo.BetriebJahr;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Betriebe: die Betriebe des Mandanten mit ihren Jahren darunter, Auf- und Zuklappen, Suche und
 * Konsolidierungsart, die Knöpfe nach Rechten und AppMode, die Kennzeichen der Spalten; Betrieb
 * ändern: Bezeichnung und (im Gesamtabschluss, solange kein fertiger C2-Beleg besteht) Brutto.
 */
class BetriebVerwaltungTest extends ClientTestBase {

    /**
     * Set by each oeffnen, so after a new start the helpers use the freshly opened screen, not the
     * old one.
     */
    ContextBetriebVerwaltung ctx;

    @BeforeEach
    void daten() throws Exception {
        // The year 2023 is closed. 10000 gets a second year with an older name, and 30000 a 2024
        // year with Konsolidierungsart E.
        exec("insert into konsolidierungsjahre (mandant, konsolidierungsjahr, abgeschlossen) values ('0001', '2023', 1)");
        exec("insert into betriebjahr (mandant, betrieb, konsolidierungsjahr, brutto, bezeichnung, konsolidierungsart) values "
                + "('0001', '10000', '2023', 0, 'Kernverwaltung alt', 'K'), ('0001', '30000', '2024', 0, 'Bad GmbH', 'E')");
        // This konto row for 20000/2024 is what puts the X into the Kontenplan column of that year
        // in the expanded lists below.
        exec("insert into betriebskonto (mandant, betrieb, konsolidierungsjahr, kontenart, lfdnr, konto) values ('0001', '20000', '2024', 'BILANZ', 1, '0100')");
        oeffnen();
    }

    private void oeffnen() throws Exception {
        // Order matters: betriebe is fired on the context that konzern put on top.
        action(top(), "konzern");
        action(top(), "betriebe");
        ctx = top();
    }

    /** Die sichtbaren Zeilen der Tabelle, ihre Zellen (ohne die Knopf-Spalte) mit | verbunden. */
    private List<String> zeilen() throws Exception {
        return get(() -> {
            JTable t = component("tblBetriebe");
            List<String> list = new ArrayList<>();
            for (int r = 0; r < t.getRowCount(); r++) {
                StringJoiner j = new StringJoiner("|");
                // Starts at column 1 to skip the button column. Null cells become "", so empty
                // cells still keep their separators, e.g. the collapsed header
                // "10000||Kernverwaltung|||".
                for (int c = 1; c < t.getColumnCount(); c++)
                    j.add(Objects.toString(t.getValueAt(r, c), ""));
                list.add(j.toString());
            }
            return list;
        });
    }

    private BetriebJahr zeile(String betrieb, String jahr) throws Exception {
        // Objects.equals lets a null jahr match the header row of a Betrieb. If no row matches,
        // findFirst().get() throws NoSuchElementException.
        return get(() -> ctx.model.rowValues().stream().filter(bj -> bj.getBetrieb().equals(betrieb) && Objects.equals(bj.getKonsolidierungsjahr(), jahr)).findFirst().get());
    }

    /** Wählt die Zeile in der Tabelle wie mit der Maus. */
    private void waehle(String betrieb, String jahr) throws Exception {
        BetriebJahr bj = zeile(betrieb, jahr);
        run(() -> {
            JTable t = component("tblBetriebe");
            // The model index must be converted because the table sorts and filters. A row hidden
            // in a collapsed Betrieb converts to -1, and then the selection call throws, which is
            // why callers expand first.
            int row = t.convertRowIndexToView(ctx.model.getRowIndexFrom(bj));
            t.setRowSelectionInterval(row, row);
        });
    }

    private void text(String id, String text) throws Exception {
        run(() -> this.<JTextField>component(id).setText(text));
    }

    private boolean sichtbar(String id) throws Exception {
        // A button counts only if it is both visible and enabled, so a greyed-out button reads as
        // false.
        return get(() -> component(id).isVisible() && component(id).isEnabled());
    }

    @Test
    void betriebeMitIhrenJahrenAufUndZu() throws Exception {
        assertEquals("Kondad - Betriebe", get(() -> window.getTitle()));
        // At first every Betrieb is collapsed to one header row with an empty year column.
        assertEquals(List.of("10000||Kernverwaltung|||", "20000||Stadtwerke Musterstadt GmbH|||", "30000||Bad GmbH|||"), zeilen());

        // Expanding 10000 blanks the name on its header row and lists its two years below it, in
        // year order.
        action(ctx, "toggleDetail", zeile("10000", null));
        assertEquals(List.of("10000|||||", "10000|2023|Kernverwaltung alt|K||", "10000|2024|Kernverwaltung|K||",
                "20000||Stadtwerke Musterstadt GmbH|||", "30000||Bad GmbH|||"), zeilen());
        // A second toggleDetail on the same header row collapses it again.
        action(ctx, "toggleDetail", zeile("10000", null));
        assertEquals(3, zeilen().size());

        // toggleAll expands all three Betriebe: 3 headers + 4 year rows = 7 rows.
        action(ctx, "toggleAll");
        // Brutto und Kontenplan (KP) als X
        assertEquals(List.of("10000|||||", "10000|2023|Kernverwaltung alt|K||", "10000|2024|Kernverwaltung|K||",
                "20000|||||", "20000|2024|Stadtwerke Musterstadt GmbH|V|X|X", "30000|||||", "30000|2024|Bad GmbH|E||"), zeilen());
        action(ctx, "toggleAll");
        assertEquals(3, zeilen().size());

        action(ctx, "close");
        assertEquals("Kondad - Konzern", get(() -> window.getTitle()));
    }

    @Test
    void sucheUndKonsolidierungsartSchraenkenEin() throws Exception {
        // Enter im Suchfeld
        text("edtFilter", "stadtwerke");
        // postActionEvent acts like pressing Enter in the field. The search ignores case:
        // "stadtwerke" finds "Stadtwerke".
        run(() -> this.<JTextField>component("edtFilter").postActionEvent());
        assertEquals(List.of("20000||Stadtwerke Musterstadt GmbH|||"), zeilen());
        text("edtFilter", "");
        // Emptying the field and firing search removes the filter again.
        action(ctx, "search");
        action(ctx, "toggleAll");
        assertEquals(7, zeilen().size());

        // GA: V (v, V, VV), E und K; N und F nur im Konzernreporting
        assertFalse(get(() -> component("chkKonsArtN").isVisible() || component("chkKonsArtF").isVisible()));
        // K starts selected, so this click deselects it and hides Betrieb 10000 entirely, header
        // row included.
        klick("chkKonsArtK");
        assertFalse(get(() -> this.<JCheckBox>component("chkKonsArtK").isSelected()));
        assertEquals(List.of("20000|||||", "20000|2024|Stadtwerke Musterstadt GmbH|V|X|X", "30000|||||", "30000|2024|Bad GmbH|E||"), zeilen());
        klick("chkKonsArtV");
        assertEquals(List.of("30000|||||", "30000|2024|Bad GmbH|E||"), zeilen());
        // With only V off: 10000 (header + 2 years) and 30000 (header + 1 year) = 5 rows.
        klick("chkKonsArtK");
        assertEquals(5, zeilen().size());
    }

    @Test
    void knoepfeNachRechtenUndAppMode() throws Exception {
        action(ctx, "toggleAll");
        // 10000/2024 has no Betriebskonten, so only Ändern is offered, not Kontenplan.
        waehle("10000", "2024");
        assertTrue(sichtbar("btnAendern"));
        assertFalse(sichtbar("btnKontenplan") || sichtbar("btnAbleitungen") || sichtbar("btnLeistungsplan"));
        waehle("20000", "2024");
        assertTrue(sichtbar("btnAendern") && sichtbar("btnKontenplan"));
        // abgeschlossenes Jahr; Zeile eines Betriebs
        waehle("10000", "2023");
        assertFalse(sichtbar("btnAendern"));
        // A null year selects the header row of 20000, and header rows get none of the year
        // buttons.
        waehle("20000", null);
        assertFalse(sichtbar("btnAendern") || sichtbar("btnKontenplan"));

        // ohne KONZERN_VERWALTEN nur Ansicht
        exec("delete from berechtigungen where recht = 'KONZERN_VERWALTEN'");
        // Logging in again is needed so that the deleted permission applies to the reopened
        // screen.
        start("0001", "admin");
        oeffnen();
        action(ctx, "toggleAll");
        waehle("20000", "2024");
        assertFalse(sichtbar("btnAendern") || sichtbar("btnKontenplan"));

        // Konzernreporting: Ableitungen (aktiv mit Ableitungsbegriffen des Jahres), Leistungsplan,
        // Spalten BW und LP statt Brutto
        exec("insert into berechtigungen (mandant, userid, recht) values ('0001', 'admin', 'KONZERN_VERWALTEN')");
        exec("update mandanten set appmode = 'KR'");
        // Ableitungen are inserted for 10000 and for the '-----' row of 2024. Leistungszahlen are
        // inserted only for 10000.
        exec("insert into ableitung (mandant, betrieb, konsolidierungsjahr, name) values ('0001', '-----', '2024', 'A'), ('0001', '10000', '2024', 'B')");
        exec("insert into leistungszahl (mandant, betrieb, konsolidierungsjahr, lfdnr) values ('0001', '10000', '2024', 1)");
        start("0001", "admin");
        oeffnen();
        action(ctx, "toggleAll");
        // (E gibt es hier nicht)
        assertEquals(List.of("10000||||||", "10000|2023|Kernverwaltung alt|K|||", "10000|2024|Kernverwaltung|K||X|X",
                "20000||||||", "20000|2024|Stadtwerke Musterstadt GmbH|V|X||"), zeilen());
        waehle("10000", "2024");
        assertTrue(sichtbar("btnAendern") && sichtbar("btnKontenplan") && sichtbar("btnAbleitungen") && sichtbar("btnLeistungsplan"));
        waehle("20000", "2024");
        assertFalse(sichtbar("btnAendern") || sichtbar("btnKontenplan"));
        assertTrue(sichtbar("btnAbleitungen") && sichtbar("btnLeistungsplan"));
        // N is offered in this mode and E is not, the reverse of the first fixture.
        assertTrue(get(() -> component("chkKonsArtN").isVisible() && !component("chkKonsArtE").isVisible()));
    }

    /** Wählt 10000/2024 und klickt Ändern. */
    private ContextBetriebAendern aendern() throws Exception {
        // Expands only when nothing is open, since a second call would otherwise collapse the rows
        // and waehle could not find 10000/2024.
        if (get(() -> ctx.openBetriebLines.isEmpty()))
            action(ctx, "toggleAll");
        waehle("10000", "2024");
        klick("btnAendern");
        return top();
    }

    @Test
    void aendernSpeichertBezeichnungUndBrutto() throws Exception {
        ContextBetriebAendern dialog = aendern();
        assertEquals("Betrieb ändern", dialog.getCaption());
        assertEquals("Kernverwaltung", get(() -> this.<JTextField>component("edtBezeichnung").getText()));
        // Brutto is editable here because no finished C2 Beleg exists in this fixture.
        assertTrue(get(() -> component("chkBrutto").isVisible() && component("chkBrutto").isEnabled()));

        text("edtBezeichnung", "Kernverwaltung Nord");
        klick("chkBrutto");
        klick("btnSpeichern");
        assertSame(ctx, top());
        // neu aus der Datenbank gelesen
        assertEquals("10000|2024|Kernverwaltung Nord|K|X|", zeilen().get(2));

        // ein zweites Ändern der noch gewählten Zeile zeigt die neuen Werte; Abbrechen ändert nichts
        klick("btnAendern");
        assertEquals("Kernverwaltung Nord", get(() -> this.<JTextField>component("edtBezeichnung").getText()));
        text("edtBezeichnung", "verworfen");
        // ein Betrieb, der inzwischen angelegt wurde, erscheint nach dem Dialog
        exec("insert into betriebjahr (mandant, betrieb, konsolidierungsjahr, brutto, bezeichnung, konsolidierungsart) values ('0001', '40000', '2024', 0, 'Neu GmbH', 'V')");
        klick("btnAbbrechen");
        assertSame(ctx, top());
        assertEquals("10000|2024|Kernverwaltung Nord|K|X|", zeilen().get(2));
        action(ctx, "toggleDetail", zeile("40000", null));
        // The 7 expanded rows stay open, and the new 40000 arrives collapsed at index 7. Expanding
        // it puts its header at 7 and its year at 8.
        assertEquals(List.of("40000|||||", "40000|2024|Neu GmbH|V||"), zeilen().subList(7, 9));
    }

    @Test
    void aendernFehlerBeimSpeichernLaesstDenDialogOffen() throws Exception {
        ContextBetriebAendern dialog = aendern();
        // The row is removed under the open dialog, so saving cannot find it.
        exec("delete from betriebjahr where betrieb = '10000' and konsolidierungsjahr = '2024'");
        klick("btnSpeichern");
        // A failed save keeps the dialog on top and shows the error in the status line.
        assertSame(dialog, top());
        assertEquals("Betrieb \"10000\" im Jahr 2024 nicht gefunden.", status());
    }

    @Test
    void aendernBruttoNurImGesamtabschlussOhneFertigeC2Belege() throws Exception {
        exec("insert into konzerninterneverrechnungen (mandant, belegkey, betrieb, belegart) values ('0001', 1, '10000', 'C2')");
        // Period status F on a C2 Beleg of 10000 in 2024 is the case that locks Brutto.
        exec("insert into belegperioden (mandant, belegkey, konsolidierungsjahr, periode, status) values ('0001', 1, '2024', '01', 'F')");
        aendern();
        assertTrue(get(() -> component("chkBrutto").isVisible()));
        assertFalse(get(() -> component("chkBrutto").isEnabled()));
        klick("btnAbbrechen");

        // im Konzernreporting gibt es Brutto nicht
        exec("update mandanten set appmode = 'KR'");
        // The new app mode is read only after logging in again.
        start("0001", "admin");
        oeffnen();
        aendern();
        assertFalse(get(() -> component("chkBrutto").isVisible()));
    }
}
