/*
 * Tests the screen for performance-figure plans, in which Leistungszahl rows are grouped under
 * topics per company and year; the screen is opened either from the master data menu or from the
 * company list. Before each test, 2023 is stored as a closed year with a plan for "-----", and
 * tests add a 2024 plan when they need one. Helpers drive widgets through get and run, read the
 * visible row labels from table column 3, and count stored rows by SQL to tell saved from unsaved
 * changes. The cases cover expanding and search, switching years, copying, saving and resetting,
 * Excel export and import with their error and transformation-rule paths, and the prompt on
 * leaving.
 */
package de.ixnovo.kondad2.client.leistungsdaten;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.kondad2.client.ClientTestBase;
import de.ixnovo.kondad2.client.belegFehler.ContextBelegFehler;
import de.ixnovo.kondad2.client.betrieb.ContextBetriebVerwaltung;
import de.ixnovo.kondad2.client.transformationsRegeln.ContextTransformationsRegelAuswahl;
import de.ixnovo.kondad2.client.transformationsRegeln.ContextTransformationsRegelFehler;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.pojo.Leistungszahl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Leistungsdaten aus den Grunddaten (globale Themen je Jahr): Themen auf- und zuklappen, Suche,
 * Jahreswahl, Speichern, Zurücksetzen, Kopie aus dem Vorjahr, Export und Import (auch mit Fehlern)
 * und die Rückfrage beim Verlassen.
 */
class LeistungsdatenVerwaltungTest extends ClientTestBase {

    /**
     * The screen's context, set by oeffnen or by the company-list test and read by thema and the
     * assertions.
     */
    ContextLeistungsdatenVerwaltung ctx;

    @BeforeEach
    void daten() throws Exception {
        // abgeschlossen = 1 makes 2023 a closed year, which the screen later shows read-only.
        exec("insert into konsolidierungsjahre (mandant, konsolidierungsjahr, abgeschlossen) values ('0001', '2023', 1)");
        // The "-----" plan holds the global topics that only the master data screen shows, as the
        // last test checks.
        plan("-----", "2023");
    }

    /** Zwei Themen: A mit zwei Leistungszahlen, B mit einer. */
    void plan(String betrieb, String jahr) throws Exception {
        // Rows with a thema and no ausweis are topic headers, and the rows after them with an
        // ausweis are that topic's figures in lfdnr order: row 1 heads A with rows 2 and 3, and
        // row 4 heads B with row 5, five rows in all.
        String insert = "insert into leistungszahl (mandant, betrieb, konsolidierungsjahr, lfdnr, thema, ausweis, bezeichnung, datentyp, format, einheit)"
                + " values ('0001', ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // Header rows leave ausweis, datentyp, format and einheit null.
        exec(insert, betrieb, jahr, 1, "A", null, "Allgemein", null, null, null);
        exec(insert, betrieb, jahr, 2, null, "1", "Einwohner", "Zahl", "#,##0", "Anzahl");
        exec(insert, betrieb, jahr, 3, null, "2", "Fläche", "Zahl", "#,##0.00", "km²");
        exec(insert, betrieb, jahr, 4, "B", null, "Personal", null, null, null);
        exec(insert, betrieb, jahr, 5, null, "1", "Stellen", "Zahl", "0.0", "VZÄ");
    }

    void oeffnen() throws Exception {
        // Opens the master data menu and then the performance-figure button, and keeps the new top
        // context.
        action(top(), "grunddaten");
        knopf("btnLeistungsdaten");
        ctx = top();
    }

    int anzahl(String betrieb, String jahr) throws Exception {
        // Counts the stored rows for one company and year, which shows what saving has actually
        // written; the result set is closed in finally.
        ResultSet rs = sql.executeQuery("select count(*) from leistungszahl where betrieb = ? and konsolidierungsjahr = ?", new Object[] { betrieb, jahr });
        try {
            rs.next();
            return rs.getInt(1);
        } finally {
            sql.close(rs);
        }
    }

    /** Die Bezeichnungen der sichtbaren Zeilen. */
    String zeilen() throws Exception {
        // Column 3 holds the designation, and the rows are joined by commas, giving "" when the
        // table is empty.
        return get(() -> {
            JTable t = component("tblLeistungszahlen");
            StringBuilder sb = new StringBuilder();
            for (int r = 0; r < t.getRowCount(); r++)
                sb.append(r == 0 ? "" : ",").append(t.getValueAt(r, 3));
            return sb.toString();
        });
    }

