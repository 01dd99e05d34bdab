/*
 * Drives the screen for derivation terms (Ableitungen) through its buttons and fields in two
 * modes. From Grunddaten it lists years and edits the client-wide terms, stored with betrieb
 * '-----'; these can be added, changed, deleted, saved, reset, copied from the closed previous
 * year, exported to XLSX and imported. From a ContextBetriebVerwaltung that the test builds and
 * pushes on MAIN, it edits only the formulas of one BetriebJahr. The helpers render both the model
 * rows and the ableitung table as name=bezeichnung|formel strings, so that screen and database can
 * be checked against the same expected lists.
 */
package de.ixnovo.kondad2.client.ableitungen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.kondad2.client.ClientTestBase;
import de.ixnovo.kondad2.client.DialogController;
import de.ixnovo.kondad2.client.betrieb.ContextBetriebVerwaltung;
import de.ixnovo.kondad2.client.main.grunddaten.ContextGrunddaten;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;

import java.awt.Color;
import java.awt.Font;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * Ableitungsbegriffe eines Jahres aus Grunddaten und Ableitungen eines BetriebJahrs aus Betriebe,
 * bedient über Knöpfe und Felder der Layouts.
 */
class AbleitungVerwaltungTest extends ClientTestBase {

    /** Klickt den Knopf mit der id (im obersten Dialog, sonst im Fenster). */
    private void knopf(String id) throws Exception {
        // The cast is unchecked, so an id that names something other than a button fails here with
        // ClassCastException. The click itself runs on the EDT.
        AbstractButton button = component(id);
        run(button::doClick);
    }

    /** Tippt den Text in das Feld mit der id. */
    private void tippe(String id, String text) throws Exception {
        // setText replaces the whole content and fires the document events of the field, with no
        // keystrokes sent.
        JTextComponent field = component(id);
        run(() -> field.setText(text));
    }

    private boolean enabled(String id) throws Exception {
        // This is true only when the component is both enabled and showing, so a control hidden in
        // one mode counts as unusable. The nested component calls work because get runs its task
        // directly when it is already on the EDT.
        return get(() -> component(id).isEnabled() && component(id).isShowing());
    }

    /** name=bezeichnung|formel der gespeicherten Ableitungen des Betriebs und Jahres. */
    private List<String> gespeichert(String betrieb, String jahr) throws Exception {
        List<String> list = new ArrayList<>();
        // The rows are ordered by name so the result compares to sorted expectations. A null
        // bezeichnung or formel shows as "null" through string concatenation.
        ResultSet rs = sql.executeQuery("select name, bezeichnung, formel from ableitung where betrieb = ? and konsolidierungsjahr = ? order by name",
                new Object[] { betrieb, jahr });
        while (rs.next())
            list.add(rs.getString(1) + "=" + rs.getString(2) + "|" + rs.getString(3));
        // The result set is closed through AbstractSql rather than by the caller's own try block.
        sql.close(rs);
        return list;
    }

    /**
     * The rows are read on the EDT in model order. The tests expect name order, for example ERG
     * before GEW even though GEW was added first.
     */
    private List<String> zeilen(ContextAbleitungVerwaltung ctx) throws Exception {
        return get(() -> {
            List<String> list = new ArrayList<>();
            ctx.model.rowValues().forEach(ab -> list.add(ab.getName() + "=" + ab.getBezeichnung() + "|" + ab.getFormel()));
            return list;
        });
    }

    /** 2023 abgeschlossen mit den Ableitungsbegriffen AUF und UMS. */
    private void vorjahr() throws Exception {
        // Year 2023 is inserted as closed (abgeschlossen = 1) with two client-wide terms, so tests
        // can check the gray, read-only year and copying into 2024.
        exec("insert into konsolidierungsjahre (mandant, konsolidierungsjahr, abgeschlossen) values ('0001', '2023', 1)");
        exec("insert into ableitung (mandant, betrieb, konsolidierungsjahr, name, bezeichnung) values "
                + "('0001', '-----', '2023', 'UMS', 'Umsatz'), ('0001', '-----', '2023', 'AUF', 'Aufwand')");
    }

