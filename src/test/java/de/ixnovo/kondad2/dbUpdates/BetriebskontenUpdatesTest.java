/*
 * Tests two database conversions of Betriebskonto data on a minimal schema built with DbTest's
 * create and exec. createMeldeboegen lays down the tables both conversions read, including one
 * singular beleg and two K1KOR correction rows. Each test then adds meldeboegenk1pos1 in its own
 * shape plus its own source rows, runs the conversion on sql, and compares the result, read back
 * with rows as pipe-joined strings, against fixed expected lists. ConvertBetriebskonten builds
 * account trees per year from a translation table. ConvertBetriebskonten2 reworks existing trees
 * and runs twice to show the second run changes nothing.
 */
package de.ixnovo.kondad2.dbUpdates;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * ConvertBetriebskonten und ConvertBetriebskonten2 auf den Meldebogen- und Betriebskonto-Tabellen.
 */
class BetriebskontenUpdatesTest extends DbTest {

    /**
     * Columns are in the order of the expected strings. Sorting by year, kontenart and lfdnr fixes
     * the row order, with kontenart compared as text: AKTIVA, GUV, PASSIVA.
     */
    static final String BK = "select konsolidierungsjahr, kontenart, lfdnr, ausweis, summein, konto, kontobis, operator, poskonto, kontenunterart, bezeichnung"
            + " from betriebskonto order by konsolidierungsjahr, kontenart, lfdnr";

    /** Die Tabellen, die beide Updates lesen; meldeboegenk1pos1 legt der Test selbst an. */
    void createMeldeboegen() throws Exception {
        create("betriebjahr", "mandant, betrieb, konsolidierungsjahr");
        create("betriebskonto", "mandant, betrieb, konsolidierungsjahr, kontenart, lfdnr, ausweis, summein, konto, kontobis, operator, poskonto, kontenunterart, kz, bezeichnung");
        create("singulaerebelege", "mandant, betrieb, belegkey");
        create("konzerninterneverrechnungen", "mandant, betrieb, belegkey");
        // The four ...sp1 tables carry bemerkung; the tables of the next loop carry buchungstext
        // instead.
        for (String t : new String[]{"k1asp1", "k1esp1", "k1fvsp1", "k1rsp1"})
            create("meldeboegen" + t, "mandant, belegkey, konsolidierungsjahr, konto, bemerkung");
        for (String t : new String[]{"k1asp", "k1esp", "k1fvsp", "k1rsp", "c21", "c2k", "c2x", "ku"})
            create("meldeboegen" + t, "mandant, belegkey, konsolidierungsjahr, konto, buchungstext");
        create("meldeboegenk1kor", "mandant, belegkey, teilbeleg, konsolidierungsjahr, periode, lfdnr, konto, poskonto, buchungstext");
        create("meldeboegenc2l", "mandant, belegkey, konsolidierungsjahr, akonto, fkonto, buchungstext");
        create("meldeboegenka", "mandant, belegkey, konsolidierungsjahr, anlagenkonto, aktivierungsgegenkonto, afakonto, buchungstext");
        // A single singular beleg with key 1 for Betrieb 10000; the Meldebogen rows inserted with
        // belegkey 1 share that key.
        exec("insert into singulaerebelege values('0001','10000',1)");
        // One K1KOR row has only konto 8000, the other only poskonto P100; both tests expect the
        // conversion to fill the missing side of each.
        exec("insert into meldeboegenk1kor values('0001',1,'K1KOR','2023','12',1,'8000',null,null),('0001',1,'K1KOR','2023','12',2,null,'P100',null)");
    }

    @Test
    void convertBetriebskontenBuildsTheTreeFromTheTranslationTable() throws Exception {
        createMeldeboegen();
        // In this test meldeboegenk1pos1 already has bemerkung, which feeds the account
        // description.
        create("meldeboegenk1pos1", "mandant, belegkey, konsolidierungsjahr, konto, bemerkung");
        create("positionenplankonten", "mandant, lfdnr, poskonto, kontenart, kontenunterart, op3, bezeichnung");
        // Only 2023 is linked to translation table U1; 2024 has none.
        create("uebtabzuo", "mandant, betrieb, konsolidierungsjahr, uebtab");
        create("kontenuetabellezeile", "mandant, kontouebersetzungstabelle, lfdnr, kontovon, kontobis, konto");
        exec("insert into betriebjahr values('0001','10000','2023'),('0001','10000','2024')");
        exec("insert into meldeboegenk1pos1 values('0001',1,'2023','4711','Kasse MB')");
        exec("insert into positionenplankonten values('0001',1,'P100','aktiv','A','+','Kasse'),('0001',2,'P200','Ertrag',' ',' ','Erlöse'),"
                + "('0001',3,'P300','passiv',' ',null,'Darlehen')");
        exec("insert into uebtabzuo values('0001','10000','2023','U1')");
        // 1:1-Zeilen mit leerem oder fehlendem Konto bis
        exec("insert into kontenuetabellezeile values('0001','U1',1,'4711',null,'P100'),('0001','U1',2,'8000','8999','P200'),('0001','U1',3,'1200',' ','P300')");
        ConvertBetriebskonten.execute(sql);
        // Each kontenart gets a header at lfdnr 0, a Sammelkonto A*, G* or P* at 1, and the
        // translated accounts from 2 on. aktiv, Ertrag and passiv map to AKTIVA, GUV and PASSIVA,
        // op3 becomes operator, and a blank kontenunterart becomes null. 4711 takes its
        // description "Kasse MB" from the Meldebogen instead of "Kasse".
        assertEquals(Arrays.asList(
                "2023|AKTIVA|0|AKTIVA|null|null|null|null|null|null|AKTIVA",
                "2023|AKTIVA|1|null|null|A*|null|null|null|null|AKTIVA Sammelkonto",
                "2023|AKTIVA|2|null|null|4711|null|+|P100|A|Kasse MB",
                "2023|GUV|0|GUV|null|null|null|null|null|null|GUV",
                "2023|GUV|1|null|null|G*|null|null|null|null|GUV Sammelkonto",
                "2023|GUV|2|null|null|8000|null|null|P200|null|Erlöse",
                "2023|PASSIVA|0|PASSIVA|null|null|null|null|null|null|PASSIVA",
                "2023|PASSIVA|1|null|null|P*|null|null|null|null|PASSIVA Sammelkonto",
                "2023|PASSIVA|2|null|null|1200|null|null|P300|null|Darlehen"), rows(BK + " limit 9"));
        // 2024, without a translation table, still gets six rows.
        assertEquals(6, rows("select * from betriebskonto where konsolidierungsjahr='2024'").size());
        // The K1KOR rows are completed: 8000 gains P200, and the P100 row gains konto 4711.
        assertEquals(Arrays.asList("1|8000|P200", "2|4711|P100"), rows("select lfdnr, konto, poskonto from meldeboegenk1kor order by lfdnr"));
    }

