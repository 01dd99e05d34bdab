/*
 * Manages, per Mandant, person records, Gremien and Gremien-Funktionen stored through SQLHelper,
 * and keeps them consistent with the Personenregister entries that refer to them. Reads are cached
 * in the "personenRegister" cache, and every write method evicts the whole cache so that later
 * reads see the new rows. A person is a group of PersonRecord rows sharing one personid, numbered
 * by lfdnr. validate requires these rows to form gapless von-bis ranges, and saving replaces the
 * whole group. Removing a person, Gremium or Funktion is refused while a Personenregister entry
 * still uses it, and the import replaces whole tables only after every existing register entry has
 * been matched against the new data.
 */
package de.ixnovo.kondad2.server.services.personenGremienFunktionenService;

import de.ixnovo.Annotations.Table;
import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.Const;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.GremienFunktion;
import de.ixnovo.kondad2.pojo.Gremium;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.NumberKeyValue;
import de.ixnovo.kondad2.pojo.PersonRecord;
import de.ixnovo.kondad2.pojo.PersonenRegisterEintrag;
import de.ixnovo.kondad2.server.AbstractKondadServiceImpl;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.kondad2.shared.comparator.PersonComparator;
import de.ixnovo.kondad2.shared.enumerations.ValidateMode;
import de.ixnovo.spring.AnnotationHelper;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;

/**
 * Implementation des PersonenGremienFunktionenService
 */
public class PersonenGremienFunktionenServiceImpl extends AbstractKondadServiceImpl implements PersonenGremienFunktionenService {

    /**
     * Supplies the NumberKeyValueService, the PersonenRegisterService and this service's own
     * interface; it must be set through the setter before savePerson draws a new id,
     * getAllGremien(BetriebJahr) runs or the import runs, because those dereference it.
     */
    private ServiceProvider serviceProvider;

