/*
 * Works in two phases. First it copies ten settings columns from every variantenjahr row onto its
 * single matching konsolidierungsjahre row. Then, for every konsolidierungsjahr, it deletes the
 * meldebogen rows of each spiegel type whose flag is off. The order matters: the second phase
 * reads the flags the first phase has just written.
 */
package de.ixnovo.kondad2.dbUpdates;

import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;

public class ConvertVariantenJahre2 {
    public static void execute(AbstractSql sql) throws Exception {
        // Select columns 3 to 12 must stay in the same order as the ten set-columns of the update,
        // since they are passed by position.
        ResultSet rsVj = sql.executeQuery("select mandant, konsolidierungsjahr, meldezeitpunkt, meldebenutzer, kzanlagenspiegel, kzforderungsspiegel, kzverbindlichkeitenspiegel,"
                        + " kzeigenkapitalspiegel, kzrueckstellungsspiegel, ausweiserstek, buchwertmethode, version from variantenjahr", null);
        try {
            while (rsVj.next()) {
                String mandant = rsVj.getString(1);
                String konsJahr = rsVj.getString(2);
                // getObject hands each value over with its JDBC type, so NULL values are written
                // as NULL.
                int rc = sql.executeUpdate("update konsolidierungsjahre set meldezeitpunkt=?, meldebenutzer=?, kzanlagenspiegel=?, kzforderungsspiegel=?, kzverbindlichkeitenspiegel=?, kzeigenkapitalspiegel=?, kzrueckstellungsspiegel=?,"
                                + " ausweiserstek=?, buchwertmethode=?, version=? where mandant=? and konsolidierungsjahr=?"
                        , new Object[]{rsVj.getObject(3), rsVj.getObject(4), rsVj.getObject(5)
                        , rsVj.getObject(6), rsVj.getObject(7), rsVj.getObject(8)
                        , rsVj.getObject(9), rsVj.getObject(10), rsVj.getObject(11)
                        , rsVj.getObject(12), mandant, konsJahr});
                // A variantenjahr without a konsolidierungsjahr aborts, and rows updated before it
                // stay changed.
                if (rc == 0)
                    throw new Exception("Kein Konsolidierungsjahr für Variantenjahr gefunden: Mandant=" + mandant + " / Jahr=" + konsJahr);
                // More than one matching row, e.g. rc = 2, also aborts with the count in the
                // message.
                if (rc > 1)
                    throw new Exception(rc + " Konsolidierungsjahre für ein Variantenjahr gefunden: Mandant=" + mandant + " / Jahr=" + konsJahr);
            }
        } finally {
            sql.close(rsVj);
        }

        ResultSet rsKonsJahr = sql.executeQuery("select mandant, konsolidierungsjahr, kzanlagenspiegel, kzforderungsspiegel, kzverbindlichkeitenspiegel, kzeigenkapitalspiegel, kzrueckstellungsspiegel from konsolidierungsjahre order by mandant, konsolidierungsjahr", null);
        try {
            while (rsKonsJahr.next()) {
                String mandant = rsKonsJahr.getString(1);
                String konsolidierungsjahr = rsKonsJahr.getString(2);
                // getBoolean returns false for SQL NULL, so a NULL flag counts as off and that
                // spiegel's rows are deleted.
                boolean kzanlagenspiegel = rsKonsJahr.getBoolean(3);
                boolean kzforderungsspiegel = rsKonsJahr.getBoolean(4);
                boolean kzverbindlichkeitenspiegel = rsKonsJahr.getBoolean(5);
                boolean kzeigenkapitalspiegel = rsKonsJahr.getBoolean(6);
                boolean kzrueckstellungsspiegel = rsKonsJahr.getBoolean(7);

                // Each spiegel is stored in three tables, the base table and the ones suffixed 1
                // and 2, and all three are cleared together.
                if (!kzanlagenspiegel) {
                    sql.executeUpdate("delete from meldeboegenk1asp where mandant=? and konsolidierungsjahr=?", new Object[]{mandant, konsolidierungsjahr});
                    sql.executeUpdate("delete from meldeboegenk1asp1 where mandant=? and konsolidierungsjahr=?", new Object[]{mandant, konsolidierungsjahr});
                    sql.executeUpdate("delete from meldeboegenk1asp2 where mandant=? and konsolidierungsjahr=?", new Object[]{mandant, konsolidierungsjahr});
                }

                // The fvsp tables hold both forderungs and verbindlichkeiten rows, told apart by
                // teilbeleg. With forderungsspiegel off and verbindlichkeitenspiegel on, only
                // K1FSP rows go and K1VSP rows stay.
                if (!kzforderungsspiegel) {
                    sql.executeUpdate("delete from meldeboegenk1fvsp where mandant=? and konsolidierungsjahr=? and teilbeleg='K1FSP'", new Object[]{mandant, konsolidierungsjahr});
                    sql.executeUpdate("delete from meldeboegenk1fvsp1 where mandant=? and konsolidierungsjahr=? and teilbeleg='K1FSP'", new Object[]{mandant, konsolidierungsjahr});
                    sql.executeUpdate("delete from meldeboegenk1fvsp2 where mandant=? and konsolidierungsjahr=? and teilbeleg='K1FSP'", new Object[]{mandant, konsolidierungsjahr});
                }

                // Same split as above for K1VSP. If both flags are off, the two blocks together
                // empty the fvsp tables for that year.
                if (!kzverbindlichkeitenspiegel) {
                    sql.executeUpdate("delete from meldeboegenk1fvsp where mandant=? and konsolidierungsjahr=? and teilbeleg='K1VSP'", new Object[]{mandant, konsolidierungsjahr});
                    sql.executeUpdate("delete from meldeboegenk1fvsp1 where mandant=? and konsolidierungsjahr=? and teilbeleg='K1VSP'", new Object[]{mandant, konsolidierungsjahr});
                    sql.executeUpdate("delete from meldeboegenk1fvsp2 where mandant=? and konsolidierungsjahr=? and teilbeleg='K1VSP'", new Object[]{mandant, konsolidierungsjahr});
                }

                if (!kzeigenkapitalspiegel) {
                    sql.executeUpdate("delete from meldeboegenk1esp where mandant=? and konsolidierungsjahr=?", new Object[]{mandant, konsolidierungsjahr});
                    sql.executeUpdate("delete from meldeboegenk1esp1 where mandant=? and konsolidierungsjahr=?", new Object[]{mandant, konsolidierungsjahr});
                    sql.executeUpdate("delete from meldeboegenk1esp2 where mandant=? and konsolidierungsjahr=?", new Object[]{mandant, konsolidierungsjahr});
                }

                if (!kzrueckstellungsspiegel) {
                    sql.executeUpdate("delete from meldeboegenk1rsp where mandant=? and konsolidierungsjahr=?", new Object[]{mandant, konsolidierungsjahr});
                    sql.executeUpdate("delete from meldeboegenk1rsp1 where mandant=? and konsolidierungsjahr=?", new Object[]{mandant, konsolidierungsjahr});
                    sql.executeUpdate("delete from meldeboegenk1rsp2 where mandant=? and konsolidierungsjahr=?", new Object[]{mandant, konsolidierungsjahr});
                }
            }
        } finally {
            // The result set is closed even when a delete throws.
            sql.close(rsKonsJahr);
        }
    }
}
