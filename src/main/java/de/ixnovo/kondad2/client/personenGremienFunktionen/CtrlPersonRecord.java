/*
 * Drives a dialog that edits the list of records belonging to one person. onInitContext takes the
 * client (mandant) and the selected person from the calling management context and picks a mode
 * from the operation code. It then loads the person's records from the service into a table model
 * and keeps cloned copies of them as the original state. The add, copy and remove actions change
 * the model, and each one ends in selectionChanged, which points editValue at the selected row and
 * recomputes the button flags. hasChanges compares the model with the saved copies, and doSave
 * sends all rows to the service and takes new copies; beforeRemoveContext uses both to ask about
 * saving before the dialog closes.
 */
package de.ixnovo.kondad2.client.personenGremienFunktionen;

import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.Const;
import de.ixnovo.kondad2.client.gui.components.DateTimePicker;
import de.ixnovo.kondad2.pojo.PersonRecord;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.kondad2.shared.comparator.PersonComparator;
import de.ixnovo.kondad2.shared.enumerations.Geschlecht;
import de.ixnovo.spring.PojoHelper;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import javax.swing.JOptionPane;

public class CtrlPersonRecord extends B2SubCtrl {

    /**
     * Injected through the setter; it must be set before onInitContext, because initTableModel
     * calls the service through it.
     */
    private ServiceProvider serviceProvider;

    public void setServiceProvider(ServiceProvider serviceProvider) { this.serviceProvider = serviceProvider; }

    public CtrlPersonRecord() {
        super(ContextPersonRecord.class);
    }

    @Override
    public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws DatabaseException, ServiceValidationException {
        // Any other kind of new context is passed over without action.
        if (newContext instanceof ContextPersonRecord contextPersonRecord) {
            if (oldContext instanceof ContextPersonenGremienFunktionenVerwaltung contextPersonenGremienFunktionenVerwaltung) {
                contextPersonRecord.mandant = contextPersonenGremienFunktionenVerwaltung.mandant;
                contextPersonRecord.geschlechtList = Arrays.asList(Geschlecht.values());

                // With no person selected, personid becomes 0, which later adds one blank record
                // for a new person.
                if (contextPersonenGremienFunktionenVerwaltung.selectedPerson != null) {
                    contextPersonRecord.selectedPersonRecord = contextPersonenGremienFunktionenVerwaltung.selectedPerson;
                    contextPersonRecord.personid = contextPersonenGremienFunktionenVerwaltung.selectedPerson.getPersonid();
                } else
                    contextPersonRecord.personid = 0L;

                // Maps operation codes to modes: "!addPerson" is insert, "!updatePerson" or a
                // table double click is update, "!deletePerson" is delete, and any other code is
                // show.
                if (opecod.equals("!addPerson"))
                    contextPersonRecord.setModeInsert();
                else
                if (opecod.equals("!updatePerson") || opecod.equals("!tblPersonDblClick"))
                    contextPersonRecord.setModeUpdate();
                else
                if (opecod.equals("!deletePerson"))
                    contextPersonRecord.setModeDelete();
                else
                    contextPersonRecord.setModeShow();
            } else
                throw new RuntimeException("ungültiger Context: " + oldContext.getClass().getName());

            // Title and flags depend on mode and personid, so this must run after both are set.
            initDialogTitle(contextPersonRecord);
            initTableModel(contextPersonRecord);

            // selektierte Zeile aktualisieren
            if (contextPersonRecord.selectedPersonRecord != null) {
                // The model holds freshly loaded objects, so the selection from the calling
                // context is swapped for the model's matching row; edits then go into the model.
                // If no match is found, the selection is cleared.
                int selectedIdx = contextPersonRecord.personRecordModel.getRowIndexFrom(contextPersonRecord.selectedPersonRecord);
                if (selectedIdx != -1)
                    contextPersonRecord.selectedPersonRecord = contextPersonRecord.personRecordModel.getRowValue(selectedIdx);
                else
                    contextPersonRecord.selectedPersonRecord = null;
            }

            initOrigin(contextPersonRecord);
            selectionChanged(contextPersonRecord);

            // A personid of 0 still queries the service; afterwards a blank row is added and the
            // originals are taken again. The blank row then counts as unchanged, so closing
            // without typing does not prompt.
            if (contextPersonRecord.personid == 0L) {
                // für neue Person, einen leeren Record anlegen
                insertRecord(contextPersonRecord);
                initOrigin(contextPersonRecord);
            }
        }
    }

