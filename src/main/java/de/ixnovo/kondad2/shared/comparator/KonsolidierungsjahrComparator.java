/*
 * Orders Konsolidierungsjahr objects by Mandant, then by year, through one lazily created shared
 * instance.
 */
package de.ixnovo.kondad2.shared.comparator;

import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;

import java.util.Comparator;

/**
 * Vergleicht Konsolidierungsjahre nach Mandant und Jahr.
 */
public class KonsolidierungsjahrComparator implements Comparator<Konsolidierungsjahr>
{
   //-- singleton -------------------------------------------------------------

   private static KonsolidierungsjahrComparator instance = null;

   // Methoden --------------------------------------------------------------------------------------------------------

   private KonsolidierungsjahrComparator()
   { }

   @Override public int compare(Konsolidierungsjahr o1, Konsolidierungsjahr o2)
   {
      // Identical references, two nulls included, are equal without calling any getter.
      if (o1 == o2)
         return 0;

      // Null sorts before any non-null element.
      if (o1 == null)
         return -1;

      if (o2 == null)
          return 1;

      // The year decides only when Mandant ties; neither getter may return null, since compareTo
      // is called on its result.
      int result = o1.getMandant().compareTo(o2.getMandant());
      if (result == 0)
          result = o1.getKonsolidierungsJahr().compareTo(o2.getKonsolidierungsJahr());
      return result;
   }

    /**
     * Liefert die einzige Instanz des Comparators. Diese Methode ist synchronisiert.
     *
     * @return Instanz des Comparators
     */
   public synchronized static KonsolidierungsjahrComparator getInstance()
   {
      // Synchronization stops concurrent first calls from creating two instances.
      if (instance == null)
         instance = new KonsolidierungsjahrComparator();

      return instance;
   }
}
