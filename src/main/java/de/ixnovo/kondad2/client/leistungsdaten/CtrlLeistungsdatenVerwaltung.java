/*
 * Swing controller for viewing, editing, importing, exporting and saving a tree of Leistungszahl
 * records for one BetriebJahr, or for the global data set whose Betrieb is "-----" in Grunddaten
 * mode. onInitContext fills the context from the calling dialog context and ends in
 * setSelectedJahr, which loads the tree for the chosen year and keeps a second copy in origLzTree
 * as the saved baseline. hasChanges compares the two trees, and checkChanges asks the user to save
 * before a year switch or before the dialog is removed. Import, copy and reset only rebuild
 * context.lzTree in memory and adjust the "Betrieb|Jahr" flag set; of the shown methods, only
 * doSave calls updateLeistungszahlenTree and resets the baseline. Every state change is followed
 * by initTable and initButtons, because the table model and the button flags are snapshots derived
 * from the context.
 */
package de.ixnovo.kondad2.client.leistungsdaten;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Office.excel.ExcelFormat;
import de.ixnovo.Office.excel.ExcelPojoExport;
import de.ixnovo.Office.excel.ExcelPojoImport;
import de.ixnovo.Office.excel.ExcelPojoSheet;
import de.ixnovo.Office.excel.ExcelUtils;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.jGoodies.look.LookAndFeel;
import de.ixnovo.jGoodies.table.XmlTableSettings;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.Images;
import de.ixnovo.kondad2.Methods;
import de.ixnovo.kondad2.client.belegFehler.ContextBelegFehler;
import de.ixnovo.kondad2.client.betrieb.ContextBetriebVerwaltung;
import de.ixnovo.kondad2.client.gui.model.JahrListModel;
import de.ixnovo.kondad2.client.gui.model.KondadListSelectionModel;
import de.ixnovo.kondad2.client.main.grunddaten.ContextGrunddaten;
import de.ixnovo.kondad2.client.transformationsRegeln.ContextTransformationsRegelAuswahl;
import de.ixnovo.kondad2.client.transformationsRegeln.ContextTransformationsRegelFehler;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.pojo.Leistungszahl;
import de.ixnovo.kondad2.pojo.LeistungszahlenTree;
import de.ixnovo.kondad2.pojo.TransformationsRegel;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.kondad2.shared.exception.TransformatorException;
import de.ixnovo.kondad2.utils.Transformator;
import de.ixnovo.spring.PojoHelper;

import java.awt.Font;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

/**
 * Controller für die Verwaltung der Leistungsdaten.
 */
public class CtrlLeistungsdatenVerwaltung extends B2SubCtrl {

    /**
     * Injected through the setter and used by almost every method, starting with onInitContext, so
     * it has to be set before the first context is initialised.
     */
    private ServiceProvider serviceProvider;