    @Override
    public boolean beforeRemoveContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Exception {
        // Only this dialog's context, on top of the stack, is checked; any other context lets the
        // removal go ahead.
        if (contextStack.peek() instanceof ContextPersonRecord) {
            ContextPersonRecord context = (ContextPersonRecord) contextStack.peek();
            // Anfrage zum Speichern von geänderten Daten
            if (hasChanges(context)) {
                final int mr = JOptionPane.showConfirmDialog(context.getController().getWindow(context).getContainer(),
                        "Die eingegebenen Daten wurden noch nicht gespeichert.\n\nMöchten Sie die Daten jetzt speichern?",
                        "Personendaten speichern?",
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.WARNING_MESSAGE);

                // NO closes without saving. CANCEL or closing the prompt keeps the dialog open by
                // vetoing the removal.
                // YES saves first; if the save throws, the context is not removed.
                if (mr == JOptionPane.YES_OPTION)
                    doSave(context);
                else
                if (mr != JOptionPane.NO_OPTION)
                    return false;
            }
        }
        // Returning true allows the context to be removed.
        return true;
    }

    private void initDialogTitle(ContextPersonRecord context) {
        if (context.isModeInsert())
            context.setCaption("Person hinzufügen");
        else
        if (context.isModeUpdate())
            context.setCaption("Person ändern");
        else
        if (context.isModeDelete())
            context.setCaption("Person löschen");
        else
            context.setCaption("Person anzeigen");

        // The id is shown only for a stored person; for a new person with id 0 this is false.
        context.isPersonIdVisible = context.personid != null && context.personid > 0;
        // Fields can be edited only in insert and update mode; delete and show stay read-only.
        context.isEdtEnabled = context.isModeInsert() || context.isModeUpdate();
    }

    private void initTableModel(ContextPersonRecord context) throws DatabaseException {
        List<PersonRecord> personRecordList;
        // A null personid gives an empty list without calling the service, while 0 still calls it.
        if (context.personid != null)
            personRecordList = serviceProvider.getPersonenGremienFunktionenService()
                    .getAllPersonRecord(context.mandant, context.personid);
        else
            personRecordList = new ArrayList<>();

        context.personRecordModel = new XmlTableModel<>(personRecordList, PersonComparator.getInstance());
    }

    private void initOrigin(ContextPersonRecord context) {
        // Each row is cloned, so later edits to the model's objects do not alter these originals;
        // hasChanges depends on this.
        context.originPersonRecordList = new ArrayList<>();
        context.personRecordModel.rowValues()
                .forEach(pr -> context.originPersonRecordList.add(PojoHelper.createPojoClone(pr)));
    }

    private void initButtons(ContextPersonRecord context) {
        // Save follows editability alone, not whether anything changed.
        context.isBtnSaveEnabled = context.isEdtEnabled;

        // Only one blank row may exist at a time: any row without a name disables adding.
        context.isBtnInsertRecordEnabled = true;
        for (PersonRecord pr : context.personRecordModel.rowValues()) {
            if (isRecordEmpty(pr)) {
                context.isBtnInsertRecordEnabled = false;
                break;
            }
        }

        // A blank row cannot be copied, but any selected row can be deleted.
        context.isBtnCopyRecordEnabled = context.selectedPersonRecord != null && !isRecordEmpty(context.selectedPersonRecord);
        context.isBtnDeleteRecordEnabled = context.selectedPersonRecord != null;
        context.isEditable = (context.isModeInsert() || context.isModeUpdate()) && context.selectedPersonRecord != null;
    }

    private boolean hasChanges(ContextPersonRecord context) {
        // A different row count means a change, for example after adding one row. Rows are then
        // compared by index, so a change in order also counts.
        if (context.originPersonRecordList.size() != context.personRecordModel.getRowCount())
            return true;

        for (int i=0; i<context.originPersonRecordList.size(); i++)
            if (!PojoHelper.equals(context.originPersonRecordList.get(i), context.personRecordModel.getRowValue(i)))
                return true;

        return false;
    }

    /**
     * persistiert die geänderten Daten für eine Person und deren Einträge
     * @param context B2DialogContext
     * @throws DatabaseException DatabaseException
     * @throws ServiceValidationException ServiceValidationException
     */
    private void doSave(ContextPersonRecord context) throws DatabaseException, ServiceValidationException {
        // All current rows go to the service. The first returned record supplies the personid,
        // which gives a new person the id assigned on saving.
        List<PersonRecord> personList = serviceProvider.getPersonenGremienFunktionenService()
                .savePerson(context.mandant, context.personid, context.personRecordModel.rowValues());
        // An empty result leaves personid as it was, and the status text then reports the person
        // as deleted.
        if (personList.size() > 0)
            context.personid = personList.get(0).getPersonid();
        // Taking the originals again makes hasChanges false until the next edit.
        initOrigin(context);
        context.getWindow().setStatusText("Daten zur Person \"" + Const.DF_00000.format(context.personid)
                + "\" " + (personList.isEmpty() ? "gelöscht." : "gespeichert."));
    }

    private boolean isRecordEmpty(PersonRecord pr) {
        // A null name or one that is only whitespace, such as "  ", counts as empty.
        return pr.getName() == null || pr.getName().trim().isEmpty();
    }


    // =================================================================================================================
    // Actions
    // =================================================================================================================

    public void save(ContextPersonRecord context) throws DatabaseException, ServiceValidationException {
        // The dialog closes only after the save returns; if it throws, the dialog stays open.
        doSave(context);
        context.getWindow().popContext("MAIN");
    }

