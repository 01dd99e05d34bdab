/*
 * Checks that PlanwerkService returns only the given mandant's Positionenplan rows, ordered by
 * lfdnr, from a fresh SQLite file.
 */
package de.ixnovo.kondad2.server.services.planwerkService;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.SQLite;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.PositionenplanKonto;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.spring.SQLHelper;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlanwerkServiceImplTest {

    @TempDir
    Path dir;

    private static PositionenplanKonto pk(String mandant, int lfdnr, String poskonto) {
        PositionenplanKonto pk = new PositionenplanKonto();
        pk.setMandant(mandant);
        pk.setLfdnr(lfdnr);
        pk.setPoskonto(poskonto);
        pk.setKontenArt("Aktiv");
        return pk;
    }

    @Test
    void positionenPlanZeilenDesMandantenNachLaufnummer() throws Exception {
        AbstractSql sql = SQLite.getInstance(dir.resolve("kondad2.db").toString(), null, null, null);
        ServiceProvider sp = new ServiceProvider(sql);
        // Rows are inserted out of lfdnr order, and one row belongs to another mandant, so both
        // the filter and the sort are exercised.
        SQLHelper.batchInsert(sql, List.of(pk("0001", 20, "P200"), pk("0001", 3, "P100"), pk("0002", 1, "X1")));
        Mandant mandant = new Mandant();
        mandant.setMandant("0001");

        List<PositionenplanKonto> zeilen = sp.getPlanwerkService().getPositionenPlanZeilen(mandant);
        // P100 (lfdnr 3) comes before P200 (lfdnr 20), and X1 of mandant 0002 is left out.
        assertEquals("P100 P200", zeilen.stream().map(PositionenplanKonto::getPoskonto).collect(Collectors.joining(" ")));
    }
}
