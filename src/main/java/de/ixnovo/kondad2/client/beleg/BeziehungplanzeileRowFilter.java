/*
 * Table row filter that keeps a Beziehungsplanzeile row if it has children, and otherwise only if
 * hasValues reports values for it.
 */
package de.ixnovo.kondad2.client.beleg;

import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.pojo.Beziehungsplanzeile;

import javax.swing.RowFilter;

public class BeziehungplanzeileRowFilter extends
		RowFilter<XmlTableModel<?>, Integer> {

	@Override
	public boolean include(
			Entry<? extends XmlTableModel<?>, ? extends Integer> entry) {

		int idx = entry.getIdentifier().intValue();
        @SuppressWarnings("unchecked")
        XmlTableModel<Beziehungsplanzeile> model = (XmlTableModel<Beziehungsplanzeile>) entry.getModel();
        
        Beziehungsplanzeile bz = model.getRowValue(idx);
        
        // Parent rows are kept even when they have no values of their own. Their leaves are judged
        // separately.
        if(bz.hasChildren()) {
        	return true;
        }

        return bz.hasValues();
        
	}

}
