/*
 * Manages three lists for one mandant (person records, Gremium entries and GremienFunktion
 * entries) on a tabbed dialog whose state lives in a ContextPersonenGremienFunktionenVerwaltung.
 * onInitContext builds the row filters, table models, selections and button flags in that order;
 * onUpdateContext reloads only the list touched by the child context that just closed, then
 * recomputes the buttons. A person can have several records under one personid, so the code
 * derives one current record per personid plus a list of expanded personids, and these two drive
 * selection checks, detail buttons and icons. Import reads up to three named sheets from an Excel
 * file into one service call; export writes the same three sheets into one file by chaining each
 * step through a temp file. serviceProvider must be set before any method that loads data.
 */
package de.ixnovo.kondad2.client.personenGremienFunktionen;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Office.excel.ExcelFormat;
import de.ixnovo.Office.excel.ExcelPojoExport;
import de.ixnovo.Office.excel.ExcelPojoImport;
import de.ixnovo.Office.excel.ExcelUtils;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.Images;
import de.ixnovo.kondad2.Methods;
import de.ixnovo.kondad2.client.main.grunddaten.ContextGrunddaten;
import de.ixnovo.kondad2.pojo.GremienFunktion;
import de.ixnovo.kondad2.pojo.Gremium;
import de.ixnovo.kondad2.pojo.PersonRecord;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.kondad2.shared.comparator.GremienFunktionComparator;
import de.ixnovo.kondad2.shared.comparator.GremiumComparator;
import de.ixnovo.kondad2.shared.comparator.PersonComparator;
import de.ixnovo.kondad2.shared.comparator.PersonDialogComparator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

/**
 * Sub-controller bound to ContextPersonenGremienFunktionenVerwaltung through the super
 * constructor; apart from serviceProvider it keeps no state of its own and reads and writes
 * everything through the context passed to each method.
 */
public class CtrlPersonenGremienFunktionenVerwaltung extends B2SubCtrl {

    /**
     * Data source for every init*Model call and for import; it must be set through the setter
     * before onInitContext runs, since it is dereferenced there without a check.
     */
    private ServiceProvider serviceProvider;

