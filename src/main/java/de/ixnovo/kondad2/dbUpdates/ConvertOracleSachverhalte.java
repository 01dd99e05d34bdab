/*
 * On Oracle only, copies each non-blank begruendung from sachverhalte into the tmpsachverhalte row
 * with the same mandant, belegart and sachverhaltkey. It fails unless exactly one row is updated.
 */
package de.ixnovo.kondad2.dbUpdates;

import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;

public class ConvertOracleSachverhalte {
    public static void execute(AbstractSql sql) throws Exception {
        if (sql.getDataBaseType().equals("Oracle")) {
            ResultSet rs = sql.executeQuery("select mandant, belegart, sachverhaltkey, begruendung from sachverhalte", null);
            try {
                while (rs.next()) {
                    String mandant = rs.getString(1);
                    String belegart = rs.getString(2);
                    String sachverhaltkey = rs.getString(3);
                    String begruendung = rs.getString(4);
                    // Whitespace-only values are skipped, while the rest are copied as read,
                    // including surrounding spaces.
                    if (begruendung != null && !begruendung.trim().isEmpty()) {
                        int rc = sql.executeUpdate("update tmpsachverhalte set begruendung=? where mandant=? and belegart=? and sachverhaltkey=?"
                                , new Object[]{begruendung, mandant, belegart, sachverhaltkey});
                        // Both a missing target row and duplicate target rows end the conversion
                        // with the key in the message.
                        if (rc != 1)
                            throw new RuntimeException("Konvertierung LONG=>CLOB fehlgeschlagen: " + mandant + "/" + belegart + "/" + sachverhaltkey);
                    }
                }
            } finally {
                sql.close(rs);
            }
        }
    }
}
