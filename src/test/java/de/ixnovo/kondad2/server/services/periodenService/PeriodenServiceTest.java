/*
 * Checks that PeriodenService lists only the base mandant's Konsolidierungsjahre with their closed
 * flag, and finds the year of a period only when that mandant has it.
 */
package de.ixnovo.kondad2.server.services.periodenService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.pojo.PeriodenStatus;
import de.ixnovo.kondad2.server.ServiceTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;

class PeriodenServiceTest extends ServiceTestBase {

	private static PeriodenStatus periode(String mandant, String jahr) {
		PeriodenStatus ps = new PeriodenStatus();
		ps.setMandant(mandant);
		ps.setKonsolidierungsJahr(jahr);
		ps.setPeriode("01");
		return ps;
	}

	@Test
	void konsolidierungsjahreDesMandantenUndDasJahrEinerPeriode() throws Exception {
		// Rows go straight into the table. The third row belongs to mandant 0002 and must not show
		// up for the base mandant.
		exec("insert into konsolidierungsjahre (mandant, konsolidierungsjahr, abgeschlossen) values"
				+ " ('0001', '2024', 0), ('0001', '2023', 1), ('0002', '2025', 0)");
		PeriodenService service = sp.getPeriodenService();
		List<Konsolidierungsjahr> jahre = service.getAllKonsolidierungsJahre(mandant);
		assertEquals(2, jahre.size());
		// 2023 was inserted after 2024 but comes first, so the list is ordered by year ascending.
		assertEquals("2023", jahre.get(0).getKonsolidierungsJahr());
		// abgeschlossen 1 maps to true and 0 to false.
		assertTrue(jahre.get(0).isAbgeschlossen());
		assertFalse(jahre.get(1).isAbgeschlossen());

		assertEquals("2024", service.getKonsolidierungsJahr(periode("0001", "2024")).getKonsolidierungsJahr());
		// 2025 exists only for mandant 0002, so the lookup for mandant 0001 yields null.
		assertNull(service.getKonsolidierungsJahr(periode("0001", "2025")));
	}
}
