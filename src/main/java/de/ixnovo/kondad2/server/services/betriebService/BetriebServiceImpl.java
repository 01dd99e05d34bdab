package de.ixnovo.kondad2.server.services.betriebService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.BelegArt;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.BetriebsKontenTree;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.User;
import de.ixnovo.kondad2.shared.exception.LizenzException;
import java.util.List;
import java.util.TreeSet;
import de.ixnovo.kondad2.server.AbstractKondadServiceImpl;

/** TODO: placeholder until the service is written. */
public class BetriebServiceImpl extends AbstractKondadServiceImpl implements BetriebService {
	@Override
	public List<BetriebJahr> getAllBetriebJahre(Mandant mandant) throws DatabaseException {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public void updateBetriebJahr(User user, BetriebJahr betriebJahr) throws DatabaseException, ServiceValidationException {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public TreeSet<String> getBetriebJahreMitKonten(Mandant mandant) throws DatabaseException, ServiceValidationException {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public List<BetriebJahr> getAllRemainingBetriebJahreForBelegArt(User user, Mandant mandant, BelegArt belegArt) throws DatabaseException, ServiceValidationException, LizenzException {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public BetriebsKontenTree getBetriebsKontenTree(BetriebJahr betriebJahr) throws DatabaseException, ServiceValidationException {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public BetriebsKontenTree updateBetriebsKontenTree(User user, BetriebsKontenTree betriebsKontenTree) throws DatabaseException, ServiceValidationException {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public int countBetriebJahrFertigeKVBelege(BetriebJahr betriebJahr, String belegArt) throws DatabaseException, ServiceValidationException {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public int countBetriebJahrFertigeSIBelege(BetriebJahr betriebJahr, String belegArt) throws DatabaseException, ServiceValidationException {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public int countBetriebJahrFertigeSVBelege(BetriebJahr betriebJahr, String belegArt) throws DatabaseException, ServiceValidationException {
		throw new UnsupportedOperationException("TODO");
	}
}
