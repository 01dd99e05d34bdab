/*
 * Copies every row of tmpkurzkonten into kurzkonten in mandant and konto order, trimming the text
 * columns bezeichnung, davon, parentkonto and shkz on the way while mandant and konto pass through
 * untrimmed. The davon text is turned into a boolean flag before the insert.
 */
package de.ixnovo.kondad2.dbUpdates;

import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;

public class ConvertKurzKonten {
    public static void execute(AbstractSql sql) throws Exception {
        ResultSet rs = sql.executeQuery("select mandant,konto,bezeichnung,davon,parentkonto,shkz from tmpkurzkonten order by mandant,konto", null);
        try {
            while (rs.next()) {
                String mandant = rs.getString(1);
                String konto = rs.getString(2);
                String bezeichnung = rs.getString(3);
                String davon = rs.getString(4);
                String parentKonto = rs.getString(5);
                String shkz = rs.getString(6);

                // Each trim is guarded because getString returns null for SQL NULL, and the null
                // is inserted unchanged.
                if (bezeichnung != null)
                    bezeichnung = bezeichnung.trim();

                if (davon != null)
                    davon = davon.trim();

                if (parentKonto != null)
                    parentKonto = parentKonto.trim();

                if (shkz != null)
                    shkz = shkz.trim();

                // "X".equals(davon) is false for null, so a null, blank or any other davon stores
                // false, while " X " trims to "X" and stores true.
                sql.executeUpdate("insert into kurzkonten (mandant,konto,bezeichnung,davon,parentkonto,shkz) values(?,?,?,?,?,?)"
                        , new Object[]{mandant, konto, bezeichnung, "X".equals(davon), parentKonto, shkz});
            }
        } finally {
            // Closing in finally releases the result set even when an insert throws partway
            // through the loop.
            sql.close(rs);
        }
    }
}
