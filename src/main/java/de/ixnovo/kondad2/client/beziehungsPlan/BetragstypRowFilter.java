/*
 * Decides which rows of a Betragstyp table stay visible by searching each row's text for the
 * shared context's betragstypFilter, ignoring case. include looks up the row object by its model
 * index and asks matchesFilter only when the filter holds text, so every row is kept while the
 * filter is null or empty. The filter is read from the context on every call, not copied at
 * construction.
 */
package de.ixnovo.kondad2.client.beziehungsPlan;

import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.pojo.Betragstyp;

import javax.swing.RowFilter;

public class BetragstypRowFilter extends RowFilter<XmlTableModel<Betragstyp>, Integer> {

    private final ContextBeziehungsplanBetragstypVerwaltung context;

    public BetragstypRowFilter(ContextBeziehungsplanBetragstypVerwaltung context) {
        this.context = context;
    }

    @Override
    public boolean include(Entry<? extends XmlTableModel<Betragstyp>, ? extends Integer> entry) {
        // The entry identifier is the row index in the model, not in the sorted or filtered view.
        int idx = entry.getIdentifier();
        XmlTableModel<Betragstyp> model = entry.getModel();
        Betragstyp value = model.getRowValue(idx);

        if (context.betragstypFilter != null && !context.betragstypFilter.isEmpty()) {
            if (matchesFilter(context, value) == false) {
                return false;
            }
        }

        return true;
    }

    public boolean matchesFilter(ContextBeziehungsplanBetragstypVerwaltung context, Betragstyp value) {
        StringBuilder sb = new StringBuilder();

        // The three fields are joined with "|", so codes "A1", "Umsatz" and "Inland" give
        // "A1|Umsatz|Inland", and a filter of "umsatz" matches.
        sb.append(value.getBetragstyp()).append("|")
          .append(value.getBezeichnung()).append("|")
          .append(value.getBezeichnung2());
        // Direct callers must pass a context whose betragstypFilter is not null.
        return sb.toString().toUpperCase().contains(context.betragstypFilter.toUpperCase());
    }

}
