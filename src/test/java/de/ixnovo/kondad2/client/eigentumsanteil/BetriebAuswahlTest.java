/*
 * Tests the dialog that picks a Betrieb for an EigentumsAnteil, which is opened by pushing a
 * hand-filled ContextEigentumsanteilEdit and clicking its selection button. The edit context gets
 * the client's companies, a foreign-group entry, a separator row and a parent company, just as the
 * edit screen would hold them. The selection context then on top of the stack is checked for which
 * rows it lists, lookup by a typed number, the refusal messages, and the value it hands back to
 * the edit context. A second case checks that an unknown number with no designation is refused.
 */
package de.ixnovo.kondad2.client.eigentumsanteil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.jGoodies.look.LookAndFeel;
import de.ixnovo.kondad2.client.ClientTestBase;
import de.ixnovo.kondad2.client.main.ContextMain;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.EigentumsAnteil;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.kondad2.shared.comparator.BetriebComparator;

import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * Betrieb-Auswahl eines Eigentumsanteils, geöffnet aus dessen Bearbeitung.
 */
class BetriebAuswahlTest extends ClientTestBase {

    /**
     * Builds a BetriebJahr for client "0001" with only its number and designation set, which is
     * enough for the parent, foreign-group and separator entries.
     */
    private static BetriebJahr betrieb(String betrieb, String bezeichnung) {
        BetriebJahr bj = new BetriebJahr();
        bj.setMandant("0001");
        bj.setBetrieb(betrieb);
        bj.setBezeichnung(bezeichnung);
        return bj;
    }

    /**
     * Looks the button up by component name and clicks it inside run, as every widget access in
     * these tests goes through run or get.
     */
    private void click(String id) throws Exception {
        JButton button = component(id);
        run(button::doClick);
    }

    /** Wählt die Zeile des Betriebs in der Tabelle, wie ein Klick. */
    private void choose(ContextBetriebAuswahl ctx, String betrieb) throws Exception {
        JTable table = component("tblBetriebe");
        run(() -> {
            int row = 0;
            // Walks the model in model order until it finds the number, because the table's view
            // order may differ from the model.
            while (!ctx.model.getRowValue(row).getBetrieb().equals(betrieb))
                row++;
            // Converts the model index to a view index before selecting, so the right row is
            // selected even when the table is sorted.
            int view = table.convertRowIndexToView(row);
            table.setRowSelectionInterval(view, view);
        });
    }

