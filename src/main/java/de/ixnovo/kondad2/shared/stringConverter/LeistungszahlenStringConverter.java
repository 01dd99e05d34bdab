package de.ixnovo.kondad2.shared.stringConverter;

import de.ixnovo.kondad2.pojo.Leistungszahl;

/**
 * Converter for Leistungszahl; the key falls back from Thema to Ausweis.
 */
public class LeistungszahlenStringConverter implements IStringConverter<Leistungszahl> {
    /**
     * liefert den verwalteten Basistyp Leistungszahl
     */
    @Override
    public Class<Leistungszahl> getClassFor() {
        return Leistungszahl.class;
    }

    /**
     * liefert den Schlüssel
     */
    @Override
    public String getKey(Leistungszahl value) {
        // Thema wins when set; otherwise Ausweis is used, which may itself be null.
        return value.getThema()!=null?value.getThema():value.getAusweis();
    }

    /**
     * liefert die Darstellung im Navigationsbaum
     */
    @Override
    public String getTreeText(Leistungszahl value) {
        return getText(value);
    }

    /**
     * liefert den Nutztext (im Dropdown bspw.)
     */
    @Override
    public String getText(Leistungszahl value) {
        return value.getBezeichnung();
    }

    /**
     * liefert die ToolTip-Beschreibung
     */
    @Override
    public String getToolTipText(Leistungszahl value) {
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
    public String getTechKey(Leistungszahl value) {
        // Four parts joined by "-", e.g. "1-5-2020-8".
        return value.getMandant()+"-"+value.getBetrieb()+"-"+value.getKonsolidierungsJahr()+"-"+value.getLfdNr();
    }
}
