/*
 * Decides which Leistungszahl rows the table shows. A row is dropped when it is global outside
 * Grunddaten mode, or when it fails the filter text. Of the remaining rows, Thema rows always
 * show, and child rows show only while their parent's Thema is in openLeistungszahlenLines.
 */
package de.ixnovo.kondad2.client.leistungsdaten;

import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.pojo.Leistungszahl;

import javax.swing.RowFilter;

public class LeistungsdatenRowFilter extends RowFilter<XmlTableModel<Leistungszahl>, Integer> {

  private final ContextLeistungsdatenVerwaltung context;

  public LeistungsdatenRowFilter(ContextLeistungsdatenVerwaltung context) {
    this.context = context;
  }

  @Override
  public boolean include(Entry<? extends XmlTableModel<Leistungszahl>, ? extends Integer> entry) {

    int idx = entry.getIdentifier().intValue();
    XmlTableModel<Leistungszahl> model = entry.getModel();
    Leistungszahl value = model.getRowValue(idx);

    // Globale Parameter anzeigen?
    if (!context.isGrunddatenMode)
      if (value.isGlobal())
        return false;

    // Filter gesetzt?
    if (context.filter != null && context.filter.isEmpty() == false)
      // gefiltert?
      if (matchesFilter(context, value) == false)
        return false;

    // Themenzeile?
    if( value.getThema() != null )
      return true;

    // zugehörige Leistungszahl?
    if( value.getThemaParent() != null )
      if( context.openLeistungszahlenLines.contains(value.getThemaParent().getThema()))
        return true;

    // Rows with neither a Thema nor an open parent are hidden.
    return false;
  }

  /**
   * Matches ignoring case over Ausweis, Datentyp, Format and Bezeichnung joined by |. It requires
   * context.filter to be non-null, which include checks first.
   */
  public boolean matchesFilter(ContextLeistungsdatenVerwaltung context, Leistungszahl value) {
    StringBuilder sb = new StringBuilder();
    sb.append(value.getAusweis()).append("|");
    sb.append(value.getDatentyp()).append("|");
    sb.append(value.getFormat()).append("|");
    sb.append(value.getBezeichnung());

    return sb.toString().toUpperCase().contains(context.filter.toUpperCase());
  }
}
