package de.ixnovo.kondad2.client.eigentumsanteil;

import de.ixnovo.jGoodies.B2XmlInternalFrameContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.client.DialogController;
import de.ixnovo.kondad2.pojo.BetriebJahr;

import java.util.Set;

public class ContextBetriebAuswahl extends B2XmlInternalFrameContext {

    /**
     * Alle Betriebe des Mandanten (ohne Fremdkonzern)
     */
    public Set<BetriebJahr> alleBetriebe;
    
    /**
     * In der Tabelle ausgewählter Betrieb
     */
    public BetriebJahr selectedValue;

    /**
     * Aktuelle Auswahl des Betriebs
     */
    public BetriebJahr editValue;

    /**
     * Tabellenmodell der auswählbaren Betriebe
     */
    public XmlTableModel<BetriebJahr> model;

    
    /**
     * Set from the edit context. select rejects this Betrieb.
     */
    public BetriebJahr mutterKonzern;
    
    public BetriebJahr fremdKonzern;
    
    /**
     * True while nothing is selected in the table, so a Betrieb can be typed freely.
     */
    public boolean isBetriebEditable;
    /**
     * True only when editValue has a non-empty Betrieb.
     */
    public boolean isBtnSelectEnabled;
    
    public ContextBetriebAuswahl() {
        super(DialogController.getInstance(), "betriebAuswahl.xml");
    }
}