    @Test
    void betriebWaehlen() throws Exception {
        // Adds company 30000, which becomes the edited owner below; the rows 10000 and 20000
        // expected later come from the data the test base provides.
        exec("insert into betriebjahr (mandant, betrieb, konsolidierungsjahr, brutto, bezeichnung, konsolidierungsart) values"
                + " ('0001', '30000', '2024', 1, 'Bäder GmbH', 'V')");
        ContextMain main = top();
        // wie die Eigentumsanteile: die Betriebe, der Fremdkonzern und eine Trennzeile
        ContextEigentumsanteilEdit edit = new ContextEigentumsanteilEdit();
        edit.mandant = main.mandant;
        edit.betriebeList = new TreeSet<>(BetriebComparator.getInstance());
        edit.betriebeList.addAll(new ServiceProvider(sql).getBetriebService().getAllBetriebJahre(main.mandant));
        edit.fremdKonzern = betrieb("FREMD", "Fremdkonzern");
        edit.betriebeList.addAll(List.of(edit.fremdKonzern, betrieb("-----", "-----")));
        edit.mutterKonzern = betrieb("10000", "Kernverwaltung");
        edit.editValue = new EigentumsAnteil();
        // Owner 30000 is the company being edited, so the dialog must leave it out of its rows.
        edit.editValue.setEigentuemer("30000");
        run(() -> window.pushContext("MAIN", edit));
        click("btnBetriebAuswahl");
        ContextBetriebAuswahl ctx = top();

        // ohne den bearbeiteten Eigentümer; was nicht Betrieb des Mandanten ist, steht kursiv
        assertEquals(List.of("-----", "10000", "20000", "FREMD"),
                ctx.model.rowValues().stream().map(BetriebJahr::getBetrieb).collect(Collectors.toList()));
        // Row 0 is the separator "-----", which is not a company of the client, so its rendered
        // cell must use the italic default font.
        assertEquals(LookAndFeel.getInstance().getDefaultFontItalic(), get(() -> this.<JTable>component("tblBetriebe").prepareRenderer(
                this.<JTable>component("tblBetriebe").getCellRenderer(0, 0), 0, 0).getFont()));
        // Nothing is selected yet, so the select button starts disabled.
        assertFalse(get(() -> component("btnSelect").isEnabled()));

        // ein eingetippter Betrieb wählt seine Zeile
        JTextField field = component("edtBetrieb");
        // Setting the text and posting an action event acts like typing the number and pressing
        // Enter.
        run(() -> {
            field.setText("20000");
            field.postActionEvent();
        });
        assertEquals("20000", ctx.selectedValue.getBetrieb());
        // View row 2 follows "-----" and "10000" in the expected order.
        assertEquals(2, get(() -> this.<JTable>component("tblBetriebe").getSelectedRow()));
        assertEquals("Stadtwerke Musterstadt GmbH", get(() -> this.<JTextField>component("edtBezeichnung").getText()));
        // Once a typed number has matched a row, the number field becomes read-only.
        assertFalse(get(() -> field.isEditable()));

        // Mutterkonzern, Fremdkonzern und Trennzeile werden abgewiesen
        String[][] refused = { { "10000", "Der Mutterkonzern kann nicht ausgewählt werden." },
                { "FREMD", "Der Fremdkonzern kann nicht ausgewählt werden." }, { "-----", "Betrieb ungültig." } };
        // Choosing each row copies it into ctx.editValue, yet clicking select only shows the
        // message and leaves the dialog on top.
        for (String[] r : refused) {
            choose(ctx, r[0]);
            assertEquals(r[0], ctx.editValue.getBetrieb());
            click("btnSelect");
            assertEquals(r[1], status());
            assertSame(ctx, top());
        }

        // The valid choice fills the designation, clears the status and pops the dialog back to
        // the edit context.
        choose(ctx, "20000");
        assertEquals("Stadtwerke Musterstadt GmbH", ctx.editValue.getBezeichnung());
        click("btnSelect");
        assertEquals("", status());
        assertSame(edit, top());
        // die Auswahl ist der Betrieb des Eigentumsanteils
        assertEquals("20000", edit.editValue.getBetrieb());
        // The edit screen's label shows the chosen number after returning.
        assertEquals("20000", get(() -> this.<JLabel>component("lblBetrieb").getText()));
    }

    @Test
    void betriebOhneBezeichnung() throws Exception {
        // Here the list holds only 20000 and the edited owner is left unset.
        ContextEigentumsanteilEdit edit = new ContextEigentumsanteilEdit();
        edit.mandant = this.<ContextMain>top().mandant;
        edit.betriebeList = List.of(betrieb("20000", "Stadtwerke Musterstadt GmbH"));
        edit.mutterKonzern = betrieb("10000", "Kernverwaltung");
        edit.editValue = new EigentumsAnteil();
        run(() -> window.pushContext("MAIN", edit));
        click("btnBetriebAuswahl");
        JTextField field = component("edtBetrieb");
        run(() -> {
            // 99999 matches no row, so no designation is filled in, and select is refused with the
            // dialog still open.
            field.setText("99999");
            field.postActionEvent();
        });
        click("btnSelect");
        assertEquals("Bezeichnung erforderlich.", status());
        assertTrue(top() instanceof ContextBetriebAuswahl);
    }
}
