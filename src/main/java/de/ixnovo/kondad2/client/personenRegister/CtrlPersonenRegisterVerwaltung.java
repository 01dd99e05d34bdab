/*
 * Drives a register screen that lists person register entries of one mandant as a grouped,
 * expandable table. Lookup maps for Betriebe, Gremien, Funktionen and persons come from the
 * service provider, and initModel turns each stored entry into one or more rows depending on the
 * selected view mode. The context holds three collections of open group keys. initSelection drops
 * a selection that a collapsed group hides, and initButtons derives button visibility from the
 * selection. Handlers therefore call initModel, initSelection and initButtons in that order. Excel
 * import and export and display helpers for table cells complete the controller.
 */
package de.ixnovo.kondad2.client.personenRegister;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Office.excel.ExcelFormat;
import de.ixnovo.Office.excel.ExcelPojoExport;
import de.ixnovo.Office.excel.ExcelPojoImport;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.Const;
import de.ixnovo.kondad2.Images;
import de.ixnovo.kondad2.Methods;
import de.ixnovo.kondad2.client.main.konzern.ContextKonzern;
import de.ixnovo.kondad2.client.personenGremienFunktionen.ContextPersonRecord;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.GremienFunktion;
import de.ixnovo.kondad2.pojo.Gremium;
import de.ixnovo.kondad2.pojo.PersonRecord;
import de.ixnovo.kondad2.pojo.PersonenRegisterEintrag;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.kondad2.shared.comparator.BetriebJahrComparator;
import de.ixnovo.kondad2.shared.comparator.PersonComparator;
import de.ixnovo.kondad2.shared.comparator.PersonenRegisterEintragComparator;
import de.ixnovo.kondad2.shared.enumerations.ViewMode;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

/**
 * Controller für Personenregister Verwaltung
 *
 */
public class CtrlPersonenRegisterVerwaltung extends B2SubCtrl {

  /**
   * Must be set through the setter before onInitContext runs, since initData and initModel
   * dereference it.
   */
  private ServiceProvider serviceProvider;

  public void setServiceProvider(ServiceProvider serviceProvider) {
    this.serviceProvider = serviceProvider;
  }

  /**
   * Binds the controller to ContextPersonenRegisterVerwaltung, the type every handler below casts
   * or expects.
   */
  public CtrlPersonenRegisterVerwaltung() {
    super(ContextPersonenRegisterVerwaltung.class);
  }

  /**
   * The old context must be a ContextKonzern, or the cast throws ClassCastException. initData has
   * to run before initModel, because initModel reads the person and Betrieb maps for its
   * comparator and filter lists.
   */
  @Override
  public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws DatabaseException {
    ContextPersonenRegisterVerwaltung context = (ContextPersonenRegisterVerwaltung)newContext;
    ContextKonzern contextKonzern = (ContextKonzern)oldContext;
    context.user = contextKonzern.user;
    context.mandant = contextKonzern.mandant;
    initData(context);
    context.rowFilterBGP = new RowFilterBGP(context);
    context.rowFilterPBG = new RowFilterPBG(context);
    // initDialog sets selectedViewMode, which initModel needs for its comparator and row
    // expansion, so it must come first.
    initDialog(context);
    initModel(context);
    initSelection(context);
    initButtons(context);
  }

