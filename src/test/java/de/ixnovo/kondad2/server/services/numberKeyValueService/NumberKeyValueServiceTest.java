/*
 * Checks that NumberKeyValueService keeps one counter per tabelle and key1, using the database and
 * ServiceProvider set up by ServiceTestBase.
 */
package de.ixnovo.kondad2.server.services.numberKeyValueService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.ixnovo.kondad2.pojo.NumberKeyValue;
import de.ixnovo.kondad2.server.ServiceTestBase;

import org.junit.jupiter.api.Test;

class NumberKeyValueServiceTest extends ServiceTestBase {

	private static NumberKeyValue nkv(String tabelle, String key1) {
		NumberKeyValue nkv = new NumberKeyValue();
		nkv.setTabelle(tabelle);
		nkv.setKey1(key1);
		return nkv;
	}

	@Test
	void naechsteNummernJeTabelleUndSchluessel() throws Exception {
		NumberKeyValueService service = sp.getNumberKeyValueService();
		// With no stored row yet, getLastNumber returns null instead of a zero value.
		assertNull(service.getLastNumber(nkv("personrecord", "0001")));
		assertEquals(1L, (long) service.updateNextNumber(nkv("personrecord", "0001")).getNumberValue());
		assertEquals(2L, (long) service.updateNextNumber(nkv("personrecord", "0001")).getNumberValue());
		// A different key1 or a different tabelle starts its own counter at 1.
		assertEquals(1L, (long) service.updateNextNumber(nkv("personrecord", "0002")).getNumberValue());
		assertEquals(1L, (long) service.updateNextNumber(nkv("personenregistereintrag", "0001")).getNumberValue());

		// die übergebene Nummer zählt nicht, nur die gespeicherte
		NumberKeyValue veraltet = nkv("personrecord", "0001");
		veraltet.setNumberValue(100L);
		// The stored value is 2 and the step is 5, giving 7. The 100 carried by the passed object
		// is ignored.
		assertEquals(7L, (long) service.updateNextNumber(veraltet, 5).getNumberValue());
		assertEquals(7L, (long) service.getLastNumber(nkv("personrecord", "0001")).getNumberValue());
		// An unset key2 is stored as a single space.
		assertEquals(" ", service.getLastNumber(nkv("personrecord", "0001")).getKey2());
		// Three rows, one each for personrecord/0001, personrecord/0002 and
		// personenregistereintrag/0001.
		assertEquals(3, count("select count(*) from numberkeyvalues"));
	}
}
