/*
 * Reads and writes Ableitung rows through SQLHelper, where the betrieb value "-----" marks the
 * mandant-wide set and any other betrieb holds per-betrieb rows that override a formula. Reads
 * merge the two layers, while updateAllAbleitungen diffs the submitted list against the stored
 * rows. Before writing, it validates each formula against the betrieb's account tree. Read methods
 * are cached in "ableitung", keyed by method name and first argument. Each write clears that whole
 * cache, so merged lists and flag lists are rebuilt on the next read.
 */
package de.ixnovo.kondad2.server.services.ableitungService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.FormelParserElement;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.pojo.Ableitung;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.BetriebsKontenTree;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.User;
import de.ixnovo.kondad2.server.AbstractKondadServiceImpl;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.kondad2.shared.stringConverter.DefaultStringConverter;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;

public class AbleitungServiceImpl extends AbstractKondadServiceImpl implements AbleitungService {

    /**
     * Set through the setter; only validateAbleitungFormeln uses it, and only for a betrieb other
     * than "-----", where an unset provider ends in a NullPointerException.
     */
    private ServiceProvider serviceProvider;
    public void setServiceProvider(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    /**
     * The key combines method name and BetriebJahr, so this method and the other reads share one
     * cache without clashing.
     */
    @Cacheable(cacheNames = "ableitung", key = "{#root.methodName, #p0}")
    @Override
    public List<Ableitung> getAllAbleitungen(BetriebJahr betriebJahr) throws DatabaseException {
        // The first query always loads the mandant-wide rows, whatever betrieb was asked for.
        Ableitung search = new Ableitung();
        search.setMandant(betriebJahr.getMandant());
        search.setBetrieb("-----");
        search.setKonsolidierungsJahr(betriebJahr.getKonsolidierungsjahr());
        List<Ableitung> result = SQLHelper.selectAllSearchKey(
                getSql(),
                search,
                "SKEY_MANDANT_BETRIEB_KONSJAHR");
        // For a concrete betrieb each global row is relabelled with that betrieb and keyed by name
        // in a TreeMap, so the result comes back sorted by name and a repeated name keeps only its
        // last row.
        if(!betriebJahr.getBetrieb().equals("-----")) {
            final Map<String,Ableitung> ablMap = new TreeMap<>();
            result.forEach(abl -> { abl.setBetrieb(betriebJahr.getBetrieb()); ablMap.put(abl.getName(), abl); });
            search.setBetrieb(betriebJahr.getBetrieb());
            // Per-betrieb rows only replace the formula of the global row with the same name, and
            // a per-betrieb name with no global row is dropped; example: global A(f1), B(f2) with
            // betrieb rows B(f3), C(f4) give A(f1), B(f3).
            SQLHelper.selectAllSearchKey(getSql(), search, "SKEY_MANDANT_BETRIEB_KONSJAHR")
                    .forEach(abl -> {
                        Ableitung globalAbl = ablMap.get(abl.getName());
                        if(globalAbl != null) {
                            globalAbl.setFormel(abl.getFormel());
                        }
                    });
            result = new ArrayList<>(ablMap.values());
        }
        return  result;
    }

    @Override
    @Cacheable(cacheNames = "ableitung", key = "{#root.methodName, #p0}")
    public boolean hasAbleitungen(BetriebJahr betriebJahr) throws DatabaseException, ServiceValidationException {
        // Counts only rows under the exact betrieb, so for a concrete betrieb the mandant-wide
        // rows are not counted and true means at least one override exists.
        Ableitung search = new Ableitung();
        search.setMandant(betriebJahr.getMandant());
        search.setBetrieb(betriebJahr.getBetrieb());
        search.setKonsolidierungsJahr(betriebJahr.getKonsolidierungsjahr());
        final int count = SQLHelper.countSearchKey(
                getSql(),
                search,
                "SKEY_MANDANT_BETRIEB_KONSJAHR");
        return count > 0;
    }

    /**
     * All entries are cleared because one write can change the cached results of every read
     * method, including merged lists and flag lists stored under other keys.
     */
    @Override
    @Transactional
    @CacheEvict(value={"ableitung"}, allEntries = true)
    public List<Ableitung> updateAllAbleitungen(User user, BetriebJahr betriebJahr, List<Ableitung> ableitungen) throws DatabaseException, ServiceValidationException {
        // Validation runs first, so an invalid formula throws ServiceValidationException before
        // any row is deleted or written.
        validateAbleitungFormeln(user, betriebJahr, ableitungen);
        List<Ableitung> saveList = new ArrayList<>();
        ableitungen.forEach(abl -> {
            // The result of PojoHelper.createPojoClone is stamped with the target mandant, betrieb
            // and year, whatever those fields held before.
            Ableitung ablSave = PojoHelper.createPojoClone(abl);
            ablSave.setMandant(betriebJahr.getMandant());
            ablSave.setBetrieb(betriebJahr.getBetrieb());
            ablSave.setKonsolidierungsJahr(betriebJahr.getKonsolidierungsjahr());
            // The mandant-wide set keeps every entry; for a concrete betrieb only entries with a
            // non-empty formula are stored, with bezeichnung cleared so the row carries just the
            // override.
            if(betriebJahr.getBetrieb().equals("-----"))
                saveList.add(ablSave);
            else if(ablSave.getFormel() !=null && !ablSave.getFormel().isEmpty()) {
                ablSave.setBezeichnung(null);
                saveList.add(ablSave);
            }
        });
        Ableitung search = new Ableitung();
        search.setMandant(betriebJahr.getMandant());
        search.setBetrieb(betriebJahr.getBetrieb());
        search.setKonsolidierungsJahr(betriebJahr.getKonsolidierungsjahr());
        List<Ableitung> origList = SQLHelper.selectAllSearchKey(
                getSql(),
                search,
                "SKEY_MANDANT_BETRIEB_KONSJAHR"
        );
        // The diff relies on Ableitung.equals: insert gets saved rows absent from the database,
        // update those present, delete the stored rows matching neither; example: stored {A, B}
        // and saved {B, C} give insert {C}, update {B}, delete {A}.
        List<Ableitung> insertList = new ArrayList<>(saveList);
        List<Ableitung> updateList = new ArrayList<>(saveList);
        List<Ableitung> deleteList = new ArrayList<>(origList);
        insertList.removeAll(origList);
        updateList.retainAll(origList);
        deleteList.removeAll(insertList);
        deleteList.removeAll(updateList);
        for (Ableitung delAbl : deleteList) {
            // Mandant-wide rows are deleted by the key SKEY_MANDANT_KONSJAHR_NAME, per-betrieb
            // rows by SKEY_MANDANT_BETRIEB_KONSJAHR_NAME.
            if (betriebJahr.getBetrieb().equals("-----"))
                SQLHelper.deleteSearchKey(getSql(), delAbl, "SKEY_MANDANT_KONSJAHR_NAME");
            else
                SQLHelper.deleteSearchKey(getSql(), delAbl, "SKEY_MANDANT_BETRIEB_KONSJAHR_NAME");
        }
        // Updates run only when the insert batch returned null; a non-null error list from either
        // batch becomes a DatabaseException, raised after the deletes above have already run.
        List<Ableitung> errorList = SQLHelper.batchInsert(getSql(), insertList);
        if(errorList == null)
            errorList = SQLHelper.batchUpdate(getSql(), updateList);
        if(errorList != null)
            throw new DatabaseException("Fehler beim Abspeichern der Ableitungen.");
        // Returns the filtered and stamped list, not rows read back from the database.
        return saveList;
    }

    @Override
    @Transactional
    @CacheEvict(value={"ableitung"}, allEntries = true)
    public void deleteAllAbleitungen(User user, BetriebJahr betriebJahr) throws DatabaseException, ServiceValidationException {
        // Deletes by mandant, betrieb and year with the given betrieb value, so "-----" and each
        // concrete betrieb are cleared separately.
        Ableitung search = new Ableitung();
        search.setMandant(betriebJahr.getMandant());
        search.setBetrieb(betriebJahr.getBetrieb());
        search.setKonsolidierungsJahr(betriebJahr.getKonsolidierungsjahr());
        SQLHelper.deleteSearchKey(
                getSql(),
                search,
                "SKEY_MANDANT_BETRIEB_KONSJAHR");
    }

    @Override
    public void validateAbleitungFormeln(User user, BetriebJahr betriebJahr, List<Ableitung> ableitungen) throws ServiceValidationException, DatabaseException {
        // Only a concrete betrieb is checked, because the account tree comes from that betrieb;
        // mandant-wide formulas pass this method unchecked.
        if (!betriebJahr.getBetrieb().equals("-----")) {
            // Fetched outside the try, so a failure here is not wrapped into the formula message.
            BetriebsKontenTree bkTree = serviceProvider.getBetriebService().getBetriebsKontenTree(betriebJahr);
            try {
                Map<String, Object> variablen = new HashMap<>();
                Hashtable<String, FormelParserElement> parsedFormulas = new Hashtable<>();
                // Every account of the tree becomes an upper-cased variable with value 1, so the
                // run tests that formulas parse and resolve their names, not real amounts.
                bkTree.getAllChildren().forEach(
                        bk -> variablen.put(DefaultStringConverter.getInstance().getKey(bk).toUpperCase(), BigDecimal.ONE));
                // All Ableitung names enter variablen before the first compute call, and a null
                // formula is parsed as an empty string.
                for (Ableitung ab : ableitungen) {
                    variablen.put(ab.getName(), FormelParserElement.getInstance(ab.getFormel() == null ? "" : ab.getFormel(), null, parsedFormulas, true));
                }
                // Each formula collected in parsedFormulas is computed with its own task number 1,
                // 2, 3 and so on.
                int task = 0;
                for (FormelParserElement fpe : parsedFormulas.values()) {
                    task++;
                    fpe.compute(variablen, task);
                }

            } catch (Exception e) {
                // Any exception from parsing or computing becomes one ServiceValidationException
                // on field "formel", prefixed with the tree root's betrieb, e.g. "Betrieb B1:
                // <message>".
                throw new ServiceValidationException("Betrieb " + bkTree.getRoot().getBetrieb() + ": " + e.getMessage(), "formel");
            }
        }

    }

    @Cacheable(cacheNames = "ableitung", key = "{#root.methodName, #p0}")
    @Override
    public List<String> getAbleitungFlags(Mandant mandant) throws DatabaseException {
        List<String> result = new ArrayList<>();
        try {
            // Lists each betrieb and year pair holding per-betrieb rows, joined by a pipe such as
            // "B1|2020"; betrieb<>"-----" leaves out the mandant-wide rows.
            ResultSet rs = SQLHelper.selectAll(getSql(), "select distinct betrieb, konsolidierungsjahr from ableitung where mandant=? and betrieb<>?", Arrays.asList(mandant.getMandant(), "-----"));
            try {
                while (rs.next()) {
                    result.add(rs.getString(1) + "|" + rs.getString(2));
                }
            } finally {
                // The result set is closed through getSql() even when reading fails, and an
                // SQLException is rethrown as DatabaseException.
                getSql().close(rs);
            }
            return result;
        } catch (SQLException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Cacheable(cacheNames = "ableitung", key = "{#root.methodName, #p0}")
    @Override
    public List<String> getAbleitungFlags(BetriebJahr betriebJahr) throws DatabaseException {
        List<String> result = new ArrayList<>();
        try {
            // The year inside betriebJahr is ignored: every year with rows for this betrieb is
            // returned as betrieb|year, and with "-----" this lists the years of the mandant-wide
            // set.
            ResultSet rs = SQLHelper.selectAll(getSql(), "select distinct konsolidierungsjahr from ableitung where mandant=? and betrieb=?", Arrays.asList(betriebJahr.getMandant(), betriebJahr.getBetrieb()));
            try {
                while (rs.next()) {
                    result.add(betriebJahr.getBetrieb() + "|" + rs.getString(1));
                }
            } finally {
                getSql().close(rs);
            }
            return result;
        } catch (SQLException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }
}
