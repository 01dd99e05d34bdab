package de.ixnovo.kondad2.server.services.planwerkService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.PositionenplanKonto;
import de.ixnovo.kondad2.server.AbstractKondadServiceImpl;
import de.ixnovo.spring.SQLHelper;

import java.util.List;

import org.springframework.cache.annotation.Cacheable;

/**
 * Liest die Planwerke eines Mandanten; hier den Konzern-Positionenplan (Tabelle
 * positionenplankonten).
 */
public class PlanwerkServiceImpl extends AbstractKondadServiceImpl implements PlanwerkService {

	/**
	 * Die Zeilen des Positionenplans des Mandanten in der Reihenfolge ihrer lfdnr.
	 */
	@Cacheable("planwerk")
	@Override
	public List<PositionenplanKonto> getPositionenPlanZeilen(Mandant mandant) throws DatabaseException, ServiceValidationException {
		PositionenplanKonto search = new PositionenplanKonto();
		search.setMandant(mandant.getMandant());
		// Cached under "planwerk" by the Mandant argument. A later call with an equal Mandant gets
		// the cached list without reading the table.
		return SQLHelper.selectAllSearchKey(getSql(), search, PositionenplanKonto.SKEY_MANDANT);
	}
}
