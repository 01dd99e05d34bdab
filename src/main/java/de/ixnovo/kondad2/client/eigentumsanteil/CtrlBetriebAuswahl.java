/*
 * Drives a dialog that chooses a company (Betrieb) for an ownership share being edited.
 * onInitContext fills ContextBetriebAuswahl from the calling ContextEigentumsanteilEdit with the
 * mandant's companies from the service, the selectable table rows, the parent and external group,
 * and an edit value holding only the mandant. A table selection (changeSelection) and typed input
 * (betriebChanged) both write into editValue and recompute the two control flags through
 * initControls. select validates editValue and then closes the dialog context. setServiceProvider
 * must be called before onInitContext runs.
 */
package de.ixnovo.kondad2.client.eigentumsanteil;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.jGoodies.look.LookAndFeel;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.kondad2.shared.comparator.BetriebJahrComparator;

import java.awt.Font;
import java.util.Objects;
import java.util.TreeSet;

public class CtrlBetriebAuswahl extends B2SubCtrl {

    private ServiceProvider serviceProvider;
    
    public void setServiceProvider(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public CtrlBetriebAuswahl() {
        super(ContextBetriebAuswahl.class);
    }

    @Override
    public void onInitContext(B2Action action, B2DialogContext newContext) throws DatabaseException {

        // Any other pair of contexts leaves newContext untouched.
        if (newContext instanceof ContextBetriebAuswahl && action.getContext() instanceof ContextEigentumsanteilEdit) {
            ContextBetriebAuswahl context = (ContextBetriebAuswahl) newContext;

            ContextEigentumsanteilEdit contextEigentumsanteilEdit = (ContextEigentumsanteilEdit) action.getContext();

            // Betriebe zum Mandant
            context.alleBetriebe = new TreeSet<BetriebJahr>(BetriebJahrComparator.getInstance());
            // The external group "FREMD" is left out; the remaining entries form the set that
            // getFont checks.
            serviceProvider.getBetriebService().getAllBetriebJahre(contextEigentumsanteilEdit.mandant).forEach(bj -> {
                if (!bj.getBetrieb().equals("FREMD")) {
                    // Konsolidierungsjahr entfernen
                    bj.setKonsolidierungsjahr(null);
                    context.alleBetriebe.add(bj);
                }
            });

            // Rows come from the edit context's list and are sorted with the same comparator as
            // alleBetriebe.
            context.model = new XmlTableModel<BetriebJahr>(contextEigentumsanteilEdit.betriebeList, BetriebJahrComparator.getInstance());
            // ersten Eintrag zum bearbeiteten Eigentümer bzw. Fremdkonzern entfernen
            for (BetriebJahr bj : context.model.rowValues()) {
                // The loop stops at the first match, so at most one row is removed: if both the
                // edited owner and FREMD are rows, only the one sorted first disappears.
                if (bj.getBetrieb().equals(contextEigentumsanteilEdit.editValue.getEigentuemer()) || bj.getBetrieb().equals("FREMD")) {
                    context.model.removeRowValue(bj);
                    break;
                }
            }

            context.mutterKonzern = contextEigentumsanteilEdit.mutterKonzern;
            context.fremdKonzern = contextEigentumsanteilEdit.fremdKonzern;

            // keine Auswahl
            context.editValue = new BetriebJahr();
            // With only the mandant set, initSelection finds no row, and initControls leaves the
            // company field editable with the select button disabled.
            context.editValue.setMandant(contextEigentumsanteilEdit.mandant.getMandant());
            
            initSelection(context);
            initControls(context);
        }
    }


    private void initControls(ContextBetriebAuswahl context) {
        // Once a table row is selected the company field is locked; it stays editable while
        // nothing is selected.
        context.isBetriebEditable = context.selectedValue == null;
        // The select button needs a non-empty company code in editValue.
        context.isBtnSelectEnabled = context.editValue.getBetrieb() != null && !context.editValue.getBetrieb().isEmpty();
    }
    
    private void initSelection(ContextBetriebAuswahl context) {
        String betrieb = context.editValue.getBetrieb();
        // Only a non-empty code is searched, by exact string match. No match, or an empty code,
        // leaves selectedValue as it was.
        if (betrieb != null && !betrieb.isEmpty()) {
            // Suche den Betrieb in der Tabelle
            for (BetriebJahr bj : context.model.rowValues()) {
                if (bj.getBetrieb().equals(betrieb)) {
                    context.selectedValue = bj;
                    // Copies code and name from the found row into editValue and recomputes the
                    // flags.
                    changeSelection(context);
                    return;
                }
            }
        }
    }
    
    public Font getFont(ContextBetriebAuswahl context, BetriebJahr betriebJahr) {
        // Companies known to the mandant get the default font; rows missing from alleBetriebe are
        // shown in italics.
        if (context.alleBetriebe.contains(betriebJahr)) {
            return LookAndFeel.getInstance().getDefaultFont();
        }
        return LookAndFeel.getInstance().getDefaultFontItalic();
    }

    public void betriebChanged(ContextBetriebAuswahl context) {
        // The selection is updated first so that initControls sees the new selectedValue.
        initSelection(context);
        initControls(context);
    }
    
    public void changeSelection(ContextBetriebAuswahl context) {
        if (context.selectedValue != null) {
            context.editValue.setBetrieb(context.selectedValue.getBetrieb());
            context.editValue.setBezeichnung(context.selectedValue.getBezeichnung());
        } else {
            // Clearing the selection empties both code and name, which disables the select button.
            context.editValue.setBetrieb(null);
            context.editValue.setBezeichnung(null);
        }
        initControls(context);
    }
    
    /**
     * Reads Betrieb and Bezeichnung null-safe: a field that is null counts as empty. The two checks
     * together only reject the case where one of the two fields is filled and the other is empty.
     */
    public void select(ContextBetriebAuswahl context) throws ServiceValidationException {
        
        // Prüfungen
        String betrieb = Objects.toString(context.editValue.getBetrieb(), "");
        String bezeichnung = Objects.toString(context.editValue.getBezeichnung(), "");

        if (betrieb.isEmpty() && !bezeichnung.isEmpty()) {
            throw new ServiceValidationException("Betrieb erforderlich.", "betrieb");
        }
        if (bezeichnung.isEmpty() && !betrieb.isEmpty()) {
            throw new ServiceValidationException("Bezeichnung erforderlich.", "bezeichnung");
        }
        // mutterKonzern must be non-null here. An empty code with an empty name passes the first
        // two checks and is compared here like any other code.
        if (betrieb.equals(context.mutterKonzern.getBetrieb())) {
            throw new ServiceValidationException("Der Mutterkonzern kann nicht ausgewählt werden.", "betrieb");
        }
        if (betrieb.equals("FREMD")) {
            throw new ServiceValidationException("Der Fremdkonzern kann nicht ausgewählt werden.", "betrieb");
        }
        if (betrieb.equals("-----")) {
            throw new ServiceValidationException("Betrieb ungültig.", "betrieb");
        }

        // Reached only when no check threw. Each exception names the field it concerns, "betrieb"
        // or "bezeichnung".
        context.getWindow().popContext("MAIN");
    }
}
