/*
 * Decides which PersonRecord rows of a person table are visible, using the shared context's text
 * filter, per-person counts and sets of open or current records. A row needs a positive count in
 * countPersonRecords for its personid and a text match. Rows from actPersonRecordList need nothing
 * more; other rows are shown only while their personid is in openPersonLines. matchesFilter joins
 * id, name, dates and other fields into one string and tests it case-insensitively.
 */
package de.ixnovo.kondad2.client.personenGremienFunktionen;

import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.Const;
import de.ixnovo.kondad2.pojo.PersonRecord;

import javax.swing.RowFilter;

public class PersonRowFilter extends RowFilter<XmlTableModel<PersonRecord>, Integer> {

    private final ContextPersonenGremienFunktionenVerwaltung context;

    public PersonRowFilter(ContextPersonenGremienFunktionenVerwaltung context) {
        this.context = context;
    }

    @Override
    public boolean include(Entry<? extends XmlTableModel<PersonRecord>, ? extends Integer> entry) {
        int idx = entry.getIdentifier();
        XmlTableModel<PersonRecord> model = entry.getModel();
        PersonRecord value = model.getRowValue(idx);
        // A person with no entry in the map gets null here, and both branches below then hide the
        // row.
        Integer count = context.countPersonRecords.get(value.getPersonid());

        // Records in actPersonRecordList skip the openPersonLines check, so they stay visible
        // while their person line is closed.
        if (context.actPersonRecordList.contains(value))
            return matchesFilter(context, value) && count != null && count > 0;

        if (!matchesFilter(context, value)) {
            return false;
        }
        if (context.openPersonLines.contains(value.getPersonid())) {
            return count != null && count > 0;
        }
        return false;
    }

    public boolean matchesFilter(ContextPersonenGremienFunktionenVerwaltung context, PersonRecord value) {
        if (context.personFilter == null || context.personFilter.trim().isEmpty())
            return true;

        StringBuilder sb = new StringBuilder();
        // The id is formatted with Const.DF_00000, so the filter matches that formatted text
        // rather than the raw number; von follows the name's "|" directly, while bis and
        // geschlecht add their own separator only when present.
        sb.append(Const.DF_00000.format(value.getPersonid())).append("|").append(value.getName()).append("|");
        if (value.getVon() != null)
            sb.append(Const.SDF_ddMMyyyy.format(value.getVon()));
        if (value.getBis() != null)
            sb.append("|").append(Const.SDF_ddMMyyyy.format(value.getBis()));
        if (value.getGeschlecht() != null)
            sb.append("|").append(value.getGeschlecht().toString());
        sb.append("|").append(value.getBeruf()).append("|")
                .append(value.getArbeitgeber()).append("|").append(value.getSonstiges());

        return (sb.toString().toUpperCase().contains(context.personFilter.toUpperCase()));
    }
}