  /**
   * Only a return from a person record or entry dialog rebuilds the model and recomputes the
   * selection. Any other update only refreshes the buttons.
   */
  @Override
  public void onUpdateContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws Exception {
    if (newContext instanceof ContextPersonenRegisterVerwaltung) {
      ContextPersonenRegisterVerwaltung contextPersonenRegisterVerwaltung = (ContextPersonenRegisterVerwaltung) newContext;
      if (oldContext instanceof ContextPersonRecord || oldContext instanceof ContextPersonenRegisterEintrag) {
        try {
          // The index is taken before the reload, because after a delete the old entry is no
          // longer in the new model.
          int selectedRow = contextPersonenRegisterVerwaltung.model.getRowIndexFrom(contextPersonenRegisterVerwaltung.selectedValue);
          initModel(contextPersonenRegisterVerwaltung);
          // After a delete the row above the old position is tried first, clamped into range. A -1
          // from getRowIndexFrom becomes -2 and is clamped to 0. If that row is not a Funktion
          // row, the row below is tried. Example: the deleted entry sat at row 3, so row 2 is
          // tried; if row 2 is a header, row 3 is tried, which now holds the former successor.
          if (opecod.equals("!delete")) {
            if (contextPersonenRegisterVerwaltung.model.getRowCount() > 0) {
              selectedRow--;
              if (selectedRow < 0) {
                selectedRow = 0;
              }
              if (selectedRow >= contextPersonenRegisterVerwaltung.model.getRowCount()) {
                selectedRow = contextPersonenRegisterVerwaltung.model.getRowCount() - 1;
              }
              contextPersonenRegisterVerwaltung.selectedValue = contextPersonenRegisterVerwaltung.model.getRowValue(selectedRow);
              if (!isFunktion(contextPersonenRegisterVerwaltung, contextPersonenRegisterVerwaltung.selectedValue)) {
                selectedRow++;
                if (selectedRow >= contextPersonenRegisterVerwaltung.model.getRowCount()) {
                  contextPersonenRegisterVerwaltung.selectedValue = null;
                } else {
                  contextPersonenRegisterVerwaltung.selectedValue = contextPersonenRegisterVerwaltung.model.getRowValue(selectedRow);
                  if (!isFunktion(contextPersonenRegisterVerwaltung, contextPersonenRegisterVerwaltung.selectedValue)) {
                    // immer noch nicht Funktionszeile?
                    contextPersonenRegisterVerwaltung.selectedValue = null;
                  }
                }
              }
            } else {
              contextPersonenRegisterVerwaltung.selectedValue = null;
            }
          } else {
            // Otherwise the selection is the reloaded model's row: of the changed entry after an
            // update, else of the entry selected before.
            selectedRow = contextPersonenRegisterVerwaltung.model.getRowIndexFrom(oldContext instanceof ContextPersonenRegisterEintrag eintrag
                && opecod.equals("!update") ? eintrag.editValue : contextPersonenRegisterVerwaltung.selectedValue);
            contextPersonenRegisterVerwaltung.selectedValue = selectedRow == -1 ? null : contextPersonenRegisterVerwaltung.model.getRowValue(selectedRow);
          }
        } catch (DatabaseException e) {
          // Keeps the DatabaseException as the cause so its stack trace is not lost.
          throw new RuntimeException(e.getMessage(), e);
        }
      }
      // Runs for every update of this context, so the buttons always match the current selection.
      initButtons(contextPersonenRegisterVerwaltung);
    }
  }

  /**
   * Reloads the lookup maps before delegating to the base refresh. The table model itself is not
   * rebuilt here.
   */
  @Override
  public void refresh(B2DialogContext context) throws Throwable {
    if (context instanceof ContextPersonenRegisterVerwaltung) {
      initData((ContextPersonenRegisterVerwaltung) context);
    }
    super.refresh(context);
  }

  /**
   * Starts with every group collapsed, the first ViewMode constant selected and no selection.
   */
  private void initDialog(ContextPersonenRegisterVerwaltung context) {
    context.openBetriebLines = new ArrayList<>();
    context.openGremiumLines = new ArrayList<>();
    context.openPersonLines = new ArrayList<>();
    context.viewModeList = Arrays.asList(ViewMode.values());
    context.selectedViewMode = context.viewModeList.get(0);
    context.selectedValue = null;
  }

  private void initData(ContextPersonenRegisterVerwaltung context) throws DatabaseException {
    // Each map is keyed by code and sorted by that key. On a duplicate key the later record wins.
    context.betriebList = serviceProvider.getBetriebService().getAllBetriebJahre(context.mandant).stream().collect(Collectors.toMap(BetriebJahr::getBetrieb, bj -> bj, (bj1,bj2) -> bj2, TreeMap::new));
    context.gremienList = serviceProvider.getPersonenGremienFunktionenService().getAllGremien(context.mandant).stream().collect(Collectors.toMap(Gremium::getGremium, g -> g, (g1,g2) -> g2, TreeMap::new));
    context.gremienFunktionenList = serviceProvider.getPersonenGremienFunktionenService().getAllGremienFunktionen(context.mandant).stream().collect(Collectors.toMap(GremienFunktion::getFunktion, gf -> gf, (gf1,gf2) -> gf2, TreeMap::new));
    // Person records may share a personid. The later record replaces the earlier one only if its
    // von date is set and not after now. Example: A (von null) then B (von tomorrow) keeps A; A
    // then B (von yesterday) keeps B.
    context.personenList = serviceProvider.getPersonenGremienFunktionenService().getAllPersonRecord(context.mandant).stream().collect(Collectors.toMap(PersonRecord::getPersonid, pr -> pr, (pr1,pr2) -> (pr2.getVon()!=null && new Date().compareTo(pr2.getVon())>=0)?pr2:pr1, TreeMap::new));
  }

