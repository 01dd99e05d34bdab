/*
 * Loads the Belegarten for the start page and opens the screens that follow from it. onInitContext
 * fetches all Belegarten from the Beleg service through the injected ServiceProvider and
 * preselects the first. konzern, grunddaten and neuerBeleg each push a new context onto the MAIN
 * stack; the Konzern and Grunddaten controllers copy user, mandant and period from this context
 * when they open. The text getters format mandant, user, period and a Belegart for the layout.
 */
package de.ixnovo.kondad2.client.main;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.kondad2.client.betrieb.ContextBetriebAuswahl;
import de.ixnovo.kondad2.client.main.grunddaten.ContextGrunddaten;
import de.ixnovo.kondad2.client.main.konzern.ContextKonzern;
import de.ixnovo.kondad2.pojo.BelegArt;
import de.ixnovo.kondad2.server.ServiceProvider;

/**
 * Controller der Startseite (ContextMain): Konzern, Grunddaten und ein neuer Beleg der gewählten
 * BelegArt (die Betrieb-Auswahl).
 */
public class CtrlMain extends B2SubCtrl {

    /**
     * Set through setServiceProvider. onInitContext uses it, so it must be set before the start
     * page is initialised.
     */
    private ServiceProvider serviceProvider;

    public void setServiceProvider(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public CtrlMain() {
        super(ContextMain.class);
    }

    @Override
    public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws DatabaseException {
        ContextMain contextMain = (ContextMain) newContext;
        contextMain.belegArten = serviceProvider.getBelegService().getAllBelegArten();
        // With no Belegarten, selectedBelegArt stays null.
        if (!contextMain.belegArten.isEmpty())
            contextMain.selectedBelegArt = contextMain.belegArten.get(0);
    }

    public void konzern(ContextMain context) {
        context.getWindow().pushContext("MAIN", new ContextKonzern());
    }

    public void grunddaten(ContextMain context) {
        context.getWindow().pushContext("MAIN", new ContextGrunddaten());
    }

    public void neuerBeleg(ContextMain context) {
        context.getWindow().pushContext("MAIN", new ContextBetriebAuswahl());
    }

    public String getMandantText(ContextMain context) {
        // mandant and user must be set before the layout asks for these texts. Each text is the
        // number and the name joined by one space.
        return context.mandant.getMandant() + " " + context.mandant.getBezeichnung();
    }

    public String getUserText(ContextMain context) {
        return context.user.getUserid() + " " + context.user.getUsername();
    }

    public String getPeriodeText(ContextMain context) {
        // Without a current period the page shows "keine". Otherwise period P of
        // Konsolidierungsjahr J gives "P/J".
        if (context.periodenStatus == null)
            return "keine";
        return context.periodenStatus.getPeriode() + "/" + context.periodenStatus.getKonsolidierungsJahr();
    }

    public String getBelegArtText(BelegArt belegArt) {
        // The same "key - Bezeichnung" form as the Beleg label, here applied to each entry of the
        // Belegart list.
        return belegArt.getKey() + " - " + belegArt.getBezeichnung();
    }
}
