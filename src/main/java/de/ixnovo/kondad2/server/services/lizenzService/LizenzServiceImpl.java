package de.ixnovo.kondad2.server.services.lizenzService;

import de.ixnovo.kondad2.pojo.LizenzV2Feature;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.server.AbstractKondadServiceImpl;
import de.ixnovo.kondad2.shared.exception.LizenzException;

/**
 * Stand-in for the licence check, which cannot be had here: no feature is licensed, for any
 * Mandant. There is no key, switch or setting that changes this answer.
 */
public class LizenzServiceImpl extends AbstractKondadServiceImpl implements LizenzService {
	@Override
	public boolean isFeatureLizensiert(Mandant mandant, LizenzV2Feature feature) throws LizenzException {
		// Always false, whatever client or feature is passed, so every caller gets "not licensed".
		return false;
	}
}
