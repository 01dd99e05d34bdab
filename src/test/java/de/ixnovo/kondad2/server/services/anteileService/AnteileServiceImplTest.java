/*
 * Checks that the shares service returns only the ownership shares of the requested client,
 * ordered by running number. The test creates a SQLite database in a per-test temporary directory,
 * inserts share rows through the batch helper, and reads them back through a service provider
 * built on that database.
 */
package de.ixnovo.kondad2.server.services.anteileService;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.SQLite;
import de.ixnovo.kondad2.pojo.EigentumsAnteil;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.spring.SQLHelper;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnteileServiceImplTest {

    @TempDir
    Path dir;

    /**
     * Builds a share row for tranche 1 with a fixed share capital of 25000, so only client,
     * business, running number and owner differ between rows.
     */
    private static EigentumsAnteil ea(String mandant, String betrieb, long lfdnr, String eigentuemer) {
        EigentumsAnteil ea = new EigentumsAnteil();
        ea.setMandant(mandant);
        ea.setBetrieb(betrieb);
        ea.setTranche(1);
        ea.setLfdnr(lfdnr);
        ea.setEigentuemer(eigentuemer);
        ea.setAnteilstammkapital(new BigDecimal("25000"));
        return ea;
    }

    @Test
    void eigentumsAnteileDesMandanten() throws Exception {
        AbstractSql sql = SQLite.getInstance(dir.resolve("kondad2.db").toString(), null, null, null);
        ServiceProvider sp = new ServiceProvider(sql);
        // Client 0001 gets running numbers 2 then 1, and one row belongs to client 0002, so the
        // check below covers both the client filter and the ordering.
        SQLHelper.batchInsert(sql, List.of(ea("0001", "00002", 2, "00001"), ea("0001", "00002", 1, "00009"), ea("0002", "00001", 1, "00002")));
        Mandant mandant = new Mandant();
        mandant.setMandant("0001");

        List<EigentumsAnteil> anteile = sp.getAnteileService().getAllEigentumsAnteile(mandant);
        assertEquals("1:00009 2:00001", anteile.stream().map(ea -> ea.getLfdnr() + ":" + ea.getEigentuemer()).collect(Collectors.joining(" ")));
        // compareTo rather than equals, because BigDecimal equals also compares scale and the
        // value read back may carry a different scale than 25000.
        assertEquals(0, new BigDecimal("25000").compareTo(anteile.get(0).getAnteilstammkapital()));
    }
}
