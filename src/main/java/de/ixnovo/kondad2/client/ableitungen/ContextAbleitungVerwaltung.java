/*
 * Holds the state of the Ableitung list view bound to "ableitungVerwaltung.xml". This covers the
 * user, Mandant and BetriebJahr, the entry list with its table model and row filter, the
 * selection, the filter text and the button flags. AbleitungRowFilter reads filter on each row
 * check. CtrlAbleitung copies user, mandant, betrieb, isGrunddatenMode, abList and selectedValue
 * from here into a ContextAbleitung when the edit dialog opens.
 */
package de.ixnovo.kondad2.client.ableitungen;

import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.client.DialogController;
import de.ixnovo.kondad2.client.gui.model.JahrListModel;
import de.ixnovo.kondad2.client.gui.model.KondadListSelectionModel;
import de.ixnovo.kondad2.pojo.Ableitung;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.PeriodenStatus;
import de.ixnovo.kondad2.pojo.User;

import java.util.List;
import java.util.Map;

import javax.swing.ListCellRenderer;

public class ContextAbleitungVerwaltung extends B2XmlContext {
	public User user;
	public Mandant mandant;
	public BetriebJahr betrieb;
	public BetriebJahr prevBetriebJahr;
	public PeriodenStatus aktivePeriode;
	public PeriodenStatus periodenStatus;
	public List<String> ableitungFlags;
	public List<String> abgeschlosseneKonsJahre;
	/**
	 * Handed by reference to the edit dialog, whose formula check works on a copy and leaves this
	 * list as it is.
	 */
	public List<Ableitung> abList;
	public List<Ableitung> origAbList;
	public XmlTableModel<Ableitung> model;
	public AbleitungRowFilter rowFilter;
	/**
	 * When null, the edit dialog creates a new Ableitung from mandant and betrieb instead of
	 * cloning this value.
	 */
	public Ableitung selectedValue;
	/**
	 * Null or empty shows every row; otherwise AbleitungRowFilter matches it ignoring case.
	 */
	public String filter;
	public Konsolidierungsjahr selectedJahr;
	public ListCellRenderer<?> listCellRenderer;
	public JahrListModel jahrListModel;
	public KondadListSelectionModel kondadListSelectionModel;
	public boolean isGrunddatenMode;
	public boolean darfGrunddatenVerwalten;
	public boolean darfGrunddatenAnzeigen;
	
	// button visibility and state
	public boolean isBtnSpeichernVisible;
	public boolean isBtnSpeichernEnabled;
	public boolean isBtnHinzufuegenEnabled;
	public boolean isBtnAendernEnabled;
	public boolean isBtnLoeschenEnabled;
	public boolean isBtnCopyVisible;
	public boolean isBtnResetVisible;
	public boolean isBtnImportVisible;
	public boolean isBtnExportVisible;
	public boolean isBtnUeberpruefenVisible;
	
	public Map<Object, Throwable> errorRows;
	
	public ContextAbleitungVerwaltung() {
		super(DialogController.getInstance(), "ableitungVerwaltung.xml");
	}
	
}
