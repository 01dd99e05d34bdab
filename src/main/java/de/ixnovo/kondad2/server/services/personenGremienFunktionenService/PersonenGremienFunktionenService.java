/*
 * Declares the service for persons, Gremien and GremienFunktionen of a Mandant. A person has no
 * single object here: it is handled as a list of PersonRecord entries, addressed by Mandant and
 * personid both when saved and when deleted. Gremien and GremienFunktionen each have a lookup by
 * number, a list per Mandant, and insert, update and delete methods that take the whole object,
 * with insert and update returning one.
 */
package de.ixnovo.kondad2.server.services.personenGremienFunktionenService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.GremienFunktion;
import de.ixnovo.kondad2.pojo.Gremium;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.PersonRecord;

import java.util.Date;
import java.util.List;

public interface PersonenGremienFunktionenService {
	List<PersonRecord> getAllPersonRecord(Mandant mandant) throws DatabaseException;
	/**
	 * Restricts the result to the person with the given personid.
	 */
	List<PersonRecord> getAllPersonRecord(Mandant mandant, Long personid) throws DatabaseException;
	/**
	 * Selects the person records of the Mandant for the range from "von" to "bis".
	 */
	List<PersonRecord> getAllPersonRecord(Mandant mandant, Date von, Date bis) throws DatabaseException;
	/**
	 * Stores the given records for one person, identified by Mandant and personid, and
	 * returns the stored records.
	 */
	List<PersonRecord> savePerson(Mandant mandant, Long personid, List<PersonRecord> personRecords) throws DatabaseException, ServiceValidationException;
	void deletePerson(Mandant mandant, Long personid) throws DatabaseException, ServiceValidationException;
	/**
	 * Looks up one Gremium by its number within the Mandant, where the number is a String.
	 */
	Gremium getGremium(Mandant mandant, String gremiumnr) throws DatabaseException;
	List<Gremium> getAllGremien(Mandant mandant) throws DatabaseException;
	/**
	 * Lists Gremien for one BetriebJahr instead of the whole Mandant.
	 */
	List<Gremium> getAllGremien(BetriebJahr betriebJahr) throws DatabaseException;
	Gremium insertGremium(Gremium gremium) throws DatabaseException, ServiceValidationException;
	Gremium updateGremium(Gremium gremium) throws DatabaseException, ServiceValidationException;
	void deleteGremium(Gremium gremium) throws DatabaseException, ServiceValidationException;
	GremienFunktion getGremienFunktion(Mandant mandant, String funktionnr) throws DatabaseException;
	List<GremienFunktion> getAllGremienFunktionen(Mandant mandant) throws DatabaseException;
	GremienFunktion insertGremienFunktion(GremienFunktion gremienFunktion) throws DatabaseException, ServiceValidationException;
	GremienFunktion updateGremienFunktion(GremienFunktion gremienFunktion) throws DatabaseException, ServiceValidationException;
	void deleteGremienFunktion(GremienFunktion gremienFunktion) throws DatabaseException, ServiceValidationException;
	/**
	 * Takes all three kinds of data in one call, so an import can deliver persons, Gremien and
	 * GremienFunktionen of one Mandant together.
	 */
	void importPersonenGremienFunktionen(Mandant mandant, List<PersonRecord> personRecords, List<Gremium> gremien, List<GremienFunktion> gremienFunktionen) throws DatabaseException, ServiceValidationException;
}
