package de.ixnovo.kondad2.server.services.lizenzService;

import de.ixnovo.kondad2.pojo.LizenzV2Feature;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.shared.exception.LizenzException;

/**
 * The licence check of the features of a client.
 */
public interface LizenzService {
	/**
	 * The answer holds only for the given client and feature.
	 */
	boolean isFeatureLizensiert(Mandant mandant, LizenzV2Feature feature) throws LizenzException;
}
