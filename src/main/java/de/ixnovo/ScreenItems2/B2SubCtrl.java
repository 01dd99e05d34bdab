package de.ixnovo.ScreenItems2;

import de.ixnovo.DataItems.B2DataItem;

import java.util.Stack;

/**
 * Basis der Ctrl-Klassen. Ein Ctrl gehört zu der Kontextklasse, die es dem Konstruktor gibt; seine
 * öffentlichen Methoden {@code aktion(ContextX)} sind die Aktionen, die das Layout nennt. Die Haken
 * unten tun hier nichts; die Ctrls überschreiben die, die sie brauchen.
 */
public class B2SubCtrl {

    private final Class<? extends B2DialogContext> contextClass;

    public B2SubCtrl(Class<? extends B2DialogContext> contextClass) {
        this.contextClass = contextClass;
    }

    public Class<? extends B2DialogContext> getContextClass() {
        return contextClass;
    }

    /**
     * Der Kontext wird auf einen Stapel gelegt. opecod = "!" + die Aktion, die ihn geöffnet hat,
     * oldContext = der Kontext darunter (oder null).
     */
    public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws Exception {
    }

    /**
     * Wie oben; action.getContext() ist der Kontext darunter.
     */
    public void onInitContext(B2Action action, B2DialogContext newContext) throws Exception {
    }

    /**
     * Ein Kind dieses Kontexts wurde geschlossen. opecod = die Aktion des Kinds (z.B. "!insert"),
     * oldContext = das Kind, newContext = dieser Kontext.
     */
    public void onUpdateContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) throws Exception {
    }

    /**
     * Wie oben; action.getContext() ist das Kind, action.getActionCode() seine Aktion.
     */
    public void onUpdateContext(B2Action action, B2DialogContext newContext) throws Exception {
    }

    /**
     * Vor dem Schließen des Kontexts oben auf contextStack; false verhindert es.
     */
    public boolean beforeRemoveContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Exception {
        return true;
    }

    /**
     * Nach jeder Aktion: überträgt den Kontext in seine Ansicht.
     */
    public void refresh(B2DialogContext context) throws Throwable {
        context.refreshView();
    }
}
