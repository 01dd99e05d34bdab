/*
 * Table row filter that keeps only BetriebsKonto rows holding a value for the configured
 * teilBeleg. A row with children needs only a non-null value, while a leaf row also needs a value
 * other than zero.
 */
package de.ixnovo.kondad2.client.beleg;

import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.pojo.BetriebsKonto;

import java.math.BigDecimal;

import javax.swing.RowFilter;

public class BetriebsKontoRowFilter extends
		RowFilter<XmlTableModel<?>, Integer> {

	private final String teilBeleg;

	public BetriebsKontoRowFilter(String teilBeleg) {
		this.teilBeleg = teilBeleg;
	}

	@Override
	public boolean include(
			Entry<? extends XmlTableModel<?>, ? extends Integer> entry) {

		// The identifier is the model row index, so the row is read from the model and not from
		// the view.
		int idx = entry.getIdentifier().intValue();
        @SuppressWarnings("unchecked")
        XmlTableModel<BetriebsKonto> model = (XmlTableModel<BetriebsKonto>) entry.getModel();
        
        BetriebsKonto bk = model.getRowValue(idx);
        
        BigDecimal value = bk.getValue(teilBeleg);   
        if(bk.hasChildren()) {
        	return value != null;
        }
                
        // For example, a leaf with 0.00 has signum 0 and is hidden, and a leaf with -5 is shown.
        return value != null && value.signum() != 0;
	}

}
