package de.ixnovo.kondad2.client;

import de.ixnovo.jGoodies.B2XmlContext;

/**
 * Der Rahmen des Hauptfensters: der Stapel MAIN und rechts daneben der Stapel RIGHT (z.B. die
 * Fälle zu einem Beleg), den !toggleRightContext ein- und ausblendet. Die Statuszeile hat das
 * Fenster selbst.
 */
public class ContextFrame extends B2XmlContext {
    // Stapel RIGHT sichtbar
    public boolean isRightContextVisible;

    public ContextFrame() {
        // Binds this frame to the singleton DialogController and loads its layout from frame.xml.
        super(DialogController.getInstance(), "frame.xml");
    }
}
