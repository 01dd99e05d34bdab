package de.ixnovo.kondad2.shared.comparator;

import de.ixnovo.kondad2.pojo.Gremium;

import java.util.Comparator;

public class GremiumComparator implements Comparator<Gremium>
{
   //-- singleton -------------------------------------------------------------

   private static GremiumComparator instance = null;

   // Methoden --------------------------------------------------------------------------------------------------------

   private GremiumComparator()
   { }

   /**
    * Vergleicht Gremien nach Reihenfolge, Gremien ohne Reihenfolge zuletzt, sonst nach Gremium.
    */
   @Override public int compare(Gremium o1, Gremium o2)
   {
      // Identical references, including two nulls, compare equal.
      if (o1 == o2)
         return 0;

      if (o1 == null)
         return -1;
      
      if (o2 == null)
          return 1;

      // A missing order becomes 0, the "unordered" marker, so an explicit 0 also sorts last.
      int ord1 = o1.getOrder() == null ? 0 : o1.getOrder();
      int ord2 = o2.getOrder() == null ? 0 : o2.getOrder();
      
      // Equal order, including both unordered, falls back to the Gremium name, which must not be
      // null.
      if(ord1 == ord2)
    	  return o1.getGremium().compareTo(o2.getGremium());
      if(ord1 == 0)
    	  return 1;
      if(ord2 == 0)
    	  return -1;
      
      // The subtraction assumes order values that cannot overflow an int.
      return ord1 - ord2;
   }

   /**
    * Liefert die einzige Instanz des Comparators. Diese Methode ist synchronisiert.
    * Der Vergleicher verwendet immer die globale Instanz über alle Mandanten.
    *
    * @return Instanz des Comparatos
    */
   public synchronized static GremiumComparator getInstance()
   {
      if (instance == null)
         instance = new GremiumComparator();

      return instance;
   }
}
