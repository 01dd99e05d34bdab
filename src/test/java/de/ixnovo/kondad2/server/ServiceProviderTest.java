/*
 * Tests the setup ServiceProvider performs on a fresh SQLite file. The schema is created with 29
 * tables, and a second provider on the same file keeps the existing rows. The generated select for
 * each listed pojo matches the columns of its table. A savePerson call that fails validation
 * leaves persons and the number counter as they were.
 */
package de.ixnovo.kondad2.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.halloServer.SQLite;
import de.ixnovo.kondad2.pojo.Ableitung;
import de.ixnovo.kondad2.pojo.BelegArt;
import de.ixnovo.kondad2.pojo.Betragstyp;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.BetriebsKonto;
import de.ixnovo.kondad2.pojo.Beziehungsplanzeile;
import de.ixnovo.kondad2.pojo.EigentumsAnteil;
import de.ixnovo.kondad2.pojo.GremienFunktion;
import de.ixnovo.kondad2.pojo.Gremium;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.pojo.Leistungszahl;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.MeldebogenC1;
import de.ixnovo.kondad2.pojo.MeldebogenK1Kor;
import de.ixnovo.kondad2.pojo.MeldebogenK1Pos1;
import de.ixnovo.kondad2.pojo.MeldebogenL1;
import de.ixnovo.kondad2.pojo.NumberKeyValue;
import de.ixnovo.kondad2.pojo.PeriodenStatus;
import de.ixnovo.kondad2.pojo.PersonRecord;
import de.ixnovo.kondad2.pojo.PersonenRegisterEintrag;
import de.ixnovo.kondad2.pojo.PositionenplanKonto;
import de.ixnovo.kondad2.pojo.User;
import de.ixnovo.spring.SQLHelper;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ServiceProviderTest extends ServiceTestBase {

	/**
	 * von and bis may be null, because date passes null through.
	 */
	private static PersonRecord person(String name, String von, String bis) {
		PersonRecord pr = new PersonRecord();
		pr.setName(name);
		pr.setVon(date(von));
		pr.setBis(date(bis));
		return pr;
	}

	@Test
	void schemaWirdEinmalAngelegtUndBleibtMitSeinenDaten() throws Exception {
		// The tables were created by the ServiceProvider that openServices built on this file.
		assertEquals(29, count("select count(*) from sqlite_master where type='table'"));
		exec("insert into mandanten (mandant, bezeichnung, appmode) values (?,?,?)", "0001", "Stadt", "GA");

		// A second provider on the same file must neither recreate nor empty the tables, so the
		// mandant row is still there.
		new ServiceProvider(SQLite.getInstance(dir.resolve("kondad2.db").toString()));
		assertEquals(1, count("select count(*) from mandanten"));
	}

	@Test
	void jedesPojoFindetSeineSpalten() throws Exception {
		for (Class<?> c : Arrays.asList(Ableitung.class, BelegArt.class, Betragstyp.class, BetriebJahr.class, BetriebsKonto.class,
				Beziehungsplanzeile.class, EigentumsAnteil.class, GremienFunktion.class, Gremium.class, Konsolidierungsjahr.class,
				Leistungszahl.class, Mandant.class, MeldebogenC1.class, MeldebogenK1Kor.class, MeldebogenK1Pos1.class, MeldebogenL1.class,
				NumberKeyValue.class, PeriodenStatus.class, PersonRecord.class, PersonenRegisterEintrag.class, PositionenplanKonto.class, User.class))
			assertEquals(0, SQLHelper.selectAll(sql, "select " + SQLHelper.createSelectString(c) + " from " + SQLHelper.getTableName(c), null, c).size());
	}

	@Test
	void fehlschlagImTransaktionalenAufrufLaesstDieDatenbankWieSieWar() throws Exception {
		// A null personid creates a new person, whose number is then read back from NumberKeyValue
		// for table personrecord and key "0001".
		List<PersonRecord> saved = sp.getPersonenGremienFunktionenService().savePerson(mandant, null,
				Arrays.asList(person("Meier", "2020-01-01", null)));
		Long personid = saved.get(0).getPersonid();

		// savePerson löscht die alten Sätze, zieht keine Nummer und scheitert dann an der Prüfung
		ServiceValidationException e = assertThrows(ServiceValidationException.class, () -> sp.getPersonenGremienFunktionenService()
				.savePerson(mandant, personid, Arrays.asList(person(null, "2020-01-01", null))));
		// The name check rejects the record after the old records of the person were deleted.
		assertEquals("Name erforderlich.", e.getMessage());
		List<PersonRecord> read = sp.getPersonenGremienFunktionenService().getAllPersonRecord(mandant);
		// The deleted record is back unchanged, so the delete was rolled back together with the
		// failed call.
		assertEquals(saved, read);
		assertEquals("Meier", read.get(0).getName());

		// eine neue Person zieht im inneren Aufruf eine Nummer, die mit dem Fehlschlag verfällt
		assertThrows(ServiceValidationException.class, () -> sp.getPersonenGremienFunktionenService()
				.savePerson(mandant, null, Arrays.asList(person("Schulz", "2021-01-01", "2020-01-01"))));
		// The second failure came from bis (2020-01-01) lying before von (2021-01-01).
		NumberKeyValue nkv = new NumberKeyValue();
		nkv.setTabelle("personrecord");
		nkv.setKey1("0001");
		// The counter still returns Meier's personid, so the number drawn during the failed call
		// was rolled back.
		assertEquals(personid, sp.getNumberKeyValueService().getLastNumber(nkv).getNumberValue());
		// Neither failed call left a row behind; only Meier remains.
		assertEquals(1, count("select count(*) from personrecord"));
	}
}
