package de.ixnovo.kondad2.server.services.lizenzService;

import de.ixnovo.kondad2.pojo.LizenzV2Feature;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.shared.exception.LizenzException;
import de.ixnovo.kondad2.server.AbstractKondadServiceImpl;

/** TODO: placeholder until the service is written. */
public class LizenzServiceImpl extends AbstractKondadServiceImpl implements LizenzService {
	@Override
	public boolean isFeatureLizensiert(Mandant mandant, LizenzV2Feature feature) throws LizenzException {
		throw new UnsupportedOperationException("TODO");
	}
}
