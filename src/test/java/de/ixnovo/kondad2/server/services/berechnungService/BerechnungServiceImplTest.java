/*
 * Checks which consolidation years the calculation service offers for a business, given the
 * shares, business years and consolidation years already loaded through the other services. Years
 * are filtered by whether they are closed, by the business existing in that year and, with a
 * counter-business, by both existing. The result map is compared as a space-joined string of its
 * years, so the service must return it in ascending year order.
 */
package de.ixnovo.kondad2.server.services.berechnungService;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.SQLite;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.EigentumsAnteil;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.spring.SQLHelper;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BerechnungServiceImplTest {

    @TempDir
    Path dir;

    /**
     * Builds a consolidation year for a client, with abgeschlossen marking the year as closed.
     */
    private static Konsolidierungsjahr kj(String mandant, String jahr, boolean abgeschlossen) {
        Konsolidierungsjahr kj = new Konsolidierungsjahr();
        kj.setMandant(mandant);
        kj.setKonsolidierungsJahr(jahr);
        kj.setAbgeschlossen(abgeschlossen);
        return kj;
    }

    /**
     * Business years built here always belong to client 0001.
     */
    private static BetriebJahr bj(String betrieb, String jahr) {
        BetriebJahr bj = new BetriebJahr();
        bj.setMandant("0001");
        bj.setBetrieb(betrieb);
        bj.setKonsolidierungsjahr(jahr);
        return bj;
    }

    /**
     * Joins the year strings of the map keys in the map's own iteration order, giving an empty
     * string for an empty map.
     */
    private static String jahre(Map<Konsolidierungsjahr, ?> map) {
        return map.keySet().stream().map(Konsolidierungsjahr::getKonsolidierungsJahr).collect(Collectors.joining(" "));
    }

    @Test
    void jahreFuerBetriebAlleinUndMitGegenbetrieb() throws Exception {
        AbstractSql sql = SQLite.getInstance(dir.resolve("kondad2.db").toString(), null, null, null);
        ServiceProvider sp = new ServiceProvider(sql);
        // 2022 is the only closed year of client 0001, and the 2024 year of client 0002 must never
        // show up for client 0001.
        SQLHelper.batchInsert(sql, List.of(kj("0001", "2022", true), kj("0001", "2023", false), kj("0001", "2024", false), kj("0002", "2024", false)));
        // Business 00001 exists in all three years and 00002 only in 2024, which gives the overlap
        // checked with a counter-business below.
        SQLHelper.batchInsert(sql, List.of(bj("00001", "2022"), bj("00001", "2023"), bj("00001", "2024"), bj("00002", "2024")));
        Mandant mandant = new Mandant();
        mandant.setMandant("0001");
        List<EigentumsAnteil> anteile = sp.getAnteileService().getAllEigentumsAnteile(mandant);
        List<BetriebJahr> bjs = sp.getBetriebService().getAllBetriebJahre(mandant);
        List<Konsolidierungsjahr> kjs = sp.getPeriodenService().getAllKonsolidierungsJahre(mandant);
        BerechnungService service = sp.getBerechnungService();

        // nur offene Jahre, in denen der Betrieb besteht
        Map<Konsolidierungsjahr, ?> jahre = service.getJahreFuerBetrieb(mandant, "00001", "C3", null, true, anteile, bjs, kjs);
        assertEquals("2023 2024", jahre(jahre));
        // Each year maps to the business's own year row; index 1 of both lists is 2023, since the
        // lists come back ordered by business, then year.
        assertEquals(bjs.get(1), jahre.get(kjs.get(1)));
        // With the flag false, the closed year 2022 is returned as well.
        assertEquals("2022 2023 2024", jahre(service.getJahreFuerBetrieb(mandant, "00001", "C3", null, false, anteile, bjs, kjs)));
        // Business 00009 has no year rows, so no year qualifies.
        assertEquals("", jahre(service.getJahreFuerBetrieb(mandant, "00009", "C3", null, true, anteile, bjs, kjs)));

        // mit Gegenbetrieb nur die Jahre, in denen beide bestehen
        assertEquals("2024", jahre(service.getJahreFuerBetrieb(mandant, "00001", "C2", "00002", true, anteile, bjs, kjs)));
        // Counter-business 00003 exists in no year, so the overlap is empty.
        assertEquals("", jahre(service.getJahreFuerBetrieb(mandant, "00001", "C2", "00003", true, anteile, bjs, kjs)));
    }
}
