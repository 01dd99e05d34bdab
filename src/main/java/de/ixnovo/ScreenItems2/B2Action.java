package de.ixnovo.ScreenItems2;

/**
 * Eine Aktion auf einem Kontext: der Code ist "!" + der Name der Methode des Ctrl (z.B. "!save"),
 * das Objekt die Zeile oder der Wert, auf den die Aktion zielt (oder null).
 */
public class B2Action {

    private final B2DialogContext context;
    private final String actionCode;
    private final Object actionObject;

    public B2Action(B2DialogContext context, String actionCode, Object actionObject) {
        this.context = context;
        this.actionCode = actionCode;
        this.actionObject = actionObject;
    }

    public B2DialogContext getContext() {
        return context;
    }

    public String getActionCode() {
        return actionCode;
    }

    public Object getActionObject() {
        return actionObject;
    }

    @Override
    public String toString() {
        return actionCode;
    }
}
