package de.ixnovo.kondad2.client;

import de.ixnovo.ScreenItems2.B2SubCtrl;

/**
 * Controller des Rahmens (ContextFrame).
 */
public class CtrlFrame extends B2SubCtrl {

    public CtrlFrame() {
        // Ties this controller to contexts of class ContextFrame.
        super(ContextFrame.class);
    }

    /**
     * Blendet den Stapel RIGHT ein bzw. aus.
     */
    public void toggleRightContext(ContextFrame context) {
        context.isRightContextVisible = !context.isRightContextVisible;
    }
}
