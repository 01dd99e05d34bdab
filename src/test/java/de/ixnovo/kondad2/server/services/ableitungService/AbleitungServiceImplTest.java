/*
 * Tests AbleitungService on its own SQLite database. The Ableitungen of betrieb "-----" are the
 * terms, carrying names and labels. A real betrieb "00001" stores only formulas for those names,
 * and a formula may refer to ausweise and konten of that betrieb's BetriebsKontenTree and to other
 * names. setUp stores the terms PJ_KSTK, UMSATZ and QUOTE before every test, and the tests cover
 * replace, read, flags, delete and formula validation.
 */
package de.ixnovo.kondad2.server.services.ableitungService;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.halloServer.SQLite;
import de.ixnovo.kondad2.pojo.Ableitung;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.BetriebsKontenTree;
import de.ixnovo.kondad2.pojo.BetriebsKonto;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.User;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.kondad2.shared.enumerations.KontenArt;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbleitungServiceImplTest {

    @TempDir
    Path dir;

    private ServiceProvider sp;
    private AbleitungService service;
    /**
     * The mandant is filled in setUp and used only for its flags; user never gets a userid.
     */
    private final Mandant mandant = new Mandant();
    private final User user = new User();
    /**
     * Betrieb "-----" holds the terms, "00001" holds a betrieb's formulas; both are in year 2024.
     */
    private final BetriebJahr begriffe = bj("-----");
    private final BetriebJahr betrieb = bj("00001");

    @BeforeEach
    void setUp() throws Exception {
        sp = new ServiceProvider(SQLite.getInstance(dir.resolve("kondad2.db").toString(), null, null, null));
        service = sp.getAbleitungService();
        mandant.setMandant("0001");
        // The terms have no formulas; updateAllAbleitungen replaces whatever set was stored
        // before.
        service.updateAllAbleitungen(user, begriffe, List.of(abl("PJ_KSTK", "Kosten", null), abl("UMSATZ", "Umsatz", null), abl("QUOTE", "Quote", null)));
    }

    private static BetriebJahr bj(String betrieb) {
        BetriebJahr bj = new BetriebJahr();
        bj.setMandant("0001");
        bj.setBetrieb(betrieb);
        bj.setKonsolidierungsjahr("2024");
        return bj;
    }

    private static Ableitung abl(String name, String bezeichnung, String formel) {
        Ableitung abl = new Ableitung();
        abl.setName(name);
        abl.setBezeichnung(bezeichnung);
        abl.setFormel(formel);
        return abl;
    }

    /**
     * One "name=formula/label" entry per Ableitung, with "null" for a missing formula or label.
     */
    private static String liste(List<Ableitung> list) {
        return list.stream().map(a -> a.getName() + "=" + a.getFormel() + "/" + a.getBezeichnung()).collect(Collectors.joining(" "));
    }

    private static BetriebsKonto bk(KontenArt art, int lfdNr, String ausweis, String konto) {
        BetriebsKonto bk = new BetriebsKonto();
        bk.setKontenArt(art);
        bk.setLfdNr(lfdNr);
        bk.setAusweis(ausweis);
        bk.setKonto(konto);
        return bk;
    }

    private void kontenplan() throws Exception {
        // Built without a Positionenplan, using only the betrieb's key.
        BetriebsKontenTree plan = new BetriebsKontenTree(betrieb, null);
        // The plan offers Aktiva ausweis 1.2, konto K4711 and GUV ausweis 5, which formulas
        // address as A1.2, K4711 and G5.
        plan.loadBetriebsKonten(List.of(bk(KontenArt.AKTIVA, 1, "AKTIVA", null), bk(KontenArt.AKTIVA, 2, "1.2", null), bk(KontenArt.AKTIVA, 3, null, "K4711"), bk(KontenArt.PASSIVA, 1, "PASSIVA", null),
                bk(KontenArt.GUV, 1, "GUV", null), bk(KontenArt.GUV, 2, "5", null)));
        sp.getBetriebService().updateBetriebsKontenTree(user, plan);
    }

    @Test
    void ableitungsbegriffeErsetztGelesenGekennzeichnetGeloescht() throws Exception {
        // Read back sorted by name.
        assertEquals("PJ_KSTK=null/Kosten QUOTE=null/Quote UMSATZ=null/Umsatz", liste(service.getAllAbleitungen(begriffe)));
        assertTrue(service.hasAbleitungen(begriffe));
        // A flag is "betrieb|year" for each betrieb that has Ableitungen.
        assertEquals(List.of("-----|2024"), service.getAbleitungFlags(begriffe));
        // For the mandant, the terms of "-----" do not count, and no betrieb has formulas yet.
        assertEquals(List.of(), service.getAbleitungFlags(mandant));

        service.updateAllAbleitungen(user, begriffe, List.of(abl("PJ_KSTK", "Kosten neu", null), abl("UMSATZ", "Umsatz", null)));
        // QUOTE is gone, because an update replaces the whole set.
        assertEquals("PJ_KSTK=null/Kosten neu UMSATZ=null/Umsatz", liste(service.getAllAbleitungen(begriffe)));

        service.deleteAllAbleitungen(user, begriffe);
        assertFalse(service.hasAbleitungen(begriffe));
        assertEquals(List.of(), service.getAbleitungFlags(begriffe));
    }

    @Test
    void ableitungenEinesBetriebsErsetztGelesenGekennzeichnetGeloescht() throws Exception {
        kontenplan();
        // The labels given here are ignored, and FREMD is not a term. Lowercase a1.2 and k4711 are
        // accepted as references.
        service.updateAllAbleitungen(user, betrieb, List.of(abl("PJ_KSTK", "egal", "a1.2 + k4711 * 2"), abl("UMSATZ", null, "-G5"),
                abl("QUOTE", null, "PJ_KSTK / UMSATZ"), abl("FREMD", null, "1")));
        // Namen und Bezeichnungen kommen aus den Ableitungsbegriffen, nur die Formeln vom Betrieb;
        // FREMD ist kein Begriff und wird beim Lesen übergangen
        assertEquals("PJ_KSTK=a1.2 + k4711 * 2/Kosten QUOTE=PJ_KSTK / UMSATZ/Quote UMSATZ=-G5/Umsatz", liste(service.getAllAbleitungen(betrieb)));
        assertTrue(service.hasAbleitungen(betrieb));
        assertEquals(List.of("00001|2024"), service.getAbleitungFlags(mandant));
        // The same flag appears whether asked by mandant or by betrieb.
        assertEquals(List.of("00001|2024"), service.getAbleitungFlags(betrieb));

        // ohne Formel fällt der Betrieb auf den Begriff ohne Formel zurück
        service.updateAllAbleitungen(user, betrieb, List.of(abl("PJ_KSTK", null, "A1.2"), abl("UMSATZ", null, "")));
        // The empty formula for UMSATZ counts as no formula, and QUOTE, left out of the list,
        // loses its earlier formula.
        assertEquals("PJ_KSTK=A1.2/Kosten QUOTE=null/Quote UMSATZ=null/Umsatz", liste(service.getAllAbleitungen(betrieb)));

        // ein gelöschter Begriff nimmt die Formeln der Betriebe mit
        service.updateAllAbleitungen(user, begriffe, List.of(abl("UMSATZ", "Umsatz", null), abl("QUOTE", "Quote", null)));
        // PJ_KSTK was the betrieb's only remaining formula, so removing that term leaves no flag.
        assertEquals(List.of(), service.getAbleitungFlags(mandant));

        service.updateAllAbleitungen(user, betrieb, List.of(abl("UMSATZ", null, "G5")));
        service.deleteAllAbleitungen(user, betrieb);
        assertFalse(service.hasAbleitungen(betrieb));
        // Deleting the betrieb's formulas leaves the terms themselves in place.
        assertTrue(service.hasAbleitungen(begriffe));
    }

    @Test
    void formelMitUnbekanntemNamenWirdAbgewiesen() throws Exception {
        kontenplan();
        service.updateAllAbleitungen(user, betrieb, List.of(abl("UMSATZ", null, "G5")));
        List<Ableitung> list = service.getAllAbleitungen(betrieb);
        // G5 names the GUV ausweis 5 in the plan, so validation passes.
        assertDoesNotThrow(() -> service.validateAbleitungFormeln(user, betrieb, list));

        // The list is sorted by name, so index 0 is PJ_KSTK and index 1 is QUOTE.
        list.get(0).setFormel("UMSATZ + KOSTEN");
        // updateAllAbleitungen validates as well and throws before storing anything.
        ServiceValidationException e = assertThrows(ServiceValidationException.class, () -> service.updateAllAbleitungen(user, betrieb, list));
        assertEquals("Betrieb 00001: Unbekannte Variable KOSTEN in Formel \"UMSATZ + KOSTEN\".", e.getMessage());
        // The plan has no Aktiva ausweis 9, so A9 is unknown.
        list.get(0).setFormel("A9 * 2");
        e = assertThrows(ServiceValidationException.class, () -> service.validateAbleitungFormeln(user, betrieb, list));
        assertEquals("Betrieb 00001: Unbekannte Variable A9 in Formel \"A9 * 2\".", e.getMessage());
        list.get(0).setFormel("QUOTE + 1");
        // PJ_KSTK = QUOTE + 1 and QUOTE = 2 * PJ_KSTK depend on each other, forming a cycle.
        list.get(1).setFormel("2 * PJ_KSTK");
        e = assertThrows(ServiceValidationException.class, () -> service.validateAbleitungFormeln(user, betrieb, list));
        assertTrue(e.getMessage().startsWith("Betrieb 00001: Zirkelbezug über Variable"), e.getMessage());
        list.get(0).setFormel("(G5");
        e = assertThrows(ServiceValidationException.class, () -> service.validateAbleitungFormeln(user, betrieb, list));
        // "(G5" has three characters; the missing ')' is reported at position 4, just after the
        // last character when counted from 1.
        assertEquals("Betrieb 00001: Formel \"(G5\": ')' erwartet an Stelle 4.", e.getMessage());

        // die gespeicherten Formeln bleiben unverändert
        assertEquals("PJ_KSTK=null/Kosten QUOTE=null/Quote UMSATZ=G5/Umsatz", liste(service.getAllAbleitungen(betrieb)));
        // die Begriffe selbst werden nicht geprüft
        assertDoesNotThrow(() -> service.validateAbleitungFormeln(user, begriffe, list));
    }
}