    public void setServiceProvider(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    /**
     * The cache key starts with the method name and lists the arguments, so the overloads of
     * getAllPersonRecord are kept apart by key length and the other cached reads by method name,
     * although all of them share one cache.
     */
    @Override
    @Cacheable(cacheNames = "personenRegister", key = "{#root.methodName, #p0}")
    public List<PersonRecord> getAllPersonRecord(Mandant mandant) throws DatabaseException {
        // Only the Mandant is set and the "MANDANT" search key selects by it, so every record of
        // every person of that Mandant is returned.
        PersonRecord search = new PersonRecord();
        search.setMandant(mandant.getMandant());

        return SQLHelper.selectAllSearchKey(getSql(), search, "MANDANT");
    }

    @Override
    @Cacheable(cacheNames = "personenRegister", key = "{#root.methodName, #p0, #p1}")
    public List<PersonRecord> getAllPersonRecord(Mandant mandant, Long personid) throws DatabaseException {
        PersonRecord search = new PersonRecord();
        search.setMandant(mandant.getMandant());
        search.setPersonid(personid);

        // Selects all rows of one person, that is, all of its von-bis periods, through the
        // "MANDANT_PERSONID" key.
        return SQLHelper.selectAllSearchKey(getSql(), search, "MANDANT_PERSONID");
    }

    @Override
    @Cacheable(cacheNames = "personenRegister", key = "{#root.methodName, #p0, #p1, #p2}")
    public List<PersonRecord> getAllPersonRecord(Mandant mandant, Date von, Date bis) throws DatabaseException {
        // Loads all records of the Mandant and removes those lying wholly outside the query
        // period: a record goes when it starts after bis or ends before von, and a null on either
        // side counts as open. Example: a record from 2020-01-01 to 2020-12-31 queried with von
        // 2021-03-01 is dropped because its bis lies before von; with von null it is kept.
        List<PersonRecord> result = getAllPersonRecord(mandant);
        result.removeIf(
                pr -> (pr.getVon()!=null && bis!=null && pr.getVon().compareTo(bis)>0) ||
                        (pr.getBis()!=null && von!=null && pr.getBis().compareTo(von)<0));
        return result;
    }

    @Transactional
    @CacheEvict(cacheNames = "personenRegister", allEntries = true)
    @Override
    public List<PersonRecord> savePerson(Mandant mandant, Long personid, List<PersonRecord> personRecordList) throws DatabaseException, ServiceValidationException {
        // Löschen
        if (personid != null && personid != 0) {
            // Existing rows of the person are removed first and the list is then inserted in full,
            // so the list must hold every period of the person. The Personenregister check runs
            // only when the list is empty, i.e. when the person disappears; when records are
            // replaced the id stays, so its register entries remain valid.
            internalDeletePerson(mandant,personid,personRecordList.isEmpty());
        }

        List<PersonRecord> result = new ArrayList<>();

        // Anlegen
        if (!personRecordList.isEmpty()) {
            // Without an id, a new one is drawn from the counter for the PersonRecord table and
            // this Mandant; with an empty list no id is drawn and nothing is written.
            if (personid == null || personid == 0) {
                // neue personid ermitteln
                Table table = AnnotationHelper.getTableAnnotation(PersonRecord.class);
                NumberKeyValue numberKeyValue = new NumberKeyValue();
                numberKeyValue.setTabelle(table.name());
                numberKeyValue.setKey1(mandant.getMandant());
                personid = serviceProvider.getNumberKeyValueService().updateNextNumber(numberKeyValue).getNumberValue();
            }

            // lfdnr counts 1, 2, 3 in the order of the incoming list, before sorting, so three
            // records get 1 to 3 whatever their dates.
            long lfdnr = 1;
            for (PersonRecord pr: personRecordList) {
                // The rows written and returned are the objects returned by createPojoClone, each
                // given the Mandant, the id and its lfdnr.
                pr = PojoHelper.createPojoClone(pr);
                pr.setMandant(mandant.getMandant());
                pr.setPersonid(personid);
                pr.setLfdnr(lfdnr++);
                result.add(pr);
            }

            // validate checks the ranges pairwise in list order, so the PersonComparator order
            // decides which record must follow which.
            result.sort(PersonComparator.getInstance());

            // Validieren
            validate(result, ValidateMode.INSERT);

            // Insert
            List<PersonRecord> errorList = SQLHelper.batchInsert(getSql(), result);
            // batchInsert hands back the records it could not insert; any of them turns the call
            // into a DatabaseException.
            if (errorList != null && errorList.size() > 0) throw new DatabaseException("Fehler beim Abspeichern der Person.");
        }

        // Empty when the incoming list was empty; the call then only deleted.
        return result;
    }

    @Transactional
    @CacheEvict(cacheNames = "personenRegister", allEntries = true)
    @Override
    public void deletePerson(Mandant mandant, Long personid) throws DatabaseException, ServiceValidationException {
        // Always checks the Personenregister, so a person still referenced is not deleted by this
        // call.
        internalDeletePerson(mandant,personid,true);
    }

    /**
     * Removes every PersonRecord row of the person. With checkRegister set, it first counts
     * Personenregister entries for the Mandant and person and refuses with a
     * ServiceValidationException if there are any.
     */
    private void internalDeletePerson(Mandant mandant, Long personid, boolean checkRegister) throws DatabaseException, ServiceValidationException {
        if (checkRegister) {
            PersonenRegisterEintrag search = new PersonenRegisterEintrag();
            search.setMandant(mandant.getMandant());
            search.setPersonid(personid);

            int count = SQLHelper.countSearchKey(getSql(), search, "MANDANT_PERSON");

            if (count > 0) {
                throw new ServiceValidationException("Person mit der ID \"" + Const.DF_00000.format(personid) + "\" wird noch im Personenregister verwendet.");
            }
        }

        PersonRecord person = new PersonRecord();
        person.setMandant(mandant.getMandant());
        person.setPersonid(personid);

        // Deletes by Mandant and personid, so all periods of the person go at once.
        SQLHelper.deleteSearchKey(getSql(), person, "MANDANT_PERSONID");
    }

    @Override
    @Cacheable(cacheNames = "personenRegister", key = "{#root.methodName, #p0, #p1}")
    public Gremium getGremium(Mandant mandant, String gremium) throws DatabaseException {
        Gremium search = new Gremium();
        search.setMandant(mandant.getMandant());
        search.setGremium(gremium);

        // Looks up a single Gremium by Mandant and Gremium code.
        return SQLHelper.select(getSql(), search);
    }

    @Override
    @Cacheable(cacheNames = "personenRegister", key = "{#root.methodName, #p0}")
    public List<Gremium> getAllGremien(Mandant mandant) throws DatabaseException {
        Gremium search = new Gremium();
        search.setMandant(mandant.getMandant());

        return SQLHelper.selectAllSearchKey(getSql(), search, "MANDANT");
    }

    @Override
    @Cacheable(cacheNames = "personenRegister", key = "{#root.methodName, #p0}")
    public List<Gremium> getAllGremien(BetriebJahr betriebJahr) throws DatabaseException {
        // Returns only the Gremien used by Personenregister entries of the BetriebJahr, read with
        // one IN query; with no such entries the query is skipped and the list is empty.
        List<Gremium> result = new ArrayList<>();

        // Stellt die verwendeten Gremien im betriebJahr zusammen
        List<String> gremienParms = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // Collecting into a TreeMap keyed by Gremium keeps each code once, in sorted order, and
        // one placeholder and one parameter are added per code. Example: entries with A, B, A give
        // keys A and B, placeholders "?,?," and parameters A, B.
        for (String g : serviceProvider.getPersonenRegisterService().getAll(betriebJahr).stream().collect(
                Collectors.toMap(
                        PersonenRegisterEintrag::getGremium,
                        pre -> pre,
                        (pre1,pre2) -> pre2, TreeMap::new)
        ).keySet()) {
            sb.append("?").append(",");
            gremienParms.add(g);
        }
        // Drops the trailing comma, turning "?,?," into "?,?".
        if (sb.length()>0) sb.setLength(sb.length()-1);

        if (sb.length()>0) {
            StringBuilder sql = new StringBuilder();
            sql.append("select ");
            sql.append(SQLHelper.createSelectString(Gremium.class));
            sql.append(" from ");
            sql.append(SQLHelper.getTableName(Gremium.class));
            sql.append(" where mandant=? and gremium in (");
            sql.append(sb.toString()).append(")");
            ArrayList<Object> parmList = new ArrayList<>();
            // The parameter order matches the statement: the Mandant for "mandant=?" comes first,
            // then the codes in the order of their placeholders.
            parmList.add(betriebJahr.getMandant());
            parmList.addAll(gremienParms);
            result.addAll(SQLHelper.selectAll(getSql(), sql.toString(), parmList, Gremium.class));
        }

        return result;
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = "personenRegister", allEntries = true)
    public Gremium insertGremium(Gremium gremium) throws DatabaseException, ServiceValidationException {
        validate(gremium, ValidateMode.INSERT);

        // A duplicate-key error from the insert becomes a ServiceValidationException naming the
        // code; any other error is rethrown unchanged.
        try {
            SQLHelper.insert(getSql(), gremium);
        } catch (Throwable e) {
            if (getSql().isDuplicateKey(e)) {
                throw new ServiceValidationException("Gremium \"" + gremium.getGremium() + "\" ist bereits vorhanden.");
            }
            throw e;
        }

        // Returns the createPojoClone result for the inserted Gremium, not the argument object.
        return PojoHelper.createPojoClone(gremium);
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = "personenRegister", allEntries = true)
    public Gremium updateGremium(Gremium gremium) throws DatabaseException, ServiceValidationException {
        validate(gremium, ValidateMode.UPDATE);

        // updatePrimaryKey reports the number of rows changed; zero means no Gremium with this key
        // exists for the Mandant.
        int i = SQLHelper.updatePrimaryKey(getSql(), gremium);

        if (i == 0) throw new ServiceValidationException("Gremium \"" + gremium.getGremium() + "\" nicht gefunden.");

        return gremium;
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = "personenRegister", allEntries = true)
    public void deleteGremium(Gremium gremium) throws DatabaseException, ServiceValidationException {
        // In DELETE mode only Mandant and code are checked, so a Gremium without a Bezeichnung can
        // still be deleted.
        validate(gremium, ValidateMode.DELETE);

        PersonenRegisterEintrag search = new PersonenRegisterEintrag();
        search.setMandant(gremium.getMandant());
        search.setGremium(gremium.getGremium());

        // Counting through "MANDANT_GREMIUM" blocks the delete while any register entry of the
        // Mandant uses this Gremium.
        if (SQLHelper.countSearchKey(getSql(), search, "MANDANT_GREMIUM") > 0) {
            throw new ServiceValidationException("Gremium \"" + gremium.getGremium() + "\" wird noch im Personenregister verwendet.");
        }

        SQLHelper.deletePrimaryKey(getSql(), gremium);
    }

    @Override
    @Cacheable(cacheNames = "personenRegister", key = "{#root.methodName, #p0, #p1}")
    public GremienFunktion getGremienFunktion(Mandant mandant, String gremienFunktion) throws DatabaseException {
        GremienFunktion search = new GremienFunktion();
        search.setMandant(mandant.getMandant());
        search.setFunktion(gremienFunktion);

        // Looks up one Funktion by Mandant and Funktion code.
        return SQLHelper.select(getSql(), search);
    }

    @Override
    @Cacheable(cacheNames = "personenRegister", key = "{#root.methodName, #p0}")
    public List<GremienFunktion> getAllGremienFunktionen(Mandant mandant) throws DatabaseException {
        GremienFunktion search = new GremienFunktion();
        search.setMandant(mandant.getMandant());

        return SQLHelper.selectAllSearchKey(getSql(), search, "MANDANT");
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = "personenRegister", allEntries = true)
    public GremienFunktion insertGremienFunktion(GremienFunktion gremienFunktion) throws DatabaseException, ServiceValidationException {
        validate(gremienFunktion, ValidateMode.INSERT);

        try {
            // Same duplicate-key handling as for Gremien, with the message naming the Funktion.
            SQLHelper.insert(getSql(), gremienFunktion);
        } catch (Throwable e) {
            if (getSql().isDuplicateKey(e)) {
                throw new ServiceValidationException("Funktion \"" + gremienFunktion.getFunktion() + "\" ist bereits vorhanden.");
            }
            throw e;
        }

        return PojoHelper.createPojoClone(gremienFunktion);
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = "personenRegister", allEntries = true)
    public GremienFunktion updateGremienFunktion(GremienFunktion gremienFunktion) throws DatabaseException, ServiceValidationException {
        validate(gremienFunktion, ValidateMode.UPDATE);

        // Zero rows changed means the Funktion was not found for this Mandant and code.
        int i = SQLHelper.updatePrimaryKey(getSql(), gremienFunktion);

        if (i == 0) throw new ServiceValidationException("Funktion \"" + gremienFunktion.getFunktion() + "\" nicht gefunden.");

        return gremienFunktion;
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = "personenRegister", allEntries = true)
    public void deleteGremienFunktion(GremienFunktion gremienFunktion) throws DatabaseException, ServiceValidationException {
        validate(gremienFunktion, ValidateMode.DELETE);

        PersonenRegisterEintrag search = new PersonenRegisterEintrag();
        search.setMandant(gremienFunktion.getMandant());
        search.setFunktion(gremienFunktion.getFunktion());

        // Deletion is refused while a register entry of the Mandant uses the Funktion.
        if (SQLHelper.countSearchKey(getSql(), search, "MANDANT_FUNKTION") > 0) {
            throw new ServiceValidationException("Funktion \"" + gremienFunktion.getFunktion() + "\" wird noch im Personenregister verwendet.");
        }

        SQLHelper.deletePrimaryKey(getSql(), gremienFunktion);
    }

    /**
     * Replaces, for one Mandant, each list that is not null; a null list leaves its table
     * untouched, and its stored rows count as valid. All checks run before the first delete, so a
     * failed check leaves the data as it was. Incoming objects are changed in place: each gets the
     * Mandant, and person records also get their personid and lfdnr.
     */
    @Override
    @Transactional
    @CacheEvict(cacheNames = "personenRegister", allEntries = true)
    public void importPersonenGremienFunktionen(Mandant mandant, List<PersonRecord> personenList, List<Gremium> gremienList, List<GremienFunktion> gremienFunktionenList) throws DatabaseException, ServiceValidationException {
        // NumberKeyValue für mandant
        Table table = AnnotationHelper.getTableAnnotation(PersonRecord.class);
        NumberKeyValue numberKeyValue = new NumberKeyValue();
        numberKeyValue.setTabelle(table.name());
        numberKeyValue.setKey1(mandant.getMandant());
        // The last number issued for the PersonRecord table and this Mandant; when no counter
        // exists yet it is taken as 0, so every positive id lies above it.
        NumberKeyValue lastNumberKeyValue = serviceProvider.getNumberKeyValueService().getLastNumber(numberKeyValue);
        if (lastNumberKeyValue == null) {
            numberKeyValue.setNumberValue(0L);
        } else {
            numberKeyValue = lastNumberKeyValue;
        }

        // personIdList
        TreeSet<Long> personIdList = serviceProvider.getPersonenGremienFunktionenService().getAllPersonRecord(mandant).stream().map(PersonRecord::getPersonid).collect(Collectors.toCollection(TreeSet::new));

        // valide personid's ermitteln und ggf. personRecord auslesen und iterieren und eintragen.
        Set<Long> validPersonen = new TreeSet<>();
        if (personenList != null) {
            Map<Long,TreeSet<PersonRecord>> personRecordMap = new TreeMap<>(); // personid -> set of PersonRecord
            for (PersonRecord pr : personenList) {
                // Every imported record must carry its own id; the import does not draw an id for
                // a record that lacks one.
                if (pr.getPersonid()==null || pr.getPersonid()==0l) throw new ServiceValidationException("PersonID erforderlich.");
                // personIdList holds the ids already stored. An id is accepted if it already
                // exists or lies above the counter, and a free id at or below the counter is
                // refused. Example: with counter 10 and stored ids 3 and 5, id 5 is taken, id 7 is
                // refused with 11 given as the next valid id, and id 15 is taken.
                if (!personIdList.contains(pr.getPersonid()) && pr.getPersonid() <= numberKeyValue.getNumberValue()) {
                    throw new ServiceValidationException("PersonID " + Const.DF_00000.format(pr.getPersonid()) + " ungültig. Nächste gültige PersonID: " + Const.DF_00000.format(numberKeyValue.getNumberValue() + 1));
                }
                if (pr.getPersonid() > numberKeyValue.getNumberValue()) {
                    // Moves the counter up by the gap, so id 15 with counter 10 advances it by 5,
                    // and the record gets the number the counter returns.
                    numberKeyValue = serviceProvider.getNumberKeyValueService().updateNextNumber(numberKeyValue, pr.getPersonid() - numberKeyValue.getNumberValue());
                    pr.setPersonid(numberKeyValue.getNumberValue());
                    // Lets further records with the same id pass the check above, since that id
                    // now lies at or below the counter.
                    personIdList.add(pr.getPersonid());
                }
                pr.setMandant(mandant.getMandant());

                // track the lfdnr per personid
                TreeSet<PersonRecord> personRecordSet = personRecordMap.get(pr.getPersonid());
                if (personRecordSet == null) personRecordMap.put(pr.getPersonid(), personRecordSet = new TreeSet<>(PersonComparator.getInstance()));
                // lfdnr is the number of records already met for that id plus one, so it follows
                // input order, while the set itself is ordered by PersonComparator for validation.
                pr.setLfdnr(personRecordSet.size()+1L);
                personRecordSet.add(pr);
            }

            // Validates each person's records as one sequence of ranges; on failure the message is
            // prefixed with the person id and the error attributes are passed on.
            for (TreeSet<PersonRecord> prSet : personRecordMap.values()) {
                try {
                    validate(prSet,ValidateMode.INSERT);
                    validPersonen.add(prSet.first().getPersonid());
                } catch (ServiceValidationException e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Person \"");
                    sb.append(prSet.first().getPersonid() == null ? "?" : prSet.first().getPersonid());
                    sb.append("\": ").append(e.getMessage());
                    throw new ServiceValidationException(sb.toString(),e.getErrorAttributes().toArray(new String[0]));
                }
            }
        } else {
            // Without a person list, the stored persons stay and all of their ids count as valid.
            getAllPersonRecord(mandant).forEach(pr -> validPersonen.add(pr.getPersonid()));
        }

        // Valide gremien
        Set<String> validGremien = new TreeSet<>();
        if (gremienList!=null) {
            for(Gremium g:gremienList) {
                // The Mandant of the call overrides whatever the incoming Gremium carries;
                // validation runs in INSERT mode, so a Bezeichnung is required.
                g.setMandant(mandant.getMandant());

                try {
                    validate(g,ValidateMode.INSERT);
                    validGremien.add(g.getGremium());
                } catch (ServiceValidationException e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Gremium \"");
                    sb.append(g.getGremium() == null ? "?" : g.getGremium());
                    sb.append("\": ").append(e.getMessage());
                    throw new ServiceValidationException(sb.toString(),e.getErrorAttributes().toArray(new String[0]));
                }
            }
        } else {
            // Without a Gremien list, the stored Gremien count as valid.
            getAllGremien(mandant).forEach(g -> validGremien.add(g.getGremium()));
        }

