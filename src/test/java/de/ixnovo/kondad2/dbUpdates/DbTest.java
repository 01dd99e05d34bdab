/*
 * Every test in the package gets its own SQLite database file in a JUnit temporary directory, plus
 * helpers that create tables, run statements and read query results as text. open runs before each
 * test, so sql always points at an empty database and a test creates only the tables it needs.
 * Query results are compared as one "|"-joined string per row.
 */
package de.ixnovo.kondad2.dbUpdates;

import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.SQLite;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Frische SQLite-Datei je Test und kurze Helfer für Tabellen und Abfragen.
 */
abstract class DbTest {

    @TempDir
    Path dir;

    AbstractSql sql;

    @BeforeEach
    void open() {
        // The file name is fixed, but @TempDir gives a new directory to each test, so each test
        // opens a different path.
        sql = SQLite.getInstance(dir.resolve("kondad2.db").toString());
    }

    void create(String table, String columns) throws Exception {
        // Table name and column text are concatenated into the statement rather than bound, so
        // columns may carry types such as "neuzugang int".
        sql.executeUpdate("create table " + table + " (" + columns + ")", null);
    }

    void exec(String statement, Object... parms) throws Exception {
        sql.executeUpdate(statement, parms);
    }

    /** Zeilen der Abfrage, Spalten mit "|" verbunden. */
    List<String> rows(String query) throws Exception {
        List<String> result = new ArrayList<>();
        ResultSet rs = sql.executeQuery(query, null);
        try {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= n; i++)
                    sb.append(i > 1 ? "|" : "").append(rs.getString(i));
                result.add(sb.toString());
            }
        } finally {
            // The result set is closed in finally, so it is released even when reading a row
            // throws.
            sql.close(rs);
        }
        return result;
    }

    String one(String query) throws Exception {
        // Returns only the first row and throws IndexOutOfBoundsException if the query returns no
        // rows.
        return rows(query).get(0);
    }
}
