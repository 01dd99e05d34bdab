/*
 * Adds a "FREMD" betriebjahr row, with brutto 0 and the name "Fremdbetriebe", for each Mandant and
 * year in which Betrieb "10000" has a row.
 */
package de.ixnovo.kondad2.dbUpdates;

import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;

public class CreateFremdBetriebe {
	public static void execute(AbstractSql sql) throws Exception {
		ResultSet rsMutter = sql.executeQuery("select mandant, konsolidierungsjahr from betriebjahr where betrieb='10000'",null);
		try {
			while (rsMutter.next()) {
				String mandant = rsMutter.getString(1);
				String konsJahr = rsMutter.getString(2);
					// No check for an existing FREMD row is made first.
					sql.executeUpdate("insert into betriebjahr (mandant,betrieb,konsolidierungsjahr,brutto,bezeichnung) VALUES(?,?,?,?,?)",
							new Object[]{mandant,"FREMD", konsJahr, 0, "Fremdbetriebe"});
			}
		} finally {
			sql.close(rsMutter);
		}
	}

}
