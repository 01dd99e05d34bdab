/*
 * Adds five int columns to eigentumsanteil, copies neuzugang into startin01, and then drops
 * neuzugang, all as sequential statements on one AbstractSql.
 */
package de.ixnovo.kondad2.dbUpdates;

import de.ixnovo.halloServer.AbstractSql;

public class ExtendEigentumsanteile
{
	public static void execute(AbstractSql sql) throws Exception
	{
		sql.executeUpdate("ALTER TABLE eigentumsanteil ADD startin01 int", null);
		sql.executeUpdate("ALTER TABLE eigentumsanteil ADD cfstartoptionvk int", null);
		sql.executeUpdate("ALTER TABLE eigentumsanteil ADD startnokkon int", null);
		sql.executeUpdate("ALTER TABLE eigentumsanteil ADD endein00 int", null);
		sql.executeUpdate("ALTER TABLE eigentumsanteil ADD cfendoptionvk int", null);
		
		// This copy must run after startin01 exists and before neuzugang is dropped. Otherwise the
		// neuzugang values would be lost.
		sql.executeUpdate("UPDATE eigentumsanteil set startin01 = neuzugang", null);
		
		// Any failure stops the remaining steps and is passed on to the caller.
		sql.executeUpdate("ALTER TABLE eigentumsanteil DROP COLUMN neuzugang", null);
	}
}
