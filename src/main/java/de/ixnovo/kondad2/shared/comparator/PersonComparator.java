/*
 * Orders person register records by person id, then validity start, validity end and running
 * number, so the records of one person appear together in date order. Missing dates sort before
 * set ones. One instance is shared through getInstance.
 */
package de.ixnovo.kondad2.shared.comparator;

import de.ixnovo.kondad2.pojo.PersonRecord;

import java.util.Comparator;

/**
 * Vergleicher für {@link PersonRecord}n.
 *
 */
public class PersonComparator implements Comparator<PersonRecord>
{
    // -- singleton -------------------------------------------------------------

    private static PersonComparator instance = null;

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
            // A null Von counts as earliest, e.g. a record with Von null sorts before one with Von
            // set.
            if (o1.getVon() == null && o2.getVon() == null)
                result = 0;
            else if (o1.getVon() == null)
                result = -1;
            else if (o2.getVon() == null)
                result = 1;
            else
                result = o1.getVon().compareTo(o2.getVon());

            if (result == 0)
            {
                // The same rule for Bis, reached only when Von tied: an open end sorts ahead of a
                // set end.
                if (o1.getBis() == null && o2.getBis() == null)
                    result = 0;
                else if (o1.getBis() == null)
                    result = -1;
                else if (o2.getBis() == null)
                    result = 1;
                else
                    result = o1.getBis().compareTo(o2.getBis());

                if (result == 0)
                {
                    // Final tie-breaker; LfdNr must be non-null here.
                    result = o1.getLfdnr().compareTo(o2.getLfdnr());
                }
            }
        }
        return result;
    }

    public synchronized static PersonComparator getInstance()
    {
        if (instance == null)
        {
            instance = new PersonComparator();
        }
        return instance;
    }
}
