package de.ixnovo.kondad2.client.main.konzern;

import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.kondad2.client.betrieb.ContextBetriebVerwaltung;
import de.ixnovo.kondad2.client.main.ContextMain;

/**
 * Controller des Menüs Konzern. Je Maske eine Aktion, die sie auf MAIN legt, und ihr Knopf in
 * konzern.xml (das Personenregister kommt mit seiner Maske hinzu).
 */
public class CtrlKonzern extends B2SubCtrl {

    public CtrlKonzern() {
        super(ContextKonzern.class);
    }

    @Override
    public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) {
        ContextKonzern contextKonzern = (ContextKonzern) newContext;
        if (oldContext instanceof ContextMain) {
            ContextMain contextMain = (ContextMain) oldContext;
            contextKonzern.user = contextMain.user;
            contextKonzern.mandant = contextMain.mandant;
            contextKonzern.periodenStatus = contextMain.periodenStatus;
        }
    }

    public void betriebe(ContextKonzern context) {
        context.getWindow().pushContext("MAIN", new ContextBetriebVerwaltung());
    }
}
