/*
 * Tests LeistungszahlenTree and BeziehungsplanZeilenTree. Rows loaded below a given parent nest by
 * their dotted ausweis or beznum. Rows without an lfdNr are numbered in getAllChildren order. A
 * row missing its key produces a message but is still added. Also covers merging global
 * Leistungszahlen from betrieb "-----" into a betrieb's tree, and copying a year's Beziehungsplan
 * into a tree for another Konsolidierungsjahr.
 */
package de.ixnovo.kondad2.pojo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PlanTreesTest {

    /**
     * Key of a BetriebJahr for mandant M1 and year 2024, with the betrieb given by the caller.
     */
    private static BetriebJahr bj(String betrieb) {
        BetriebJahr bj = new BetriebJahr();
        bj.setMandant("M1");
        bj.setBetrieb(betrieb);
        bj.setKonsolidierungsjahr("2024");
        return bj;
    }

    private static Leistungszahl lz(String thema, String ausweis, Integer lfdNr) {
        Leistungszahl lz = new Leistungszahl();
        lz.setThema(thema);
        lz.setAusweis(ausweis);
        lz.setLfdNr(lfdNr);
        lz.setBezeichnung("bez " + ausweis);
        return lz;
    }

    private static Beziehungsplanzeile bz(String beznum, String betrieb, Integer lfdNr) {
        Beziehungsplanzeile bz = new Beziehungsplanzeile();
        bz.setBeznum(beznum);
        bz.setBetrieb(betrieb);
        bz.setLfdNr(lfdNr);
        bz.setBezeichnung("bez " + beznum);
        return bz;
    }

    /**
     * Thema rows print lfdNr plus thema, other rows lfdNr plus ":" plus ausweis; for example the
     * Thema T1 with number 1 prints "1T1".
     */
    private static String keys(List<Leistungszahl> list) {
        return list.stream().map(lz -> lz.getLfdNr() + (lz.getThema() != null ? lz.getThema() : ":" + lz.getAusweis()))
                .collect(Collectors.joining(" "));
    }

    @Test
    void leistungszahlenWerdenJeThemaGeschachteltNummeriertUndGlobalGekennzeichnet() {
        // Import eines Tabellenblatts: das Thema trägt seine Nummer, die Zeilen folgen ihm
        LeistungszahlenTree tree = new LeistungszahlenTree(bj("B1"));
        Leistungszahl t1 = lz("T1", null, 1);
        tree.getRoot().addChild(t1);
        // The rows carry no lfdNr, so numbering continues after the Thema's 1 and gives 2 to 5.
        List<String> messages = tree.loadLeistungszahlen(t1, List.of(lz(null, "1", null), lz(null, "1.1", null), lz(null, "2", null), lz(null, null, null)));
        assertEquals(List.of("Ausweis erforderlich. (bez null)"), messages);
        assertEquals("1T1 2:1 3:1.1 4:2 5:null", keys(tree.getAllChildren()));
        // Index 2 in getAllChildren order is the "1.1" row.
        Leistungszahl a11 = tree.getAllChildren().get(2);
        assertEquals("1", a11.getParent().getAusweis());
        // getThemaParent skips the intermediate ausweis "1" and returns the enclosing Thema T1.
        assertSame(t1, a11.getThemaParent());
        // The betrieb of each loaded row is taken from the tree's BetriebJahr.
        assertEquals("B1", a11.getBetrieb());
        assertFalse(a11.isGlobal());

        // globale Zahlen aus Betrieb "-----" (wie aus der Datenbank geladen) werden hinten angefügt
        LeistungszahlenTree global = new LeistungszahlenTree(bj("-----"));
        // In the list the ausweis row comes before the Thema, yet the merged result further down
        // places T9 first and its row "1" after it.
        Leistungszahl row = lz(null, "1", 2);
        row.setBetrieb("-----");
        Leistungszahl thema = lz("T9", null, 1);
        thema.setBetrieb("-----");
        global.loadLeistungszahlen(global.getRoot(), List.of(row, thema));
        List<Leistungszahl> globalList = global.getAllChildren();
        assertTrue(globalList.stream().allMatch(Leistungszahl::isGlobal));
        // The lfdNr values are cleared so that the merge numbers the rows after the existing five,
        // giving 6 and 7.
        globalList.forEach(lz -> lz.setLfdNr(null));
        tree.loadLeistungszahlen(tree.getRoot(), globalList);

        assertEquals("1T1 2:1 3:1.1 4:2 5:null 6T9 7:1", keys(tree.getAllChildren()));
        Leistungszahl t9 = tree.findThema("T9");
        assertTrue(t9.isGlobal());
        // After the merge T9 belongs to betrieb B1 but still counts as global.
        assertEquals("B1", t9.getBetrieb());
        // T1 and T9 are the two Themen.
        assertEquals(2, tree.getThemenList().size());

        tree.clear();
        assertTrue(tree.getAllChildren().isEmpty());
    }

    @Test
    void beziehungsplanZeilenWerdenNachNummerGeschachteltUndInsEigeneJahrKopiert() {
        Konsolidierungsjahr kj = new Konsolidierungsjahr();
        kj.setMandant("M1");
        kj.setKonsolidierungsJahr("2023");
        BeziehungsplanZeilenTree prev = new BeziehungsplanZeilenTree(kj);
        List<String> messages = prev.loadBeziehungsplanZeilen(prev.getRoot(),
                List.of(bz("1", null, null), bz(null, "B1", null), bz("1.1", null, null), bz(null, "B2", null), bz("2", null, null), bz(null, null, null)));
        assertEquals(List.of("Beziehungsnummer oder Betrieb erforderlich. (bez null)"), messages);

        List<Beziehungsplanzeile> all = prev.getAllChildren();
        assertEquals("1", all.get(1).getParent().getBeznum());
        assertEquals("1", all.get(2).getParent().getBeznum());
        assertEquals("1.1", all.get(3).getParent().getBeznum());
        // Only "1" and "2" are top-level.
        assertEquals(2, prev.getRoot().getChildren().size());
        assertTrue(all.get(0).hasChildren());

        kj.setKonsolidierungsJahr("2024");
        BeziehungsplanZeilenTree tree = new BeziehungsplanZeilenTree(kj);
        // Loading the previous tree's rows into the new tree copies all six, including the one
        // without a key.
        tree.loadBeziehungsplanZeilen(tree.getRoot(), prev.getAllChildren());
        List<Beziehungsplanzeile> copy = tree.getAllChildren();
        assertEquals(6, copy.size());
        // The year comes from the Konsolidierungsjahr object, which was switched to 2024 before
        // the new tree was built.
        assertTrue(copy.stream().allMatch(bz -> bz.getKonsolidierungsJahr().equals("2024")));
        for (int i = 0; i < copy.size(); i++)
            assertEquals(all.get(i).getLfdNr(), copy.get(i).getLfdNr());
    }
}
