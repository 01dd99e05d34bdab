/*
 * Manages the list of derivation entries (Ableitung) for one BetriebJahr and one chosen
 * consolidation year. It runs in a master-data mode (business "-----") or on a copy of a business
 * chosen in the business dialog. onInitContext fills the context from the calling dialog, reads
 * year flags and closed years, then hands off to setSelectedJahr. setSelectedJahr loads abList and
 * its snapshot origAbList from the service. Edits come back from a child ContextAbleitung through
 * onUpdateContext. hasChanges compares model rows with origAbList, doSave writes abList and renews
 * the snapshot, and checkChanges asks before unsaved rows would be lost. Most actions end with
 * initTable followed by initButtons, because the button flags read the rebuilt model and
 * selection.
 */
package de.ixnovo.kondad2.client.ableitungen;

import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Office.excel.ExcelFormat;
import de.ixnovo.Office.excel.ExcelPojoExport;
import de.ixnovo.Office.excel.ExcelPojoImport;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.Methods;
import de.ixnovo.kondad2.client.betrieb.ContextBetriebVerwaltung;
import de.ixnovo.kondad2.client.gui.model.JahrListModel;
import de.ixnovo.kondad2.client.gui.model.KondadListSelectionModel;
import de.ixnovo.kondad2.client.main.grunddaten.ContextGrunddaten;
import de.ixnovo.kondad2.pojo.Ableitung;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.kondad2.shared.comparator.AbleitungComparator;
import de.ixnovo.kondad2.shared.exception.LizenzException;
import de.ixnovo.kondad2.shared.exception.TransformatorException;
import de.ixnovo.spring.PojoHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

public class CtrlAbleitungVerwaltung extends B2SubCtrl {
    /**
     * Set through the setter before any context is initialised; every load, save, flag lookup and
     * validation goes through it.
     */
    private ServiceProvider serviceProvider;

