/*
 * Drops the columns tbzkey1 and tbzkey2 from meldeboegenl1 in two separate guarded steps. A
 * failure of either drop is logged as severe with the class name and is not thrown.
 */
package de.ixnovo.kondad2.dbUpdates;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

public class DropL1TbzKey
{
	public static void execute(AbstractSql sql) throws Exception
	{
		try
		{
			sql.executeUpdate("ALTER TABLE meldeboegenl1 DROP COLUMN tbzkey1", null);
		}
		catch (Exception e)
		{
			B2Protocol.getInstance().severe("Fehler bei der Datenbank-Konvertierung ["+DropL1TbzKey.class.getSimpleName()+"]: "+e.getMessage());
		}
		
		// This drop has its own try block, so it still runs when the first drop has failed.
		try
		{
			sql.executeUpdate("ALTER TABLE meldeboegenl1 DROP COLUMN tbzkey2", null);
		}
		catch (Exception e)
		{
			B2Protocol.getInstance().severe("Fehler bei der Datenbank-Konvertierung ["+DropL1TbzKey.class.getSimpleName()+"]: "+e.getMessage());
		}
		
	}
}
