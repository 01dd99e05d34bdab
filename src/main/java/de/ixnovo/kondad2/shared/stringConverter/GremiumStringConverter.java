package de.ixnovo.kondad2.shared.stringConverter;

import de.ixnovo.kondad2.pojo.Gremium;

/**
 * Converter for Gremium; the tree shows code plus Bezeichnung.
 */
public class GremiumStringConverter implements IStringConverter<Gremium>{

    /**
     * liefert den verwalteten Basistyp Gremium
     */
    @Override
    public Class<Gremium> getClassFor() {
        return Gremium.class;
    }

    /**
     * liefert den Schlüssel
     */
    @Override
    public String getKey(Gremium value) {
        return value.getGremium();
    }

    /**
     * liefert die Darstellung im Navigationsbaum
     */
    @Override
    public String getTreeText(Gremium value) {
        return getKey(value)+" "+getText(value);
    }

    /**
     * liefert den Nutztext (im Dropdown bspw.)
     */
    @Override
    public String getText(Gremium value) {
        return value.getBezeichnung();
    }

    /**
     * liefert die ToolTip-Beschreibung
     */
    @Override
    public String getToolTipText(Gremium value) {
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
    public String getTechKey(Gremium value) {
        // Mandant and Gremium joined by "-", keeping equal codes of different Mandanten apart.
        return value.getMandant()+"-"+value.getGremium();
    }
}
