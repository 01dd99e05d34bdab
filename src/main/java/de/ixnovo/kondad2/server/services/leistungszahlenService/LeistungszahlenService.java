/*
 * Declares the operations on Leistungszahlen trees, each scoped by a BetriebJahr or a whole
 * Mandant. They read a tree, test whether stored numbers exist, list trees, replace or delete the
 * numbers of one BetriebJahr, and list flag strings.
 */
package de.ixnovo.kondad2.server.services.leistungszahlenService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.LeistungszahlenTree;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.User;

import java.util.List;

public interface LeistungszahlenService {
	LeistungszahlenTree getLeistungszahlenTree(BetriebJahr betriebJahr) throws DatabaseException, ServiceValidationException;
	/**
	 * In the implementation only rows stored for this exact Betrieb count, so numbers inherited
	 * from the global Betrieb make no difference.
	 */
	boolean hasLeistungszahlenTree(BetriebJahr betriebJahr) throws DatabaseException, ServiceValidationException;
	List<LeistungszahlenTree> getLeistungszahlenTreeList(Mandant mandant) throws DatabaseException, ServiceValidationException;
	LeistungszahlenTree updateLeistungszahlenTree(User user, BetriebJahr betriebJahr, LeistungszahlenTree leistungszahlenTree) throws DatabaseException, ServiceValidationException;
	void deleteLeistungszahlen(User user, BetriebJahr betriebJahr) throws DatabaseException, ServiceValidationException;
	/**
	 * Each flag joins Betrieb and Konsolidierungsjahr with a pipe, as "<betrieb>|<jahr>".
	 */
	List<String> getLeistungszahlenFlags(Mandant mandant) throws DatabaseException;
	List<String> getLeistungszahlenFlags(BetriebJahr betriebJahr) throws DatabaseException;
}
