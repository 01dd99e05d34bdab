/*
 * Builds a BetriebsKontenTree from a BetriebJahr and a Positionenplan, loads BetriebsKonto rows in
 * lfdNr order, and checks parent links, lookups, validation messages, posted values and
 * renumbering. Rows are grouped by KontenArt, each group starting with a row whose ausweis is
 * AKTIVA, PASSIVA or GUV. Ausweis rows nest by their dotted level, and in these tests each konto
 * row hangs under the nearest ausweis row before it. Aktiva ausweis rows are found as "A" plus the
 * ausweis, konto rows by the konto itself.
 */
package de.ixnovo.kondad2.pojo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.kondad2.shared.enumerations.KontenArt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class BetriebsKontenTreeTest {

    /**
     * bezeichnung is "bez" plus lfdNr, which is how messages such as "(bez2)" identify the row.
     */
    private static BetriebsKonto bk(KontenArt art, int lfdNr, String ausweis, String konto, String poskonto) {
        BetriebsKonto bk = new BetriebsKonto();
        bk.setKontenArt(art);
        bk.setLfdNr(lfdNr);
        bk.setAusweis(ausweis);
        bk.setKonto(konto);
        bk.setPoskonto(poskonto);
        bk.setBezeichnung("bez" + lfdNr);
        return bk;
    }

    /**
     * The bezeichnung "Position " plus poskonto is what getBezOfPos returns for a konto using that
     * position.
     */
    private static PositionenplanKonto pk(String poskonto, String kontenArt) {
        PositionenplanKonto pk = new PositionenplanKonto();
        pk.setPoskonto(poskonto);
        pk.setKontenArt(kontenArt);
        pk.setBezeichnung("Position " + poskonto);
        return pk;
    }

    private static BetriebsKontenTree tree(List<String> messages) {
        BetriebJahr bj = new BetriebJahr();
        bj.setMandant("M1");
        bj.setBetrieb("B1");
        bj.setKonsolidierungsjahr("2024");
        // P100 belongs to Aktiv and P200 to Passiv; P200 is used only by the correction booking in
        // the value test.
        BetriebsKontenTree tree = new BetriebsKontenTree(bj, Arrays.asList(pk("P100", "Aktiv"), pk("P200", "Passiv")));
        // The messages from loading are appended to the caller's list, so a test can assert that
        // loading produced none.
        messages.addAll(tree.loadBetriebsKonten(Arrays.asList(
                bk(KontenArt.AKTIVA, 1, "AKTIVA", null, null),
                bk(KontenArt.AKTIVA, 2, "1", null, null),
                bk(KontenArt.AKTIVA, 3, "1.1", null, null),
                bk(KontenArt.AKTIVA, 4, null, "1000", "P100"),
                bk(KontenArt.AKTIVA, 5, "2", null, null),
                bk(KontenArt.AKTIVA, 6, null, "2000", null),
                bk(KontenArt.AKTIVA, 7, "3", null, null),
                bk(KontenArt.AKTIVA, 8, null, "3000", null),
                bk(KontenArt.PASSIVA, 1, "PASSIVA", null, null),
                bk(KontenArt.PASSIVA, 2, null, "P$", null),
                bk(KontenArt.GUV, 1, "GUV", null, null),
                bk(KontenArt.GUV, 2, null, "4000", null))));
        return tree;
    }

    @Test
    void kontenWerdenNachAusweisEbeneEingehaengtUndUeberDenSchluesselGefunden() {
        List<String> messages = new ArrayList<>();
        BetriebsKontenTree tree = tree(messages);
        assertEquals(List.of(), messages);

        BetriebsKonto a11 = tree.findBetriebsKonto("A1.1");
        // "1.1" is one level below "1", so row 3 becomes a child of row 2.
        assertEquals("1", a11.getParent().getAusweis());
        // Konto 1000 directly follows ausweis 1.1, so the tree hangs it under that row.
        assertSame(a11, tree.findBetriebsKonto("1000").getParent());
        assertEquals("Position P100", tree.findBetriebsKonto("1000").getBezOfPos());
        // "2" has a single level, so it sits directly below the AKTIVA row.
        assertEquals("AKTIVA", tree.findBetriebsKonto("A2").getParent().getAusweis());
        assertEquals("GUV", tree.findBetriebsKonto("4000").getParent().getAusweis());
        // findPosKonto maps a konto to the poskonto it was loaded with.
        assertEquals("P100", tree.findPosKonto("1000"));
        // A complete, duplicate-free plan gives no structure messages.
        assertEquals(List.of(), tree.checkTreeStructure());
    }

    @Test
    void pruefungenBeimLadenUndDerStruktur() {
        BetriebJahr bj = new BetriebJahr();
        bj.setMandant("M1");
        bj.setBetrieb("B1");
        bj.setKonsolidierungsjahr("2024");
        BetriebsKontenTree tree = new BetriebsKontenTree(bj, List.of(pk("P100", "Aktiv")));
        BetriebsKonto guvKonto = bk(KontenArt.GUV, 2, null, "4000", null);
        // The message below reports this value as "99".
        guvKonto.setSummeIn("9 9");
        List<String> messages = tree.loadBetriebsKonten(Arrays.asList(
                bk(KontenArt.AKTIVA, 1, "AKTIVA", null, null),
                bk(KontenArt.AKTIVA, 2, null, null, null),
                bk(KontenArt.AKTIVA, 3, "1", "1000", "P999"),
                bk(KontenArt.AKTIVA, 4, null, " 1000", null),
                bk(KontenArt.GUV, 1, "GUV", null, null),
                guvKonto));
        // Messages come in load order. Row 2 has neither ausweis nor konto. Row 3 has both, and
        // its unknown poskonto P999 adds a second message. The GUV konto has an invalid SummeIn.
        // Konto " 1000" with a leading space gets no message while loading.
        assertEquals(List.of(
                "Ausweis oder Konto erforderlich. (bez2)",
                "Es kann entweder ein Ausweis (1) oder ein Konto (1000) angegeben werden.",
                "Positionenplankonto ungültig: P999",
                "Ungültige Angabe in SummeIn (99) für 4000"), messages);

        // There is no PASSIVA row, so the structure check requires one. " 1000" is reported as a
        // duplicate of konto 1000, and the message prints the value with its leading space.
        assertEquals(List.of(
                "Ausweis PASSIVA erforderlich.",
                "Konto  1000 wird bereits verwendet."), tree.checkTreeStructure());
    }

    @Test
    void werteWerdenGebuchtGeprueftUndDieAusweiseNummeriert() {
        BetriebsKontenTree tree = tree(new ArrayList<>());
        BetriebsKonto a1 = tree.findBetriebsKonto("A1");
        // Gives ausweis A1 its own value of 50 for teilbeleg K1POS, which the check during
        // loadValues compares with the sum of its sub-ausweise.
        a1.setValue("K1POS", new BigDecimal("50"));

        MeldebogenK1Pos1 pos = new MeldebogenK1Pos1();
        pos.setTeilbeleg("K1POS");
        pos.setKonsolidierungsJahr("2024");
        pos.setKonto("1000");
        // Saldo 100 with sh "S" is stored as -100, so negative means S and positive means H. That
        // is why A1 shows "50,00 H" against "100,00 S" from its only valued child 1.1.
        pos.setSh("S");
        pos.setKontenSaldo(new BigDecimal("100"));
        MeldebogenK1Pos1 pos3000 = new MeldebogenK1Pos1();
        pos3000.setTeilbeleg("K1POS");
        pos3000.setKonsolidierungsJahr("2024");
        pos3000.setKonto("3000");
        pos3000.setKontenSaldo(new BigDecimal("7"));
        MeldebogenK1Pos1 unbekannt = new MeldebogenK1Pos1();
        unbekannt.setTeilbeleg("K1POS");
        unbekannt.setKonsolidierungsJahr("2024");
        unbekannt.setKonto("9999");
        unbekannt.setKontenSaldo(BigDecimal.ONE);
        MeldebogenK1Kor kor = new MeldebogenK1Kor();
        kor.setTeilbeleg("K1KOR");
        kor.setKonsolidierungsJahr("2024");
        // The correction booking names only a poskonto, P200, which no konto in this plan uses.
        kor.setPoskonto("P200");
        kor.setBetrag(new BigDecimal("3"));

        List<String> messages = tree.loadValues(Arrays.asList(pos, pos3000, unbekannt, kor), true);

        // The S side turns the saldo of 100 into -100 on konto 1000.
        assertEquals(new BigDecimal("-100"), tree.findBetriebsKonto("1000").getValue("K1POS"));
        // keine eindeutige Position im Kontenplan: auf das Sammelkonto der Passiva gebucht
        assertEquals(new BigDecimal("3"), tree.findBetriebsKonto("P$").getValue("K1KOR"));
        // An unknown konto produces a message instead of an exception, and the other bookings are
        // still applied.
        assertTrue(messages.contains("Konto 9999 nicht im Betriebskontenplan vorhanden."));
        assertTrue(messages.contains("Summe in Ausweis A1 (50,00 H) ist ungleich der Summe der Unterausweise (100,00 S)."));

        // nur Ausweise mit Werten werden lückenlos nummeriert: 3 wird 2, 2 bleibt ohne Nummer
        assertEquals("1.1", tree.findBetriebsKonto("A1.1").getAusweis2());
        // A3 carries the 7 from konto 3000, so it takes the next free number 2.
        assertEquals("2", tree.findBetriebsKonto("A3").getAusweis2());
        // A2's only konto, 2000, received no value, so A2 gets no number.
        assertNull(tree.findBetriebsKonto("A2").getAusweis2());
    }
}
