package de.ixnovo.kondad2.shared.stringConverter;

import de.ixnovo.kondad2.pojo.Beziehungsplanzeile;

/**
 * Converter for Beziehungsplanzeile; the key is the beznum, the text the Bezeichnung.
 */
public class BeziehungsplanzeileStringConverter implements IStringConverter<Beziehungsplanzeile> {

    /**
     * liefert den verwalteten Basistyp Beziehungsplanzeile
     */
    @Override
    public Class<Beziehungsplanzeile> getClassFor() {
        return Beziehungsplanzeile.class;
    }

    /**
     * liefert den Schlüssel
     */
    @Override
    public String getKey(Beziehungsplanzeile value) {
        return value.getBeznum();
    }

    /**
     * liefert die Darstellung im Navigationsbaum
     */
    @Override
    public String getTreeText(Beziehungsplanzeile value) {
        return getText(value);
    }

    /**
     * liefert den Nutztext (im Dropdown bspw.)
     */
    @Override
    public String getText(Beziehungsplanzeile value) {
        return value.getBezeichnung();
    }

    /**
     * liefert die ToolTip-Beschreibung
     */
    @Override
    public String getToolTipText(Beziehungsplanzeile value) {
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
    public String getTechKey(Beziehungsplanzeile value) {
        // Mandant, year and LfdNr joined by "-", e.g. "1-2020-4".
        return value.getMandant()+"-"+value.getKonsolidierungsJahr()+"-"+value.getLfdNr();
    }
}
