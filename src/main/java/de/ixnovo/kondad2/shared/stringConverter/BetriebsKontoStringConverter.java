package de.ixnovo.kondad2.shared.stringConverter;

import de.ixnovo.kondad2.pojo.BetriebsKonto;

/**
 * Converter for BetriebsKonto; getKey prefers the Ausweis with its KontenArt prefix over the
 * account number.
 */
public class BetriebsKontoStringConverter implements IStringConverter<BetriebsKonto> {

    /**
     * liefert den verwalteten Basistyp BetriebsKonto
     */
    @Override
    public Class<BetriebsKonto> getClassFor() {
        return BetriebsKonto.class;
    }

    /**
     * liefert den Schlüssel
     */
    @Override
    public String getKey(BetriebsKonto value) {
		StringBuilder sb=new StringBuilder();

        // With an Ausweis the key is prefix plus Ausweis, e.g. AKTIVA and "100" give "A100"; a
        // missing KontenArt gives "?100".
        if (value.getAusweis() != null) {
            sb.append(value.getKontenArt() != null ? value.getKontenArt().getPrefix() : "?");
            sb.append(value.getAusweis());
        }
        else if (value.getKonto() != null)
            sb.append(value.getKonto());
        else
			sb.append("?");

        return sb.toString();
    }

    /**
     * liefert die Darstellung im Navigationsbaum
     */
    @Override
    public String getTreeText(BetriebsKonto value) {
        return getText(value);
    }

    /**
     * liefert den Nutztext (im Dropdown bspw.)
     */
    @Override
    public String getText(BetriebsKonto value) {
        return value.getBezeichnung();
    }

    /**
     * liefert die ToolTip-Beschreibung
     */
    @Override
    public String getToolTipText(BetriebsKonto value) {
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
    public String getTechKey(BetriebsKonto value) {
        // Five parts joined by "-"; KontenArt contributes its name(), e.g. "1-5-2020-AKTIVA-3".
        return value.getMandant()+"-"+value.getBetrieb()+"-"+value.getKonsolidierungsJahr()+"-"+value.getKontenArt()+"-"+value.getLfdNr();
    }
}
