/*
 * Answers each permission question with one count query on table berechtigungen. Every public
 * check maps to a fixed right name and delegates to hatRecht, which grants the right only if a row
 * for client, user and right exists. For Beleg rights only the BelegArt enters the query.
 */
package de.ixnovo.kondad2.server.services.berechtigungsService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.User;
import de.ixnovo.kondad2.server.AbstractKondadServiceImpl;
import de.ixnovo.kondad2.shared.exception.LizenzException;
import de.ixnovo.spring.SQLHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Implementation des BerechtigungsService: ein Recht gilt, wenn in berechtigungen eine Zeile mit
 * Mandant, Benutzer und Recht steht; Belege darf bearbeiten, wer das Recht "BELEG_" + BelegArt hat
 * (für alle Betriebe).
 */
public class BerechtigungsServiceImpl extends AbstractKondadServiceImpl implements BerechtigungsService {
	public static final String KONZERN_ANZEIGEN = "KONZERN_ANZEIGEN";
	public static final String KONZERN_VERWALTEN = "KONZERN_VERWALTEN";
	public static final String GRUNDDATEN_ANZEIGEN = "GRUNDDATEN_ANZEIGEN";
	public static final String GRUNDDATEN_VERWALTEN = "GRUNDDATEN_VERWALTEN";
	/**
	 * Prefix for Beleg rights; BelegArt "K1" is checked as the stored right "BELEG_K1".
	 */
	public static final String BELEG = "BELEG_";

	@Override
	public boolean darfKonzernAnzeigen(User user, Mandant mandant) throws DatabaseException, ServiceValidationException, LizenzException {
		return hatRecht(user, mandant, KONZERN_ANZEIGEN);
	}

	@Override
	public boolean darfKonzernVerwalten(User user, Mandant mandant) throws DatabaseException, ServiceValidationException, LizenzException {
		return hatRecht(user, mandant, KONZERN_VERWALTEN);
	}

	@Override
	public boolean darfGrunddatenAnzeigen(User user, Mandant mandant) throws DatabaseException, ServiceValidationException, LizenzException {
		return hatRecht(user, mandant, GRUNDDATEN_ANZEIGEN);
	}

	@Override
	public boolean darfGrunddatenVerwalten(User user, Mandant mandant) throws DatabaseException, ServiceValidationException, LizenzException {
		return hatRecht(user, mandant, GRUNDDATEN_VERWALTEN);
	}

	@Override
	public boolean darfBelegBearbeiten(User user, Mandant mandant, String betrieb, String belegArt, String gegenBetrieb) throws DatabaseException, ServiceValidationException, LizenzException {
		// Only belegArt forms the right, and betrieb and gegenBetrieb are not read. A null
		// belegArt yields the right name "BELEG_null".
		return hatRecht(user, mandant, BELEG + belegArt);
	}

	private boolean hatRecht(User user, Mandant mandant, String recht) throws DatabaseException {
		try {
			ResultSet rs = SQLHelper.selectAll(getSql(), "select count(*) from berechtigungen where mandant=? and userid=? and recht=?",
					Arrays.asList(mandant.getMandant(), user.getUserid(), recht));
			try {
				// The right holds only when the count row exists and is above zero, so duplicate
				// rows still grant it and no row denies it. The result set is closed in finally
				// even when reading fails.
				return rs.next() && rs.getInt(1) > 0;
			} finally {
				getSql().close(rs);
			}
		} catch (SQLException e) {
			// SQL failures are rethrown as DatabaseException with the original as cause.
			throw new DatabaseException(e.getMessage(), e);
		}
	}
}
