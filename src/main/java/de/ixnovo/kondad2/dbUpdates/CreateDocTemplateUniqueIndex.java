package de.ixnovo.kondad2.dbUpdates;

import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Renames duplicate template names per Mandant so the unique index on (mandant, name) can be
 * created.
 */
public class CreateDocTemplateUniqueIndex {
	public static void execute(AbstractSql sql) throws Exception {
		List<String> duplicates = new ArrayList<>();
		// Only names that occur more than once per Mandant are fetched.
		ResultSet rs = sql.executeQuery("select mandant, name as c from documenttemplate group by mandant, name having count(*)>1 order by mandant",null);
		try {
			while (rs.next())
				duplicates.add(rs.getString(1)+";"+rs.getString(2));
		} finally {
			sql.close(rs);
		}
		for (String d : duplicates) {
			// The limit of 2 keeps a name that itself contains ";" whole, since the Mandant comes
			// first.
			String[] s = d.split(";",2);
			ResultSet rs1 = sql.executeQuery("select mandant, templateid, name from documenttemplate where mandant=? and name=? order by templateid",
					new Object[]{s[0],s[1]});
			try {
				/*
				 * Der erste Eintrag behält seinen Namen, alle weiteren werden durchnummeriert.
				 */
				if (rs1.next()) {
					int idx = 1;
					while (rs1.next()) {
						String mandant    = rs1.getString(1);
						Long   templateid = rs1.getLong(2);
						String name       = rs1.getString(3);
						// The second row gets suffix 2, the third 3, and so on; a suffix whose name
						// the Mandant already has is skipped.
						String newName;
						boolean vorhanden;
						do {
							idx++;
							newName = name+idx;
							if (newName.length()>100)
								newName = name.substring(0,100-(""+idx).length())+idx;
							ResultSet rs2 = sql.executeQuery("select 1 from documenttemplate where mandant=? and name=?", new Object[]{mandant,newName});
							try {
								vorhanden = rs2.next();
							} finally {
								sql.close(rs2);
							}
						} while (vorhanden);
						sql.executeUpdate("update documenttemplate set name=? where mandant=? and templateid=?",
								new Object[]{newName,mandant,templateid});
					}
				}
			} finally {
				sql.close(rs1);
			}
		}
		// Renaming skips names that already exist, e.g. "A2", so no equal names are left.
		sql.executeUpdate("CREATE UNIQUE INDEX documenttemplate_uidx ON documenttemplate (mandant, name)",null);
	}

}
