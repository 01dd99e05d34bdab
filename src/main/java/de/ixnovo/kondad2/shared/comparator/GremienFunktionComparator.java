package de.ixnovo.kondad2.shared.comparator;

import de.ixnovo.kondad2.pojo.GremienFunktion;

import java.util.Comparator;

public class GremienFunktionComparator implements Comparator<GremienFunktion>
{
   //-- singleton -------------------------------------------------------------

   private static GremienFunktionComparator instance = null;

   // Methoden --------------------------------------------------------------------------------------------------------

   private GremienFunktionComparator()
   { }

   /**
    * Vergleicht Gremienfunktionen nach Reihenfolge, Funktionen ohne Reihenfolge zuletzt, sonst nach Funktion.
    */
   @Override public int compare(GremienFunktion o1, GremienFunktion o2)
   {
      // Identical references, including two nulls, compare equal.
      if (o1 == o2)
         return 0;

      if (o1 == null)
         return -1;
      
      if (o2 == null)
          return 1;

      // A missing order is treated as 0, and 0 means "no order", so an explicit 0 is the same as
      // none.
      int ord1 = o1.getOrder() == null ? 0 : o1.getOrder();
      int ord2 = o2.getOrder() == null ? 0 : o2.getOrder();
      
      // Equal order, including both unordered, falls back to Funktion, which must not be null.
      if(ord1 == ord2)
    	  return o1.getFunktion().compareTo(o2.getFunktion());
      // Entries without an order go after all ordered ones.
      if(ord1 == 0)
    	  return 1;
      if(ord2 == 0)
    	  return -1;
      
      // The subtraction assumes order values small enough not to overflow an int.
      return ord1 - ord2;
   }

   /**
    * Liefert die einzige Instanz des Comparators. Diese Methode ist synchronisiert.
    * Der Vergleicher verwendet immer die globale Instanz über alle Mandanten.
    *
    * @return Instanz des Comparatos
    */
   public synchronized static GremienFunktionComparator getInstance()
   {
      if (instance == null)
         instance = new GremienFunktionComparator();

      return instance;
   }
}
