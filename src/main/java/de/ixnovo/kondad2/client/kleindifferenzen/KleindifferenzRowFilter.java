/*
 * Table row filter for Kleindifferenz rows. include looks up the row object by its model index and
 * keeps it when the context's filter text occurs, ignoring case, in its name or Bezeichnung.
 */
package de.ixnovo.kondad2.client.kleindifferenzen;

import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.pojo.Kleindifferenz;

import javax.swing.RowFilter;

public class KleindifferenzRowFilter extends RowFilter<XmlTableModel<Kleindifferenz>, Integer> {

  private final ContextKleindiffVerwaltung context;

  public KleindifferenzRowFilter(ContextKleindiffVerwaltung context) {
    this.context = context;
  }

  @Override
  public boolean include(
    Entry<? extends XmlTableModel<Kleindifferenz>, ? extends Integer> entry) {

    int idx = entry.getIdentifier().intValue();
    XmlTableModel<Kleindifferenz> model = entry.getModel();
    Kleindifferenz value = model.getRowValue(idx);

    return matchesFilter(context, value);
  }

  public boolean matchesFilter(ContextKleindiffVerwaltung context, Kleindifferenz value) {
    // A null or blank filter keeps every row. The filter is trimmed only for this check, so the
    // search below uses it untrimmed.
    if (context.filter == null || context.filter.trim().isEmpty())
      return true;

    // Joining the fields with | lets a filter span both fields; for example, the filter A|B
    // matches name A with Bezeichnung B.
    StringBuilder sb = new StringBuilder();
    sb.append(value.getName()).append("|");
    sb.append(value.getBezeichnung()).append("|");
    return sb.toString().toUpperCase().contains(context.filter.toUpperCase());
  }
}