    private ContextAbleitungVerwaltung ableitungsbegriffe() throws Exception {
        // The second button only exists once Grunddaten is open, so the order of these clicks
        // matters.
        knopf("btnGrunddaten");
        knopf("btnAbleitungsbegriffe");
        return top();
    }

    @Test
    void jahreslisteHinzufuegenAendernLoeschenSpeichernZuruecksetzen() throws Exception {
        vorjahr();
        ContextAbleitungVerwaltung ctx = ableitungsbegriffe();
        assertEquals("Kondad - Ableitungsbegriffe", get(() -> window.getTitle()));
        // die Jahre: 2024 (aktiv, fett) gewählt, 2023 abgeschlossen (grau) mit Ableitungen
        JList<Object> jahre = component("lstJahre");
        assertEquals("2024", get(() -> ((Konsolidierungsjahr) jahre.getSelectedValue()).getKonsolidierungsJahr()));
        // The entries have the form betrieb|year for pairs that have saved derivations, and start
        // with just the 2023 terms.
        assertEquals(List.of("-----|2023"), ctx.ableitungFlags);
        Object[] zelle2023 = get(() -> {
            // Element 0 is 2023 and element 1 is 2024. Both are rendered unselected so the color,
            // the icon and the bold font come from the year state, not from selection.
            JLabel l = (JLabel) jahre.getCellRenderer().getListCellRendererComponent(jahre, jahre.getModel().getElementAt(0), 0, false, false);
            return new Object[] { l.getText(), l.getForeground(), l.getIcon() != null };
        });
        assertEquals(List.of("2023", Color.lightGray, true), List.of(zelle2023));
        assertTrue(get(() -> ((JLabel) jahre.getCellRenderer().getListCellRendererComponent(jahre, jahre.getModel().getElementAt(1), 1, false, false))
                .getFont().isBold()));
        assertEquals(0, get(() -> ctx.model.getRowCount()));
        // Nothing is selected yet, so Ändern is not usable.
        assertFalse(enabled("btnAendern"));

        // hinzufügen: ein Dialog ohne Formel
        knopf("btnHinzufuegen");
        ContextAbleitung dlg = top();
        assertEquals("Ableitungsbegriff hinzufügen", dlg.getCaption());
        assertFalse(get(() -> component("edtFormel").isShowing()));
        tippe("edtName", "GEW");
        tippe("edtBezeichnung", "Gewinn");
        // The dialog's confirm button has the same id as the button that opened it, and component
        // searches the top dialog first, so this click confirms rather than opening a second
        // dialog.
        knopf("btnHinzufuegen");
        assertEquals("Ableitungsbegriff hinzugefügt.", status());
        knopf("btnHinzufuegen");
        tippe("edtName", "ERG");
        tippe("edtBezeichnung", "Ergebnis");
        knopf("btnHinzufuegen");
        assertEquals(List.of("ERG=Ergebnis|null", "GEW=Gewinn|null"), zeilen(ctx));
        assertTrue(enabled("btnSpeichern"));

        // ändern und löschen der gewählten Zeile
        run(() -> ctx.selectedValue = ctx.model.getRowValue(1));
        action(ctx, "selectionChanged");
        knopf("btnAendern");
        tippe("edtBezeichnung", "Jahresgewinn");
        knopf("btnAendern");
        run(() -> ctx.selectedValue = ctx.model.getRowValue(0));
        action(ctx, "selectionChanged");
        knopf("btnLoeschen");
        // Löschen first opens a confirmation dialog, and its own Löschen button performs the
        // delete.
        assertEquals("Ableitungsbegriff löschen", ((ContextAbleitung) top()).getCaption());
        knopf("btnLoeschen");
        assertEquals(List.of("GEW=Jahresgewinn|null"), zeilen(ctx));
        // After the delete the dialog is gone, so the list context is again the top of MAIN.
        assertSame(ctx, top());

        // Saving writes the 2024 rows, disables Speichern and adds 2024 to ableitungFlags.
        knopf("btnSpeichern");
        assertEquals(List.of("GEW=Jahresgewinn|null"), gespeichert("-----", "2024"));
        assertFalse(enabled("btnSpeichern"));
        assertTrue(ctx.ableitungFlags.contains("-----|2024"));

        // zurücksetzen leert die Liste; gespeichert erst mit Speichern
        knopf("btnReset");
        assertEquals("Ableitungen zurückgesetzt.", status());
        assertEquals(0, get(() -> ctx.model.getRowCount()));
        knopf("btnSpeichern");
        // Reset only empties the model. The following save then removes the stored 2024 rows,
        // which leaves the table empty.
        assertEquals(List.of(), gespeichert("-----", "2024"));
    }