  /**
   * Builds a TreeSet ordered by the mode's comparator, so rows the comparator treats as equal
   * collapse into one. Many entries sharing a Betrieb thus yield a single Betrieb header. Example:
   * the entry (B1, G1, P7, F2) gives in BGP the rows (B1), (B1, G1) and the full entry. In PBG it
   * gives the full entry and (P7).
   */
  private void initModel(ContextPersonenRegisterVerwaltung context) throws DatabaseException {
    PersonenRegisterEintragComparator comparator = PersonenRegisterEintragComparator.getInstance(context.selectedViewMode);
    // The comparator receives the current person map before any row is added to the set.
    comparator.setPersonRecordList(context.personenList);
    Set<PersonenRegisterEintrag> preSet = new TreeSet<>(comparator);
    serviceProvider.getPersonenRegisterService().getAll(context.mandant).forEach(pre -> {
      PersonenRegisterEintrag preBetrieb = createPreBetrieb(context.selectedViewMode, pre);
      if (preBetrieb != null) {
        preSet.add(preBetrieb);
      }
      PersonenRegisterEintrag preGremium = createPreGremium(context.selectedViewMode, pre);
      if (preGremium != null) {
        preSet.add(preGremium);
      }
      PersonenRegisterEintrag prePerson = createPrePerson(context.selectedViewMode, pre);
      if (prePerson != null) {
        preSet.add(prePerson);
      }
    });
    // The filter choices are rebuilt from the rows just created, so only Betriebe and persons that
    // occur in the register are offered.
    context.filterBetriebList = new TreeSet<>(BetriebJahrComparator.getInstance());
    context.filterPersonList = new TreeSet<>(PersonComparator.getInstance());
    for (PersonenRegisterEintrag pre : preSet) {
      if (pre.getBetrieb() != null) {
        context.filterBetriebList.add(context.betriebList.get(pre.getBetrieb()));
      }
      if (pre.getPersonid() != null) {
        context.filterPersonList.add(context.personenList.get(pre.getPersonid()));
      }
    }
    // A previously chosen filter value that no longer occurs is reset to null.
    if (!context.filterBetriebList.contains(context.selectedFilterBetrieb)) {
      context.selectedFilterBetrieb = null;
    }
    if (!context.filterPersonList.contains(context.selectedFilterPerson)) {
      context.selectedFilterPerson = null;
    }
    context.model = new XmlTableModel<>(preSet, PersonenRegisterEintragComparator.getInstance(context.selectedViewMode));
  }

  /**
   * In BGP mode this yields a header row carrying only mandant and Betrieb. In PBG mode it yields
   * the stored entry itself. Any other mode yields no row.
   */
  private PersonenRegisterEintrag createPreBetrieb(ViewMode viewMode, PersonenRegisterEintrag pre) {
    if (viewMode == ViewMode.BGP) {
      PersonenRegisterEintrag p = new PersonenRegisterEintrag();
      p.setMandant(pre.getMandant());
      p.setBetrieb(pre.getBetrieb());
      return p;
    }
    if (viewMode == ViewMode.PBG) {
      return pre;
    }
    return null;
  }

  /**
   * Only BGP mode gets a second header level, carrying Betrieb and Gremium.
   */
  private PersonenRegisterEintrag createPreGremium(ViewMode viewMode, PersonenRegisterEintrag pre) {
    if (viewMode == ViewMode.BGP) {
      PersonenRegisterEintrag p = new PersonenRegisterEintrag();
      p.setMandant(pre.getMandant());
      p.setBetrieb(pre.getBetrieb());
      p.setGremium(pre.getGremium());
      return p;
    }
    return null;
  }

