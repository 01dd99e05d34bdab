package de.ixnovo.kondad2.shared.comparator;

import de.ixnovo.kondad2.pojo.Ableitung;

import java.util.Comparator;

/**
 * Vergleicht Ableitungen nach Mandant, Betrieb, Konsolidierungsjahr und Name.
 */
public class AbleitungComparator implements Comparator<Ableitung>
{
   //-- singleton -------------------------------------------------------------

   private static AbleitungComparator instance = null;

   // Methoden --------------------------------------------------------------------------------------------------------

   private AbleitungComparator()
   { }

   /**
    * Vergleicht Ableitungen; ein fehlender Wert (Jahr im Grunddatenmodus, Name einer neuen
    * Ableitung) kommt zuerst.
    */
   @Override public int compare(Ableitung o1, Ableitung o2)
   {
      // The same reference, including both null, compares equal.
      if (o1 == o2)
         return 0;

      // A null Ableitung sorts before any other.
      if (o1 == null)
         return -1;

      if (o2 == null)
          return 1;

      // Compares client, then Betrieb, year and name. A later field decides only on a tie.
      int result = compare(o1.getMandant(), o2.getMandant());
      if (result == 0) {
          result = compare(o1.getBetrieb(), o2.getBetrieb());
          if (result == 0) {
              result = compare(o1.getKonsolidierungsJahr(), o2.getKonsolidierungsJahr());
              if (result == 0)
                  result = compare(o1.getName(), o2.getName());
          }
      }
      return result;
   }

   private static int compare(String s1, String s2)
   {
      if (s1 == null)
         return s2 == null ? 0 : -1;
      if (s2 == null)
         return 1;
      // Plain String order, case-sensitive: "Z" sorts before "a".
      return s1.compareTo(s2);
   }

    /**
     * Liefert die einzige Instanz des Comparators. Diese Methode ist synchronisiert.
     *
     * @return Instanz des Comparators
     */
   public synchronized static AbleitungComparator getInstance()
   {
      // Created on first use. The method is synchronized so two threads cannot create two
      // instances.
      if (instance == null)
         instance = new AbleitungComparator();

      return instance;
   }
}
