/*
 * Tests SQLHelper and PojoHelper against two tables created by hand in a fresh SQLite file. The
 * tests cover insert, batch insert with per-row failures, select by primary key, and select, count
 * and delete by a named search key. They also cover update and delete by primary key, round-trips
 * of booleans, dates and decimals, raw SELECTs built from the helper's column and table names, and
 * cloning and field comparison of pojos.
 */
package de.ixnovo.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.SQLite;
import de.ixnovo.kondad2.pojo.Ableitung;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.PersonenRegisterEintrag;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SQLHelperTest {

    @TempDir
    Path dir;

    AbstractSql sql;

    @BeforeEach
    void open() throws Exception {
        // Only the two tables created below exist, so every mapping tested here depends on their
        // column names matching the pojos.
        sql = SQLite.getInstance(dir.resolve("kondad2.db").toString());
        // brutto is an int column, and the BetriebJahr boolean must round-trip through it.
        sql.executeUpdate("create table betriebjahr (mandant varchar(4), betrieb varchar(5), konsolidierungsjahr varchar(4),"
                + " brutto int, bezeichnung varchar(255), konsolidierungsart varchar(2), primary key (mandant, betrieb, konsolidierungsjahr))", null);
        sql.executeUpdate("create table personenregistereintrag (mandant varchar(4), lfdnr bigint, betrieb varchar(5), gremium varchar(50),"
                + " funktion varchar(50), personid bigint, von date, bis date, bezuege decimal, vertreterid bigint, bemerkung varchar,"
                + " primary key (mandant, lfdnr))", null);
    }

    private static BetriebJahr bj(String mandant, String betrieb, String jahr) {
        BetriebJahr bj = new BetriebJahr();
        bj.setMandant(mandant);
        bj.setBetrieb(betrieb);
        bj.setKonsolidierungsjahr(jahr);
        bj.setBezeichnung("Betrieb " + betrieb);
        return bj;
    }

    @Test
    void betriebJahrRoundTrip() throws Exception {
        BetriebJahr b1 = bj("0001", "10000", "2023");
        b1.setBrutto(true);
        SQLHelper.insert(sql, b1);
        // A batch in which every row succeeds returns null rather than an empty list.
        assertNull(SQLHelper.batchInsert(sql, Arrays.asList(bj("0001", "20000", "2023"), bj("0002", "10000", "2023"))));

        BetriebJahr search = new BetriebJahr();
        search.setMandant("0001");
        List<BetriebJahr> list = SQLHelper.selectAllSearchKey(sql, search, BetriebJahr.SKEY_MANDANT);
        // Only mandant 0001's two rows are found, in insertion order; the row of mandant 0002 is
        // excluded.
        assertEquals(Arrays.asList(b1, bj("0001", "20000", "2023")), list);
        assertTrue(list.get(0).getBrutto());
        assertEquals("Betrieb 10000", list.get(0).getBezeichnung());
        assertEquals(2, SQLHelper.countSearchKey(sql, search, BetriebJahr.SKEY_MANDANT));

        b1.setBrutto(false);
        b1.setBezeichnung("Mutter");
        // updatePrimaryKey returns the number of rows changed.
        assertEquals(1, SQLHelper.updatePrimaryKey(sql, b1));
        BetriebJahr read = SQLHelper.select(sql, bj("0001", "10000", "2023"));
        assertFalse(read.getBrutto());
        assertEquals("Mutter", read.getBezeichnung());
        // An update for a key with no row returns 0 instead of throwing.
        assertEquals(0, SQLHelper.updatePrimaryKey(sql, bj("0001", "99999", "2023")));

        SQLHelper.deletePrimaryKey(sql, b1);
        // select returns null for a key that no longer exists.
        assertNull(SQLHelper.select(sql, b1));
        assertEquals(1, SQLHelper.countSearchKey(sql, search, BetriebJahr.SKEY_MANDANT));

        BetriebJahr dup = bj("0001", "20000", "2023");
        // The batch continues past the duplicate, so 30000 is inserted. The returned list holds
        // the failed object itself, as the identity check confirms.
        List<BetriebJahr> failed = SQLHelper.batchInsert(sql, Arrays.asList(bj("0001", "30000", "2023"), dup));
        assertEquals(1, failed.size());
        assertTrue(failed.get(0) == dup);
        assertEquals(2, SQLHelper.countSearchKey(sql, search, BetriebJahr.SKEY_MANDANT));

        // A single insert of a duplicate throws, and isDuplicateKey recognises the exception as a
        // key conflict.
        DatabaseException e = assertThrows(DatabaseException.class, () -> SQLHelper.insert(sql, dup));
        assertTrue(sql.isDuplicateKey(e));
        // An unknown search-key name fails with a DatabaseException.
        assertThrows(DatabaseException.class, () -> SQLHelper.countSearchKey(sql, search, "SKEY_UNBEKANNT"));

        // Deletion by search key removes only mandant 0001's rows; the 0002 row remains.
        SQLHelper.deleteSearchKey(sql, search, BetriebJahr.SKEY_MANDANT);
        assertEquals(0, SQLHelper.countSearchKey(sql, search, BetriebJahr.SKEY_MANDANT));
        search.setMandant("0002");
        assertEquals(1, SQLHelper.countSearchKey(sql, search, BetriebJahr.SKEY_MANDANT));
    }

    @Test
    void datesNumbersSearchKeysAndRawSelect() throws Exception {
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        PersonenRegisterEintrag pre = new PersonenRegisterEintrag();
        pre.setMandant("0001");
        pre.setLfdnr(7L);
        pre.setBetrieb("10000");
        pre.setGremium("AR");
        pre.setFunktion("VOR");
        pre.setPersonid(42L);
        pre.setVon(df.parse("01.01.2023"));
        pre.setBezuege(new BigDecimal("1234.5"));
        SQLHelper.insert(sql, pre);

        PersonenRegisterEintrag search = new PersonenRegisterEintrag();
        search.setMandant("0001");
        search.setBetrieb("10000");
        search.setGremium("AR");
        search.setFunktion("VOR");
        search.setPersonid(42L);
        search.setVon(df.parse("01.01.2023"));
        // This search key also includes bis. A null bis in the search object matches the stored
        // null.
        List<PersonenRegisterEintrag> list = SQLHelper.selectAllSearchKey(sql, search,
                PersonenRegisterEintrag.SKEY_MANDANT_BETRIEB_GREMIUM_FUNKTION_PERSON_VON_BIS);
        assertEquals(1, list.size());
        // PojoHelper.equals compares field by field, so this covers the date and number mapping as
        // well.
        assertTrue(PojoHelper.equals(pre, list.get(0)));
        // compareTo ignores a possible change of scale on the way through the database.
        assertEquals(0, new BigDecimal("1234.5").compareTo(list.get(0).getBezuege()));
        assertNull(list.get(0).getBis());
        search.setGremium("GF");
        // SKEY_MANDANT_PERSON ignores the Gremium, so changing it to GF still finds the row.
        // SKEY_MANDANT_GREMIUM does not find it.
        assertEquals(1, SQLHelper.countSearchKey(sql, search, PersonenRegisterEintrag.SKEY_MANDANT_PERSON));
        assertEquals(0, SQLHelper.countSearchKey(sql, search, PersonenRegisterEintrag.SKEY_MANDANT_GREMIUM));

        // Writes bis as a text date, bypassing SQLHelper, to test how such a value is read back.
        sql.executeUpdate("update personenregistereintrag set bis='2023-12-31'", null);
        // A hand-written SELECT uses the helper's column list and table name. The parameter list
        // is bound to the placeholders in order.
        List<PersonenRegisterEintrag> raw = SQLHelper.selectAll(sql,
                "select " + SQLHelper.createSelectString(PersonenRegisterEintrag.class) + " from "
                        + SQLHelper.getTableName(PersonenRegisterEintrag.class) + " where mandant=? and gremium in (?)",
                Arrays.asList("0001", "AR"), PersonenRegisterEintrag.class);
        // The text '2023-12-31' reads back as the same Date that SimpleDateFormat produces for
        // 31.12.2023 in the default zone.
        assertEquals(df.parse("31.12.2023"), raw.get(0).getBis());
        assertEquals(Long.valueOf(42), raw.get(0).getPersonid());
    }

    @Test
    void cloneAndEquals() {
        Ableitung a = new Ableitung();
        a.setMandant("0001");
        a.setName("PJ_KSTK");
        a.setFormel("A+B");
        List<Ableitung> list = Arrays.asList(a);
        // The clone is a new object whose fields equal the original's.
        List<Ableitung> copy = PojoHelper.createPojoClone(list);
        assertNotSame(a, copy.get(0));
        assertTrue(PojoHelper.equals(a, copy.get(0)));
        copy.get(0).setFormel("A-B");
        // Ableitung's own equals still holds after the Formel changed, so it does not compare the
        // Formel. PojoHelper.equals on the next line does.
        assertEquals(a, copy.get(0));
        assertFalse(PojoHelper.equals(a, copy.get(0)));
        assertFalse(PojoHelper.equals(a, null));
        // Two nulls count as equal, while null against an object does not.
        assertTrue(PojoHelper.equals(null, null));
    }
}
