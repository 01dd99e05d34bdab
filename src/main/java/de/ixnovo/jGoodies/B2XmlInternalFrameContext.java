package de.ixnovo.jGoodies;

import de.ixnovo.ScreenItems2.B2Controller;

/**
 * Kontext mit Layout, der sich als modaler Dialog über dem Fenster öffnet.
 */
public class B2XmlInternalFrameContext extends B2XmlContext {

    public B2XmlInternalFrameContext(B2Controller controller, String layoutName) {
        super(controller, layoutName);
    }

    @Override
    public boolean isDialog() {
        // Always true, so this context opens as a modal dialog instead of replacing the stack
        // content.
        return true;
    }
}
