package de.ixnovo.kondad2.server.services.planwerkService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.PositionenplanKonto;
import java.util.List;
import de.ixnovo.kondad2.server.AbstractKondadServiceImpl;

/** TODO: placeholder until the service is written. */
public class PlanwerkServiceImpl extends AbstractKondadServiceImpl implements PlanwerkService {
	@Override
	public List<PositionenplanKonto> getPositionenPlanZeilen(Mandant mandant) throws DatabaseException, ServiceValidationException {
		throw new UnsupportedOperationException("TODO");
	}
}
