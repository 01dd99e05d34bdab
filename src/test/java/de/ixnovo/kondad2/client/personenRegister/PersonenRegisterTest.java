/*
 * UI tests for the register of persons per Betrieb and Gremium, driven through the ClientTestBase
 * helpers. action fires named actions on a context, top returns the current context, get and run
 * wrap Swing access, and answerNext and chooseFile register answers for the next dialog before it
 * opens. Before every test the service layer creates two Gremien, two functions and two persons
 * for mandant 0001. Each test then inserts its own register entries, opens the screen with
 * oeffnen, and checks row counts, cell texts, status messages and the stored rows. Rows are
 * addressed by view index and mapped to model rows only where an entry object is needed.
 */
package de.ixnovo.kondad2.client.personenRegister;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.kondad2.client.ClientTestBase;
import de.ixnovo.kondad2.pojo.GremienFunktion;
import de.ixnovo.kondad2.pojo.Gremium;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.PersonRecord;
import de.ixnovo.kondad2.pojo.PersonenRegisterEintrag;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.kondad2.shared.enumerations.ViewMode;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Personenregister (aus Konzern) in beiden Ansichten mit Auf-/Zuklappen und Filtern, der
 * Registereintrag mit Datumsdialog und Export/Import als XLSX. Gremien, Funktionen und Personen
 * legt der PersonenGremienFunktionenService an.
 */
class PersonenRegisterTest extends ClientTestBase {

    /**
     * One pattern both types dates into the date dialog and renders the stored von and bis values,
     * so the typed and expected strings line up.
     */
    private static final SimpleDateFormat DF = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * All four fields are set anew by stammdaten before every test; anna and bernd hold generated
     * person ids, not fixed numbers.
     */
    private ServiceProvider sp;
    private Mandant mandant;
    private Long anna;
    private Long bernd;

    @BeforeEach
    void stammdaten() throws Exception {
        // Built on the base class's sql, so rows written through these services are the ones the
        // opened screen lists.
        sp = new ServiceProvider(sql);
        mandant = new Mandant();
        mandant.setMandant("0001");
        var pgf = sp.getPersonenGremienFunktionenService();
        // The codes AR and GV are the keys used by eintrag and the dialog lists; the Bezeichnung
        // is the text the Gremium column shows.
        for (String[] g : new String[][] { { "AR", "Aufsichtsrat" }, { "GV", "Gesellschafterversammlung" } }) {
            Gremium gremium = new Gremium();
            gremium.setMandant("0001");
            gremium.setGremium(g[0]);
            gremium.setBezeichnung(g[1]);
            pgf.insertGremium(gremium);
        }
        // The codes VOR and MIT key the function lists; their Bezeichnungen Vorsitz and Mitglied
        // are the texts the Funktion column shows.
        for (String[] f : new String[][] { { "VOR", "Vorsitz" }, { "MIT", "Mitglied" } }) {
            GremienFunktion funktion = new GremienFunktion();
            funktion.setMandant("0001");
            funktion.setFunktion(f[0]);
            funktion.setBezeichnung(f[1]);
            pgf.insertGremienFunktion(funktion);
        }
        anna = person("Anna Berg");
        bernd = person("Bernd Clausen");
    }

    /**
     * Saves a single person through savePerson, with null as the second argument, and returns the
     * id of the first returned record; register entries refer to that id.
     */
    private Long person(String name) throws Exception {
        PersonRecord pr = new PersonRecord();
        pr.setName(name);
        pr.setBeruf("Kauffrau");
        return sp.getPersonenGremienFunktionenService().savePerson(mandant, null, List.of(pr)).get(0).getPersonid();
    }

    /**
     * Writes an entry straight through the service, with no Vertreter, von or bis, so a test can
     * start with data already in the register.
     */
    private void eintrag(String betrieb, String gremium, String funktion, Long personid) throws Exception {
        PersonenRegisterEintrag pre = new PersonenRegisterEintrag();
        pre.setMandant("0001");
        pre.setBetrieb(betrieb);
        pre.setGremium(gremium);
        pre.setFunktion(funktion);
        pre.setPersonid(personid);
        sp.getPersonenRegisterService().insertPersonenRegisterEintrag(pre);
    }

    /**
     * The second action goes to whatever context the first one left on top, so the two must run in
     * this order. The generic top() lets callers take the result as
     * ContextPersonenRegisterVerwaltung.
     */
    private ContextPersonenRegisterVerwaltung oeffnen() throws Exception {
        action(top(), "konzern");
        action(top(), "personenRegister");
        return top();
    }

