package de.ixnovo.kondad2.server.services.belegService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.kondad2.pojo.BelegArt;
import java.util.List;
import de.ixnovo.kondad2.server.AbstractKondadServiceImpl;

/** TODO: placeholder until the service is written. */
public class BelegServiceImpl extends AbstractKondadServiceImpl implements BelegService {
	@Override
	public List<BelegArt> getAllBelegArten() throws DatabaseException {
		throw new UnsupportedOperationException("TODO");
	}
}
