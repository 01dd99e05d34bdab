/*
 * Orders EigentumsAnteil objects by a four-part key, consulting each later part only on a tie,
 * through one lazily created shared instance.
 */
package de.ixnovo.kondad2.shared.comparator;

import de.ixnovo.kondad2.pojo.EigentumsAnteil;

import java.util.Comparator;

/**
 * Vergleicht Eigentumsanteile nach ihrem Schlüssel: Mandant, Betrieb, Tranche und lfd. Nummer.
 */
public class EigentumsAnteilComparator implements Comparator<EigentumsAnteil>
{
   //-- singleton -------------------------------------------------------------

   private static EigentumsAnteilComparator instance = null;

   // Methoden --------------------------------------------------------------------------------------------------------

   private EigentumsAnteilComparator()
   { }

   @Override public int compare(EigentumsAnteil o1, EigentumsAnteil o2)
   {
      if (o1 == o2)
         return 0;

      // Null sorts before any non-null element; two nulls have already returned 0 above.
      if (o1 == null)
         return -1;

      if (o2 == null)
          return 1;

      // The getters must not return null, as compareTo is called on their results directly; Lfdnr
      // is read only when Mandant, Betrieb and Tranche all tie.
      int result = o1.getMandant().compareTo(o2.getMandant());
      if (result == 0) {
          result = o1.getBetrieb().compareTo(o2.getBetrieb());
          if (result == 0) {
              result = o1.getTranche().compareTo(o2.getTranche());
              if (result == 0)
                  result = o1.getLfdnr().compareTo(o2.getLfdnr());
          }
      }
      return result;
   }

    /**
     * Liefert die einzige Instanz des Comparators. Diese Methode ist synchronisiert.
     *
     * @return Instanz des Comparators
     */
   public synchronized static EigentumsAnteilComparator getInstance()
   {
      // Synchronization stops concurrent first calls from creating two instances.
      if (instance == null)
         instance = new EigentumsAnteilComparator();

      return instance;
   }
}
