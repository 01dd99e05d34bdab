/*
 * Declares the lookup of a client's plan rows.
 */
package de.ixnovo.kondad2.server.services.planwerkService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.PositionenplanKonto;

import java.util.List;

/**
 * Reads the plans of a client.
 */
public interface PlanwerkService {
	/**
	 * Returns the rows of the client's Positionenplan as PositionenplanKonto objects.
	 */
	List<PositionenplanKonto> getPositionenPlanZeilen(Mandant mandant) throws DatabaseException, ServiceValidationException;
}
