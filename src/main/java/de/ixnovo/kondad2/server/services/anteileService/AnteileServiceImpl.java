package de.ixnovo.kondad2.server.services.anteileService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.EigentumsAnteil;
import de.ixnovo.kondad2.pojo.Mandant;
import java.util.List;
import de.ixnovo.kondad2.server.AbstractKondadServiceImpl;

/** TODO: placeholder until the service is written. */
public class AnteileServiceImpl extends AbstractKondadServiceImpl implements AnteileService {
	@Override
	public List<EigentumsAnteil> getAllEigentumsAnteile(Mandant mandant) throws DatabaseException, ServiceValidationException {
		throw new UnsupportedOperationException("TODO");
	}
}
