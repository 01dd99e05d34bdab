package de.ixnovo.halloServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * AbstractSql auf einer eigenen JDBC-Verbindung, die das Programm selbst hält. Transaktionen
 * lassen sich schachteln: nur das Commit der äußersten Ebene schreibt, ein Rollback verwirft
 * sofort die ganze Transaktion.
 */
public class ApplicationManagedDB extends AbstractSql {

	private final Connection connection;
	private final String dataBaseType;
	/**
	 * Nesting depth of beginTransaction calls. At 0 the connection is in autocommit mode.
	 */
	private int transactionDepth = 0;

	private ApplicationManagedDB(Connection connection) throws SQLException {
		this.connection = connection;
		// The product name is read once, when the object is created.
		this.dataBaseType = connection.getMetaData().getDatabaseProductName();
	}

	/**
	 * Öffnet die Verbindung zur URL; der letzte Parameter wird nicht verwendet.
	 */
	public static AbstractSql getInstance(String url, String dbSchema, String user, String password, Object unused) {
		try {
			Connection con = DriverManager.getConnection(url, user, password);
			// Without a schema the driver's default schema applies.
			if (dbSchema != null)
				con.setSchema(dbSchema);
			return new ApplicationManagedDB(con);
		} catch (SQLException e) {
			// Any SQLException becomes an unchecked exception, so callers never receive null.
			throw new RuntimeException("Datenbank " + url + " kann nicht geöffnet werden: " + e.getMessage(), e);
		}
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	@Override
	public String getDataBaseType() {
		return dataBaseType;
	}

	@Override
	public synchronized void beginTransaction() throws SQLException {
		// Only the outermost begin switches autocommit off. The sequence begin, begin, commit,
		// commit writes once, at the second commit.
		if (transactionDepth++ == 0)
			connection.setAutoCommit(false);
	}

	@Override
	public synchronized void commit() throws SQLException {
		// A commit with no open transaction does nothing, so the depth never drops below 0.
		if (transactionDepth > 0 && --transactionDepth == 0) {
			connection.commit();
			connection.setAutoCommit(true);
		}
	}

	@Override
	public synchronized void rollback() throws SQLException {
		if (transactionDepth > 0) {
			// Rollback resets the depth to 0 at any nesting level. Commits of outer levels that
			// follow then do nothing.
			transactionDepth = 0;
			connection.rollback();
			connection.setAutoCommit(true);
		}
	}
}