    Leistungszahl thema(String thema) {
        return ctx.lzTree.findThema(thema);
    }

    void knopf(String id) throws Exception {
        get(() -> {
            AbstractButton b = component(id);
            // Fails with the button id as message when the button is hidden or disabled, rather
            // than clicking it silently.
            assertTrue(b.isShowing() && b.isEnabled(), id);
            b.doClick();
            return null;
        });
    }

    void jahr(String jahr) throws Exception {
        get(() -> {
            JList<Konsolidierungsjahr> list = component("lstJahre");
            // Selects the list entry whose year matches; with no match the selection stays as it
            // was.
            for (int i = 0; i < list.getModel().getSize(); i++)
                if (list.getModel().getElementAt(i).getKonsolidierungsJahr().equals(jahr))
                    list.setSelectedIndex(i);
            return null;
        });
    }

    @Test
    void themenAufUndZuklappenUndSuchen() throws Exception {
        // With a 2024 plan present, the screen opens on 2024, the newest year.
        plan("-----", "2024");
        oeffnen();
        assertEquals("2024", ctx.selectedJahr.getKonsolidierungsJahr());
        // Topics start collapsed, so only the header rows show.
        assertEquals("Allgemein,Personal", zeilen());
        // toggleDetail opens only topic A; the first toggleAll then collapses everything and the
        // second expands all five rows.
        action(ctx, "toggleDetail", thema("A"));
        assertEquals("Allgemein,Einwohner,Fläche,Personal", zeilen());
        action(ctx, "toggleAll");
        assertEquals("Allgemein,Personal", zeilen());
        action(ctx, "toggleAll");
        assertEquals("Allgemein,Einwohner,Fläche,Personal,Stellen", zeilen());
        get(() -> {
            JTextField f = component("edtFilter");
            // The filter ignores case: "stellen" leaves only the row "Stellen", without its topic
            // header.
            f.setText("stellen");
            f.postActionEvent();
            return null;
        });
        assertEquals("Stellen", zeilen());

        // das abgeschlossene Vorjahr: nur anzeigen und exportieren
        jahr("2023");
        assertEquals("2023", ctx.selectedJahr.getKonsolidierungsJahr());
        // The list renderer shows the year number as the entry's text.
        assertEquals("2023", get(() -> {
            JList<Object> list = component("lstJahre");
            return ((JLabel) list.getCellRenderer().getListCellRendererComponent(list, list.getSelectedValue(), 0, true, false)).getText();
        }));
        assertEquals("Allgemein,Personal", zeilen());
        // In the closed year, import and save are hidden while export stays visible.
        assertFalse(get(() -> component("btnImport").isVisible() || component("btnSpeichern").isVisible()));
        assertTrue(get(() -> component("btnExport").isVisible()));

        // keine Periode: ohne Jahr und ohne Zeilen
        run(() -> this.<JList<?>>component("lstJahre").clearSelection());
        assertEquals(null, ctx.betrieb.getKonsolidierungsjahr());
        assertEquals("", zeilen());
    }

    @Test
    void vorjahrKopierenSpeichernZuruecksetzen() throws Exception {
        oeffnen();
        // No 2024 plan exists yet, so the table is empty and save is disabled.
        assertEquals("", zeilen());
        assertFalse(get(() -> component("btnSpeichern").isEnabled()));
        // Copying loads the 2023 plan into 2024 only on screen and marks the key "-----|2024"
        // (company|year) as changed.
        knopf("btnCopy");
        assertEquals("Leistungszahlenplan aus Jahr 2023 kopiert.", status());
        assertEquals("Allgemein,Personal", zeilen());
        assertTrue(ctx.leistungszahlenFlags.contains("-----|2024"));
        knopf("btnSpeichern");
        // Saving writes all five rows and keeps the screen open.
        assertEquals(5, anzahl("-----", "2024"));
        assertSame(ctx, top());

        // Reset empties the plan only on screen: the database keeps its five rows until the next
        // save deletes them, and 2023 stays untouched.
        knopf("btnReset");
        assertEquals("Leistungszahlenplan zurückgesetzt.", status());
        assertEquals("", zeilen());
        assertEquals(5, anzahl("-----", "2024"));
        knopf("btnSpeichern");
        assertEquals(0, anzahl("-----", "2024"));
        assertEquals(5, anzahl("-----", "2023"));
    }

