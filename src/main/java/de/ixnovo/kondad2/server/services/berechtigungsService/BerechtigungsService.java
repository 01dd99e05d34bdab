package de.ixnovo.kondad2.server.services.berechtigungsService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.User;
import de.ixnovo.kondad2.shared.exception.LizenzException;

/**
 * The rights of a user in a client; no right is granted unless it is stored.
 */
public interface BerechtigungsService {
	/**
	 * Viewing and managing are separate rights. Holding one of them grants nothing for the other,
	 * and the same holds for the Grunddaten pair.
	 */
	boolean darfKonzernAnzeigen(User user, Mandant mandant) throws DatabaseException, ServiceValidationException, LizenzException;

	boolean darfKonzernVerwalten(User user, Mandant mandant) throws DatabaseException, ServiceValidationException, LizenzException;

	boolean darfGrunddatenAnzeigen(User user, Mandant mandant) throws DatabaseException, ServiceValidationException, LizenzException;

	boolean darfGrunddatenVerwalten(User user, Mandant mandant) throws DatabaseException, ServiceValidationException, LizenzException;

	/**
	 * May the user edit Belege of the BelegArt for the Betrieb (and the Gegenbetrieb, if one is given)?
	 * The right is kept per BelegArt and holds for every Betrieb.
	 */
	boolean darfBelegBearbeiten(User user, Mandant mandant, String betrieb, String belegArt, String gegenBetrieb)
			throws DatabaseException, ServiceValidationException, LizenzException;
}
