/*
 * Tests PersonenGremienFunktionenService on the ServiceTestBase database. It covers creating,
 * changing and deleting Gremien and Funktionen, and storing a person as several dated records
 * under one personid. The tests also cover a day-adjacency check across daylight-saving changes,
 * and the bulk import that replaces a mandant's persons and Gremien. Register entries are inserted
 * directly with SQL to make Gremien, Funktionen or persons "in use" without going through the
 * register service.
 */
package de.ixnovo.kondad2.server.services.personenGremienFunktionenService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.GremienFunktion;
import de.ixnovo.kondad2.pojo.Gremium;
import de.ixnovo.kondad2.pojo.PersonRecord;
import de.ixnovo.kondad2.server.ServiceTestBase;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class PersonenGremienFunktionenServiceTest extends ServiceTestBase {

	private PersonenGremienFunktionenService service;

	@BeforeEach
	void init() {
		service = sp.getPersonenGremienFunktionenService();
	}

	/**
	 * Builds a Gremium for the base mandant, so lookups by that mandant find it.
	 */
	private Gremium gremium(String key, String bezeichnung) {
		Gremium g = new Gremium();
		g.setMandant(mandant.getMandant());
		g.setGremium(key);
		g.setBezeichnung(bezeichnung);
		return g;
	}

	private GremienFunktion funktion(String key, String bezeichnung) {
		GremienFunktion f = new GremienFunktion();
		f.setMandant(mandant.getMandant());
		f.setFunktion(key);
		f.setBezeichnung(bezeichnung);
		return f;
	}

	/**
	 * Package-private and static so the dates go through the base class's date() parser.
	 */
	static PersonRecord person(Long personid, String name, String von, String bis) {
		PersonRecord pr = new PersonRecord();
		pr.setPersonid(personid);
		pr.setName(name);
		pr.setVon(date(von));
		pr.setBis(date(bis));
		return pr;
	}

	/**
	 * Writes a register row with lfdnr 1 and betrieb "10000" directly, bypassing the register
	 * service and its checks. This only marks the given Gremium, Funktion and person as used.
	 */
	private void registereintrag(Long personid, String gremium, String funktion) throws Exception {
		exec("insert into personenregistereintrag (mandant, lfdnr, betrieb, gremium, funktion, personid) values (?,?,?,?,?,?)",
				mandant.getMandant(), 1, "10000", gremium, funktion, personid);
	}

	/**
	 * Asserts both the exception type and the exact message text.
	 */
	private static void fails(String message, Executable executable) {
		assertEquals(message, assertThrows(ServiceValidationException.class, executable).getMessage());
	}

	@Test
	void gremienUndFunktionenAnlegenAendernLoeschen() throws Exception {
		service.insertGremium(gremium("AR", "Aufsichtsrat"));
		service.insertGremium(gremium("VS", "Vorstand"));
		// Inserting an existing key is rejected, even with a different Bezeichnung.
		fails("Gremium \"AR\" ist bereits vorhanden.", () -> service.insertGremium(gremium("AR", "Beirat")));
		// A null Bezeichnung is rejected before the key is checked for duplicates.
		fails("Bezeichnung erforderlich.", () -> service.insertGremium(gremium("BR", null)));
		service.updateGremium(gremium("AR", "Verwaltungsrat"));
		// Updating an unknown key fails instead of inserting it.
		fails("Gremium \"XX\" nicht gefunden.", () -> service.updateGremium(gremium("XX", "x")));
		assertEquals("Verwaltungsrat", service.getGremium(mandant, "AR").getBezeichnung());
		assertEquals(Arrays.asList("AR", "VS"), service.getAllGremien(mandant).stream().map(Gremium::getGremium).collect(Collectors.toList()));

		service.insertGremienFunktion(funktion("VOR", "Vorsitz"));
		fails("Funktion \"VOR\" ist bereits vorhanden.", () -> service.insertGremienFunktion(funktion("VOR", "Vorsitz")));
		service.updateGremienFunktion(funktion("VOR", "Vorsitzender"));
		fails("Funktion \"XX\" nicht gefunden.", () -> service.updateGremienFunktion(funktion("XX", "x")));
		assertEquals("Vorsitzender", service.getGremienFunktion(mandant, "VOR").getBezeichnung());

		// With this register row, AR and VOR are in use and cannot be deleted.
		registereintrag(1L, "AR", "VOR");
		fails("Gremium \"AR\" wird noch im Personenregister verwendet.", () -> service.deleteGremium(gremium("AR", null)));
		fails("Funktion \"VOR\" wird noch im Personenregister verwendet.", () -> service.deleteGremienFunktion(funktion("VOR", null)));
		// For a BetriebJahr, only Gremien used in that betrieb's register rows are listed, so VS
		// is left out.
		assertEquals(Arrays.asList("AR"), service.getAllGremien(betriebJahr("10000", "2023")).stream().map(Gremium::getGremium).collect(Collectors.toList()));
		// VS has no register rows and can be deleted.
		service.deleteGremium(gremium("VS", null));
		// Clears the register directly so that VOR becomes deletable.
		exec("delete from personenregistereintrag");
		service.deleteGremienFunktion(funktion("VOR", null));
		assertEquals(1, service.getAllGremien(mandant).size());
		assertEquals(0, service.getAllGremienFunktionen(mandant).size());
		// With the register empty, the betrieb no longer uses any Gremium.
		assertEquals(0, service.getAllGremien(betriebJahr("10000", "2023")).size());
	}

	@Test
	void personenAlsSaetzeUeberDieZeitUnterEinerNummer() throws Exception {
		// A null personid draws one new id, 1, for all records in the call.
		List<PersonRecord> meier = service.savePerson(mandant, null, Arrays.asList(
				person(null, "Meier", "2022-01-01", null), person(null, "Meier-Schulz", "2020-01-01", "2021-12-31")));
		assertEquals(Arrays.asList(1L, 1L), meier.stream().map(PersonRecord::getPersonid).collect(Collectors.toList()));
		// The result keeps input order, but lfdnr follows the dates. The earlier 2020–2021 record
		// gets 1 and the 2022 record gets 2.
		assertEquals(Arrays.asList(2L, 1L), meier.stream().map(PersonRecord::getLfdnr).collect(Collectors.toList()));
		// An id of 0 is treated like null and draws the next id, 2.
		assertEquals(2L, (long) service.savePerson(mandant, 0L, Arrays.asList(person(null, "Schulz", null, "2019-12-31"))).get(0).getPersonid());

		assertEquals(3, service.getAllPersonRecord(mandant).size());
		assertEquals(2, service.getAllPersonRecord(mandant, 1L).size());
		// Only Meier-Schulz (2020-01-01 to 2021-12-31) overlaps 2020-06-01 to 2021-06-01.
		assertEquals(Arrays.asList("Meier-Schulz"), service.getAllPersonRecord(mandant, date("2020-06-01"), date("2021-06-01")).stream()
				.map(PersonRecord::getName).collect(Collectors.toList()));

		// The month between 2020-12-31 and 2021-02-01 breaks the chain of periods, so the save is
		// rejected.
		fails("Von-Bis-Bereiche inkonsistent.", () -> service.savePerson(mandant, 1L, Arrays.asList(
				person(null, "Meier", "2020-01-01", "2020-12-31"), person(null, "Meier", "2021-02-01", null))));
		// Saving under an existing id replaces all of that person's records, so one record
		// remains.
		service.savePerson(mandant, 1L, Arrays.asList(person(null, "Meier", "2020-01-01", null)));
		assertEquals(1, service.getAllPersonRecord(mandant, 1L).size());

		registereintrag(2L, "AR", "VOR");
		// The id appears zero-padded to five digits in the message.
		fails("Person mit der ID \"00002\" wird noch im Personenregister verwendet.", () -> service.deletePerson(mandant, 2L));
		service.deletePerson(mandant, 1L);
		assertEquals(0, service.getAllPersonRecord(mandant, 1L).size());
		assertEquals(1, service.getAllPersonRecord(mandant).size());
	}

	@Test
	void personenKetteUeberDieZeitumstellung() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is switched to Berlin and restored in finally, so later tests keep
		// their own zone. Each record starts the day after the previous one ends. That must count
		// as gap-free even across 23- and 25-hour days, so the adjacency check cannot rely on
		// fixed 24-hour steps.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			// in Berlin hat der 31.03.2024 nur 23 Stunden, der 27.10.2024 hat 25
			assertEquals(3, service.savePerson(mandant, null, Arrays.asList(person(null, "Meier", "2024-01-01", "2024-03-31"),
					person(null, "Meier", "2024-04-01", "2024-10-27"), person(null, "Meier", "2024-10-28", null))).size());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	void importVonPersonenGremienUndFunktionen() throws Exception {
		// Existing data that the import is expected to replace.
		service.savePerson(mandant, null, Arrays.asList(person(null, "Alt", null, null)));
		service.insertGremium(gremium("ALT", "Alt"));

		service.importPersonenGremienFunktionen(mandant,
				Arrays.asList(person(5L, "Meier", "2020-01-01", "2020-12-31"), person(5L, "Meier", "2021-01-01", null), person(7L, "Schulz", null, null)),
				Arrays.asList(gremium("AR", "Aufsichtsrat")), Arrays.asList(funktion("VOR", "Vorsitz")));
		// Only the imported ids 5, 5 and 7 remain; the earlier person "Alt" is gone.
		assertEquals(Arrays.asList(5L, 5L, 7L), service.getAllPersonRecord(mandant).stream().map(PersonRecord::getPersonid).collect(Collectors.toList()));
		// The imported Gremien replace ALT.
		assertEquals(Arrays.asList("AR"), service.getAllGremien(mandant).stream().map(Gremium::getGremium).collect(Collectors.toList()));
		assertEquals(1, service.getAllGremienFunktionen(mandant).size());
		// der Zähler steht auf der höchsten eingelesenen Nummer
		assertEquals(8L, (long) service.savePerson(mandant, null, Arrays.asList(person(null, "Neu", null, null))).get(0).getPersonid());

		// eine bekannte Nummer unter dem Zähler bleibt gültig
		service.importPersonenGremienFunktionen(mandant, Arrays.asList(person(5L, "Meier", null, null)), null, null);
		// The import replaces every person with the single Meier record. The null Gremien and
		// Funktionen lists leave AR in place, as the final assertion confirms.
		assertEquals(Arrays.asList("Meier"), service.getAllPersonRecord(mandant).stream().map(PersonRecord::getName).collect(Collectors.toList()));
		// Id 3 is below the counter and was never used, so it is rejected. The counter stands at 8
		// after "Neu", so the message offers 00009.
		fails("PersonID 00003 ungültig. Nächste gültige PersonID: 00009", () -> service.importPersonenGremienFunktionen(mandant,
				Arrays.asList(person(3L, "X", null, null)), null, null));
		// This message shows the id unpadded as "9", unlike the five-digit form elsewhere.
		fails("Person \"9\": Name erforderlich.", () -> service.importPersonenGremienFunktionen(mandant,
				Arrays.asList(person(9L, null, null, null)), null, null));

		registereintrag(5L, "AR", "VOR");
		// An import may not drop a Gremium the register still needs, even when persons are not
		// part of it.
		fails("Gremium \"AR\" für Personenregister erforderlich.", () -> service.importPersonenGremienFunktionen(mandant,
				null, Arrays.asList(gremium("BR", "Beirat")), null));
		// The failed import left AR in place.
		assertEquals("AR", service.getAllGremien(mandant).get(0).getGremium());
	}
}
