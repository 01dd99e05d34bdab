package de.ixnovo.kondad2.client.faelle;

import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.kondad2.client.DialogController;
import de.ixnovo.kondad2.client.beleg.ContextBeleg;

/**
 * Die Fälle zu einem Beleg im Stapel RIGHT. Die Betrieb-Auswahl öffnet sie nur mit der Lizenz
 * FAELLE, die hier nie erteilt ist (LizenzService); daher nur das Feld, das sie setzt, ohne Ansicht.
 */
public class ContextFallVerwaltung extends B2DialogContext {
    /**
     * The Beleg these Fälle belong to, set by the code that opens this context.
     */
    public ContextBeleg contextBeleg;

    public ContextFallVerwaltung() {
        // No layout file, unlike the other contexts; only the dialog controller is passed.
        super(DialogController.getInstance());
    }
}
