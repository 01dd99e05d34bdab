/*
 * Holds the state of the person-register overview bound to "personenRegisterVerwaltung.xml". The
 * table model rows are filtered by RowFilterBGP or RowFilterPBG, which read the filter selections
 * and the lists of expanded lines stored here. When the entry dialog opens,
 * CtrlPersonenRegisterEintrag takes mandant, selectedViewMode and selectedValue from this context.
 */
package de.ixnovo.kondad2.client.personenRegister;

import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.client.DialogController;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.GremienFunktion;
import de.ixnovo.kondad2.pojo.Gremium;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.PersonRecord;
import de.ixnovo.kondad2.pojo.PersonenRegisterEintrag;
import de.ixnovo.kondad2.pojo.User;
import de.ixnovo.kondad2.shared.enumerations.ViewMode;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContextPersonenRegisterVerwaltung extends B2XmlContext {

    public User user;
    public Mandant mandant;

    /**
     * Read when the entry dialog opens: null there means a new entry is created, otherwise this
     * row is copied for editing.
     */
    public PersonenRegisterEintrag selectedValue;

    // Liste im Model
    public XmlTableModel<PersonenRegisterEintrag> model;

    // Filter Betrieb
    public BetriebJahr selectedFilterBetrieb;
    /**
     * Choices for the Betrieb filter; selectedFilterBetrieb limits rows to its betrieb code in
     * both row filters.
     */
    public Set<BetriebJahr> filterBetriebList;

    // Filter Person
    public PersonRecord selectedFilterPerson;
    /**
     * Choices for the person filter; selectedFilterPerson limits rows by personid.
     */
    public Set<PersonRecord> filterPersonList;

    // Ansichtsmodus
    public ViewMode selectedViewMode;
    public List<ViewMode> viewModeList;

    // Filter BGP
    public RowFilterBGP rowFilterBGP;
    // Filter PBG
    public RowFilterPBG rowFilterPBG;

    // Listen
    public Map<String, BetriebJahr> betriebList;
    public Map<String, Gremium> gremienList;
    public Map<String, GremienFunktion> gremienFunktionenList;
    public Map<Long, PersonRecord> personenList;

    // liste aller aufgeklappten Betriebe
    public List<String> openBetriebLines;
    // liste aller aufgeklappten Gremien
    public List<String> openGremiumLines;
    // liste aller aufgeklappten Personen
    public List<Long> openPersonLines;

    // controls
    public boolean isBtnPersonenRegisterEintragErstellenVisible;
    public boolean isBtnPersonenRegisterEintragAendernVisible;
    public boolean isBtnPersonenRegisterEintragLoeschenVisible;
    public boolean isBtnImportVisible;
    public boolean isBtnExportVisible;

    /**
     * Konstruktor.
     */
    public ContextPersonenRegisterVerwaltung() {
        super(DialogController.getInstance(), "personenRegisterVerwaltung.xml");
    }
}
