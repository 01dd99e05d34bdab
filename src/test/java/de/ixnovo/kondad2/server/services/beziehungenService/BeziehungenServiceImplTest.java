/*
 * Checks the relations service on a SQLite database in a temporary directory: the relation plan
 * and the amount types of one consolidation year are replaced as a whole, read back, flagged per
 * client and deleted. A final test makes the database reject one row and expects the stored amount
 * types to survive the failed replacement.
 */
package de.ixnovo.kondad2.server.services.beziehungenService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.SQLite;
import de.ixnovo.kondad2.pojo.Betragstyp;
import de.ixnovo.kondad2.pojo.BeziehungsplanZeilenTree;
import de.ixnovo.kondad2.pojo.Beziehungsplanzeile;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.User;
import de.ixnovo.kondad2.server.ServiceProvider;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BeziehungenServiceImplTest {

    @TempDir
    Path dir;

    private AbstractSql sql;
    private BeziehungenService service;
    private final Mandant mandant = new Mandant();
    private final User user = new User();
    private final Konsolidierungsjahr kj = new Konsolidierungsjahr();

    /**
     * The client and year are set on the shared objects before each test, so every test works on
     * client 0001, year 2024.
     */
    @BeforeEach
    void setUp() {
        sql = SQLite.getInstance(dir.resolve("kondad2.db").toString(), null, null, null);
        service = new ServiceProvider(sql).getBeziehungenService();
        mandant.setMandant("0001");
        kj.setMandant("0001");
        kj.setKonsolidierungsJahr("2024");
    }

    /**
     * Builds a relation line with a number such as 1.1, an optional business and a generated
     * description.
     */
    private static Beziehungsplanzeile bz(String beznum, String betrieb) {
        Beziehungsplanzeile bz = new Beziehungsplanzeile();
        bz.setBeznum(beznum);
        bz.setBetrieb(betrieb);
        bz.setBezeichnung("Beziehung " + beznum);
        return bz;
    }

    /**
     * Renders each line of the tree as "lfdnr:beznum".
     */
    private static String beznums(BeziehungsplanZeilenTree tree) {
        return tree.getAllChildren().stream().map(bz -> bz.getLfdNr() + ":" + bz.getBeznum()).collect(Collectors.joining(" "));
    }

    @Test
    void beziehungsplanErsetztGelesenGekennzeichnetGeloescht() throws Exception {
        BeziehungsplanZeilenTree tree = new BeziehungsplanZeilenTree(kj);
        // 1.1 lands under 1, and 2 sits beside 1 at top level.
        tree.loadBeziehungsplanZeilen(tree.getRoot(), List.of(bz("1", null), bz("1.1", "00001"), bz("2", "00002")));
        service.updateBeziehungsplan(user, kj, tree);

        BeziehungsplanZeilenTree stored = service.getBeziehungsplan(kj);
        // Running numbers are assigned 1, 2, 3 in tree order.
        assertEquals("1:1 2:1.1 3:2", beznums(stored));
        assertEquals("1", stored.getAllChildren().get(1).getParent().getBeznum());

        // die im Baum fehlende Zeile 2 verschwindet beim Ersetzen
        Beziehungsplanzeile zwei = stored.getAllChildren().get(2);
        zwei.getParent().removeChild(zwei);
        service.updateBeziehungsplan(user, kj, stored);
        assertEquals("1:1 2:1.1", beznums(service.getBeziehungsplan(kj)));
        assertTrue(service.hasBeziehungsplan(kj));
        // Flags list the years of client 0001 that have a stored plan.
        assertEquals(List.of("2024"), service.getBeziehungsplanFlags(mandant));

        service.deleteBeziehungsplan(user, kj);
        assertFalse(service.hasBeziehungsplan(kj));
        assertEquals(List.of(), service.getBeziehungsplanFlags(mandant));
        // After deletion the plan reads back as an empty tree.
        assertEquals("", beznums(service.getBeziehungsplan(kj)));
    }

    @Test
    void betragstypenMitNeuenLaufnummernErsetztGelesenGeloescht() throws Exception {
        Betragstyp a = new Betragstyp();
        a.setBetragstyp("A");
        a.setLfdNr(7);
        Betragstyp b = new Betragstyp();
        b.setBetragstyp("B");
        List<Betragstyp> saved = service.updateBetragstypen(user, kj, List.of(b, a));
        // The list passed in keeps its own running numbers; only the returned list carries the new
        // ones.
        assertEquals(7, a.getLfdNr());

        List<Betragstyp> stored = service.getBetragstypen(kj);
        // New running numbers follow list position from 0, so B becomes 0 and A becomes 1 despite
        // its 7.
        assertEquals("0:B 1:A", stored.stream().map(bt -> bt.getLfdNr() + ":" + bt.getBetragstyp()).collect(Collectors.joining(" ")));
        assertEquals(saved, stored);
        assertTrue(service.hasBetragstypen(kj));
        assertEquals(List.of("2024"), service.getBetragstypFlags(mandant));

        service.updateBetragstypen(user, kj, List.of(a));
        // Replacing with one type removes the other stored row.
        assertEquals(1, service.getBetragstypen(kj).size());

        service.deleteBetragstypen(user, kj);
        assertFalse(service.hasBetragstypen(kj));
        assertEquals(List.of(), service.getBetragstypFlags(mandant));
    }

    @Test
    void betragstypenBleibenWennEineZeileNichtGespeichertWird() throws Exception {
        Betragstyp a = new Betragstyp();
        a.setBetragstyp("A");
        service.updateBetragstypen(user, kj, List.of(a));
        // die Datenbank weist die Zeile X ab
        sql.executeUpdate("create trigger nein before insert on betragstypen when new.betragstyp = 'X' begin select raise(abort, 'nein'); end", null);
        Betragstyp x = new Betragstyp();
        x.setBetragstyp("X");
        assertThrows(DatabaseException.class, () -> service.updateBetragstypen(user, kj, List.of(a, x)));
        // Only A remains, so the failed replacement removed nothing that had been stored.
        assertEquals(List.of("A"), service.getBetragstypen(kj).stream().map(Betragstyp::getBetragstyp).collect(Collectors.toList()));
    }
}
