package de.ixnovo.kondad2.shared.comparator;

import de.ixnovo.kondad2.pojo.BetriebJahr;

import java.util.Comparator;

public class BetriebJahrComparator implements Comparator<BetriebJahr>
{
   //-- singleton -------------------------------------------------------------

   private static BetriebJahrComparator instance = null;

   // Methoden --------------------------------------------------------------------------------------------------------

   private BetriebJahrComparator()
   { }

   /**
    * Vergleicht Betriebe nach Mandant, Betrieb und, falls bei beiden gesetzt, Konsolidierungsjahr.
    */
   @Override public int compare(BetriebJahr o1, BetriebJahr o2)
   {
      // Identical references, including two nulls, compare equal.
      if (o1 == o2)
         return 0;

      if (o1 == null)
         return -1;
      
      if (o2 == null)
          return 1;

      int result = o1.getMandant().compareTo(o2.getMandant());
      if (result == 0) {
          result = o1.getBetrieb().compareTo(o2.getBetrieb());
          if (result == 0) {
              // When either year is missing the result stays 0, so an entry without a year ties
              // with every year of the same Mandant and Betrieb. This tie is not transitive:
              // A(2020) and B(null) tie, B(null) and C(2021) tie, yet A sorts before C.
              if(o1.getKonsolidierungsjahr() != null && o2.getKonsolidierungsjahr() != null)
                  result = o1.getKonsolidierungsjahr().compareTo(o2.getKonsolidierungsjahr());
          }
      }
      return result;
   }

    /**
     * Liefert die einzige Instanz des Comparators. Diese Methode ist synchronisiert.
     * Der Vergleicher verwendet immer die globale Instanz über alle Mandanten.
     *
     * @return Instanz des Comparatos
     */
   public synchronized static BetriebJahrComparator getInstance()
   {
      if (instance == null)
         instance = new BetriebJahrComparator();

      return instance;
   }
}
