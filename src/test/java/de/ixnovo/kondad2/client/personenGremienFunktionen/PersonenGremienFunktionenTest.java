/*
 * Tests the master data screen for persons, boards and functions. Persons are stored as dated
 * records under one personid; helpers insert these by SQL, read the rendered text of a table
 * column by its title, select or double-click rows, type into named text components, and answer
 * the date picker. The cases cover the person list with expanding and filtering, adding and
 * editing a person with several periods, the add, duplicate, update and delete flow shared by the
 * boards and functions pages, and Excel export and import of the three sheets, including a file
 * that holds only one sheet.
 */
package de.ixnovo.kondad2.client.personenGremienFunktionen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.Office.excel.ExcelFormat;
import de.ixnovo.Office.excel.ExcelPojoExport;
import de.ixnovo.Office.excel.ExcelUtils;
import de.ixnovo.kondad2.client.ClientTestBase;
import de.ixnovo.kondad2.client.gui.components.DateTimePicker;
import de.ixnovo.kondad2.pojo.Gremium;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/**
 * Maske Personen/Gremien/Funktionen aus den Grunddaten: die drei Seiten, die Dialoge Person,
 * Gremium und Funktion, Export und Import der drei Blätter.
 */
class PersonenGremienFunktionenTest extends ClientTestBase {

    /**
     * dd.MM.yyyy is the form in which the tables show dates and in which the tests give dates to
     * the spinner.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("dd.MM.yyyy");

    private ContextPersonenGremienFunktionenVerwaltung oeffnen() throws Exception {
        action(top(), "grunddaten");
        action(top(), "personenGremienFunktionen");
        return top();
    }

    /**
     * Every person is stored with geschlecht 'W'; von and bis are ISO date strings or null.
     */
    private void person(long id, long lfdnr, String von, String bis, String name) throws Exception {
        exec("insert into personrecord (mandant, personid, lfdnr, von, bis, name, geschlecht) values ('0001', ?, ?, ?, ?, ?, 'W')",
                id, lfdnr, von, bis, name);
    }

    private int zeilen(String table) throws Exception {
        return get(() -> this.<JTable>component(table).getRowCount());
    }

    /** Die angezeigten Texte der Spalte in den sichtbaren Zeilen der Tabelle. */
    private List<String> spalte(String table, String title) throws Exception {
        return get(() -> {
            JTable t = component(table);
            // Finds the column by header title and reads the rendered label text, so dates come
            // back as dd.MM.yyyy and ids zero-padded, for example "00001".
            int c = t.getColumnModel().getColumnIndex(title);
            return IntStream.range(0, t.getRowCount())
                    .mapToObj(r -> ((JLabel) t.prepareRenderer(t.getCellRenderer(r, c), r, c)).getText()).collect(Collectors.toList());
        });
    }

