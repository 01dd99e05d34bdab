/*
 * Decides which BetriebJahr rows the betrieb table shows, reading all of its state from
 * ContextBetriebVerwaltung on every call. A row without a Konsolidierungsjahr acts as the
 * betrieb's header line and must pass the text filter. A row with a year must also pass the
 * konsArt filter and is shown only while its betrieb is listed in openBetriebLines. Both kinds
 * need a positive entry in countBetriebe, so a betrieb missing from that map is hidden entirely.
 */
package de.ixnovo.kondad2.client.betrieb;

import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.shared.enumerations.KonsolidierungsArt;

import javax.swing.RowFilter;

public class BetriebJahrRowFilter extends RowFilter<XmlTableModel<BetriebJahr>, Integer> {

    private final ContextBetriebVerwaltung context;

    public BetriebJahrRowFilter(ContextBetriebVerwaltung context) {
        this.context = context;
    }

    @Override
    public boolean include(Entry<? extends XmlTableModel<BetriebJahr>, ? extends Integer> entry) {
        int idx = entry.getIdentifier().intValue();

        XmlTableModel<BetriebJahr> model = entry.getModel();
        BetriebJahr value = model.getRowValue(idx);

        // The lookup is keyed by getBetrieb() and gives null when the betrieb has no entry.
        Integer count = context.countBetriebe.get(value.getBetrieb());

        // Header rows are not checked against selectedKonsArt.
        if (value.getKonsolidierungsjahr() == null) {
            /*
             * betrieb row without konsjahr - include if it matches the filter and has a count.
             */
            return matchesFilter(context, value) && count != null && count > 0;

        } else if (matchesFilter(context, value) && matchesKonsArt(context, value)) {
            /*
             * konsjahr row - include only if its betrieb line is open.
             */
            if (context.openBetriebLines.contains(value.getBetrieb())) {
                return count != null && count > 0;

            } else {
                // The year row passes the filters, but its betrieb line is collapsed.
                return false;
            }

        } else {
            return false;
        }
    }

	public boolean matchesKonsArt(ContextBetriebVerwaltung context, BetriebJahr betrieb) {
		KonsolidierungsArt konsArt = betrieb.getKonsolidierungsart();
		// The comparison uses the enum name. A row with a null Konsolidierungsart never matches,
		// and selectedKonsArt must not be null whenever a row has one.
		if(konsArt != null && context.selectedKonsArt.contains(konsArt.name())) {
			return true;
		} else return false;
	}

	/**
	 * @return true if betrieb matches filter
	 */
	public boolean matchesFilter(ContextBetriebVerwaltung context, BetriebJahr betrieb) {
		// A null or blank filter matches every row.
		if(context.filter == null || context.filter.trim().length() == 0) {
			return true;
		} else {
			StringBuilder sb = new StringBuilder();
			// Builds "jahr|betrieb|bezeichnung" and searches it for the filter as a
			// case-insensitive substring. For example, filter "b1" matches betrieb "B1". A header
			// row contributes the text "null" for its missing year, and a filter containing "|"
			// can match across the separators.
			sb.append(betrieb.getKonsolidierungsjahr()).append("|")
			.append(betrieb.getBetrieb()).append("|")
			.append(betrieb.getBezeichnung());
			return sb.toString().toUpperCase().contains(context.filter.toUpperCase());
		}
	}

}
