package de.ixnovo.kondad2.server.services.ableitungService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.Ableitung;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.User;

import java.util.List;

/**
 * Ableitungen are stored per Mandant, Betrieb and Konsolidierungsjahr. A Betrieb value of "-----"
 * holds the shared definitions, and a real Betrieb holds only formula overrides.
 */
public interface AbleitungService {
    List<Ableitung> getAllAbleitungen(BetriebJahr BetriebJahr_) throws DatabaseException;
    boolean hasAbleitungen(BetriebJahr BetriebJahr_) throws DatabaseException, ServiceValidationException;
    List<Ableitung> updateAllAbleitungen(User User_, BetriebJahr BetriebJahr_, List<Ableitung> Ableitungen_) throws DatabaseException, ServiceValidationException;
    void deleteAllAbleitungen(User User_, BetriebJahr BetriebJahr_) throws DatabaseException, ServiceValidationException;
    void validateAbleitungFormeln(User User_, BetriebJahr BetriebJahr_, List<Ableitung> Ableitungen_) throws ServiceValidationException, DatabaseException;
    List<String> getAbleitungFlags(Mandant Mandant_) throws DatabaseException;
    List<String> getAbleitungFlags(BetriebJahr BetriebJahr_) throws DatabaseException;
}
