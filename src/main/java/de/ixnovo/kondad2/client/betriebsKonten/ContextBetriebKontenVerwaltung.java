/*
 * Carries the shared state of the account-management dialog as public fields that callers read and
 * assign directly. The dialog is bound to betriebKontenVerwaltung.xml through
 * DialogController.getInstance(). BetriebsKontoRowFilter reads filter and openBetriebKontenLines
 * from here for every row it evaluates.
 */
package de.ixnovo.kondad2.client.betriebsKonten;

import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.client.DialogController;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.BetriebsKontenTree;
import de.ixnovo.kondad2.pojo.BetriebsKonto;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.User;

import java.util.List;
import java.util.Map;

public class ContextBetriebKontenVerwaltung extends B2XmlContext {
	public User	user;
	public Mandant mandant;
	public BetriebJahr betrieb;
	public BetriebJahr prevBetriebJahr;
	public BetriebsKontenTree bkTree;
	public BetriebsKontenTree origBkTree;
	public XmlTableModel<BetriebsKonto> model;
	public BetriebsKontoRowFilter rowFilter;
	public BetriebsKonto selectedValue;
	/**
	 * A null or empty value turns the text filter off.
	 */
	public String filter;
	/**
	 * Names of KontenArt constants whose rows stay visible; this must not be null while rows with
	 * a KontenArt are filtered.
	 */
	public List<String> openBetriebKontenLines;
	public boolean isBtnSpeichernVisible;
	public boolean isBtnAnzeigenVisible;
	public boolean isBtnHinzufuegenVisible;
	public boolean isBtnAendernVisible;
	public boolean isBtnLoeschenVisible;
	public boolean isBtnCopyVisible;
	public boolean isBtnInitVisible;
	public boolean isBtnResetVisible;
	public boolean isBtnImportVisible;
	public boolean isBtnExportVisible;
	public boolean isColumnPositionVisible;
	public Map<Object, Throwable> errorRows;
	
	public ContextBetriebKontenVerwaltung() {
		super(DialogController.getInstance(), "betriebKontenVerwaltung.xml");
	}

}
