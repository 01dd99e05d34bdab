/*
 * Orders person records for a dialog: grouped by person id, then within one person the records in
 * the context's active list come first, then newest first by Bis, Von and running number. The
 * active list comes from a context that must be set through setContext before any two records with
 * the same person id are compared.
 */
package de.ixnovo.kondad2.shared.comparator;

import de.ixnovo.kondad2.client.personenGremienFunktionen.ContextPersonenGremienFunktionenVerwaltung;
import de.ixnovo.kondad2.pojo.PersonRecord;

import java.util.Comparator;

public class PersonDialogComparator implements Comparator<PersonRecord>
{
    //-- singleton -------------------------------------------------------------

    private static PersonDialogComparator instance = null;

    /**
     * Shared by every user of the single instance; setContext replaces it for all callers.
     */
    private ContextPersonenGremienFunktionenVerwaltung context;
    /**
     * Vergleicht Personenregisterdatensätze.
     */
    @Override public int compare(PersonRecord o1, PersonRecord o2)
    {
        if (o1 == o2)
            return 0;

        if (o1 == null)
            return -1;

        if (o2 == null)
            return 1;

        int result = o1.getPersonid().compareTo(o2.getPersonid());
        if (result == 0)
        {
            // List membership relies on PersonRecord's equals.
            boolean isPr1Act = context.actPersonRecordList.contains(o1);
            boolean isPr2Act = context.actPersonRecordList.contains(o2);

            if(!isPr1Act && isPr2Act)
                return 1;
            if(isPr1Act && !isPr2Act)
                return -1;

            // Swapped arguments give descending order; a null Bis still sorts first, ahead of
            // every set end date.
            if (o1.getBis() == null && o2.getBis() == null)
                result = 0;
            else if (o1.getBis() == null)
                result = -1;
            else if (o2.getBis() == null)
                result = 1;
            else
                result = o2.getBis().compareTo(o1.getBis());

            if (result == 0)
            {
                if (o1.getVon() == null && o2.getVon() == null)
                    result = 0;
                else if (o1.getVon() == null)
                    result = -1;
                else if (o2.getVon() == null)
                    result = 1;
                else
                    result = o2.getVon().compareTo(o1.getVon());

                if (result == 0)
                {
                    // Descending running number, so the highest LfdNr comes first on the last tie.
                    result = o2.getLfdnr().compareTo(o1.getLfdnr());
                }
            }
        }
        return result;
    }

    public void setContext(ContextPersonenGremienFunktionenVerwaltung context) {
        this.context = context;
    }

    public synchronized static PersonDialogComparator getInstance()
    {
        if (instance == null)
        {
            instance = new PersonDialogComparator();
        }
        return instance;
    }
}
