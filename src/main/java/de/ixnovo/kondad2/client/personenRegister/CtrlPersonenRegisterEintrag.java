/*
 * Drives the dialog that adds, changes, deletes or shows one PersonenRegisterEintrag.
 * onInitContext runs when the dialog is opened from the overview context: it loads sorted lookup
 * maps for the mandant, picks or creates the entry, sets the mode from the operation code and
 * turns the entry's stored keys into selected objects. The selection handlers copy a chosen
 * object's key back into editValue, and insert, update or delete call the register service and
 * return to "MAIN". The init helpers must run after the maps are filled, because they look keys up
 * in them.
 */
package de.ixnovo.kondad2.client.personenRegister;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.kondad2.client.gui.components.DateTimePicker;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.GremienFunktion;
import de.ixnovo.kondad2.pojo.Gremium;
import de.ixnovo.kondad2.pojo.PersonRecord;
import de.ixnovo.kondad2.pojo.PersonenRegisterEintrag;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.kondad2.shared.stringConverter.DefaultStringConverter;
import de.ixnovo.spring.PojoHelper;
import lombok.Setter;

import java.awt.Frame;
import java.util.Date;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class CtrlPersonenRegisterEintrag extends B2SubCtrl {

    /**
     * Must be set before onInitContext runs, since that method loads all lookup maps through it.
     */
    @Setter
    private ServiceProvider serviceProvider;

    public CtrlPersonenRegisterEintrag() {
        super(ContextPersonenRegisterEintrag.class);
    }

    @Override
    public void onInitContext(final String opecod, final B2DialogContext oldContext, final B2DialogContext newContext)
            throws DatabaseException {
        // Other context types pass through untouched.
        if (newContext instanceof ContextPersonenRegisterEintrag context) {
            // The dialog relies on the overview for mandant, view mode and selected row, so any
            // other previous context raises a RuntimeException.
            if (!(oldContext instanceof ContextPersonenRegisterVerwaltung contextPersonenRegisterVerwaltung))
                throw new RuntimeException("ungültiger Context: " + oldContext.getClass().getName());

            context.mandant = contextPersonenRegisterVerwaltung.mandant;
            // TreeMap keeps the choices sorted by key; on a duplicate key the later element
            // replaces the earlier one.
            context.betriebList = serviceProvider.getBetriebService().getAllBetriebJahre(context.mandant).stream().collect(
                    Collectors.toMap(BetriebJahr::getBetrieb, bj -> bj, (bj1, bj2) -> bj2, TreeMap::new));
            context.gremienList = serviceProvider.getPersonenGremienFunktionenService()
                    .getAllGremien(context.mandant).stream().collect(
                            Collectors.toMap(Gremium::getGremium, g -> g, (g1, g2) -> g2, TreeMap::new));
            context.gremienFunktionenList = serviceProvider.getPersonenGremienFunktionenService()
                    .getAllGremienFunktionen(context.mandant)
                    .stream().collect(
                            Collectors.toMap(GremienFunktion::getFunktion, gf -> gf, (gf1, gf2) -> gf2, TreeMap::new));
            // When one personid has several records, the later one wins only if its von is set and
            // not after now. Example: a record with past von followed by one with future von keeps
            // the past one; in the reverse order the past one replaces the future one.
            context.personenList = serviceProvider.getPersonenGremienFunktionenService()
                    .getAllPersonRecord(context.mandant).stream().collect(
                            Collectors.toMap(PersonRecord::getPersonid, pr -> pr,
                                    (pr1, pr2) -> pr2.getVon() != null && new Date().compareTo(pr2.getVon()) >= 0 ? pr2
                                            : pr1,
                                    TreeMap::new));

            context.viewMode = contextPersonenRegisterVerwaltung.selectedViewMode;

            // A new entry gets the mandant's key and origValue is a clone of it, so both start
            // equal; for an existing row edits go to the clone and origValue keeps the selected
            // row.
            if (contextPersonenRegisterVerwaltung.selectedValue == null) {
                context.editValue = new PersonenRegisterEintrag();
                context.editValue.setMandant(context.mandant.getMandant());
                context.origValue = PojoHelper.createPojoClone(context.editValue);
            } else {
                context.origValue = contextPersonenRegisterVerwaltung.selectedValue;
                context.editValue = PojoHelper.createPojoClone(context.origValue);
            }

            // prepare dialog
            if (opecod.equals("!addPersonenRegisterEintrag")) {
                context.setModeInsert();
            } else if (opecod.equals("!updatePersonenRegisterEintrag") || opecod.equals("!tableDoubleClick")) {
                context.setModeUpdate();
            } else {
                if (opecod.equals("!deletePersonenRegisterEintrag"))
                    context.setModeDelete();
                else
                    context.setModeShow();
            }

            // The caption depends on the mode just set, and the helpers below need editValue and
            // the maps filled above.
            initDialogTitle(context);
            initSelectedBetrieb(context);
            initSelectedGremium(context);
            initSelectedGremienFunktion(context);
            initSelectedPerson(context);
            initSelectedVertreter(context);
        }
    }

    /**
     * Captions follow the mode checks in order, with show as the fallback.
     */
    private void initDialogTitle(final ContextPersonenRegisterEintrag context) {
        if (context.isModeInsert()) {
            context.setCaption("Eintrag hinzufügen");
        } else if (context.isModeUpdate()) {
            context.setCaption("Eintrag ändern");
        } else if (context.isModeDelete()) {
            context.setCaption("Eintrag löschen");
        } else {
            context.setCaption("Eintrag anzeigen");
        }
    }

    /**
     * A betrieb key missing from betriebList is cleared in editValue too, e.g. "B9" not among the
     * mandant's BetriebJahre leaves both null.
     */
    private void initSelectedBetrieb(final ContextPersonenRegisterEintrag context) {
        context.selectedBetrieb = context.editValue.getBetrieb() == null ? null
                : context.betriebList.get(context.editValue.getBetrieb());
        if (context.selectedBetrieb == null)
            context.editValue.setBetrieb(null);
    }

    /**
     * Same rule for gremium: an unknown key is dropped from editValue.
     */
    private void initSelectedGremium(final ContextPersonenRegisterEintrag context) {
        context.selectedGremium = context.editValue.getGremium() == null ? null
                : context.gremienList.get(context.editValue.getGremium());
        if (context.selectedGremium == null)
            context.editValue.setGremium(null);
    }

    /**
     * Also called from gremiumSelected, so the selected funktion is looked up again after the
     * gremium changes.
     */
    private void initSelectedGremienFunktion(final ContextPersonenRegisterEintrag context) {
        context.selectedGremienFunktion = context.editValue.getFunktion() == null ? null
                : context.gremienFunktionenList.get(context.editValue.getFunktion());
        if (context.selectedGremienFunktion == null)
            context.editValue.setFunktion(null);
    }

    /**
     * Person and Vertreter are both resolved against personenList; an unknown id is cleared.
     */
    private void initSelectedPerson(final ContextPersonenRegisterEintrag context) {
        context.selectedPerson = context.editValue.getPersonid() == null ? null
                : context.personenList.get(context.editValue.getPersonid());
        if (context.selectedPerson == null)
            context.editValue.setPersonid(null);
    }

    private void initSelectedVertreter(final ContextPersonenRegisterEintrag context) {
        context.selectedVertreter = context.editValue.getVertreterid() == null ? null
                : context.personenList.get(context.editValue.getVertreterid());
        if (context.selectedVertreter == null)
            context.editValue.setVertreterid(null);
    }

    /**
     * A zero amount, e.g. 0.00 (signum 0), is stored as null; editValue is then replaced by the
     * object the service returns.
     */
    private void doInsert(final ContextPersonenRegisterEintrag context)
            throws DatabaseException, ServiceValidationException {
        if (context.editValue.getBezuege() != null && context.editValue.getBezuege().signum() == 0)
            context.editValue.setBezuege(null);
        context.editValue = serviceProvider.getPersonenRegisterService().insertPersonenRegisterEintrag(context.editValue);
    }

    /**
     * Applies the same zero-to-null rule as doInsert; the service's return value is not used.
     */
    private void doUpdate(final ContextPersonenRegisterEintrag context)
            throws DatabaseException, ServiceValidationException {
        if (context.editValue.getBezuege() != null && context.editValue.getBezuege().signum() == 0)
            context.editValue.setBezuege(null);
        serviceProvider.getPersonenRegisterService().updatePersonenRegisterEintrag(context.editValue);
    }

    private void doDelete(final ContextPersonenRegisterEintrag context)
            throws DatabaseException, ServiceValidationException {
        serviceProvider.getPersonenRegisterService().deletePersonenRegisterEintrag(context.editValue);
    }

    /**
     * Each handler copies the key of the selected object into editValue, or null when the
     * selection was cleared.
     */
    public void betriebSelected(final ContextPersonenRegisterEintrag context) throws DatabaseException {
        context.editValue.setBetrieb(context.selectedBetrieb == null ? null : context.selectedBetrieb.getBetrieb());
    }

    public void gremiumSelected(final ContextPersonenRegisterEintrag context) throws DatabaseException {
        context.editValue.setGremium(context.selectedGremium == null ? null : context.selectedGremium.getGremium());
        // Re-resolves the stored funktion against gremienFunktionenList, clearing it when the key
        // is not found.
        initSelectedGremienFunktion(context);
    }

    public void gremienFunktionSelected(final ContextPersonenRegisterEintrag context) throws DatabaseException {
        context.editValue.setFunktion(
                context.selectedGremienFunktion == null ? null : context.selectedGremienFunktion.getFunktion());
    }

    public void personSelected(final ContextPersonenRegisterEintrag context) throws DatabaseException {
        context.editValue.setPersonid(context.selectedPerson == null ? null : context.selectedPerson.getPersonid());
    }

    public void vertreterSelected(final ContextPersonenRegisterEintrag context) throws DatabaseException {
        context.editValue
                .setVertreterid(context.selectedVertreter == null ? null : context.selectedVertreter.getPersonid());
    }

    public void insert(final ContextPersonenRegisterEintrag context)
            throws DatabaseException, ServiceValidationException {
        // If the service throws, popContext is not reached and the dialog stays open.
        doInsert(context);
        context.getWindow().popContext("MAIN");
        context.getWindow().setStatusText("Registereintrag erstellt.");
    }

    public void update(final ContextPersonenRegisterEintrag context)
            throws DatabaseException, ServiceValidationException {
        doUpdate(context);
        context.getWindow().popContext("MAIN");
        context.getWindow().setStatusText("Registereintrag geändert.");
    }

    public void delete(final ContextPersonenRegisterEintrag context)
            throws DatabaseException, ServiceValidationException {
        doDelete(context);
        context.getWindow().popContext("MAIN");
        context.getWindow().setStatusText("Registereintrag gelöscht.");
    }

    /**
     * Button für DateTimePicker
     */
    public void dateTimePickerVon(final ContextPersonenRegisterEintrag context) {
        DateTimePicker dtp = new DateTimePicker((Frame) context.getWindow().getContainer());
        dtp.setSelectionDate(context.editValue.getVon());
        dtp.setVisible(true);
        // Whatever getDate returns once setVisible returns replaces von.
        context.editValue.setVon(dtp.getDate());
    }

    /**
     * Button für DateTimePicker
     */
    public void dateTimePickerBis(final ContextPersonenRegisterEintrag context) {
        DateTimePicker dtp = new DateTimePicker((Frame) context.getWindow().getContainer());
        dtp.setSelectionDate(context.editValue.getBis());
        dtp.setVisible(true);
        // Same as for von: the picker's result overwrites bis.
        context.editValue.setBis(dtp.getDate());
    }

    public String getBezeichnung(Object o) {
        // Null-tolerant text for combo entries, via the shared DefaultStringConverter.
        return o == null ? null : DefaultStringConverter.getInstance().getText(o);
    }

    public String getEditInclude(final ContextPersonenRegisterEintrag context) {
        // Builds the include name from the enum constant, e.g. a mode named X gives
        // "personenRegisterEditIncludeX.xml"; viewMode must be set.
        return "personenRegisterEditInclude" + context.viewMode.name() + ".xml";
    }
}
