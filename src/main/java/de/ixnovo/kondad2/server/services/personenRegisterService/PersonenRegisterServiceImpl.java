/*
 * Reads and writes personnel register entries through SQLHelper, choosing a named search key from
 * the fields a caller supplies. Lookups tied to a BetriebJahr pass their rows through filterPre,
 * so only entries overlapping the consolidation year remain; Mandant lookups return every row. All
 * read results are held in the personenRegister cache, and every write method clears that cache
 * entirely. Insert and import first draw a running number through initLfdNr, which must come
 * before validate because validate rejects an entry without one. Both depend on serviceProvider
 * having been set.
 */
package de.ixnovo.kondad2.server.services.personenRegisterService;

import de.ixnovo.Annotations.Table;
import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.Const;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.GremienFunktion;
import de.ixnovo.kondad2.pojo.Gremium;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.NumberKeyValue;
import de.ixnovo.kondad2.pojo.PersonenRegisterEintrag;
import de.ixnovo.kondad2.server.AbstractKondadServiceImpl;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.kondad2.shared.enumerations.ValidateMode;
import de.ixnovo.spring.AnnotationHelper;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;

public class PersonenRegisterServiceImpl extends AbstractKondadServiceImpl implements PersonenRegisterService {
	/**
	 * Injected through the setter. Insert and import dereference it to draw running numbers, and
	 * import also uses it to load reference data, so it must be set before either runs.
	 */
	private ServiceProvider serviceProvider;

