/*
 * Declares the one read of a mandant's Eigentumsanteile. The passed Mandant selects the rows, and
 * failures surface as DatabaseException or ServiceValidationException.
 */
package de.ixnovo.kondad2.server.services.anteileService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.EigentumsAnteil;
import de.ixnovo.kondad2.pojo.Mandant;

import java.util.List;

/**
 * Reads the Eigentumsanteile of a client.
 */
public interface AnteileService {
	List<EigentumsAnteil> getAllEigentumsAnteile(Mandant mandant) throws DatabaseException, ServiceValidationException;
}
