/*
 * Checks the business service on the inherited database: reading and updating business years,
 * storing and replacing the account plan of one business year, and counting finished documents.
 * Every test starts from three business years of client 0001 and one of client 0002. The plan test
 * runs a sequence on one business year: store a plan, have two invalid updates rejected while the
 * stored plan stays, then replace it entirely.
 */
package de.ixnovo.kondad2.server.services.betriebService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.BelegArt;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.BetriebsKontenTree;
import de.ixnovo.kondad2.pojo.BetriebsKonto;
import de.ixnovo.kondad2.server.ServiceTestBase;
import de.ixnovo.kondad2.shared.enumerations.KontenArt;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BetriebServiceTest extends ServiceTestBase {

	private BetriebService service;

	/**
	 * 10000|2024 is inserted before 10000|2023, so the ordering checks below do not depend on
	 * insertion order.
	 */
	@BeforeEach
	void init() throws Exception {
		service = sp.getBetriebService();
		insertBetriebJahr("20000", "2023");
		insertBetriebJahr("10000", "2024");
		insertBetriebJahr("10000", "2023");
		// The row of client 0002 must never show up in client 0001's results.
		exec("insert into betriebjahr (mandant, betrieb, konsolidierungsjahr, brutto) values ('0002', '10000', '2023', 0)");
	}

	/**
	 * Renders each business year as "betrieb|jahr" for order-sensitive comparison.
	 */
	private static List<String> keys(List<BetriebJahr> list) {
		return list.stream().map(bj -> bj.getBetrieb() + "|" + bj.getKonsolidierungsjahr()).collect(Collectors.toList());
	}

	/**
	 * Builds an account with its kind and sort number; poskonto links it to a position-plan
	 * account, whose description the stored plan reports.
	 */
	private static BetriebsKonto bk(KontenArt art, int lfdNr, String ausweis, String konto, String poskonto) {
		BetriebsKonto bk = new BetriebsKonto();
		bk.setKontenArt(art);
		bk.setLfdNr(lfdNr);
		bk.setAusweis(ausweis);
		bk.setKonto(konto);
		bk.setPoskonto(poskonto);
		return bk;
	}

	@Test
	void betriebJahreLesenUndAendern() throws Exception {
		// Sorted by business, then year.
		assertEquals(Arrays.asList("10000|2023", "10000|2024", "20000|2023"), keys(service.getAllBetriebJahre(mandant)));

		// Index 1 is 10000|2024, following the order checked above.
		BetriebJahr bj = service.getAllBetriebJahre(mandant).get(1);
		bj.setBrutto(true);
		bj.setBezeichnung("Stadtwerke");
		service.updateBetriebJahr(user, bj);
		BetriebJahr read = service.getAllBetriebJahre(mandant).get(1);
		assertTrue(read.getBrutto());
		assertEquals("Stadtwerke", read.getBezeichnung());

		// Updating a business year that does not exist fails with a message naming business and
		// year.
		assertEquals("Betrieb \"30000\" im Jahr 2023 nicht gefunden.",
				assertThrows(ServiceValidationException.class, () -> service.updateBetriebJahr(user, betriebJahr("30000", "2023"))).getMessage());
	}

	@Test
	void betriebskontenplanLesenUndErsetzen() throws Exception {
		// Position-plan account P100 supplies the description Sachanlagen that account 0200
		// reports once stored.
		exec("insert into positionenplankonten (mandant, lfdnr, poskonto, kontenart, bezeichnung) values ('0001', 1, 'P100', 'Aktiv', 'Sachanlagen')");
		BetriebJahr bj = betriebJahr("10000", "2023");
		BetriebsKontenTree tree = service.getBetriebsKontenTree(bj);
		assertEquals(0, tree.getAllChildren().size());
		// Six accounts: headings AKTIVA, 1, PASSIVA and GUV, and posting accounts 0200 under
		// heading 1 and 4000 under GUV; the input is expected to load without reported problems.
		assertEquals(List.of(), tree.loadBetriebsKonten(Arrays.asList(
				bk(KontenArt.AKTIVA, 1, "AKTIVA", null, null), bk(KontenArt.AKTIVA, 2, "1", null, null),
				bk(KontenArt.AKTIVA, 3, null, "0200", "P100"), bk(KontenArt.PASSIVA, 1, "PASSIVA", null, null),
				bk(KontenArt.GUV, 1, "GUV", null, null), bk(KontenArt.GUV, 2, null, "4000", null))));

		BetriebsKontenTree stored = service.updateBetriebsKontenTree(user, tree);
		assertEquals(6, stored.getAllChildren().size());
		assertEquals("1", stored.findBetriebsKonto("0200").getParent().getAusweis());
		assertEquals("Sachanlagen", service.getBetriebsKontenTree(bj).findBetriebsKonto("0200").getBezOfPos());
		// Only 10000|2023 has accounts stored.
		assertEquals(new TreeSet<>(Arrays.asList("10000|2023")), service.getBetriebJahreMitKonten(mandant));

		// ein Plan ohne GuV wird abgelehnt, der gespeicherte bleibt
		BetriebsKontenTree ohneGuv = service.getBetriebsKontenTree(bj);
		// Index 2 of the root's children is the GUV heading, since the headings come back in the
		// order AKTIVA, PASSIVA, GUV.
		ohneGuv.getRoot().removeChild(ohneGuv.getRoot().getChildren().get(2));
		assertEquals("Ausweis GUV erforderlich.",
				assertThrows(ServiceValidationException.class, () -> service.updateBetriebsKontenTree(user, ohneGuv)).getMessage());
		// The rejected plan left the six stored accounts in place.
		assertEquals(6, service.getBetriebsKontenTree(bj).getAllChildren().size());

		// zwei Konten mit gleichem Schlüssel: das Einfügen scheitert nach dem Löschen, der alte Plan bleibt
		BetriebsKontenTree doppelt = service.getBetriebsKontenTree(bj);
		// Sort number 3 under AKTIVA is already taken by 0200.
		doppelt.getRoot().getChildren().get(0).addChild(bk(KontenArt.AKTIVA, 3, null, "0300", null));
		assertEquals("Fehler beim Abspeichern des Betriebskontenplans.",
				assertThrows(DatabaseException.class, () -> service.updateBetriebsKontenTree(user, doppelt)).getMessage());
		// Account 0200 is still at index 2, behind AKTIVA and heading 1, so the old plan is fully
		// intact.
		assertEquals("0200", service.getBetriebsKontenTree(bj).getAllChildren().get(2).getKonto());
		assertEquals(6, service.getBetriebsKontenTree(bj).getAllChildren().size());

		// wie "Zurücksetzen": neue Konten ohne Schlüssel ersetzen den ganzen Plan
		BetriebsKontenTree neu = service.getBetriebsKontenTree(bj);
		neu.clear();
		int lfdNr = 1;
		for (KontenArt art : KontenArt.values())
			neu.getRoot().addChild(bk(art, lfdNr++, art.name(), null, null));
		// One heading per account kind; the expected three matches the three headings used above.
		assertEquals(3, service.updateBetriebsKontenTree(user, neu).getAllChildren().size());
		// Counts the table directly, so none of the six earlier rows is left behind.
		assertEquals(3, count("select count(*) from betriebskonto where mandant='0001' and betrieb='10000' and konsolidierungsjahr='2023'"));
	}

	@Test
	void fertigeBelegeUndVerbleibendeBetriebJahre() throws Exception {
		exec("insert into singulaerebelege (mandant, belegkey, betrieb, belegart) values ('0001', 1, '10000', 'K1')");
		exec("insert into konzerninterneverrechnungen (mandant, belegkey, betrieb, belegart) values ('0001', 2, '10000', 'C2'), ('0001', 3, '10000', 'C8')");
		exec("insert into sachverhaltbelege (mandant, belegkey, betrieb, belegart) values ('0001', 4, '10000', 'C3')");
		// Periods: document 1 (K1) is F and L in 2023 and O in 2024; document 2 (C2) is L;
		// document 3 (C8) is F; and document 4 (C3) is E, all in 2023.
		exec("insert into belegperioden (mandant, belegkey, konsolidierungsjahr, periode, status) values"
				+ " ('0001', 1, '2023', '01', 'F'), ('0001', 1, '2023', '02', 'L'), ('0001', 1, '2024', '01', 'O'),"
				+ " ('0001', 2, '2023', '01', 'L'), ('0001', 3, '2023', '01', 'F'), ('0001', 4, '2023', '01', 'E')");
		BetriebJahr bj = betriebJahr("10000", "2023");
		// One finished K1 document, counted once although it has two finished periods.
		assertEquals(1, service.countBetriebJahrFertigeSIBelege(bj, null));
		assertEquals(0, service.countBetriebJahrFertigeSIBelege(betriebJahr("10000", "2024"), null));
		// C2 with status L and C8 with status F both count, giving 2; the C2 filter leaves 1.
		assertEquals(2, service.countBetriebJahrFertigeKVBelege(bj, null));
		assertEquals(1, service.countBetriebJahrFertigeKVBelege(bj, "C2"));
		// Status E is not counted as finished.
		assertEquals(0, service.countBetriebJahrFertigeSVBelege(bj, null));
		assertEquals(0, service.countBetriebJahrFertigeSIBelege(betriebJahr("20000", "2023"), null));

		BelegArt k1 = new BelegArt();
		k1.setKey("K1");
		// For K1 only 20000|2023 remains; both years of 10000 are left out, 2024 although its only
		// K1 period there has status O.
		assertEquals(Arrays.asList("20000|2023"), keys(service.getAllRemainingBetriebJahreForBelegArt(user, mandant, k1)));
		k1.setKey("C2");
		// For C2 all three years of client 0001 remain, although 10000 has a C2 document with
		// status L in 2023.
		assertEquals(3, service.getAllRemainingBetriebJahreForBelegArt(user, mandant, k1).size());
	}
}