  /**
   * BGP places the full entry under its Gremium header. PBG adds a person header carrying only
   * mandant and personid.
   */
  private PersonenRegisterEintrag createPrePerson(ViewMode viewMode, PersonenRegisterEintrag pre) {
    if (viewMode == ViewMode.BGP) {
      return pre;
    }
    if (viewMode == ViewMode.PBG) {
      PersonenRegisterEintrag p = new PersonenRegisterEintrag();
      p.setMandant(pre.getMandant());
      p.setPersonid(pre.getPersonid());
      return p;
    }
    return null;
  }

  /**
   * In BGP mode a Gremium row stays selected only while its Betrieb is open. A person row
   * additionally needs its "Betrieb|Gremium" key to be open. Betrieb rows always stay selected. In
   * other modes the selection survives only if its personid is among the open person keys.
   */
  private void initSelection(ContextPersonenRegisterVerwaltung context) {
    if (context.selectedValue != null) {
      if (context.selectedViewMode == ViewMode.BGP) {
        if (isGremium(context, context.selectedValue) && !context.openBetriebLines.contains(context.selectedValue.getBetrieb())) {
          context.selectedValue = null;
        } else if (isPerson(context, context.selectedValue) && (!context.openBetriebLines.contains(context.selectedValue.getBetrieb()) || !context.openGremiumLines.contains(context.selectedValue.getBetrieb() + "|" + context.selectedValue.getGremium()))) {
          context.selectedValue = null;
        }
      } else {
        if (!context.openPersonLines.contains(context.selectedValue.getPersonid())) {
          context.selectedValue = null;
        }
      }
    }
  }

  private void initButtons(ContextPersonenRegisterVerwaltung context) {
    context.isBtnPersonenRegisterEintragErstellenVisible = true;
    // Ändern is offered in BGP mode for full entry rows and in PBG mode for rows where isGremium
    // holds, which there means Betrieb, Gremium and person are all set.
    context.isBtnPersonenRegisterEintragAendernVisible = context.selectedValue != null && ((context.selectedViewMode == ViewMode.BGP && isPerson(context, context.selectedValue)) || (context.selectedViewMode == ViewMode.PBG && isGremium(context, context.selectedValue)));
    context.isBtnPersonenRegisterEintragLoeschenVisible = context.selectedValue != null;
    context.isBtnImportVisible = true;
    context.isBtnExportVisible = true;
  }

  /**
   * Handle Filter changed.
   * @param context
   * @throws DatabaseException
   */
  public void filterChanged(ContextPersonenRegisterVerwaltung context) throws DatabaseException {
    // The filter result depends on the rebuilt model, so the selection and buttons are rechecked
    // afterwards.
    initModel(context);
    initSelection(context);
    initButtons(context);
  }

  /**
   * Handle Selection changed.
   * @param context
   */
  public void selectionChanged(ContextPersonenRegisterVerwaltung context) {
    initButtons(context);
  }

  /**
   * Handle ViewMode changed.
   * @param context
   * @throws DatabaseException
   */
  public void viewModeChanged(ContextPersonenRegisterVerwaltung context) throws DatabaseException {
    // Switching the mode changes both the comparator and how entries expand into rows, so the
    // whole model is rebuilt.
    initModel(context);
    initSelection(context);
    initButtons(context);
  }

  /**
   * Handle Doppelclick.
   * @param context
   */
  public void tableDoubleClick(ContextPersonenRegisterVerwaltung context) {
    // A double-click acts like the Ändern button and is ignored wherever that button is hidden.
    if (context.selectedValue != null && context.isBtnPersonenRegisterEintragAendernVisible) {
      updatePersonenRegisterEintrag(context);
    }
  }
  /**
   * Erstelle Eintrag.
   *
   * @param context
   */
  public void addPersonenRegisterEintrag(ContextPersonenRegisterVerwaltung context) {
    // Opens the entry dialog on the "MAIN" stack. When it returns, onUpdateContext sees a
    // ContextPersonenRegisterEintrag and reloads.
    context.getWindow().pushContext("MAIN", new ContextPersonenRegisterEintrag());
  }

  /**
   * Ändere Eintrag.
   *
   * @param context
   */
  public void updatePersonenRegisterEintrag(ContextPersonenRegisterVerwaltung context) {
    // The same return path through onUpdateContext applies; for "!update" the edited value is
    // reselected.
    context.getWindow().pushContext("MAIN", new ContextPersonenRegisterEintrag());
  }

