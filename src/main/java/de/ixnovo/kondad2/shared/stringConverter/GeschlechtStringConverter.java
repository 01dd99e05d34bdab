package de.ixnovo.kondad2.shared.stringConverter;

import de.ixnovo.kondad2.shared.enumerations.Geschlecht;

/**
 * Converter for the Geschlecht enum; key and technical key are the constant name.
 */
public class GeschlechtStringConverter implements IStringConverter<Geschlecht> {
    /**
     * liefert den verwalteten Basistyp Geschlecht
     */
    @Override
    public Class<Geschlecht> getClassFor() {
        return Geschlecht.class;
    }

    /**
     * liefert den Schlüssel
     */
    @Override
    public String getKey(Geschlecht value) {
        return value.name();
    }

    /**
     * liefert den Nutztext (im Dropdown bspw.)
     */
    @Override
    public String getText(Geschlecht value) {
        return value.toString();
    }

    /**
     * liefert die ToolTip-Beschreibung
     */
    @Override
    public String getToolTipText(Geschlecht value) {
        return null;
    }

    /**
     * ob der Schlüssel angezeigt werden soll
     */
    @Override
    public boolean isKeyVisible() {
        return true;
    }

    /**
     * liefert die Darstellung im Navigationsbaum
     */
    @Override
    public String getTreeText(Geschlecht value) {
        // Code followed by text, e.g. "W weiblich".
        return getKey(value)+" "+getText(value);
    }

    /**
     * liefert einen eindeutigen Bezeichner innerhalb aller verwalteten Baumstrukturen
     */
    @Override
    public String getTechKey(Geschlecht value) {
        return value.name();
    }
}
