/*
 * Decides which users a Swing table shows, reading the shared ContextUser each time a row is
 * checked. A row stays visible only if its user matches the context's search text. When
 * darfAdministrieren is false, it must also be the context's own user.
 */
package de.ixnovo.kondad2.client.user;

import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.kondad2.pojo.User;

import javax.swing.RowFilter;

public class UserRowFilter extends RowFilter<XmlTableModel<User>, Integer> {
    
    private final ContextUser context;

    public UserRowFilter(ContextUser context) {
        this.context = context;
    }
    
    @Override
    public boolean include(RowFilter.Entry<? extends XmlTableModel<User>, ? extends Integer> entry) {
        // The identifier is the model row index, so getRowValue returns the User behind that row
        // rather than a view position.
        int idx = entry.getIdentifier();
        XmlTableModel<User> model = entry.getModel();
        User value = model.getRowValue(idx);
        if((context.filter != null) && !context.filter.isEmpty()) {
            if(!matchesFilter(context, value)) return false;
        }
        // Without admin rights, only the row whose userid equals the context user's userid stays
        // visible.
        if(!context.darfAdministrieren) {
            if (!context.user.getUserid().equals(value.getUserid())) {
                return false;
            }
        }
        return true;
    }

    public boolean matchesFilter(ContextUser context, User user) {
        // A whitespace-only filter gets past include's isEmpty check, but this trim treats it as
        // no filter, so every user matches.
        if((context.filter != null) && !context.filter.trim().isEmpty()) {
            StringBuilder sb = new StringBuilder();
            // Matching is a case-insensitive substring test over "userid|username|status", so
            // filter "adm" matches username "Admin"; the filter itself is not trimmed.
            sb.append(user.getUserid()).append("|")
                    .append(user.getUsername()).append("|")
                    .append(user.getStatus());
            
            // nur bei gültigem Filter...
            return sb.toString().toUpperCase().contains(context.filter.toUpperCase());
        }
        return true;
    }
}
