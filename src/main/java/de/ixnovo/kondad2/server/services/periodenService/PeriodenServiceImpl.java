/*
 * Reads the consolidation years of a client from table konsolidierungsjahre through SQLHelper. It
 * returns either all years of a client, found by the mandant search key, or the one year a period
 * status names.
 */
package de.ixnovo.kondad2.server.services.periodenService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.PeriodenStatus;
import de.ixnovo.kondad2.server.AbstractKondadServiceImpl;
import de.ixnovo.kondad2.shared.exception.LizenzException;
import de.ixnovo.spring.SQLHelper;

import java.util.List;

/**
 * Implementation des PeriodenService: liest die Konsolidierungsjahre aus konsolidierungsjahre.
 */
public class PeriodenServiceImpl extends AbstractKondadServiceImpl implements PeriodenService {

	@Override
	public List<Konsolidierungsjahr> getAllKonsolidierungsJahre(Mandant mandant) throws DatabaseException {
		Konsolidierungsjahr search = new Konsolidierungsjahr();
		search.setMandant(mandant.getMandant());
		return SQLHelper.selectAllSearchKey(getSql(), search, Konsolidierungsjahr.SKEY_MANDANT);
	}

	@Override
	public Konsolidierungsjahr getKonsolidierungsJahr(PeriodenStatus periodenStatus) throws DatabaseException, ServiceValidationException, LizenzException {
		Konsolidierungsjahr search = new Konsolidierungsjahr();
		search.setMandant(periodenStatus.getMandant());
		search.setKonsolidierungsJahr(periodenStatus.getKonsolidierungsJahr());
		// Only the client and year of the period status form the key; the status itself is not
		// read.
		return SQLHelper.select(getSql(), search);
	}
}
