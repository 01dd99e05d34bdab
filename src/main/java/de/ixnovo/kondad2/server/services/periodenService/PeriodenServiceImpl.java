package de.ixnovo.kondad2.server.services.periodenService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.PeriodenStatus;
import de.ixnovo.kondad2.shared.exception.LizenzException;
import java.util.List;
import de.ixnovo.kondad2.server.AbstractKondadServiceImpl;

/** TODO: placeholder until the service is written. */
public class PeriodenServiceImpl extends AbstractKondadServiceImpl implements PeriodenService {
	@Override
	public List<Konsolidierungsjahr> getAllKonsolidierungsJahre(Mandant mandant) throws DatabaseException {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public Konsolidierungsjahr getKonsolidierungsJahr(PeriodenStatus periodenStatus) throws DatabaseException, ServiceValidationException, LizenzException {
		throw new UnsupportedOperationException("TODO");
	}
}