    public void setServiceProvider(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    /**
     * Binds this controller to ContextLeistungsdatenVerwaltung through the superclass constructor.
     */
    public CtrlLeistungsdatenVerwaltung() {
        super(ContextLeistungsdatenVerwaltung.class);
    }

    @Override
    public void onInitContext(B2Action action,
                              B2DialogContext newContext)
            throws DatabaseException, ServiceValidationException {
        // Acts only for its own context type; there are two entry paths, from the Grunddaten
        // screen and from the Betrieb administration, and any other calling context leaves user,
        // mandant and betrieb untouched and selectedJahr null.
        if (newContext instanceof ContextLeistungsdatenVerwaltung) {
            ContextLeistungsdatenVerwaltung contextLeistungsdatenVerwaltung = (ContextLeistungsdatenVerwaltung) newContext;
            Konsolidierungsjahr selectedJahr = null;
            // In Grunddaten mode the view works on a BetriebJahr with Betrieb "-----" and no year,
            // which is the same key doImport and resetLeistungszahlen use to load the global data.
            if (action.getContext() instanceof ContextGrunddaten) {
                ContextGrunddaten contextGrunddaten = (ContextGrunddaten) action.getContext();
                contextLeistungsdatenVerwaltung.user = contextGrunddaten.user;
                contextLeistungsdatenVerwaltung.mandant = contextGrunddaten.mandant;
                // Dummy
                contextLeistungsdatenVerwaltung.betrieb = new BetriebJahr();
                contextLeistungsdatenVerwaltung.betrieb.setMandant(contextGrunddaten.mandant.getMandant());
                contextLeistungsdatenVerwaltung.betrieb.setBetrieb("-----");
                contextLeistungsdatenVerwaltung.betrieb.setKonsolidierungsjahr(null);
                contextLeistungsdatenVerwaltung.aktivePeriode = contextGrunddaten.aktivePeriode;
                contextLeistungsdatenVerwaltung.periodenStatus = contextGrunddaten.periodenStatus;
                contextLeistungsdatenVerwaltung.isGrunddatenMode = true;
                // Year strings map to their Konsolidierungsjahr objects; Collectors.toMap throws
                // IllegalStateException if the service returns the same year twice, and gives no
                // ordering guarantee for the values later put into the list model.
                Map<String, Konsolidierungsjahr> konsJahrMap = serviceProvider.getPeriodenService()
                        .getAllKonsolidierungsJahre(
                                contextLeistungsdatenVerwaltung.mandant
                        )
                        .stream()
                        .collect(Collectors.toMap(Konsolidierungsjahr::getKonsolidierungsJahr,
                                kj -> kj));
                // The preselected year is the one of the current period status; without a status,
                // or if its year is not in the map, selectedJahr stays null and the view starts on
                // "no period".
                if (contextLeistungsdatenVerwaltung.periodenStatus != null)
                    selectedJahr = konsJahrMap.get(contextLeistungsdatenVerwaltung.periodenStatus.getKonsolidierungsJahr());
                contextLeistungsdatenVerwaltung.jahrListModel = new JahrListModel();
                contextLeistungsdatenVerwaltung.jahrListModel.addAll(konsJahrMap.values());
                contextLeistungsdatenVerwaltung.listCellRenderer = new JahrListCellRenderer(contextLeistungsdatenVerwaltung);
                // The selection model is built around the same renderer instance that the list
                // uses.
                contextLeistungsdatenVerwaltung.kondadListSelectionModel = new KondadListSelectionModel(contextLeistungsdatenVerwaltung.listCellRenderer);
            } else if (action.getContext() instanceof ContextBetriebVerwaltung) {
                ContextBetriebVerwaltung contextBetriebVerwaltung = (ContextBetriebVerwaltung) action.getContext();
                contextLeistungsdatenVerwaltung.user = contextBetriebVerwaltung.user;
                contextLeistungsdatenVerwaltung.mandant = contextBetriebVerwaltung.mandant;
                contextLeistungsdatenVerwaltung.betrieb = PojoHelper.createPojoClone(contextBetriebVerwaltung.selectedValue);
                contextLeistungsdatenVerwaltung.isGrunddatenMode = false;
                // In Betrieb mode the preselected year is looked up in the caller's map by the
                // year stored on the selected BetriebJahr.
                selectedJahr = contextBetriebVerwaltung.konsJahrMap.get(contextBetriebVerwaltung.selectedValue.getKonsolidierungsjahr());
            }
            // Flags are read for context.betrieb before any year is applied to it; in Grunddaten
            // mode its year is still null at this point.
            initFlagMaps(contextLeistungsdatenVerwaltung);
            // Collects the year strings of all closed Konsolidierungsjahre for this Mandant; a
            // second service call, independent of the map above.
            contextLeistungsdatenVerwaltung.abgeschlosseneKonsJahre = serviceProvider.getPeriodenService()
                    .getAllKonsolidierungsJahre(
                            contextLeistungsdatenVerwaltung.mandant
                    )
                    .stream()
                    .filter(kj -> kj.isAbgeschlossen())
                    .map(kj -> kj.getKonsolidierungsJahr())
                    .collect(Collectors.toList());
            contextLeistungsdatenVerwaltung.rowFilter = new LeistungsdatenRowFilter(contextLeistungsdatenVerwaltung);
            // Called last because it loads the tree, the table model and the buttons from the
            // fields set above.
            setSelectedJahr(contextLeistungsdatenVerwaltung, selectedJahr);
        }
    }

    /**
     * Context updates need no work here.
     */
    @Override
    public void onUpdateContext(B2Action action,
                                B2DialogContext newContext) throws FileNotFoundException,
            InvalidFormatException,
            TransformatorException,
            DatabaseException,
            IOException,
            NoSuchMethodException,
            SecurityException,
            IllegalAccessException,
            InvocationTargetException,
            InstantiationException,
            ParseException,
            ServiceValidationException {
    }

    /**
     * Vetoes removal of the dialog only when the top context is this one and the user cancels the
     * save prompt; answering Yes saves before the context is removed.
     */
    @Override
    public boolean beforeRemoveContext(String opecod,
                                       B2DataItem currentDataItem,
                                       Stack<B2DialogContext> contextStack)
            throws Exception {
        if (contextStack.peek() instanceof ContextLeistungsdatenVerwaltung) {
            return checkChanges((ContextLeistungsdatenVerwaltung) contextStack.peek());
        }
        return true;
    }

    private void initTable(ContextLeistungsdatenVerwaltung context)
            throws DatabaseException, ServiceValidationException {
        // The table shows the tree flattened by getAllChildren, or an empty list while no tree is
        // loaded.
        context.model = new XmlTableModel<>(context.lzTree == null ?
                new ArrayList<>() :
                context.lzTree.getAllChildren());
        // A selection that is no longer a row of the new model (getRowIndexFrom returns -1) is
        // dropped, so button logic never refers to a stale row.
        if (context.selectedValue != null &&
                context.model.getRowIndexFrom(context.selectedValue) == -1)
            context.selectedValue = null;
    }

    /**
     * Konfiguriert die Buttons basierend auf den übergebenen Werten.
     * @param context Context
     */
    private void initButtons(ContextLeistungsdatenVerwaltung context) {
        context.isBtnSpeichernVisible = context.isModeUpdate() && context.selectedJahr != null;
        // Enabling depends on hasChanges, which needs both lzTree and origLzTree to be loaded.
        context.isBtnSpeichernEnabled = context.isBtnSpeichernVisible && hasChanges(context);
        context.isBtnImportVisible = context.isModeUpdate() && context.selectedJahr != null;
        context.isBtnExportVisible = context.selectedJahr != null;
        context.isBtnInitVisible = false;
        // prevBetriebJahr is non-null only when setSelectedJahr found a stored tree for the
        // previous year.
        context.isBtnCopyVisible = context.isModeUpdate() && context.prevBetriebJahr != null;
        // Reset is offered only with no row selected, in update mode and with at least one row;
        // for example, selecting a row hides the button until the selection is cleared again.
        context.isBtnResetVisible = context.selectedValue == null && context.isModeUpdate() && context.model.getRowCount() > 0;
        context.isBtnHinzufuegenVisible = false;
        context.isBtnAnzeigenVisible = false;
        context.isBtnAendernVisible = false;
        context.isBtnLoeschenVisible = false;
    }

    /**
     * Initialisiert die Flag-Maps.
     * @param context Context
     */
    private void initFlagMaps(ContextLeistungsdatenVerwaltung context)
            throws DatabaseException {
        // The flag set holds keys of the form "Betrieb|Konsolidierungsjahr"; import and copy add
        // the current key, reset removes it.
        context.leistungszahlenFlags = serviceProvider.getLeistungszahlenService()
                .getLeistungszahlenFlags(context.betrieb);
    }

    /**
     * Prüft, ob die aktuell in der View angezeigten Daten inkl. aller
     * Änderungen bereits gespeichert sind.<br/>
     * Bei Bedarf wird eine Rückfrage durchgeführt, ob die Daten nun
     * gespeichert werden sollen.<br/>
     * @param context Context
     * @return false, falls der Vorgang abgebrochen wurde, sonst true
     * @throws DatabaseException
     * @throws ServiceValidationException
     */
    private boolean checkChanges(ContextLeistungsdatenVerwaltung context)
            throws DatabaseException, ServiceValidationException {
        // Only editable views with unsaved changes prompt; otherwise the call succeeds silently.
        if (context.isModeUpdate() && hasChanges(context)) {
            int mr = JOptionPane.showConfirmDialog(context.getController().getWindow(context).getContainer(),
                            "Die eingegebenen Daten wurden noch nicht gespeichert."
                                    + "\n\n"
                                    + "Möchten Sie die Daten jetzt speichern?",
                            "Leistungsdatenplan speichern?",
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (mr == JOptionPane.YES_OPTION) {
                doSave(context);
            } else if (mr != JOptionPane.NO_OPTION) {
                return false;
            }
        }
        return true;
    }

    /**
     * Importiert die Leistungsdaten aus einer oder mehreren Excel-Tabellen.<br/>
     * Jedes Tabellenblatt enthält dabei ein Thema.<br/>
     * Der Tabellenname muss nach einem Schema <code>Thema - Bezeichnung</code>
     * aufgebaut sein.
     * @param context Context
     * @param regel Transformationsregel oder null
     * @param overwriteData wird derzeit nicht ausgewertet
     * @throws IOException
     * @throws InvalidFormatException
     * @throws DatabaseException
     * @throws NoSuchMethodException
     * @throws SecurityException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws InstantiationException
     * @throws ParseException
     */
    private void doImport(ContextLeistungsdatenVerwaltung context,
                          TransformationsRegel regel,
                          boolean overwriteData)
            throws IOException,
            InvalidFormatException,
            DatabaseException,
            NoSuchMethodException,
            SecurityException,
            IllegalAccessException,
            InvocationTargetException,
            InstantiationException,
            ParseException,
            ServiceValidationException {

        // The allowed extensions are xlsx and xls; a null result means the user cancelled, which
        // only sets the status text at the end.
        String fileName = Methods.showImportFileOpenDialog(
                context,
                context.user,
                context.getCaption(),
                "Import",
                "|xlsx|xls|",
                true);

        if (fileName != null) {
            List<String> sheetNameList = null;

            // First pass: the file is read only to list its sheet names, run through the
            // Transformator first when a rule with a non-blank name is given.
            try (InputStream is = new BufferedInputStream(new FileInputStream(fileName))) {

                if (regel != null && !regel.getName().trim().isEmpty()) {
                    try (InputStream transformedStream = Transformator.process(is,
                            regel,
                            serviceProvider.getTransformationsRegelService().getAllZeilen(regel),
                            null)) {
                        sheetNameList = ExcelUtils.getSheetNameList(transformedStream);
                    }
                } else
                    sheetNameList = ExcelUtils.getSheetNameList(is);

            } catch (TransformatorException e) {
                ContextTransformationsRegelFehler contextTRF = new ContextTransformationsRegelFehler();
                contextTRF.transformatorException = e;
                context.getWindow().pushContext("MAIN", contextTRF);
                if (B2Protocol.getInstance().getLevel().intValue() < Level.WARNING.intValue())
                    B2Protocol.getInstance().error(e);
                context.getWindow().setStatusText("Fehler beim Import des Leistungszahlenplans.");
                return;
            }

            // Everything is built into a new tree and a message list; context.lzTree is replaced
            // only if no message was collected.
            List<String> messages = new ArrayList<>();
            LeistungszahlenTree lzTree = new LeistungszahlenTree(context.betrieb);
            // idx is a running number over themes and rows alike: the first theme gets 1, and
            // after its 3 rows idx is 4, so the next theme gets 5.
            int idx = 0;
            for (String sheetName : sheetNameList) {
                Leistungszahl lzThema = new Leistungszahl();
                // Splits at the first hyphen only: "A1 - Umsatz - Netto" gives Thema "A1" and
                // Bezeichnung "Umsatz - Netto"; a name without a hyphen becomes Thema "T" plus the
                // next child number, such as "T3" when two themes exist, with the whole name as
                // Bezeichnung.
                String[] sheetNameParts = sheetName.split("-", 2);
                if (sheetNameParts.length == 2) {
                    lzThema.setThema(sheetNameParts[0].trim());
                    lzThema.setBezeichnung(sheetNameParts[1].trim());
                } else {
                    lzThema.setThema("T" + (lzTree.getRoot().getChildren().size() + 1));
                    lzThema.setBezeichnung(sheetName);
                }
                // The over-long theme is still added; the message alone makes the whole import
                // fail at the end.
                if (lzThema.getThema().length() > 5)
                    messages.add("Das Thema darf nicht länger als fünf Zeichen sein.");
                idx++;
                lzThema.setLfdNr(idx);
                lzTree.getRoot().addChild(lzThema);

                // Leistungszahlen
                try (InputStream is = new BufferedInputStream(new FileInputStream(fileName))) {
                    InputStream transformedStream = null;
                    if (regel != null && !regel.getName().trim().isEmpty()) {
                        transformedStream = Transformator.process(is,
                                regel,
                                serviceProvider.getTransformationsRegelService().getAllZeilen(regel),
                                null);
                    }
                    try(InputStream sheetStream = (transformedStream == null) ? is : transformedStream ) {
                        // Reads the rows of the sheet with this exact name into Leistungszahl
                        // objects.
                        List<Leistungszahl> lzList = ExcelPojoImport.importStream(Leistungszahl.class,
                                sheetStream, sheetName);
                        // Accepts groups of uppercase letters or digits separated by a single dot
                        // or whitespace: "1.2 A" matches, while "1..2" and "a1" do not.
                        Pattern ausweisPattern = Pattern.compile("^([A-Z0-9]+?[\\.\\s])*?[A-Z0-9]+?$");
                        Pattern dupWhiteSpacePattern = Pattern.compile("(\\s\\s)");
                        for (Leistungszahl lz : lzList) {
                            if (lz.getAusweis() != null) {
                                // Only one trailing dot is removed: "1.2." becomes "1.2", but
                                // "1.2.." becomes "1.2." and then fails the pattern.
                                String ausweis = lz.getAusweis().trim().replaceAll("\\.$", "");
                                // Repeats until no two whitespace characters are adjacent, because
                                // one replaceAll pass collapses only pairs: three spaces become
                                // two after the first pass and one after the second.
                                for (Matcher m = dupWhiteSpacePattern.matcher(ausweis); m.find(); m = dupWhiteSpacePattern.matcher(ausweis)) {
                                    ausweis = m.replaceAll(" ");
                                }
                                // An invalid Ausweis is reported but still stored in its
                                // normalised form.
                                if (!ausweisPattern.matcher(ausweis).matches())
                                    messages.add("Ungültige Ausweisziffer: " + ausweis);
                                lz.setAusweis(ausweis);
                            }
                        }
                        idx += lzList.size();
                        // The tree reports its own load problems, which join the same message
                        // list.
                        messages.addAll(lzTree.loadLeistungszahlen(lzThema, lzList));
                    }
                } catch (TransformatorException e) {
                    ContextTransformationsRegelFehler contextTRF = new ContextTransformationsRegelFehler();
                    contextTRF.transformatorException = e;
                    context.getWindow().pushContext("MAIN", contextTRF);
                    if (B2Protocol.getInstance().getLevel().intValue() < Level.WARNING.intValue())
                        B2Protocol.getInstance().error(e);
                    context.getWindow().setStatusText("Fehler beim Import des Leistungszahlenplans.");
                    // the import ends here, the current data stay unchanged
                    return;
                }
            }

            // Errors are numbered from 1 in insertion order for the error dialog, and the import
            // ends without replacing the current tree or changing the flags.
            if (!messages.isEmpty()) {
                context.errorRows = new LinkedHashMap<>();
                for (String m : messages)
                    context.errorRows.put(context.errorRows.size()+1,
                            new Exception(m));
                context.getWindow().pushContext("MAIN", new ContextBelegFehler());
                context.getWindow().setStatusText("Fehler beim Import des Leistungszahlenplans.");
            } else {
                // Globale Daten ergänzen, falls wir den Betrieb importieren
                if (!context.isGrunddatenMode) {
                    BetriebJahr bjGlobal = new BetriebJahr();
                    bjGlobal.setMandant(lzTree.getRoot().getMandant());
                    bjGlobal.setBetrieb("-----");
                    bjGlobal.setKonsolidierungsjahr(lzTree.getRoot().getKonsolidierungsJahr());
                    LeistungszahlenTree lzGlobalTree = serviceProvider.getLeistungszahlenService()
                            .getLeistungszahlenTree(bjGlobal);
                    // entferne redundante Bereiche
                    lzTree.getThemenList().forEach(lzThema -> {
                        Leistungszahl lz = lzGlobalTree.findThema(lzThema.getThema());
                        if (lz != null)
                            lz.getParent().removeChild(lz);
                    });
                    List<Leistungszahl> lzGlobalList = lzGlobalTree.getAllChildren();
                    // Nummerierung neu erzeugen lassen
                    lzGlobalList.forEach(lz -> lz.setLfdNr(null));
                    lzTree.loadLeistungszahlen(lzTree.getRoot(), lzGlobalList);
                } else {
                    // Alles wird als global gekennzeichnet
                    lzTree.getAllChildren().forEach(lz -> lz.setGlobal(true));
                }

                // origLzTree keeps the previous baseline, so hasChanges now reports the import and
                // Save becomes enabled; nothing is written until doSave.
                context.lzTree = lzTree;
                // The flag key has the form "Betrieb|Konsolidierungsjahr"; copyLeistungszahlen and
                // resetLeistungszahlen use the same key.
                context.leistungszahlenFlags.add(
                        context.betrieb.getBetrieb() + "|" + context.selectedJahr.getKonsolidierungsJahr());
                context.getWindow().setStatusText("Leistungszahlenplan importiert.");

                XmlTableSettings.clear("tblLeistungszahlen");
            }
        } else
            context.getWindow().setStatusText("Vorgang abgebrochen.");
    }

    /**
     * Exportiert die Leistungsdaten eines Betriebs in eine Excel-Tabelle.<br/>
     * Dabei werden mehrere Reiter angelegt, je einer pro Thema.
     * @param context Context
     */
    private void doExport(ContextLeistungsdatenVerwaltung context) {

        // Builds "<Mandant>-<Betrieb>-<Jahr>" for the save dialog, or "<Mandant>-<Jahr>" in
        // Grunddaten mode.
        String subtitle = context.mandant.getMandant()
                + "-" + (context.isGrunddatenMode ? "" : context.betrieb.getBetrieb() + "-")
                + context.betrieb.getKonsolidierungsjahr();

        String fileName = Methods.showExportFileOpenDialog(
                context,
                context.user,
                context.getCaption(),
                subtitle,
                "Export",
                "xlsx;xls",
                true,
                true,
                null);

        if (fileName != null) {
            List<ExcelPojoSheet> sheets = new ArrayList();
            for (Leistungszahl lzThema : context.lzTree.getRoot().getChildren()) {
                // The XOR is true exactly when the mode and the theme's global flag differ: in
                // Grunddaten mode a non-global theme is skipped, and in Betrieb mode a global one
                // is.
                if (context.isGrunddatenMode ^ lzThema.isGlobal()) {
                    // Im Betriebsmodus wollen wir die globalen Themen nicht
                    // im Grunddatenmodus wollen wir ausschließlich die globalen Themen
                    continue;
                }
                List<Leistungszahl> lzList = lzThema.getAllChildren();
                // An empty theme still gets one blank row, so its sheet is written with a row.
                if (lzList.isEmpty()) lzList.add(new Leistungszahl());
                // The sheet title "Thema - Bezeichnung" is the form doImport splits at the first
                // hyphen, so an exported file can be imported again with the same themes.
                sheets.add(new ExcelPojoSheet(
                        lzThema.getThema() + " - " + lzThema.getBezeichnung(),
                        lzList));
            }
            // Without any exportable theme, a single template sheet with one blank row is written
            // instead.
            if (sheets.isEmpty()) {
                // Fügt Muster hinzu, falls keine Daten zum Export vorhanden sind
                List<Leistungszahl> lzList = new ArrayList<>();
                lzList.add(new Leistungszahl());
                sheets.add(new ExcelPojoSheet("Thema - Bezeichnung", lzList));
            }
            try (OutputStream os = new BufferedOutputStream(new FileOutputStream(fileName))) {
                // The format follows the extension case-insensitively: ".xlsx" gives XLSX and any
                // other name gives XLS.
                ExcelPojoExport<Leistungszahl> epe = new ExcelPojoExport(os,
                        fileName.toUpperCase().endsWith(".XLSX") ? ExcelFormat.XLSX : ExcelFormat.XLS);
                epe.run(sheets.toArray(new ExcelPojoSheet[]{}));
            } catch (Exception e) {
                // Any write failure surfaces as a RuntimeException naming the file; the status
                // text and openDocument are then skipped.
                throw new RuntimeException("Datei \"" + fileName + "\" konnte nicht erstellt werden."
                        + "\n\n" + e.getMessage(), e);
            }
            context.getWindow().setStatusText("Leistungszahlenplan nach \"" + fileName + "\" exportiert.");
            // Opens the written file right after the export.
            Methods.openDocument(fileName);
        } else
            context.getWindow().setStatusText("Vorgang abgebrochen.");
    }

    /**
     * Führt die Speicherung der Daten durch.
     * @param context Context
     * @throws DatabaseException
     * @throws ServiceValidationException
     */
    private void doSave(ContextLeistungsdatenVerwaltung context)
            throws DatabaseException, ServiceValidationException {
        // Writes only when the tree differs from the baseline; the service result replaces the
        // local tree.
        if (hasChanges(context)) {
            context.lzTree = serviceProvider.getLeistungszahlenService()
                    .updateLeistungszahlenTree(context.user, context.betrieb, context.lzTree);
            // In Grunddaten mode the flags are reloaded from the service after saving, in place of
            // the keys added by import or copy.
            if (context.isGrunddatenMode) {
                // Neu initialisieren
                initFlagMaps(context);
            }
            // The new baseline makes hasChanges false until the next edit.
            context.origLzTree = PojoHelper.createPojoClone(context.lzTree);
        }
    }

    /**
     * Compares the flattened trees position by position with completeEquals, so a differing row
     * count or a reordering alone counts as a change.
     */
    private boolean hasChanges(ContextLeistungsdatenVerwaltung context) {
        List<Leistungszahl> lzList = context.lzTree.getAllChildren();
        List<Leistungszahl> origLzList = context.origLzTree.getAllChildren();
        if (lzList.size() != origLzList.size()) return true;
        for (int i=0; i<lzList.size(); i++) {
            if (!lzList.get(i).completeEquals(origLzList.get(i))) return true;
        }
        return false;
    }

    public Konsolidierungsjahr getSelectedJahr(ContextLeistungsdatenVerwaltung context) {
        return context.selectedJahr;
    }

    public void setSelectedJahr(ContextLeistungsdatenVerwaltung context, Konsolidierungsjahr jahr)
            throws DatabaseException, ServiceValidationException {
        // The != compares object references: reselecting the same Konsolidierungsjahr object does
        // nothing, while null always reloads, even when no year was selected before.
        if (jahr == null || context.selectedJahr != jahr) {
            // If the user cancels the save prompt, the year, mode and tree all stay as they were.
            if (checkChanges(context)) {
                context.selectedJahr = jahr;
                // Every switch starts in show mode; update mode is granted below only for a year
                // that is not closed.
                context.setModeShow();
                if (context.selectedJahr == null) {
                    // auf "keine Periode" gewechselt
                    context.betrieb.setKonsolidierungsjahr(null);
                    context.prevBetriebJahr = null;
                } else {
                    context.betrieb.setKonsolidierungsjahr(context.selectedJahr.getKonsolidierungsJahr());
                    context.prevBetriebJahr = PojoHelper.createPojoClone(context.betrieb);
                    // Vorjahr
                    context.prevBetriebJahr.setKonsolidierungsjahr(
                            "" + (Integer.valueOf(context.betrieb.getKonsolidierungsjahr()) - 1) );
                    // Prüfe, ob im Vorjahr überhaupt ein Leistungszahlenplan existiert
                    if (!serviceProvider.getLeistungszahlenService().hasLeistungszahlenTree(context.prevBetriebJahr))
                        context.prevBetriebJahr = null;
                    if (!context.selectedJahr.isAbgeschlossen())
                        context.setModeUpdate();
                }
                if (context.betrieb != null) {
                    // Loads the tree for the Betrieb with the year just applied (null for "no
                    // period") and keeps a second copy as the unchanged baseline for hasChanges.
                    context.lzTree = serviceProvider.getLeistungszahlenService().getLeistungszahlenTree(context.betrieb);
                    context.origLzTree = PojoHelper.createPojoClone(context.lzTree);
                }
                // Expanded themes and the filter are cleared because they referred to the previous
                // year's rows.
                context.openLeistungszahlenLines = new ArrayList<>();
                context.filter = null;
                initTable(context);
                initButtons(context);
            }
        }
    }

    /**
     * Wird aufgerufen, wenn in der Tabelle ein Element selektiert oder die
     * Selektion aufgehoben wurde.<br/>
     * @param context Context
     */
    public void selectionChanged(ContextLeistungsdatenVerwaltung context) {
        // Only the buttons depend on the selection, for example the reset button.
        initButtons(context);
    }

    /**
     * Speichert die Leistungszahlen in der Datenbank.
     * @param context Context
     * @throws ServiceException
     */
    public void save(ContextLeistungsdatenVerwaltung context) throws ServiceException {
        // Saving keeps the Grunddaten view open but closes the view in Betrieb mode.
        doSave(context);
        initButtons(context);
        if (!context.isGrunddatenMode)
            context.getWindow().popContext(context.getStackName());
    }

    /**
     * Führt eine Suche durch.
     * @param context Context
     * @throws DatabaseException
     * @throws ServiceValidationException
     */
    public void search(ContextLeistungsdatenVerwaltung context)
            throws DatabaseException, ServiceValidationException {
        // Rebuilds the table from the current in-memory tree without reloading it from the
        // service.
        initTable(context);
        initButtons(context);
    }

    /**
     * Kopiert die Leistungszahlen aus dem Vorjahr.
     * @param context Context
     * @throws Exception
     */
    public void copyLeistungszahlen(ContextLeistungsdatenVerwaltung context)
            throws Exception {
        // Does nothing when the previous year has no stored tree.
        if (context.prevBetriebJahr != null) {
            LeistungszahlenTree lzTreePrev = serviceProvider.getLeistungszahlenService()
                    .getLeistungszahlenTree(context.prevBetriebJahr);
            // Grunddaten mode replaces the whole tree with the previous year's rows.
            if (context.isGrunddatenMode) {
                // Ganz übernehmen
                context.lzTree.clear();
                context.lzTree.loadLeistungszahlen(context.lzTree.getRoot(), lzTreePrev.getAllChildren());
            } else {
                // Globale Leistungszahlen aktueller Betrieb, nicht-globale Leistungszahlen aus Vorjahr
                List<Leistungszahl> lzListPrev = new ArrayList<>(lzTreePrev.getAllChildren());
                lzListPrev.removeIf(lz -> lz.isGlobal());
                List<Leistungszahl> lzListGlobal = new ArrayList<>(context.lzTree.getAllChildren());
                lzListGlobal.removeIf(lz -> !lz.isGlobal());
                lzListGlobal.forEach(lz -> {
                    lz.setLfdNr(null);
                    lz.setBetrieb("-----");
                });
                context.lzTree.clear();
                context.lzTree.loadLeistungszahlen(context.lzTree.getRoot(), lzListPrev);
                context.lzTree.loadLeistungszahlen(context.lzTree.getRoot(), lzListGlobal);
            }
            // Marks the plan as filled for this Betrieb and year; like import, the copy is only in
            // memory until saved.
            context.leistungszahlenFlags.add(
                    context.betrieb.getBetrieb() + "|" + context.selectedJahr.getKonsolidierungsJahr());
            initTable(context);
            initButtons(context);
            context.getWindow().setStatusText("Leistungszahlenplan aus Jahr "
                    + context.prevBetriebJahr.getKonsolidierungsjahr() + " kopiert.");
        }
    }

    /**
     * Setzt die Leistungszahlen zurück.
     * @param context Context
     * @throws Exception
     */
    public void resetLeistungszahlen(ContextLeistungsdatenVerwaltung context)
            throws Exception {
        // Im Betriebsmodus bleiben nur die globalen Leistungszahlen erhalten
        if (context.isGrunddatenMode)
            context.lzTree.clear();
        else {
            BetriebJahr bj = PojoHelper.createPojoClone(context.betrieb);
            bj.setBetrieb("-----");
            context.lzTree = serviceProvider.getLeistungszahlenService().getLeistungszahlenTree(bj);
        }
        context.openLeistungszahlenLines = new ArrayList<>();
        context.filter = null;
        // Removes the key added by import or copy; the baseline is unchanged, so the reset counts
        // as an unsaved change.
        context.leistungszahlenFlags.remove(
                context.betrieb.getBetrieb() + "|" + context.selectedJahr.getKonsolidierungsJahr());
        initTable(context);
        initButtons(context);
        context.getWindow().setStatusText("Leistungszahlenplan zurückgesetzt.");
    }

    /**
     * Importiert die Daten.
     * @param context Context
     * @throws Exception
     */
    public void importieren(ContextLeistungsdatenVerwaltung context) throws Exception {
        // The action object is a rule-selection context when the user comes back from the rule
        // dialog; its chosen rule drives the import.
        if (context.getAction().getActionObject() instanceof ContextTransformationsRegelAuswahl) {
            ContextTransformationsRegelAuswahl ctra = (ContextTransformationsRegelAuswahl)context.getAction().getActionObject();
            doImport(context, ctra.selectedValue, ctra.overwriteData);
            initTable(context);
            initButtons(context);
        } else {
            List<TransformationsRegel> transformationsRegelList =
                    serviceProvider.getTransformationsRegelService().getAll(context.user, context.lzTree);
            // With more than one rule the user picks one in a dialog first; with none or exactly
            // one, the import runs without any transformation rule.
            if (transformationsRegelList.size() > 1) {
                context.getWindow().pushContext("MAIN", new ContextTransformationsRegelAuswahl());
            } else {
                doImport(context, null, true);
                initTable(context);
                initButtons(context);
            }
        }
    }

    /**
     * Exportiert die Daten.
     * @param context Context
     * @throws FileNotFoundException
     */
    public void exportieren(ContextLeistungsdatenVerwaltung context) throws FileNotFoundException {
        // Delegates directly to doExport, which reports a cancelled dialog through the status
        // text.
        doExport(context);
    }

    public void toggleAll(ContextLeistungsdatenVerwaltung context) {
        // With nothing expanded, every row's Thema is added, so a Thema shared by several rows is
        // added once per row; otherwise everything collapses.
        if (context.openLeistungszahlenLines.isEmpty()) {
            for (int i=0; i<context.model.getRowCount(); i++) {
                Leistungszahl lz = context.model.getRowValue(i);
                context.openLeistungszahlenLines.add(lz.getThema());
            }
        } else {
            context.openLeistungszahlenLines.clear();
        }
        initButtons(context);
    }

    /**
     * Toggles whether the clicked row's Thema is in the expanded list; any other action object
     * only refreshes the buttons.
     */
    public void toggleDetail(ContextLeistungsdatenVerwaltung context) {
        Object o = context.getAction().getActionObject();
        if (o instanceof Leistungszahl) {
            Leistungszahl lz = (Leistungszahl)o;
            if (context.openLeistungszahlenLines.contains(lz.getThema()))
                context.openLeistungszahlenLines.remove(lz.getThema());
            else
                context.openLeistungszahlenLines.add(lz.getThema());
        }
        initButtons(context);
    }

    public String getDblClickAction(ContextLeistungsdatenVerwaltung context) {
        // initButtons always sets isBtnAendernVisible to false, so a double click resolves to
        // "!show" unless another caller sets the flag.
        if (context.isBtnAendernVisible)
            return "!update";
        return "!show";
    }

    public Icon getButtonIconAll(ContextLeistungsdatenVerwaltung context) {
        // Plus means nothing is expanded and the click expands all; minus collapses everything.
        return context.openLeistungszahlenLines.isEmpty() ?
                Images.IMG_PLUS_8x8 : Images.IMG_MINUS_8x8;
    }

    public Icon getButtonIcon(ContextLeistungsdatenVerwaltung context,
                              Leistungszahl value) {
        // Minus marks an expanded theme and plus a collapsed one.
        return context.openLeistungszahlenLines.contains(value.getThema()) ?
                Images.IMG_MINUS_8x8 : Images.IMG_PLUS_8x8;
    }

    public String getButtonName(Leistungszahl value) {
        // Derives the name from the row's hashCode, so names are distinct only as far as the hash
        // codes differ.
        return "btn" + value.hashCode();
    }

    /**
     * @param value Leistungszahl
     * @return true für ein Thema mit untergeordneten Leistungszahlen, sonst false
     */
    public boolean isDetailButtonVisible(Leistungszahl value) {
        return value.getThema() != null && value.hasChildren();
    }

    public Font getLeistungszahlFont(Leistungszahl lz) {
        // Only plain rows, with no Thema and no children, use the normal font; theme rows and rows
        // with children are bold.
        if (lz.getThema() == null && !lz.hasChildren())
            return LookAndFeel.getInstance().getDefaultFont();
        return LookAndFeel.getInstance().getDefaultFontBold();
    }

}