    public void setServiceProvider(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public CtrlPersonenGremienFunktionenVerwaltung() {
        super(ContextPersonenGremienFunktionenVerwaltung.class);
    }

    @Override
    public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws DatabaseException {

        ContextPersonenGremienFunktionenVerwaltung context = (ContextPersonenGremienFunktionenVerwaltung)newContext;
        ContextGrunddaten contextGrunddaten = (ContextGrunddaten)oldContext;

        context.user = contextGrunddaten.user;
        context.mandant = contextGrunddaten.mandant;
        // Holds the personids whose extra records are expanded; it is read by selection checks,
        // icons and toggles, so it must exist before initPersonSelection.
        context.openPersonLines = new ArrayList<>();

        // The filters are created before the models because initPersonModel calls
        // initCountPersonRecords, which calls personRowFilter.matchesFilter.
        context.personRowFilter = new PersonRowFilter(context);
        context.gremiumRowFilter = new GremiumRowFilter(context);
        context.gremienFunktionRowFilter = new GremienFunktionRowFilter(context);

        // dialog
        initDialog(context);

        // tables values
        initPersonModel(context);
        initGremiumModel(context);
        initGremienFunktionModel(context);

        // selection and buttons
        initPersonSelection(context);
        initGremiumSelection(context);
        initGremienFunktionSelection(context);
        initButtons(context);
    }

    @Override
    public void onUpdateContext(final String opecod, final B2DialogContext oldContext, final B2DialogContext newContext) throws Exception {
        if(newContext instanceof ContextPersonenGremienFunktionenVerwaltung context) {
            try {
                // Person case: the selection is always cleared; in show mode nothing changed, so
                // the model is left as is, otherwise it is reloaded.
                if(oldContext instanceof ContextPersonRecord) {
                    context.selectedPerson = null;
                    ContextPersonRecord contextPerson = (ContextPersonRecord) oldContext;
                    if (!contextPerson.isModeShow()) {
                        initPersonModel(context);
                        // After an update the first row in rowValues() order whose personid equals
                        // the edited personid is selected; with several records per personid that
                        // is whichever comes first in the model.
                        if (contextPerson.isModeUpdate()) {
                            for (PersonRecord person : context.personModel.rowValues()) {
                                if (person.getPersonid().equals(contextPerson.personid)) {
                                    context.selectedPerson = person;
                                    break;
                                }
                            }
                        }
                    }
                } else if(oldContext instanceof ContextGremium contextGremium) {
                    // The old row index is taken before the reload so that, after a delete, the
                    // row just above the removed one can be selected.
                    int selectedRow = context.gremiumModel.getRowIndexFrom(context.selectedGremium);
                    initGremiumModel(context);
                    if(opecod.equals("!insert"))
                        context.selectedGremium = null;
                    else if(opecod.equals("!update"))
                        context.selectedGremium = contextGremium.editValue;
                    else if(opecod.equals("!delete")) {
                        if(context.gremiumModel.getRowCount()>0) {
                            // Worked example: deleting row 3 selects row 2 of the new model;
                            // deleting row 0 gives -1, which is clamped to 0; an empty model
                            // leaves nothing selected.
                            if(--selectedRow < 0)
                                selectedRow = 0;
                            context.selectedGremium = context.gremiumModel.getRowValue(selectedRow);
                        } else
                            context.selectedGremium = null;
                    }
                } else if(oldContext instanceof ContextGremienFunktion contextGremienFunktion) {
                    // Same index-before-reload handling as the Gremium case, applied to the
                    // GremienFunktion list.
                    int selectedRow = context.gremienFunktionModel.getRowIndexFrom(context.selectedGremienFunktion);
                    initGremienFunktionModel(context);
                    if(opecod.equals("!insert"))
                        context.selectedGremienFunktion = null;
                    else if(opecod.equals("!update"))
                        context.selectedGremienFunktion = contextGremienFunktion.editValue;
                    else if(opecod.equals("!delete")) {
                        if(context.gremienFunktionModel.getRowCount()>0) {
                            if(--selectedRow < 0)
                                selectedRow = 0;
                            context.selectedGremienFunktion = context.gremienFunktionModel.getRowValue(selectedRow);
                        } else
                            context.selectedGremienFunktion = null;
                    }
                }
            } catch (DatabaseException e) {
                // DatabaseException is rethrown unchecked with its message and cause, so
                // initButtons below is skipped in that case.
                throw new RuntimeException(e.getMessage(), e);
            }

            // buttons
            initButtons(context);
        }
    }

    /**
     * init dialog
     */
    public void initDialog(ContextPersonenGremienFunktionenVerwaltung context) {
        context.selectedPerson = null;
        context.selectedGremium = null;
        context.selectedGremienFunktion = null;

        context.pageList = new LinkedHashMap<>();
        context.pageList.put("Personen","personTableInclude.xml");
        context.pageList.put("Gremien","gremiumTableInclude.xml");
        context.pageList.put("Funktionen","gremienFunktionTableInclude.xml");
        context.selectedPage = "Personen";
    }

    /**
     * init person table/model
     * @throws DatabaseException database error
     */
    private void initPersonModel(ContextPersonenGremienFunktionenVerwaltung context) throws DatabaseException {
        List<PersonRecord> prList = serviceProvider.getPersonenGremienFunktionenService().getAllPersonRecord(context.mandant);
        // The sort order feeds the merge below, which favours later elements, so it decides which
        // record counts as current.
        prList.sort(PersonComparator.getInstance());

        // detect the currently valid entry for every personid
        context.actPersonRecordList = new ArrayList<>(prList.stream()
                .collect(Collectors.toMap(
                        PersonRecord::getPersonid,
                        pr -> pr,
                        (pr1, pr2) -> pr2.getVon() != null && new Date().compareTo(pr2.getVon()) >= 0 ? pr2 : pr1,
                        TreeMap::new))
                .values());

        // The comparator from getInstance receives the context before the model is built with it,
        // so it can use context data while ordering rows.
        PersonDialogComparator pdc = PersonDialogComparator.getInstance();
        pdc.setContext(context);
        context.personModel = new XmlTableModel<>(prList, pdc);

        initCountPersonRecords(context);
    }

    /**
     * init gremium table/model
     * @throws DatabaseException database error
     */
    private void initGremiumModel(ContextPersonenGremienFunktionenVerwaltung context) throws DatabaseException {
        context.gremiumModel = new XmlTableModel<>(serviceProvider.getPersonenGremienFunktionenService().getAllGremien(context.mandant), GremiumComparator.getInstance());
    }

    /**
     * init gremienFunktion table/model
     * @throws DatabaseException database error
     */
    private void initGremienFunktionModel(ContextPersonenGremienFunktionenVerwaltung context) throws DatabaseException {
        context.gremienFunktionModel = new XmlTableModel<>(serviceProvider.getPersonenGremienFunktionenService().getAllGremienFunktionen(context.mandant), GremienFunktionComparator.getInstance());
    }

    /**
     * init person selection
     */
    private void initPersonSelection(ContextPersonenGremienFunktionenVerwaltung context) {
        if (context.selectedPerson != null) {
            if (!context.personRowFilter.matchesFilter(context, context.selectedPerson)) {
                context.selectedPerson = null;
            } else if (!(context.actPersonRecordList.contains(context.selectedPerson) || context.openPersonLines.contains(context.selectedPerson.getPersonid()))) {
                context.selectedPerson = null;
            }
        }
    }

    /**
     * init gremium selection
     */
    private void initGremiumSelection(ContextPersonenGremienFunktionenVerwaltung context) {
        // The Gremium selection is kept only if it still passes the Gremium filter.
        if (context.selectedGremium != null && !context.gremiumRowFilter.matchesFilter(context, context.selectedGremium)) {
            context.selectedGremium = null;
        }
    }

    /**
     * init gremienFunktion selection
     */
    private void initGremienFunktionSelection(ContextPersonenGremienFunktionenVerwaltung context) {
        // The GremienFunktion selection is kept only if it still passes the GremienFunktion
        // filter.
        if (context.selectedGremienFunktion != null && !context.gremienFunktionRowFilter.matchesFilter(context, context.selectedGremienFunktion)) {
            context.selectedGremienFunktion = null;
        }
    }

    /**
     * init buttons
     */
    private void initButtons(ContextPersonenGremienFunktionenVerwaltung context) {
        context.isEdtFilterPersonVisible = false;
        context.isEdtFilterGremiumVisible = false;
        context.isEdtFilterGremienFunktionVisible = false;

        context.isBtnPersonErstellenVisible = false;
        context.isBtnPersonAendernVisible = false;
        context.isBtnPersonLoeschenVisible = false;

        context.isBtnGremiumErstellenVisible = false;
        context.isBtnGremiumAendernVisible = false;
        context.isBtnGremiumLoeschenVisible = false;

        context.isBtnGremienFunktionErstellenVisible = false;
        context.isBtnGremienFunktionAendernVisible = false;
        context.isBtnGremienFunktionLoeschenVisible = false;

        if (context.selectedPage.equals("Personen")) {
            context.isBtnPersonErstellenVisible = context.selectedPerson == null;
            context.isBtnPersonAendernVisible = context.selectedPerson != null;
            context.isBtnPersonLoeschenVisible = context.selectedPerson != null;
            context.isEdtFilterPersonVisible = true;
        } else if (context.selectedPage.equals("Gremien")) {
            context.isBtnGremiumErstellenVisible = context.selectedGremium == null;
            context.isBtnGremiumAendernVisible = context.selectedGremium != null;
            context.isBtnGremiumLoeschenVisible = context.selectedGremium != null;
            context.isEdtFilterGremiumVisible = true;
        } else if (context.selectedPage.equals("Funktionen")) {
            context.isBtnGremienFunktionErstellenVisible = context.selectedGremienFunktion == null;
            context.isBtnGremienFunktionAendernVisible = context.selectedGremienFunktion != null;
            context.isBtnGremienFunktionLoeschenVisible = context.selectedGremienFunktion != null;
            context.isEdtFilterGremienFunktionVisible = true;
        }

        context.isBtnImportVisible = true;
        context.isBtnExportVisible = true;
    }

    /**
     * init #records per personid matching the filter
     *
     * @param context
     */
    private void initCountPersonRecords(ContextPersonenGremienFunktionenVerwaltung context) {
        context.countPersonRecords = new TreeMap<>();
        for (PersonRecord pr : context.personModel.rowValues()) {
            Integer count = context.countPersonRecords.get(pr.getPersonid());
            if (count == null) {
                count = 0;
            }
            if (context.personRowFilter.matchesFilter(context, pr)) {
                count++;
            }
            context.countPersonRecords.put(pr.getPersonid(), count);
        }
    }

    /**
     * search person
     */
    public void searchPerson(ContextPersonenGremienFunktionenVerwaltung context) throws DatabaseException, ServiceValidationException {
        // Reloads the person list, then reapplies counts, selection and buttons, so filter changes
        // take effect on fresh data.
        initPersonModel(context);
        initCountPersonRecords(context);
        initPersonSelection(context);
        initButtons(context);
    }

    /**
     * search gremium
     */
    public void searchGremium(ContextPersonenGremienFunktionenVerwaltung context) throws DatabaseException, ServiceValidationException {
        initGremiumModel(context);
        initGremiumSelection(context);
        initButtons(context);
    }

    /**
     * search gremiumFunktion
     */
    public void searchGremienFunktion(ContextPersonenGremienFunktionenVerwaltung context) throws DatabaseException, ServiceValidationException {
        initGremienFunktionModel(context);
        initGremienFunktionSelection(context);
        initButtons(context);
    }

    /**
     ************* Starting Events - to set selection
     */

    public void selectionChanged(ContextPersonenGremienFunktionenVerwaltung context) {
        // Only the button flags depend on the selection, so they are all that needs recomputing
        // here.
        initButtons(context);
    }

    public void tblPersonDblClick(ContextPersonenGremienFunktionenVerwaltung context) {
        // Double-click acts like the change button and only when that button would be shown.
        if (context.selectedPerson != null && context.isBtnPersonAendernVisible) {
            updatePerson(context);
        }
    }

    public void tblGremiumDblClick(ContextPersonenGremienFunktionenVerwaltung context) {
        if (context.selectedGremium != null && context.isBtnGremiumAendernVisible) {
            updateGremium(context);
        }
    }

    public void tblGremienFunktionDblClick(ContextPersonenGremienFunktionenVerwaltung context) {
        if (context.selectedGremienFunktion != null && context.isBtnGremienFunktionAendernVisible) {
            updateGremienFunktion(context);
        }
    }


    /**
     ************* Starting Events - to push new context
     */

    public void addPerson(ContextPersonenGremienFunktionenVerwaltung context) {
        // Opens the person child context in the MAIN area; when it returns, onUpdateContext sees
        // it as oldContext and reloads the person list.
        context.getWindow().pushContext("MAIN", new ContextPersonRecord());
    }

    public void updatePerson(ContextPersonenGremienFunktionenVerwaltung context) {
        context.getWindow().pushContext("MAIN", new ContextPersonRecord());
    }

    public void deletePerson(ContextPersonenGremienFunktionenVerwaltung context) {
        context.getWindow().pushContext("MAIN", new ContextPersonRecord());
    }

    /**
     * Opens the Gremium child context; on return onUpdateContext reloads the Gremium list and
     * picks the selection from opecod.
     */
    public void addGremium(ContextPersonenGremienFunktionenVerwaltung context) {
        context.getWindow().pushContext("MAIN", new ContextGremium());
    }

    public void updateGremium(ContextPersonenGremienFunktionenVerwaltung context) {
        context.getWindow().pushContext("MAIN", new ContextGremium());
    }

    public void deleteGremium(ContextPersonenGremienFunktionenVerwaltung context) {
        context.getWindow().pushContext("MAIN", new ContextGremium());
    }

    /**
     * Opens the GremienFunktion child context; on return onUpdateContext reloads that list and
     * picks the selection from opecod.
     */
    public void addGremienFunktion(ContextPersonenGremienFunktionenVerwaltung context) {
        context.getWindow().pushContext("MAIN", new ContextGremienFunktion());
    }

    public void updateGremienFunktion(ContextPersonenGremienFunktionenVerwaltung context) {
        context.getWindow().pushContext("MAIN", new ContextGremienFunktion());
    }

    public void deleteGremienFunktion(ContextPersonenGremienFunktionenVerwaltung context) {
        context.getWindow().pushContext("MAIN", new ContextGremienFunktion());
    }


    /**
     * import personen/gremien/funktionen from excel, 3 sheets
     *
     * @throws FileNotFoundException     file error
     * @throws IOException               file error
     * @throws InvalidFormatException    no valid excel file
     * @throws NoSuchMethodException     reading error
     * @throws SecurityException         reading error
     * @throws IllegalAccessException    reading error
     * @throws InvocationTargetException reading error
     * @throws InstantiationException    reading error
     * @throws ParseException            conversion error
     * @throws DatabaseException         database error
     * @throws ServiceValidationException business error
     */
    public void importPersonenGremienFunktionen(ContextPersonenGremienFunktionenVerwaltung context) throws FileNotFoundException, IOException, InvalidFormatException, NoSuchMethodException, SecurityException,
            IllegalAccessException, InvocationTargetException, InstantiationException, ParseException, DatabaseException, ServiceValidationException {
        String fileName = Methods.showImportFileOpenDialog(context, context.user, context.getCaption(), "Import",
                "|xlsx|xls|",
                true);
        if (fileName != null) {
            List<PersonRecord> personenList = null;
            List<Gremium> gremienList = null;
            List<GremienFunktion> gremienFunktionenList = null;

            // Lese vorhandene Tabs im Excel File
            List<String> sheetNames;
            // The sheet names are read first so that only sheets that exist are imported; a
            // missing sheet leaves its list null, and that null is passed on to the service.
            try (InputStream is = new FileInputStream(fileName)) {
                sheetNames = ExcelUtils.getSheetNameList(is);
            }

            if (sheetNames.contains("Personen")) {
                // Each read opens a fresh stream on the file, because the previous read has
                // consumed its own stream.
                try (InputStream is = new FileInputStream(fileName)) {
                    personenList = ExcelPojoImport.importStream(PersonRecord.class, is, "Personen", true);
                }
            }

            if (sheetNames.contains("Gremien")) {
                try (InputStream is = new FileInputStream(fileName)) {
                    gremienList = ExcelPojoImport.importStream(Gremium.class, is, "Gremien", true);
                }
            }

            if (sheetNames.contains("Funktionen")) {
                try (InputStream is = new FileInputStream(fileName)) {
                    gremienFunktionenList = ExcelPojoImport.importStream(GremienFunktion.class, is, "Funktionen", true);
                }
            }

            // Import called only once for all three lists
            serviceProvider.getPersonenGremienFunktionenService().importPersonenGremienFunktionen(context.mandant, personenList, gremienList, gremienFunktionenList);

            // After the service call, all three models are reloaded and all selections cleared.
            // openPersonLines is left unchanged.
            context.getWindow().setStatusText("Datei " + fileName + " importiert.");

            /* start over, dialog should reload */
            initPersonModel(context);
            initGremiumModel(context);
            initGremienFunktionModel(context);
            context.selectedPerson = null;
            context.selectedGremium = null;
            context.selectedGremienFunktion = null;
            initButtons(context);
        } else {
            context.getWindow().setStatusText("Vorgang abgebrochen.");
        }
    }

    /**
     * export personen/gremien/funktionen to excel, 3 sheets
     *
     * @throws IOException
     */
    public void exportPersonenGremienFunktionen(ContextPersonenGremienFunktionenVerwaltung context) throws IOException {
        // The mandant name becomes the subtitle offered in the export file dialog.
        String subtitle = context.mandant.getMandant();

        String fileName = Methods.showExportFileOpenDialog(context, context.user, "PersonenGremienFunktionen", subtitle, "Export",
                "xlsx;xls", true, true, null);
        if (fileName != null) {
            // 1. Personen exportieren
            try(OutputStream os = new BufferedOutputStream(new FileOutputStream(fileName))) {
                // Step 1 writes the Personen sheet straight into the target file. An empty table
                // is replaced by one blank object so the sheet is still written with a row. A name
                // ending in ".xlsx", in any case, selects XLSX; any other name selects XLS.
                List<PersonRecord> personenList = context.personModel.rowValues();
                if (personenList.isEmpty())
                    personenList.add(new PersonRecord());
                ExcelPojoExport.exportStream("Personen", personenList, null, os, fileName.toUpperCase().endsWith(".XLSX") ? ExcelFormat.XLSX : ExcelFormat.XLS);
            } catch (Exception e) {
                // Any failure in this step becomes an unchecked exception whose message names the
                // file.
                throw new RuntimeException("Datei \"" + fileName + "\" konnte nicht erstellt werden.\n\n" + e.getMessage(), e);
            }

            // 2. Gremien exportieren
            File tempGremienFile = File.createTempFile("kondad", null);
            // Step 2 reads the workbook written so far and writes it, with the Gremien sheet
            // added, to a temp file, because the target cannot be read and overwritten at the same
            // time.
            try (InputStream is = new BufferedInputStream(new FileInputStream(fileName));
                OutputStream os = new BufferedOutputStream(new FileOutputStream(tempGremienFile))) {
                List<Gremium> gremienList = context.gremiumModel.rowValues();
                if (gremienList.isEmpty())
                    gremienList.add(new Gremium());
                ExcelPojoExport.exportStream("Gremien", gremienList, is, os, fileName.toUpperCase().endsWith(".XLSX") ? ExcelFormat.XLSX : ExcelFormat.XLS);
            } catch (Exception e) {
                throw new RuntimeException("Datei \"" + fileName + "\" konnte nicht erstellt werden.\n\n" + e.getMessage(), e);
            } finally {
                // The finally block runs after try-with-resources has closed both streams. The
                // temp file is complete and the target is no longer open when the target is
                // deleted and replaced by a copy of the temp file.
                File newFile = new File(fileName);
                newFile.delete();
                B2Utils.copyFile(tempGremienFile.getAbsolutePath(), newFile.getAbsolutePath());
                tempGremienFile.delete();
            }

            // 3. GremienFunktionen exportieren
            File tempGremienFunktionenFile = File.createTempFile("kondad", null);
            // Step 3 repeats the step 2 pattern with the Funktionen sheet, using the file produced
            // by step 2 as input.
            try (InputStream is = new BufferedInputStream(new FileInputStream(fileName));
                    OutputStream os = new BufferedOutputStream(new FileOutputStream(tempGremienFunktionenFile))) {
                List<GremienFunktion> gremienFunktionenList = context.gremienFunktionModel.rowValues();
                if (gremienFunktionenList.isEmpty())
                    gremienFunktionenList.add(new GremienFunktion());
                ExcelPojoExport.exportStream("Funktionen", gremienFunktionenList, is, os, fileName.toUpperCase().endsWith(".XLSX") ? ExcelFormat.XLSX : ExcelFormat.XLS);
            } catch (Exception e) {
                throw new RuntimeException("Datei \"" + fileName + "\" konnte nicht erstellt werden.\n\n" + e.getMessage(), e);
            } finally {
                File newFile = new File(fileName);
                newFile.delete();
                B2Utils.copyFile(tempGremienFunktionenFile.getAbsolutePath(), newFile.getAbsolutePath());
                tempGremienFunktionenFile.delete();
            }

            context.getWindow().setStatusText("Datei " + fileName + " erstellt.");
            // The finished file is opened only after all three sheets have been copied into place.
            Methods.openDocument(fileName);
        } else
            context.getWindow().setStatusText("Vorgang abgebrochen.");
    }


    // --- tabPane
    public void pageChanged(ContextPersonenGremienFunktionenVerwaltung context) {
        // Switching tabs changes which button set applies, so only the flags are recomputed.
        initButtons(context);
    }

    public boolean isPageActive(ContextPersonenGremienFunktionenVerwaltung context, String page) {
        return context.selectedPage.equals(page);
    }

    public String getSelectedPage(ContextPersonenGremienFunktionenVerwaltung context) {
        return context.selectedPage;
    }

    public void setSelectedPage(ContextPersonenGremienFunktionenVerwaltung context, String value) {
        // Matching is by substring, in order: a value containing "Personen" maps there first, and
        // one containing both "Gremien" and "Funktionen" maps to "Gremien". Any other value sets
        // selectedPage to null.
        if (value.contains("Personen"))
            context.selectedPage = "Personen";
        else if (value.contains("Gremien"))
            context.selectedPage = "Gremien";
        else if (value.contains("Funktionen"))
            context.selectedPage = "Funktionen";
        else
            context.selectedPage = null;
    }

    public String getIncludeFile(ContextPersonenGremienFunktionenVerwaltung context) {
        // Returns the include file of the active tab from pageList; a selectedPage that is not a
        // key yields null.
        return context.pageList.get(context.selectedPage);
    }


    /*
     **** More table methods
     *
     */
    public Icon getButtonIconAll(ContextPersonenGremienFunktionenVerwaltung context) {
        // Header icon: plus when no person is expanded (toggleAll will expand), minus otherwise
        // (toggleAll will collapse).
        return context.openPersonLines.isEmpty() ? Images.IMG_PLUS_8x8 : Images.IMG_MINUS_8x8;
    }

    public Icon getButtonIcon(ContextPersonenGremienFunktionenVerwaltung context, PersonRecord value) {
        // Row icon: minus when this record's personid is expanded, plus otherwise.
        return context.openPersonLines.contains(value.getPersonid()) ? Images.IMG_MINUS_8x8 : Images.IMG_PLUS_8x8;
    }

    public String getButtonName(PersonRecord value) {
        // The button name is "btn" followed by the record's hashCode.
        return "btn" + value.hashCode();
    }

    public boolean isBtnDetailVisible(ContextPersonenGremienFunktionenVerwaltung context, PersonRecord value) {
        // The detail toggle shows only on a person's current record, and only when at least two of
        // that person's records pass the filter. Example: a count of 1 or a missing entry gives
        // false.
        Integer count = context.countPersonRecords.get(value.getPersonid());
        if (count != null && count >= 2)
            return context.actPersonRecordList.contains(value);
        return false;
    }

    public boolean isPersonIdVisible(ContextPersonenGremienFunktionenVerwaltung context, PersonRecord value) {
        // The personid is shown only on the current record, so extra records of the same person
        // appear without it.
        return context.actPersonRecordList.contains(value);
    }

    /**
     * action for header button
     */
    public void toggleAll(ContextPersonenGremienFunktionenVerwaltung context) throws DatabaseException {
        // With nothing expanded, it adds the personid of each model row that is a current record,
        // so each shown person is added once. Otherwise it collapses all. The selection is
        // rechecked afterwards because collapsing can leave a non-current record selected.
        if (context.openPersonLines.isEmpty()) {
            for (int i = 0; i < context.personModel.getRowCount(); ++i) {
                PersonRecord pr = context.personModel.getRowValue(i);
                if (context.actPersonRecordList.contains(pr))
                    context.openPersonLines.add(pr.getPersonid());
            }
        } else {
            context.openPersonLines.clear();
        }
        initPersonSelection(context);
        initButtons(context);
    }

    /**
     * action for details button
     */
    public void toggleDetail(ContextPersonenGremienFunktionenVerwaltung context) throws DatabaseException {
        // The action object is the row the button belongs to; anything other than a PersonRecord
        // changes nothing, but selection and buttons are still recomputed.
        Object o = context.getAction().getActionObject();
        if (o instanceof PersonRecord pr) {
            // The personid is toggled in or out of openPersonLines, and the person selection is
            // then rechecked, since collapsing can invalidate a selected non-current record.
            if (context.openPersonLines.contains(pr.getPersonid())) {
                context.openPersonLines.remove(pr.getPersonid());
            } else {
                context.openPersonLines.add(pr.getPersonid());
            }
        }
        initPersonSelection(context);
        initButtons(context);
    }
}
