/*
 * Orders LizenzV2Jahr entries by their Jahr alone, through one shared instance from getInstance.
 */
package de.ixnovo.kondad2.shared.comparator;

import de.ixnovo.kondad2.pojo.LizenzV2Jahr;

import java.util.Comparator;

public class LizenzV2JahrComparator implements Comparator<LizenzV2Jahr>
{
    // -- singleton -------------------------------------------------------------

    private static LizenzV2JahrComparator instance = null;

    /**
     * Private, so getInstance is the only way to obtain the comparator.
     */
    private LizenzV2JahrComparator()
    {
    }

    /**
     * Two nulls are equal, a single null sorts first, and a Jahr that is null throws.
     */
    @Override
    public int compare(final LizenzV2Jahr o1, final LizenzV2Jahr o2)
    {
        if(o1 == o2)
            return 0;
        else if(o1 == null)
            return -1;
        else if(o2 == null)
            return 1;
        else
            return o1.getJahr().compareTo(o2.getJahr());
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances; later calls return
     * the same object.
     */
    public synchronized static LizenzV2JahrComparator getInstance()
    {
        if (instance == null)
            instance = new LizenzV2JahrComparator();

        return instance;
    }
}