	public void setServiceProvider(ServiceProvider serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	@Override
	@Cacheable("personenRegister")
	public List<PersonenRegisterEintrag> getAll(Mandant mandant)
		throws DatabaseException {
		PersonenRegisterEintrag search = new PersonenRegisterEintrag();
		search.setMandant(mandant.getMandant());
		// No year filter here: every entry of the Mandant is returned, whatever its validity
		// period.
		return SQLHelper.selectAllSearchKey(getSql(), search, "MANDANT");
	}

    @Override
    @Cacheable("personenRegister")
    public List<PersonenRegisterEintrag> getAll(BetriebJahr betriebJahr)
        throws DatabaseException {
        PersonenRegisterEintrag search = new PersonenRegisterEintrag();
        search.setMandant(betriebJahr.getMandant());
        search.setBetrieb(betriebJahr.getBetrieb());
        // The query matches on Mandant and Betrieb only, so it returns entries of all years; the
        // narrowing to one year happens afterwards in filterPre.
        return filterPre(betriebJahr, SQLHelper.selectAllSearchKey(getSql(), search, "MANDANT_BETRIEB"));
    }

    @Override
    @Cacheable("personenRegister")
    public List<PersonenRegisterEintrag> getAll(BetriebJahr betriebJahr, Gremium gremium)
        throws DatabaseException {
        PersonenRegisterEintrag search = new PersonenRegisterEintrag();
        search.setMandant(betriebJahr.getMandant());
        search.setBetrieb(betriebJahr.getBetrieb());
        search.setGremium(gremium.getGremium());
        return filterPre(betriebJahr, SQLHelper.selectAllSearchKey(getSql(), search, "MANDANT_BETRIEB_GREMIUM"));
    }

    @Override
    @Cacheable("personenRegister")
    public List<PersonenRegisterEintrag> getAll(BetriebJahr betriebJahr, Gremium gremium, GremienFunktion funktion)
        throws DatabaseException {
        PersonenRegisterEintrag search = new PersonenRegisterEintrag();
        search.setMandant(betriebJahr.getMandant());
        search.setBetrieb(betriebJahr.getBetrieb());
        search.setGremium(gremium.getGremium());
        search.setFunktion(funktion.getFunktion());
        return filterPre(betriebJahr, SQLHelper.selectAllSearchKey(getSql(), search, "MANDANT_BETRIEB_GREMIUM_FUNKTION"));
    }

    @Override
    @Cacheable("personenRegister")
    public List<PersonenRegisterEintrag> getAll(Mandant mandant, Long personid)
        throws DatabaseException {
        PersonenRegisterEintrag search = new PersonenRegisterEintrag();
        search.setMandant(mandant.getMandant());
        search.setPersonid(personid);
        // Like the Mandant lookup, this one is not narrowed to a year.
        return SQLHelper.selectAllSearchKey(getSql(), search, "MANDANT_PERSON");
    }

    @Override
    @Cacheable("personenRegister")
    public List<PersonenRegisterEintrag> getAll(BetriebJahr betriebJahr, Long personid)
        throws DatabaseException {
        PersonenRegisterEintrag search = new PersonenRegisterEintrag();
        search.setMandant(betriebJahr.getMandant());
        search.setBetrieb(betriebJahr.getBetrieb());
        search.setPersonid(personid);
        return filterPre(betriebJahr, SQLHelper.selectAllSearchKey(getSql(), search, "MANDANT_BETRIEB_PERSON"));
    }

    // Removes entries whose validity period does not overlap the consolidation year.
    private List<PersonenRegisterEintrag> filterPre(BetriebJahr betriebJahr, List<PersonenRegisterEintrag> preList) {
		// Builds the year window from the Konsolidierungsjahr: for year Y it runs from Y0101 to
		// Y1231. A missing von or bis counts as open, so an entry is dropped only if it starts
		// after the window or ends before it. An entry valid from Y-2 with no end is kept, while
		// one ending in Y-1 is dropped.
		try {
			Date startDate = Const.SDF_yyyyMMdd.parse(betriebJahr.getKonsolidierungsjahr()+"0101");
			Date endDate = Const.SDF_yyyyMMdd.parse(betriebJahr.getKonsolidierungsjahr()+"1231");

			// removeIf changes the list returned by SQLHelper in place, and that same list is
			// returned.
			preList.removeIf(pre ->
					(pre.getVon() != null && pre.getVon().compareTo(endDate) > 0) ||
			        (pre.getBis() != null && pre.getBis().compareTo(startDate) < 0));
        } catch (Exception e) {
			// If parsing fails, the error is only logged and the list comes back unfiltered, so
			// callers can receive entries outside the year.
			B2Protocol.getInstance().error(e);
		}

		return preList;
	}

	@Override
	@Transactional
	@CacheEvict(cacheNames = "personenRegister", allEntries = true)
	public PersonenRegisterEintrag insertPersonenRegisterEintrag(PersonenRegisterEintrag personenRegisterEintrag)
		throws DatabaseException, ServiceValidationException {
		// The running number is drawn before validation because validate requires lfdnr, so a
		// number is drawn even when validation then rejects the entry. The entry's Mandant must
		// already be set, since it keys the counter.
		initLfdNr(personenRegisterEintrag);
		validate(personenRegisterEintrag, ValidateMode.INSERT);
		try {
			SQLHelper.insert(getSql(), personenRegisterEintrag);
		} catch (Throwable e) {
			// A duplicate primary key becomes a validation message; any other failure is rethrown
			// unchanged.
			if (getSql().isDuplicateKey(e)) {
				throw new ServiceValidationException("Registereintrag ist bereits vorhanden.");
			}
			throw e;
		}
		return PojoHelper.createPojoClone(personenRegisterEintrag);
	}

	@Override
	@Transactional
	@CacheEvict(cacheNames = "personenRegister", allEntries = true)
	public PersonenRegisterEintrag updatePersonenRegisterEintrag(PersonenRegisterEintrag personenRegisterEintrag)
		throws DatabaseException, ServiceValidationException {
		validate(personenRegisterEintrag, ValidateMode.UPDATE);
		// updatePrimaryKey returns the number of rows changed. Zero means no row matched the key,
		// which is reported as a validation error rather than passing silently.
		int i = SQLHelper.updatePrimaryKey(getSql(), personenRegisterEintrag);
		if (i==0) {
			throw new ServiceValidationException("Registereintrag nicht gefunden.");
		}
		return personenRegisterEintrag;
	}

	@Override
	@Transactional
	@CacheEvict(cacheNames = "personenRegister", allEntries = true)
	public void deletePersonenRegisterEintrag(PersonenRegisterEintrag personenRegisterEintrag)
		throws DatabaseException, ServiceValidationException {
		// DELETE mode checks only the Mandant, so the other fields may be empty; which of them are
		// filled decides below how wide the delete is.
		validate(personenRegisterEintrag, ValidateMode.DELETE);
		boolean isBetrieb = personenRegisterEintrag.getBetrieb() != null && !personenRegisterEintrag.getBetrieb().isEmpty();
		boolean isGremium = personenRegisterEintrag.getGremium() != null && !personenRegisterEintrag.getGremium().isEmpty();
		boolean isPerson = personenRegisterEintrag.getPersonid() != null && personenRegisterEintrag.getPersonid()!=0L;
		// Chooses the delete scope from the filled fields. Betrieb alone removes all of that
		// Betrieb's entries, and Betrieb plus Gremium narrows this to one Gremium. A person alone
		// removes all of that person's entries in the Mandant, and all three together delete one
		// row by primary key. Any other combination, such as Gremium alone or Betrieb with a
		// person but no Gremium, deletes nothing and raises no error.
		if (isBetrieb && !isGremium && !isPerson) {
			SQLHelper.deleteSearchKey(getSql(), personenRegisterEintrag,"MANDANT_BETRIEB");
		} else if (isBetrieb && isGremium && !isPerson) {
			SQLHelper.deleteSearchKey(getSql(), personenRegisterEintrag,"MANDANT_BETRIEB_GREMIUM");
		} else if (!isBetrieb && !isGremium && isPerson) {
			SQLHelper.deleteSearchKey(getSql(), personenRegisterEintrag, "MANDANT_PERSON");
		} else if (isBetrieb && isGremium && isPerson) {
			SQLHelper.deletePrimaryKey(getSql(), personenRegisterEintrag);
		}
	}

	@Override
	@Transactional
	@CacheEvict(cacheNames = "personenRegister", allEntries = true)
	public void deleteAllPersonenRegisterEintrag(BetriebJahr betriebJahr) throws DatabaseException, ServiceValidationException {
		PersonenRegisterEintrag search = new PersonenRegisterEintrag();
		search.setMandant(betriebJahr.getMandant());
		search.setBetrieb(betriebJahr.getBetrieb());
		// The key has no year part, so this removes the Betrieb's entries for every year, not just
		// the year in betriebJahr.
		SQLHelper.deleteSearchKey(getSql(), search, "MANDANT_BETRIEB");
	}

	@Override
	@Transactional
	@CacheEvict(cacheNames = "personenRegister", allEntries = true)
	public void importPersonenRegisterEintraege(Mandant mandant, List<PersonenRegisterEintrag> personenRegisterEintragList) throws DatabaseException, ServiceValidationException {
		// Reference sets are loaded once per import from the Mandant's Betriebe, Gremien,
		// functions and persons; each entry is checked against them below.
		Set<String> betriebList = new TreeSet<>();
		serviceProvider.getBetriebService().getAllBetriebJahre(mandant).forEach(bj->betriebList.add(bj.getBetrieb()));
		Set<String> gremienList = new TreeSet<>();
		serviceProvider.getPersonenGremienFunktionenService().getAllGremien(mandant).forEach(g->gremienList.add(g.getGremium()));
		Set<String> gremienFunktionenList = new TreeSet<>();
		serviceProvider.getPersonenGremienFunktionenService().getAllGremienFunktionen(mandant).forEach(gf->gremienFunktionenList.add(gf.getFunktion()));
		Set<Long> personenList = new TreeSet<>();
		serviceProvider.getPersonenGremienFunktionenService().getAllPersonRecord(mandant).forEach( p->personenList.add(p.getPersonid()));

		for(PersonenRegisterEintrag pre : personenRegisterEintragList) {
			// The Mandant is overwritten from the argument before initLfdNr runs, because the
			// running-number counter is keyed by it.
			pre.setMandant(mandant.getMandant());
			initLfdNr(pre);
			try {
				// validate runs first so that a null Betrieb, Gremium or person id is rejected
				// before it reaches the TreeSet lookups, which throw on null.
				validate(pre, ValidateMode.INSERT);
				if (!betriebList.contains(pre.getBetrieb())) {
					throw new ServiceValidationException("Betrieb \"" + pre.getBetrieb() + "\" nicht vorhanden.", "betrieb");
				}
				if (!gremienList.contains(pre.getGremium())) {
					throw new ServiceValidationException("Gremium \"" + pre.getGremium() + "\" nicht vorhanden.", "gremium");
				}
				if (!personenList.contains(pre.getPersonid())) {
					throw new ServiceValidationException("Person mit der ID \"" + Const.DF_00000.format(pre.getPersonid()) + "\" nicht vorhanden.", "person");
				}
				if (pre.getFunktion()!= null && !gremienFunktionenList.contains(pre.getFunktion())) {
					throw new ServiceValidationException("Funktion \"" + pre.getFunktion() + "\" nicht vorhanden.", "funktion");
				}
			} catch (ServiceValidationException e) {
				// The first invalid entry aborts the whole import. Its message is prefixed with
				// Betrieb/Gremium/Funktion/person, using ? for any missing part, and the original
				// error attributes are passed on.
				StringBuilder sb = new StringBuilder();
				sb.append("Registereintrag \"");
				sb.append(pre.getBetrieb() != null ? pre.getBetrieb() : "?").append("/");
				sb.append(pre.getGremium() != null ? pre.getGremium() : "?").append("/");
				sb.append(pre.getFunktion() != null ? pre.getFunktion() : "?").append("/");
				sb.append(pre.getPersonid() != null ? Const.DF_00000.format(pre.getPersonid()) : "?");
				sb.append("\": ").append(e.getMessage());

				throw new ServiceValidationException(sb.toString(), e.getErrorAttributes().toArray(new String[0]));
			}
			// A zero Bezuege value is stored as null; a non-zero value is kept.
			if (pre.getBezuege() != null && pre.getBezuege().signum()==0) {
				pre.setBezuege(null);
			}
		}
		PersonenRegisterEintrag personenRegisterEintrag = new PersonenRegisterEintrag();
		personenRegisterEintrag.setMandant(mandant.getMandant());
		// The Mandant's existing entries are deleted only after every entry has passed the checks,
		// so an invalid list leaves stored data as it was. This delete makes the import a full
		// replacement rather than a merge.
		SQLHelper.deleteSearchKey(getSql(), personenRegisterEintrag, "MANDANT");
		List<PersonenRegisterEintrag> pResult = SQLHelper.batchInsert(getSql(), personenRegisterEintragList);
		// batchInsert hands back a list, and any non-empty result is treated as a failed save.
		if (pResult!=null && !pResult.isEmpty()) {
			throw new DatabaseException("Fehler beim Abspeichern der Registereinträge.");
		}
	}

	private void validate(PersonenRegisterEintrag personenRegisterEintrag, ValidateMode mode) throws ServiceValidationException {
		// Mandant is required in every mode. The checks run in this order, so only the first
		// missing field is reported.
		if (personenRegisterEintrag.getMandant() == null || personenRegisterEintrag.getMandant().isEmpty()) {
			throw new ServiceValidationException("Mandant erforderlich.", "mandant");
		}
		if (mode==ValidateMode.DELETE) return;
		if (personenRegisterEintrag.getBetrieb() == null || personenRegisterEintrag.getBetrieb().isEmpty()) {
			throw new ServiceValidationException("Betrieb erforderlich.", "betrieb");
		}
		if (personenRegisterEintrag.getGremium() == null || personenRegisterEintrag.getGremium().isEmpty()) {
			throw new ServiceValidationException("Gremium erforderlich.", "gremium");
		}
		if (personenRegisterEintrag.getPersonid() == null || personenRegisterEintrag.getPersonid()==0) {
			throw new ServiceValidationException("Person erforderlich.", "person");
		}
		if (personenRegisterEintrag.getLfdnr() == null) {
			throw new ServiceValidationException("LfdNr erforderlich.", "lfdnr");
		}
		if (personenRegisterEintrag.getFunktion() == null || personenRegisterEintrag.getFunktion().isEmpty()) {
			throw new ServiceValidationException("Funktion erforderlich.", "funktion");
		}
		// Both dates are optional. Equal dates pass; only a von later than bis is rejected.
		if (personenRegisterEintrag.getVon()!=null && personenRegisterEintrag.getBis()!=null) {
			if (personenRegisterEintrag.getVon().compareTo(personenRegisterEintrag.getBis()) > 0) {
				throw new ServiceValidationException("Von-Datum muss vor dem Bis-Datum liegen.", "von", "bis");
			}
		}
	}

	private void initLfdNr(PersonenRegisterEintrag personenRegisterEintrag) throws DatabaseException, ServiceValidationException {
		// The counter is keyed by the table name from the entry class's Table annotation and by
		// the Mandant, so running numbers are counted per Mandant within this table.
		// updateNextNumber returns the number that is then stored as lfdnr.
		Table table = AnnotationHelper.getTableAnnotation(personenRegisterEintrag.getClass());
		NumberKeyValue numberKeyValue = new NumberKeyValue();
		numberKeyValue.setTabelle(table.name());
		numberKeyValue.setKey1(personenRegisterEintrag.getMandant());
		numberKeyValue = serviceProvider.getNumberKeyValueService().updateNextNumber(numberKeyValue);
		personenRegisterEintrag.setLfdnr(numberKeyValue.getNumberValue());
	}
}