    private void waehle(String table, int row, int clicks) throws Exception {
        run(() -> {
            JTable t = (JTable) window.findComponent(table);
            // Selects the row first, so that the double-click handler sees it as the current row.
            t.setRowSelectionInterval(row, row);
            if (clicks == 2) {
                // Dispatches a click with click count 2 just inside the cell of column 2, which
                // stands in for a double-click.
                Rectangle r = t.getCellRect(row, 2, true);
                t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 2, false));
            }
        });
    }

    private void tippe(String id, String text) throws Exception {
        run(() -> ((JTextComponent) window.findComponent(id)).setText(text));
    }

    /** Öffnet den Datumsdialog über die Aktion und wählt das Datum (null: Leeren, "": OK). */
    private void datum(String action, String datum) throws Exception {
        answerNext(JSpinner.class, spinner -> {
            // Finds the picker window from the spinner; only a non-empty date is parsed and set,
            // so "" confirms the preset value and null presses btnLeeren instead of btnOk.
            DateTimePicker picker = (DateTimePicker) SwingUtilities.getWindowAncestor(spinner);
            try {
                if (datum != null && !datum.isEmpty())
                    spinner.setValue(SDF.parse(datum));
            } catch (java.text.ParseException e) {
                throw new IllegalStateException(e);
            }
            ((AbstractButton) named(picker.getContentPane(), datum == null ? "btnLeeren" : "btnOk")).doClick();
        });
        // Triggers the action after the handler is registered, since the date dialog opens during
        // the action.
        action(top(), action);
    }

    private static Component named(Container container, String name) {
        for (Component c : container.getComponents()) {
            // Searches nested containers depth-first by component name and returns the first
            // match, or null when there is none.
            Component found = name.equals(c.getName()) ? c : c instanceof Container ? named((Container) c, name) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    void personenSeiteZeigtGueltigeEintraegeAufklappbarUndGefiltert() throws Exception {
        // Person 1 has a record from 2020 to 2022 and an open-ended record from 2023, while person
        // 2 has no dates.
        person(1, 1, "2020-01-01", "2022-12-31", "Erika Alt");
        person(1, 2, "2023-01-01", null, "Erika Neu");
        person(2, 1, null, null, "Otto Meier");
        ContextPersonenGremienFunktionenVerwaltung ctx = oeffnen();
        assertEquals("Kondad - Personen, Gremien, Funktionen", get(() -> window.getTitle()));
        // Collapsed, the list shows one row per person with the newest record, so person 1 appears
        // as "Erika Neu".
        assertEquals(List.of("Erika Neu", "Otto Meier"), spalte("tblPerson", "Name"));
        assertEquals(List.of("00001", "00002"), spalte("tblPerson", "PersonID"));

        // Expanding person 1 lists its older record below the newest one, and a null Von renders
        // as "".
        action(ctx, "toggleDetail", ctx.personModel.getRowValue(0));
        assertEquals(List.of("Erika Neu", "Erika Alt", "Otto Meier"), spalte("tblPerson", "Name"));
        assertEquals(List.of("01.01.2023", "01.01.2020", ""), spalte("tblPerson", "Von"));
        action(ctx, "toggleAll");
        assertEquals(2, zeilen("tblPerson"));
        action(ctx, "toggleAll");
        assertEquals(3, zeilen("tblPerson"));

        // The filter ignores case and also searches older records: "alt" finds only the record
        // "Erika Alt".
        tippe("edtFilterPerson", "meier");
        action(ctx, "searchPerson");
        assertEquals(List.of("Otto Meier"), spalte("tblPerson", "Name"));
        tippe("edtFilterPerson", "alt");
        action(ctx, "searchPerson");
        assertEquals(List.of("Erika Alt"), spalte("tblPerson", "Name"));
    }

    @Test
    void personMitEintraegenUeberDieZeitHinzufuegen() throws Exception {
        ContextPersonenGremienFunktionenVerwaltung ctx = oeffnen();
        action(ctx, "addPerson");
        ContextPersonRecord person = top();
        // A new person opens in insert mode with a single placeholder record "<NEU>".
        assertTrue(person.isModeInsert());
        assertEquals("Kondad - Person hinzufügen", get(() -> window.getTitle()));
        assertEquals(List.of("<NEU>"), spalte("tblPersonRecord", "Name"));

        // Saving without a name is refused and leaves the dialog open.
        action(person, "save");
        assertEquals("Name erforderlich.", status());
        assertSame(person, top());

        tippe("name", "Anna Muster");
        // "" confirms the preset date, which is today at midnight; formatting and parsing the
        // current date strips its time for the comparison.
        datum("dateTimePickerVon", "");
        assertEquals(SDF.parse(SDF.format(new Date())), person.editValue.getVon());
        datum("dateTimePickerVon", "01.01.2020");
        datum("dateTimePickerBis", "31.12.2022");
        // copyRecord starts a second record from the first, which then gets the dates 2023 and an
        // open end.
        action(person, "copyRecord");
        datum("dateTimePickerVon", "01.01.2023");
        datum("dateTimePickerBis", null);
        tippe("beruf", "Ärztin");
        // insertRecord adds one more record and then disables itself, and deleteRecord leaves the
        // two dated records.
        action(person, "insertRecord");
        assertFalse(person.isBtnInsertRecordEnabled);
        action(person, "deleteRecord");
        assertEquals(List.of("01.01.2020", "01.01.2023"), spalte("tblPersonRecord", "Von"));
        assertEquals(List.of("31.12.2022", ""), spalte("tblPersonRecord", "Bis"));

        action(person, "save");
        assertSame(ctx, top());
        // The new person is given id 00001, and countPersonRecords maps that id to its 2 records.
        assertEquals("Daten zur Person \"00001\" gespeichert.", status());
        assertEquals(List.of("Anna Muster"), spalte("tblPerson", "Name"));
        assertEquals(List.of("Ärztin"), spalte("tblPerson", "Beruf"));
        assertEquals(2, ctx.countPersonRecords.get(1L));
    }

    @Test
    void personPerDoppelklickAendernUndLoeschen() throws Exception {
        person(1, 1, "2020-01-01", null, "Erika Muster");
        ContextPersonenGremienFunktionenVerwaltung ctx = oeffnen();
        waehle("tblPerson", 0, 2);
        ContextPersonRecord person = top();
        assertTrue(person.isModeUpdate());
        assertEquals("00001", get(() -> this.<JLabel>component("lblPersonid").getText()));
        tippe("name", "Erika Beispiel");
        // die Rückfrage geschlossen: der Dialog bleibt offen
        confirm(JOptionPane.CLOSED_OPTION);
        action(person, "close");
        assertSame(person, top());
        // Saving updates both the table and ctx.selectedPerson.
        action(person, "save");
        assertEquals(List.of("Erika Beispiel"), spalte("tblPerson", "Name"));
        assertEquals("Erika Beispiel", ctx.selectedPerson.getName());

        // Delete opens the person dialog in delete mode, and confirming there removes the person.
        action(ctx, "deletePerson");
        person = top();
        assertTrue(person.isModeDelete());
        action(person, "delete");
        assertSame(ctx, top());
        assertEquals("Person \"00001\" gelöscht.", status());
        assertEquals(0, zeilen("tblPerson"));
    }

    /** Hinzufügen, doppelter Schlüssel, Ändern und Löschen auf der Seite Gremien oder Funktionen. */
    private void seite(int tab, String table, String key, String art) throws Exception {
        ContextPersonenGremienFunktionenVerwaltung ctx = oeffnen();
        // Tab 1 is boards and tab 2 is functions, and their fields are named "editValue." plus the
        // property.
        run(() -> ((JTabbedPane) window.findComponent("tabPages")).setSelectedIndex(tab));
        assertEquals(0, zeilen(table));
        // Inserts key "AR" twice: the second insert is refused as a duplicate and leaves the
        // dialog open, so it is closed explicitly.
        for (int i = 0; i < 2; i++) {
            action(ctx, tab == 1 ? "addGremium" : "addGremienFunktion");
            tippe("editValue." + key, "AR");
            tippe("editValue.bezeichnung", "Aufsichtsrat");
            tippe("editValue.order", "1");
            action(top(), "insert");
        }
        assertEquals(art + " \"AR\" ist bereits vorhanden.", status());
        action(top(), "close");
        assertSame(ctx, top());
        assertEquals(List.of("Aufsichtsrat"), spalte(table, "Bezeichnung"));

        // A double-click opens the row for editing, and update changes only its designation.
        waehle(table, 0, 2);
        tippe("editValue.bezeichnung", "Beirat");
        action(top(), "update");
        assertEquals(art + " \"AR\" geändert.", status());
        assertEquals(List.of("Beirat"), spalte(table, "Bezeichnung"));

        // Delete goes through a confirming dialog, which is why the top context receives the
        // "delete" action.
        action(ctx, tab == 1 ? "deleteGremium" : "deleteGremienFunktion");
        action(top(), "delete");
        assertEquals(art + " \"AR\" gelöscht.", status());
        assertEquals(0, zeilen(table));
    }

    @Test
    void gremienHinzufuegenAendernLoeschen() throws Exception {
        seite(1, "tblGremium", "gremium", "Gremium");
    }

    @Test
    void funktionenHinzufuegenAendernLoeschen() throws Exception {
        seite(2, "tblGremienFunktion", "funktion", "Funktion");
    }

    @Test
    void exportUndImportDerDreiBlaetter() throws Exception {
        person(1, 1, "2020-01-01", "2022-12-31", "Erika Alt");
        person(1, 2, "2023-01-01", null, "Erika Neu");
        exec("insert into gremium (mandant, gremium, bezeichnung, reihenfolge) values ('0001', 'AR', 'Aufsichtsrat', 1)");
        exec("insert into gremienfunktion (mandant, funktion, bezeichnung, reihenfolge) values ('0001', 'VS', 'Vorsitz', 1)");
        ContextPersonenGremienFunktionenVerwaltung ctx = oeffnen();
        Path file = dir.resolve("pgf.xlsx");
        chooseFile(file);
        action(ctx, "exportPersonenGremienFunktionen");
        // The export writes the sheets Personen, Gremien and Funktionen in that order.
        assertEquals("Datei " + file + " erstellt.", status());
        try (InputStream is = new FileInputStream(file.toFile())) {
            assertEquals(List.of("Personen", "Gremien", "Funktionen"), ExcelUtils.getSheetNameList(is));
        }

        // Empties all three tables so that only the import can restore them.
        exec("delete from personrecord");
        exec("delete from gremium");
        exec("delete from gremienfunktion");
        chooseFile(file);
        action(ctx, "importPersonenGremienFunktionen");
        assertEquals("Datei " + file + " importiert.", status());
        // The table shows only the newest record, while the model still holds both.
        assertEquals(List.of("Erika Neu"), spalte("tblPerson", "Name"));
        assertEquals(2, ctx.personModel.getRowCount());
        assertEquals("Aufsichtsrat", ctx.gremiumModel.getRowValue(0).getBezeichnung());
        assertEquals("Vorsitz", ctx.gremienFunktionModel.getRowValue(0).getBezeichnung());
    }

    @Test
    void importOhneBlattBehaeltDessenDaten() throws Exception {
        // The file holds only a "Gremien" sheet with board BR, so person data must survive the
        // import.
        person(1, 1, null, null, "Erika Muster");
        exec("insert into gremium (mandant, gremium, bezeichnung, reihenfolge) values ('0001', 'AR', 'Aufsichtsrat', 1)");
        Path file = dir.resolve("gremien.xlsx");
        Gremium beirat = new Gremium();
        beirat.setGremium("BR");
        beirat.setBezeichnung("Beirat");
        try (OutputStream os = new FileOutputStream(file.toFile())) {
            ExcelPojoExport.exportStream("Gremien", List.of(beirat), null, os, ExcelFormat.XLSX);
        }
        ContextPersonenGremienFunktionenVerwaltung ctx = oeffnen();
        chooseFile(file);
        action(ctx, "importPersonenGremienFunktionen");
        assertEquals("Datei " + file + " importiert.", status());
        // Persons are kept, while the boards are replaced: AR is gone and only BR remains.
        assertEquals("Erika Muster", ctx.personModel.getRowValue(0).getName());
        assertEquals(List.of("BR"), ctx.gremiumModel.rowValues().stream().map(Gremium::getGremium).collect(Collectors.toList()));
    }
}
