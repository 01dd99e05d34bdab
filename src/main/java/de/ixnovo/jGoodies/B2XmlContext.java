package de.ixnovo.jGoodies;

import de.ixnovo.ScreenItems2.B2Controller;
import de.ixnovo.ScreenItems2.B2DialogContext;

import java.util.List;

import javax.swing.JComponent;

/**
 * Kontext mit einem Layout (XML-Ressource im Paket des Kontexts, siehe XmlLayout). Er ersetzt im
 * Fenster den Inhalt seines Stapels.
 */
public class B2XmlContext extends B2DialogContext {

    private final String layoutName;
    private XmlLayout layout;
    private JComponent view;

    public B2XmlContext(B2Controller controller, String layoutName) {
        super(controller);
        this.layoutName = layoutName;
    }

    public String getLayoutName() {
        return layoutName;
    }

    /**
     * Baut die Ansicht beim ersten Aufruf aus dem Layout und füllt sie.
     */
    @Override
    public JComponent getView() {
        // The view is built on the first call, and later calls return the same component.
        if (view == null) {
            XmlLayout newLayout = new XmlLayout(this);
            JComponent newView = newLayout.build();
            newLayout.refresh();
            // Layout and view are assigned only after build and refresh have succeeded. If either
            // fails, view stays null and the next call builds again.
            layout = newLayout;
            view = newView;
        }
        return view;
    }

    @Override
    public void refreshView() {
        // Before the first getView there is no layout, so refresh and error marking do nothing.
        if (layout != null)
            layout.refresh();
    }

    @Override
    public void markErrorComponents(List<String> attributes) {
        if (layout != null)
            layout.markErrors(attributes);
    }
}
