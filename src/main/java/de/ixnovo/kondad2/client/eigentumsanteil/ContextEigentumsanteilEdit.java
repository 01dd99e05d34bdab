package de.ixnovo.kondad2.client.eigentumsanteil;

import de.ixnovo.jGoodies.B2XmlInternalFrameContext;
import de.ixnovo.kondad2.client.DialogController;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.EigentumsAnteil;
import de.ixnovo.kondad2.pojo.Mandant;

import java.util.Collection;

/**
 * Bearbeitung eines Eigentumsanteils, hier nur so weit, wie die Betrieb-Auswahl
 * (ContextBetriebAuswahl) sie als Eltern liest; ihr einziger Knopf öffnet diese Auswahl.
 */
public class ContextEigentumsanteilEdit extends B2XmlInternalFrameContext {
    /**
     * Set by the code that opens this mask; read by the Betrieb-Auswahl as its parent.
     */
    public Mandant mandant;
    // die Betriebe, aus denen die Auswahl anbietet
    public Collection<BetriebJahr> betriebeList;
    /**
     * Receives the chosen Betrieb when the Betrieb-Auswahl returns with "!select".
     */
    public EigentumsAnteil editValue;
    public BetriebJahr mutterKonzern;
    public BetriebJahr fremdKonzern;

    public ContextEigentumsanteilEdit() {
        // Layout comes from eigentumsanteilEdit.xml.
        super(DialogController.getInstance(), "eigentumsanteilEdit.xml");
    }
}
