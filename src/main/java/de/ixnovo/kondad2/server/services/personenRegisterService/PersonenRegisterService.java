/*
 * Declares the service contract for personnel register entries. Six getAll overloads narrow a
 * lookup from a whole Mandant down to one BetriebJahr, Gremium, function or person. The remaining
 * methods cover single-entry insert, update and delete, a bulk delete per BetriebJahr, and a bulk
 * import per Mandant.
 */
package de.ixnovo.kondad2.server.services.personenRegisterService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.GremienFunktion;
import de.ixnovo.kondad2.pojo.Gremium;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.PersonenRegisterEintrag;

import java.util.List;

public interface PersonenRegisterService {
	List<PersonenRegisterEintrag> getAll(Mandant mandant) throws DatabaseException;
	List<PersonenRegisterEintrag> getAll(BetriebJahr betriebJahr) throws DatabaseException;
	List<PersonenRegisterEintrag> getAll(BetriebJahr betriebJahr, Gremium gremium) throws DatabaseException;
	List<PersonenRegisterEintrag> getAll(BetriebJahr betriebJahr, Gremium gremium, GremienFunktion funktion) throws DatabaseException;
	List<PersonenRegisterEintrag> getAll(Mandant mandant, Long personid) throws DatabaseException;
	List<PersonenRegisterEintrag> getAll(BetriebJahr betriebJahr, Long personid) throws DatabaseException;

	PersonenRegisterEintrag insertPersonenRegisterEintrag(PersonenRegisterEintrag personenRegisterEintrag)
		throws DatabaseException, ServiceValidationException;

	PersonenRegisterEintrag updatePersonenRegisterEintrag(PersonenRegisterEintrag personenRegisterEintrag)
		throws DatabaseException, ServiceValidationException;

	void deletePersonenRegisterEintrag(PersonenRegisterEintrag personenRegisterEintrag)
		throws DatabaseException, ServiceValidationException;

	void deleteAllPersonenRegisterEintrag(BetriebJahr betriebJahr) throws DatabaseException, ServiceValidationException;

	/**
	 * Replaces the whole register of the given Mandant with the supplied list. The implementation
	 * in this document rejects the entire list on the first invalid entry, before anything is
	 * deleted.
	 */
	void importPersonenRegisterEintraege(Mandant mandant, List<PersonenRegisterEintrag> personenRegisterEintragList)
		throws DatabaseException, ServiceValidationException;
}
