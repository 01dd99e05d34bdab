/*
 * On Oracle only, copies each non-blank bemerkung from bezug into the tmpbezug row that matches
 * all seven key columns. The conversion aborts when that update does not hit exactly one row.
 * Other database types are left untouched.
 */
package de.ixnovo.kondad2.dbUpdates;

import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;

public class ConvertOracleBezuege {
    public static void execute(AbstractSql sql) throws Exception {
        // The comparison is case-sensitive, so only the exact type string "Oracle" runs the copy.
        if (sql.getDataBaseType().equals("Oracle")) {
            ResultSet rs = sql.executeQuery("select mandant, belegart, betrieb, gegenbetrieb, sachverhaltkey, belegnummer, bezug, bemerkung from bezug", null);
            try {
                while (rs.next()) {
                    String mandant = rs.getString(1);
                    String belegart = rs.getString(2);
                    String betrieb = rs.getString(3);
                    String gegenbetrieb = rs.getString(4);
                    String sachverhaltkey = rs.getString(5);
                    // getLong returns 0 for SQL NULL, so a missing belegnummer is matched as 0.
                    Long belegnummer = rs.getLong(6);
                    String bezug = rs.getString(7);
                    String bemerkung = rs.getString(8);
                    // Blank values are skipped, but non-blank ones are copied untrimmed.
                    if (bemerkung != null && !bemerkung.trim().isEmpty()) {
                        int rc = sql.executeUpdate("update tmpbezug set bemerkung=? where mandant=? and belegart=? and betrieb=? and gegenbetrieb=? and sachverhaltkey=? and belegnummer=? and bezug=?"
                                , new Object[]{bemerkung, mandant, belegart, betrieb, gegenbetrieb, sachverhaltkey, belegnummer, bezug});
                        // Zero matches or several matches both abort. The exception leaves the
                        // loop after the finally block closes the result set, and rows updated
                        // before it stay updated.
                        if (rc != 1)
                            throw new RuntimeException("Konvertierung LONG=>CLOB fehlgeschlagen: " + mandant + "/" + belegart + "/" + betrieb + "/" + gegenbetrieb + "/"
                                    + sachverhaltkey + "/" + belegnummer + "/" + bezug);
                    }
                }
            } finally {
                sql.close(rs);
            }
        }
    }
}
