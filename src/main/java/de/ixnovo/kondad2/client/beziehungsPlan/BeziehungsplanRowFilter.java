/*
 * Decides which Beziehungsplanzeile rows stay visible by searching each row's number and
 * description for the shared context's beziehungsplanFilter, ignoring case. include fetches the
 * row object by its model index and keeps every row while the filter is null or empty, asking
 * matchesFilter only otherwise. The filter text is read live from the context on each call.
 */
package de.ixnovo.kondad2.client.beziehungsPlan;

import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.pojo.Beziehungsplanzeile;

import javax.swing.RowFilter;

public class BeziehungsplanRowFilter extends RowFilter<XmlTableModel<Beziehungsplanzeile>, Integer> {

    private final ContextBeziehungsplanBetragstypVerwaltung context;

    public BeziehungsplanRowFilter(ContextBeziehungsplanBetragstypVerwaltung context) {
        this.context = context;
    }

    @Override
    public boolean include(Entry<? extends XmlTableModel<Beziehungsplanzeile>, ? extends Integer> entry) {
        int idx = entry.getIdentifier();
        XmlTableModel<Beziehungsplanzeile> model = entry.getModel();
        Beziehungsplanzeile value = model.getRowValue(idx);

        if (context.beziehungsplanFilter != null && !context.beziehungsplanFilter.isEmpty()) {
            if (matchesFilter(context, value) == false) {
                return false;
            }
        }

        return true;
    }

    public boolean matchesFilter(ContextBeziehungsplanBetragstypVerwaltung context, Beziehungsplanzeile value) {
        StringBuilder sb = new StringBuilder();

        // For example, number 12 and description "Forderungen" give "12|Forderungen", which the
        // filter "12|ford" also matches.
        sb.append(value.getBeznum()).append("|").append(value.getBezeichnung());
        // Direct callers must pass a context whose beziehungsplanFilter is not null.
        return sb.toString().toUpperCase().contains(context.beziehungsplanFilter.toUpperCase());
    }

}
