/*
 * Tests SQLite through AbstractSql against database files in a per-test temporary directory.
 * Opening a file creates missing folders and switches the journal to WAL. Parameter arrays may be
 * nested. Duplicate keys are recognised even when wrapped. Nested transactions commit only at the
 * outermost level, while a rollback undoes everything at once.
 */
package de.ixnovo.halloServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SQLiteTest {

    @TempDir
    Path dir;

    /**
     * Reads the single row of a count query; close(rs) in finally releases it even when reading
     * fails. table is pasted into the SQL, so only literal table names belong here.
     */
    private static int count(AbstractSql sql, String table) throws Exception {
        ResultSet rs = sql.executeQuery("select count(*) from " + table, null);
        try {
            rs.next();
            return rs.getInt(1);
        } finally {
            sql.close(rs);
        }
    }

    @Test
    void getInstanceCreatesFoldersOpensFileAndSetsWal() throws Exception {
        Path file = dir.resolve("a/b/kondad2.db");
        AbstractSql sql = SQLite.getInstance(file.toString());
        assertTrue(Files.exists(file));
        assertEquals("SQLite", sql.getDataBaseType());
        ResultSet rs = sql.executeQuery("pragma journal_mode", null);
        try {
            rs.next();
            assertEquals("wal", rs.getString(1));
        } finally {
            sql.close(rs);
        }
        // Closing the result set must also close, or drop, the statement behind it.
        assertTrue(rs.getStatement() == null || rs.getStatement().isClosed());
    }

    @Test
    void parametersNestedArraysAndDuplicateKey() throws Exception {
        AbstractSql sql = SQLite.getInstance(dir.resolve("p.db").toString());
        sql.executeUpdate("create table t (a varchar(4), b varchar(4), c int, primary key (a, b))", null);
        // The inner array {"y", 3} is flattened into the second and third parameters, giving three
        // values for three placeholders.
        assertEquals(1, sql.executeUpdate("insert into t values(?,?,?)", new Object[]{"x", new Object[]{"y", 3}}));
        SQLException e = assertThrows(SQLException.class, () -> sql.executeUpdate("insert into t values(?,?,?)", new Object[]{"x", "y", 4}));
        // The duplicate-key SQLException is still recognised when it is only the cause of another
        // exception.
        assertTrue(sql.isDuplicateKey(new RuntimeException(e)));
        sql.executeUpdate("create table u (a int not null)", null);
        SQLException notNull = assertThrows(SQLException.class, () -> sql.executeUpdate("insert into u values(?)", new Object[]{null}));
        // A not-null violation is also an SQLException, but it is not a duplicate key.
        assertFalse(sql.isDuplicateKey(notNull));
        assertEquals(1, sql.executeUpdate("update t set c=? where a=?", new Object[]{5, "x"}));
    }

    @Test
    void nestedTransactionsCommitAtOuterLevelAndRollbackAtOnce() throws Exception {
        AbstractSql sql = SQLite.getInstance(dir.resolve("t.db").toString());
        sql.executeUpdate("create table t (a int)", null);
        sql.beginTransaction();
        sql.beginTransaction();
        sql.executeUpdate("insert into t values(1)", null);
        // The inner commit only leaves the nested level: auto-commit stays off until the outer
        // commit.
        sql.commit();
        assertFalse(sql.getConnection().getAutoCommit());
        sql.commit();
        assertTrue(sql.getConnection().getAutoCommit());
        assertEquals(1, count(sql, "t"));

        sql.beginTransaction();
        sql.beginTransaction();
        sql.executeUpdate("insert into t values(2)", null);
        // A rollback at depth two undoes the insert at once. The following commit and rollback
        // throw nothing, and auto-commit is back on with one row left.
        sql.rollback();
        sql.commit();
        sql.rollback();
        assertEquals(1, count(sql, "t"));
        assertTrue(sql.getConnection().getAutoCommit());
    }
}
