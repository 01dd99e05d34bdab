package de.ixnovo.kondad2.server.services.berechnungService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.EigentumsAnteil;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.pojo.Mandant;
import java.util.List;
import java.util.Map;
import de.ixnovo.kondad2.server.AbstractKondadServiceImpl;

/** TODO: placeholder until the service is written. */
public class BerechnungServiceImpl extends AbstractKondadServiceImpl implements BerechnungService {
	@Override
	public Map<Konsolidierungsjahr, ?> getJahreFuerBetrieb(Mandant mandant, String betrieb, String belegArt, String gegenBetrieb, boolean nurOffeneJahre, List<EigentumsAnteil> eigentumsAnteile, List<BetriebJahr> betriebJahre, List<Konsolidierungsjahr> konsolidierungsJahre) throws DatabaseException, ServiceValidationException {
		throw new UnsupportedOperationException("TODO");
	}
}