        // Valide gremien funktionen
        Set<String> validGremienFunktionen = new TreeSet<>();
        if (gremienFunktionenList!=null) {
            for(GremienFunktion gf:gremienFunktionenList) {
                gf.setMandant(mandant.getMandant());

                try {
                    validate(gf,ValidateMode.INSERT);
                    validGremienFunktionen.add(gf.getFunktion());
                } catch (ServiceValidationException e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Funktion \"");
                    sb.append(gf.getFunktion() == null ? "?" : gf.getFunktion());
                    sb.append("\": ").append(e.getMessage());
                    throw new ServiceValidationException(sb.toString(),e.getErrorAttributes().toArray(new String[0]));
                }
            }
        } else {
            // Without a Funktionen list, the stored Funktionen count as valid.
            getAllGremienFunktionen(mandant).forEach(gf -> validGremienFunktionen.add(gf.getFunktion()));
        }

        // Valide Personenbesetzung
        for (PersonenRegisterEintrag pb:serviceProvider.getPersonenRegisterService().getAll(mandant)) {
            // Every existing register entry of the Mandant must name a valid person, Gremium and
            // Funktion; a single unmatched entry aborts the import before anything is deleted.
            if (!validPersonen.contains(pb.getPersonid())) throw new ServiceValidationException("Person-ID \"" + pb.getPersonid() + "\" für Personenregister erforderlich.");
            if (!validGremien.contains(pb.getGremium())) throw new ServiceValidationException("Gremium \"" + pb.getGremium() + "\" für Personenregister erforderlich.");
            if (!validGremienFunktionen.contains(pb.getFunktion())) throw new ServiceValidationException("Funktion \"" + pb.getFunktion() + "\" für Personenregister erforderlich.");
        }

        // Delete current Persons, insert new ones
        if (personenList != null) {
            PersonRecord person = new PersonRecord();
            person.setMandant(mandant.getMandant());

            // Removes all persons of the Mandant, then inserts the incoming records with their
            // assigned ids and lfdnr values; any failed insert raises a DatabaseException.
            SQLHelper.deleteSearchKey(getSql(), person, "MANDANT");

            List<PersonRecord> pResult = SQLHelper.batchInsert(getSql(), personenList);
            if (pResult != null && !pResult.isEmpty()) throw new DatabaseException("Fehler beim Abspeichern der Personen.");
        }

        // Delete all Gremien, insert new
        if (gremienList != null) {
            Gremium gremium = new Gremium();
            gremium.setMandant(mandant.getMandant());

            // Same replace-all step for Gremien.
            SQLHelper.deleteSearchKey(getSql(), gremium, "MANDANT");

            List<Gremium> gResult = SQLHelper.batchInsert(getSql(), gremienList);
            if (gResult != null && !gResult.isEmpty()) throw new DatabaseException("Fehler beim Abspeichern der Gremien.");
        }

        // Delete all Funktionen, insert new
        if (gremienFunktionenList != null) {
            GremienFunktion gremienFunktion = new GremienFunktion();
            gremienFunktion.setMandant(mandant.getMandant());

            // Same replace-all step for Funktionen.
            SQLHelper.deleteSearchKey(getSql(), gremienFunktion, "MANDANT");

            List<GremienFunktion> gfResult = SQLHelper.batchInsert(getSql(), gremienFunktionenList);
            if (gfResult != null && !gfResult.isEmpty()) throw new DatabaseException("Fehler beim Abspeichern der Funktionen.");
        }
    }

    /**
     * Check if the given record list is consistent
     * @param personRecordList
     * @param mode
     * @throws ServiceValidationException
     */
    private void validate(Collection<PersonRecord> personRecordList, ValidateMode mode) throws ServiceValidationException {
        // Holds the bis of the previous record, or the latest possible date when that bis was
        // open; it is null until the first record has been read.
        Date cmpDate = null;
        for (PersonRecord pr : personRecordList) {
            // Every record needs a Mandant and a personid and, unless deleting, a name; a von
            // after its own bis is refused before the sequence check.
            if (pr.getMandant()==null || pr.getMandant().isEmpty()) throw new ServiceValidationException("Mandant erforderlich.", "mandant");
            if (pr.getPersonid()==null || pr.getPersonid()==0) throw new ServiceValidationException("Personid erforderlich.", "personid");
            if (pr.getVon()!=null && pr.getBis()!=null && pr.getVon().compareTo(pr.getBis())>0) throw new ServiceValidationException("Von-Datum muss vor Bis-Datum liegen.", "von", "bis");
            if (mode!=ValidateMode.DELETE) {
                if (pr.getName()==null||pr.getName().isEmpty()) throw new ServiceValidationException("Name erforderlich.", "name");
            }
            // records must form a continuous sequence of von-bis ranges
            Date von = pr.getVon() != null ? pr.getVon() : new Date(Long.MIN_VALUE + (24 * 3600 * 1000));
            // The first record has nothing to compare against. After an open-ended bis, any
            // further record fails, because no von minus one day equals the latest possible date.
            // The day before is taken by the calendar, so a day of 23 or 25 hours fits too.
            Calendar vortag = Calendar.getInstance();
            // Takes one calendar day off von; a null von was replaced by a date one day above the
            // lowest possible millisecond, which leaves room for this step.
            vortag.setTime(von);
            vortag.add(Calendar.DATE, -1);
            // The previous bis must equal von minus one day exactly, to the millisecond, so times
            // of day must match. Example: bis 2020-06-30 followed by von 2020-07-01 passes, while
            // von 2020-07-02 leaves a gap and fails, as does any overlap.
            if (cmpDate != null && cmpDate.compareTo(vortag.getTime()) != 0)
                throw new ServiceValidationException("Von-Bis-Bereiche inkonsistent.", "von", "bis");
            cmpDate = pr.getBis() != null ? pr.getBis() : new Date(Long.MAX_VALUE);
        }
    }

    /**
     * Check if the given Gremium is valid
     * @param gremium
     * @throws ServiceValidationException
     */
    private void validate(Gremium gremium, ValidateMode mode) throws ServiceValidationException {
        // A Gremium needs a Mandant and a code; the Bezeichnung is required only outside DELETE
        // mode.
        if (gremium.getMandant()==null || gremium.getMandant().isEmpty()) throw new ServiceValidationException("Mandant erforderlich.", "mandant");
        if (gremium.getGremium()==null || gremium.getGremium().isEmpty()) throw new ServiceValidationException("Gremium erforderlich.", "gremium");
        if (mode!=ValidateMode.DELETE) {
            if (gremium.getBezeichnung()==null || gremium.getBezeichnung().isEmpty()) throw new ServiceValidationException("Bezeichnung erforderlich.", "bezeichnung");
        }
    }

    /**
     * Check if the given GremienFunktion is valid
     * @param gremienFunktion
     * @throws ServiceValidationException
     */
    private void validate(GremienFunktion gremienFunktion, ValidateMode mode) throws ServiceValidationException {
        // A Funktion needs a Mandant and a code; the Bezeichnung is required only outside DELETE
        // mode.
        if (gremienFunktion.getMandant()==null || gremienFunktion.getMandant().isEmpty()) throw new ServiceValidationException("Mandant erforderlich.", "mandant");
        if (gremienFunktion.getFunktion()==null || gremienFunktion.getFunktion().isEmpty()) throw new ServiceValidationException("Funktion erforderlich.", "funktion");
        if (mode!=ValidateMode.DELETE) {
            if (gremienFunktion.getBezeichnung() == null || gremienFunktion.getBezeichnung().isEmpty())
                throw new ServiceValidationException("Bezeichnung erforderlich.", "bezeichnung");
        }
    }
}
