/*
 * Holds the shared state of the betrieb management screen bound to "betriebVerwaltung.xml": the
 * table model of BetriebJahr rows, the selected row, and the fields BetriebJahrRowFilter reads on
 * each evaluation (openBetriebLines, countBetriebe, filter, selectedKonsArt). The filter reads
 * those fields live, so a change to them shows in the table once the rows are filtered again.
 * CtrlBetriebAendern takes user, mandant and a clone of selectedValue from here when the edit
 * dialog opens.
 */
package de.ixnovo.kondad2.client.betrieb;

import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.client.DialogController;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.PeriodenStatus;
import de.ixnovo.kondad2.pojo.User;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ContextBetriebVerwaltung extends B2XmlContext {
	// fuer Speichern, ServiceDir
	public User user;
	public Mandant mandant;
	// aktuelle Periode des Mandanten
	public PeriodenStatus periodenStatus;

	// tree model
	public XmlTableModel<BetriebJahr> model;

	// custom filter for konsJahr as parent
	public BetriebJahrRowFilter rowFilter;

	// selected row in jtable
	public BetriebJahr selectedValue;

	// betriebe whose lines are expanded
	public List<String> openBetriebLines;

	// count per betrieb
	public Map<String, Integer> countBetriebe;

	// filter for konsolidierungsjahr, betrieb, bezeichnung
	public String filter;

	public Map<String, Konsolidierungsjahr> konsJahrMap;
	public TreeSet<String> betriebJahreMitKontenList;
	public List<String> leistungszahlenFlags;
	public List<String> ableitungenFlags;
	public List<String> ableitungsBegriffeFlags;

	/**
	 * Holds KonsolidierungsArt enum names, which the row filter compares with name(). It must be
	 * set before rows that carry a Konsolidierungsart are filtered.
	 */
	public Set<String> selectedKonsArt;

	public boolean isBtnKonsArtVVisible;
	public boolean isBtnKonsArtEVisible;
	public boolean isBtnKonsArtKVisible;
	public boolean isBtnKonsArtNVisible;
	public boolean isBtnKonsArtFVisible;
	public boolean darfKonzernVerwalten;
	public boolean darfKonzernAnzeigen;
	public boolean isBtnAendernVisible;
	public boolean isBtnKontenplanVisible;
	public boolean isBtnAbleitungenVisible;
	public boolean isBtnAbleitungenEnabled;
	public boolean isBtnLeistungsplanVisible;
	public boolean isColumnBruttoVisible;
	public boolean isColumnAbleitungVisible;
	public boolean isColumnLeistungsplanVisible;

	public ContextBetriebVerwaltung() {
		super(DialogController.getInstance(), "betriebVerwaltung.xml");
	}
}
