package de.ixnovo.kondad2.shared.stringConverter;

import de.ixnovo.kondad2.pojo.Betragstyp;

/**
 * StringConverter für Betragstypen.
 *
 * @see de.ixnovo.kondad2.pojo.Betragstyp
 */
public class BetragstypStringConverter implements IStringConverter<Betragstyp>{

    /**
     * liefert den verwalteten Basistyp Betragstyp
     */
    @Override
    public Class<Betragstyp> getClassFor() {
        return Betragstyp.class;
    }

    /**
     * liefert den Schlüssel
     */
    @Override
    public String getKey(Betragstyp value) {
        // Returns getBetragstyp() as is, so the key can be null if that field is null.
        return value.getBetragstyp();
    }

    /**
     * liefert die Darstellung im Navigationsbaum
     */
    @Override
    public String getTreeText(Betragstyp value) {
        return getText(value);
    }

    /**
     * liefert den Nutztext (im Dropdown bspw.)
     */
    @Override
    public String getText(Betragstyp value) {
        // Bezeichnung2 is appended with a space only when it is not null; a null Bezeichnung
        // prints as "null".
        StringBuilder sb=new StringBuilder();
        sb.append(value.getBezeichnung());
        if (value.getBezeichnung2()!=null)
            sb.append(" ").append(value.getBezeichnung2());
        return sb.toString();
    }

    /**
     * liefert die ToolTip-Beschreibung
     */
    @Override
    public String getToolTipText(Betragstyp value) {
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
    public String getTechKey(Betragstyp value) {
        // Mandant, year and LfdNr joined by "-", e.g. mandant 1, year 2020, lfdNr 7 gives
        // "1-2020-7"; null parts appear as "null".
        return value.getMandant()+"-"+value.getKonsolidierungsJahr()+"-"+value.getLfdNr();
    }

}
