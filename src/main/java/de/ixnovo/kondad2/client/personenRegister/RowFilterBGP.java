/*
 * Shows register entries as a Betrieb, Gremium, Person tree whose levels appear only when their
 * parent line is open. include classifies each row by which of betrieb, gremium and personid are
 * set: betrieb-only rows always pass to matchesFilter, gremium rows need their betrieb in
 * openBetriebLines, and person rows also need "betrieb|gremium" in openGremiumLines. Any other key
 * combination is hidden. matchesFilter requires the selected Betrieb filter to equal the row's
 * betrieb, while the person filter only restricts rows that carry a personid.
 */
package de.ixnovo.kondad2.client.personenRegister;

import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.pojo.PersonenRegisterEintrag;

import javax.swing.RowFilter;

public class RowFilterBGP extends RowFilter<XmlTableModel<PersonenRegisterEintrag>, Integer> {

    private final ContextPersonenRegisterVerwaltung context;

    public RowFilterBGP(ContextPersonenRegisterVerwaltung context) {
        this.context = context;
    }

    @Override
    public boolean include(Entry<? extends XmlTableModel<PersonenRegisterEintrag>, ? extends Integer> entry) {
        int idx = entry.getIdentifier();
        XmlTableModel<PersonenRegisterEintrag> model = entry.getModel();
        PersonenRegisterEintrag value = model.getRowValue(idx);
        if (value.getBetrieb() != null && value.getGremium() == null && value.getPersonid() == null) {
            // immer Betriebe anzeigen
            return matchesFilter(context, value);
        } else if (value.getBetrieb() != null && value.getGremium() != null && value.getPersonid() == null) {
            // Gremium nur anzeigen, wenn Betrieb auf ist
            if (context.openBetriebLines.contains(value.getBetrieb()))
                return matchesFilter(context, value);
        } else if (value.getBetrieb() != null && value.getGremium() != null && value.getPersonid() != null) {
            // Person nur anzeigen, wenn Betrieb und Gremium auf sind
            if (context.openBetriebLines.contains(value.getBetrieb())
                    && context.openGremiumLines.contains(value.getBetrieb() + "|" + value.getGremium()))
                return matchesFilter(context, value);
        }
        return false;
    }

    public boolean matchesFilter(ContextPersonenRegisterVerwaltung context, PersonenRegisterEintrag value) {
        // Rows without a personid skip the person filter, so the betrieb and gremium lines above a
        // matching person stay visible.
        if ((context.selectedFilterBetrieb != null
                && !context.selectedFilterBetrieb.getBetrieb().equals(value.getBetrieb()))
                || (context.selectedFilterPerson != null && value.getPersonid() != null
                && !context.selectedFilterPerson.getPersonid().equals(value.getPersonid())))
            return false;

        return true;
    }
}
