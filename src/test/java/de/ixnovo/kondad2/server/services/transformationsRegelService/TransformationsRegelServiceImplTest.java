/*
 * Checks that TransformationsRegelService lists a mandant's rules for the plan implied by the tree
 * type it is given, and returns a rule's lines in lfdnr order. It uses a fresh SQLite file, with
 * rules inserted through SQLHelper and lines written with plain SQL.
 */
package de.ixnovo.kondad2.server.services.transformationsRegelService;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.SQLite;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.BetriebsKontenTree;
import de.ixnovo.kondad2.pojo.LeistungszahlenTree;
import de.ixnovo.kondad2.pojo.TransformationsRegel;
import de.ixnovo.kondad2.pojo.User;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.spring.SQLHelper;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransformationsRegelServiceImplTest {

    @TempDir
    Path dir;

    private static TransformationsRegel regel(String mandant, String plan, String name) {
        TransformationsRegel regel = new TransformationsRegel();
        regel.setMandant(mandant);
        regel.setPlan(plan);
        regel.setName(name);
        return regel;
    }

    private static String namen(List<TransformationsRegel> regeln) {
        return regeln.stream().map(r -> "[" + r.getName() + "]").collect(Collectors.joining(" "));
    }

    @Test
    void regelnJePlanUndIhreZeilen() throws Exception {
        AbstractSql sql = SQLite.getInstance(dir.resolve("kondad2.db").toString(), null, null, null);
        TransformationsRegelService service = new ServiceProvider(sql).getTransformationsRegelService();
        // Four rules: two for the Betriebskontenplan, one for the Leistungszahlenplan and one for
        // mandant 0002, which must never appear.
        SQLHelper.batchInsert(sql, List.of(regel("0001", "Betriebskontenplan", "SAP"), regel("0001", "Betriebskontenplan", "DATEV"),
                regel("0001", "Leistungszahlenplan", "Statistik"), regel("0002", "Betriebskontenplan", "Fremd")));
        // Lines for SAP are written with lfdnr 2 before 1. The "fremd" line uses mandant 0002 with
        // the same plan and name, to prove lines are filtered by mandant.
        for (Object[] zeile : List.of(new Object[] { 2, "Spalte B nach Konto" }, new Object[] { 1, "Blatt 1" }, new Object[] { 1, "fremd" }))
            sql.executeUpdate("insert into transformationsregelzeile(mandant, plan, name, lfdnr, zeile) values(?,?,?,?,?)",
                    new Object[] { zeile[1].equals("fremd") ? "0002" : "0001", "Betriebskontenplan", "SAP", zeile[0], zeile[1] });
        BetriebJahr bj = new BetriebJahr();
        bj.setMandant("0001");
        bj.setBetrieb("00001");
        bj.setKonsolidierungsjahr("2024");
        User user = new User();

        // A BetriebsKontenTree selects the Betriebskontenplan rules. The result starts with a rule
        // whose name is empty, followed by the stored rules sorted by name.
        List<TransformationsRegel> bkRegeln = service.getAll(user, new BetriebsKontenTree(bj, null));
        assertEquals("[] [DATEV] [SAP]", namen(bkRegeln));
        // A LeistungszahlenTree selects the Leistungszahlenplan rules, again preceded by the
        // empty-named rule.
        assertEquals("[] [Statistik]", namen(service.getAll(user, new LeistungszahlenTree(bj))));

        // Index 2 is SAP. Its lines come back ordered by lfdnr, and the line of mandant 0002 is
        // absent.
        assertEquals(List.of("Blatt 1", "Spalte B nach Konto"), service.getAllZeilen(bkRegeln.get(2)));
        // DATEV has no lines, so the result is an empty list, not null.
        assertEquals(List.of(), service.getAllZeilen(bkRegeln.get(1)));
    }
}