  /**
   * Lösche Eintrag.
   *
   * @param context
   */
  public void deletePersonenRegisterEintrag(ContextPersonenRegisterVerwaltung context) {
    // On return with "!delete", onUpdateContext moves the selection to a neighbouring Funktion
    // row.
    context.getWindow().pushContext("MAIN", new ContextPersonenRegisterEintrag());
  }

  /**
   * Import Personenregister.
   * @param context
   * @throws FileNotFoundException
   * @throws IOException
   * @throws InvalidFormatException
   * @throws NoSuchMethodException
   * @throws SecurityException
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   * @throws InstantiationException
   * @throws ParseException
   * @throws DatabaseException
   * @throws ServiceValidationException
   */
  public void importPersonenRegisterEintraege(ContextPersonenRegisterVerwaltung context)
      throws FileNotFoundException, IOException, InvalidFormatException, NoSuchMethodException,
      SecurityException, IllegalAccessException, InvocationTargetException, InstantiationException,
      ParseException, DatabaseException, ServiceValidationException {

    // Only xlsx and xls files are offered. A null result means the user cancelled.
    String fileName = Methods.showImportFileOpenDialog(context, context.user, context.getCaption(), "Import", "|xlsx|xls|", true);
    if(fileName != null) {
      // Lies Datei in die Liste
      List<PersonenRegisterEintrag> preList = null;
      // The importer receives all person records keyed by personid under the PersonRecord class.
      // On a duplicate id the last record wins.
      Map<Long, PersonRecord> personMap = serviceProvider.getPersonenGremienFunktionenService().getAllPersonRecord(context.mandant).stream().collect(Collectors.toMap(PersonRecord::getPersonid, p -> p, (p1,p2) -> p2, TreeMap::new));
      Map<Class<?>, Map<?,?>> maps = new HashMap<>();
      maps.put(PersonRecord.class, personMap);
      // The stream is closed by try-with-resources before the service call, and rows are read from
      // the sheet named "Personenregister".
      try(InputStream is = new BufferedInputStream(new FileInputStream(fileName))) {
        preList = ExcelPojoImport.importStream(PersonenRegisterEintrag.class, is, "Personenregister", maps);
      }

      // Any exception from the service propagates, so the status text, model and selection stay
      // untouched on failure.
      serviceProvider.getPersonenRegisterService().importPersonenRegisterEintraege(context.mandant, preList);

      context.getWindow().setStatusText("Datei " + fileName + " importiert.");
      // The model is rebuilt to show imported rows, and the selection is cleared because it may
      // refer to a replaced row.
      initModel(context);
      context.selectedValue = null;
      initButtons(context);
    } else {
      context.getWindow().setStatusText("Vorgang abgebrochen.");
    }
  }

  /**
   * Export Personenregister.
   * @param context
   * @throws IOException
   */
  public void exportPersonenRegisterEintraege(ContextPersonenRegisterVerwaltung context) throws IOException {

    // The mandant name is passed to the save dialog as subtitle.
    String subtitle = context.mandant.getMandant();

    String fileName = Methods.showExportFileOpenDialog(context, context.user, context.getCaption(), subtitle, "Export", "xlsx;xls", true, true, null);
    if(fileName != null) {
      try(OutputStream os = new FileOutputStream(fileName)) {
        List<PersonenRegisterEintrag> preList = context.model.rowValues();
        // Header rows lack Betrieb, Gremium or person, so only full entries are exported.
        preList.removeIf((pre) -> pre.getBetrieb() == null || pre.getGremium() == null || pre.getPersonid() == null);
        // With no full entries, one blank entry is written, so the export still produces a sheet.
        if (preList.isEmpty()) {
          preList.add(new PersonenRegisterEintrag());
        }
        Date cmpDate = new Date();
        // Only persons whose von date is null or strictly before now are handed to the exporter.
        // On a duplicate id the last record wins.
        Map<Long, PersonRecord> personMap = serviceProvider.getPersonenGremienFunktionenService().getAllPersonRecord(context.mandant).stream().filter(pr -> pr.getVon() == null || cmpDate.compareTo(pr.getVon())>0).collect(Collectors.toMap(PersonRecord::getPersonid, p -> p, (p1,p2) -> p2, TreeMap::new));
        Map<Class<?>, Map<?,?>> maps = new HashMap<>();
        maps.put(PersonRecord.class, personMap);
        @SuppressWarnings("resource")
        ExcelPojoExport<PersonenRegisterEintrag> epe = new ExcelPojoExport<>(os, fileName.toUpperCase().endsWith(".XLSX")?ExcelFormat.XLSX:ExcelFormat.XLS);
        epe.setMaps(maps);
        epe.run("Personenregister", preList);
      } catch (Exception e) {
        // Any failure, including from the exporter, is rethrown with the file name in the message.
        throw new RuntimeException("Datei \"" + fileName + "\" konnte nicht erstellt werden.\n\n" + e.getMessage(), e);
      }
      context.getWindow().setStatusText("Datei " + fileName + " erstellt.");
      // The document is opened only after the stream has closed successfully.
      Methods.openDocument(fileName);
    } else {
      context.getWindow().setStatusText("Vorgang abgebrochen.");
    }
  }

