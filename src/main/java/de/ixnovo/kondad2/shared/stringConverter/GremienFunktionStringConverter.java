package de.ixnovo.kondad2.shared.stringConverter;

import de.ixnovo.kondad2.pojo.GremienFunktion;

/**
 * Converter for GremienFunktion; the tree shows function code plus Bezeichnung.
 */
public class GremienFunktionStringConverter implements IStringConverter<GremienFunktion> {
    /**
     * liefert den verwalteten Basistyp GremienFunktion
     */
    @Override
    public Class<GremienFunktion> getClassFor() {
        return GremienFunktion.class;
    }

    /**
     * liefert den Schlüssel
     */
    @Override
    public String getKey(GremienFunktion value) {
        return value.getFunktion();
    }

    /**
     * liefert die Darstellung im Navigationsbaum
     */
    @Override
    public String getTreeText(GremienFunktion value) {
        // Code followed by text, e.g. function "V" with text "Vorsitz" gives "V Vorsitz".
        return getKey(value)+" "+getText(value);
    }

    /**
     * liefert den Nutztext (im Dropdown bspw.)
     */
    @Override
    public String getText(GremienFunktion value) {
        return value.getBezeichnung();
    }

    /**
     * liefert die ToolTip-Beschreibung
     */
    @Override
    public String getToolTipText(GremienFunktion value) {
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
     * liefert einen eindeutigen Bezeichner innerhalb aller verwalteten Baumstrukturen
     */
    @Override
    public String getTechKey(GremienFunktion value) {
        // Mandant and Funktion joined by "-", so equal function codes stay distinct across
        // Mandanten.
        return value.getMandant()+"-"+value.getFunktion();
    }
}