    public void setServiceProvider(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    /**
     * Passes the managed context class to B2SubCtrl.
     */
    public CtrlAbleitungVerwaltung() {
        super(ContextAbleitungVerwaltung.class);
    }

    @Override
    public void onInitContext(B2Action action, B2DialogContext newContext)
            throws DatabaseException, ServiceValidationException, LizenzException {
        // Only contexts of this dialog's own type are prepared; any other context is left
        // untouched.
        if(newContext instanceof ContextAbleitungVerwaltung) {
            ContextAbleitungVerwaltung contextAbleitungVerwaltung = (ContextAbleitungVerwaltung) newContext;
            Konsolidierungsjahr selectedJahr = null;
            // The calling dialog decides the mode. If it is neither master data nor business
            // management, selectedJahr stays null and the dialog opens on "no period".
            if(action.getContext() instanceof ContextGrunddaten) {
                //<editor-fold desc="Initialisierung aus Grunddaten">
                ContextGrunddaten contextGrunddaten = (ContextGrunddaten) action.getContext();
                contextAbleitungVerwaltung.user = contextGrunddaten.user;
                contextAbleitungVerwaltung.mandant = contextGrunddaten.mandant;
                // Für Grunddaten und Ableitungen wird ein leeres BetriebJahr verwendet.
                // Es steht für den Betrieb "-----".
                contextAbleitungVerwaltung.betrieb = new BetriebJahr();
                contextAbleitungVerwaltung.betrieb.setMandant(contextGrunddaten.mandant.getMandant());
                contextAbleitungVerwaltung.betrieb.setBetrieb("-----");
                contextAbleitungVerwaltung.betrieb.setKonsolidierungsjahr(null);
                contextAbleitungVerwaltung.aktivePeriode = contextGrunddaten.aktivePeriode;
                contextAbleitungVerwaltung.periodenStatus = contextGrunddaten.periodenStatus;
                contextAbleitungVerwaltung.isGrunddatenMode = true;

                // Collectors.toMap without a merge function throws IllegalStateException if two
                // years share a key. The map type is unspecified, so the order of values() handed
                // to the list model is unspecified as well.
                Map<String,Konsolidierungsjahr> konsJahrMap = serviceProvider.getPeriodenService()
                        .getAllKonsolidierungsJahre(contextAbleitungVerwaltung.mandant)
                        .stream()
                        .collect(
                                Collectors.toMap(
                                        Konsolidierungsjahr::getKonsolidierungsJahr,
                                        kj -> kj
                                )
                        );

                if(contextAbleitungVerwaltung.periodenStatus != null) {
                    // A status year with no matching Konsolidierungsjahr yields null here, which
                    // later selects "no period".
                    selectedJahr = konsJahrMap.get(contextAbleitungVerwaltung.periodenStatus.getKonsolidierungsJahr());
                }

                // die Konsolidierungsjahre werden für die Liste vorbereitet
                contextAbleitungVerwaltung.jahrListModel = new JahrListModel();
                contextAbleitungVerwaltung.jahrListModel.addAll(
                        konsJahrMap.values()
                );

                contextAbleitungVerwaltung.listCellRenderer = new JahrListCellRenderer(contextAbleitungVerwaltung);
                contextAbleitungVerwaltung.kondadListSelectionModel = new KondadListSelectionModel(contextAbleitungVerwaltung.listCellRenderer);

                // In master-data mode, both permissions come from the authorisation service for
                // this user and client.
                contextAbleitungVerwaltung.darfGrunddatenVerwalten = serviceProvider.getBerechtigungsService()
                        .darfGrunddatenVerwalten(contextAbleitungVerwaltung.user, contextAbleitungVerwaltung.mandant);
                contextAbleitungVerwaltung.darfGrunddatenAnzeigen = serviceProvider.getBerechtigungsService()
                        .darfGrunddatenAnzeigen(contextAbleitungVerwaltung.user, contextAbleitungVerwaltung.mandant);
                contextAbleitungVerwaltung.setCaption("Ableitungsbegriffe");
                //</editor-fold>
            } else if(action.getContext() instanceof ContextBetriebVerwaltung) {
                //<editor-fold desc="Initialisierung aus Betriebe">
                ContextBetriebVerwaltung contextBetriebVerwaltung = (ContextBetriebVerwaltung) action.getContext();
                contextAbleitungVerwaltung.user = contextBetriebVerwaltung.user;
                contextAbleitungVerwaltung.mandant = contextBetriebVerwaltung.mandant;
                // Es wird eine Kopie des im Betrieb-Dialog ausgewählten BetriebJahrs
                // verwendet. Alle Änderungen finden somit in diesem Kontext-Bereich statt.
                contextAbleitungVerwaltung.betrieb = PojoHelper.createPojoClone(contextBetriebVerwaltung.selectedValue);
                contextAbleitungVerwaltung.isGrunddatenMode = false;
                // für das Betriebemanagement sind die Berechtigungen immer gesetzt
                contextAbleitungVerwaltung.darfGrunddatenVerwalten = true;
                contextAbleitungVerwaltung.darfGrunddatenAnzeigen = true;
                contextAbleitungVerwaltung.setCaption("Ableitungen");
                // das vorselektierte Konsolidierungsjahr ist das des BetriebJahres
                selectedJahr = contextBetriebVerwaltung.konsJahrMap.get(contextBetriebVerwaltung.selectedValue.getKonsolidierungsjahr());
                //</editor-fold>
            }

            // Kennzeichen der Jahre, für die Ableitungsdaten des Betriebs vorhanden sind
            initFlagMaps(contextAbleitungVerwaltung);

            // alle KonsolidierungsJahre des Mandanten, die abgeschlossen
            // sind (= Konsolidierungsjahr.abgeschlossen)
            contextAbleitungVerwaltung.abgeschlosseneKonsJahre = serviceProvider.getPeriodenService().
                    getAllKonsolidierungsJahre(contextAbleitungVerwaltung.mandant)
                    .stream()
                    .filter(
                        Konsolidierungsjahr::isAbgeschlossen
                    )
                    .map(
                        Konsolidierungsjahr::getKonsolidierungsJahr
                    )
                    .collect(Collectors.toList());

            // The row filter is built only after the flags and closed years are in the context.
            contextAbleitungVerwaltung.rowFilter = new AbleitungRowFilter(contextAbleitungVerwaltung);

            // das Konsolidierungsjahr wird vorselektiert
            setSelectedJahr(contextAbleitungVerwaltung, selectedJahr);
        }
    }

    @Override
    public void onUpdateContext(B2Action action, B2DialogContext newContext)
            throws FileNotFoundException, InvalidFormatException, TransformatorException, DatabaseException, IOException, NoSuchMethodException, SecurityException, IllegalAccessException, InvocationTargetException, InstantiationException, ParseException, ServiceValidationException {
        // The cast assumes the framework only passes this dialog's own context here.
        ContextAbleitungVerwaltung contextAbleitungVerwaltung = (ContextAbleitungVerwaltung) newContext;
        if(action.getContext() instanceof ContextAbleitung) {
            ContextAbleitung contextAbleitung = (ContextAbleitung) action.getContext();
            // The action code set by the child dialog selects how editValue is applied to the
            // table model.
            if(action.getActionCode().equals("!insert")) {
                // Hinzufügen
                //<editor-fold desc="Hinzufügen">
                contextAbleitungVerwaltung.model.addRowValue(contextAbleitung.editValue);
                //</editor-fold>
            } else if(action.getActionCode().equals("!update")) {
                // Bearbeiten
                //<editor-fold desc="Bearbeiten">
                contextAbleitungVerwaltung.model.updateRowValue(
                        contextAbleitungVerwaltung.selectedValue,
                        contextAbleitung.editValue
                );
                // The selection moves to the new object, because the old selectedValue instance
                // was replaced in the model.
                contextAbleitungVerwaltung.selectedValue = contextAbleitung.editValue;
                //</editor-fold>
            } else if(action.getActionCode().equals("!delete")) {
                // Löschen
                //<editor-fold desc="Löschen">
                int selectedRow = contextAbleitungVerwaltung.model.getRowIndexFrom(contextAbleitungVerwaltung.selectedValue);
                contextAbleitungVerwaltung.model.removeRow(selectedRow);
                if(contextAbleitungVerwaltung.model.getRowCount() > 0) {
                    //at least one row is still contained in the table
                    if (--selectedRow < 0)
                        selectedRow = 0;
                    contextAbleitungVerwaltung.selectedValue = contextAbleitungVerwaltung.model.getRowValue(selectedRow);
                } else {
                    contextAbleitungVerwaltung.selectedValue = null;
                }
                //</editor-fold>
            }
            // abList is refreshed from the model so that save, import and validation see the edit
            // just made.
            contextAbleitungVerwaltung.abList = contextAbleitungVerwaltung.model.rowValues();
            initButtons(contextAbleitungVerwaltung);
        }
    }

    @Override
    public boolean beforeRemoveContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Exception {
        // Returning false vetoes closing. That happens only when this dialog is on top of the
        // stack and the user cancels the unsaved-data prompt.
        if(contextStack.peek() instanceof ContextAbleitungVerwaltung) {
            return checkChanges((ContextAbleitungVerwaltung) contextStack.peek());
        }
        return true;
    }

    /**
     * Rebuilds the model from abList on every call, sorted by AbleitungComparator. A selection
     * that is no longer among the rows, for example after a year switch or reset, is dropped.
     */
    private void initTable(ContextAbleitungVerwaltung context) throws DatabaseException {
        context.model = new XmlTableModel<>(context.abList, AbleitungComparator.getInstance());
        if(context.selectedValue != null) {
            if(context.model.getRowIndexFrom(context.selectedValue) == -1) {
                // hide the selection
                context.selectedValue = null;
            }
        }
    }

    /**
     * Every flag depends on the mode, the selection, the change state or the row count, so this
     * must run after initTable and after each edit.
     */
    private void initButtons(ContextAbleitungVerwaltung context) {
        context.isBtnHinzufuegenEnabled = context.isModeUpdate();
        context.isBtnAendernEnabled = context.isModeUpdate() && context.selectedValue != null;
        context.isBtnLoeschenEnabled = context.isModeUpdate() && context.selectedValue != null;
        context.isBtnSpeichernVisible = context.isModeUpdate();
        context.isBtnSpeichernEnabled = context.isBtnSpeichernVisible && hasChanges(context);
        // The check button is offered only in business mode and only when there is data to
        // validate.
        context.isBtnUeberpruefenVisible = !context.isGrunddatenMode && !context.abList.isEmpty();
        // prevBetriebJahr is non-null only when setSelectedJahr found Ableitungen for the previous
        // year, so copy is offered only then.
        context.isBtnCopyVisible = context.isModeUpdate() && context.prevBetriebJahr != null;
        context.isBtnResetVisible = context.isModeUpdate() && context.model.getRowCount() > 0;
        context.isBtnImportVisible = context.isModeUpdate();
        context.isBtnExportVisible = context.model.getRowCount() > 0;
    }

    private void initFlagMaps(ContextAbleitungVerwaltung context) throws DatabaseException {
        // JahrListCellRenderer looks up entries of the form business + "|" + year in these flags
        // to choose its icon.
        context.ableitungFlags = serviceProvider.getAbleitungService().getAbleitungFlags(context.betrieb);
    }

    /**
     * Returns true when the caller may continue. YES saves first, and NO continues without saving.
     * CANCEL, or closing the prompt (CLOSED_OPTION), returns false.
     */
    private boolean checkChanges(ContextAbleitungVerwaltung context) throws DatabaseException, ServiceValidationException {
        if(context.isModeUpdate() && hasChanges(context)) {
            int mr = JOptionPane.showConfirmDialog(
                    context.getController().getWindow(context).getContainer(),
                    "Die eingegebenen Daten wurden noch nicht gespeichert.\n\n" +
                            "Möchten Sie die Daten jetzt speichern?",
                    "Ableitungen speichern?",
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE
            );
            if(mr == JOptionPane.YES_OPTION) {
                doSave(context);
            } else if(mr != JOptionPane.NO_OPTION) {
                // CANCEL
                return false;
            }
        }
        return true;
    }

    //<editor-fold desc="Import/ Export">

    private void doImport(ContextAbleitungVerwaltung context) throws IOException, InvalidFormatException, DatabaseException, NoSuchMethodException, SecurityException, IllegalAccessException, InvocationTargetException, InstantiationException, ParseException, ServiceValidationException {
        // A null file name means the user cancelled the open dialog.
        String fileName = Methods.showImportFileOpenDialog(
                context,
                context.user,
                context.getCaption(),
                "Import",
                "|xlsx|xls|",
                true
        );
        if(fileName != null) {
            try(InputStream is = new BufferedInputStream(new FileInputStream(fileName))) {
                // Imported rows are keyed by name in a TreeMap, so they are sorted by name. For
                // duplicate names the first row in the file wins.
                Map<String,Ableitung> iabMap = ExcelPojoImport.importStream(Ableitung.class, is, "Ableitungen", true)
                        .stream()
                        .collect(
                                Collectors.toMap(
                                        Ableitung::getName,
                                        abl -> abl,
                                        (k1, k2) -> k1,
                                        TreeMap::new
                                )
                        );
                // In master-data mode, the whole list is replaced by the imported names. Each row
                // gets the "-----" business, the current year and no formula.
                if(context.isGrunddatenMode) {
                    // Im Ableitungen-Dialog vom Grunddaten-Menü aus gestartet
                    context.abList.clear();
                    for(Ableitung ab : iabMap.values()) {
                        // der Import ist nur für die Ableitungsnamen gedacht
                        // Setze daher BetriebJahr-Felder und Formel zurück
                        ab.setMandant(context.betrieb.getMandant());
                        ab.setBetrieb(context.betrieb.getBetrieb());
                        ab.setKonsolidierungsJahr(context.betrieb.getKonsolidierungsjahr());
                        ab.setFormel(null);
                        context.abList.add(ab);
                    }
                } else {
                    // Im Ableitungen-Dialog vom Betriebe-Menü aus gestartet
                    List<String> abNames = context.abList.stream().map(Ableitung::getName).collect(Collectors.toList());
                    // In business mode, every name in the file must already exist. Example: the
                    // file has A, B, X and the list has A, B. X remains, the exception names X,
                    // and no formula is changed.
                    List<String> iabNames = new ArrayList<>(iabMap.keySet());
                    // iabNames enthält jetzt nur die Namen, die nicht in der aktuellen Liste sind
                    iabNames.removeAll(abNames);
                    if(!iabNames.isEmpty()) {
                        // mindestens ein importierter Name ist unbekannt
                        throw new ServiceValidationException(iabNames.get(0) + " ist kein Ableitungsbegriff.");
                    }
                    // Names in the current list that are missing from the file get no formula.
                    context.abList.forEach(ab -> {
                        // im Betriebe-Modus werden für alle Werte die Formeln gesetzt
                        ab.setFormel(iabMap.containsKey(ab.getName()) ? iabMap.get(ab.getName()).getFormel() : null);
                    });
                }
                // nach Änderungen prüfen
                checkValues(context);
            } catch (ServiceValidationException e) {
                // Validation errors from import or checkValues appear in the status bar instead of
                // propagating. In master-data mode abList has already been replaced by then.
                context.getWindow().setStatusText(e.getMessage());
            }
        } else {
            context.getWindow().setStatusText("Vorgang abgebrochen.");
        }
    }

    private void doExport(ContextAbleitungVerwaltung context) throws IOException {
        // Example: client M1, business B7, year 2020 gives "M1-B7-2020". In master-data mode the
        // business part is omitted, giving "M1-2020".
        String subtitle = context.mandant.getMandant() + "-" + (context.isGrunddatenMode ? "" : context.betrieb.getBetrieb() + "-") + context.betrieb.getKonsolidierungsjahr();
        String fileName = Methods.showExportFileOpenDialog(
                context,
                context.user,
                context.getCaption(),
                subtitle,
                "Export",
                "xlsx;xls",
                true,
                true,
                null
        );
        if(fileName != null) {
            try(OutputStream os = new BufferedOutputStream(new FileOutputStream(fileName))) {
                List<Ableitung> abList = context.model.rowValues();
                if(abList.isEmpty()) {
                    // leere Ableitung als Vorlage hinzufügen
                    abList.add(new Ableitung());
                }
                // The format is chosen by extension, ignoring case. Any name not ending in .xlsx
                // is written as XLS.
                ExcelPojoExport<Ableitung> epe = new ExcelPojoExport<>(os, fileName.toUpperCase().endsWith(".XLSX") ? ExcelFormat.XLSX : ExcelFormat.XLS);
                if(context.isGrunddatenMode) {
                    // Im Ableitungen-Dialog vom Grunddaten-Menü aus gestartet
                    // die Spalte Formel wird nicht exportiert
                    epe.addSuppressedColumns("Formel");
                }
                epe.run("Ableitungen", abList);
            } catch (Exception e) {
                // Any export failure is rethrown with the file name. The success message and
                // openDocument are reached only after the stream has closed without error.
                throw new RuntimeException("Datei \"" + fileName + "\" konnte nicht erstellt werden.\n\n" + e.getMessage(), e);
            }
            context.getWindow().setStatusText("Ableitungen nach \"" + fileName + "\" exportiert.");
            Methods.openDocument(fileName);
        } else {
            context.getWindow().setStatusText("Vorgang abgebrochen.");
        }
    }
    //</editor-fold>

    //<editor-fold desc="Actions">

    private void doSave(ContextAbleitungVerwaltung context) throws DatabaseException, ServiceValidationException {
        // Nothing is written when no row differs from the snapshot.
        if(hasChanges(context)) {
            serviceProvider.getAbleitungService().updateAllAbleitungen(context.user, context.betrieb, context.abList);
            if(context.isGrunddatenMode) {
                // das Flag für alle Ableitungen muss bei jedem Speichern für die Anzeige neu eingelesen werden
                initFlagMaps(context);
            }
            // The saved list becomes the new baseline, so hasChanges returns false until the next
            // edit.
            context.origAbList = PojoHelper.createPojoClone(context.abList);
        }
    }

    /**
     * Compares position by position. Different sizes, say 3 rows against 2, are a change at once.
     * The same rows in a different order also count as changed.
     */
    private boolean hasChanges(ContextAbleitungVerwaltung context) {
        List<Ableitung> abList = context.model.rowValues();
        if(abList.size() != context.origAbList.size()) {
            return true;
        }
        for(int i = 0; i < abList.size(); i++) {
            if(!PojoHelper.equals(abList.get(i), context.origAbList.get(i))) {
                return true;
            }
        }
        return false;
    }

    public Konsolidierungsjahr getSelectedJahr(ContextAbleitungVerwaltung context) {
        return context.selectedJahr;
    }

    public void setSelectedJahr(ContextAbleitungVerwaltung context, Konsolidierungsjahr jahr) throws DatabaseException, ServiceValidationException {
        // Reference comparison, so an equal year given as another instance also reloads. A null
        // year always reloads, even when null is already selected.
        if(jahr == null || context.selectedJahr != jahr) {
            // das Konsolidierungsjahr hat sich geändert
            if (checkChanges(context)) {
                context.selectedJahr = jahr;
                // Standard-Einstellungen für das neue Konsolidierungsjahr
                context.setModeShow();
                if (context.selectedJahr == null) {
                    // auf "keine Periode" gewechselt
                    context.betrieb.setKonsolidierungsjahr(null);
                    context.prevBetriebJahr = null;
                } else {
                    // auf Periode gewechselt
                    context.betrieb.setKonsolidierungsjahr(context.selectedJahr.getKonsolidierungsJahr());
                    context.prevBetriebJahr = PojoHelper.createPojoClone(context.betrieb);
                    // The previous year is the current year parsed as an integer, minus one:
                    // "2021" becomes "2020". A non-numeric year makes Integer.valueOf throw
                    // NumberFormatException.
                    context.prevBetriebJahr.setKonsolidierungsjahr("" + (Integer.valueOf(context.betrieb.getKonsolidierungsjahr()) - 1));
                    if (!serviceProvider.getAbleitungService().hasAbleitungen(context.prevBetriebJahr)) {
                        context.prevBetriebJahr = null;
                    }
                    if (!context.selectedJahr.isAbgeschlossen()) {
                        context.setModeUpdate();
                    }
                }

                if (context.betrieb != null) {
                    // re-select basic data from DB
                    context.abList = serviceProvider.getAbleitungService().getAllAbleitungen(context.betrieb);
                    // The snapshot is taken right after loading, so a fresh year starts without
                    // changes.
                    context.origAbList = PojoHelper.createPojoClone(context.abList);
                }
                // den Filter für das neue Jahr zurücksetzen
                context.filter = null;
                // The table is rebuilt only after abList has been reloaded, so stale selections
                // are dropped.
                initTable(context);
                initButtons(context);
            }
        }
    }

    public void selectionChanged(ContextAbleitungVerwaltung context) {
        initButtons(context);
    }

    /**
     * In business mode, saving also closes the dialog and returns to the business dialog.
     */
    public void save(ContextAbleitungVerwaltung context) throws ServiceException {
        doSave(context);
        initButtons(context);
        if(!context.isGrunddatenMode) {
            // Ableitungenverwaltung vom Betriebemanagement gestartet
            context.getWindow().popContext("MAIN");
        }
    }

    /**
     * Rebuilds the table and buttons from the current abList.
     */
    public void search(ContextAbleitungVerwaltung context) throws DatabaseException {
        initTable(context);
        initButtons(context);
    }

    public void copy(ContextAbleitungVerwaltung context) throws Exception {
        if(context.prevBetriebJahr != null) {
            // The previous year's rows are relabelled with the current year before they are used.
            List<Ableitung> abPrevList = serviceProvider.getAbleitungService().getAllAbleitungen(context.prevBetriebJahr);
            abPrevList.forEach(ab -> ab.setKonsolidierungsJahr(context.betrieb.getKonsolidierungsjahr()));
            if(context.isGrunddatenMode) {
                // im Grunddaten-Modus werden die Ableitungen des Vorjahres komplett übernommen
                context.abList = abPrevList;
            } else {
                // im Betrieb-Editor
                Map<String, Ableitung> abMap = context.abList.stream().collect(Collectors.toMap(Ableitung::getName, ab -> ab));
                abPrevList.forEach(ab -> {
                    Ableitung abOrig = abMap.get(ab.getName());
                    if (abOrig != null) {
                        // es werden nur die Formeln aus dem Vorjahr übernommen
                        abOrig.setFormel(ab.getFormel());
                    }
                });
            }
            initTable(context);
            initButtons(context);
            context.getWindow().setStatusText("Ableitungen aus Jahr " + context.prevBetriebJahr.getKonsolidierungsjahr() + " kopiert.");
        }
    }

    public void reset(ContextAbleitungVerwaltung context) throws Exception {
        // Master-data mode empties the list. Business mode reloads the "-----" rows for the same
        // year and stamps them with this business.
        if(context.isGrunddatenMode) {
            // alle Ableitungsdaten loeschen
            context.abList.clear();
        } else {
            // aus Grunddaten-Ableitungen neue hinzufügen
            BetriebJahr bj = PojoHelper.createPojoClone(context.betrieb);
            bj.setBetrieb("-----");
            context.abList = serviceProvider.getAbleitungService().getAllAbleitungen(bj);
            // den Betrieb in die Ableitungen übernehmen
            context.abList.forEach(abl -> abl.setBetrieb(context.betrieb.getBetrieb()));
            // Master-data mode does not clear the selection here; initTable drops it once the row
            // is gone.
            context.selectedValue = null;
        }
        initTable(context);
        initButtons(context);
        context.getWindow().setStatusText("Ableitungen zurückgesetzt.");
    }
    /**
     * The table is rebuilt even when the import was cancelled or reported an error.
     */
    public void importieren(ContextAbleitungVerwaltung context) throws Exception {
        doImport(context);
        initTable(context);
        initButtons(context);
    }
    public void exportieren(ContextAbleitungVerwaltung context) throws IOException {
        doExport(context);
    }
    //</editor-fold>

    //<editor-fold desc="Insert/Update/Delete">
    public void insert(ContextAbleitungVerwaltung context) {
        // Insert, update and delete all push the same empty ContextAbleitung. The child's result
        // returns through onUpdateContext as !insert, !update or !delete.
        context.getWindow().pushContext("MAIN", new ContextAbleitung());
    }
    public void update(ContextAbleitungVerwaltung context) {
        context.getWindow().pushContext("MAIN", new ContextAbleitung());
    }
    public void delete(ContextAbleitungVerwaltung context) {
        context.getWindow().pushContext("MAIN", new ContextAbleitung());
    }
    //</editor-fold>

    //<editor-fold desc="Helpers">
    public void checkValues(ContextAbleitungVerwaltung context) throws ServiceValidationException, DatabaseException {
        // if no exception will be thrown, there are no unknown ableitungs names or malformed formulas
        serviceProvider.getAbleitungService().validateAbleitungFormeln(context.user, context.betrieb, context.abList);
        // Reached only when the service raised no validation error.
        context.getWindow().setStatusText("Ableitungen überprüft. Keine Fehler gefunden.");
    }
    //</editor-fold>

    public String getDblClickAction(ContextAbleitungVerwaltung context) {
        // A double click edits only in update mode with a row selected; otherwise it only shows
        // the row.
        if(context.isBtnAendernEnabled)
            return "!update";
        else return "!show";
    }
}
