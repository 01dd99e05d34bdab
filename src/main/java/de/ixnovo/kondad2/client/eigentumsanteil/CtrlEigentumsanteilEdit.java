package de.ixnovo.kondad2.client.eigentumsanteil;

import de.ixnovo.ScreenItems2.B2SubCtrl;

/**
 * Controller der Bearbeitung eines Eigentumsanteils (ContextEigentumsanteilEdit): öffnet die
 * Betrieb-Auswahl.
 */
public class CtrlEigentumsanteilEdit extends B2SubCtrl {

    public CtrlEigentumsanteilEdit() {
        super(ContextEigentumsanteilEdit.class);
    }

    public void betriebAuswahl(ContextEigentumsanteilEdit context) {
        context.getWindow().pushContext("MAIN", new ContextBetriebAuswahl());
    }
}
