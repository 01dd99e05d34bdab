/*
 * Opens a SQLite database through ApplicationManagedDB after creating the file's parent folders,
 * then switches the journal to write-ahead mode.
 */
package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2Protocol;

import java.io.File;

public class SQLite {
	@Deprecated
	public static AbstractSql getInstance(String connectionParam) {
		return getInstance(connectionParam, null, null, null);
	}

	public static AbstractSql getInstance(String connectionParam, String dbSchema, String user, String password) {
		// The query is dropped only for the file path: "data/app.db?x=1" creates folder "data" and
		// connects to "jdbc:sqlite:data/app.db?x=1".
		int idx = connectionParam.indexOf("?");
		File dbFile = new File(idx == -1 ? connectionParam : connectionParam.substring(0, idx));
		if (dbFile.getParentFile() != null && dbFile.getParentFile().mkdirs())
			B2Protocol.getInstance().info("SQLite: Verzeichnis " + dbFile.getParentFile().toString() + " angelegt.");
		AbstractSql sql = ApplicationManagedDB.getInstance("jdbc:sqlite:" + connectionParam, dbSchema, user, password,
				null);
		try {
			sql.executeUpdate("pragma journal_mode=wal", null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return sql;
	}
}
