/*
 * Decides which rows of the Ableitung table stay visible. Each row's Ableitung is read from the
 * XmlTableModel by its identifier. A row is kept when the shared context filter is null or empty,
 * or when the filter text occurs, ignoring case, in the row's joined name, formula and
 * Bezeichnung. The filter is read from the context on every check, so a changed context.filter
 * takes effect without creating a new filter.
 */
package de.ixnovo.kondad2.client.ableitungen;

import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.pojo.Ableitung;

import javax.swing.RowFilter;

public class AbleitungRowFilter extends RowFilter<XmlTableModel<Ableitung>, Integer> {
	private final ContextAbleitungVerwaltung context;
	
	public AbleitungRowFilter(ContextAbleitungVerwaltung context) {
		this.context = context;
	}
	@Override
	public boolean include(RowFilter.Entry<? extends XmlTableModel<Ableitung>, ? extends Integer> entry) {
        int idx = entry.getIdentifier();
        XmlTableModel<Ableitung> model = entry.getModel();
        Ableitung value = model.getRowValue(idx);

        if( context.filter!=null && !context.filter.isEmpty() ) {
        	if( !matchesFilter( context, value ))
        		return false;
        }
        
        return true;
	}	
	/**
	 * Uses the context passed in, not the field, so a caller can test any context against a value.
	 */
	public boolean matchesFilter( ContextAbleitungVerwaltung context, Ableitung value ) {
		StringBuilder sb = new StringBuilder();
		// A null field is appended as the text "null", so the filter "null" matches such rows.
		// Example: "A1", "X+Y", "Summe" become "A1|X+Y|Summe", and the filter "x+y" matches after
		// both are uppercased.
		sb.append(value.getName()).append("|").append(value.getFormel()).append("|").append(value.getBezeichnung());
		return sb.toString().toUpperCase().contains(context.filter.toUpperCase());
	}
}
