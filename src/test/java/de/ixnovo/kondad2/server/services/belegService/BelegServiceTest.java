/*
 * Checks that document types inserted out of order are returned sorted by key, each still paired
 * with its description, using the inherited database and service provider.
 */
package de.ixnovo.kondad2.server.services.belegService;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.ixnovo.kondad2.pojo.BelegArt;
import de.ixnovo.kondad2.server.ServiceTestBase;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class BelegServiceTest extends ServiceTestBase {

	@Test
	void belegArtenNachSchluessel() throws Exception {
		exec("insert into belegarten (belegart, bezeichnung) values ('L1', 'Leistungsdaten'), ('C2', 'Konzernverrechnung'), ('K1', 'Bilanz')");
		assertEquals(Arrays.asList("C2", "K1", "L1"), sp.getBelegService().getAllBelegArten().stream().map(BelegArt::getKey).collect(Collectors.toList()));
		// After sorting to C2, K1, L1, index 1 is K1, whose description must be Bilanz.
		assertEquals("Bilanz", sp.getBelegService().getAllBelegArten().get(1).getBezeichnung());
	}
}
