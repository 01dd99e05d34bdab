package de.ixnovo.kondad2.server.services.periodenService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.PeriodenStatus;
import de.ixnovo.kondad2.shared.exception.LizenzException;

import java.util.List;

/**
 * Reads the consolidation years and the period states of a client.
 */
public interface PeriodenService {
	/**
	 * Only the client key of the Mandant is used for the lookup.
	 */
	List<Konsolidierungsjahr> getAllKonsolidierungsJahre(Mandant mandant) throws DatabaseException;

	/**
	 * Returns the consolidation year of the period.
	 */
	Konsolidierungsjahr getKonsolidierungsJahr(PeriodenStatus periodenStatus) throws DatabaseException, ServiceValidationException, LizenzException;
}
