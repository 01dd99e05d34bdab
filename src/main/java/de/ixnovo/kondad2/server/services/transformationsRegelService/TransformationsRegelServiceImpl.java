package de.ixnovo.kondad2.server.services.transformationsRegelService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.BetriebsKontenTree;
import de.ixnovo.kondad2.pojo.LeistungszahlenTree;
import de.ixnovo.kondad2.pojo.TransformationsRegel;
import de.ixnovo.kondad2.pojo.User;
import java.util.List;
import de.ixnovo.kondad2.server.AbstractKondadServiceImpl;

/** TODO: placeholder until the service is written. */
public class TransformationsRegelServiceImpl extends AbstractKondadServiceImpl implements TransformationsRegelService {
	@Override
	public List<TransformationsRegel> getAll(User user, BetriebsKontenTree betriebsKontenTree) throws DatabaseException, ServiceValidationException {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public List<TransformationsRegel> getAll(User user, LeistungszahlenTree leistungszahlenTree) throws DatabaseException, ServiceValidationException {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public List<?> getAllZeilen(TransformationsRegel transformationsRegel) throws DatabaseException, ServiceValidationException {
		throw new UnsupportedOperationException("TODO");
	}
}
