/*
 * Reads and writes Leistungszahl rows through SQLHelper and assembles them into
 * LeistungszahlenTree objects per Mandant, Betrieb and Konsolidierungsjahr. Reads go through the
 * "leistungszahlen" cache, keyed by method name and first argument. Update and delete clear that
 * cache and "meldebogen" completely, so no cached tree outlives a write. A tree for an ordinary
 * Betrieb is merged with the numbers of the Betrieb "-----", which acts as a global default, and
 * writes strip those global entries back out before inserting. Format and data type validation
 * runs only on the write path.
 */
package de.ixnovo.kondad2.server.services.leistungszahlenService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.Leistungszahl;
import de.ixnovo.kondad2.pojo.LeistungszahlenTree;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.User;
import de.ixnovo.kondad2.server.AbstractKondadServiceImpl;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.kondad2.shared.enumerations.DatenTyp;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;

public class LeistungszahlenServiceImpl extends AbstractKondadServiceImpl implements LeistungszahlenService {

	/**
	 * Supplies the BetriebService used by getLeistungszahlenTreeList; it is only set through
	 * setServiceProvider, so that setter must run before that method is called.
	 */
	private ServiceProvider serviceProvider;

	public LeistungszahlenServiceImpl() {
	}

	public void setServiceProvider(ServiceProvider serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	@Override
	@Cacheable(cacheNames = "leistungszahlen", key = "{#root.methodName, #p0}")
	public List<String> getLeistungszahlenFlags(Mandant mandant) throws DatabaseException {
		List<String> result=new ArrayList<>();
		try {
			// Distinct pairs give one flag per Betrieb and year that has at least one row, however
			// many numbers it holds.
			ResultSet rs=SQLHelper.selectAll(getSql(),"select distinct betrieb, konsolidierungsjahr from leistungszahl where mandant=?",Arrays.asList(new Object[]{mandant.getMandant()}));
			try {
				while(rs.next())
					result.add(rs.getString(1) + "|" + rs.getString(2));
			} finally {
				// Closing in finally releases the ResultSet even when reading a row fails; the
				// SQLException is then rewrapped as a DatabaseException below.
				getSql().close(rs);
			}
		} catch (SQLException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
		return result;
	}

	@Override
	@Cacheable(cacheNames = "leistungszahlen", key = "{#root.methodName, #p0}")
	public List<String> getLeistungszahlenFlags(BetriebJahr betriebJahr) throws DatabaseException {
		List<String> result=new ArrayList<>();
		try {
			ResultSet rs=SQLHelper.selectAll(getSql(),"select distinct konsolidierungsjahr from leistungszahl where mandant=? and betrieb=?",Arrays.asList(new Object[]{betriebJahr.getMandant(), betriebJahr.getBetrieb()}));
			try {
				while(rs.next())
					result.add(betriebJahr.getBetrieb() + "|" + rs.getString(1));
			} finally {
				getSql().close(rs);
			}
		} catch (SQLException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
		return result;
	}

	@Override
	@Cacheable(cacheNames = "leistungszahlen", key = "{#root.methodName, #p0}")
	public LeistungszahlenTree getLeistungszahlenTree(BetriebJahr betriebJahr) throws DatabaseException, ServiceValidationException {
		LeistungszahlenTree result=new LeistungszahlenTree(betriebJahr);

		// Lade Zahlen für den Betrieb und das Jahr
		result.loadLeistungszahlen(result.getRoot(), SQLHelper.selectAllSearchKey(getSql(), result.getRoot(), "SKEY_MANDANT_BETRIEB_KONSJAHR"));

		// Only non-global Betriebe get defaults merged in; for "-----" itself the tree holds just
		// its own rows.
		if (!betriebJahr.getBetrieb().equals("-----")) {
			// erzeuge BetriebsJahr GLOBAL
			final BetriebJahr bjGlobal=PojoHelper.createPojoClone(betriebJahr);
			// The Betrieb is changed on the object returned by createPojoClone, not on
			// betriebJahr, which is also part of the cache key.
			bjGlobal.setBetrieb("-----");

			// Lade Zahlen aus GLOBAL
			LeistungszahlenTree lzGlobalTree=new LeistungszahlenTree(bjGlobal);
			lzGlobalTree.loadLeistungszahlen(lzGlobalTree.getRoot(), SQLHelper.selectAllSearchKey(getSql(), lzGlobalTree.getRoot(), "SKEY_MANDANT_BETRIEB_KONSJAHR"));

			// entferne bereits belegte Themen
			result.getThemenList().forEach(lzThema -> {
				final Leistungszahl lz=lzGlobalTree.findThema(lzThema.getThema());
				if (lz!=null)
					lz.getParent().removeChild(lz);
			});

			// setze LfdNr auf null
			final List<Leistungszahl> lzGlobalList=lzGlobalTree.getAllChildren();
			// Clearing LfdNr on every remaining global entry means none keeps the sequence number
			// of its global row once merged into this tree.
			lzGlobalList.forEach(lz -> lz.setLfdNr(null));

			// lade die GLOBAL-Zahlen in den Baum
			result.loadLeistungszahlen(result.getRoot(), lzGlobalList);
		}
		return result;
	}

	@Override
	@Cacheable(cacheNames = "leistungszahlen", key = "{#root.methodName, #p0}")
	public boolean hasLeistungszahlenTree(BetriebJahr betriebJahr) throws DatabaseException, ServiceValidationException {
		Leistungszahl search=new Leistungszahl();
		search.setMandant(betriebJahr.getMandant());
		search.setBetrieb(betriebJahr.getBetrieb());
		search.setKonsolidierungsJahr(betriebJahr.getKonsolidierungsjahr());
		// Global numbers are not consulted, so a Betrieb that relies solely on "-----" yields
		// false, although getLeistungszahlenTree would return entries for it.
		return SQLHelper.countSearchKey(getSql(), search, "SKEY_MANDANT_BETRIEB_KONSJAHR") > 0;
	}
	
	@Override
	@Cacheable(cacheNames = "leistungszahlen", key = "{#root.methodName, #p0}")
	public List<LeistungszahlenTree> getLeistungszahlenTreeList(Mandant mandant) throws DatabaseException, ServiceValidationException {
		List<LeistungszahlenTree> result=new ArrayList<>();
		// Builds one tree per BetriebJahr reported by the BetriebService, in that order, each with
		// global defaults merged as in getLeistungszahlenTree.
		for (BetriebJahr bj: serviceProvider.getBetriebService().getAllBetriebJahre(mandant))
			result.add(getLeistungszahlenTree(bj));
		return result;
	}

	@Override
	@Transactional
	@CacheEvict(cacheNames = {
			"leistungszahlen",
			"meldebogen"
	}, allEntries = true)
	public LeistungszahlenTree updateLeistungszahlenTree(User user, BetriebJahr betriebJahr, LeistungszahlenTree leistungszahlenTree) throws DatabaseException, ServiceValidationException {
		// lösche die betroffenen Leistungszahlen und schreibe die neuen

		// lösche alle des Betriebs und Jahres
		final Leistungszahl lzdel=new Leistungszahl();
		lzdel.setMandant(betriebJahr.getMandant());
		lzdel.setBetrieb(betriebJahr.getBetrieb());
		lzdel.setKonsolidierungsJahr(betriebJahr.getKonsolidierungsjahr());
		// All stored rows of the BetriebJahr are removed first, so the tree passed in is the full
		// new state. Any number missing from it is gone after this call, and an empty tree simply
		// clears the BetriebJahr.
		SQLHelper.deleteSearchKey(getSql(), lzdel, "SKEY_MANDANT_BETRIEB_KONSJAHR");

		// hole alle Leistungszahlen
		final List<Leistungszahl> lzList=leistungszahlenTree.getAllChildren();

		// entferne Global-Leistungszahlen
		if (!betriebJahr.getBetrieb().equals("-----"))
			lzList.removeIf(lz -> lz.isGlobal());

		if (!lzList.isEmpty()) {
			// validiere alle Leistungszahlen
			for (Leistungszahl lz: lzList)
				validateLeistungszahl(lz);

			// speichere alle Leistungszahlen
			final List<Leistungszahl> errorList=SQLHelper.batchInsert(getSql(), lzList);
			// batchInsert reports failed rows as a list; any failure aborts with a
			// DatabaseException, while null or an empty list counts as success.
			if (errorList!=null && errorList.size()>0)
				throw new DatabaseException("Fehler beim Abspeichern des Leistungsplans.");
		}

		// Returns the same tree object it received.
		return leistungszahlenTree;
	}

	@Override
	@Transactional
	@CacheEvict(cacheNames = {
			"leistungszahlen",
			"meldebogen"
	}, allEntries = true)
	public void deleteLeistungszahlen(User user, BetriebJahr betriebJahr) throws DatabaseException, ServiceValidationException {
		final Leistungszahl search=new Leistungszahl();
		search.setMandant(betriebJahr.getMandant());
		search.setBetrieb(betriebJahr.getBetrieb());
		search.setKonsolidierungsJahr(betriebJahr.getKonsolidierungsjahr());
		// Removes only this Betrieb's own rows. When the Betrieb is not "-----", the global
		// numbers remain and getLeistungszahlenTree keeps showing them.
		SQLHelper.deleteSearchKey(getSql(), search, "SKEY_MANDANT_BETRIEB_KONSJAHR");
	}

	/**
	 * Validiere Leistungszahl
	 * 
	 * @param leistungsZahl
	 * @throws ServiceValidationException
	 */
	private void validateLeistungszahl(final Leistungszahl leistungsZahl) throws ServiceValidationException {
		// Checks depend on the data type: Zahl and Datum need a non-empty format that the
		// formatter accepts, null is allowed only on entries with children, and any other type
		// passes without checks.
		if (leistungsZahl.getDatentyp()==DatenTyp.Zahl) {
			if (leistungsZahl.getFormat()==null || leistungsZahl.getFormat().isEmpty())
				throw new ServiceValidationException("Ausweis "+ leistungsZahl.getAusweis()+": F\u00fcr Datentyp " +leistungsZahl.getDatentyp().name()+ " ist ein Format erforderlich.");
			try {
				final DecimalFormat df=new DecimalFormat(leistungsZahl.getFormat());
				// Formatting a sample value makes the pattern prove itself. A pattern that
				// DecimalFormat rejects throws in the constructor, and any exception here becomes
				// a validation error naming the Ausweis.
				df.format(1.0);
			} catch(Exception e) {
				throw new ServiceValidationException("Ausweis "+ leistungsZahl.getAusweis()+": Format " + leistungsZahl.getFormat() + " ist f\u00fcr Datentyp " +leistungsZahl.getDatentyp().name()+ " ung\u00fcltig.");
			}
		} else if (leistungsZahl.getDatentyp()==DatenTyp.Datum) {
			if (leistungsZahl.getFormat()==null || leistungsZahl.getFormat().isEmpty())
				throw new ServiceValidationException("Ausweis "+ leistungsZahl.getAusweis()+": F\u00fcr Datentyp " +leistungsZahl.getDatentyp().name()+ " ist ein Format erforderlich.");
			try {
				final DateTimeFormatter formatter= DateTimeFormatter.ofPattern(leistungsZahl.getFormat());
				// Formatting the current LocalDateTime catches patterns that parse but need fields
				// a LocalDateTime lacks. For example, "dd.MM.yyyy" passes, while "dd.MM.yyyy z" is
				// accepted by ofPattern and then fails here because there is no time zone.
				formatter.format(LocalDateTime.now());
			} catch(Exception e) {
				throw new ServiceValidationException("Ausweis "+ leistungsZahl.getAusweis()+": Format " + leistungsZahl.getFormat() + " ist f\u00fcr Datentyp " +leistungsZahl.getDatentyp().name()+ " ung\u00fcltig.");
			}
		} else if (leistungsZahl.getDatentyp()==null) {
			// An entry without a data type must have children; a leaf without one is rejected, and
			// the message prefixes the Ausweis with the Thema of its thema parent.
			if (!leistungsZahl.hasChildren())
				throw new ServiceValidationException("Ausweis "+ leistungsZahl.getThemaParent().getThema() + "/" + leistungsZahl.getAusweis()+": Datentyp erforderlich.");
		}
	}
}