    /** Die Tabelle der Ansicht (im EDT). */
    private JTable tabelle() {
        return (JTable) window.findComponent("tblPersonenRegister");
    }

    /** Die Zahl der sichtbaren Zeilen. */
    private int zeilen() throws Exception {
        // Counts view rows, so collapsed nodes and rows removed by the filters are left out.
        return get(() -> tabelle().getRowCount());
    }

    /**
     * Finds the column by its header identifier rather than its position, so the name must match
     * exactly; getColumnIndex throws IllegalArgumentException for an unknown name.
     */
    private Object zelle(int row, String spalte) throws Exception {
        return get(() -> {
            JTable t = tabelle();
            return t.getValueAt(row, t.getColumnModel().getColumnIndex(spalte));
        });
    }

    private void waehle(String id, Object item) throws Exception {
        // Selecting null clears a combo, which the tests use to drop a filter again.
        run(() -> ((JComboBox<?>) window.findComponent(id)).setSelectedItem(item));
    }

    private PersonenRegisterEintrag zeile(ContextPersonenRegisterVerwaltung ctx, int row) throws Exception {
        // The view row is converted to a model row first, because getRowValue indexes the model.
        // The returned entry is the argument the toggleDetail actions take.
        return get(() -> ctx.model.getRowValue(tabelle().convertRowIndexToModel(row)));
    }

