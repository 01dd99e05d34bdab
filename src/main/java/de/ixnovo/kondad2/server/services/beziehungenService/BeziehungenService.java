/*
 * Declares operations on Beziehungsplan rows and Betragstyp lists, each stored per
 * Konsolidierungsjahr of a Mandant. The operations are reading, existence checks, full replacement
 * and deletion, plus per-Mandant lists of the years that have data.
 */
package de.ixnovo.kondad2.server.services.beziehungenService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.Betragstyp;
import de.ixnovo.kondad2.pojo.BeziehungsplanZeilenTree;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.User;

import java.util.List;

public interface BeziehungenService {
	/**
	 * Years, as strings, that have plan rows for the Mandant.
	 */
	List<String> getBeziehungsplanFlags(Mandant mandant) throws DatabaseException;

	BeziehungsplanZeilenTree getBeziehungsplan(Konsolidierungsjahr konsJahr) throws DatabaseException, ServiceValidationException;

	boolean hasBeziehungsplan(Konsolidierungsjahr konsJahr) throws DatabaseException, ServiceValidationException;

	List<BeziehungsplanZeilenTree> getBeziehungsplanZeilenTreeList(Mandant mandant) throws DatabaseException, ServiceValidationException;

	/**
	 * Replaces all plan rows of the year with the tree's rows and returns that tree.
	 */
	BeziehungsplanZeilenTree updateBeziehungsplan(User user, Konsolidierungsjahr konsJahr, BeziehungsplanZeilenTree beziehungsplanZeilenTree)
			throws DatabaseException, ServiceValidationException;

	void deleteBeziehungsplan(User user, Konsolidierungsjahr konsJahr) throws DatabaseException, ServiceValidationException;

	List<String> getBetragstypFlags(Mandant mandant) throws DatabaseException;

	List<Betragstyp> getBetragstypen(Konsolidierungsjahr konsJahr) throws DatabaseException;

	/**
	 * Replaces the year's list; the implementation numbers the entries in list order.
	 */
	List<Betragstyp> updateBetragstypen(User user, Konsolidierungsjahr konsJahr, List<Betragstyp> betragstypList) throws DatabaseException, ServiceValidationException;

	void deleteBetragstypen(User user, Konsolidierungsjahr konsJahr) throws DatabaseException, ServiceValidationException;

	boolean hasBetragstypen(Konsolidierungsjahr konsJahr) throws DatabaseException, ServiceValidationException;
}
