/*
 * Tests PersonenRegisterService over the ServiceTestBase database. It covers lfdnr assignment, the
 * filters by BetriebJahr, Gremium, Funktion and person, the checks on insert and update, deletion
 * scopes, and an import that replaces all of a mandant's entries. Setup creates two betriebe for
 * 2023, Gremien AR and VS, Funktionen VOR and MIT, and persons Meier and Schulz. Those persons get
 * ids 1 and 2 from the other service's counter, and the tests refer to them by these ids.
 */
package de.ixnovo.kondad2.server.services.personenRegisterService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.GremienFunktion;
import de.ixnovo.kondad2.pojo.Gremium;
import de.ixnovo.kondad2.pojo.PersonRecord;
import de.ixnovo.kondad2.pojo.PersonenRegisterEintrag;
import de.ixnovo.kondad2.server.ServiceTestBase;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class PersonenRegisterServiceTest extends ServiceTestBase {

	private PersonenRegisterService service;
	private BetriebJahr bj2023;

	@BeforeEach
	void init() throws Exception {
		service = sp.getPersonenRegisterService();
		// bj2023 stands for betrieb 10000 in 2023 and is used as the filter in most assertions.
		bj2023 = insertBetriebJahr("10000", "2023");
		insertBetriebJahr("20000", "2023");
		for (String g : new String[] { "AR", "VS" })
			exec("insert into gremium (mandant, gremium, bezeichnung) values (?,?,?)", "0001", g, g);
		for (String f : new String[] { "VOR", "MIT" })
			exec("insert into gremienfunktion (mandant, funktion, bezeichnung) values (?,?,?)", "0001", f, f);
		// Persons are created one per call with a null id, so Meier gets 1 and Schulz gets 2.
		for (String name : new String[] { "Meier", "Schulz" }) {
			PersonRecord pr = new PersonRecord();
			pr.setName(name);
			sp.getPersonenGremienFunktionenService().savePerson(mandant, null, Arrays.asList(pr));
		}
	}

	/**
	 * Builds an entry for the base mandant. A null von or bis leaves that side of the period open.
	 */
	private PersonenRegisterEintrag eintrag(String betrieb, String gremium, String funktion, Long personid, String von, String bis) {
		PersonenRegisterEintrag pre = new PersonenRegisterEintrag();
		pre.setMandant(mandant.getMandant());
		pre.setBetrieb(betrieb);
		pre.setGremium(gremium);
		pre.setFunktion(funktion);
		pre.setPersonid(personid);
		pre.setVon(date(von));
		pre.setBis(date(bis));
		return pre;
	}

	private static Gremium gremium(String key) {
		Gremium g = new Gremium();
		g.setGremium(key);
		return g;
	}

	private static GremienFunktion funktion(String key) {
		GremienFunktion f = new GremienFunktion();
		f.setFunktion(key);
		return f;
	}

	/**
	 * Reduces a result list to its lfdnr values so that both the order and the membership can be
	 * compared.
	 */
	private static List<Long> lfdnr(List<PersonenRegisterEintrag> list) {
		return list.stream().map(PersonenRegisterEintrag::getLfdnr).collect(Collectors.toList());
	}

	private static void fails(String message, Executable executable) {
		assertEquals(message, assertThrows(ServiceValidationException.class, executable).getMessage());
	}

	@Test
	void eintraegeAnlegenLesenAendernLoeschen() throws Exception {
		// The first entry of the mandant gets lfdnr 1, and later inserts count up from there.
		assertEquals(1L, (long) service.insertPersonenRegisterEintrag(eintrag("10000", "AR", "VOR", 1L, "2023-01-01", null)).getLfdnr());
		service.insertPersonenRegisterEintrag(eintrag("10000", "AR", "MIT", 2L, null, "2022-12-31"));
		// This entry starts on the last day of 2023 and still counts for that year.
		service.insertPersonenRegisterEintrag(eintrag("10000", "VS", "MIT", 2L, "2023-12-31", null));
		service.insertPersonenRegisterEintrag(eintrag("20000", "AR", "MIT", 1L, null, null));

		assertEquals(Arrays.asList(1L, 2L, 3L, 4L), lfdnr(service.getAll(mandant)));
		// der Eintrag, der 2022 endet, fällt aus dem Jahr 2023
		assertEquals(Arrays.asList(1L, 3L), lfdnr(service.getAll(bj2023)));
		// For 2022 only entry 2 applies: entry 1 starts in 2023, entry 3 at the end of 2023, and
		// entry 4 belongs to betrieb 20000.
		assertEquals(Arrays.asList(2L), lfdnr(service.getAll(betriebJahr("10000", "2022"))));
		// Entry 2 is also AR but ended in 2022, so only entry 1 remains.
		assertEquals(Arrays.asList(1L), lfdnr(service.getAll(bj2023, gremium("AR"))));
		assertEquals(Arrays.asList(3L), lfdnr(service.getAll(bj2023, gremium("VS"), funktion("MIT"))));
		// At mandant level, both entries of person 2 are found regardless of betrieb or year.
		assertEquals(Arrays.asList(2L, 3L), lfdnr(service.getAll(mandant, 2L)));
		// Within bj2023, entry 2 drops out because it ended in 2022.
		assertEquals(Arrays.asList(3L), lfdnr(service.getAll(bj2023, 2L)));

		// Person 1 has entries 1 and 4, and the first one returned is entry 1.
		PersonenRegisterEintrag pre = service.getAll(mandant, 1L).get(0);
		pre.setBezuege(new BigDecimal("1200.50"));
		service.updatePersonenRegisterEintrag(pre);
		// compareTo is used because the value read back may carry a different scale than the one
		// written.
		assertEquals(0, new BigDecimal("1200.50").compareTo(service.getAll(mandant, 1L).get(0).getBezuege()));
		// An update with an lfdnr that has no stored row is rejected rather than inserted.
		pre.setLfdnr(99L);
		fails("Registereintrag nicht gefunden.", () -> service.updatePersonenRegisterEintrag(pre));

		// Betrieb und Person ohne Gremium ist kein Löschumfang: nichts wird gelöscht
		service.deletePersonenRegisterEintrag(eintrag("10000", null, null, 2L, null, null));
		assertEquals(4, service.getAll(mandant).size());
		// A betrieb alone is a valid scope and removes entry 4 of betrieb 20000.
		service.deletePersonenRegisterEintrag(eintrag("20000", null, null, null, null, null));
		assertEquals(3, service.getAll(mandant).size());

		PersonenRegisterEintrag eins = service.getAll(bj2023, gremium("AR")).get(0);
		service.deletePersonenRegisterEintrag(eins);
		assertEquals(Arrays.asList(2L, 3L), lfdnr(service.getAll(mandant)));
		insertBetriebJahr("20000", "2024");
		// The new entry gets lfdnr 5, so the number freed by deleting entry 4 is not reused.
		service.insertPersonenRegisterEintrag(eintrag("20000", "AR", "MIT", 1L, null, null));
		// This removes both remaining 10000 entries, including entry 2, which getAll(bj2023) does
		// not return. Entry 5 of betrieb 20000 stays.
		service.deleteAllPersonenRegisterEintrag(bj2023);
		assertEquals(Arrays.asList(5L), lfdnr(service.getAll(mandant)));
	}

	@Test
	void pruefungen() {
		// An empty entry fails on the mandant, the first check.
		fails("Mandant erforderlich.", () -> service.insertPersonenRegisterEintrag(new PersonenRegisterEintrag()));
		fails("Betrieb erforderlich.", () -> service.insertPersonenRegisterEintrag(eintrag(null, "AR", "VOR", 1L, null, null)));
		// An empty string counts as a missing Gremium, just like null.
		fails("Gremium erforderlich.", () -> service.insertPersonenRegisterEintrag(eintrag("10000", "", "VOR", 1L, null, null)));
		// A personid of 0 counts as missing.
		fails("Person erforderlich.", () -> service.insertPersonenRegisterEintrag(eintrag("10000", "AR", "VOR", 0L, null, null)));
		// The Funktion is checked after the person, so this entry with a valid person reaches the
		// Funktion check.
		fails("Funktion erforderlich.", () -> service.insertPersonenRegisterEintrag(eintrag("10000", "AR", null, 1L, null, null)));
		// A von date after the bis date is rejected.
		fails("Von-Datum muss vor dem Bis-Datum liegen.",
				() -> service.insertPersonenRegisterEintrag(eintrag("10000", "AR", "VOR", 1L, "2023-02-01", "2023-01-31")));
	}

	@Test
	void importErsetztDieEintraegeDesMandanten() throws Exception {
		service.insertPersonenRegisterEintrag(eintrag("10000", "AR", "VOR", 1L, null, null));
		PersonenRegisterEintrag mitNull = eintrag("20000", "VS", "MIT", 2L, null, null);
		mitNull.setBezuege(BigDecimal.ZERO);
		// The import replaces entry 1 and numbers the new entries 2 and 3, continuing after the
		// replaced entry.
		service.importPersonenRegisterEintraege(mandant, Arrays.asList(eintrag("10000", "AR", "MIT", 2L, null, null), mitNull));
		List<PersonenRegisterEintrag> all = service.getAll(mandant);
		assertEquals(Arrays.asList(2L, 3L), lfdnr(all));
		// A Bezuege of zero is stored as null.
		assertNull(all.get(1).getBezuege());

		// One entry with an unknown betrieb rejects the whole import. The message names the entry
		// as betrieb/gremium/funktion/five-digit personid.
		fails("Registereintrag \"99999/AR/VOR/00001\": Betrieb \"99999\" nicht vorhanden.", () -> service.importPersonenRegisterEintraege(mandant,
				Arrays.asList(eintrag("10000", "AR", "VOR", 1L, null, null), eintrag("99999", "AR", "VOR", 1L, null, null))));
		fails("Registereintrag \"10000/XX/VOR/00001\": Gremium \"XX\" nicht vorhanden.", () -> service.importPersonenRegisterEintraege(mandant,
				Arrays.asList(eintrag("10000", "XX", "VOR", 1L, null, null))));
		fails("Registereintrag \"10000/AR/XX/00001\": Funktion \"XX\" nicht vorhanden.", () -> service.importPersonenRegisterEintraege(mandant,
				Arrays.asList(eintrag("10000", "AR", "XX", 1L, null, null))));
		fails("Registereintrag \"10000/AR/VOR/00009\": Person mit der ID \"00009\" nicht vorhanden.", () -> service.importPersonenRegisterEintraege(mandant,
				Arrays.asList(eintrag("10000", "AR", "VOR", 9L, null, null))));
		// None of the rejected imports changed the stored entries.
		assertEquals(Arrays.asList(2L, 3L), lfdnr(service.getAll(mandant)));
	}
}
