/*
 * Rebuilds numberkeyvalues from scratch by emptying it first. Then, for each entry in tabellen, it
 * runs a grouped max query and inserts one row per group. Each entry is separated by semicolons:
 * the table name, then the key columns, then last the running-number column.
 */
package de.ixnovo.kondad2.dbUpdates;

import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Determine the highest running number per key in the listed tables and
 * store it in numberkeyvalues.
 */
public class ReorgNumberKeyValues2
{
	// Name der Tabelle und die Primärschlüssel/letzte lfd Nr
	private static String[] tabellen = {
			"belege;mandant;belegkey",
			"documenttemplate;mandant;templateid",
			"eigentumsanteil;mandant;betrieb;tranche;lfdnr",
			"fall;mandant;fallid",
			"falldokument;mandant;fallid;dokid",
			"journal;mandant;journalart;lfdnr",
			"konzerninterneverrechnungen;mandant;sachverhaltkey;belegnummer",
			"locks;name;key1;key2;key3;key4;lockid",
			"notiz;mandant;notizid",
			"notizdokument;mandant;notizid;dokid",
			"sachverhaltbelege;mandant;betrieb;sachverhaltkey;belegnummer",
			};
	
	public static void execute(AbstractSql sql) throws Exception
	{
		// The table is emptied first so each run starts from a clean state.
		sql.executeUpdate("delete from numberkeyvalues", null);
		
		for (String tabelle : tabellen)
		{
			// Tabelle, Key, laufendeNr
			String[] s = tabelle.split(";", -1);
			String tableName = s[0];
			// For example, "journal;mandant;journalart;lfdnr" yields the table journal, the keys
			// mandant and journalart, and lfdnr. This builds "select mandant,journalart,max(lfdnr)
			// as nkv from journal group by mandant,journalart".
			String lfdnr = s[s.length-1];
			String[] keys = new String[s.length-2];
			for (int i=1; i<s.length-1; i++)
			{
				keys[i-1] = s[i];
			}
			StringBuffer select = new StringBuffer();
			select.append("select ");
			for (String key : keys)
			{
				select.append(key).append(",");
			}
			select.append("max(").append(lfdnr).append(") as nkv ");
			select.append("from ").append(tableName);
			if (tableName.equals("documenttemplate"))
			{
				// Only for documenttemplate, rows whose running number is at or above this fixed
				// bound are excluded from the maximum.
				select.append(" where ").append(lfdnr).append("<").append(9223372036854765807L);
			}
			select.append(" group by ");
			for (String key : keys)
			{
				select.append(key).append(",");
			}
			// last comma
			select.delete(select.length()-1, select.length());
			
			ResultSet rs = sql.executeQuery(select.toString(), null);
			try
			{
				while (rs.next())
				{
					List<Object> keyValues = new ArrayList<>();
					for (String key : keys)
					{
						keyValues.add(rs.getObject(key));
					}
					// fill the remaining key columns with blanks
					for (int i = keys.length; i < 5; i++)
						keyValues.add(" ");
					// getLong returns 0 if the maximum is SQL NULL.
					Long nkv = rs.getLong("nkv");
					// There are seven placeholders: the table name, five key values, and the
					// maximum.
					sql.executeUpdate("insert into numberkeyvalues values(?,?,?,?,?,?,?)", new Object[]{ tableName, keyValues.toArray(), nkv });
				}
			}
			finally
			{
				sql.close(rs);
			}
		}
		
	}
}
