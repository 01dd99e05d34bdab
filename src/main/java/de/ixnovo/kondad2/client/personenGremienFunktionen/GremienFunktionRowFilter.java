/*
 * Hides rows of a GremienFunktion table whose text lacks the filter string stored in the shared
 * context. include reads the row object by its model index and asks matchesFilter, which joins
 * funktion, bezeichnung and order with "|" and compares both sides upper-cased; a null or blank
 * filter lets every row through.
 */
package de.ixnovo.kondad2.client.personenGremienFunktionen;

import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.pojo.GremienFunktion;

import javax.swing.RowFilter;

public class GremienFunktionRowFilter extends RowFilter<XmlTableModel<GremienFunktion>, Integer> {

    private final ContextPersonenGremienFunktionenVerwaltung context;

    public GremienFunktionRowFilter(ContextPersonenGremienFunktionenVerwaltung context) {
        this.context = context;
    }

    @Override
    public boolean include(Entry<? extends XmlTableModel<GremienFunktion>, ? extends Integer> entry) {
        int idx = entry.getIdentifier();
        XmlTableModel<GremienFunktion> model = entry.getModel();
        GremienFunktion value = model.getRowValue(idx);
        if (!matchesFilter(context, value))
            return false;

        return true;
    }

    public boolean matchesFilter(ContextPersonenGremienFunktionenVerwaltung context, GremienFunktion value) {
        if (context.gremienFunktionFilter == null || context.gremienFunktionFilter.trim().isEmpty())
            return true;

        StringBuilder sb = new StringBuilder();
        sb.append(value.getFunktion()).append("|").append(value.getBezeichnung()).append("|").append(value.getOrder());

        // Only the blank check trims, so a filter " ab" still needs the space, e.g. it matches "x
        // ab|…" but not "ab|…".
        return (sb.toString().toUpperCase().contains(context.gremienFunktionFilter.toUpperCase()));
    }
}
