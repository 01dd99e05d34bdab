/*
 * Declares the operations on Ableitung rows of one mandant, betrieb and consolidation year:
 * reading, an existence check, replacing the whole set, deleting, and formula validation, plus
 * lookups of which betrieb and year pairs hold rows.
 */
package de.ixnovo.kondad2.server.services.ableitungService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.Ableitung;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.User;

import java.util.List;

public interface AbleitungService {
    List<Ableitung> getAllAbleitungen(BetriebJahr betriebJahr) throws DatabaseException;
    boolean hasAbleitungen(BetriebJahr betriebJahr) throws DatabaseException, ServiceValidationException;
    List<Ableitung> updateAllAbleitungen(User user, BetriebJahr betriebJahr, List<Ableitung> ableitungen) throws DatabaseException, ServiceValidationException;
    void deleteAllAbleitungen(User user, BetriebJahr betriebJahr) throws DatabaseException, ServiceValidationException;
    void validateAbleitungFormeln(User user, BetriebJahr betriebJahr, List<Ableitung> ableitungen) throws ServiceValidationException, DatabaseException;
    /**
     * The two overloads differ in scope: per Mandant they span all its betriebe, per BetriebJahr
     * all years of that betrieb.
     */
    List<String> getAbleitungFlags(Mandant mandant) throws DatabaseException;
    List<String> getAbleitungFlags(BetriebJahr betriebJahr) throws DatabaseException;
}
