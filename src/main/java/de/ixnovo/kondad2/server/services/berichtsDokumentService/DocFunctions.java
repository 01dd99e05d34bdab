package de.ixnovo.kondad2.server.services.berichtsDokumentService;

import de.ixnovo.Basics.FormelException;
import de.ixnovo.Basics.FormelParserElement;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ErrorRowException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.kondad2.Const;
import de.ixnovo.kondad2.pojo.Ableitung;
import de.ixnovo.kondad2.pojo.AbstractDefaultMeldebogenKey;
import de.ixnovo.kondad2.pojo.Berichtsform;
import de.ixnovo.kondad2.pojo.Betragstyp;
import de.ixnovo.kondad2.pojo.BetriebJahr;
import de.ixnovo.kondad2.pojo.BetriebsKontenTree;
import de.ixnovo.kondad2.pojo.BetriebsKonto;
import de.ixnovo.kondad2.pojo.BetriebsStatus;
import de.ixnovo.kondad2.pojo.EigentumsAnteil;
import de.ixnovo.kondad2.pojo.GremienFunktion;
import de.ixnovo.kondad2.pojo.Gremium;
import de.ixnovo.kondad2.pojo.IBelegKopf;
import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.pojo.Mandant;
import de.ixnovo.kondad2.pojo.Meldebogen;
import de.ixnovo.kondad2.pojo.PeriodenStatus;
import de.ixnovo.kondad2.pojo.PersonRecord;
import de.ixnovo.kondad2.pojo.PersonenRegisterEintrag;
import de.ixnovo.kondad2.pojo.TeilBeleg;
import de.ixnovo.kondad2.server.ServiceProvider;
import de.ixnovo.kondad2.shared.comparator.BetriebJahrComparator;
import de.ixnovo.kondad2.shared.comparator.GremienFunktionComparator;
import de.ixnovo.kondad2.shared.comparator.GremiumComparator;
import de.ixnovo.kondad2.shared.comparator.PersonComparator;
import de.ixnovo.kondad2.shared.comparator.PersonNameComparator;
import de.ixnovo.kondad2.shared.comparator.PersonenRegisterEintragWrapperComparator;
import de.ixnovo.kondad2.shared.enumerations.Geschlecht;
import de.ixnovo.kondad2.shared.enumerations.KonsolidierungsArt;
import de.ixnovo.kondad2.shared.exception.LizenzException;
import de.ixnovo.spring.PojoHelper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class DocFunctions extends de.ixnovo.Office.word.DocFunctions {

    private final ServiceProvider serviceProvider;
    private final Mandant mandant;
    private final boolean nurFertigeBelege;

    private final TreeMap<String, BetriebJahr> betriebJahrMap;
    private final Map<String, Gremium> gremiumMap;
    private final Map<String, GremienFunktion> gremienFunktionMap;
    private final Map<Long, Set<PersonRecord>> personRecordMap;
    /**
     * One shared instance is returned by getPerson for personid 0. Callers must not modify it,
     * because every later caller would see the change.
     */
    private static PersonRecord nullPerson = new PersonRecord();
    private final Map<String, Map<String, Betragstyp>> betragsTypenJahrMap;

    static {
        nullPerson.setMandant("");
        nullPerson.setPersonid(0L);
        nullPerson.setLfdnr(0L);
        nullPerson.setVon(new Date(0));
        nullPerson.setBis(new Date(0));
        nullPerson.setName("");
        nullPerson.setGeschlecht(Geschlecht.D);
        nullPerson.setBeruf("");
        nullPerson.setArbeitgeber("");
        nullPerson.setSonstiges("");
    }

    public DocFunctions(ServiceProvider serviceProvider, Mandant mandant, boolean nurFertigeBelege) throws DatabaseException {
        this.serviceProvider = serviceProvider;
        this.mandant = mandant;
        this.nurFertigeBelege = nurFertigeBelege;

        // Keys are "betrieb|jahr". A TreeMap keeps them sorted so getBetriebefuerperson can take
        // year ranges with subMap. If a key occurs twice, the later record wins.
        betriebJahrMap = serviceProvider.getBetriebService().getAllBetriebJahre(mandant).stream()
                .collect(Collectors.toMap(b -> b.getBetrieb() + "|" + b.getKonsolidierungsjahr(), b -> b, (b1, b2) -> b2, TreeMap::new));

        gremiumMap = serviceProvider.getPersonenGremienFunktionenService().getAllGremien(mandant).stream()
                .collect(Collectors.toMap(Gremium::getGremium, g -> g, (g1, g2)-> g2, TreeMap::new));

        gremienFunktionMap = serviceProvider.getPersonenGremienFunktionenService().getAllGremienFunktionen(mandant).stream()
                .collect(Collectors.toMap(GremienFunktion::getFunktion, gf -> gf, (gf1, gf2)-> gf2, TreeMap::new));

        // Groups every PersonRecord of the Mandant by personid, so getPerson and getPre can look
        // them up in memory without further service calls.
        personRecordMap = new TreeMap<>();
        for(PersonRecord pr:serviceProvider.getPersonenGremienFunktionenService().getAllPersonRecord(mandant)) {
            Set<PersonRecord> personRecordList = personRecordMap.get(pr.getPersonid());
            if(personRecordList==null)
                personRecordMap.put(pr.getPersonid(), personRecordList=new TreeSet<>(Collections.reverseOrder(PersonComparator.getInstance())));
            personRecordList.add(pr);
        }

        betragsTypenJahrMap = new TreeMap<>();
        for(Konsolidierungsjahr konsJahr : serviceProvider.getPeriodenService().getAllKonsolidierungsJahre(mandant)){
            // Betragstypen are indexed per Konsolidierungsjahr string. Within a year, if a code
            // occurs twice, the first one loaded is kept.
            betragsTypenJahrMap.put(konsJahr.getKonsolidierungsJahr(),
                    serviceProvider.getBeziehungenService().getBetragstypen(konsJahr).stream()
                            .collect(Collectors.toMap(Betragstyp::getBetragstyp, bt -> bt, (k1, k2) -> k1, TreeMap::new)));
        }
    }

    /**
     * Liefert für einen Betrieb und ein Jahr das Betriebsobjekt
     * @param betrieb Betrieb
     * @param jahr Jahr
     * @return Betriebsobjekt
     * @throws DatabaseException
     */
    public BetriebJahr getBetrieb(String betrieb, String jahr) throws DatabaseException {
        Konsolidierungsjahr konsJahr = serviceProvider.getPeriodenService().getKonsolidierungsJahr(mandant, jahr);
        return serviceProvider.getBetriebService().get(konsJahr, betrieb);
    }

    /**
     * Liefert für einen Betrieb und ein Jahr das Betriebsobjekt
     * @param betrieb Betrieb
     * @param jahr Jahr
     * @return Betriebsobjekt
     * @throws DatabaseException
     */
    public BetriebJahr getBetrieb(String betrieb, BigDecimal jahr) throws DatabaseException {
        // The BigDecimal year is formatted with Const.DF_0000 so it has the same string form as
        // the jahr parameter of the String overload.
        return getBetrieb(betrieb, Const.DF_0000.format(jahr));
    }

    /**
     * Liefert die Liste der Betriebe, die einem Jahr und einer Person zugeordnet sind
     * @param jahr Jahr
     * @param personid Person Id
     * @return Liste von Betriebobjekten
     * @throws DatabaseException
     */
    public List<BetriebJahr> getBetriebe(String jahr, BigDecimal personid) throws DatabaseException {
        TreeSet<BetriebJahr> result = new TreeSet<>(BetriebJahrComparator.getInstance());

        // Looks up each register entry's Betrieb in the cached map. The key must use the same
        // "betrieb|jahr" format as betriebJahrMap. Duplicates collapse in the TreeSet under
        // BetriebJahrComparator.
        for(PersonenRegisterEintrag pre:serviceProvider.getPersonenRegisterService().getAll(mandant, personid.longValue()))
            result.add(betriebJahrMap.get(pre.getBetrieb()+"|"+jahr));

        return new ArrayList<>(result);
    }

    /**
     * Liefert die Liste der Betriebe, die einem Jahr und einer Person zugeordnet sind
     * @param jahr Jahr
     * @param personid Person Id
     * @return Liste von Betriebobjekten
     * @throws DatabaseException
     */
    public List<BetriebJahr> getBetriebe(BigDecimal jahr, String personid) throws DatabaseException {
        return getBetriebe(Const.DF_0000.format(jahr), new BigDecimal(personid));
    }

    /**
     * Liefert die Liste der Betriebe, die einem Jahr und einer Person zugeordnet sind
     * @param jahr Jahr
     * @param personid Person Id
     * @return Liste von Betriebobjekten
     * @throws DatabaseException
     */
    public List<BetriebJahr> getBetriebe(BigDecimal jahr, BigDecimal personid) throws DatabaseException {
        return getBetriebe(Const.DF_0000.format(jahr), personid);
    }

    /**
     * Liefert die Liste der Betriebe, die einem Jahr und einer Person zugeordnet sind
     * @param jahr Jahr
     * @param personid Person Id
     * @return Liste von Betriebobjekten
     * @throws DatabaseException
     */
    public List<BetriebJahr> getBetriebe(String jahr, String personid) throws DatabaseException {
        return getBetriebe(jahr, new BigDecimal(personid));
    }

    /**
     * Liefert die Liste der Betriebe, die einer Personn zugeordnet sind
     * @param personid Person Id
     * @return Liste von Betriebobjekten
     * @throws DatabaseException
     */
    public List<BetriebJahr> getBetriebefuerperson(BigDecimal personid) throws DatabaseException {
        TreeSet<BetriebJahr> result = new TreeSet<>(BetriebJahrComparator.getInstance());

        for(PersonenRegisterEintrag pre:serviceProvider.getPersonenRegisterService().getAll(mandant, personid.longValue())) {
            // An open start or end of the register entry is widened to "0000" or "9999", so the
            // range covers every loaded year on that side.
            String von = pre.getVon()==null?"0000":Const.SDF_yyyy.format(pre.getVon());
            String bis = pre.getBis()==null?"9999":Const.SDF_yyyy.format(pre.getBis());
            // Both bounds are inclusive and compared as strings. This only orders correctly for
            // four-digit years. Example: Betrieb "B1" with von in 2019 and bis in 2021 selects
            // keys "B1|2019" through "B1|2021".
            result.addAll(betriebJahrMap.subMap(pre.getBetrieb()+"|"+von, true, pre.getBetrieb()+"|"+bis, true).values());
        }

        return new ArrayList<>(result);
    }

    /**
     * Liefert die Liste der Betriebe, die einer Personn zugeordnet sind
     * @param personid Person Id
     * @return Liste von Betriebobjekten
     * @throws DatabaseException
     */
    public List<BetriebJahr> getBetriebefuerperson(String personid) throws DatabaseException {
        return getBetriebefuerperson(new BigDecimal(personid));
    }

    /**
     * Liefert die Liste der Betriebe, die einen Jahr zugeordnet sind
     * @param jahr Jahr
     * @return Liste von Betriebobjekten
     * @throws DatabaseException
     */
    public List<BetriebJahr> getBetriebefuerjahr(String jahr) throws DatabaseException, ServiceValidationException {
        // The list is copied first, so removeIf below does not change the list returned by the
        // service.
        List<BetriebJahr> result = new ArrayList<>(serviceProvider.getBetriebService().getAllBetriebJahre(mandant));
        result.removeIf(bj -> {
            // The "FREMD" Betrieb is never returned by the year queries.
            if(bj.getBetrieb().equals("FREMD"))
                return true;

            if(!bj.getKonsolidierungsjahr().equals(jahr))
                return true;

            return false;
        });
        return result;
    }

    /**
     * Liefert die Liste der Betriebe, die einen Jahr zugeordnet sind
     * @param jahr Jahr
     * @return Liste von Betriebobjekten
     * @throws DatabaseException
     */
    public List<BetriebJahr> getBetriebefuerjahr(BigDecimal jahr) throws DatabaseException, ServiceValidationException {
        return getBetriebefuerjahr(Const.DF_0000.format(jahr));
    }

    /**
     * Liefert die Liste der Betriebe, die einen Jahr zugeordnet sind
     * @param jahr Jahr
     * @param konsArten ArrayList&lt;String&gt; mit konsolidierungsArten, die gesucht werden sollen
     * @return Liste von Betriebobjekten
     * @throws DatabaseException
     */
    public List<BetriebJahr> getBetriebefuerjahr(String jahr, ArrayList<String> konsArten) throws DatabaseException, ServiceValidationException {
        Map<String, KonsolidierungsArt> konsArtenProBetriebJahr = serviceProvider.getBetriebService().getAllKonsolidierungsArtenPerBetriebJahr(mandant);
        // Removing through values() deletes the whole entry from the map. Afterwards the map only
        // holds "betrieb|jahr" keys whose KonsolidierungsArt name is in konsArten.
        konsArtenProBetriebJahr.values().removeIf(k -> !konsArten.contains(k.name()));

        List<BetriebJahr> result = new ArrayList<>(serviceProvider.getBetriebService().getAllBetriebJahre(mandant));
        result.removeIf(bj -> {
            if(bj.getBetrieb().equals("FREMD"))
                return true;

            if(!bj.getKonsolidierungsjahr().equals(jahr))
                return true;

            // The key has to be built exactly like the keys of konsArtenProBetriebJahr, which is
            // "betrieb|jahr".
            if(!konsArtenProBetriebJahr.containsKey(bj.getBetrieb()+"|"+bj.getKonsolidierungsjahr()))
                return true;

            return false;
        });
        return result;
    }

    /**
     * Liefert die Liste der Betriebe, die einen Jahr zugeordnet sind
     * @param jahr Jahr
     * @param kaList Komma-separierte Lister der KonsolidierungsArten, die gesucht werden sollen
     * @return Liste von Betriebobjekten
     * @throws DatabaseException
     */
    public List<BetriebJahr> getBetriebefuerjahr(String jahr, String kaList) throws DatabaseException, ServiceValidationException {
        // The -1 limit keeps empty fields. For example, "A,,B," becomes ["A", "", "B", ""], and an
        // empty kaList becomes [""].
        return getBetriebefuerjahr(jahr, new ArrayList<>(Arrays.asList(kaList.split(",", -1))));
    }

    /**
     * Liefert eine {@link de.ixnovo.kondad2.pojo.BetriebsKontenTree} für einen vorgegebenen
     * Betrieb und Jahr.
     *
     * @param betrieb Betrieb
     * @param jahr Jahr
     * @return {@link de.ixnovo.kondad2.pojo.BetriebsKontenTree} für den übergebenen Betrieb und Jahr
     * @throws DatabaseException
     */
    public BetriebsKontenTree getBKP(String betrieb, String jahr) throws DatabaseException, LizenzException, ServiceValidationException, ErrorRowException {
        // Fehler sammeln
        Map<Object, Throwable> errors = new LinkedHashMap<>();

        // Errors are collected into the map instead of stopping the load. They are thrown together
        // afterwards, so one call reports every failing entry.
        BetriebsKontenTree bkTree = getBKP2(betrieb, jahr, errors);

        // evtl. haben wir Fehler beim Befüllen der Bilanzierungskonten
        if(errors.size()>0) {
            // wir überreichen die Fehler, damit wir signalisieren, dass wir Fehler haben
            throw new ErrorRowException("Fehler in Funktion BKP", errors);
        }

        return bkTree;
    }

    /**
     * Liefert eine {@link de.ixnovo.kondad2.pojo.BetriebsKontenTree} für einen vorgegebenen
     * Betrieb und Jahr.
     * Hier werden zusätzlich die Fehler aus dem Laden des BKP gesammelt
     * (siehe {@link #getBKP(String betrieb, String jahr)}).
     *
     * @param betrieb Betrieb
     * @param jahr Jahr
     * @param errors Map in die eventuelle Fehler beim Laden der Werte eingetragen werden
     * @return {@link de.ixnovo.kondad2.pojo.BetriebsKontenTree} für den übergebenen Betrieb und Jahr
     * @throws DatabaseException
     */
    public BetriebsKontenTree getBKP2(String betrieb, String jahr, Map<Object, Throwable> errors) throws
            DatabaseException, LizenzException, ServiceValidationException  {

        // welche Berichtsformen gelten?
        List<String> bfList = serviceProvider.getBelegService().getAllBerichtsformen(mandant.getAppmode()).stream()
                .map(Berichtsform::getBerichtsForm).collect(Collectors.toList());

        // wir sammeln alle gültigen Belegperioden zusammen
        List<String> bpList = serviceProvider.getBelegService().getAllBelegPeriode(mandant).stream()
                .filter(bp -> (!nurFertigeBelege || bp.getStatus().equals("L") || bp.getStatus().equals("F"))
                        && bp.getKonsolidierungsJahr().compareTo(jahr)<=0)
                .map(bp -> bp.getBelegKey()+"|"+bp.getKonsolidierungsJahr()+"|"+bp.getPeriode())
                .collect(Collectors.toList());

        // BelegKey-to-Betrieb Map aufbauen
        Map<Long, String> belegKeyBetriebMap = serviceProvider.getBelegService().getAllBelege(mandant).stream()
                .filter(b -> b.getBetrieb().equals(betrieb))
                .collect(Collectors.toMap(IBelegKopf::getBelegKey, IBelegKopf::getBetrieb, (b1, b2) -> b1));

        // alle passenden Meldebögen holen
        List<Meldebogen> mbList = serviceProvider.getMeldebogenService().getAllMeldebogen(mandant).stream()
                .filter(mb -> bfList.contains(mb.getBerichtsForm())
                        && mb.getKonsolidierungsJahr().compareTo(jahr)<=0
                        && belegKeyBetriebMap.containsKey(mb.getBelegKey())
                        && bpList.contains(mb.getBelegKey()+"|"+mb.getKonsolidierungsJahr()+"|"+mb.getPeriode()))
                .collect(Collectors.toList());

        // Meldebogenpositionen holen je Betrieb/Jahr/Periode
        TreeMap<String, List<AbstractDefaultMeldebogenKey>> mbPerBjMap = new TreeMap<>();
        // Positions are grouped under "betrieb|jahr_periode". The "_" between year and period must
        // match the lookup key built in the PeriodenStatus loop below.
        List<AbstractDefaultMeldebogenKey> mbPosList = serviceProvider.getMeldebogenService().getMeldebogenPositionen(mbList);
        for(AbstractDefaultMeldebogenKey admk : mbPosList) {
            StringBuilder key = new StringBuilder();
            key.append(belegKeyBetriebMap.get(admk.getBelegKey())).append("|").append(admk.getKonsolidierungsJahr()).append("_")
            .append(admk.getPeriode());

            List<AbstractDefaultMeldebogenKey> mbl = mbPerBjMap.get(key.toString());
            if(mbl==null)
                mbPerBjMap.put(key.toString(), mbl=new ArrayList<>());

            mbl.add(admk);
        }

        Konsolidierungsjahr kj = serviceProvider.getPeriodenService().getKonsolidierungsJahr(mandant, jahr);
        BetriebJahr bj = serviceProvider.getBetriebService().get(kj, betrieb);

        // Values are loaded into a clone of the tree from the Betrieb service. loadValues
        // therefore works on this copy only.
        BetriebsKontenTree bkTree = PojoHelper.createPojoClone(serviceProvider.getBetriebService().getBetriebsKontenTree(bj));

        // MeldebogenPositionen aller Perioden sammeln
        List<AbstractDefaultMeldebogenKey> allAmdkList = new ArrayList<>();
        // Positions are collected in the order of getAllPeriodenStatus. Periods without positions
        // are skipped.
        for(PeriodenStatus ps:serviceProvider.getPeriodenService().getAllPeriodenStatus(mandant)) {
            List<AbstractDefaultMeldebogenKey> amdkList = mbPerBjMap.get(bkTree.getRoot().getBetrieb()+"|"+ps.getKonsolidierungsJahr()+"_"+ps.getPeriode());
            if(amdkList!=null)
                allAmdkList.addAll(amdkList);
        }

        // BKP aufbauen
        int count = 0;
        // Integer.valueOf throws NumberFormatException if jahr is not numeric. Each returned error
        // text gets a running count in its key, so several errors for the same Betrieb and year do
        // not overwrite each other. Passing null for errors drops the texts silently.
        for(String error:bkTree.loadValues(allAmdkList, Integer.valueOf(jahr), true)) {
            count++;
            if(errors!=null)
                errors.put(bkTree.getRoot().getBetrieb()+"/"+bkTree.getRoot().getKonsolidierungsJahr()+" ("+count+")", new Exception(error));
        }

        return bkTree;
    }

    /**
     * Diese Funktion liefert für ein Gremium seine Eigenschaften
     * @param gremium Gremium
     * @return Gremienobjekt
     * @throws DatabaseException
     */
    public Gremium getGremium(String gremium) throws DatabaseException {
        return serviceProvider.getPersonenGremienFunktionenService().getGremium(mandant, gremium);
    }

    /**
     * Liefert für einen Betrieb seine Gremien
     * @param betriebJahr Betriebsobjekt
     * @return List&lt;Gremium&gt;
     * @throws DatabaseException
     */
    public List<Gremium> getGremien(BetriebJahr betriebJahr) throws DatabaseException {
        TreeSet<Gremium> result = new TreeSet<>(GremiumComparator.getInstance());
        for(PersonenRegisterEintrag pre:serviceProvider.getPersonenRegisterService().getAll(betriebJahr))
            result.add(gremiumMap.get(pre.getGremium()));
        return new ArrayList<Gremium>(result);
    }

    /**
     * Diese Funktion liefert für eine Funktionskennung seine Eigenschaften
     * @param funktion Funktion
     * @return Funktionsobjekt
     * @throws DatabaseException
     */
    public GremienFunktion getFunktion(String funktion) throws DatabaseException {
        return serviceProvider.getPersonenGremienFunktionenService().getGremienFunktion(mandant, funktion);
    }

    /**
     * Liefert für einen Betrieb und ein Gremium die Funktionen
     * @param betriebJahr Betriebsobjekt
     * @param gremium Gremiumobjekt
     * @return List&lt;GremienFunktion&gt;
     * @throws DatabaseException
     */
    public List<GremienFunktion> getFunktionen(BetriebJahr betriebJahr, Gremium gremium) throws DatabaseException {
        TreeSet<GremienFunktion> result = new TreeSet<>(GremienFunktionComparator.getInstance());
        for(PersonenRegisterEintrag pre:serviceProvider.getPersonenRegisterService().getAll(betriebJahr, gremium))
            result.add(gremienFunktionMap.get(pre.getFunktion()));
        return new ArrayList<GremienFunktion>(result);
    }

    /**
     * Liefert für die Person ein Personenobjekt
     * @param personid Personid
     * @return Personobjekt
     * @throws DatabaseException
     */
    public PersonRecord getPerson(BigDecimal personid) throws DatabaseException {
        // A personid of 0 always yields the shared placeholder record, without looking at
        // personRecordMap.
        if(personid.compareTo(BigDecimal.ZERO)==0)
            return nullPerson;

        // Vergleichsdatum heute
        Date cmpDate = new Date();

        // Keeps records whose von lies strictly before now, or that have no von. The first one in
        // the set's reversed PersonComparator order is returned. If no record qualifies, the
        // result is null.
        List<PersonRecord> prList = new ArrayList<PersonRecord>(personRecordMap.get(personid.longValue()).stream()
                .filter(pr -> {
                    if(pr.getVon()!=null) {
                        // Stichtag liegt nach dem Datensatz
                        if(cmpDate.compareTo(pr.getVon())>0)
                            return true;
                        else
                            return false;
                    }
                    return true;
                })
                .collect(Collectors.toList()));

        if(!prList.isEmpty())
            return prList.get(0);

        return null;
    }

    /**
     * Liefert für die Person ein Personenobjekt
     * @param personid Personid
     * @return Personobjekt
     * @throws DatabaseException
     */
    public PersonRecord getPerson(String personid) throws DatabaseException {
        return getPerson(new BigDecimal(personid));
    }

    /**
     * Liefert alle Personen, die in einem Jahr gültige Datensätze haben
     * @param jahr Jahr
     * @return List&lt;PersonRecord&gt;
     * @throws DatabaseException
     */
    public List<PersonRecord> getPersonen(String jahr) throws DatabaseException, ParseException {
        // The year is expanded to 1 January and 31 December. These dates are passed to the service
        // as the validity range.
        Date von = Const.SDF_yyyyMMdd.parse(jahr+"0101");
        Date bis = Const.SDF_yyyyMMdd.parse(jahr+"1231");

        List<PersonRecord> result = new ArrayList<PersonRecord>(serviceProvider.getPersonenGremienFunktionenService().getAllPersonRecord(mandant, von, bis));
        // The result is ordered by PersonNameComparator, not by personid.
        result.sort(PersonNameComparator.getInstance());
        return result;
    }

    /**
     * Liefert alle Personen, die in einem Jahr gültige Datensätze haben
     * @param jahr Jahr
     * @return List&lt;PersonRecord&gt;
     * @throws DatabaseException
     */
    public List<PersonRecord> getPersonen(BigDecimal jahr) throws DatabaseException, ParseException {
        return getPersonen(Const.DF_0000.format(jahr));
    }

    /**
     * Liefert für einen Betrieb alle Personenregistereinträge
     * @param betriebJahr Betriebsobjekt
     * @return List&lt;PersonenRegisterEintragWrapper&gt;
     * @throws DatabaseException
     */
    public List<PersonenRegisterEintragWrapper> getPre(BetriebJahr betriebJahr) throws DatabaseException, ParseException {
        List<PersonenRegisterEintragWrapper> result = new ArrayList<>();

        // Vergleichsdatum Jahresultimo
        Date cmpDate = Const.SDF_yyyyMMdd.parse(betriebJahr.getKonsolidierungsjahr()+"1231");

        for(PersonenRegisterEintrag pre:serviceProvider.getPersonenRegisterService().getAll(betriebJahr)) {
            Gremium gremium = pre.getGremium()==null?null:gremiumMap.get(pre.getGremium());
            GremienFunktion funktion = pre.getFunktion()==null?null:gremienFunktionMap.get(pre.getFunktion());

            // An entry is kept if at least one of the person's records started before the year-end
            // cut-off or has no von.
            if(personRecordMap.get(pre.getPersonid()).stream().anyMatch(pr -> {
                if(pr.getVon()!=null) {
                    // Stichtag liegt nach dem Datensatz
                    if (cmpDate.compareTo(pr.getVon()) > 0)
                        return true;
                    else
                        return false;
                }
                return true;
            }))
                result.add(new PersonenRegisterEintragWrapper(pre, betriebJahr, gremium, funktion, personRecordMap));
        }

        // Entries are returned in PersonenRegisterEintragWrapperComparator order, not in service
        // order.
        result.sort(PersonenRegisterEintragWrapperComparator.getInstance());
        return result;
    }

    /**
     * Liefert für einen Betrieb in einem Gremium alle Personenregistereinträge
     * @param betriebJahr Betriebsobjekt
     * @param gremium Gremiumobjekt
     * @return List&lt;PersonenRegisterEintragWrapper&gt;
     * @throws DatabaseException
     */
    public List<PersonenRegisterEintragWrapper> getPre(BetriebJahr betriebJahr, Gremium gremium) throws DatabaseException, ParseException {
        List<PersonenRegisterEintragWrapper> result = new ArrayList<PersonenRegisterEintragWrapper>();

        // Vergleichsdatum Jahresultimo
        Date cmpDate = Const.SDF_yyyyMMdd.parse(betriebJahr.getKonsolidierungsjahr()+"1231");

        for(PersonenRegisterEintrag pre:serviceProvider.getPersonenRegisterService().getAll(betriebJahr, gremium)) {
            GremienFunktion funktion = pre.getFunktion()==null?null:gremienFunktionMap.get(pre.getFunktion());

            // This uses the same cut-off rule as getPre(BetriebJahr). The Gremium is passed
            // through from the parameter instead of looked up per entry.
            if(personRecordMap.get(pre.getPersonid()).stream().anyMatch(pr -> {
                if(pr.getVon()!=null) {
                    // Stichtag liegt nach dem Datensatz
                    if (cmpDate.compareTo(pr.getVon()) > 0)
                        return true;
                    else
                        return false;
                }
                return true;
            }))
                result.add(new PersonenRegisterEintragWrapper(pre, betriebJahr, gremium, funktion, personRecordMap));

        }
        result.sort(PersonenRegisterEintragWrapperComparator.getInstance());
        return result;
    }

    /**
     * Liefert für einen Betrieb in einem Gremium mit einer Funktion alle Personenregistereinträge
     * @param betriebJahr Betriebsobjekt
     * @param gremium Gremiumobjekt
     * @param funktion Funktionsobjekt
     * @return List&lt;PersonenRegisterEintragWrapper&gt;
     * @throws DatabaseException
     */
    public List<PersonenRegisterEintragWrapper> getPre(BetriebJahr betriebJahr, Gremium gremium, GremienFunktion funktion) throws DatabaseException, ParseException {
        List<PersonenRegisterEintragWrapper> result = new ArrayList<PersonenRegisterEintragWrapper>();

        // Vergleichsdatum Jahresultimo
        Date cmpDate = Const.SDF_yyyyMMdd.parse(betriebJahr.getKonsolidierungsjahr()+"1231");

        for(PersonenRegisterEintrag pre:serviceProvider.getPersonenRegisterService().getAll(betriebJahr, gremium, funktion)) {
            // This uses the same cut-off rule as getPre(BetriebJahr). Gremium and Funktion come
            // from the parameters.
            if(personRecordMap.get(pre.getPersonid()).stream().anyMatch(pr -> {
                if(pr.getVon()!=null) {
                    // Stichtag liegt nach dem Datensatz
                    if (cmpDate.compareTo(pr.getVon()) > 0)
                        return true;
                    else
                        return false;
                }
                return true;
            }))
                result.add(new PersonenRegisterEintragWrapper(pre, betriebJahr, gremium, funktion, personRecordMap));

        }
        result.sort(PersonenRegisterEintragWrapperComparator.getInstance());
        return result;
    }

    /**
     * Liefert für einen Betrieb für eine Person alle Personenregistereinträge
     * @param betriebJahr Betriebsobjekt
     * @param personid Person Id
     * @return List&lt;PersonenRegisterEintragWrapper&gt;
     * @throws DatabaseException
     */
    public List<PersonenRegisterEintragWrapper> getPre(BetriebJahr betriebJahr, BigDecimal personid) throws DatabaseException, ParseException {
        List<PersonenRegisterEintragWrapper> result = new ArrayList<PersonenRegisterEintragWrapper>();

        // Vergleichsdatum Jahresultimo
        Date cmpDate = Const.SDF_yyyyMMdd.parse(betriebJahr.getKonsolidierungsjahr()+"1231");

        for(PersonenRegisterEintrag pre:serviceProvider.getPersonenRegisterService().getAll(betriebJahr, personid.longValue())) {
            Gremium gremium = pre.getGremium()==null?null:gremiumMap.get(pre.getGremium());
            GremienFunktion funktion = pre.getFunktion()==null?null:gremienFunktionMap.get(pre.getFunktion());

            if(personRecordMap.get(pre.getPersonid()).stream().anyMatch(pr -> {
                if(pr.getVon()!=null) {
                    // Stichtag liegt nach dem Datensatz
                    if (cmpDate.compareTo(pr.getVon()) > 0)
                        return true;
                    else
                        return false;
                }
                return true;
            }))
                result.add(new PersonenRegisterEintragWrapper(pre, betriebJahr, gremium, funktion, personRecordMap));
        }
        result.sort(PersonenRegisterEintragWrapperComparator.getInstance());
        return result;
    }

    /**
     * Liefert für einen Betrieb für eine Person alle Personenregistereinträge
     * @param betriebJahr Betriebsobjekt
     * @param personid Person Id
     * @return List&lt;PersonenRegisterEintragWrapper&gt;
     * @throws DatabaseException
     */
    public List<PersonenRegisterEintragWrapper> getPre(BetriebJahr betriebJahr, String personid) throws DatabaseException, ParseException {
        return getPre(betriebJahr, new BigDecimal(personid));
    }

    /**
     * Liefert für einen Betrieb alle ausgehenden Beteiligungen
     * @param betriebJahr Betriebsobjekt
     * @return List&lt;EigentumsAnteil&gt;
     * @throws DatabaseException
     */
    public List<EigentumsAnteil> getToechter(BetriebJahr betriebJahr) throws DatabaseException, ServiceValidationException {
        return getToechter(betriebJahr, false);
    }

    /**
     * Liefert für einen Betrieb und einem Flag alle ausgehenden Beteiligungen
     * @param betriebJahr Betriebsobjekt
     * @param aggregiert Flag, ob die Beteiligungen aufaddiert werden sollen
     * @return List&lt;EigentumsAnteil&gt;
     * @throws DatabaseException
     */
    public List<EigentumsAnteil> getToechter(BetriebJahr betriebJahr, Boolean aggregiert) throws DatabaseException, ServiceValidationException {
        return getToechter(betriebJahr, aggregiert, false);
    }

    /**
     * Liefert für einen Betrieb und zwei Flags alle ausgehenden Beteiligungen
     * @param betriebJahr Betriebsobjekt
     * @param aggregiert Flag, ob die Beteiligungen aufaddiert werden sollen
     * @param sortiert Flag, ob die Beteiligungen sortiert werden sollen
     * @return List&lt;EigentumsAnteil&gt;
     * @throws DatabaseException
     */
    public List<EigentumsAnteil> getToechter(BetriebJahr betriebJahr, Boolean aggregiert, Boolean sortiert) throws DatabaseException, ServiceValidationException {
        return new ArrayList<EigentumsAnteil>(serviceProvider.getAnteileService().getAllToechter(betriebJahr, aggregiert, sortiert));
    }

    /**
     * Liefert für einen Betrieb alle eingehenden Beteiligungen
     * @param betriebJahr Betriebsobjekt
     * @return List&lt;EigentumsAnteil&gt;
     * @throws DatabaseException
     */
    public List<EigentumsAnteil> getMuetter(BetriebJahr betriebJahr) throws DatabaseException, ServiceValidationException {
        return getMuetter(betriebJahr, false);
    }

    /**
     * Liefert für einen Betrieb und einem Flag alle eingehenden Beteiligungen
     * @param betriebJahr Betriebsobjekt
     * @param aggregiert Flag, ob die Beteiligungen aufaddiert werden sollen
     * @return List&lt;EigentumsAnteil&gt;
     * @throws DatabaseException
     */
    public List<EigentumsAnteil> getMuetter(BetriebJahr betriebJahr, Boolean aggregiert) throws DatabaseException, ServiceValidationException {
        return getMuetter(betriebJahr, aggregiert, false);
    }

    /**
     * Liefert für einen Betrieb und zwei Flags alle eingehenden Beteiligungen
     * @param betriebJahr Betriebsobjekt
     * @param aggregiert Flag, ob die Beteiligungen aufaddiert werden sollen
     * @param sortiert Flag, ob die Beteiligungen sortiert werden sollen
     * @return List&lt;EigentumsAnteil&gt;
     * @throws DatabaseException
     */
    public List<EigentumsAnteil> getMuetter(BetriebJahr betriebJahr, Boolean aggregiert, Boolean sortiert) throws DatabaseException, ServiceValidationException {
        return new ArrayList<EigentumsAnteil>(serviceProvider.getAnteileService().getAllMuetter(betriebJahr, aggregiert, sortiert));
    }

    /**
     * Liefert für einen Betrieb einen Betriebsstatus
     * @param betriebJahr Betriebsobjekt
     * @return BetriebsStatus
     * @throws DatabaseException
     */
    public BetriebsStatus getBetriebsStatus(BetriebJahr betriebJahr) throws DatabaseException, ServiceValidationException {
        return serviceProvider.getBerechnungService().getBetriebsStatusZumJahresEnde(mandant, betriebJahr);
    }

    /**
     * Liefert für ein Jahr einen Betragstyp
     * @param jahr Jahr
     * @param betragsTyp Kurzcode des Betragtstypen
     * @return Betragsobjekt
     */
    public Betragstyp getBetragstyp(BigDecimal jahr, String betragsTyp) {
        // The year is used as plain text. 2023 gives "2023", but a value with a scale such as
        // 2023.0 gives "2023.0" and finds no entry.
        return getBetragstyp(jahr.toPlainString(), betragsTyp);
    }
    /**
     * Liefert für ein Jahr einen Betragstyp
     * @param jahr Jahr
     * @param betragsTyp Kurzcode des Betragtstypen
     * @return Betragsobjekt
     */
    public Betragstyp getBetragstyp(String jahr, String betragsTyp) {
        Betragstyp result = null;
        // An unknown year or an unknown code gives null, not an exception.
        Map<String, Betragstyp> betragsTypenMap = betragsTypenJahrMap.get(jahr);
        if(betragsTypenMap!=null)
            result = betragsTypenMap.get(betragsTyp);
        return result;
    }

    /**
     * Berechnet die Ableitungen im Kontext eines Betriebs und eines Jahres.
     * @param betrieb Betrieb
     * @param jahr Jahr (format yyyy)
     * @return Map&lt;String, Object&gt; gefüllt mit den Ergebnissen der Ableitungen
     * @throws DatabaseException
     */
    public Map<String, Object> getABL(String betrieb, String jahr) throws DatabaseException, LizenzException, ServiceValidationException, ErrorRowException {
        // A TreeMap, so the results come out sorted by Ableitung name.
        Map<String, Object> result = new TreeMap<String, Object>();
        // wir sammeln Fehler aus der Berechnung von Ableitungen
        Map<Object, Throwable> errors = new LinkedHashMap<>();

        // Values are evaluated once per TeilBeleg of Belegart "K1", in the order of this list.
        List<TeilBeleg> teilbelegList = serviceProvider.getBelegService().getBelegArt("K1").getTeilBelegList();

        // BKP für den Betrieb erzeugen
        BetriebsKontenTree bkTree = getBKP2(betrieb,jahr, errors);
        BetriebsKonto bkRoot = bkTree.getRoot();
        // This BetriebJahr is built from the tree root's Mandant, Betrieb and year and is used
        // only to fetch the Ableitungen.
        BetriebJahr bj = new BetriebJahr();
        bj.setMandant(bkRoot.getMandant());
        bj.setBetrieb(bkRoot.getBetrieb());
        bj.setKonsolidierungsjahr(bkRoot.getKonsolidierungsJahr());

        // alle Ableitungen holen
        Map<String, Ableitung> ableitungList = serviceProvider.getAbleitungService().getAllAbleitungen(bj).stream().collect(Collectors.toMap(Ableitung::getName, abl -> abl));

        // nur rechnen, wenn Ableitungen vorhanden sind
        if(!ableitungList.isEmpty()) {
            for (TeilBeleg tb : teilbelegList) {
                // The value key is the TeilBeleg key plus "_J_01". For example, TeilBeleg key
                // "K1POS" reads "K1POS_J_01".
                String bkKey = tb.getKey()+"_"+"J"+"_"+"01";
                // keine Werte im aktuellen Betriebsjahr?
                if (bkTree.getRoot().getValue(bkKey) == null)
                    // dann gehe bitte zum nächsten TeilBeleg
                    continue;

                // wir fügen alle Konten als Variablen hinzu
                HashMap<String,Object> localVars = new HashMap<String,Object>();
                // Every account becomes a variable, with missing values set to zero. If two
                // accounts produce the same upper-cased name, the one visited later wins.
                bkTree.getAllChildren().forEach(bk -> {
                    BigDecimal value = bk.getValue(bkKey);
                    if(value==null)
                        value=BigDecimal.ZERO;

                    StringBuilder sb = new StringBuilder();
                    if(bk.getAusweis()!=null) {
                        // Variablen werden mit Ausweis eingetragen und auf Großbuchstaben gesetzt
                        sb.append(bk.getKontenArt().getPrefix()).append(bk.getAusweis());
                    } else {
                        if(bk.getKonto()!=null) {
                            // Variablen werden mit Konto eingetragen
                            sb.append(bk.getKonto());
                        } else {
                            // ohne Konto und Ausweis wird ein Platzhalter verwendet
                            sb.append("?");
                        }
                    }
                    // Names are upper-cased, so formulas refer to accounts case-insensitively by
                    // this name.
                    localVars.put(sb.toString().toUpperCase(), value);
                });

                // This parse cache is shared by all formulas of one TeilBeleg.
                Hashtable<String,FormelParserElement> parsedFormulas = new Hashtable<>();

                // wir parsen die Formeln der Ableitungen und schieben sie in die lokale Variablen-Map
                for(Ableitung abl : ableitungList.values()) {
                    // gibt es eine gültige Formel
                    if(abl.getFormel()!=null && !abl.getFormel().isEmpty())
                        try {
                            // wir fügen die Formel-Referenz hinzu, die später berechnet wird
                            localVars.put(abl.getName(), FormelParserElement.getInstance(abl.getFormel(), null, parsedFormulas,true));
                        } catch (Exception e) {
                            // The running count in the key keeps every error entry distinct.
                            errors.put((errors.size()+1)+":"+bj.getBetrieb()+"-"+bj.getKonsolidierungsjahr(), e);
                        }
                }

                // wir berechnen jetzt alle Formeln und ersetzen dann die Referenz gegen den berechneten Wert
                int task = 0;
                // The iteration order of the HashMap is not defined. A formula that refers to
                // another Ableitung may see either its parsed reference or its computed value,
                // depending on what compute does with each. Replacing values through setValue is
                // allowed during this iteration.
                for(Map.Entry<String,Object> entry:localVars.entrySet()) {
                    if(entry.getValue() instanceof FormelParserElement) {
                        FormelParserElement fpe = (FormelParserElement)entry.getValue();
                        try {
                            // task is a running number passed to compute, one per formula
                            // evaluated in this TeilBeleg.
                            task++;
                            // Compute wirft Exceptions, z.B. bei undefinierten Variablen
                            fpe.compute(localVars, task);
                            // wir tauschen die Referenz durch den berechneten Wert aus
                            entry.setValue(fpe.asNativeValue());
                        } catch (Exception e) {
                            // fehlerhafte Werte werden auf null gesetzt und später entfernt
                            entry.setValue(null);
                            // wir merken uns den/die falschen Faktoren
                            if(e instanceof FormelException) {
                                // For a FormelException, the key also names the offending
                                // variable.
                                errors.put((errors.size()+1)+":"+bj.getBetrieb()+"-"+bj.getKonsolidierungsjahr()+"-"+((FormelException) e).getVariable(), e);
                            } else {
                                errors.put((errors.size()+1)+":"+bj.getBetrieb()+"-"+bj.getKonsolidierungsjahr(), e);
                            }
                        }
                    }
                }

                // wir entfernen Werte, die undefiniert sind
                localVars.entrySet().removeIf(e -> e.getValue()==null || !ableitungList.containsKey(e.getKey()));

                // wir kopieren die Werte in die Ausgabevariablen
                localVars.entrySet().forEach(e -> {
                    Object value = result.get(e.getKey());

                    // wenn wir einen BigDecimal vorfinden, dann addieren wir nur für POS und KOR
                    if((tb.getKey().equals("K1POS") || tb.getKey().equals("K1KOR")) && e.getValue() instanceof BigDecimal) {
                        // If the earlier entry for this name is not a BigDecimal, the new value
                        // replaces it instead of being added.
                        if(value instanceof BigDecimal)
                            result.put(e.getKey(), ((BigDecimal)value).add((BigDecimal)e.getValue()));
                        else
                            result.put(e.getKey(), e.getValue());
                    } else
                        // ansonsten überschreiben wir einfach
                        result.put(e.getKey(), e.getValue());
                });
            }
        }
        if(errors.size()>0) {
            // wir überreichen die Fehler, damit wir signalisieren, dass wir Fehler haben
            throw new ErrorRowException("Fehler in Funktion ABL", errors);
        }
        return result;
    }
}