    public void delete(ContextPersonRecord context) throws DatabaseException, ServiceValidationException {
        // Removes the whole person, not just single rows, then closes the dialog and reports the
        // id.
        serviceProvider.getPersonenGremienFunktionenService().deletePerson(context.mandant, context.personid);
        context.getWindow().popContext("MAIN");
        context.getWindow().setStatusText("Person \"" + Const.DF_00000.format(context.personid) + "\" gelöscht.");
    }

    public void insertRecord(ContextPersonRecord context) throws DatabaseException, ServiceValidationException {
        PersonRecord newRecord = new PersonRecord();
        newRecord.setMandant(context.mandant.getMandant());
        newRecord.setPersonid(context.personid);
        // The current time in milliseconds becomes the running number of the new row.
        newRecord.setLfdnr(System.currentTimeMillis());
        // The new row becomes the selection, and focus is requested on the name field.
        context.personRecordModel.addRowValue(newRecord);
        context.selectedPersonRecord = newRecord;
        selectionChanged(context);
        context.setFocusCandidateName("name");
    }

    public void copyRecord(ContextPersonRecord context) throws DatabaseException, ServiceValidationException {
        if (context.selectedPersonRecord != null) {
            // The clone keeps every field, including personid; only the running number is
            // replaced.
            PersonRecord newRecord = PojoHelper.createPojoClone(context.selectedPersonRecord);

            // für den kopierten Record, brauchen wir eine neue LfdNr
            newRecord.setLfdnr(System.currentTimeMillis());
            context.personRecordModel.addRowValue(newRecord);
            context.selectedPersonRecord = newRecord;
            selectionChanged(context);
        }
    }

    public void deleteRecord(ContextPersonRecord context) throws DatabaseException, ServiceValidationException {
        // Expects a selected record, since the delete button is enabled only when one exists. The
        // index is read before removal so that a neighbouring row can be selected afterwards.
        int selectedRow = context.personRecordModel.getRowIndexFrom(context.selectedPersonRecord);
        boolean isEmpty = isRecordEmpty(context.selectedPersonRecord);
        context.personRecordModel.removeRowValue(context.selectedPersonRecord);
        // After removing a row with a name, the previous row is selected: removing row 2 selects
        // row 1, and removing row 0 selects the new row 0. Removing a blank row, or the last
        // remaining row, clears the selection.
        if (!isEmpty && context.personRecordModel.getRowCount() > 0) {
            selectedRow--;
            if (selectedRow < 0)
                selectedRow = 0;
            context.selectedPersonRecord = context.personRecordModel.getRowValue(selectedRow);
        } else
            context.selectedPersonRecord = null;
        selectionChanged(context);
    }

    public void selectionChanged(ContextPersonRecord context) {
        // editValue is the same object as the model row, so edits in the fields write straight
        // into the model.
        if (context.selectedPersonRecord != null)
            context.editValue = context.selectedPersonRecord;
        else {
            // With no selection, a separate placeholder record is edited; it is never added to the
            // model.
            context.editValue = new PersonRecord();
            context.editValue.setMandant(context.mandant.getMandant());
            context.editValue.setPersonid(context.personid);
        }

        context.clearErrorComponent();
        initButtons(context);
    }

    public void edtChanged(ContextPersonRecord context) {
        // Runs again on every field edit, so typing a name into a blank row enables adding again.
        initButtons(context);
    }

    public void dateTimePickerVon(ContextPersonRecord context) {
        DateTimePicker dtp = new DateTimePicker((Frame) context.getWindow().getContainer());
        // The date read after setVisible returns is written into editValue, which is the selected
        // row when one exists.
        dtp.setSelectionDate(context.editValue.getVon());
        dtp.setVisible(true);
        context.editValue.setVon(dtp.getDate());
    }

    public void dateTimePickerBis(ContextPersonRecord context) {
        DateTimePicker dtp = new DateTimePicker((Frame) context.getWindow().getContainer());
        // Works like dateTimePickerVon, but for the end date.
        dtp.setSelectionDate(context.editValue.getBis());
        dtp.setVisible(true);
        context.editValue.setBis(dtp.getDate());
    }

    // =================================================================================================================
    // Funktionen
    // =================================================================================================================

    public String getGeschlechtText(ContextPersonRecord context) {
        // A missing gender is shown as empty text.
        return context.editValue.getGeschlecht() == null
                ? ""
                : context.editValue.getGeschlecht().toString();
    }

    public String getPersonid(ContextPersonRecord context) {
        // A null personid is shown as empty text; otherwise the id is formatted with
        // Const.DF_00000.
        return context.personid != null
                ? Const.DF_00000.format(context.personid)
                : "";
    }

    public String getName(PersonRecord pr) {
        // Blank rows are listed as "<NEU>" so that they can be seen in the table.
        if (isRecordEmpty(pr))
            return "<NEU>";

        return pr.getName();
    }
}
