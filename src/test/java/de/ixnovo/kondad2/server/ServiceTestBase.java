/*
 * Base for the service tests. Before each test it opens a SQLite file in a new temporary directory
 * and builds a ServiceProvider on it the way the program does. It also prepares mandant "0001" and
 * user "anna" as objects only, neither stored in the database. Helpers run statements, read a
 * single number, build or insert BetriebJahr rows, and parse dates.
 */
package de.ixnovo.kondad2.server;

import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.SQLite;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.User;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Frische SQLite-Datei je Test, die Services aus dem ServiceProvider wie im Programm, ein Mandant und
 * ein Benutzer; kurze Helfer für Zeilen und Daten.
 */
public abstract class ServiceTestBase {

	/**
	 * Subclasses resolve the same file name under this directory to open a second instance on the
	 * same database.
	 */
	@TempDir
	public Path dir;

	protected AbstractSql sql;
	protected ServiceProvider sp;
	protected Mandant mandant;
	protected User user;

	@BeforeEach
	void openServices() {
		sql = SQLite.getInstance(dir.resolve("kondad2.db").toString());
		// The ServiceProvider constructor is where the schema is created, so every test starts
		// with all tables present and empty.
		sp = new ServiceProvider(sql);
		mandant = new Mandant();
		mandant.setMandant("0001");
		user = new User();
		user.setUserid("anna");
	}

	protected void exec(String statement, Object... parms) throws Exception {
		sql.executeUpdate(statement, parms);
	}

	/**
	 * The result of rs.next is ignored, so this suits only queries such as count(*) that return
	 * exactly one row.
	 */
	protected long count(String query, Object... parms) throws Exception {
		ResultSet rs = sql.executeQuery(query, parms);
		try {
			rs.next();
			return rs.getLong(1);
		} finally {
			sql.close(rs);
		}
	}

	protected BetriebJahr betriebJahr(String betrieb, String jahr) {
		BetriebJahr bj = new BetriebJahr();
		bj.setMandant(mandant.getMandant());
		bj.setBetrieb(betrieb);
		bj.setKonsolidierungsjahr(jahr);
		return bj;
	}

	/** Legt das BetriebJahr des Mandanten an und liefert es. */
	protected BetriebJahr insertBetriebJahr(String betrieb, String jahr) throws Exception {
		// brutto is 0 and bezeichnung is "Betrieb " plus the betrieb; other columns are left to
		// the table's defaults.
		exec("insert into betriebjahr (mandant, betrieb, konsolidierungsjahr, brutto, bezeichnung) values (?,?,?,?,?)",
				mandant.getMandant(), betrieb, jahr, 0, "Betrieb " + betrieb);
		// Returns a newly built key object, not the row read back from the database.
		return betriebJahr(betrieb, jahr);
	}

	protected static Date date(String yyyyMMdd) {
		try {
			// Parses yyyy-MM-dd to midnight in the default time zone; null stays null.
			return yyyyMMdd == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(yyyyMMdd);
		} catch (Exception e) {
			// The ParseException is rethrown unchecked so that static helpers such as person need
			// no throws clause.
			throw new IllegalArgumentException(e);
		}
	}
}