  /**
   * If no Betrieb is open, every Betrieb row of the current model is opened. Otherwise all are
   * closed, so a partly open state collapses completely.
   */
  public void toggleAllBetrieb(ContextPersonenRegisterVerwaltung context) throws DatabaseException {
    if(context.openBetriebLines.isEmpty()) {
      context.model.rowValues().forEach(pre -> { if(isBetrieb(context, pre)) context.openBetriebLines.add(pre.getBetrieb()); });
    } else {
      context.openBetriebLines.clear();
    }
    initModel(context);
    initSelection(context);
    initButtons(context);
  }

  public void toggleAllGremium(ContextPersonenRegisterVerwaltung context) throws DatabaseException {
    if(context.openGremiumLines.isEmpty()) {
      // Gremium keys use the format "Betrieb|Gremium", which must match the keys built in
      // initSelection, toggleDetailGremium and getButtonIconGremium.
      context.model.rowValues().forEach(pre -> { if(isGremium(context, pre)) context.openGremiumLines.add(pre.getBetrieb() + "|" + pre.getGremium()); });
    } else {
      context.openGremiumLines.clear();
    }
    initModel(context);
    initSelection(context);
    initButtons(context);
  }

  public void toggleAllPerson(ContextPersonenRegisterVerwaltung context) throws DatabaseException {
    if(context.openPersonLines.isEmpty()) {
      // Person keys are personids, the same values initSelection and getButtonIconPerson check.
      context.model.rowValues().forEach(pre -> { if(isPerson(context, pre)) context.openPersonLines.add(pre.getPersonid()); });
    } else {
      context.openPersonLines.clear();
    }
    initModel(context);
    initSelection(context);
    initButtons(context);
  }

  /**
   * The clicked row comes from the action object, and anything that is not an entry is ignored.
   * Unlike the toggle-all handlers, this keeps the current model and only rechecks the selection
   * and buttons.
   */
  public void toggleDetailBetrieb(ContextPersonenRegisterVerwaltung context) throws DatabaseException {
    Object o = context.getAction().getActionObject();
    if(o instanceof PersonenRegisterEintrag) {
      PersonenRegisterEintrag pre = (PersonenRegisterEintrag)o;
      String key = pre.getBetrieb();
      if (context.openBetriebLines.contains(key)) {
        context.openBetriebLines.remove(key);
      } else {
        context.openBetriebLines.add(key);
      }
    }
    initSelection(context);
    initButtons(context);
  }

  /**
   * Toggles one "Betrieb|Gremium" key. Example: B1 with G1 gives "B1|G1".
   */
  public void toggleDetailGremium(ContextPersonenRegisterVerwaltung context) throws DatabaseException {
    Object o = context.getAction().getActionObject();
    if(o instanceof PersonenRegisterEintrag) {
      PersonenRegisterEintrag pre = (PersonenRegisterEintrag)o;
      String key = pre.getBetrieb() + "|" + pre.getGremium();
      if (context.openGremiumLines.contains(key)) {
        context.openGremiumLines.remove(key);
      } else {
        context.openGremiumLines.add(key);
      }
    }
    initSelection(context);
    initButtons(context);
  }

