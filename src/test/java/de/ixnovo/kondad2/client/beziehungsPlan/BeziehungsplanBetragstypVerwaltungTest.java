/*
 * Tests the Beziehungsplan/Betragstypen screen, opened from Grunddaten with the closed year 2023
 * filled and 2024 empty. The helpers read all cells of a table, select a year by list index,
 * switch tabs by title, type a search and press Enter, and query the database into the same
 * pipe-joined form. The tests cover how the year list is rendered and flagged, both tabs with
 * their searches, copying from the previous year, saving and resetting, export and import of each
 * sheet, import errors, the prompt on leaving with changes, and the read-only closed year. The
 * import error cases check that nothing reaches the tree, the flags or the database.
 */
package de.ixnovo.kondad2.client.beziehungsPlan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.Office.excel.ExcelFormat;
import de.ixnovo.Office.excel.ExcelPojoExport;
import de.ixnovo.Office.excel.ExcelPojoSheet;
import de.ixnovo.kondad2.client.ClientTestBase;
import de.ixnovo.kondad2.client.belegFehler.ContextBelegFehler;
import de.ixnovo.kondad2.client.main.grunddaten.ContextGrunddaten;
import de.ixnovo.kondad2.pojo.Beziehungsplanzeile;

import java.awt.Color;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Beziehungsplan / Betragstypen (aus Grunddaten): die Jahre mit ihren Kennzeichen, die beiden
 * Reiter mit ihren Suchfeldern, Speichern, Zurücksetzen, Kopieren aus dem Vorjahr, Export und
 * Import (Fehler in ContextBelegFehler), die Rückfrage beim Verlassen, das abgeschlossene Jahr.
 */
class BeziehungsplanBetragstypVerwaltungTest extends ClientTestBase {

    /**
     * The screen context that each test acts on and whose fields it inspects directly.
     */
    ContextBeziehungsplanBetragstypVerwaltung ctx;

    @BeforeEach
    void daten() throws Exception {
        // 2023 abgeschlossen, mit Beziehungsplan und Betragstypen; 2024 (aktive Periode) leer
        exec("insert into konsolidierungsjahre (mandant, konsolidierungsjahr, abgeschlossen) values ('0001', '2023', 1)");
        // The third row has no Beziehungsnummer but does have Betrieb and Gegenbetrieb, which
        // makes it valid.
        exec("insert into beziehungsplanzeilen (mandant, konsolidierungsjahr, lfdnr, beznum, bezeichnung, betrieb, gegenbetrieb) values "
                + "('0001', '2023', 1, '1', 'Kernhaushalt', null, null), ('0001', '2023', 2, '1.1', 'Stadtwerke', '10000', '20000'), "
                + "('0001', '2023', 3, null, 'Bäder', '10000', '30000')");
        exec("insert into betragstypen (mandant, konsolidierungsjahr, lfdnr, betragstyp, bezeichnung, bezeichnung2) values "
                + "('0001', '2023', 0, 'ER', 'Erträge', 'Umsatzerlöse'), ('0001', '2023', 1, 'AU', 'Aufwand', 'Material')");
        action(top(), "grunddaten");
        klick("btnBeziehungsplan");
        // After the btnBeziehungsplan click the new screen is on top.
        ctx = top();
    }

    /** Die sichtbaren Zeilen der Tabelle, ihre Zellen mit | verbunden. */
    private List<String> zeilen(String id) throws Exception {
        return get(() -> {
            JTable t = component(id);
            List<String> list = new ArrayList<>();
            for (int r = 0; r < t.getRowCount(); r++) {
                StringJoiner j = new StringJoiner("|");
                // Unlike the Betriebe tests, starts at column 0, because these tables have no
                // button column.
                for (int c = 0; c < t.getColumnCount(); c++)
                    j.add(Objects.toString(t.getValueAt(r, c), ""));
                list.add(j.toString());
            }
            return list;
        });
    }

    /** Wählt das Jahr in der Liste wie mit der Maus. */
    private void jahr(int index) throws Exception {
        // Changing the selection runs the year switch and can trigger the unsaved-changes prompt,
        // answered in advance with confirm.
        run(() -> this.<JList<?>>component("lstJahre").setSelectedIndex(index));
    }

    private void seite(String titel) throws Exception {
        run(() -> {
            JTabbedPane tabs = component("tabSeiten");
            tabs.setSelectedIndex(tabs.indexOfTab(titel));
        });
    }