    /** Beantwortet den nächsten Datumsdialog (DateTimePicker) mit dem Tag. */
    private void datum(String tag) {
        // Only registers the answer, so it must be called before the action that opens the picker.
        // The spinner gets the parsed date, then the OK button in the spinner's window is clicked.
        answerNext(JSpinner.class, spinner -> {
            try {
                spinner.setValue(DF.parse(tag));
            } catch (Exception e) {
                // The lambda cannot throw the checked ParseException, so it is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            knopf(SwingUtilities.getWindowAncestor(spinner), "btnOk").doClick();
        });
    }

    /**
     * Depth-first search through nested containers for the first component with the given name,
     * cast to JButton; returns null when no descendant carries the name.
     */
    private static JButton knopf(Container c, String name) {
        for (Component k : c.getComponents()) {
            JButton b = name.equals(k.getName()) ? (JButton) k : k instanceof Container ? knopf((Container) k, name) : null;
            if (b != null)
                return b;
        }
        return null;
    }

    @Test
    void ansichtenAufZuklappenUndFilter() throws Exception {
        eintrag("20000", "AR", "VOR", anna);
        eintrag("20000", "AR", "MIT", bernd);
        eintrag("10000", "GV", "MIT", bernd);
        ContextPersonenRegisterVerwaltung ctx = oeffnen();
        assertEquals("Kondad - Personenregister", get(() -> window.getTitle()));
        // Betrieb-Gremium-Person: erst nur die Betriebe
        assertEquals(2, zeilen());
        assertEquals("Kernverwaltung", zelle(0, "Betrieb"));
        // Row 1 must be Betrieb 20000, the only one owning AR, so expanding it adds one Gremium
        // row and the count goes from 2 to 3.
        action(ctx, "toggleDetailBetrieb", zeile(ctx, 1));
        assertEquals(3, zeilen());
        assertEquals("Aufsichtsrat", zelle(2, "Gremium"));
        // Expanding AR adds its two persons, giving 5 rows; Anna, the Vorsitz, comes first at row
        // 3.
        action(ctx, "toggleDetailGremium", zeile(ctx, 2));
        assertEquals(5, zeilen());
        // The Person column appends the id zero-padded to five digits, e.g. id 7 gives "Anna Berg
        // (00007)".
        assertEquals("Anna Berg (" + String.format("%05d", anna) + ")", zelle(3, "Person"));
        assertEquals("Vorsitz", zelle(3, "Funktion"));
        // Collapsing the Betrieb hides its Gremium and persons again, so 5 rows drop back to 2.
        action(ctx, "toggleDetailBetrieb", zeile(ctx, 1));
        assertEquals(2, zeilen());
        // alle Betriebe auf (AR unter 20000 ist noch offen), alle Gremien zu, dann alle auf
        action(ctx, "toggleAllBetrieb");
        assertEquals(2 + 2 + 2, zeilen());
        // Collapsing all Gremien drops the two person rows under AR, so 6 becomes 4.
        action(ctx, "toggleAllGremium");
        assertEquals(2 + 2, zeilen());
        // Expanding all Gremien shows AR's two persons and GV's one.
        action(ctx, "toggleAllGremium");
        assertEquals(2 + 2 + 3, zeilen());
        action(ctx, "toggleAllBetrieb");
        assertEquals(2, zeilen());
        // Leaves the whole tree expanded, so the filter counts below include every level.
        action(ctx, "toggleAllBetrieb");

        // Filter Betrieb, dann Person
        waehle("cmbFilterBetrieb", ctx.betriebList.get("20000"));
        assertEquals(4, zeilen());
        // The added person filter hides Anna's row, leaving 3 rows with Bernd at row 2.
        waehle("cmbFilterPerson", ctx.personenList.get(bernd));
        assertEquals(3, zeilen());
        assertEquals("Bernd Clausen (" + String.format("%05d", bernd) + ")", zelle(2, "Person"));

        // Person-Betrieb-Gremium: Personen, aufgeklappt ihre Einträge
        waehle("cmbAnsicht", ViewMode.PBG);
        assertEquals(1, zeilen());
        action(ctx, "toggleDetailPerson", zeile(ctx, 0));
        assertEquals(2, zeilen());
        // The single detail line joins the names of Betrieb, Gremium and Funktion of Bernd's entry
        // under 20000.
        assertEquals("Stadtwerke Musterstadt GmbH, Aufsichtsrat, Mitglied", zelle(1, "Betrieb, Gremium, Funktion"));
        waehle("cmbFilterBetrieb", null);
        waehle("cmbFilterPerson", null);
        // Without filters both persons show, and Bernd stays expanded with his two entries: 2 + 2.
        assertEquals(2 + 2, zeilen());
        // The first toggleAllPerson collapses Bernd; the second expands both persons, Anna with
        // one entry and Bernd with two.
        action(ctx, "toggleAllPerson");
        assertEquals(2, zeilen());
        action(ctx, "toggleAllPerson");
        assertEquals(2 + 3, zeilen());
        assertEquals("Anna Berg (" + String.format("%05d", anna) + ")", zelle(0, "Person"));
    }

    @Test
    void eintragHinzufuegenAendernLoeschen() throws Exception {
        ContextPersonenRegisterVerwaltung ctx = oeffnen();
        action(ctx, "addPersonenRegisterEintrag");
        ContextPersonenRegisterEintrag dlg = top();
        assertEquals("Eintrag hinzufügen", dlg.getCaption());
        waehle("betrieb", dlg.betriebList.get("20000"));
        waehle("gremium", dlg.gremienList.get("AR"));
        waehle("funktion", dlg.gremienFunktionenList.get("VOR"));
        waehle("vertreter", dlg.personenList.get(bernd));
        // datum is registered before the picker action opens the dialog; the picked date ends up
        // in the von text field.
        datum("01.01.2024");
        action(dlg, "dateTimePickerVon");
        datum("31.12.2026");
        action(dlg, "dateTimePickerBis");
        assertEquals("01.01.2024", get(() -> this.<JTextField>component("von").getText()));
        // ohne Person abgelehnt, der Dialog bleibt offen
        action(dlg, "insert");
        assertEquals("Person erforderlich.", status());
        assertSame(dlg, top());
        // A missing person is marked with a LineBorder on the person combo.
        assertTrue(get(() -> this.<JComboBox<?>>component("person").getBorder() instanceof LineBorder));
        waehle("person", dlg.personenList.get(anna));
        action(dlg, "insert");
        assertEquals("Registereintrag erstellt.", status());
        // After a successful insert the dialog closes and the register is on top again.
        assertSame(ctx, top());
        // Only one entry exists, so get(0) is the one just inserted; the list compares all seven
        // stored values at once.
        PersonenRegisterEintrag pre = sp.getPersonenRegisterService().getAll(mandant).get(0);
        assertEquals(List.of("20000", "AR", "VOR", anna, bernd, "01.01.2024", "31.12.2026"), List.of(pre.getBetrieb(),
                pre.getGremium(), pre.getFunktion(), pre.getPersonid(), pre.getVertreterid(), DF.format(pre.getVon()), DF.format(pre.getBis())));

        // ändern per Doppelklick auf die Zeile der Person
        action(ctx, "toggleAllBetrieb");
        action(ctx, "toggleAllGremium");
        assertEquals(3, zeilen());
        // Row 2 is selected first, then a MOUSE_CLICKED event with click count 2, just inside the
        // cell at column 4, serves as the double click that opens the change dialog.
        run(() -> {
            JTable t = tabelle();
            t.setRowSelectionInterval(2, 2);
            Rectangle r = t.getCellRect(2, 4, true);
            t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 2, false));
        });
        dlg = top();
        assertEquals("Eintrag ändern", dlg.getCaption());
        assertEquals(anna, dlg.selectedPerson.getPersonid());
        waehle("funktion", dlg.gremienFunktionenList.get("MIT"));
        datum("30.06.2025");
        action(dlg, "dateTimePickerBis");
        action(dlg, "update");
        assertEquals("Registereintrag geändert.", status());
        pre = sp.getPersonenRegisterService().getAll(mandant).get(0);
        assertEquals("MIT", pre.getFunktion());
        assertEquals("30.06.2025", DF.format(pre.getBis()));
        // The table is reloaded after the update with the tree still expanded, so row 2 shows the
        // new function.
        assertEquals("Mitglied", zelle(2, "Funktion"));

