package de.ixnovo.kondad2.server.services.berechnungService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.EigentumsAnteil;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.pojo.Mandant;

import java.util.List;
import java.util.Map;

/**
 * Calculations on the data of a client.
 */
public interface BerechnungService {
	/**
	 * Returns the consolidation years in which a Beleg of the BelegArt can be started for the Betrieb
	 * (and the Gegenbetrieb, if one is given), worked out from the given Eigentumsanteile, BetriebJahre
	 * and consolidation years.
	 */
	Map<Konsolidierungsjahr, ?> getJahreFuerBetrieb(Mandant mandant, String betrieb, String belegArt, String gegenBetrieb,
			boolean nurOffeneJahre, List<EigentumsAnteil> eigentumsAnteile, List<BetriebJahr> betriebJahre,
			List<Konsolidierungsjahr> konsolidierungsJahre) throws DatabaseException, ServiceValidationException;
}