    @Test
    void ableitungsbegriffOhneNamen() throws Exception {
        ContextAbleitungVerwaltung ctx = ableitungsbegriffe();
        knopf("btnHinzufuegen");
        tippe("edtBezeichnung", "Ohne Namen");
        // The term is added to the model without a name. Only the database rejects it when saving.
        knopf("btnHinzufuegen");
        knopf("btnSpeichern");
        // die Datenbank weist die Zeile ab, die Maske arbeitet weiter
        assertEquals("Fehler beim Abspeichern der Ableitungen.", status());
        assertEquals(List.of(), gespeichert("-----", "2024"));
        run(() -> ctx.selectedValue = ctx.model.getRowValue(0));
        action(ctx, "selectionChanged");
        knopf("btnAendern");
        tippe("edtName", "OHN");
        knopf("btnAendern");
        knopf("btnSpeichern");
        // The failed save kept the row in the model, so renaming it and saving again stores it.
        assertEquals(List.of("OHN=Ohne Namen|null"), gespeichert("-----", "2024"));
    }

    @Test
    void vorjahrKopierenExportImportUndAbgeschlossenesJahr() throws Exception {
        vorjahr();
        ContextAbleitungVerwaltung ctx = ableitungsbegriffe();
        // The terms of the closed year 2023 are copied into the model, as the 2024 year value of
        // row 0 shows.
        knopf("btnCopy");
        assertEquals("Ableitungen aus Jahr 2023 kopiert.", status());
        assertEquals(List.of("AUF=Aufwand|null", "UMS=Umsatz|null"), zeilen(ctx));
        assertEquals("2024", ctx.model.getRowValue(0).getKonsolidierungsJahr());

        // Export nach XLSX, ohne Spalte Formel
        Path xlsx = dir.resolve("begriffe.xlsx");
        // The answer has to be registered before the click, because the click does not return
        // until the modal file dialog is closed.
        chooseFile(xlsx);
        knopf("btnExport");
        assertEquals("Ableitungen nach \"" + xlsx + "\" exportiert.", status());
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(xlsx.toFile()))) {
            Row header = wb.getSheet("Ableitungen").getRow(0);
            assertEquals("Name|Bezeichnung", header.getCell(0) + "|" + header.getCell(1));
            // getLastCellNum is one past the last cell index, so 2 means only Name and Bezeichnung
            // with no Formel column. getLastRowNum is the zero-based last row, so 2 means a header
            // plus two terms.
            assertEquals(2, header.getLastCellNum());
            assertEquals(2, wb.getSheet("Ableitungen").getLastRowNum());
        }

        // zurücksetzen und wieder einlesen
        knopf("btnReset");
        chooseFile(xlsx);
        // Reset emptied the list, so the import alone brings back AUF and UMS.
        knopf("btnImport");
        assertEquals("Ableitungen überprüft. Keine Fehler gefunden.", status());
        assertEquals(List.of("AUF=Aufwand|null", "UMS=Umsatz|null"), zeilen(ctx));
        knopf("btnSpeichern");
        assertEquals(List.of("AUF=Aufwand|null", "UMS=Umsatz|null"), gespeichert("-----", "2024"));

        // das abgeschlossene Jahr 2023 wird gezeigt, nicht bearbeitet
        JList<Object> jahre = component("lstJahre");
        // Index 0 is the closed year 2023. Its rows are shown, export stays available, and every
        // editing control is either disabled or hidden.
        run(() -> jahre.setSelectedIndex(0));
        assertEquals("2023", ctx.selectedJahr.getKonsolidierungsJahr());
        assertEquals(2, get(() -> ctx.model.getRowCount()));
        assertTrue(get(() -> component("btnExport").isShowing()));
        for (String id : List.of("btnHinzufuegen", "btnAendern", "btnLoeschen", "btnSpeichern", "btnImport", "btnReset"))
            assertFalse(enabled(id), id);
        run(() -> ctx.selectedValue = ctx.model.getRowValue(0));
        // A double click on a row of a closed year opens no dialog, so the list context stays on
        // top.
        action(ctx, "getDblClickAction");
        assertSame(ctx, top());

        // keine Periode: ohne Jahr und ohne Zeilen
        run(() -> jahre.clearSelection());
        // With no year selected, the context's betrieb carries no year and the model holds no
        // rows.
        assertEquals(null, ctx.betrieb.getKonsolidierungsjahr());
        assertEquals(0, get(() -> ctx.model.getRowCount()));
    }

    /**
     * This is set by ableitungenVon and used again in ableitungenEinesBetriebJahrs to reopen the
     * screen from the same Betriebe context.
     */
    private ContextBetriebVerwaltung betriebe;

    /** Für die Betriebe (client/betrieb): ableitungen wie in CtrlBetriebVerwaltung. */
    public static class CtrlBetriebe extends B2SubCtrl {
        public CtrlBetriebe() {
            super(ContextBetriebVerwaltung.class);
        }

        public void ableitungen(ContextBetriebVerwaltung context) {
            context.getWindow().pushContext("MAIN", new ContextAbleitungVerwaltung());
        }
    }

    /** Betriebe als Eltern, wie CtrlBetriebVerwaltung sie füllt; ableitungen legt die Maske auf MAIN. */
    private ContextAbleitungVerwaltung ableitungenVon(String betrieb) throws Exception {
        // These client-wide 2024 terms give the BetriebJahr screen its names and labels, which is
        // why rows appear for a betrieb that has no stored formulas.
        exec("insert into ableitung (mandant, betrieb, konsolidierungsjahr, name, bezeichnung, formel) values "
                + "('0001', '-----', '2024', 'UMS', 'Umsatz', null), ('0001', '-----', '2024', 'AUF', 'Aufwand', null)");
        DialogController.getInstance().registerCtrl(new CtrlBetriebe());
        // This requires Grunddaten to be the top context, so callers must click btnGrunddaten
        // first. Otherwise the cast fails.
        ContextGrunddaten oben = top();
        // getView returns an empty panel, so pushing this context shows no Betriebe layout. The
        // fields set next are those the derivation screen reads.
        betriebe = new ContextBetriebVerwaltung() {
            @Override
            public JComponent getView() {
                return new JPanel();
            }
        };
        betriebe.user = oben.user;
        betriebe.mandant = oben.mandant;
        Konsolidierungsjahr jahr = new Konsolidierungsjahr();
        jahr.setMandant("0001");
        jahr.setKonsolidierungsJahr("2024");
        betriebe.konsJahrMap = Map.of("2024", jahr);
        betriebe.selectedValue = new BetriebJahr();
        betriebe.selectedValue.setMandant("0001");
        betriebe.selectedValue.setBetrieb(betrieb);
        betriebe.selectedValue.setKonsolidierungsjahr("2024");
        // The push must run on the EDT and must happen before the action, because the action
        // pushes the derivation screen on top of this context.
        run(() -> window.pushContext("MAIN", betriebe));
        action(betriebe, "ableitungen");
        return top();
    }

    @Test
    void ableitungenEinesBetriebJahrs() throws Exception {
        knopf("btnGrunddaten");
        ContextAbleitungVerwaltung ctx = ableitungenVon("20000");
        assertEquals("Kondad - Ableitungen", get(() -> window.getTitle()));
        assertFalse(get(() -> component("lstJahre").isShowing()));
        assertEquals(List.of("AUF=Aufwand|null", "UMS=Umsatz|null"), zeilen(ctx));

        // nur die Formel ist zu ändern; eine falsche nennt die Statuszeile
        run(() -> ctx.selectedValue = ctx.model.getRowValue(1));
        // Row 1 is UMS. The dialog opened for it locks name and label, so only the formula can be
        // edited.
        action(ctx, "selectionChanged");
        knopf("btnAendern");
        assertFalse(enabled("edtName") || enabled("edtBezeichnung"));
        tippe("edtFormel", "AUF * 2");
        knopf("btnAendern");
        assertEquals("Ableitung geändert.", status());
        assertEquals(List.of("AUF=Aufwand|null", "UMS=Umsatz|AUF * 2"), zeilen(ctx));
        knopf("btnUeberpruefen");
        assertEquals("Ableitungen überprüft. Keine Fehler gefunden.", status());
        run(() -> ctx.selectedValue = ctx.model.getRowValue(0));
        knopf("btnAendern");
        // The formula is invalid. The status line names betrieb, formula and position, and the
        // dialog keeps its text open for correction.
        tippe("edtFormel", "UMS +* XYZ");
        knopf("btnAendern");
        // der Dialog bleibt zur Korrektur offen
        assertEquals("Betrieb 20000: Formel \"UMS +* XYZ\": unerwartetes Zeichen '*' an Stelle 6.", status());
        assertEquals("UMS +* XYZ", get(() -> this.<JTextComponent>component("edtFormel").getText()));
        // Cancelling leaves the model as it was before the failed edit.
        knopf("btnAbbrechen");
        assertEquals(List.of("AUF=Aufwand|null", "UMS=Umsatz|AUF * 2"), zeilen(ctx));

        // Zurück mit ungespeicherten Änderungen fragt: Abbrechen bleibt
        confirm(JOptionPane.CANCEL_OPTION);
        knopf("btnZurueck");
        assertSame(ctx, top());
        run(() -> ctx.selectedValue = ctx.model.getRowValue(0));
        knopf("btnAendern");
        // Clearing AUF's formula means only UMS is stored. It is stored without a bezeichnung, so
        // a BetriebJahr save keeps only name and formula.
        tippe("edtFormel", "");
        knopf("btnAendern");
        // Speichern schließt die Maske
        knopf("btnSpeichern");
        assertInstanceOf(ContextBetriebVerwaltung.class, top());
        assertEquals(List.of("UMS=null|AUF * 2"), gespeichert("20000", "2024"));

        // Nein verwirft die Änderung
        action(betriebe, "ableitungen");
        // Reset leaves unsaved changes, so Zurück asks. Answering No closes the screen and keeps
        // the stored rows unchanged.
        knopf("btnReset");
        confirm(JOptionPane.NO_OPTION);
        knopf("btnZurueck");
        assertInstanceOf(ContextBetriebVerwaltung.class, top());
        assertEquals(List.of("UMS=null|AUF * 2"), gespeichert("20000", "2024"));
    }

    @Test
    void importOhneAlleNamen() throws Exception {
        // The stored formula for AUF is merged with the client-wide label, giving "AUF=Aufwand|UMS
        // / 2".
        exec("insert into ableitung (mandant, betrieb, konsolidierungsjahr, name, formel) values ('0001', '20000', '2024', 'AUF', 'UMS / 2')");
        knopf("btnGrunddaten");
        ContextAbleitungVerwaltung ctx = ableitungenVon("20000");
        assertEquals(List.of("AUF=Aufwand|UMS / 2", "UMS=Umsatz|null"), zeilen(ctx));
        // die Datei nennt nur UMS: AUF bleibt ohne Formel
        Path xlsx = dir.resolve("ums.xlsx");
        // The sheet is written with Name and Formel columns and a single row for UMS.
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(xlsx.toFile())) {
            Sheet sheet = wb.createSheet("Ableitungen");
            sheet.createRow(0).createCell(0).setCellValue("Name");
            sheet.getRow(0).createCell(1).setCellValue("Formel");
            sheet.createRow(1).createCell(0).setCellValue("UMS");
            sheet.getRow(1).createCell(1).setCellValue("AUF * 2");
            wb.write(out);
        }
        chooseFile(xlsx);
        knopf("btnImport");
        assertEquals("Ableitungen überprüft. Keine Fehler gefunden.", status());
        // The import replaces all formulas. AUF is missing from the file, so it loses "UMS / 2",
        // while UMS gets "AUF * 2".
        assertEquals(List.of("AUF=Aufwand|null", "UMS=Umsatz|AUF * 2"), zeilen(ctx));
    }
}
