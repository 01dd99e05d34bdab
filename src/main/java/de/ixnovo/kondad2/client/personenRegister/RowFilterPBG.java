/*
 * Shows register entries grouped under persons. Rows with only a personid are always offered to
 * matchesFilter; every other row is shown only while its personid is in openPersonLines, so a
 * person's detail lines appear when that line is expanded. matchesFilter checks the selected
 * person against every row, but the Betrieb filter only applies to rows that carry a betrieb,
 * keeping person header rows visible.
 */
package de.ixnovo.kondad2.client.personenRegister;

import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.pojo.PersonenRegisterEintrag;

import javax.swing.RowFilter;

public class RowFilterPBG extends RowFilter<XmlTableModel<PersonenRegisterEintrag>, Integer> {

    private final ContextPersonenRegisterVerwaltung context;

    public RowFilterPBG(ContextPersonenRegisterVerwaltung context) {
        this.context = context;
    }

    @Override
    public boolean include(Entry<? extends XmlTableModel<PersonenRegisterEintrag>, ? extends Integer> entry) {
        int idx = entry.getIdentifier();
        XmlTableModel<PersonenRegisterEintrag> model = entry.getModel();
        PersonenRegisterEintrag value = model.getRowValue(idx);
        if (value.getBetrieb() == null && value.getGremium() == null && value.getPersonid() != null) {
            // immer Personen anzeigen
            return matchesFilter(context, value);
        } else if (context.openPersonLines.contains(value.getPersonid())) {
            return matchesFilter(context, value);
        }
        return false;
    }

    public boolean matchesFilter(ContextPersonenRegisterVerwaltung context, PersonenRegisterEintrag value) {
        if ((context.selectedFilterPerson != null
                && !context.selectedFilterPerson.getPersonid().equals(value.getPersonid()))
                || (context.selectedFilterBetrieb != null && value.getBetrieb() != null
                && !context.selectedFilterBetrieb.getBetrieb().equals(value.getBetrieb())))
            return false;

        return true;
    }
}
