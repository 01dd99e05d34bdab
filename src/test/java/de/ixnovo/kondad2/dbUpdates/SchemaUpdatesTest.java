package de.ixnovo.kondad2.dbUpdates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SchemaUpdatesTest extends DbTest {

    /**
     * Untyped key columns shared by every meldeboegen table built here.
     */
    private static final String MB_KEY = "mandant, belegkey, teilbeleg, konsolidierungsjahr, periode";

    private String columns(String table) throws Exception {
        return String.join(",", rows("select name from pragma_table_info('" + table + "')"));
    }

    @Test
    void dropL1TbzKeyDropsBothColumns() throws Exception {
        create("meldeboegenl1", MB_KEY + ", tbzkey1, tbzkey2, wert");
        DropL1TbzKey.execute(sql);
        assertEquals("mandant,belegkey,teilbeleg,konsolidierungsjahr,periode,wert", columns("meldeboegenl1"));
        // ein zweiter Lauf meldet nur die fehlenden Spalten
        DropL1TbzKey.execute(sql);
    }

    @Test
    void extendEigentumsanteileAddsColumnsAndMovesNeuzugang() throws Exception {
        create("eigentumsanteil", "mandant, betrieb, tranche, lfdnr, neuzugang int");
        exec("insert into eigentumsanteil values('0001','10000','A',1,5)");
        ExtendEigentumsanteile.execute(sql);
        // neuzugang is gone, and the five new columns follow the original key columns in this
        // order.
        assertEquals("mandant,betrieb,tranche,lfdnr,startin01,cfstartoptionvk,startnokkon,endein00,cfendoptionvk", columns("eigentumsanteil"));
        // The value 5 from neuzugang reappears in startin01, while the new column cfendoptionvk is
        // null.
        assertEquals("5|null", one("select startin01, cfendoptionvk from eigentumsanteil"));
        // ein zweiter Lauf scheitert an der vorhandenen Spalte und meldet es
        assertThrows(SQLException.class, () -> ExtendEigentumsanteile.execute(sql));
        // After the failed second run, startin01 still holds 5.
        assertEquals("5", one("select startin01 from eigentumsanteil"));
    }

    @Test
    void createMBIndexAndMBIndex2CreateTheIndexesAndLogExistingOnes() throws Exception {
        // 25 tables, each created below with only the key columns.
        String[] tables = {"c21", "c2k", "c2l", "c2x", "cfk", "k1asp", "k1asp1", "k1asp2", "k1esp", "k1esp1", "k1esp2", "k1fvsp", "k1fvsp1",
                "k1fvsp2", "k1kor", "k1pos1", "k1pos2", "k1rsp", "k1rsp1", "k1rsp2", "ka", "ku", "kurz", "kurzk", "l1"};
        for (String t : tables)
            create("meldeboegen" + t, MB_KEY);
        create("betriebskonto", "mandant, betrieb, konsolidierungsjahr");
        CreateMBIndex.execute(sql);
        // None of these tables declares a primary key or unique constraint, so every index counted
        // comes from the update step. The 25 tables yield 24 indexes after CreateMBIndex.
        assertEquals(24, rows("select name from sqlite_master where type='index'").size());
        CreateMBIndex2.execute(sql);
        // CreateMBIndex2 adds two more, and the next assertion names their tables.
        assertEquals(26, rows("select name from sqlite_master where type='index'").size());
        assertEquals(Arrays.asList("betriebskonto", "meldeboegenl1"), rows("select tbl_name from sqlite_master where name in ('bk_idx','mbl1_idx') order by 1"));
    }

    @Test
    void createDocTemplateUniqueIndexNumbersDuplicateNames() throws Exception {
        create("documenttemplate", "mandant, templateid, name");
        // A 100-character name, used to check how a numbered duplicate is kept to the same length.
        String x100 = "x".repeat(100);
        exec("insert into documenttemplate values('0001',1,'Bericht'),('0001',2,'Bericht'),('0001',3,'Bericht'),('0002',4,'Bericht'),"
                + "('0001',5,'Anlage'),('0002',6,?),('0002',7,?),('0002',11,'Anlage'),('0002',12,'Anlage'),('0002',13,'Anlage2')", x100, x100);
        CreateDocTemplateUniqueIndex.execute(sql);
        // Duplicates count only within one mandant. The lowest templateid keeps its name, and
        // later ones get a suffix from 2 upward. For mandant 0002, 12 becomes Anlage3 because
        // Anlage2 already exists at 13. For 7, the suffix replaces the last character: 99 "x" plus
        // "2" keeps the length at 100.
        assertEquals(Arrays.asList("1|Bericht", "2|Bericht2", "3|Bericht3", "4|Bericht", "5|Anlage", "6|" + x100, "7|" + "x".repeat(99) + "2",
                "11|Anlage", "12|Anlage3", "13|Anlage2"),
                rows("select templateid, name from documenttemplate order by templateid"));
        // The new unique index rejects a second "Anlage" for mandant 0001, and sql.isDuplicateKey
        // recognises the resulting SQLException.
        SQLException e = assertThrows(SQLException.class, () -> exec("insert into documenttemplate values('0001',8,'Anlage')"));
        assertTrue(sql.isDuplicateKey(e));
    }

    @Test
    void oracleConversionsLeaveSQLiteUntouched() throws Exception {
        // Die Tabellen fehlen: jede Anweisung an die Datenbank schlüge fehl.
        ConvertOracleBezuege.execute(sql);
        // Both conversions run without throwing even though none of their tables exist.
        ConvertOracleSachverhalte.execute(sql);
        // sqlite_master stays empty, so neither conversion created any table, index or other
        // object.
        assertEquals(0, rows("select name from sqlite_master").size());
    }
}
