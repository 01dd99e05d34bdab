/*
 * Fills the Grunddaten menu from the start page and opens its four masks. onInitContext copies
 * user, mandant and period only when the previous context is a ContextMain; opened from anywhere
 * else, these fields stay null. Each action pushes a new, empty context onto the MAIN stack above
 * this menu.
 */
package de.ixnovo.kondad2.client.main.grunddaten;

import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.kondad2.client.leistungsdaten.ContextLeistungsdatenVerwaltung;
import de.ixnovo.kondad2.client.ableitungen.ContextAbleitungVerwaltung;
import de.ixnovo.kondad2.client.beziehungsPlan.ContextBeziehungsplanBetragstypVerwaltung;
import de.ixnovo.kondad2.client.main.ContextMain;
import de.ixnovo.kondad2.client.personenGremienFunktionen.ContextPersonenGremienFunktionenVerwaltung;

/**
 * Controller des Menüs Grunddaten. Je Maske eine Aktion, die sie auf MAIN legt, und ihr Knopf in
 * grunddaten.xml.
 */
public class CtrlGrunddaten extends B2SubCtrl {

    public CtrlGrunddaten() {
        super(ContextGrunddaten.class);
    }

    @Override
    public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) {
        ContextGrunddaten contextGrunddaten = (ContextGrunddaten) newContext;
        if (oldContext instanceof ContextMain) {
            ContextMain contextMain = (ContextMain) oldContext;
            contextGrunddaten.user = contextMain.user;
            contextGrunddaten.mandant = contextMain.mandant;
            // Both period fields receive the same PeriodenStatus object, so they refer to one
            // instance until one of them is reassigned.
            contextGrunddaten.periodenStatus = contextMain.periodenStatus;
            contextGrunddaten.aktivePeriode = contextMain.periodenStatus;
        }
    }

    public void leistungsdaten(ContextGrunddaten context) {
        // A new context on each call, so the mask starts without state from an earlier visit.
        context.getWindow().pushContext("MAIN", new ContextLeistungsdatenVerwaltung());
    }

    public void personenGremienFunktionen(ContextGrunddaten context) {
        context.getWindow().pushContext("MAIN", new ContextPersonenGremienFunktionenVerwaltung());
    }

    public void ableitungsbegriffe(ContextGrunddaten context) {
        context.getWindow().pushContext("MAIN", new ContextAbleitungVerwaltung());
    }

    public void beziehungsplan(ContextGrunddaten context) {
        context.getWindow().pushContext("MAIN", new ContextBeziehungsplanBetragstypVerwaltung());
    }
}