    @Test
    void convertBetriebskonten2AddsBemerkungAndRebuildsTheKonten() throws Exception {
        createMeldeboegen();
        // Here meldeboegenk1pos1 starts without bemerkung; the conversion adds that column.
        create("meldeboegenk1pos1", "mandant, belegkey, konsolidierungsjahr, konto");
        exec("insert into betriebjahr values('0001','10000','2023'),('0001','10000','2024')");
        exec("insert into meldeboegenk1pos1 values('0001',1,'2023','1200')");
        exec("insert into meldeboegenk1asp values('0001',1,'2023','1100','Bank'),('0001',1,'2023','8000','Erlöse')");
        // The fields are konsolidierungsjahr, kontenart, lfdnr, ausweis, summein, konto, kontobis,
        // poskonto and bezeichnung. split with limit -1 keeps trailing empty fields, and nullif
        // turns each empty one into NULL.
        for (String s : new String[]{"2023;AKTIVA;1;AKTIVA;;;;;AKTIVA", "2023;AKTIVA;2;;;A*;;;alt", "2023;AKTIVA;3;;;1000;1999;P100;Kasse",
                "2023;GUV;4;GUV;;;;;GUV", "2023;GUV;5;1;S1;8000;;P200;", "2024;AKTIVA;1;AKTIVA;;;;;AKTIVA", "2024;AKTIVA;2;;;1100;;;Bank"})
            exec("insert into betriebskonto (mandant, betrieb, konsolidierungsjahr, kontenart, lfdnr, ausweis, summein, konto, kontobis, poskonto, bezeichnung)"
                    + " values('0001','10000',?,?,?,nullif(?,''),nullif(?,''),nullif(?,''),nullif(?,''),nullif(?,''),nullif(?,''))", (Object[]) s.split(";", -1));
        ConvertBetriebskonten2.execute(sql);
        // In 2023, lfdnr runs 1 to 8 without gaps and the Sammelkonto texts become "Sammelkonto"
        // plus the kontenart. The range 1000 to 1999 with P100 is replaced by 1100 and 1200, each
        // with P100. GUV gets a Gesamtabschlusskonten row with summein S1 and a Sammelkonto with
        // summein 0 ahead of 8000. In 2024, 1100 and 1200 carry no poskonto.
        List<String> expected = Arrays.asList(
                "2023|AKTIVA|1|AKTIVA|null|null|null|null|null|null|AKTIVA",
                "2023|AKTIVA|2|null|null|A*|null|null|null|null|Sammelkonto AKTIVA",
                "2023|AKTIVA|3|null|null|1100|null|null|P100|null|Bank",
                "2023|AKTIVA|4|null|null|1200|null|null|P100|null|Kasse",
                "2023|GUV|5|GUV|null|null|null|null|null|null|GUV",
                "2023|GUV|6|0|S1|null|null|null|null|null|Gesamtabschlusskonten",
                "2023|GUV|7|null|0|G*|null|null|null|null|Sammelkonto GUV",
                "2023|GUV|8|1|S1|8000|null|null|P200|null|Erlöse",
                "2024|AKTIVA|1|AKTIVA|null|null|null|null|null|null|AKTIVA",
                "2024|AKTIVA|2|null|null|A*|null|null|null|null|Sammelkonto AKTIVA",
                "2024|AKTIVA|3|null|null|1100|null|null|null|null|Bank",
                "2024|AKTIVA|4|null|null|1200|null|null|null|null|Kasse");
        assertEquals(expected, rows(BK));
        // The K1KOR row that had only P100 now gets konto 1200.
        assertEquals(Arrays.asList("1|8000|P200", "2|1200|P100"), rows("select lfdnr, konto, poskonto from meldeboegenk1kor order by lfdnr"));
        // The added bemerkung column exists and is empty.
        assertEquals(Arrays.asList("null"), rows("select bemerkung from meldeboegenk1pos1"));

        // A second run must leave betriebskonto unchanged.
        ConvertBetriebskonten2.execute(sql);
        assertEquals(expected, rows(BK));
    }
}
