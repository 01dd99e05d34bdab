package de.ixnovo.kondad2.server.services.berechtigungsService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.User;
import de.ixnovo.kondad2.shared.exception.LizenzException;
import de.ixnovo.kondad2.server.AbstractKondadServiceImpl;

/** TODO: placeholder until the service is written. */
public class BerechtigungsServiceImpl extends AbstractKondadServiceImpl implements BerechtigungsService {
	@Override
	public boolean darfKonzernAnzeigen(User user, Mandant mandant) throws DatabaseException, ServiceValidationException, LizenzException {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public boolean darfKonzernVerwalten(User user, Mandant mandant) throws DatabaseException, ServiceValidationException, LizenzException {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public boolean darfGrunddatenAnzeigen(User user, Mandant mandant) throws DatabaseException, ServiceValidationException, LizenzException {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public boolean darfGrunddatenVerwalten(User user, Mandant mandant) throws DatabaseException, ServiceValidationException, LizenzException {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public boolean darfBelegBearbeiten(User user, Mandant mandant, String betrieb, String belegArt, String gegenBetrieb) throws DatabaseException, ServiceValidationException, LizenzException {
		throw new UnsupportedOperationException("TODO");
	}
}
