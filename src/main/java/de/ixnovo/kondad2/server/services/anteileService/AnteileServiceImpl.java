package de.ixnovo.kondad2.server.services.anteileService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.EigentumsAnteil;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.server.AbstractKondadServiceImpl;
import de.ixnovo.spring.SQLHelper;

import java.util.List;

import org.springframework.cache.annotation.Cacheable;

/**
 * Liest die Eigentumsanteile eines Mandanten aus der Tabelle eigentumsanteil.
 */
public class AnteileServiceImpl extends AbstractKondadServiceImpl implements AnteileService {

	/**
	 * Alle Eigentumsanteile des Mandanten, nach Betrieb, Tranche und lfdnr sortiert.
	 */
	@Cacheable("anteile")
	@Override
	public List<EigentumsAnteil> getAllEigentumsAnteile(Mandant mandant) throws DatabaseException, ServiceValidationException {
		// Only mandant is set, because SKEY_MANDANT selects by that field alone. Where Spring
		// caching is active, the default key is the Mandant argument, whose equals uses only the
		// mandant code.
		EigentumsAnteil search = new EigentumsAnteil();
		search.setMandant(mandant.getMandant());
		return SQLHelper.selectAllSearchKey(getSql(), search, EigentumsAnteil.SKEY_MANDANT);
	}
}
