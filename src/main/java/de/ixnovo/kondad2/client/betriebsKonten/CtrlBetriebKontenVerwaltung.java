/*
 * Drives the dialog that shows and edits the account plan of one Betrieb-year, which is opened
 * from the Betrieb management dialog. onInitContext takes user, mandant and the selected
 * BetriebJahr from the parent dialog. It picks show or update mode, loads the BetriebsKontenTree
 * through the BetriebService and keeps a clone of it in origBkTree, which hasChanges compares
 * against. Import, copying from the previous year and reset replace or refill context.bkTree in
 * memory, then rebuild the table model (initTable) and the button flags (initButtons), in that
 * order. Saving writes the tree through the service and takes a new clone, and closing with
 * unsaved changes asks first.
 */
package de.ixnovo.kondad2.client.betriebsKonten;

import de.ixnovo.Basics.B2Protocol;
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
import de.ixnovo.jGoodies.look.LookAndFeel;
import de.ixnovo.jGoodies.table.XmlTableSettings;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.Images;
import de.ixnovo.kondad2.Methods;
import de.ixnovo.kondad2.client.belegFehler.ContextBelegFehler;
import de.ixnovo.kondad2.client.betrieb.ContextBetriebVerwaltung;
import de.ixnovo.kondad2.client.transformationsRegeln.ContextTransformationsRegelAuswahl;
import de.ixnovo.kondad2.client.transformationsRegeln.ContextTransformationsRegelFehler;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.BetriebsKontenTree;
import de.ixnovo.kondad2.pojo.BetriebsKonto;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.pojo.TransformationsRegel;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.kondad2.shared.enumerations.AppMode;
import de.ixnovo.kondad2.shared.enumerations.KontenArt;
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
import java.util.Stack;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

public class CtrlBetriebKontenVerwaltung extends B2SubCtrl {
	/**
	 * Injected through the setter and used from onInitContext on, so it must be set before the
	 * dialog opens.
	 */
	private ServiceProvider serviceProvider;
	
