/*
 * Decides which account rows the Swing table shows, reading the search text and the open
 * account-type lines from the shared context on every call. A row must contain the search text; it
 * is then kept if KontenArt.has accepts its Ausweis, if its KontenArt is null, or if that type's
 * name is among the open lines.
 */
package de.ixnovo.kondad2.client.betriebsKonten;

import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.pojo.BetriebsKonto;
import de.ixnovo.kondad2.shared.enumerations.KontenArt;

import javax.swing.RowFilter;

public class BetriebsKontoRowFilter extends RowFilter<XmlTableModel<BetriebsKonto>, Integer> {
    private final ContextBetriebKontenVerwaltung context;

    public BetriebsKontoRowFilter(ContextBetriebKontenVerwaltung context) {
        this.context = context;
    }

    @Override
    public boolean include(Entry<? extends XmlTableModel<BetriebsKonto>, ? extends Integer> entry) {
        int idx = entry.getIdentifier();
        XmlTableModel<BetriebsKonto> model = entry.getModel();
        BetriebsKonto value = model.getRowValue(idx);

        if (context.filter != null && !context.filter.isEmpty()) {
            // check if value contains filter string
            if (!matchesFilter(context, value)) {
                return false;
            }
        }

        if (KontenArt.has(value.getAusweis()))
            return true;

        if (value.getKontenArt() != null) {
            // openBetriebKontenLines must be non-null once any row with a KontenArt is filtered.
            if (!context.openBetriebKontenLines.contains(value.getKontenArt().name())) {
                return false;
            }
        }
        return true;
    }

    public boolean matchesFilter(ContextBetriebKontenVerwaltung context, BetriebsKonto value) {
        StringBuilder sb = new StringBuilder();
        sb.append(value.getKonto())
                .append("|")
                .append("|")
                .append(value.getBezeichnung())
                .append("|")
                .append(value.getPoskonto())
                .append("|")
                .append(value.getBezOfPos());

        // This is a case-insensitive substring test over the joined fields. For example, Konto
        // 4711 with Bezeichnung Kasse gives 4711||KASSE|..., which the filter kas matches.
        return sb.toString().toUpperCase().contains(context.filter.toUpperCase());
    }
}
