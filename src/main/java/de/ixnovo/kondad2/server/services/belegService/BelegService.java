/*
 * Declares the read of all BelegArten; database failures surface as DatabaseException.
 */
package de.ixnovo.kondad2.server.services.belegService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.kondad2.pojo.BelegArt;

import java.util.List;

/**
 * Reads the BelegArten.
 */
public interface BelegService {
	List<BelegArt> getAllBelegArten() throws DatabaseException;
}
