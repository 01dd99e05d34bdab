package de.ixnovo.kondad2.shared.comparator;

import de.ixnovo.kondad2.pojo.BetriebJahr;

import java.util.Comparator;

/**
 * Vergleicht BetriebJahre nur nach Mandant und Betrieb: in einer sortierten Menge steht jeder
 * Betrieb einmal, gleich in welchem Konsolidierungsjahr.
 */
public class BetriebComparator implements Comparator<BetriebJahr>
{
   //-- singleton -------------------------------------------------------------

   private static BetriebComparator instance = null;

   // Methoden --------------------------------------------------------------------------------------------------------

   private BetriebComparator()
   { }

   /**
    * Vergleicht Betriebe nach Mandant und Betrieb.
    */
   @Override public int compare(BetriebJahr o1, BetriebJahr o2)
   {
      // The same reference, including two nulls, is equal. A single null sorts before every
      // non-null BetriebJahr.
      if (o1 == o2)
         return 0;

      if (o1 == null)
         return -1;

      if (o2 == null)
          return 1;

      // Mandant and Betrieb must be non-null or compareTo throws. The year is ignored, so two
      // years of one Betrieb compare as 0 and a TreeSet keeps only the first one added.
      int result = o1.getMandant().compareTo(o2.getMandant());
      if (result == 0)
          result = o1.getBetrieb().compareTo(o2.getBetrieb());
      return result;
   }

    /**
     * Liefert die einzige Instanz des Comparators. Diese Methode ist synchronisiert.
     *
     * @return Instanz des Comparators
     */
   public synchronized static BetriebComparator getInstance()
   {
      // Lazy creation. The method is synchronized so that concurrent first calls share one
      // instance.
      if (instance == null)
         instance = new BetriebComparator();

      return instance;
   }
}
