package de.ixnovo.kondad2.client.eigentumsanteil;

import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;

/**
 * Controller der Bearbeitung eines Eigentumsanteils (ContextEigentumsanteilEdit): öffnet die
 * Betrieb-Auswahl und übernimmt deren Auswahl als Betrieb des Eigentumsanteils.
 */
public class CtrlEigentumsanteilEdit extends B2SubCtrl {

    public CtrlEigentumsanteilEdit() {
        super(ContextEigentumsanteilEdit.class);
    }

    public void betriebAuswahl(ContextEigentumsanteilEdit context) {
        // The selection goes onto the MAIN stack and reports back through onUpdateContext.
        context.getWindow().pushContext("MAIN", new ContextBetriebAuswahl());
    }

    @Override
    public void onUpdateContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) {
        // Only "!select" applies the choice. oldContext is then cast to ContextBetriebAuswahl, and
        // both editValue objects must be non-null.
        if (opecod.equals("!select")) {
            ((ContextEigentumsanteilEdit) newContext).editValue.setBetrieb(((ContextBetriebAuswahl) oldContext).editValue.getBetrieb());
        }
    }
}
