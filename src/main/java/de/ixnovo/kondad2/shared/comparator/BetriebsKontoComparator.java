/*
 * Orders business accounts by Mandant, Betrieb, Konsolidierungsjahr, account kind and running
 * number, each key consulted only when all earlier ones tie. A single shared instance comes from
 * getInstance.
 */
package de.ixnovo.kondad2.shared.comparator;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.kondad2.pojo.BetriebsKonto;

import java.util.Comparator;

public class BetriebsKontoComparator implements Comparator<BetriebsKonto>
{
   //-- singleton -------------------------------------------------------------

   private static BetriebsKontoComparator instance = null;

   /**
    * Vergleicht Betriebskonten.
    */
   @Override public int compare(BetriebsKonto o1, BetriebsKonto o2)
   {
      // The same reference, including two nulls, is equal; otherwise a lone null sorts first.
      if (o1 == o2)
         return 0;

      if (o1 == null)
         return -1;
      
      if (o2 == null)
         return 1;

      int result = o1.getMandant().compareTo(o2.getMandant());
      if (result == 0)
      {
         result = o1.getBetrieb().compareTo(o2.getBetrieb());
         if (result == 0)
         {
            result = o1.getKonsolidierungsJahr().compareTo(o2.getKonsolidierungsJahr());
            if (result == 0)
            {
               try
               {
                  // Uses the enum's declaration order; ordinals are small, so the subtraction
                  // cannot overflow.
                  result = o1.getKontenArt().ordinal() - o2.getKontenArt().ordinal();
                  if (result == 0)
                  {
                     result = o1.getLfdNr().compareTo(o2.getLfdNr());
                  }
               }
               catch (java.lang.NullPointerException e)
               {
                  // A null KontenArt or LfdNr lands here: the exception is logged and result keeps
                  // its last value, which is 0 in both cases (from the tied year or the tied
                  // ordinals), so the pair counts as equal.
                  B2Protocol.getInstance().error(e);
               }
            }
         }
      }
      return result;
   }

   /**
    * Liefert die einzige Instanz des Comparators. Diese Methode ist synchronisiert. Der Vergleicher verwendet immer die globale
    * Instanz über alle Mandanten.
    *
    * @return Instanz des Comparatos
    */
   public synchronized static BetriebsKontoComparator getInstance()
   {
      if (instance == null)
         instance = new BetriebsKontoComparator();

      return instance;
   }
}