    @Test
    void exportierenUndImportieren() throws Exception {
        plan("-----", "2024");
        oeffnen();
        Path datei = dir.resolve("leistungsdaten.xlsx");
        chooseFile(datei);
        knopf("btnExport");
        assertTrue(status().startsWith("Leistungszahlenplan nach"), status());
        // The export writes one sheet per topic, named "thema - bezeichnung", with a header row
        // starting "Ausweis" and one row per figure, so row 2, column 1 is A's second figure.
        try (InputStream is = new FileInputStream(datei.toFile()); Workbook wb = new XSSFWorkbook(is)) {
            assertEquals("A - Allgemein", wb.getSheetName(0));
            assertEquals("B - Personal", wb.getSheetName(1));
            assertEquals("Ausweis", wb.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
            assertEquals("Fläche", wb.getSheetAt(0).getRow(2).getCell(1).getStringCellValue());
        }

        // Switching to 2023 and back reloads 2024 from the now empty database.
        exec("delete from leistungszahl");
        jahr("2023");
        jahr("2024");
        assertEquals("", zeilen());
        chooseFile(datei);
        knopf("btnImport");
        assertEquals("Leistungszahlenplan importiert.", status());
        // Imported topics arrive collapsed, and toggleAll expands all five rows.
        action(ctx, "toggleAll");
        assertEquals("Allgemein,Einwohner,Fläche,Personal,Stellen", zeilen());
        // Rows imported into the "-----" plan count as global.
        assertTrue(ctx.lzTree.getAllChildren().stream().allMatch(Leistungszahl::isGlobal));
        knopf("btnSpeichern");
        assertEquals(5, anzahl("-----", "2024"));
    }

    @Test
    void importMitFehlernAendertNichts() throws Exception {
        plan("-----", "2024");
        oeffnen();
        Path datei = dir.resolve("fehler.xlsx");
        // Builds a workbook with three faults: a topic "THEMA12" longer than five characters, the
        // invalid Ausweis "1.a", and a row with no Ausweis.
        try (Workbook wb = new XSSFWorkbook(); OutputStream os = new FileOutputStream(datei.toFile())) {
            Sheet sheet = wb.createSheet("THEMA12 - Zu lang");
            List<List<String>> zeilen = Arrays.asList(Arrays.asList("Ausweis", "Bezeichnung", "Datentyp"),
                    Arrays.asList("1.a", "Kleinbuchstabe", "Zahl"), Arrays.asList("", "Ohne Ausweis", "Text"));
            for (int r = 0; r < zeilen.size(); r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < zeilen.get(r).size(); c++)
                    row.createCell(c).setCellValue(zeilen.get(r).get(c));
            }
            wb.write(os);
        }
        chooseFile(datei);
        knopf("btnImport");
        assertEquals("Fehler beim Import des Leistungszahlenplans.", status());
        // All three errors are listed together in the error screen, in sheet order, with the
        // message in column 1.
        assertTrue(top() instanceof ContextBelegFehler);
        assertEquals("Das Thema darf nicht länger als fünf Zeichen sein.,Ungültige Ausweisziffer: 1.a,Ausweis erforderlich. (Ohne Ausweis)",
                get(() -> {
                    JTable t = component("tblFehler");
                    return t.getValueAt(0, 1) + "," + t.getValueAt(1, 1) + "," + t.getValueAt(2, 1);
                }));
        // Closing the error screen returns to a plan that is unchanged both on screen and in the
        // database, with save still disabled.
        knopf("btnSchliessen");
        assertSame(ctx, top());
        assertEquals("Allgemein,Personal", zeilen());
        assertFalse(get(() -> component("btnSpeichern").isEnabled()));
        assertEquals(5, anzahl("-----", "2024"));
    }

