package de.ixnovo.halloServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.sqlite.SQLiteErrorCode;
import org.sqlite.SQLiteException;

/**
 * Zugriff auf die Datenbank über JDBC: Abfragen und Änderungen mit Parametern, Transaktionen.
 * Die Verbindung und die Transaktionen liefert die Unterklasse.
 */
public abstract class AbstractSql {

	/** Format, in dem java.util.Date-Werte als Text gespeichert werden. */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	/**
	 * The connection comes from the subclass; executeQuery and executeUpdate call this anew for
	 * every statement.
	 */
	public abstract Connection getConnection() throws SQLException;

	public abstract String getDataBaseType();

	public abstract void beginTransaction() throws SQLException;

	public abstract void commit() throws SQLException;

	public abstract void rollback() throws SQLException;

	/**
	 * Führt eine Abfrage aus; das ResultSet wird mit close(ResultSet) geschlossen.
	 */
	public ResultSet executeQuery(String sql, Object[] parms) throws SQLException, ParseException {
		// On success the statement stays open together with the ResultSet, and close(ResultSet)
		// closes both. It is closed here only when binding or executing fails.
		PreparedStatement ps = getConnection().prepareStatement(sql);
		try {
			setInParm(ps, parms);
			return ps.executeQuery();
		} catch (SQLException | RuntimeException e) {
			ps.close();
			throw e;
		}
	}

	/**
	 * Führt eine Änderung (auch DDL oder pragma) aus und liefert die Anzahl der geänderten Zeilen.
	 */
	public int executeUpdate(String sql, Object[] parms) throws SQLException, ParseException {
		// Returns 0 when the statement yields rows, and also when it yields no update count
		// (getUpdateCount is -1).
		try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
			setInParm(ps, parms);
			// pragma liefert Zeilen statt einer Anzahl
			return ps.execute() ? 0 : Math.max(ps.getUpdateCount(), 0);
		}
	}

	/**
	 * Schließt das ResultSet und sein Statement.
	 */
	public void close(ResultSet rs) throws SQLException {
		if (rs == null)
			return;
		// The statement is taken before the ResultSet is closed, because it is reached through the
		// ResultSet.
		Statement st = rs.getStatement();
		rs.close();
		if (st != null)
			st.close();
	}

	/**
	 * Setzt die Parameter der Reihe nach; ein Object[] unter den Parametern wird in seine Werte
	 * aufgelöst. java.util.Date wird als Text (DATE_FORMAT), ein Enum mit seinem Namen gespeichert.
	 */
	public void setInParm(PreparedStatement ps, Object[] parms) throws SQLException, ParseException {
		if (parms == null)
			return;
		List<Object> values = new ArrayList<>();
		// Nested arrays are flattened depth-first, so {a, {b, c}, d} fills placeholders ?1 to ?4
		// with a, b, c and d.
		flatten(parms, values);
		for (int i = 0; i < values.size(); i++) {
			Object o = values.get(i);
			// Each Date gets its own SimpleDateFormat, because that class is not thread-safe.
			if (o instanceof java.util.Date)
				o = new SimpleDateFormat(DATE_FORMAT).format((java.util.Date) o);
			else if (o instanceof Enum)
				o = ((Enum<?>) o).name();
			// JDBC parameter indices start at 1.
			ps.setObject(i + 1, o);
		}
	}

	private static void flatten(Object[] parms, List<Object> values) {
		for (Object o : parms) {
			if (o instanceof Object[])
				flatten((Object[]) o, values);
			else
				values.add(o);
		}
	}

	/**
	 * Prüft, ob der Fehler oder eine seiner Ursachen eine Verletzung des Primär- oder eines
	 * eindeutigen Schlüssels ist.
	 */
	public boolean isDuplicateKey(Throwable t) {
		// Walks the cause chain. It stops at a cause that returns itself, so a self-referencing
		// exception cannot loop forever.
		for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
			if (c instanceof SQLiteException) {
				SQLiteErrorCode code = ((SQLiteException) c).getResultCode();
				// Only primary-key and unique violations count. Other constraint results, and
				// exceptions from other drivers, give false.
				if (code == SQLiteErrorCode.SQLITE_CONSTRAINT_PRIMARYKEY || code == SQLiteErrorCode.SQLITE_CONSTRAINT_UNIQUE)
					return true;
			}
		}
		return false;
	}
}
