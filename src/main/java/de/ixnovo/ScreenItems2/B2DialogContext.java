package de.ixnovo.ScreenItems2;

import java.util.List;

import javax.swing.JComponent;

/**
 * Basis aller Kontexte: der Zustand eines Dialogs in öffentlichen Feldern, dazu Modus, Titel, die
 * laufende Aktion und der Stapel, auf dem er liegt. Die Ansicht baut eine Unterklasse
 * (B2XmlContext) aus ihrem Layout.
 */
public abstract class B2DialogContext {

    private enum Mode { SHOW, INSERT, UPDATE, DELETE }

    private final B2Controller controller;
    private String caption;
    private Mode mode = Mode.SHOW;
    private String stackName;
    private B2Action action;
    private String focusCandidateName;

    protected B2DialogContext(B2Controller controller) {
        this.controller = controller;
    }

    public B2Controller getController() {
        return controller;
    }

    public B2Window getWindow() {
        return controller.getWindow(this);
    }

    /**
     * Die laufende (bzw. zuletzt gelaufene) Aktion auf diesem Kontext.
     */
    public B2Action getAction() {
        return action;
    }

    void setAction(B2Action action) {
        this.action = action;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setModeShow() {
        mode = Mode.SHOW;
    }

    public void setModeInsert() {
        mode = Mode.INSERT;
    }

    public void setModeUpdate() {
        mode = Mode.UPDATE;
    }

    public void setModeDelete() {
        mode = Mode.DELETE;
    }

    public boolean isModeShow() {
        return mode == Mode.SHOW;
    }

    public boolean isModeInsert() {
        return mode == Mode.INSERT;
    }

    public boolean isModeUpdate() {
        return mode == Mode.UPDATE;
    }

    public boolean isModeDelete() {
        return mode == Mode.DELETE;
    }

    /**
     * Name des Stapels im Fenster, auf dem der Kontext liegt (z.B. "MAIN").
     */
    public String getStackName() {
        return stackName;
    }

    void setStackName(String stackName) {
        this.stackName = stackName;
    }

    /**
     * Das Feld mit diesem Namen (id oder letzter Teil der Bindung) erhält nach der nächsten
     * Aktualisierung den Fokus.
     */
    public void setFocusCandidateName(String focusCandidateName) {
        this.focusCandidateName = focusCandidateName;
    }

    public String getFocusCandidateName() {
        return focusCandidateName;
    }

    /**
     * Nimmt die Fehlermarkierung von den Feldern, die eine ServiceValidationException benannt hat.
     */
    public void clearErrorComponent() {
        markErrorComponents(List.of());
    }

    /**
     * Markiert die Felder der genannten Attribute als fehlerhaft; eine leere Liste nimmt alle
     * Markierungen zurück. Hier ohne Ansicht ohne Wirkung.
     */
    public void markErrorComponents(List<String> attributes) {
    }

    /**
     * Die Ansicht des Kontexts; null, wenn er keine hat.
     */
    public JComponent getView() {
        return null;
    }

    /**
     * Überträgt den Zustand der Felder in die Ansicht.
     */
    public void refreshView() {
    }

    /**
     * true: der Kontext öffnet sich als modaler Dialog über dem Fenster, sonst ersetzt er den
     * Inhalt seines Stapels.
     */
    public boolean isDialog() {
        return false;
    }
}
