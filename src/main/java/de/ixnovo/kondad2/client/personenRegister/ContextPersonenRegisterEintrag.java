/*
 * Holds the state of the single-register-entry dialog bound to "personenRegisterEintrag.xml".
 * CtrlPersonenRegisterEintrag fills the lookup maps and selected objects when the dialog opens,
 * the dialog's pickers write the selected fields, and the controller copies their keys into
 * editValue before saving.
 */
package de.ixnovo.kondad2.client.personenRegister;

import de.ixnovo.jGoodies.B2XmlInternalFrameContext;
import de.ixnovo.kondad2.client.DialogController;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.GremienFunktion;
import de.ixnovo.kondad2.pojo.Gremium;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.PersonRecord;
import de.ixnovo.kondad2.pojo.PersonenRegisterEintrag;
import de.ixnovo.kondad2.shared.enumerations.ViewMode;

import java.util.Map;

public class ContextPersonenRegisterEintrag extends B2XmlInternalFrameContext {

    // Daten
    public Mandant mandant;
    public BetriebJahr selectedBetrieb;
    public Gremium selectedGremium;
    public GremienFunktion selectedGremienFunktion;
    public PersonRecord selectedPerson;
    public PersonRecord selectedVertreter;

    // Listen
    public Map<String, BetriebJahr> betriebList;
    /**
     * Keyed by gremium, funktion and personid respectively; the selected fields above are looked
     * up from these maps.
     */
    public Map<String, Gremium> gremienList;
    public Map<String, GremienFunktion> gremienFunktionenList;
    public Map<Long, PersonRecord> personenList;

    /**
     * Copy under edit; origValue keeps the row chosen in the overview, or a clone of a blank entry
     * when adding.
     */
    public PersonenRegisterEintrag editValue;
    public PersonenRegisterEintrag origValue;

    /**
     * Copied from the overview's selected view mode; its name picks the edit include file.
     */
    public ViewMode viewMode;

    // entsprechend Mode wird dieses Include für das Panel von XML gelesen
    public String editIncludeFile;

    /**
     * Konstruktor.
     */
    public ContextPersonenRegisterEintrag() {
        super(DialogController.getInstance(), "personenRegisterEintrag.xml");
    }
}
