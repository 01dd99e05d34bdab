/*
 * Tests LeistungszahlenService against a fresh SQLite database file kept in the JUnit temporary
 * directory. Small helpers build Themen and numbered Ausweise into a LeistungszahlenTree. The
 * service stores and reads these trees, and keys() flattens each result into one comparable
 * string. The first test covers how the global betrieb "-----" merges with a betrieb's own tree:
 * global entries are not saved back, and the test also checks flags, the per-BetriebJahr tree list
 * and deletion. The second test checks validation messages and that a rejected update leaves the
 * stored tree intact.
 */
package de.ixnovo.kondad2.server.services.leistungszahlenService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.SQLite;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.Leistungszahl;
import de.ixnovo.kondad2.pojo.LeistungszahlenTree;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.User;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.kondad2.shared.enumerations.DatenTyp;
import de.ixnovo.spring.SQLHelper;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LeistungszahlenServiceImplTest {

    @TempDir
    Path dir;

    private AbstractSql sql;
    private LeistungszahlenService service;
    private final Mandant mandant = new Mandant();
    private final User user = new User();

    @BeforeEach
    void setUp() throws Exception {
        // The database file lies in the per-test temporary directory, so rows written by one test
        // are not seen by another.
        sql = SQLite.getInstance(dir.resolve("kondad2.db").toString(), null, null, null);
        service = new ServiceProvider(sql).getLeistungszahlenService();
        // "0001" matches the mandant that bj() writes, so the mandant-wide flag lookups see the
        // trees stored here.
        mandant.setMandant("0001");
    }

    /**
     * Counts rows in the leistungszahl table directly, bypassing the service, so the test can see
     * what was actually persisted for one betrieb.
     */
    private int count(String betrieb) throws Exception {
        ResultSet rs = sql.executeQuery("select count(*) from leistungszahl where betrieb=?", new Object[] { betrieb });
        try {
            // count(*) always yields exactly one row, so next() is not checked; the finally block
            // closes the result set even if getInt throws.
            rs.next();
            return rs.getInt(1);
        } finally {
            sql.close(rs);
        }
    }

    /**
     * Every BetriebJahr in this test shares mandant 0001 and year 2024, so only the betrieb tells
     * trees apart.
     */
    private static BetriebJahr bj(String betrieb) {
        BetriebJahr bj = new BetriebJahr();
        bj.setMandant("0001");
        bj.setBetrieb(betrieb);
        bj.setKonsolidierungsjahr("2024");
        return bj;
    }

    /**
     * A null thema makes the entry a numbered Ausweis. The Bezeichnung falls back to the ausweis
     * so it is filled either way.
     */
    private static Leistungszahl lz(String thema, String ausweis, DatenTyp datentyp, String format) {
        Leistungszahl lz = new Leistungszahl();
        lz.setThema(thema);
        lz.setAusweis(ausweis);
        lz.setBezeichnung(thema != null ? thema : ausweis);
        lz.setDatentyp(datentyp);
        lz.setFormat(format);
        return lz;
    }

    /**
     * The entries are passed in list order. The tests list each Thema before the numbers meant to
     * sit under it, which later findThema(...).getChildren() lookups rely on.
     */
    private static LeistungszahlenTree tree(BetriebJahr bj, Leistungszahl... lzs) {
        LeistungszahlenTree tree = new LeistungszahlenTree(bj);
        tree.loadLeistungszahlen(tree.getRoot(), List.of(lzs));
        return tree;
    }

    /**
     * Uses the Thema or else the Ausweis as each node's key and appends "g" to global nodes. For
     * example, a global Thema T9 becomes "T9g", and the nodes are joined by spaces in
     * getAllChildren order.
     */
    private static String keys(LeistungszahlenTree tree) {
        return tree.getAllChildren().stream()
                .map(lz -> (lz.getThema() != null ? lz.getThema() : lz.getAusweis()) + (lz.isGlobal() ? "g" : ""))
                .collect(Collectors.joining(" "));
    }

    /**
     * One stored scenario is carried through replace, read, flag, list and delete, so each step
     * depends on the state the previous one left.
     */
    @Test
    void baumErsetztGelesenGekennzeichnetGelistetGeloescht() throws Exception {
        // Betrieb "-----" holds the global numbers that other betriebe inherit.
        BetriebJahr global = bj("-----");
        BetriebJahr bj = bj("00001");
        service.updateLeistungszahlenTree(user, global, tree(global,
                lz("T1", null, null, null), lz(null, "9", DatenTyp.Text, null),
                lz("T9", null, null, null), lz(null, "1", DatenTyp.Schalter, null)));
        service.updateLeistungszahlenTree(user, bj, tree(bj,
                lz("T1", null, null, null), lz(null, "1", DatenTyp.Zahl, "#,##0.00"), lz(null, "1.1", DatenTyp.Datum, "dd.MM.yyyy")));

        // das Thema T1 des Betriebs verdeckt das globale T1, T9 kommt global hinzu
        LeistungszahlenTree read = service.getLeistungszahlenTree(bj);
        // The betrieb's own T1 with 1 and 1.1 hides the global T1 and its 9. Only T9 and its 1 are
        // added from the global tree, marked "g".
        assertEquals("T1 1 1.1 T9g 1g", keys(read));
        // Reading the global betrieb itself marks every entry as global.
        assertEquals("T1g 9g T9g 1g", keys(service.getLeistungszahlenTree(global)));

        // beim Ersetzen werden die globalen Zahlen nicht beim Betrieb gespeichert
        read.findThema("T1").getChildren().get(0).setBezeichnung("neu");
        // The tree read back still contains the global T9g and 1g. Only T1, 1 and 1.1 may end up
        // in the table, hence the expected count of 3.
        service.updateLeistungszahlenTree(user, bj, read);
        assertEquals(3, count("00001"));
        assertEquals("neu", service.getLeistungszahlenTree(bj).findThema("T1").getChildren().get(0).getBezeichnung());

        assertTrue(service.hasLeistungszahlenTree(bj));
        // Flags are "betrieb|jahr" strings, one per BetriebJahr with stored numbers. They are
        // sorted here because the test does not rely on the query's order.
        assertEquals(List.of("-----|2024", "00001|2024"), service.getLeistungszahlenFlags(mandant).stream().sorted().collect(Collectors.toList()));
        assertEquals(List.of("00001|2024"), service.getLeistungszahlenFlags(bj));

        // je BetriebJahr des Mandanten ein Baum, ein Betrieb ohne eigene Zahlen mit den globalen
        SQLHelper.insert(sql, bj);
        SQLHelper.insert(sql, bj("00002"));
        // 00002 has no numbers of its own and gets exactly the global tree.
        assertEquals("00001: T1 1 1.1 T9g 1g | 00002: T1g 9g T9g 1g", service.getLeistungszahlenTreeList(mandant).stream()
                .map(t -> t.getRoot().getBetrieb() + ": " + keys(t)).collect(Collectors.joining(" | ")));

        // After deletion the betrieb falls back to the global tree, and its flag disappears.
        service.deleteLeistungszahlen(user, bj);
        assertFalse(service.hasLeistungszahlenTree(bj));
        assertEquals("T1g 9g T9g 1g", keys(service.getLeistungszahlenTree(bj)));
        assertEquals(List.of("-----|2024"), service.getLeistungszahlenFlags(mandant));
    }

    /**
     * Each rejected update runs against a stored tree T1 with Text number 1, which must survive
     * all three failures.
     */
    @Test
    void ungueltigeZahlWirdAbgewiesenUndDerGespeicherteBaumBleibt() throws Exception {
        BetriebJahr bj = bj("00001");
        service.updateLeistungszahlenTree(user, bj, tree(bj, lz("T1", null, null, null), lz(null, "1", DatenTyp.Text, null)));

        // A Zahl without a format is rejected, and the message names the Ausweis.
        ServiceValidationException e = assertThrows(ServiceValidationException.class, () -> service.updateLeistungszahlenTree(user, bj,
                tree(bj, lz("T1", null, null, null), lz(null, "2", DatenTyp.Zahl, null))));
        assertEquals("Ausweis 2: Für Datentyp Zahl ist ein Format erforderlich.", e.getMessage());
        // A Datum format that the service cannot accept is rejected with the format echoed in the
        // message.
        e = assertThrows(ServiceValidationException.class, () -> service.updateLeistungszahlenTree(user, bj,
                tree(bj, lz("T1", null, null, null), lz(null, "3", DatenTyp.Datum, "dd.MM.yyyy VV"))));
        assertEquals("Ausweis 3: Format dd.MM.yyyy VV ist für Datentyp Datum ungültig.", e.getMessage());
        // A missing Datentyp is reported with the Thema/Ausweis path "T1/4", not just the Ausweis
        // as in the two cases above.
        e = assertThrows(ServiceValidationException.class, () -> service.updateLeistungszahlenTree(user, bj,
                tree(bj, lz("T1", null, null, null), lz(null, "4", null, null))));
        assertEquals("Ausweis T1/4: Datentyp erforderlich.", e.getMessage());

        // die Transaktion nimmt das vorangehende Löschen zurück
        assertEquals("T1 1", keys(service.getLeistungszahlenTree(bj)));
    }
}
