package de.ixnovo.kondad2.client.main.grunddaten;

import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.kondad2.client.DialogController;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.PeriodenStatus;
import de.ixnovo.kondad2.pojo.User;

/**
 * Menü Grunddaten: öffnet Ableitungsbegriffe, Beziehungsplan/Betragstypen, Leistungsdaten und
 * Personen/Gremien/Funktionen, die diese Felder als Eltern lesen.
 */
public class ContextGrunddaten extends B2XmlContext {
    public User user;
    public Mandant mandant;
    // aktuelle Periode des Mandanten (oder null); ihr Jahr ist vorgewählt und hervorgehoben
    public PeriodenStatus periodenStatus;
    /**
     * Filled from the same PeriodenStatus as periodenStatus when opened from the start page.
     */
    public PeriodenStatus aktivePeriode;

    public ContextGrunddaten() {
        // Layout comes from grunddaten.xml.
        super(DialogController.getInstance(), "grunddaten.xml");
    }
}
