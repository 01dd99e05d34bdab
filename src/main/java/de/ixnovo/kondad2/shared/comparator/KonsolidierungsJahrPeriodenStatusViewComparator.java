/*
 * Orders a mixed list of PeriodenStatus and Konsolidierungsjahr objects by year text, then period
 * text, so year rows and their periods can share one sorted view. Each argument is first reduced
 * to a year and a period string, then the two pairs are compared. A single shared instance comes
 * from getInstance.
 */
package de.ixnovo.kondad2.shared.comparator;

import de.ixnovo.kondad2.pojo.Konsolidierungsjahr;
import de.ixnovo.kondad2.pojo.PeriodenStatus;

import java.util.Comparator;

public class KonsolidierungsJahrPeriodenStatusViewComparator implements Comparator<Object>
{
   //-- singleton -------------------------------------------------------------

   private static KonsolidierungsJahrPeriodenStatusViewComparator instance = null;

   // Methoden --------------------------------------------------------------------------------------------------------

   private KonsolidierungsJahrPeriodenStatusViewComparator()
   {
   }

   /**
    * Vergleicht PeriodenStatus.
    */
   @Override public int compare(Object o1, Object o2)
   {
      // These defaults stay for an argument of neither type; a Konsolidierungsjahr has no period,
      // so its periode keeps the default.
      String jahr1 = "";
      String jahr2 = "";
      String periode1 = "";
      String periode2 = "";

      if (o1 instanceof PeriodenStatus)
      {
         PeriodenStatus p = (PeriodenStatus) o1;
         jahr1 = p.getKonsolidierungsJahr();
         periode1 = p.getPeriode();
      }
      else if (o1 instanceof Konsolidierungsjahr)
      {
         Konsolidierungsjahr kj = (Konsolidierungsjahr) o1;
         jahr1 = kj.getKonsolidierungsJahr();
      }
      if (o2 instanceof PeriodenStatus)
      {
         PeriodenStatus p = (PeriodenStatus) o2;
         jahr2 = p.getKonsolidierungsJahr();
         periode2 = p.getPeriode();
      }
      else if (o2 instanceof Konsolidierungsjahr)
      {
         Konsolidierungsjahr kj = (Konsolidierungsjahr) o2;
         jahr2 = kj.getKonsolidierungsJahr();
      }

      // Plain String order, character by character: "2019" sorts before "2020", and periods
      // compare the same way, so unpadded numbers would put "10" before "2".
      int result = jahr1.compareTo(jahr2);
      if (result == 0)
      {
         result = periode1.compareTo(periode2);
      }
      return result;
   }

   /**
    * Liefert die einzige Instanz des Comparators. Diese Methode ist synchronisiert. Der Vergleicher verwendet immer die globale
    * Instanz über alle Mandanten.
    *
    * @return Instanz des Comparatos
    */
   public synchronized static KonsolidierungsJahrPeriodenStatusViewComparator getInstance()
   {
      if (instance == null)
         instance = new KonsolidierungsJahrPeriodenStatusViewComparator();

      return instance;
   }
}
