package de.ixnovo.kondad2.shared.stringConverter;

import de.ixnovo.kondad2.pojo.EigentumsAnteil;

/**
 * Converter for EigentumsAnteil; key, tree text and text all equal the technical key.
 */
public class EigentumsAnteilStringConverter implements IStringConverter<EigentumsAnteil>{

    /**
     * liefert den verwalteten Basistyp EigentumsAnteil
     */
    @Override
    public Class<EigentumsAnteil> getClassFor() {
        return EigentumsAnteil.class;
    }

    /**
     * liefert den Schlüssel
     */
    @Override
    public String getKey(EigentumsAnteil value) {
        // No separate business key exists here, so the technical key stands in for it.
        return getTechKey(value);
    }

    /**
     * liefert die Darstellung im Navigationsbaum
     */
    @Override
    public String getTreeText(EigentumsAnteil value) {
        return getTechKey(value);
    }

    /**
     * liefert den Nutztext (im Dropdown bspw.)
     */
    @Override
    public String getText(EigentumsAnteil value) {
        return getTechKey(value);
    }

    /**
     * liefert die ToolTip-Beschreibung
     */
    @Override
    public String getToolTipText(EigentumsAnteil value) {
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
    public String getTechKey(EigentumsAnteil value) {
        // Betrieb, Tranche and Lfdnr joined by "-", e.g. "5-2-1"; unlike the others, no Mandant is
        // part of it.
        StringBuilder sb=new StringBuilder();

        sb.append(value.getBetrieb());
        sb.append("-");
        sb.append(value.getTranche());
        sb.append("-");
        sb.append(value.getLfdnr());

        return sb.toString();
    }
}