        // löschen über den Dialog
        run(() -> tabelle().setRowSelectionInterval(2, 2));
        action(ctx, "deletePersonenRegisterEintrag");
        dlg = top();
        assertEquals("Eintrag löschen", dlg.getCaption());
        // In the delete dialog the person combo is disabled.
        assertFalse(get(() -> component("person").isEnabled()));
        action(dlg, "delete");
        assertEquals("Registereintrag gelöscht.", status());
        assertTrue(sp.getPersonenRegisterService().getAll(mandant).isEmpty());
        // With no entries left the table has no rows at all.
        assertEquals(0, zeilen());
    }

    @Test
    void zweitesAendernZeigtDieNeuenWerte() throws Exception {
        eintrag("20000", "AR", "VOR", anna);
        ContextPersonenRegisterVerwaltung ctx = oeffnen();
        action(ctx, "toggleAllBetrieb");
        action(ctx, "toggleAllGremium");
        // Betrieb, AR and Anna are expanded; row 2, the person, is selected once and serves both
        // updates.
        run(() -> tabelle().setRowSelectionInterval(2, 2));
        action(ctx, "updatePersonenRegisterEintrag");
        ContextPersonenRegisterEintrag dlg = top();
        waehle("funktion", dlg.gremienFunktionenList.get("MIT"));
        waehle("vertreter", dlg.personenList.get(bernd));
        action(dlg, "update");
        // die Auswahl ist die Zeile des neu geladenen Modells
        action(ctx, "updatePersonenRegisterEintrag");
        dlg = top();
        // editValue must carry MIT and Bernd from the first update, not the values loaded when the
        // screen opened.
        assertEquals("MIT", dlg.editValue.getFunktion());
        assertEquals(bernd, dlg.editValue.getVertreterid());
        action(dlg, "update");
        // The second update, made without changes, keeps both values.
        PersonenRegisterEintrag pre = sp.getPersonenRegisterService().getAll(mandant).get(0);
        assertEquals(List.of("MIT", bernd), List.of(pre.getFunktion(), pre.getVertreterid()));
    }

    @Test
    void exportUndImportXlsx() throws Exception {
        eintrag("20000", "AR", "VOR", anna);
        eintrag("10000", "GV", "MIT", bernd);
        ContextPersonenRegisterVerwaltung ctx = oeffnen();
        // chooseFile answers the next file chooser with this path inside the base class's
        // directory.
        Path file = dir.resolve("register.xlsx");
        chooseFile(file);
        action(ctx, "exportPersonenRegisterEintraege");
        assertEquals("Datei " + file + " erstellt.", status());
        assertTrue(Files.size(file) > 0);

        // Emptying the table through SQL makes the import the only source of the rows checked
        // below.
        exec("delete from personenregistereintrag");
        chooseFile(file);
        action(ctx, "importPersonenRegisterEintraege");
        assertEquals("Datei " + file + " importiert.", status());
        List<PersonenRegisterEintrag> list = sp.getPersonenRegisterService().getAll(mandant);
        assertEquals(2, list.size());
        // getAll lists 10000 before 20000; the import restores both entries with their keys and
        // person ids.
        assertEquals(List.of("10000|GV|MIT|" + bernd, "20000|AR|VOR|" + anna), list.stream()
                .map(p -> p.getBetrieb() + "|" + p.getGremium() + "|" + p.getFunktion() + "|" + p.getPersonid()).toList());
        // The screen reloads after the import; the two rows are the collapsed Betriebe.
        assertEquals(2, zeilen());
    }
}