  /**
   * Toggles one personid in the open person keys.
   */
  public void toggleDetailPerson(ContextPersonenRegisterVerwaltung context) throws DatabaseException {
    Object o = context.getAction().getActionObject();
    if(o instanceof PersonenRegisterEintrag) {
      PersonenRegisterEintrag pre = (PersonenRegisterEintrag)o;
      Long key = pre.getPersonid();
      if (context.openPersonLines.contains(key)) {
        context.openPersonLines.remove(key);
      } else {
        context.openPersonLines.add(key);
      }
    }
    initSelection(context);
    initButtons(context);
  }

  /**
   * Returns null when the Betrieb code is not in the lookup map.
   */
  public String getBetriebBezeichnung(ContextPersonenRegisterVerwaltung context, PersonenRegisterEintrag pre) {
    BetriebJahr bj = context.betriebList.get(pre.getBetrieb());
    return bj==null? null : bj.getBezeichnung();
  }

  public String getGremiumBezeichnung(ContextPersonenRegisterVerwaltung context, PersonenRegisterEintrag pre) {
    Gremium g = context.gremienList.get(pre.getGremium());
    return g==null? null : g.getBezeichnung();
  }

  public String getPersonBezeichnung(ContextPersonenRegisterVerwaltung context, PersonenRegisterEintrag pre) {
    // Shows the person's name followed by the personid formatted with Const.DF_00000 in
    // parentheses. Returns null when there is no personid or no matching record.
    PersonRecord p = pre.getPersonid()==null? null : context.personenList.get(pre.getPersonid());
    return p==null? null : p.getName() + " (" + Const.DF_00000.format(p.getPersonid()) + ")";
  }

  public String getStellvertreterBezeichnung(ContextPersonenRegisterVerwaltung context, PersonenRegisterEintrag pre) {
    // Same format as getPersonBezeichnung, but for the deputy's id.
    PersonRecord p = pre.getVertreterid()==null? null : context.personenList.get(pre.getVertreterid());
    return p==null? null : p.getName() + " (" + Const.DF_00000.format(p.getPersonid()) + ")";
  }

  public String getFunktionBezeichnung(ContextPersonenRegisterVerwaltung context, PersonenRegisterEintrag pre) {
    GremienFunktion gf = pre.getFunktion()==null? null : context.gremienFunktionenList.get(pre.getFunktion());
    return gf==null? null : gf.getBezeichnung();
  }

  /**
   * Joins the names that resolve with ", " and cuts the trailing separator. Example: Betrieb
   * "Nord", Gremium "Rat" and no Funktion give "Nord, Rat". If nothing resolves, the result is "".
   */
  public String getBetriebGremiumFunktionBezeichnung(ContextPersonenRegisterVerwaltung context, PersonenRegisterEintrag pre) {
    StringBuilder sb = new StringBuilder();
    BetriebJahr bj = pre.getBetrieb()==null? null : context.betriebList.get(pre.getBetrieb());
    if(bj != null) {
      sb.append(bj.getBezeichnung()).append(", ");
    }
    Gremium g = pre.getGremium()==null? null : context.gremienList.get(pre.getGremium());
    if(g != null) {
      sb.append(g.getBezeichnung()).append(", ");
    }
    GremienFunktion gf = pre.getFunktion()==null? null : context.gremienFunktionenList.get(pre.getFunktion());
    if(gf != null) {
      sb.append(gf.getBezeichnung()).append(", ");
    }
    if(sb.length()>=2) {
      sb.setLength(sb.length()-2);
    }
    return sb.toString();
  }

  public String getPersonBeruf(ContextPersonenRegisterVerwaltung context, PersonenRegisterEintrag pre) {
    PersonRecord p = context.personenList.get(pre.getPersonid());
    return p==null? null : p.getBeruf();
  }

  /**
   * In BGP mode a Betrieb row carries only a Betrieb code. In PBG mode the test matches rows with
   * Betrieb, Gremium and person all set.
   */
  public boolean isBetrieb(ContextPersonenRegisterVerwaltung context, PersonenRegisterEintrag pre) {
    if(context.selectedViewMode == ViewMode.BGP) {
      return pre.getBetrieb()!=null && pre.getGremium()==null && pre.getPersonid()==null;
    } else if(context.selectedViewMode == ViewMode.PBG) {
      return pre.getBetrieb()!=null && pre.getGremium()!=null && pre.getPersonid()!=null;
    }
    return false;
  }

