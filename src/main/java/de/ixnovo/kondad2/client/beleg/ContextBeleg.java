package de.ixnovo.kondad2.client.beleg;

import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.kondad2.client.DialogController;
import de.ixnovo.kondad2.client.faelle.ContextFallVerwaltung;
import de.ixnovo.kondad2.pojo.BelegArt;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;

/**
 * Der Beleg im Stapel MAIN, wie ihn die Betrieb-Auswahl öffnet: zeigt, welcher Beleg begonnen
 * wird (Belegart, Betrieb, Gegenbetrieb, Startjahr); Zurück schließt ihn.
 */
public class ContextBeleg extends B2XmlContext {
    // aus der Betrieb-Auswahl
    public BelegArt selectedBelegArt;
    /**
     * Stays null when the Beleg is opened from anything but the Betrieb-Auswahl, and
     * getBetriebText then shows "".
     */
    public BetriebJahr betrieb;
    /**
     * Only filled when isGegenbetriebVisible is true; otherwise it stays null and displays as "".
     */
    public BetriebJahr gegenBetrieb;
    /**
     * Only filled when isStartJahrVisible is true.
     */
    public Konsolidierungsjahr startJahr;
    public boolean isGegenbetriebVisible;
    public boolean isStartJahrVisible;

    // die Fälle zum Beleg im Stapel RIGHT (nur mit Lizenz)
    public ContextFallVerwaltung contextFallVerwaltung;

    public ContextBeleg() {
        // Layout and behaviour come from beleg.xml, registered with the shared DialogController
        // instance.
        super(DialogController.getInstance(), "beleg.xml");
    }
}
