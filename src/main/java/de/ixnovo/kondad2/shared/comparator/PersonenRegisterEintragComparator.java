package de.ixnovo.kondad2.shared.comparator;

import de.ixnovo.kondad2.Methods;
import de.ixnovo.kondad2.pojo.PersonRecord;
import de.ixnovo.kondad2.pojo.PersonenRegisterEintrag;
import de.ixnovo.kondad2.shared.enumerations.ViewMode;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Vergleicher für {@link PersonenRegisterEintrag}, abhängig von {@link ViewMode}.
 *
 * Es ist bei diesem Vergleicher im Gegensatz zu den anderen nicht möglich eine globale Instanz zu verwenden
 * da die unterschiedlichen Ansichten unterscheidlich zu sortieren sind.<br>
 * 
 */
public class PersonenRegisterEintragComparator implements Comparator<PersonenRegisterEintrag>
{
    // -- singleton -------------------------------------------------------------

    private static Map<ViewMode, PersonenRegisterEintragComparator> instanceMap = null;


    /**
     * mögliche Ansicht, nachAnsicht müssen die Personenregistereinträge für den
     * Vergleich kombiniert werden.
     */
    private final ViewMode viewMode;

    /**
     * A private copy filled by setPersonRecordList; an entry is only looked up, never changed.
     */
    private final Map<Long, PersonRecord> personRecordList;

    private PersonenRegisterEintragComparator(ViewMode viewMode)
    {
        this.viewMode = viewMode;
        personRecordList = new TreeMap<>();
    }

    /**
     * Zero-padding to ten digits makes numeric values order correctly as strings. Example: 42
     * becomes "0000000042", which sorts before "0000000100". Each instance has its own format,
     * used only under its lock, since DecimalFormat is not thread-safe.
     */
    private final Format nummernFormat = new DecimalFormat("0000000000");

    /**
     * Baut aus dem {@link PersonenRegisterEintrag} einen String, dessen Aufbau sich nach dem {@link ViewMode} richtet.
     *
     * @param pre der {@link PersonenRegisterEintrag} für den der String gebildet werden soll
     * @return der String
     */
    private synchronized String createSignature(PersonenRegisterEintrag pre)
    {
        // The signature is built anew on every compare call, so sorting n entries builds about
        // 2·n·log n strings.
        StringBuilder sb = new StringBuilder(210);
        String person = "";

        // Without a person ID, person stays "" and such entries sort before every named one.
        if (pre.getPersonid() != null)
        {
            PersonRecord pr = personRecordList.get(pre.getPersonid());
            if (pr != null)
            {
                // Upper-casing makes the name order case-insensitive.
                person = pr.getName().toUpperCase();
            }
            else
            {
                // An unknown ID falls back to its padded number. Digits sort before letters, so
                // such entries precede named persons.
                person = nummernFormat.format(pre.getPersonid() == null ? 0L : pre.getPersonid());
            }
        }

        // Betrieb and Gremium are padded to 50 characters and the person to 255 (the length of a
        // name) so each field starts at a fixed offset. Longer values break that alignment.
        if (viewMode == ViewMode.BGP) // Betrieb, Gremium ,Person
        {
            sb.append(Methods.padRight(pre.getBetrieb(), 50));
            sb.append(Methods.padRight(pre.getGremium(), 50));
            sb.append(Methods.padRight(person, 255));
        }
        else if (viewMode == ViewMode.PBG) // Person, Betrieb, Gremium
        {
            sb.append(Methods.padRight(person, 255));
            sb.append(Methods.padRight(pre.getBetrieb(), 50));
            sb.append(Methods.padRight(pre.getGremium(), 50));
        }

        // Funktion and Lfdnr close every signature as the final tie-breakers.
        sb.append(Methods.padRight(pre.getFunktion(), 50));
        sb.append(nummernFormat.format(pre.getLfdnr() == null ? 0L : pre.getLfdnr()));

        return sb.toString();
    }

    /**
     * Vergleicht {@link PersonenRegisterEintrag}.
     */
    @Override public int compare(PersonenRegisterEintrag o1, PersonenRegisterEintrag o2)
    {
        if (o1 == o2)
            return 0;

        if (o1 == null)
            return -1;

        if (o2 == null)
            return 1;

        // Equal signatures give 0, so entries that differ only in fields outside the signature
        // count as equal.
        return createSignature(o1).compareTo(createSignature(o2));
    }

    /**
     * Übergibt die Liste der Personen. Die Liste wird lokal gespeichert.
     *
     * @param personRecordList Personen nach Personen-ID
     */
    public synchronized void setPersonRecordList(Map<Long, PersonRecord> personRecordList)
    {
        // The map is copied, not kept, so later changes to the caller's map have no effect.
        this.personRecordList.clear();
        this.personRecordList.putAll(personRecordList);
    }

    /**
     * Liefert die einzige Instanz des Comparators. Diese Methode ist synchronisiert.
     *
     * @param viewMode der {@link ViewMode} für den die Instanz gehört
     * @return Instanz des Comparatos
     */
    public synchronized static PersonenRegisterEintragComparator getInstance(ViewMode viewMode)
    {
        // There is one instance per ViewMode, each with its own person list, so every mode must be
        // given the list.
        if (instanceMap == null)
        {
            instanceMap = new TreeMap<>();
        }
        PersonenRegisterEintragComparator instance = instanceMap.get(viewMode);
        if (instance == null)
        {
            // The assignment inside put both stores and returns the new instance.
            instanceMap.put(viewMode, instance = new PersonenRegisterEintragComparator(viewMode));
        }

        return instance;
    }
}
