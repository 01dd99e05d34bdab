/*
 * Implements the service over SQL through SQLHelper search-key operations on mandant and year,
 * with Spring caching around it. Reads are cached under a key of method name plus first argument,
 * and each write evicts its whole cache; plan writes also clear the meldebogen cache. Updates
 * replace a year's data by deleting the existing rows and then batch-inserting new ones stamped
 * with the target mandant and year, and any rejected row becomes a DatabaseException.
 * serviceProvider must be set before getBeziehungsplanZeilenTreeList is called.
 */
package de.ixnovo.kondad2.server.services.beziehungenService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.Betragstyp;
import de.ixnovo.kondad2.pojo.BeziehungsplanZeilenTree;
import de.ixnovo.kondad2.pojo.Beziehungsplanzeile;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.User;
import de.ixnovo.kondad2.server.AbstractKondadServiceImpl;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;

public class BeziehungenServiceImpl extends AbstractKondadServiceImpl implements BeziehungenService {

	private ServiceProvider serviceProvider;

	public void setServiceProvider(ServiceProvider serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	@Cacheable(cacheNames = "beziehungsplaene", key = "{#root.methodName, #p0}")
	@Override
	public List<String> getBeziehungsplanFlags(Mandant mandant) throws DatabaseException {
		List<String> result = new ArrayList<>();
		try {
			// Distinct years are read as strings. The ResultSet is closed in finally even if
			// iteration fails, and any SQLException is rethrown as DatabaseException.
			ResultSet rs = SQLHelper.selectAll(
					getSql(),
					"select distinct konsolidierungsjahr from beziehungsplanzeilen where mandant=?",
					Arrays.asList(new Object[]{mandant.getMandant()}));
			try {
				while (rs.next()) {
					result.add(rs.getString(1));
				}
			} finally {
				getSql().close(rs);
			}
		} catch (SQLException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
		return result;
	}

	@Cacheable(cacheNames = "beziehungsplaene", key = "{#root.methodName, #p0}")
	@Override
	public BeziehungsplanZeilenTree getBeziehungsplan(Konsolidierungsjahr konsJahr) throws DatabaseException, ServiceValidationException {
		BeziehungsplanZeilenTree result = new BeziehungsplanZeilenTree(konsJahr);

		// The new tree's root serves as the search example, and the matching rows are loaded
		// beneath it.
		result.loadBeziehungsplanZeilen(result.getRoot(), SQLHelper.selectAllSearchKey(getSql(), result.getRoot(), "SKEY_MANDANT_KONSJAHR"));

		return result;
	}

	@Cacheable(cacheNames = "beziehungsplaene", key = "{#root.methodName, #p0}")
	@Override
	public boolean hasBeziehungsplan(Konsolidierungsjahr konsJahr) throws DatabaseException, ServiceValidationException {
		Beziehungsplanzeile search = new Beziehungsplanzeile();
		search.setMandant(konsJahr.getMandant());
		search.setKonsolidierungsJahr(konsJahr.getKonsolidierungsJahr());

		// True when at least one row matches the mandant and year.
		return SQLHelper.countSearchKey(getSql(), search, "SKEY_MANDANT_KONSJAHR") > 0;
	}

	@Cacheable(cacheNames = "beziehungsplaene", key = "{#root.methodName, #p0}")
	@Override
	public List<BeziehungsplanZeilenTree> getBeziehungsplanZeilenTreeList(Mandant mandant) throws DatabaseException, ServiceValidationException {
		List<BeziehungsplanZeilenTree> result = new ArrayList<>();
		// One tree per consolidation year, in the order the period service returns them.
		for (Konsolidierungsjahr kj : serviceProvider.getPeriodenService().getAllKonsolidierungsJahre(mandant)) {
			result.add(getBeziehungsplan(kj));
		}
		return result;
	}

	@Transactional
	@CacheEvict(cacheNames = {"beziehungsplaene", "meldebogen"}, allEntries = true)
	@Override
	public BeziehungsplanZeilenTree updateBeziehungsplan(User user, Konsolidierungsjahr konsJahr, BeziehungsplanZeilenTree beziehungsplanZeilenTree)
			throws DatabaseException, ServiceValidationException {
		// Erst einmal die aktuellen Daten löschen
		deleteBeziehungsplan(user, konsJahr);

		// Einfügen
		List<Beziehungsplanzeile> bzList = beziehungsplanZeilenTree.getAllChildren();
		// With an empty tree, the old rows are still deleted and nothing is inserted.
		if (!bzList.isEmpty()) {
			for (Beziehungsplanzeile bz : bzList) {
				// Overwrites whatever mandant and year the rows carried, so they land in the
				// target year.
				bz.setMandant(konsJahr.getMandant());
				bz.setKonsolidierungsJahr(konsJahr.getKonsolidierungsJahr());
			}
			List<Beziehungsplanzeile> errorList = SQLHelper.batchInsert(getSql(), bzList);
			// batchInsert returns the rows it could not store; any entry fails the whole update.
			if (errorList != null && errorList.size() > 0) {
				throw new DatabaseException("Fehler beim Abspeichern des Beziehungsplans.");
			}
		}

		// Returns the same tree instance, whose rows now carry the target mandant and year.
		return beziehungsplanZeilenTree;
	}

	@Transactional
	@CacheEvict(cacheNames = {"beziehungsplaene", "meldebogen"}, allEntries = true)
	@Override
	public void deleteBeziehungsplan(User user, Konsolidierungsjahr konsJahr) throws DatabaseException, ServiceValidationException {
		Beziehungsplanzeile search = new Beziehungsplanzeile();
		search.setMandant(konsJahr.getMandant());
		search.setKonsolidierungsJahr(konsJahr.getKonsolidierungsJahr());
		SQLHelper.deleteSearchKey(getSql(), search, "SKEY_MANDANT_KONSJAHR");
	}

	@Cacheable(cacheNames = "betragstypen", key = "{#root.methodName, #p0}")
	@Override
	public List<String> getBetragstypFlags(Mandant mandant) throws DatabaseException {
		List<String> result = new ArrayList<>();
		try {
			// Same query as the plan flags, run against betragstypen.
			ResultSet rs = SQLHelper.selectAll(
					getSql(),
					"select distinct konsolidierungsjahr from betragstypen where mandant=?",
					Arrays.asList(new Object[]{mandant.getMandant()}));
			try {
				while (rs.next()) {
					result.add(rs.getString(1));
				}
			} finally {
				getSql().close(rs);
			}
		} catch (SQLException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
		return result;
	}

	@Cacheable(cacheNames = "betragstypen", key = "{#root.methodName, #p0}")
	@Override
	public List<Betragstyp> getBetragstypen(Konsolidierungsjahr konsJahr) throws DatabaseException {
		Betragstyp search = new Betragstyp();
		search.setMandant(konsJahr.getMandant());
		search.setKonsolidierungsJahr(konsJahr.getKonsolidierungsJahr());

		return SQLHelper.selectAllSearchKey(getSql(), search, "SKEY_MANDANT_KONSJAHR");
	}

	@Cacheable(cacheNames = "betragstypen", key = "{#root.methodName, #p0}")
	@Override
	public boolean hasBetragstypen(Konsolidierungsjahr konsJahr) throws DatabaseException, ServiceValidationException {
		Betragstyp search = new Betragstyp();
		search.setMandant(konsJahr.getMandant());
		search.setKonsolidierungsJahr(konsJahr.getKonsolidierungsJahr());

		return SQLHelper.countSearchKey(getSql(), search, "SKEY_MANDANT_KONSJAHR") > 0;
	}

	/**
	 * Only the betragstypen cache is cleared here, not meldebogen.
	 */
	@Transactional
	@CacheEvict(cacheNames = "betragstypen", allEntries = true)
	@Override
	public List<Betragstyp> updateBetragstypen(User user, Konsolidierungsjahr konsJahr, List<Betragstyp> betragstypList) throws DatabaseException, ServiceValidationException {
		// Erst einmal die alten Daten löschen
		Betragstyp search = new Betragstyp();
		search.setMandant(konsJahr.getMandant());
		search.setKonsolidierungsJahr(konsJahr.getKonsolidierungsJahr());
		// Unlike the plan update, this deletes directly and runs the batch insert even for an
		// empty list.
		SQLHelper.deleteSearchKey(getSql(), search, "SKEY_MANDANT_KONSJAHR");

		// The entries stamped below are the ones returned by createPojoClone, and this new list is
		// what the method returns, not the caller's list.
		betragstypList = betragstypList.stream().map(e -> {
			return PojoHelper.createPojoClone(e);
		}).collect(Collectors.toList());
		int count = 0;
		for (Betragstyp ba : betragstypList) {
			ba.setMandant(konsJahr.getMandant());
			ba.setKonsolidierungsJahr(konsJahr.getKonsolidierungsJahr());
			// lfdNr follows list order from 0: three entries get 0, 1 and 2.
			ba.setLfdNr(count++);
		}

		// As in the plan update, the exception makes the transaction roll back the delete above.
		List<Betragstyp> errorList = SQLHelper.batchInsert(getSql(), betragstypList);
		if (errorList != null && errorList.size() > 0) {
			throw new DatabaseException("Fehler beim Abspeichern der Betragstypen.");
		}

		return betragstypList;
	}

	@Transactional
	@CacheEvict(cacheNames = "betragstypen", allEntries = true)
	@Override
	public void deleteBetragstypen(User user, Konsolidierungsjahr konsJahr) throws DatabaseException, ServiceValidationException {
		Betragstyp search = new Betragstyp();
		search.setMandant(konsJahr.getMandant());
		search.setKonsolidierungsJahr(konsJahr.getKonsolidierungsJahr());
		SQLHelper.deleteSearchKey(getSql(), search, "SKEY_MANDANT_KONSJAHR");
	}
}
