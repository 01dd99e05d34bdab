/*
 * Hides rows of a Gremium table whose text lacks the filter string kept in the shared context.
 * include looks up the row object by model index and delegates to matchesFilter, which joins
 * gremium, bezeichnung and order with "|" and tests containment case-insensitively; a null or
 * blank filter accepts every row.
 */
package de.ixnovo.kondad2.client.personenGremienFunktionen;

import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.pojo.Gremium;

import javax.swing.RowFilter;

public class GremiumRowFilter extends RowFilter<XmlTableModel<Gremium>, Integer> {

    private final ContextPersonenGremienFunktionenVerwaltung context;

    public GremiumRowFilter(ContextPersonenGremienFunktionenVerwaltung context) {
        this.context = context;
    }

    @Override
    public boolean include(Entry<? extends XmlTableModel<Gremium>, ? extends Integer> entry) {
        int idx = entry.getIdentifier();
        XmlTableModel<Gremium> model = entry.getModel();
        Gremium value = model.getRowValue(idx);
        if (!matchesFilter(context, value))
            return false;

        return true;
    }

    public boolean matchesFilter(ContextPersonenGremienFunktionenVerwaltung context, Gremium value) {
        if (context.gremiumFilter == null || context.gremiumFilter.trim().isEmpty())
            return true;

        StringBuilder sb = new StringBuilder();
        sb.append(value.getGremium()).append("|").append(value.getBezeichnung()).append("|").append(value.getOrder());

        // Because the parts are joined with "|", a filter such as "A|B" can match across the
        // gremium and bezeichnung fields.
        return (sb.toString().toUpperCase().contains(context.gremiumFilter.toUpperCase()));
    }
}