  /**
   * In BGP mode a Gremium row has Betrieb and Gremium but no person. In PBG mode full rows
   * qualify, which is what the Ändern rule in initButtons relies on.
   */
  public boolean isGremium(ContextPersonenRegisterVerwaltung context, PersonenRegisterEintrag pre) {
    if(context.selectedViewMode == ViewMode.BGP) {
      return pre.getBetrieb()!=null && pre.getGremium()!=null && pre.getPersonid()==null;
    } else if(context.selectedViewMode == ViewMode.PBG) {
      return pre.getBetrieb()!=null && pre.getGremium()!=null && pre.getPersonid()!=null;
    }
    return false;
  }

  /**
   * In BGP mode person rows are full entries. In PBG mode they are the headers carrying only a
   * personid.
   */
  public boolean isPerson(ContextPersonenRegisterVerwaltung context, PersonenRegisterEintrag pre) {
    if(context.selectedViewMode == ViewMode.BGP) {
      return pre.getBetrieb()!=null && pre.getGremium()!=null && pre.getPersonid()!=null;
    } else if(context.selectedViewMode == ViewMode.PBG) {
      return pre.getBetrieb()==null && pre.getGremium()==null && pre.getPersonid()!=null;
    }
    return false;
  }

  /**
   * Independent of the view mode, a row counts as a Funktion row only when Betrieb, Gremium,
   * person and Funktion are all set. Deletion uses this to pick the next selection.
   */
  public boolean isFunktion(ContextPersonenRegisterVerwaltung context, PersonenRegisterEintrag pre) {
    return pre.getBetrieb()!=null && pre.getGremium()!=null && pre.getPersonid()!=null && pre.getFunktion()!=null;
  }

  /**
   * Example: mode BGP gives "personenRegisterTableIncludeBGP.xml".
   */
  public String getTableInclude(ContextPersonenRegisterVerwaltung context) {
    return "personenRegisterTableInclude" + context.selectedViewMode.name() + ".xml";
  }

  /**
   * Plus means toggleAllBetrieb will open all, minus means it will close all, matching its isEmpty
   * test.
   */
  public Icon getButtonIconAllBetrieb(ContextPersonenRegisterVerwaltung context) {
    return context.openBetriebLines.isEmpty()? Images.IMG_PLUS_8x8 : Images.IMG_MINUS_8x8;
  }

  public Icon getButtonIconAllGremium(ContextPersonenRegisterVerwaltung context) {
    return context.openGremiumLines.isEmpty()? Images.IMG_PLUS_8x8 : Images.IMG_MINUS_8x8;
  }

  public Icon getButtonIconAllPerson(ContextPersonenRegisterVerwaltung context) {
    return context.openPersonLines.isEmpty()? Images.IMG_PLUS_8x8 : Images.IMG_MINUS_8x8;
  }

  /**
   * Minus marks an open Betrieb group and plus a closed one.
   */
  public Icon getButtonIconBetrieb(ContextPersonenRegisterVerwaltung context, PersonenRegisterEintrag pre) {
    return context.openBetriebLines.contains(pre.getBetrieb())? Images.IMG_MINUS_8x8 : Images.IMG_PLUS_8x8;
  }

  public Icon getButtonIconGremium(ContextPersonenRegisterVerwaltung context, PersonenRegisterEintrag pre) {
    return context.openGremiumLines.contains(pre.getBetrieb() + "|" + pre.getGremium())? Images.IMG_MINUS_8x8 : Images.IMG_PLUS_8x8;
  }

  public Icon getButtonIconPerson(ContextPersonenRegisterVerwaltung context, PersonenRegisterEintrag pre) {
    return context.openPersonLines.contains(pre.getPersonid())? Images.IMG_MINUS_8x8 : Images.IMG_PLUS_8x8;
  }

  /**
   * The name is the prefix followed by the object's hashCode, for example "btnBetrieb" plus the
   * hash digits.
   */
  public String getButtonNameBetrieb(Object o) {
    return "btnBetrieb" + o.hashCode();
  }

  public String getButtonNameGremium(Object o) {
    return "btnGremium" + o.hashCode();
  }

  public String getButtonNamePerson(Object o) {
    return "btnPerson" + o.hashCode();
  }

}
