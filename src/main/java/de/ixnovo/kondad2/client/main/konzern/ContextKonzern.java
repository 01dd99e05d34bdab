package de.ixnovo.kondad2.client.main.konzern;

import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.kondad2.client.DialogController;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.PeriodenStatus;
import de.ixnovo.kondad2.pojo.User;

/**
 * Menü Konzern: öffnet Betriebe und Personenregister, die diese Felder als Eltern lesen.
 */
public class ContextKonzern extends B2XmlContext {
    public User user;
    public Mandant mandant;
    // aktuelle Periode des Mandanten (oder null)
    public PeriodenStatus periodenStatus;

    public ContextKonzern() {
        // Layout comes from konzern.xml.
        super(DialogController.getInstance(), "konzern.xml");
    }
}
