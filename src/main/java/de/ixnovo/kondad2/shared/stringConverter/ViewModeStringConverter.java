package de.ixnovo.kondad2.shared.stringConverter;

import de.ixnovo.kondad2.shared.enumerations.ViewMode;

/**
 * Converter for the ViewMode enum; the key is hidden in display.
 */
public class ViewModeStringConverter implements IStringConverter<ViewMode> {
    /**
     * liefert den verwalteten Basistyp ViewMode
     */
    @Override
    public Class<ViewMode> getClassFor() {
        return ViewMode.class;
    }

    /**
     * liefert den Schlüssel
     */
    @Override
    public String getKey(ViewMode value) {
        return value.name();
    }

    /**
     * liefert den Nutztext (im Dropdown bspw.)
     */
    @Override
    public String getText(ViewMode value) {
        return value.toString();
    }

    /**
     * liefert die ToolTip-Beschreibung
     */
    @Override
    public String getToolTipText(ViewMode value) {
        return null;
    }

    /**
     * ob der Schlüssel angezeigt werden soll
     */
    @Override
    public boolean isKeyVisible() {
        // Key hidden, as the BGP or PBG code adds nothing beyond the text.
        return false;
    }

    /**
     * liefert die Darstellung im Navigationsbaum
     */
    @Override
    public String getTreeText(ViewMode value) {
        // Gives e.g. "BGP Betrieb-Gremium-Person" even though isKeyVisible is false.
        return getKey(value)+" "+getText(value);
    }

    /**
     * liefert einen eindeutigen Bezeichner innerhalb aller verwalteten Baumstrukturen
     */
    @Override
    public String getTechKey(ViewMode value) {
        return value.name();
    }
}
