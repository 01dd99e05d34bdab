package de.ixnovo.kondad2.client.main;

import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.kondad2.client.DialogController;
import de.ixnovo.kondad2.pojo.BelegArt;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.PeriodenStatus;
import de.ixnovo.kondad2.pojo.User;

import java.util.List;

import javax.swing.tree.TreePath;

/**
 * Die Startseite im Stapel MAIN: Mandant, Benutzer und aktuelle Periode; von hier öffnen Konzern,
 * Grunddaten und ein neuer Beleg der gewählten BelegArt (die Betrieb-Auswahl liest diese Felder).
 */
public class ContextMain extends B2XmlContext {
    // vom Start gesetzt
    public User user;
    /**
     * getMandantText dereferences this field, so it must be set before the page is shown.
     */
    public Mandant mandant;
    // aktuelle Periode des Mandanten (oder null)
    public PeriodenStatus periodenStatus;

    // die BelegArten und die gewählte für einen neuen Beleg
    public List<BelegArt> belegArten;
    /**
     * Preselected by CtrlMain as the first BelegArt; stays null when there are none.
     */
    public BelegArt selectedBelegArt;

    // betriebliche Sicht: der Betrieb im gewählten Knoten von treePath gilt als vorgewählt
    public boolean betrieblicheSicht;
    /**
     * Used together with betrieblicheSicht; the Betrieb of the selected node is held in betrieb.
     */
    public TreePath treePath;
    public BetriebJahr betrieb;

    public ContextMain() {
        // Layout comes from main.xml.
        super(DialogController.getInstance(), "main.xml");
    }
}
