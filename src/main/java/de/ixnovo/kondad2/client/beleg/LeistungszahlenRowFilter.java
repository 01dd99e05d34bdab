/*
 * Table row filter for Leistungszahl rows that always keeps parent rows and keeps leaf rows only
 * when getValue(teilBeleg) is not null. Only null is tested, so leaves holding a zero stay
 * visible.
 */
package de.ixnovo.kondad2.client.beleg;

import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.pojo.Leistungszahl;

import javax.swing.RowFilter;

public class LeistungszahlenRowFilter extends
		RowFilter<XmlTableModel<?>, Integer> {

	private final String teilBeleg;

	public LeistungszahlenRowFilter(String teilBeleg) {
		this.teilBeleg = teilBeleg;
	}

	@Override
	public boolean include(
			Entry<? extends XmlTableModel<?>, ? extends Integer> entry) {

		int idx = entry.getIdentifier().intValue();
        @SuppressWarnings("unchecked")
        XmlTableModel<Leistungszahl> model = (XmlTableModel<Leistungszahl>) entry.getModel();
        
        Leistungszahl lz = model.getRowValue(idx);
        
        // The value is read before the children check, so getValue runs for parent rows as well.
        Object value = lz.getValue(teilBeleg);   
        if(lz.hasChildren()) {
        	return true;
        }
                
        return value != null;
	}

}
