/*
 * Tests one-off data updates, each on its own minimal tables created with DbTest's create. The
 * updates add FREMD rows per year, check and delete Varianten other than I, rebuild
 * numberkeyvalues, convert Betriebswerte to Ableitungen, clean Kurzkonten, and move Variantenjahr
 * settings to konsolidierungsjahre. Every test writes source rows, calls the update's execute with
 * sql, and compares rows read back as pipe-joined strings, or the message of the expected
 * exception. CheckVariante also reads the shared B2Parameter, which its test resets afterwards.
 */
package de.ixnovo.kondad2.dbUpdates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.Basics.B2Parameter;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class DataUpdatesTest extends DbTest {

    @Test
    void createFremdBetriebeAddsOneRowPerYearOfBetrieb10000() throws Exception {
        create("betriebjahr", "mandant, betrieb, konsolidierungsjahr, brutto, bezeichnung, primary key (mandant, betrieb, konsolidierungsjahr)");
        // Mandant 0001 has 10000 in 2022 and 2023 and 20000 in 2024; mandant 0002 has 10000 in
        // 2023.
        for (String s : new String[]{"0001;10000;2022", "0001;10000;2023", "0001;20000;2024", "0002;10000;2023"})
            exec("insert into betriebjahr (mandant, betrieb, konsolidierungsjahr) values(?,?,?)", (Object[]) s.split(";"));
        CreateFremdBetriebe.execute(sql);
        // Only years of Betrieb 10000 get a FREMD row, per mandant, so 0001/2024 gets none; brutto
        // is set to 0.
        assertEquals(Arrays.asList("0001|2022|0|Fremdbetriebe", "0001|2023|0|Fremdbetriebe", "0002|2023|0|Fremdbetriebe"),
                rows("select mandant, konsolidierungsjahr, brutto, bezeichnung from betriebjahr where betrieb='FREMD' order by 1, 2"));
    }

    @Test
    void checkVarianteReportsAndDeletesOtherVarianten() throws Exception {
        // Every table gets a row of mandant 0002 with Variante I, which the update has to keep.
        String[] tables = {"varianten", "periodenstatus", "variantenjahr", "singulaerebelege", "sachverhaltbelege", "sachverhalte",
                "konzerninterneverrechnungen", "bezug", "bezugdokument", "kleindifferenzen", "tbz", "gaz"};
        for (String t : tables) {
            create(t, "mandant, variante");
            exec("insert into " + t + " values('0002','I')");
        }
        // Other Varianten appear for 0001 in varianten and periodenstatus, and for 0002 in tbz.
        exec("insert into varianten values('0001','I'),('0001','X')");
        exec("insert into periodenstatus values('0001','I'),('0001','X')");
        exec("insert into tbz values('0002','X')");
        // Without the parameter the update throws, listing table and mandant of each such row in
        // table order, and deletes nothing, as the unchanged periodenstatus count shows.
        RuntimeException e = assertThrows(RuntimeException.class, () -> CheckVariante.execute(sql));
        assertTrue(e.getMessage().contains("varianten 0001\nperiodenstatus 0001\ntbz 0002\n"), e.getMessage());
        assertEquals(2, rows("select * from periodenstatus where mandant='0001'").size());

        // deleteVarianten switches the update to deleting; the finally block sets it back to false
        // so later tests run without it.
        B2Parameter.getInstance().setArgs(new String[]{"deleteVarianten=TRUE"});
        try {
            CheckVariante.execute(sql);
        } finally {
            B2Parameter.getInstance().setArgs(new String[]{"deleteVarianten=false"});
        }
        assertEquals(Arrays.asList("0001|I", "0002|I"), rows("select * from varianten order by 1"));
        assertEquals(Arrays.asList("0001|I", "0002|I"), rows("select * from periodenstatus order by 1"));
        CheckVariante.execute(sql);
    }

    @Test
    void reorgNumberKeyValues2RebuildsTheHighestNumbers() throws Exception {
        for (String t : new String[]{"belege;mandant,belegkey", "documenttemplate;mandant,templateid", "eigentumsanteil;mandant,betrieb,tranche,lfdnr",
                "fall;mandant,fallid", "falldokument;mandant,fallid,dokid", "journal;mandant,journalart,lfdnr",
                "konzerninterneverrechnungen;mandant,sachverhaltkey,belegnummer", "locks;name,key1,key2,key3,key4,lockid",
                "notiz;mandant,notizid", "notizdokument;mandant,notizid,dokid", "sachverhaltbelege;mandant,betrieb,sachverhaltkey,belegnummer"})
            create(t.split(";")[0], t.split(";")[1]);
        create("numberkeyvalues", "tabelle, key1, key2, key3, key4, key5, numbervalue");
        // A stale row that the rebuild has to remove.
        exec("insert into numberkeyvalues values('alt','0001',' ',' ',' ',' ',99)");
        exec("insert into belege values('0001',5),('0001',9),('0002',3)");
        // The highest value here is Long.MAX_VALUE, yet the expected number is 10, so that value
        // is left out of the maximum.
        exec("insert into documenttemplate values('0001',10),('0001',9223372036854775807)");
        exec("insert into journal values('0001','A',1),('0001','A',4)");
        ReorgNumberKeyValues2.execute(sql);
        // One row per table and key prefix with the highest number: belege per mandant, journal
        // per mandant and journalart. Unused key columns hold a blank, and empty tables get no
        // row.
        assertEquals(Arrays.asList("belege|0001| | | | |9", "belege|0002| | | | |3", "documenttemplate|0001| | | | |10", "journal|0001|A| | | |4"),
                rows("select * from numberkeyvalues order by 1, 2"));
    }

    @Test
    void convertAbleitungenAndAbleitungen2BuildTheGlobalRows() throws Exception {
        create("betriebswert", "mandant, betrieb, konsolidierungsjahr, name, formel, beschreibung");
        create("ableitung", "mandant, betrieb, konsolidierungsjahr, name, formel, bezeichnung, primary key (mandant, betrieb, konsolidierungsjahr, name)");
        // bezeichnung is NOT NULL, which the last step of this test relies on.
        create("ableitungsbegriff", "mandant, name, bezeichnung not null, primary key (mandant, name)");
        exec("insert into betriebswert values('0001','10000','2023','PJ_KSTK','A+B','Kosten'),('0001','20000','2023','PJ_KSTK','A-B','Kosten2')");
        ConvertAbleitungen.execute(sql);
        assertEquals(Arrays.asList("10000|A+B", "20000|A-B"), rows("select betrieb, formel from ableitung order by 1"));
        // One Begriff per mandant and name: both Betriebe use PJ_KSTK, and the description kept is
        // Kosten.
        assertEquals(Arrays.asList("0001|PJ_KSTK|Kosten"), rows("select * from ableitungsbegriff"));

        ConvertAbleitungen2.execute(sql);
        // The second conversion adds a global row with Betrieb ----- and no formula, and every row
        // takes its bezeichnung from the Begriff, so 20000 shows Kosten, not Kosten2.
        assertEquals(Arrays.asList("-----|null|Kosten", "10000|A+B|Kosten", "20000|A-B|Kosten"),
                rows("select betrieb, formel, bezeichnung from ableitung order by 1"));

        // ein anderer Fehler als der doppelte Schlüssel bricht die Konvertierung ab
        exec("delete from ableitung");
        // A null beschreibung for a new name violates the NOT NULL on
        // ableitungsbegriff.bezeichnung.
        exec("insert into betriebswert values('0001','10000','2023','PJ_NEU','C',null)");
        assertThrows(SQLException.class, () -> ConvertAbleitungen.execute(sql));
    }

    @Test
    void convertKurzKontenTrimsAndMapsDavon() throws Exception {
        create("tmpkurzkonten", "mandant, konto, bezeichnung, davon, parentkonto, shkz");
        create("kurzkonten", "mandant, konto, bezeichnung, davon boolean, parentkonto, shkz");
        exec("insert into tmpkurzkonten values('0001','4711',' Kasse ','X ',' 1000 ',' S '),('0001','4712','Bank',null,null,null)");
        ConvertKurzKonten.execute(sql);
        // Values are trimmed; davon "X " becomes 1 and null becomes 0, while the other null
        // columns stay null.
        assertEquals(Arrays.asList("0001|4711|Kasse|1|1000|S", "0001|4712|Bank|0|null|null"), rows("select * from kurzkonten order by konto"));
    }

    @Test
    void convertVariantenJahre2CopiesFlagsAndDeletesSwitchedOffSpiegel() throws Exception {
        String kz = "kzanlagenspiegel, kzforderungsspiegel, kzverbindlichkeitenspiegel, kzeigenkapitalspiegel, kzrueckstellungsspiegel";
        create("variantenjahr", "mandant, konsolidierungsjahr, meldezeitpunkt, meldebenutzer, " + kz + ", ausweiserstek, buchwertmethode, version, variante");
        create("konsolidierungsjahre", "mandant, konsolidierungsjahr, meldezeitpunkt, meldebenutzer, " + kz + ", ausweiserstek, buchwertmethode, version");
        exec("insert into variantenjahr values('0001','2023','2024-03-31','admin',1,0,1,1,0,'X','B',3,'I')");
        exec("insert into konsolidierungsjahre (mandant, konsolidierungsjahr) values('0001','2023')");
        List<String> spiegel = Arrays.asList("asp", "fvsp", "esp", "rsp");
        // Each Spiegel has three tables, each with a K1FSP and a K1VSP row.
        for (String s : spiegel)
            for (String n : new String[]{"", "1", "2"}) {
                create("meldeboegenk1" + s + n, "mandant, konsolidierungsjahr, teilbeleg");
                exec("insert into meldeboegenk1" + s + n + " values('0001','2023','K1FSP'),('0001','2023','K1VSP')");
            }
        ConvertVariantenJahre2.execute(sql);
        assertEquals("2024-03-31|admin|1|0|1|1|0|X|B|3", one("select meldezeitpunkt, meldebenutzer, " + kz + ", ausweiserstek, buchwertmethode, version from konsolidierungsjahre"));
        // fvsp loses K1FSP and keeps K1VSP, matching forderungsspiegel 0 and
        // verbindlichkeitenspiegel 1. rsp is emptied by rueckstellungsspiegel 0, and asp and esp
        // keep both rows.
        for (String n : new String[]{"", "1", "2"}) {
            assertEquals(2, rows("select * from meldeboegenk1asp" + n).size());
            assertEquals(Arrays.asList("K1VSP"), rows("select teilbeleg from meldeboegenk1fvsp" + n));
            assertEquals(2, rows("select * from meldeboegenk1esp" + n).size());
            assertEquals(0, rows("select * from meldeboegenk1rsp" + n).size());
        }

        // A Variantenjahr without a matching konsolidierungsjahre row makes the update fail, with
        // the mandant and year in the message.
        exec("insert into variantenjahr (mandant, konsolidierungsjahr) values('0001','2024')");
        Exception e = assertThrows(Exception.class, () -> ConvertVariantenJahre2.execute(sql));
        assertEquals("Kein Konsolidierungsjahr für Variantenjahr gefunden: Mandant=0001 / Jahr=2024", e.getMessage());
    }
}
