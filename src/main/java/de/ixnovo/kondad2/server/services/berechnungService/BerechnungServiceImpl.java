package de.ixnovo.kondad2.server.services.berechnungService;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.EigentumsAnteil;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.server.AbstractKondadServiceImpl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Berechnungen auf den Daten eines Mandanten, allein aus den übergebenen Listen.
 */
public class BerechnungServiceImpl extends AbstractKondadServiceImpl implements BerechnungService {

	/**
	 * Ein Beleg kann in jedem der übergebenen Konsolidierungsjahre begonnen werden, in dem der Betrieb
	 * (und der Gegenbetrieb, wenn einer angegeben ist) ein BetriebJahr hat; mit nurOffeneJahre nur
	 * in nicht abgeschlossenen Jahren. Die Map nennt zu jedem Jahr das BetriebJahr des Betriebs, in
	 * der Reihenfolge der Konsolidierungsjahre. Die BelegArt und die Eigentumsanteile schränken die
	 * Jahre hier nicht ein.
	 */
	@Override
	public Map<Konsolidierungsjahr, BetriebJahr> getJahreFuerBetrieb(Mandant mandant, String betrieb, String belegArt, String gegenBetrieb, boolean nurOffeneJahre, List<EigentumsAnteil> eigentumsAnteile, List<BetriebJahr> betriebJahre, List<Konsolidierungsjahr> konsolidierungsJahre) throws DatabaseException, ServiceValidationException {
		// A LinkedHashMap keeps the order of konsolidierungsJahre. With a HashMap, callers would
		// get the years in arbitrary order.
		Map<Konsolidierungsjahr, BetriebJahr> result = new LinkedHashMap<>();
		for (Konsolidierungsjahr kj : konsolidierungsJahre) {
			// Closed years are skipped before any lookup.
			if (nurOffeneJahre && kj.isAbgeschlossen())
				continue;
			BetriebJahr bj = findBetriebJahr(betriebJahre, kj, betrieb);
			// The gegenBetrieb check is skipped only for null. An empty string is looked up like
			// any Betrieb and then matches no year. The value stored is the BetriebJahr of
			// betrieb, never that of gegenBetrieb.
			if (bj != null && (gegenBetrieb == null || findBetriebJahr(betriebJahre, kj, gegenBetrieb) != null))
				result.put(kj, bj);
		}
		return result;
	}

	/**
	 * A linear search where the first match wins. Every BetriebJahr needs a non-null betrieb and
	 * konsolidierungsjahr. For 3 years and 200 BetriebJahre this is up to 600 comparisons, or 1200
	 * with a gegenBetrieb.
	 */
	private static BetriebJahr findBetriebJahr(List<BetriebJahr> betriebJahre, Konsolidierungsjahr kj, String betrieb) {
		for (BetriebJahr bj : betriebJahre)
			if (bj.getBetrieb().equals(betrieb) && bj.getKonsolidierungsjahr().equals(kj.getKonsolidierungsJahr()))
				return bj;
		return null;
	}
}
