/*
 * Fills a newly opened Beleg context from the Betrieb selection that led to it, and turns its
 * fields into display texts. onInitContext reads the context of the window's current action. When
 * that context is a ContextBetriebAuswahl, it copies the Belegart and the Betrieb, plus the
 * Gegenbetrieb and Startjahr only where the selection shows them. The text getters then read these
 * copied fields and yield an empty string for any that are still null.
 */
package de.ixnovo.kondad2.client.beleg;

import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.kondad2.client.betrieb.ContextBetriebAuswahl;
import de.ixnovo.kondad2.pojo.BetriebJahr;

/**
 * Controller des Belegs (ContextBeleg): übernimmt beim Öffnen die Wahl der Betrieb-Auswahl.
 */
public class CtrlBeleg extends B2SubCtrl {

    public CtrlBeleg() {
        super(ContextBeleg.class);
    }

    @Override
    public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) {
        ContextBeleg contextBeleg = (ContextBeleg) newContext;
        // Die Betrieb-Auswahl schließt sich vor dem Öffnen des Belegs; sie ist der Kontext der
        // laufenden Aktion (uebernehmen).
        B2Action action = contextBeleg.getWindow().getCurrentAction();
        // Any other or missing action leaves all fields at their defaults (null or false), so
        // every text below comes out empty.
        if (action != null && action.getContext() instanceof ContextBetriebAuswahl) {
            ContextBetriebAuswahl contextBetriebAuswahl = (ContextBetriebAuswahl) action.getContext();
            contextBeleg.selectedBelegArt = contextBetriebAuswahl.selectedBelegArt;
            contextBeleg.betrieb = contextBetriebAuswahl.betrieb;
            contextBeleg.isGegenbetriebVisible = contextBetriebAuswahl.isGegenbetriebVisible;
            // Gegenbetrieb and Startjahr are copied only when the selection marked them visible,
            // so a value left in a hidden selection field is not carried into the Beleg.
            if (contextBeleg.isGegenbetriebVisible)
                contextBeleg.gegenBetrieb = contextBetriebAuswahl.gegenBetrieb;
            contextBeleg.isStartJahrVisible = contextBetriebAuswahl.isStartJahrVisible;
            if (contextBeleg.isStartJahrVisible)
                contextBeleg.startJahr = contextBetriebAuswahl.startJahr;
        }
    }

    public String getBelegArtText(ContextBeleg context) {
        // A null Belegart gives an empty label. Otherwise key K1 with Bezeichnung B gives "K1 -
        // B".
        if (context.selectedBelegArt == null)
            return "";
        return context.selectedBelegArt.getKey() + " - " + context.selectedBelegArt.getBezeichnung();
    }

    public String getBetriebText(ContextBeleg context) {
        return getText(context.betrieb);
    }

    public String getGegenBetriebText(ContextBeleg context) {
        return getText(context.gegenBetrieb);
    }

    /**
     * Shared by Betrieb and Gegenbetrieb: the Betrieb number and Bezeichnung joined by one space,
     * or an empty string when nothing is set, as for a Gegenbetrieb that was never copied.
     */
    private static String getText(BetriebJahr betriebJahr) {
        if (betriebJahr == null)
            return "";
        return betriebJahr.getBetrieb() + " " + betriebJahr.getBezeichnung();
    }
}