    private void suche(String id, String text) throws Exception {
        run(() -> {
            JTextField field = component(id);
            field.setText(text);
            // The action event runs the search as Enter would.
            field.postActionEvent();
        });
    }

    private boolean sichtbar(String id) throws Exception {
        return get(() -> component(id).isVisible() && component(id).isEnabled());
    }

    private List<String> db(String select) throws Exception {
        List<String> list = new ArrayList<>();
        ResultSet rs = sql.executeQuery(select, new Object[0]);
        try {
            while (rs.next()) {
                StringJoiner j = new StringJoiner("|");
                // JDBC columns start at 1. A null becomes "", as in "3||Bäder" for the row without
                // a number.
                for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
                    j.add(Objects.toString(rs.getString(c), ""));
                list.add(j.toString());
            }
        } finally {
            sql.close(rs);
        }
        return list;
    }

    @Test
    void jahreMitIhrenKennzeichen() throws Exception {
        assertEquals("Kondad - Beziehungsplan / Betragstypen", get(() -> window.getTitle()));
        // das Jahr der aktiven Periode ist gewählt und fett, das abgeschlossene grau
        List<String> zellen = get(() -> {
            JList<Object> list = component("lstJahre");
            List<String> l = new ArrayList<>();
            for (int i = 0; i < list.getModel().getSize(); i++) {
                // The renderer is called directly with selected and focus false, so color and font
                // come from the year's state rather than the selection.
                JLabel c = (JLabel) list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(i), i, false, false);
                // Example: the closed year becomes "2023 grau"; the year of the active period
                // becomes "2024 fett".
                l.add(c.getText() + (c.getForeground().equals(Color.lightGray) ? " grau" : "") + (c.getFont().isBold() ? " fett" : ""));
            }
            return l;
        });
        assertEquals("2023 grau", zellen.get(0).replace(" fett", "")); // (Metal schreibt Listen fett)
        assertEquals("2024 fett", zellen.get(1));
        assertEquals("2024", ctx.selectedJahr.getKonsolidierungsJahr());
        // Index 1 is 2024, preselected as the year of the active period.
        assertEquals(1, get(() -> this.<JList<?>>component("lstJahre").getSelectedIndex()));
        // Kennzeichen: Jahre mit Beziehungsplan bzw. Betragstypen
        assertEquals(List.of("2023"), ctx.beziehungsplanFlags);
        assertEquals(List.of("2023"), ctx.betragstypFlags);
        assertEquals(List.of(), zeilen("tblBeziehungsplan"));
        assertTrue(sichtbar("btnCopy"));
    }

    @Test
    void zweiSeitenJeMitSuche() throws Exception {
        jahr(0);
        // A null beznum shows as an empty first cell, and a Beziehungsplan row with no Betrieb
        // leaves the last two cells empty.
        assertEquals(List.of("1|Kernhaushalt||", "1.1|Stadtwerke|10000|20000", "|Bäder|10000|30000"), zeilen("tblBeziehungsplan"));
        // Mixed case still matches: the search ignores case.
        suche("edtFilterBezPlan", "stadtWERKE");
        assertEquals(List.of("1.1|Stadtwerke|10000|20000"), zeilen("tblBeziehungsplan"));
        assertFalse(get(() -> component("edtFilterBetrTyp").isVisible()));

        seite("Betragstypen");
        assertEquals("Betragstypen", ctx.selectedPage);
        assertFalse(get(() -> component("edtFilterBezPlan").isVisible()));
        // Once the tab changes, the Beziehungsplan table is no longer found in the window.
        assertNull(get(() -> component("tblBeziehungsplan")));
        assertEquals(List.of("ER|Erträge|Umsatzerlöse", "AU|Aufwand|Material"), zeilen("tblBetragstypen"));
        suche("edtFilterBetrTyp", "material");
        assertEquals(List.of("AU|Aufwand|Material"), zeilen("tblBetragstypen"));

        // ein anderes Jahr leert die Suche
        jahr(1);
        // Switching the year empties the search field, and 2024 has no Betragstypen.
        assertEquals("", get(() -> this.<JTextField>component("edtFilterBetrTyp").getText()));
        assertEquals(List.of(), zeilen("tblBetragstypen"));
    }

    @Test
    void kopierenSpeichernZuruecksetzen() throws Exception {
        // Speichern appears only after a change.
        assertFalse(sichtbar("btnSpeichern"));
        klick("btnCopy");
        assertEquals("Beziehungsplan aus Jahr 2023 kopiert.", status());
        assertEquals(List.of("1|Kernhaushalt||", "1.1|Stadtwerke|10000|20000", "|Bäder|10000|30000"), zeilen("tblBeziehungsplan"));
        assertTrue(sichtbar("btnSpeichern"));
        klick("btnSpeichern");
        assertFalse(sichtbar("btnSpeichern"));
        assertEquals(List.of("1|1|Kernhaushalt", "2|1.1|Stadtwerke", "3||Bäder"),
                db("select lfdnr, beznum, bezeichnung from beziehungsplanzeilen where konsolidierungsjahr = '2024' order by lfdnr"));
        assertTrue(ctx.beziehungsplanFlags.contains("2024"));

        klick("btnReset");
        assertEquals("Beziehungsplan zurückgesetzt.", status());
        assertEquals(List.of(), zeilen("tblBeziehungsplan"));
        action(ctx, "save");
        // Saving an emptied plan deletes the year's rows and removes 2024 from the flags.
        assertEquals(List.of(), db("select * from beziehungsplanzeilen where konsolidierungsjahr = '2024'"));
        assertFalse(ctx.beziehungsplanFlags.contains("2024"));

        seite("Betragstypen");
        action(ctx, "copy");
        action(ctx, "save");
        assertEquals(List.of("0|ER|Erträge", "1|AU|Aufwand"),
                db("select lfdnr, betragstyp, bezeichnung from betragstypen where konsolidierungsjahr = '2024' order by lfdnr"));
        // 2023 bleibt wie es war
        assertEquals(2, db("select * from betragstypen where konsolidierungsjahr = '2023'").size());
    }

    @Test
    void exportUndImportBeiderBlaetter() throws Exception {
        Path bz = dir.resolve("bz.xlsx");
        Path bt = dir.resolve("bt.xlsx");
        // Exports the 2023 plan, so bz holds three rows.
        jahr(0);
        chooseFile(bz);
        action(ctx, "exportieren");
        assertEquals("Beziehungsplan nach \"" + bz + "\" exportiert.", status());
        seite("Betragstypen");
        chooseFile(bt);
        action(ctx, "exportieren");
        assertTrue(Files.size(bt) > 0);

        // das leere Blatt des neuen Jahrs (nur die Spaltenköpfe) ändert nichts
        jahr(1);
        chooseFile(dir.resolve("leer.xlsx"));
        // The 2024 Betragstypen are exported while empty. The list on screen stays empty.
        action(ctx, "exportieren");
        assertEquals(List.of(), ctx.betragstypList);
        chooseFile(bt);
        action(ctx, "importieren");
        assertEquals("Betragstypen importiert.", status());
        assertEquals(List.of("ER|Erträge|Umsatzerlöse", "AU|Aufwand|Material"), zeilen("tblBetragstypen"));
        action(ctx, "save");
        seite("Beziehungsplan");
        chooseFile(bz);
        action(ctx, "importieren");
        assertEquals(List.of("1|Kernhaushalt||", "1.1|Stadtwerke|10000|20000", "|Bäder|10000|30000"), zeilen("tblBeziehungsplan"));
        action(ctx, "save");
        assertEquals(List.of("1|1|Kernhaushalt||", "2|1.1|Stadtwerke|10000|20000", "3||Bäder|10000|30000"),
                db("select lfdnr, beznum, bezeichnung, betrieb, gegenbetrieb from beziehungsplanzeilen where konsolidierungsjahr = '2024' order by lfdnr"));
        // bezeichnung2 shows that the second description column is carried through the file as
        // well.
        assertEquals(List.of("0|ER|Umsatzerlöse", "1|AU|Material"),
                db("select lfdnr, betragstyp, bezeichnung2 from betragstypen where konsolidierungsjahr = '2024' order by lfdnr"));

        // Abbrechen im Dateidialog
        chooseFile(null);
        action(ctx, "importieren");
        assertEquals("Vorgang abgebrochen.", status());
    }

    @Test
    void importMitFehlernZeigtSieUndAendertNichts() throws Exception {
        Path file = dir.resolve("fehler.xlsx");
        List<Beziehungsplanzeile> rows = new ArrayList<>();
        // " 1. " is valid after trimming, "1-a" has an invalid number, and the third row has
        // neither number nor Betrieb.
        for (String[] r : new String[][] { { " 1. ", "Kernhaushalt", null }, { "1-a", "Falsch", null }, { null, "ohne alles", null } }) {
            Beziehungsplanzeile bz = new Beziehungsplanzeile();
            bz.setBeznum(r[0]);
            bz.setBezeichnung(r[1]);
            bz.setBetrieb(r[2]);
            rows.add(bz);
        }
        Path falsch = dir.resolve("falsch.xlsx");
        try (OutputStream os = Files.newOutputStream(file); OutputStream os2 = Files.newOutputStream(falsch)) {
            new ExcelPojoExport<Beziehungsplanzeile>(os, ExcelFormat.XLSX).run(new ExcelPojoSheet("Beziehungsplan", rows));
            // The same rows under a sheet named Betragstypen, which the Beziehungsplan import
            // cannot find.
            new ExcelPojoExport<Beziehungsplanzeile>(os2, ExcelFormat.XLSX).run(new ExcelPojoSheet("Betragstypen", rows));
        }
        // ein Blatt anderen Namens
        chooseFile(falsch);
        action(ctx, "importieren");
        assertEquals("Tabellenblatt \"Beziehungsplan\" nicht gefunden.", status());
        chooseFile(file);
        action(ctx, "importieren");
        assertTrue(top() instanceof ContextBelegFehler);
        assertEquals("Fehler beim Import des Beziehungsplans.", status());
        // Only the two faulty rows are listed, numbered 1 and 2.
        assertEquals(List.of("1|Ungültige Beziehungsnummer: 1-a", "2|Beziehungsnummer oder Betrieb erforderlich. (ohne alles)"), zeilen("tblFehler"));
        // A failed import adds nothing to the tree, so Speichern stays hidden and nothing is
        // stored.
        assertEquals(List.of(), ctx.bzTree.getAllChildren());
        assertFalse(ctx.beziehungsplanFlags.contains("2024"));
        // " 1. " gilt nach Trimmen als "1" und ist kein Fehler
        klick("btnSchliessen");
        assertSame(ctx, top());
        assertFalse(sichtbar("btnSpeichern"));
        assertEquals(List.of(), db("select * from beziehungsplanzeilen where konsolidierungsjahr = '2024'"));
    }

    @Test
    void verlassenMitAenderungenFragtErst() throws Exception {
        // Copying makes the screen dirty, so the close below asks first.
        action(ctx, "copy");
        confirm(JOptionPane.CANCEL_OPTION);
        action(ctx, "close");
        assertSame(ctx, top());
        confirm(JOptionPane.CLOSED_OPTION);
        action(ctx, "close");
        assertSame(ctx, top());
        // auch ein anderes Jahr fragt; Nein verwirft
        confirm(JOptionPane.NO_OPTION);
        jahr(0);
        assertEquals("2023", ctx.selectedJahr.getKonsolidierungsJahr());
        assertFalse(ctx.beziehungsplanFlags.contains("2024"));
        jahr(1);
        action(ctx, "copy");
        // Yes saves on close: the three copied rows reach the database and Grunddaten is on top
        // again.
        confirm(JOptionPane.YES_OPTION);
        action(ctx, "close");
        assertTrue(top() instanceof ContextGrunddaten);
        assertEquals(3, db("select * from beziehungsplanzeilen where konsolidierungsjahr = '2024'").size());
    }

    @Test
    void abgeschlossenesJahrNurAnzeigen() throws Exception {
        jahr(0);
        // The closed year opens in show mode. Cells are not editable and only Export remains.
        assertTrue(ctx.isModeShow());
        assertEquals(3, zeilen("tblBeziehungsplan").size());
        assertFalse(get(() -> this.<JTable>component("tblBeziehungsplan").isCellEditable(0, 1)));
        for (String id : List.of("btnSpeichern", "btnCopy", "btnReset", "btnImport"))
            assertFalse(sichtbar(id), id);
        assertTrue(sichtbar("btnExport"));
        seite("Betragstypen");
        assertEquals(2, zeilen("tblBetragstypen").size());
        assertFalse(sichtbar("btnReset"));
        // ohne Änderung schließt es ohne Rückfrage
        action(ctx, "close");
        assertTrue(top() instanceof ContextGrunddaten);
    }
}