	public void setServiceProvider(ServiceProvider serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	public CtrlBetriebKontenVerwaltung() {
		super(ContextBetriebKontenVerwaltung.class);
	}

	@Override
	public void onInitContext(B2Action action, B2DialogContext newContext) throws DatabaseException, ServiceValidationException {
		// Both guards return quietly and leave the context unfilled when the dialog is opened from
		// anywhere but the Betrieb management dialog.
		if (!(newContext instanceof ContextBetriebKontenVerwaltung contextBetriebKontenVerwaltung))
			return;
		if (!(action.getContext() instanceof ContextBetriebVerwaltung))
			return;

		ContextBetriebVerwaltung contextBetriebVerwaltung = (ContextBetriebVerwaltung) action.getContext();
		contextBetriebKontenVerwaltung.user = contextBetriebVerwaltung.user;
		contextBetriebKontenVerwaltung.mandant = contextBetriebVerwaltung.mandant;
		contextBetriebKontenVerwaltung.betrieb = contextBetriebVerwaltung.selectedValue;
		
		// The position column is hidden in KR mode, which matches the columns that doExport leaves
		// out in that mode.
		contextBetriebKontenVerwaltung.isColumnPositionVisible = (contextBetriebVerwaltung.mandant.getAppmode()!=AppMode.KR);
		
		contextBetriebKontenVerwaltung.prevBetriebJahr = null;
		// Index of the row above the selected one in the parent's table: a selection at row 3
		// gives idx 2. Because of idx>0, a selection at row 0 or 1 never gets a previous year.
		int idx = contextBetriebVerwaltung.model.getRowIndexFrom(contextBetriebVerwaltung.selectedValue)-1;
		if (idx>0) {
			BetriebJahr b = contextBetriebVerwaltung.model.getRowValue(idx);
			// The row above counts only if it has a non-empty Konsolidierungsjahr and its key
			// "betrieb|jahr" (for example "B1|2023") is in betriebJahreMitKontenList;
			// prevBetriebJahr controls the copy button.
			if (b.getKonsolidierungsjahr()!=null && !b.getKonsolidierungsjahr().isEmpty() && contextBetriebVerwaltung.betriebJahreMitKontenList.contains(b.getBetrieb()+"|"+b.getKonsolidierungsjahr()))
				contextBetriebKontenVerwaltung.prevBetriebJahr = b;
		}

		// The dialog starts read-only and switches to update mode only below, when every condition
		// holds.
		contextBetriebKontenVerwaltung.setModeShow();

		Konsolidierungsjahr konsJahr = contextBetriebVerwaltung.konsJahrMap.get(contextBetriebVerwaltung.selectedValue.getKonsolidierungsjahr());
		// No matching Konsolidierungsjahr, or a closed one, keeps show mode.
		if (konsJahr != null && !konsJahr.isAbgeschlossen()) {
			// Counts finished SI receipts, plus SV and KV receipts in GA mode; even one finished
			// receipt keeps show mode, and the status bar reports the count.
			int count = this.serviceProvider.getBetriebService().countBetriebJahrFertigeSIBelege(contextBetriebKontenVerwaltung.betrieb,null);
			if (contextBetriebVerwaltung.mandant.getAppmode() == AppMode.GA) {
				count += this.serviceProvider.getBetriebService().countBetriebJahrFertigeSVBelege(contextBetriebKontenVerwaltung.betrieb,null);
				count += this.serviceProvider.getBetriebService().countBetriebJahrFertigeKVBelege(contextBetriebKontenVerwaltung.betrieb,null);
			}
			if (count == 0) {
				contextBetriebKontenVerwaltung.setModeUpdate();
			} else {
				contextBetriebKontenVerwaltung.getWindow().setStatusText("Keine Änderungen möglich, da "+count+" Belege fertig gemeldet sind.");
			}
		}
		
		contextBetriebKontenVerwaltung.bkTree = this.serviceProvider.getBetriebService().getBetriebsKontenTree(contextBetriebKontenVerwaltung.betrieb);
		contextBetriebKontenVerwaltung.rowFilter = new BetriebsKontoRowFilter(contextBetriebKontenVerwaltung);
		// The clone must be taken after loading, because it is the baseline hasChanges compares
		// with; it is only renewed by doSave.
		contextBetriebKontenVerwaltung.origBkTree = PojoHelper.createPojoClone(contextBetriebKontenVerwaltung.bkTree);
		contextBetriebKontenVerwaltung.openBetriebKontenLines = new ArrayList<>();
		// XmlTableSettings entfernen
		XmlTableSettings.clear("tblBetriebsKonten");
		// initTable must come first because initButtons reads the row count of the new model.
		initTable(contextBetriebKontenVerwaltung);
		initButtons(contextBetriebKontenVerwaltung);
	}

	@Override
	public void onUpdateContext(B2Action action, B2DialogContext newContext)
			throws FileNotFoundException, InvalidFormatException, TransformatorException, DatabaseException, IOException,
			NoSuchMethodException, SecurityException, IllegalAccessException, InvocationTargetException,
			InstantiationException, ParseException, ServiceValidationException {

	}

	@Override
	public boolean beforeRemoveContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack)
			throws Exception {
		// Only the prompt is tied to this dialog; for any other context on top of the stack the
		// removal is simply confirmed.
		if (contextStack.peek() instanceof ContextBetriebKontenVerwaltung) {
			ContextBetriebKontenVerwaltung context = (ContextBetriebKontenVerwaltung) contextStack.peek();
			if (hasChanges(context)) {
				// YES saves and then closes, NO discards and closes, CANCEL or closing the prompt keeps
				// the dialog open.
				int mr = JOptionPane.showConfirmDialog(context.getController().getWindow(context).getContainer(), "Die eingegebenen Daten wurden noch nicht gespeichert.\n\nMöchten Sie die Daten jetzt speichern?","Betriebskontenplan speichern?",JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
				if (mr == JOptionPane.YES_OPTION) {
					// After saving, the method returns true and the dialog closes; an exception
					// from doSave propagates out of this method instead.
					doSave(context);
				}
				else
				if (mr != JOptionPane.NO_OPTION) {
					// Abbruch verweigern
					return false;
				}
			}
		}

		// Abbruch bestätigen
		return true;
	}

	/**
	 * The table shows the tree flattened by getAllChildren. A selection that is no longer in the
	 * new list is cleared, and the reset button depends on that.
	 */
	private void initTable(ContextBetriebKontenVerwaltung context) throws DatabaseException {
		context.model = new XmlTableModel<>(context.bkTree.getAllChildren());
		if (context.selectedValue!=null && context.model.getRowIndexFrom(context.selectedValue)==-1) {
			context.selectedValue = null;
		}
	}

	/**
	 * The flags come only from the mode, the model and prevBetriebJahr; init, add, show, change
	 * and delete are always hidden here.
	 */
	private void initButtons(ContextBetriebKontenVerwaltung context) {
		context.isBtnSpeichernVisible = context.isModeUpdate();
		context.isBtnImportVisible = context.isModeUpdate();
		context.isBtnExportVisible = context.model.getRowCount()>0;
		context.isBtnInitVisible = false;
		context.isBtnCopyVisible = context.isModeUpdate() && context.prevBetriebJahr!=null;
		// Reset is offered only in update mode, with no row selected and at least one row present.
		context.isBtnResetVisible = context.selectedValue==null && context.isModeUpdate() && context.model.getRowCount()>0;
		context.isBtnHinzufuegenVisible = false;
		context.isBtnAnzeigenVisible = false;
		context.isBtnAendernVisible = false;
		context.isBtnLoeschenVisible = false;
	}
	
	private void doImport(ContextBetriebKontenVerwaltung context, TransformationsRegel regel, boolean overwriteData) throws IOException, InvalidFormatException, DatabaseException, NoSuchMethodException, SecurityException, IllegalAccessException, InvocationTargetException, InstantiationException, ParseException, ServiceValidationException {
		// A null file name means the user cancelled the file dialog.
		String fileName = Methods.showImportFileOpenDialog(context, context.user, context.getCaption(), "Import", "|xlsx|xls|", true);
		if (fileName==null) {
			context.getWindow().setStatusText("Vorgang abgebrochen.");
			return; // -------- >>
		}
		InputStream inputStream = new BufferedInputStream(new FileInputStream(fileName));
		if (inputStream!=null)
		{		
			try {
				// A rule with a non-blank name rewrites the file through Transformator, using the
				// rule's lines from the service. The original stream is closed and replaced, so
				// the finally block closes the transformed stream.
				if (regel!=null && !regel.getName().trim().isEmpty()) {
					InputStream transformedStream = Transformator.process(inputStream, regel, this.serviceProvider.getTransformationsRegelService().getAllZeilen(regel), null);
					inputStream.close();
					inputStream = transformedStream;
				}
				List<BetriebsKonto> bkList = ExcelPojoImport.importStream(BetriebsKonto.class, inputStream);
				KontenArt kontenArt = null;
				List<String> messages = new ArrayList<>();
				// Matches alphanumeric segments separated by a single dot or whitespace: "A.II 1"
				// matches, while "A..1" does not.
				Pattern ausweisPattern = Pattern.compile("^([A-Za-z0-9]+?[\\.\\s])*?[A-Za-z0-9]+?$");
				Pattern dupWhiteSpacePattern = Pattern.compile("(\\s\\s)");
				for (BetriebsKonto bk : bkList) {
					if (bk.getAusweis()!=null) {
						// A row whose Ausweis names a KontenArt other than the current one starts
						// a new section, and all later rows get that KontenArt. Repeating the
						// current name falls into the else branch and is handled like an ordinary
						// Ausweis.
						if (KontenArt.has(bk.getAusweis()) && !KontenArt.valueOf(bk.getAusweis()).equals(kontenArt))
							kontenArt = KontenArt.valueOf(bk.getAusweis());
						else {
							// Trims the value and strips one trailing dot: "A.1. " becomes "A.1".
							String ausweis = bk.getAusweis().trim().replaceAll("\\.$","");
							// Repeats until no two whitespace characters remain side by side: "A
							// 1" (three spaces) becomes "A  1" and then "A 1".
							for (Matcher m = dupWhiteSpacePattern.matcher(ausweis); m.find(); m = dupWhiteSpacePattern.matcher(ausweis)) {
								ausweis = m.replaceAll(" ");
							}
							// An invalid Ausweis is still stored; it only adds a message, and any
							// message stops the import below.
							if (!ausweisPattern.matcher(ausweis).matches()) {
								messages.add("Ungültige Ausweisziffer: "+ausweis);
							}
							bk.setAusweis(ausweis);
						}
					}
					// Each row before the first KontenArt row adds this message again, so the same
					// text can appear many times.
					if (kontenArt==null)
						messages.add("Kontenart AKTIVA, PASSIVA oder GUV erforderlich.");
					bk.setKontenArt(kontenArt);
				}
				
				// The new tree is built with the mandant's position plan lines; loading and the
				// structure check both return messages, which are added to the list.
				BetriebsKontenTree bkTree = new BetriebsKontenTree(context.betrieb, this.serviceProvider.getPlanwerkService().getPositionenPlanZeilen(context.mandant));
				messages.addAll(bkTree.loadBetriebsKonten(bkList));
				messages.addAll(bkTree.checkTreeStructure());
				// Any message rejects the whole import and leaves context.bkTree unchanged.
				// Messages are numbered from 1 in insertion order (two messages get keys 1 and 2)
				// for the error dialog.
				if (!messages.isEmpty()) {
					context.errorRows = new LinkedHashMap<>();
					for (String m : messages) {
						context.errorRows.put(context.errorRows.size()+1, new Exception(m));
					}
					context.getWindow().pushContext("MAIN",new ContextBelegFehler());
					context.getWindow().setStatusText("Fehler beim Import des Betriebskontenplans.");
				} else {
					// The imported tree is only in memory; origBkTree is not touched, so
					// hasChanges reports a change until it is saved.
					context.bkTree = bkTree;
					context.getWindow().setStatusText("Betriebskontenplan importiert.");
					// XmlTableSettings entfernen
					XmlTableSettings.clear("tblBetriebsKonten");
				}
			} catch (TransformatorException e) {
				ContextTransformationsRegelFehler contextTRF = new ContextTransformationsRegelFehler();
				contextTRF.transformatorException = e;
				context.getWindow().pushContext("MAIN",contextTRF);
				// The exception is logged only when the protocol level is below WARNING, that is,
				// more verbose.
				if (B2Protocol.getInstance().getLevel().intValue() < Level.WARNING.intValue())
					B2Protocol.getInstance().error(e);
				context.getWindow().setStatusText("Fehler beim Import des Betriebskontenplans.");
			} finally {
				inputStream.close();
			}
		}
	}

	private void doExport(ContextBetriebKontenVerwaltung context) {
		// Subtitle "mandant-betrieb-jahr", for example "M1-B7-2024", passed to the export file
		// dialog.
		String subtitle = context.mandant.getMandant()+"-"+context.betrieb.getBetrieb()+"-"+context.betrieb.getKonsolidierungsjahr();
		String fileName = Methods.showExportFileOpenDialog(context, context.user, context.getCaption(), subtitle, "Export", "xlsx;xls", true, true, null);
		if (fileName==null) {
			context.getWindow().setStatusText("Vorgang abgebrochen.");
			return; // -------- >>
		}
		try (OutputStream os = new BufferedOutputStream(new FileOutputStream(fileName))) {
			// The extension is checked ignoring case: "plan.xlsx" gives XLSX, and any other name
			// gives XLS.
			ExcelPojoExport<BetriebsKonto> epe = new ExcelPojoExport<>(os, fileName.toUpperCase().endsWith(".XLSX") ? ExcelFormat.XLSX : ExcelFormat.XLS);

			if (context.mandant.getAppmode() == AppMode.KR) {
				epe.addSuppressedColumns("Position", "Bezeichnung der Position");
			}

			epe.run("Kontenplan", context.bkTree.getAllChildren());

		} catch (Exception e) {
			// Every failure is turned into a RuntimeException that names the file, so the status
			// text and the opening of the document run only after a successful write.
			throw new RuntimeException("Datei \""+fileName+"\" konnte nicht erstellt werden.\n\n"+e.getMessage(),e);
		}
		context.getWindow().setStatusText("Betriebskontenplan nach \""+fileName+"\" exportiert.");
		Methods.openDocument(fileName);
	}
	
	/**
	 * Nothing is sent when there are no changes. The tree returned by the service becomes both the
	 * current tree and, cloned, the new baseline.
	 */
	private void doSave(ContextBetriebKontenVerwaltung context) throws DatabaseException, ServiceValidationException {
		if (hasChanges(context)) {
			context.bkTree = this.serviceProvider.getBetriebService().updateBetriebsKontenTree(context.user,context.bkTree);
			context.origBkTree = PojoHelper.createPojoClone(context.bkTree);
		}
	}

	/**
	 * Compares the flattened lists by size first (5 against 4 entries is a change at once), then
	 * position by position with completeEquals, so a reordering also counts as a change.
	 */
	private boolean hasChanges(ContextBetriebKontenVerwaltung context) {
		List<BetriebsKonto> bkList = context.bkTree.getAllChildren();
		List<BetriebsKonto> origBkList = context.origBkTree.getAllChildren();
		if (bkList.size() != origBkList.size()) {
			return true;
		}
		for (int i=0 ; i<bkList.size() ; i++) {
			if (!bkList.get(i).completeEquals(origBkList.get(i))) {
				return true;
			}
		}
		return false;
	}				
	
	/*
	 * Actions
	 */
	
	public void selectionChanged(ContextBetriebKontenVerwaltung context) {
		// The selection affects whether the reset button is shown.
		initButtons(context);
	}

	public void kontoBearbeiten(ContextBetriebKontenVerwaltung context) {
		
	}

	/**
	 * The dialog is closed only after doSave returns; if saving throws, it stays open.
	 */
	public void save(ContextBetriebKontenVerwaltung context) throws ServiceException {
		doSave(context);
		context.getWindow().popContext("MAIN");
	}

	/**
	 * The pushed context gets no account here; CtrlBetriebKonto fills in user and mandant and
	 * picks the mode from the operation code. The same holds for the three methods below.
	 */
	public void showKonto(ContextBetriebKontenVerwaltung context) {
		context.getWindow().pushContext("MAIN",new ContextBetriebKonto());
	}
	
	public void insertKonto(ContextBetriebKontenVerwaltung context) {
		context.getWindow().pushContext("MAIN",new ContextBetriebKonto());
	}

	public void updateKonto(ContextBetriebKontenVerwaltung context) {
		context.getWindow().pushContext("MAIN",new ContextBetriebKonto());
	}

	public void deleteKonto(ContextBetriebKontenVerwaltung context) {
		context.getWindow().pushContext("MAIN",new ContextBetriebKonto());
	}
	
	public void search(ContextBetriebKontenVerwaltung context) throws DatabaseException {
		initTable(context);
		initButtons(context);
	}
	
	/**
	 * Replaces the in-memory tree with the previous year's accounts loaded from the service;
	 * nothing is saved until save runs. Without a previous year it does nothing.
	 */
	public void copyKonten(ContextBetriebKontenVerwaltung context) throws Exception {
		if (context.prevBetriebJahr!=null) {
			BetriebsKontenTree bkTreePrev = this.serviceProvider.getBetriebService().getBetriebsKontenTree(context.prevBetriebJahr);
			context.bkTree.clear();
			context.bkTree.loadBetriebsKonten(bkTreePrev.getAllChildren());
			initTable(context);
			initButtons(context);
			context.getWindow().setStatusText("Kontenplan aus Jahr "+context.prevBetriebJahr.getKonsolidierungsjahr()+" kopiert.");
		}
	}
	
	/**
	 * Leaves only the three top lines AKTIVA, PASSIVA and GUV with lfdNr 1 to 3, not saved until
	 * save runs.
	 */
	public void resetKonten(ContextBetriebKontenVerwaltung context) throws Exception {
		context.bkTree.clear();
		
		BetriebsKonto bkAktiva = new BetriebsKonto();
		bkAktiva.setAusweis(KontenArt.AKTIVA.name());
		bkAktiva.setKontenArt(KontenArt.AKTIVA);
		bkAktiva.setLfdNr(1);
		context.bkTree.getRoot().addChild(bkAktiva);
		
		BetriebsKonto bkPassiva = new BetriebsKonto();
		bkPassiva.setAusweis(KontenArt.PASSIVA.name());
		bkPassiva.setKontenArt(KontenArt.PASSIVA);
		bkPassiva.setLfdNr(2);
		context.bkTree.getRoot().addChild(bkPassiva);

		BetriebsKonto bkGuv = new BetriebsKonto();
		bkGuv.setAusweis(KontenArt.GUV.name());
		bkGuv.setKontenArt(KontenArt.GUV);
		bkGuv.setLfdNr(3);
		context.bkTree.getRoot().addChild(bkGuv);

		initTable(context);
		initButtons(context);
		context.getWindow().setStatusText("Kontenplan zurückgesetzt.");
	}

	public void importieren(ContextBetriebKontenVerwaltung context) throws Exception {
		// Second pass: the rule chosen in ContextTransformationsRegelAuswahl is applied. On the
		// first pass, the selection dialog is pushed only for more than one rule; with zero or one
		// rule, the file is imported directly without a rule.
		if (context.getAction().getActionObject() instanceof ContextTransformationsRegelAuswahl) {
			// Import nach TransformationsRegelAuswahl
			ContextTransformationsRegelAuswahl ctra = (ContextTransformationsRegelAuswahl) context.getAction().getActionObject();
			doImport(context, ctra.selectedValue, ctra.overwriteData);			
			initTable(context);
			initButtons(context);
		}
		else {
			// Importmöglichkeiten anbieten
			List<TransformationsRegel> transformationsRegelList = this.serviceProvider.getTransformationsRegelService().getAll(context.user, context.bkTree);
			if (transformationsRegelList.size()>1) {
				context.getWindow().pushContext("MAIN",new ContextTransformationsRegelAuswahl());
			} else {
				doImport(context, null, true);
				initTable(context);
				initButtons(context);
			}
		}
	}

	public void exportieren(ContextBetriebKontenVerwaltung context) throws FileNotFoundException {
		doExport(context);
	}
	
	public void toggleAll(ContextBetriebKontenVerwaltung context) {
		// With nothing open, every line whose Ausweis is a KontenArt name is expanded; otherwise
		// all lines are collapsed.
		if (context.openBetriebKontenLines.isEmpty()) {
			for (int i=0 ; i<context.model.getRowCount() ; i++) {
				BetriebsKonto bk = context.model.getRowValue(i);
				if (KontenArt.has(bk.getAusweis()))
					context.openBetriebKontenLines.add(bk.getAusweis());
			}
		}
		else
			context.openBetriebKontenLines.clear();
		initButtons(context);
	}

	public void toggleDetail(ContextBetriebKontenVerwaltung context) {
		Object o = context.getAction().getActionObject();
		// Flips one line between open and closed by its Ausweis; an action object that is not a
		// BetriebsKonto changes nothing.
		if (o instanceof BetriebsKonto) {
			BetriebsKonto bk = (BetriebsKonto) o;
			if (context.openBetriebKontenLines.contains(bk.getAusweis()))
				context.openBetriebKontenLines.remove(bk.getAusweis());
			else
				context.openBetriebKontenLines.add(bk.getAusweis());
		}
		initButtons(context);
	}

	public String getDblClickAction(ContextBetriebKontenVerwaltung context) {
		// initButtons always hides the change button, so a double-click always resolves to
		// "!show".
		if (context.isBtnAendernVisible)
			return "!update";
		else
			return "!show";
	}

	
	public Icon getButtonIconAll(ContextBetriebKontenVerwaltung context) {
		return context.openBetriebKontenLines.isEmpty() ? Images.IMG_PLUS_8x8 : Images.IMG_MINUS_8x8;
	}

	public Icon getButtonIcon(ContextBetriebKontenVerwaltung context, BetriebsKonto value) {
		if (value.getKontenArt()==null)
			return null;
		// The lookup uses the KontenArt name, the same strings toggleAll stores; a line with no
		// KontenArt gets no icon.
		return context.openBetriebKontenLines.contains(value.getKontenArt().name()) ? Images.IMG_MINUS_8x8 : Images.IMG_PLUS_8x8;
	}

	public String getButtonName(BetriebsKonto value) {
		// The name depends on the account's hashCode, so it follows whatever hashCode returns for
		// these objects.
		return "btn"+value.hashCode();
	}

	public boolean isDetailButtonVisible(BetriebsKonto value) {
		// Only KontenArt top lines that have children get an expand button.
		return (KontenArt.has(value.getAusweis()) && value.hasChildren());
	}

	public Font getFont(ContextBetriebKontenVerwaltung context, BetriebsKonto value) {
		// KontenArt top lines are bold, and all other lines use the normal font.
		if (KontenArt.has(value.getAusweis()))
			return LookAndFeel.getInstance().getDefaultFontBold();
		return LookAndFeel.getInstance().getDefaultFont();
	}

}
