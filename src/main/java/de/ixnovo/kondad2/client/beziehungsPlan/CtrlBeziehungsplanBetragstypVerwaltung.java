/*
 * Drives a two-page screen for editing, per consolidation year, either the relationship plan rows
 * (held as a tree) or the amount types (held as a list). The controller keeps no per-screen data
 * of its own: every method reads and writes the passed context, which holds the selected year and
 * page, the working data with a cloned baseline, the per-year import flags and the button flags.
 * Selecting a year or page goes through one routine that first asks about unsaved changes, then
 * reloads data from the relationship service, rebuilds the table model and recomputes the buttons.
 * Import, copy and reset change only the working data and flags until save writes them through the
 * service and takes a fresh baseline.
 */
package de.ixnovo.kondad2.client.beziehungsPlan;

import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Office.excel.ExcelFormat;
import de.ixnovo.Office.excel.ExcelPojoExport;
import de.ixnovo.Office.excel.ExcelPojoImport;
import de.ixnovo.Office.excel.ExcelPojoSheet;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.jGoodies.table.XmlTableSettings;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.Methods;
import de.ixnovo.kondad2.client.belegFehler.ContextBelegFehler;
import de.ixnovo.kondad2.client.gui.model.JahrListModel;
import de.ixnovo.kondad2.client.gui.model.KondadListSelectionModel;
import de.ixnovo.kondad2.client.main.grunddaten.ContextGrunddaten;
import de.ixnovo.kondad2.pojo.Betragstyp;
import de.ixnovo.kondad2.pojo.BeziehungsplanZeilenTree;
import de.ixnovo.kondad2.pojo.Beziehungsplanzeile;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.server.ServiceProvider;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

// Controller ==========================================================================================================

public class CtrlBeziehungsplanBetragstypVerwaltung extends B2SubCtrl {
	
	/**
	 * Page key and label: used as the key in pageList, the Excel sheet name and in status texts;
	 * pages are told apart by contains() on this text.
	 */
	protected static final String BEZIEHUNGSPLAN = "Beziehungsplan";
	protected static final String BETRAGSTYPEN = "Betragstypen";
	
	/**
	 * Injected through the setter below; it must be set before onInitContext, because nearly every
	 * method reaches the services through it.
	 */
	private ServiceProvider serviceProvider;
	
