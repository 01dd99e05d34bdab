package de.ixnovo.kondad2.server.services.betriebService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.BelegArt;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.BetriebsKontenTree;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.User;
import de.ixnovo.kondad2.shared.exception.LizenzException;

import java.util.List;
import java.util.TreeSet;

/**
 * Reads and updates the Betriebe of a client per consolidation year and their Betriebskontenplan.
 */
public interface BetriebService {
	/**
	 * Lists every Betrieb of the client once per consolidation year it is kept for.
	 */
	List<BetriebJahr> getAllBetriebJahre(Mandant mandant) throws DatabaseException;

	/**
	 * Updates by primary key only. A BetriebJahr that is not stored is rejected with a
	 * ServiceValidationException, not inserted.
	 */
	void updateBetriebJahr(User user, BetriebJahr betriebJahr) throws DatabaseException, ServiceValidationException;

	/**
	 * Returns the keys "betrieb|konsolidierungsjahr" of the BetriebJahre that have a Betriebskontenplan.
	 */
	TreeSet<String> getBetriebJahreMitKonten(Mandant mandant) throws DatabaseException, ServiceValidationException;

	/**
	 * Returns the BetriebJahre for which a new Beleg of the BelegArt can be started.
	 */
	List<BetriebJahr> getAllRemainingBetriebJahreForBelegArt(User user, Mandant mandant, BelegArt belegArt)
			throws DatabaseException, ServiceValidationException, LizenzException;

	/**
	 * Konten are read for the Betrieb and year of the BetriebJahr, the Positionenplan for its
	 * whole client.
	 */
	BetriebsKontenTree getBetriebsKontenTree(BetriebJahr betriebJahr) throws DatabaseException, ServiceValidationException;

	/**
	 * Replaces the whole Betriebskontenplan of the BetriebJahr and returns it as stored.
	 */
	BetriebsKontenTree updateBetriebsKontenTree(User user, BetriebsKontenTree betriebsKontenTree)
			throws DatabaseException, ServiceValidationException;

	/**
	 * Counts the finished Konzernverrechnungs-Belege of the BetriebJahr, of the BelegArt if one is given.
	 */
	int countBetriebJahrFertigeKVBelege(BetriebJahr betriebJahr, String belegArt) throws DatabaseException, ServiceValidationException;

	/**
	 * Counts the finished singulären Belege of the BetriebJahr, of the BelegArt if one is given.
	 */
	int countBetriebJahrFertigeSIBelege(BetriebJahr betriebJahr, String belegArt) throws DatabaseException, ServiceValidationException;

	/**
	 * Counts the finished Sachverhalts-Belege of the BetriebJahr, of the BelegArt if one is given.
	 */
	int countBetriebJahrFertigeSVBelege(BetriebJahr betriebJahr, String belegArt) throws DatabaseException, ServiceValidationException;
}
