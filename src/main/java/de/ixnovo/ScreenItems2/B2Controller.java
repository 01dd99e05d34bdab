package de.ixnovo.ScreenItems2;

import java.util.HashMap;
import java.util.Map;

/**
 * Basis des Controllers der Anwendung: kennt je Kontextklasse ihr Ctrl und das eine Fenster.
 */
public class B2Controller {

    private final Map<Class<?>, B2SubCtrl> ctrls = new HashMap<>();
    private B2Window window;

    /**
     * Meldet ein Ctrl an; es gilt für die Kontextklasse, die es seinem Konstruktor gegeben hat.
     */
    public void registerCtrl(B2SubCtrl ctrl) {
        ctrls.put(ctrl.getContextClass(), ctrl);
    }

    /**
     * Das Ctrl des Kontexts (gesucht über seine Klasse und deren Oberklassen).
     */
    public B2SubCtrl getCtrl(B2DialogContext context) {
        for (Class<?> c = context.getClass(); c != null; c = c.getSuperclass()) {
            B2SubCtrl ctrl = ctrls.get(c);
            if (ctrl != null)
                return ctrl;
        }
        throw new IllegalStateException("Kein Ctrl für " + context.getClass().getName());
    }

    public B2Window getWindow(B2DialogContext context) {
        return window;
    }

    /**
     * Öffnet das Fenster mit seinem eigenen Kontext (dem Rahmen); dessen Ctrl erhält
     * onInitContext mit "!init".
     */
    public B2Window openWindow(B2DialogContext frameContext) {
        if (window != null)
            window.dispose();
        window = new B2Window(this, frameContext);
        window.open();
        return window;
    }
}