	public void setServiceProvider(ServiceProvider serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	/**
	 * Binds this controller to its context class.
	 */
	public CtrlBeziehungsplanBetragstypVerwaltung() {
		super(ContextBeziehungsplanBetragstypVerwaltung.class);
	}
	
	// Initialisierung ---------------------------------------------------------
	
	@Override
	public void onInitContext(B2Action action, B2DialogContext newContext) throws DatabaseException, ServiceValidationException {
		// Only the own context is set up; other contexts reaching this hook are ignored.
		if (newContext instanceof ContextBeziehungsplanBetragstypVerwaltung) {
			
			// zurueck gesprungen von Grunddaten ?
			final ContextBeziehungsplanBetragstypVerwaltung contextBeziehungsplanBetragstypVerwaltung = 
				(ContextBeziehungsplanBetragstypVerwaltung)newContext;	
			
			// Stays null unless the screen was opened from the base data screen and that screen
			// has a period status; the later setSelectedJahr call then clears the tables.
			Konsolidierungsjahr selectedJahr = null;
			if (action.getContext() instanceof ContextGrunddaten) {
				ContextGrunddaten contextGrunddaten = (ContextGrunddaten)action.getContext();
				
				// User, client and period are taken over from the calling base data context, so
				// later service calls use the same client.
				contextBeziehungsplanBetragstypVerwaltung.user = contextGrunddaten.user;
				contextBeziehungsplanBetragstypVerwaltung.mandant = contextGrunddaten.mandant;
				contextBeziehungsplanBetragstypVerwaltung.aktivePeriode = contextGrunddaten.aktivePeriode;
				contextBeziehungsplanBetragstypVerwaltung.periodenStatus = contextGrunddaten.periodenStatus;
				
				// Years are keyed by their year string; Collectors.toMap throws
				// IllegalStateException if two years share a string.
				Map<String, Konsolidierungsjahr> konsJahrMap = serviceProvider.getPeriodenService()
					.getAllKonsolidierungsJahre(contextBeziehungsplanBetragstypVerwaltung.mandant)
					.stream()
					.collect(Collectors.toMap(Konsolidierungsjahr::getKonsolidierungsJahr, kj -> kj));
				// Preselects the year of the current period status, e.g. status year "2023"
				// selects the "2023" entry; a year missing from the map leaves the selection null.
				if (contextBeziehungsplanBetragstypVerwaltung.periodenStatus != null) {
					selectedJahr = konsJahrMap.get(
						contextBeziehungsplanBetragstypVerwaltung.periodenStatus.getKonsolidierungsJahr());
				}

				// jahrListModel, selectionModel & listCellRenderer 
				contextBeziehungsplanBetragstypVerwaltung.jahrListModel = new JahrListModel();
				// The list shows the same instances as the map, so the later reference comparison
				// in setSelectedJahrOrPage matches them.
				contextBeziehungsplanBetragstypVerwaltung.jahrListModel.addAll(konsJahrMap.values());
				contextBeziehungsplanBetragstypVerwaltung.listCellRenderer = new JahrListCellRenderer(contextBeziehungsplanBetragstypVerwaltung);
				contextBeziehungsplanBetragstypVerwaltung.kondadListSelectionModel = new KondadListSelectionModel(contextBeziehungsplanBetragstypVerwaltung.listCellRenderer);
			}
	
			// Order matters: initDialog sets selectedPage and initFlagMaps loads the flags before
			// setSelectedJahr, which reads selectedPage and may run checkChanges.
			initDialog(contextBeziehungsplanBetragstypVerwaltung);
			initFlagMaps(contextBeziehungsplanBetragstypVerwaltung);

			setSelectedJahr(contextBeziehungsplanBetragstypVerwaltung, selectedJahr);
		}
	}
	
	@Override
	public void onUpdateContext(B2Action action, B2DialogContext newContext)
			throws FileNotFoundException, InvalidFormatException, TransformatorException, DatabaseException,
			IOException, NoSuchMethodException, SecurityException, IllegalAccessException, InvocationTargetException,
			InstantiationException, ParseException, ServiceValidationException {
		// NOP
	}
	
	/**
	 * Wird aufgerufen, bevor der aktive Dialog geschlossen wird (zB um nicht gespeicherte Änderungen abzufragen).
	 * Meldet {@code false}, wenn die Operation abgebrochen werden soll.
	 */
	@Override
	public boolean beforeRemoveContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Exception {
		// Only the dialog on top of the stack is checked; a false result from checkChanges stops
		// the close.
		if (contextStack.peek() instanceof ContextBeziehungsplanBetragstypVerwaltung) 
			return checkChanges((ContextBeziehungsplanBetragstypVerwaltung)contextStack.peek());
		return true;
	}
	
	// Daten lesen -------------------------------------------------------------
	
	public void initDialog(ContextBeziehungsplanBetragstypVerwaltung context) throws DatabaseException {
		
		// alle abgeschlossenen Konsolidierungsjahre
		context.abgeschlosseneKonsJahre = serviceProvider.getPeriodenService()
			.getAllKonsolidierungsJahre(context.mandant)
			.stream()
			.filter(kj -> kj.isAbgeschlossen())
			.map(kj -> kj.getKonsolidierungsJahr())
			.collect(Collectors.toList());
		
		// rowFilter
		context.beziehungsplanRowFilter = new BeziehungsplanRowFilter(context);
		// Both row filters are built once here and hold the context, so they see the filter texts
		// set later.
		context.betragstypRowFilter = new BetragstypRowFilter(context);
		
		// includes
		context.pageList = new LinkedHashMap<String, String>();
		// The values are the XML include files returned by getIncludeFile for each page.
		context.pageList.put(BEZIEHUNGSPLAN, "beziehungsplanTableInclude.xml");
		context.pageList.put(BETRAGSTYPEN, "betragstypTableInclude.xml");
		// The screen always opens on the relationship plan page.
		context.selectedPage = BEZIEHUNGSPLAN;
	}
	
	/**
	 * Rebuilds the table model from the working data of the current page; with no year selected
	 * the model gets an empty list instead of the tree or list.
	 */
	private void initTable(ContextBeziehungsplanBetragstypVerwaltung context) throws DatabaseException, ServiceValidationException {
		if (context.selectedPage.contains(BEZIEHUNGSPLAN)) {
			// bzTree
			context.model = new XmlTableModel<Beziehungsplanzeile>(
				context.selectedJahr == null ? new ArrayList<Beziehungsplanzeile>() : context.bzTree.getAllChildren());
		} else {
			// betragstypen
			context.model = new XmlTableModel<Betragstyp>(
				context.selectedJahr == null ? new ArrayList<Betragstyp>() : context.betragstypList);
		}
	}
	
	/**
	 * Derives all button and filter field flags from mode, year, previous year and table size;
	 * called after every change to data or selection.
	 */
	private void initButtons(ContextBeziehungsplanBetragstypVerwaltung context) {
		
		// buttons
		context.isBtnSpeichernVisible = context.isModeUpdate() && context.selectedJahr != null;
		// Save is enabled only when visible and the working data differs from the baseline.
		context.isBtnSpeichernEnabled = context.isBtnSpeichernVisible && hasChanges(context);
		context.isBtnImportVisible = context.isModeUpdate() && context.selectedJahr != null; 
		context.isBtnExportVisible = context.selectedJahr != null;
		// Copy is offered only when setSelectedJahrOrPage found data for the previous year.
		context.isBtnCopyVisible = context.isModeUpdate() && context.prevKonsJahr != null;
		// Reset needs rows in the model just rebuilt, so initTable must run first.
		context.isBtnResetVisible = context.isModeUpdate() && context.model.getRowCount() > 0;
		
		// edtFilter
		context.isEdtFilterBezPlanVisible = context.selectedPage.contains(BEZIEHUNGSPLAN);
		context.isEdtFilterBetrTypVisible = !context.isEdtFilterBezPlanVisible;
	}
	
	/**
	 * Reloads both flag sets of the client from the service, dropping any local additions or
	 * removals.
	 */
	private void initFlagMaps(ContextBeziehungsplanBetragstypVerwaltung context) throws DatabaseException {
		context.beziehungsplanFlags = serviceProvider.getBeziehungenService().getBeziehungsplanFlags(context.mandant);
		context.betragstypFlags = serviceProvider.getBeziehungenService().getBetragstypFlags(context.mandant);
	}

	/**
	 * Returns false on Cancel or a closed prompt. Yes saves; No reloads the flag maps to undo
	 * flags added by import, copy or reset.
	 */
	private boolean checkChanges(ContextBeziehungsplanBetragstypVerwaltung context) throws DatabaseException, ServiceValidationException {
		// Only edit mode with changes prompts; otherwise the caller may go on at once.
		if (context.isModeUpdate() &&  hasChanges(context)) {
			int mr = JOptionPane.showConfirmDialog(
				context.getController().getWindow(context).getContainer(),
				"Die geänderten Daten wurden noch nicht gespeichert.\n\nMöchten Sie die Daten jetzt speichern?",
				context.selectedPage + " speichern?",
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE);
			// Yes saves the current page before returning true.
			if (mr == JOptionPane.YES_OPTION) {
				doSave(context);
			} else if (mr != JOptionPane.NO_OPTION) {
				return false;
			} else {
				// Flags neu laden
				initFlagMaps(context); 
			}
		}
		return true;
	}
	
	// import, export ----------------------------------------------------------
	
	private void doImport(ContextBeziehungsplanBetragstypVerwaltung context) throws IOException, InvalidFormatException, DatabaseException, NoSuchMethodException, SecurityException, IllegalAccessException, InvocationTargetException, InstantiationException, ParseException, ServiceValidationException {
		
		// show Filedialog 
		String fileName = Methods.showImportFileOpenDialog(context,
			  context.user,
			  context.getCaption(),
			  "Import",
			  "|xlsx|xls|", true);

		// A null file name means the file dialog was cancelled.
		if (fileName != null) {
			List<String> messages = new ArrayList<String>();
			if (context.selectedPage.contains(BEZIEHUNGSPLAN)) {
				
				// read data from file
				BeziehungsplanZeilenTree bzTree = new BeziehungsplanZeilenTree(context.selectedJahr);
				try (InputStream is = new BufferedInputStream(new FileInputStream(fileName))) {
					List<Beziehungsplanzeile> bzList = ExcelPojoImport.importStream(
						Beziehungsplanzeile.class, is, BEZIEHUNGSPLAN, false);
					
					// strip and trim imported beznum 
					Pattern beznumPattern = Pattern.compile("^([A-Z0-9]+?[\\.\\s])*?[A-Z0-9]+?$");
					Pattern dupWhiteSpacePattern = Pattern.compile("(\\s\\s)");
					for (Beziehungsplanzeile bz : bzList) {
						if (bz.getBeznum() != null) {
							// Trims and strips one trailing dot, e.g. " A1  B2. " becomes "A1
							// B2".
							String beznum = bz.getBeznum().trim().replaceAll("\\.$", "");
							Matcher m = dupWhiteSpacePattern.matcher(beznum);
							// One replaceAll pass turns three spaces into two, so the loop repeats
							// until no double whitespace is left; "A1   B2" needs two passes to
							// become "A1 B2".
							while (m.find()) {
								beznum = m.replaceAll(" ");
								m = dupWhiteSpacePattern.matcher(beznum);
							}
							// An invalid number is reported but still stored, so every bad row is
							// listed in one run.
							if (!beznumPattern.matcher(beznum).matches()) {
								messages.add("Ungültige Beziehungsnummer: " + beznum);
							}
							bz.setBeznum(beznum);
						}
					}
					
					// Tree loading adds its own messages; any message at all blocks the import.
					messages.addAll(bzTree.loadBeziehungsplanZeilen(bzTree.getRoot(), bzList));
					
					// apply if no errors
					if (messages.isEmpty()) {
						// The year is flagged as imported, which only the flag reload in save or
						// discard undoes.
						context.bzTree = bzTree;
						
						// flag Jahr importiert in beziehungsplanFlags
						context.beziehungsplanFlags.add(context.selectedJahr.getKonsolidierungsJahr());
						context.getWindow().setStatusText(BEZIEHUNGSPLAN + " importiert.");
						
						// Spaltenbreiten zurück setzen
						XmlTableSettings.clear("tblBeziehungsplan");
					}
				}
			} else {		
				// read file data
				try (InputStream is = new BufferedInputStream(new FileInputStream(fileName))) {
					// Amount types replace the working list directly, without the number checks
					// done for plan rows.
					context.betragstypList = ExcelPojoImport.importStream(
						Betragstyp.class, is, BETRAGSTYPEN, false);
					
					// flag Jahr importiert in betragstypFlags
					context.betragstypFlags.add(context.selectedJahr.getKonsolidierungsJahr());
					context.getWindow().setStatusText(BETRAGSTYPEN + " importiert.");
					
					// Spaltenbreiten zurück setzen
					XmlTableSettings.clear("tblBetragstypen");
				}
			}
			
			// Fehler vorhanden?
			if (!messages.isEmpty()) {
				// Messages are numbered from 1 in order and shown in the error dialog pushed onto
				// the main window.
				context.errorRows = new LinkedHashMap<>();
				for (String m : messages)
					context.errorRows.put(context.errorRows.size()+1, new Exception(m));
				context.getWindow().pushContext("MAIN", new ContextBelegFehler());
				
				context.getWindow().setStatusText("Fehler beim Import des " + BEZIEHUNGSPLAN + "s.");
			}
			
		} else {
			context.getWindow().setStatusText("Vorgang abgebrochen.");
		}
	}
	
	/**
	 * Expects a selected year; the export button is only visible then.
	 */
	private void doExport(ContextBeziehungsplanBetragstypVerwaltung context) {
		
		String subtitle = context.mandant.getMandant() + "-" + context.selectedJahr.getKonsolidierungsJahr();
		
		// show Filedialog 
		String fileName = Methods.showExportFileOpenDialog(context,
				context.user,
				context.selectedPage,
				subtitle,
				"Export",
				"xlsx;xls", true, true, null);

		if (fileName != null) {
			if (context.selectedPage.contains(BEZIEHUNGSPLAN)) {
				List<Beziehungsplanzeile> bzList = context.bzTree.getRoot().getAllChildren();
				// An empty plan is exported as one blank row, so the sheet is still written with
				// one row.
				if (bzList.isEmpty())
					bzList.add(new Beziehungsplanzeile());
				// The format follows the file name: a name ending in ".xlsx" in any case gives
				// XLSX, any other name XLS.
				ExcelPojoSheet sheet = new ExcelPojoSheet(BEZIEHUNGSPLAN, bzList);
				try (OutputStream os = new BufferedOutputStream(new FileOutputStream(fileName))) {
					ExcelPojoExport<Beziehungsplanzeile> epe = new ExcelPojoExport<Beziehungsplanzeile>(
						os, fileName.toUpperCase().endsWith(".XLSX") ? ExcelFormat.XLSX : ExcelFormat.XLS);
					epe.run(sheet);
				} catch (Exception e) {
					// Any write failure surfaces as a RuntimeException naming the file, and the
					// document is not opened.
					throw new RuntimeException("Datei \"" + fileName + "\" konnte nicht erstellt werden.\n\n" + e.getMessage(), e);
				}
				context.getWindow().setStatusText(BEZIEHUNGSPLAN + " nach \"" + fileName + "\" exportiert.");
			} else {
				// The list is copied so the blank row added for an empty export does not end up in
				// the working list.
				List<Betragstyp> betragstypList = new ArrayList<Betragstyp>(context.betragstypList);
				if (betragstypList.isEmpty())
					betragstypList.add(new Betragstyp());
				ExcelPojoSheet sheet = new ExcelPojoSheet(BETRAGSTYPEN, betragstypList);
				try (OutputStream os = new BufferedOutputStream(new FileOutputStream(fileName))) {
					ExcelPojoExport<Betragstyp> epe = new ExcelPojoExport<Betragstyp>(
						os, fileName.toUpperCase().endsWith(".XLSX") ? ExcelFormat.XLSX : ExcelFormat.XLS);
					epe.run(sheet);
				} catch (Exception e) {
					throw new RuntimeException("Datei \"" + fileName + "\" konnte nicht erstellt werden.\n\n" + e.getMessage(), e);
				}
				context.getWindow().setStatusText(BETRAGSTYPEN + " nach \"" + fileName + "\" exportiert.");
			}
			
			// The written file is opened right after a successful export.
			Methods.openDocument(fileName);
			
		} else {
			context.getWindow().setStatusText("Vorgang abgebrochen.");
		}
	}
	
	// Daten schreiben ---------------------------------------------------------
	
	private void doSave(ContextBeziehungsplanBetragstypVerwaltung context) throws DatabaseException, ServiceValidationException {
		// Nothing is sent to the service when the working data equals the baseline.
		if (hasChanges(context)) {
			if (context.selectedPage.contains(BEZIEHUNGSPLAN)) {
				// The service returns the stored tree, which replaces the working tree.
				context.bzTree = serviceProvider.getBeziehungenService()
					.updateBeziehungsplan(context.user, context.selectedJahr, context.bzTree);
				
				// Flags neu laden
				initFlagMaps(context);
				// A fresh clone becomes the baseline, so hasChanges reports false until the next
				// edit.
				context.origBzTree = PojoHelper.createPojoClone(context.bzTree);
			} else {
				
				// speichern
				context.betragstypList = serviceProvider.getBeziehungenService()
					.updateBetragstypen(context.user, context.selectedJahr, context.betragstypList);
				
				// Flags neu laden
				initFlagMaps(context);
				// Each saved amount type is cloned on its own, so later edits to the working list
				// don't reach the baseline.
				context.origBetragstypList = context.betragstypList.stream().map(e -> PojoHelper.createPojoClone(e))
					.collect(Collectors.toList());
			}
		}
	}

	/**
	 * Compares working data with the baseline row by row in order using completeEquals; a
	 * differing count or a changed order counts as a change.
	 */
	private boolean hasChanges(ContextBeziehungsplanBetragstypVerwaltung context) {
		if (context.selectedPage.contains(BEZIEHUNGSPLAN)) {
			List<Beziehungsplanzeile> bzList = context.bzTree.getAllChildren();
			List<Beziehungsplanzeile> origBzList = context.origBzTree.getAllChildren();
			if (bzList.size() != origBzList.size()) 
				return true;
			for (int i=0; i<bzList.size(); i++) {
				if (!bzList.get(i).completeEquals(origBzList.get(i)))
					return true;
			}
		} else {
			if (context.betragstypList.size() != context.origBetragstypList.size())
				return true;
			for (int i=0; i<context.betragstypList.size(); i++) {
				if (!context.betragstypList.get(i).completeEquals(context.origBetragstypList.get(i)))
					return true; 
			}
		}
		return false;
	}
	
	// Getter & Setter ---------------------------------------------------------
	
	private void setSelectedJahrOrPage(
		ContextBeziehungsplanBetragstypVerwaltung context,
		Konsolidierungsjahr jahr, String page) throws DatabaseException, ServiceValidationException {
		
		// Reloads when no year is given, another year instance is chosen or the page text does not
		// contain the current page; it goes on only if checkChanges allows it, so picking the same
		// year and page again keeps unsaved edits.
		if (     (jahr == null 
				|| context.selectedJahr != jahr
				|| !page.contains(context.selectedPage)) 
			&& checkChanges(context)) {
			
			context.selectedJahr = jahr;
			// Any page text containing the plan key selects the plan page; all other text selects
			// the amount type page.
			context.selectedPage = page.contains(BEZIEHUNGSPLAN) ? BEZIEHUNGSPLAN : BETRAGSTYPEN;
			
			// Starts in show mode; only a year that is not closed switches to update mode below.
			context.setModeShow();
			
			if (context.selectedJahr == null) {
				context.prevKonsJahr = null;
			} else {
				// The previous year is a clone of the selected one with the year string decreased
				// by one, e.g. "2024" gives "2023"; the string must parse as an integer.
				context.prevKonsJahr = PojoHelper.createPojoClone(context.selectedJahr);
				context.prevKonsJahr.setKonsolidierungsJahr(
					"" + (Integer.valueOf(context.selectedJahr.getKonsolidierungsJahr())-1));
				
				if (page.contains(BEZIEHUNGSPLAN)) {
					
					// The previous year is kept only if it has a plan, which decides whether copy
					// is offered.
					if (!serviceProvider.getBeziehungenService().hasBeziehungsplan(context.prevKonsJahr))
						context.prevKonsJahr = null;
					
					if (!context.selectedJahr.isAbgeschlossen()) 
						context.setModeUpdate();	
					
					context.bzTree = serviceProvider.getBeziehungenService().getBeziehungsplan(context.selectedJahr);
					// The clone taken right after loading is the baseline for hasChanges.
					context.origBzTree = PojoHelper.createPojoClone(context.bzTree);
				} else {
					
					context.prevKonsJahr = PojoHelper.createPojoClone(context.selectedJahr);
					context.prevKonsJahr.setKonsolidierungsJahr(
						"" + (Integer.valueOf(context.selectedJahr.getKonsolidierungsJahr())-1));
					// For amount types the previous year is kept only if that year has amount
					// types.
					if (!serviceProvider.getBeziehungenService().hasBetragstypen(context.prevKonsJahr))
						context.prevKonsJahr = null;
					
					if (!context.selectedJahr.isAbgeschlossen()) 
						context.setModeUpdate();	
					
					context.betragstypList = serviceProvider.getBeziehungenService().getBetragstypen(context.selectedJahr);
					context.origBetragstypList = context.betragstypList.stream().map(e -> PojoHelper.createPojoClone(e))
						.collect(Collectors.toList());
				}
			}
			
			// filter löschen
			context.beziehungsplanFilter = null;
			context.betragstypFilter = null;
			
			// The model is rebuilt before the buttons, because initButtons reads its row count.
			initTable(context);
			initButtons(context);
		}
	}
	
	public Konsolidierungsjahr getSelectedJahr(ContextBeziehungsplanBetragstypVerwaltung context) {
		return context.selectedJahr;
	}
	
	/**
	 * Keeps the current page; setSelectedPage does the reverse and keeps the year.
	 */
	public void setSelectedJahr(ContextBeziehungsplanBetragstypVerwaltung context, Konsolidierungsjahr jahr) throws DatabaseException, ServiceValidationException {
		setSelectedJahrOrPage(context, jahr, context.selectedPage);
	}

	// Buttons -----------------------------------------------------------------
	
	public void selectionChanged(ContextBeziehungsplanBetragstypVerwaltung context) {
		// Only the button flags are recomputed; data and model stay as they are.
		initButtons(context);
	}

	public void save(ContextBeziehungsplanBetragstypVerwaltung context) throws ServiceException {
		// Save runs without a prompt; the buttons are recomputed afterwards so save turns disabled
		// once the baseline matches.
		doSave(context);
		initButtons(context);
	}
	
	public void search(ContextBeziehungsplanBetragstypVerwaltung context) throws DatabaseException, ServiceValidationException {
		// Rebuilds the model from the working data without reloading from the service.
		initTable(context);
		initButtons(context);
	}

	public void copy(ContextBeziehungsplanBetragstypVerwaltung context) throws Exception {
		// Does nothing when no previous year has data, which matches the hidden copy button.
		if (context.prevKonsJahr != null) {
			if (context.selectedPage.contains(BEZIEHUNGSPLAN)) {
				// copy previous Jahr
				BeziehungsplanZeilenTree bzTreePrev = serviceProvider.getBeziehungenService().getBeziehungsplan(context.prevKonsJahr);
				
				// neuen bzTree bauen
				context.bzTree.clear();
				// The current tree is cleared and refilled from the previous year's rows; nothing
				// is stored until save.
				context.bzTree.loadBeziehungsplanZeilen(context.bzTree.getRoot(), bzTreePrev.getAllChildren());
				
				// flag Jahr importiert in beziehungsplanFlags
				context.beziehungsplanFlags.add(context.selectedJahr.getKonsolidierungsJahr());
				initTable(context);
				initButtons(context);
				context.getWindow().setStatusText(BEZIEHUNGSPLAN + " aus Jahr " + context.prevKonsJahr.getKonsolidierungsJahr() + " kopiert.");
			} else {
				// copy previous Jahr
				context.betragstypList = new ArrayList<Betragstyp>();
				for (Betragstyp betragstyp : serviceProvider.getBeziehungenService().getBetragstypen(context.prevKonsJahr)) {
					// Each amount type is cloned and moved to the selected year, so the loaded
					// objects of the previous year are not changed.
					betragstyp = PojoHelper.createPojoClone(betragstyp);
					betragstyp.setKonsolidierungsJahr(context.selectedJahr.getKonsolidierungsJahr());
					context.betragstypList.add(betragstyp);
				}
				// flag Jahr importiert in betragstypFlags
				context.betragstypFlags.add(context.selectedJahr.getKonsolidierungsJahr());
				initTable(context);
				initButtons(context);
				context.getWindow().setStatusText("Beziehungsarten aus Jahr " + context.prevKonsJahr.getKonsolidierungsJahr() + " kopiert");
			}
		}
	}

	/**
	 * Clears the working data and filter of the current page and removes the year's import flag;
	 * the stored data stays until save.
	 */
	public void reset(ContextBeziehungsplanBetragstypVerwaltung context) throws Exception {
		if (context.selectedPage.contains(BEZIEHUNGSPLAN)) {
			context.bzTree.clear();
			context.beziehungsplanFilter = null;
			context.beziehungsplanFlags.remove(context.selectedJahr.getKonsolidierungsJahr());
			initTable(context);
			initButtons(context);
			context.getWindow().setStatusText(BEZIEHUNGSPLAN + " zurückgesetzt.");
		} else {
			context.betragstypList = new ArrayList<Betragstyp>();
			context.betragstypFilter = null;
			context.betragstypFlags.remove(context.selectedJahr.getKonsolidierungsJahr());
			initTable(context);
			initButtons(context);
			context.getWindow().setStatusText(BETRAGSTYPEN + " zurückgesetzt.");
		}
	}
	
	/**
	 * After import the table and buttons are rebuilt so new rows and the save state show.
	 */
	public void importieren(ContextBeziehungsplanBetragstypVerwaltung context) throws Exception {
		doImport(context);
		initTable(context);
		initButtons(context);
	}

	/**
	 * Export reads only the working data, so unsaved edits are exported too.
	 */
	public void exportieren(ContextBeziehungsplanBetragstypVerwaltung context) throws FileNotFoundException {
		doExport(context);
	}

	// notebook ----------------------------------------------------------------
	
	public void pageChanged(ContextBeziehungsplanBetragstypVerwaltung context) throws DatabaseException, ServiceValidationException {
	}
	
	/**
	 * Exact comparison, unlike the contains() checks used elsewhere for pages.
	 */
	public boolean isPageActive(ContextBeziehungsplanBetragstypVerwaltung context, String page) {
		return context.selectedPage.equals(page);
	}
	
	public String getSelectedPage(ContextBeziehungsplanBetragstypVerwaltung context) {
		return context.selectedPage;
	}
	
	public void setSelectedPage(ContextBeziehungsplanBetragstypVerwaltung context,
			String value) throws DatabaseException, ServiceValidationException {
		setSelectedJahrOrPage(context, context.selectedJahr, value);
	}
	
	/**
	 * Returns the include XML of the current page, or null for a page text that is not a key.
	 */
	public String getIncludeFile(ContextBeziehungsplanBetragstypVerwaltung context) {
		return context.pageList.get(context.selectedPage);
	}
}