    @Test
    void importMitTransformationsregel() throws Exception {
        // Stores one transformation rule "Alt" for this plan with the single line "A=B".
        exec("insert into transformationsregel (mandant, plan, name) values ('0001', 'Leistungszahlenplan', 'Alt')");
        exec("insert into transformationsregelzeile (mandant, plan, name, lfdnr, zeile) values ('0001', 'Leistungszahlenplan', 'Alt', 1, 'A=B')");
        plan("-----", "2024");
        oeffnen();
        Path datei = dir.resolve("leistungsdaten.xlsx");
        chooseFile(datei);
        knopf("btnExport");
        // With a rule stored, import first opens the rule selection instead of reading the file.
        knopf("btnImport");
        assertTrue(top() instanceof ContextTransformationsRegelAuswahl);
        get(() -> {
            JList<?> list = component("lstRegeln");
            list.setSelectedIndex(1);
            return null;
        });
        chooseFile(datei);
        knopf("btnUebernehmen");
        // Applying the rule to the exported file ends in the rule error screen, and the plan stays
        // unchanged after closing it.
        assertTrue(top() instanceof ContextTransformationsRegelFehler);
        assertEquals("Fehler beim Import des Leistungszahlenplans.", status());
        knopf("btnSchliessen");
        assertSame(ctx, top());
        assertEquals("Allgemein,Personal", zeilen());
    }

    @Test
    void verlassenMitAenderungenFragtNach() throws Exception {
        oeffnen();
        knopf("btnCopy");
        // Cancel on the prompt for unsaved changes keeps the screen open.
        confirm(JOptionPane.CANCEL_OPTION);
        knopf("btnZurueck");
        assertSame(ctx, top());
        // Jahreswechsel fragt ebenso; Abbrechen bleibt im Jahr
        confirm(JOptionPane.CANCEL_OPTION);
        jahr("2023");
        assertEquals("2024", ctx.selectedJahr.getKonsolidierungsJahr());
        // Yes on leaving saves the copied plan, which is why 2024 then holds five rows.
        confirm(JOptionPane.YES_OPTION);
        knopf("btnZurueck");
        assertFalse(top() instanceof ContextLeistungsdatenVerwaltung);
        assertEquals(5, anzahl("-----", "2024"));
    }

    @Test
    void ausBetriebeSpeichernFuehrtZurueck() throws Exception {
        // Sets client mode "KR" before start opens the application again for client 0001 as admin.
        exec("update mandanten set appmode = 'KR'");
        exec("insert into betriebjahr (mandant, betrieb, konsolidierungsjahr, brutto, bezeichnung, konsolidierungsart) values ('0001', '20000', '2023', 1, 'Stadtwerke', 'V')");
        // A single global row for 2024, which saving a company's plan must leave alone.
        exec("insert into leistungszahl (mandant, betrieb, konsolidierungsjahr, lfdnr, thema, bezeichnung) values ('0001', '-----', '2024', 1, 'G', 'Global')");
        // The company's own 2023 plan, which is the source for the copy below.
        plan("20000", "2023");
        start("0001", "admin");
        action(top(), "konzern");
        knopf("btnBetriebe");
        ContextBetriebVerwaltung betriebe = top();
        // toggleAll expands the company list so that its year rows appear; column 1 holds the
        // number and column 2 the year.
        action(betriebe, "toggleAll");
        get(() -> {
            JTable t = component("tblBetriebe");
            for (int r = 0; r < t.getRowCount(); r++)
                if ("20000".equals(t.getValueAt(r, 1)) && "2024".equals(t.getValueAt(r, 2)))
                    t.setRowSelectionInterval(r, r);
            return null;
        });
        knopf("btnLeistungsplan");
        ctx = top();
        assertEquals("Stadtwerke Musterstadt GmbH 2024", get(() -> ((JLabel) component("lblBezeichnung")).getText() + " " + ((JLabel) component("lblJahr")).getText()));
        // Opened for a single company and year, the screen hides the year list.
        assertFalse(get(() -> component("lstJahre").isShowing()));
        // globale Themen zeigt nur die Grunddaten-Maske
        assertEquals("", zeilen());
        knopf("btnCopy");
        assertEquals("Allgemein,Personal", zeilen());
        // Saving here returns to the company list and writes five rows for 20000 in 2024, while
        // the global count stays 1.
        knopf("btnSpeichern");
        assertSame(betriebe, top());
        assertEquals(5, anzahl("20000", "2024"));
        assertEquals(1, anzahl("-----", "2024"));
    }
}
