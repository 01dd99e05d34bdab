/*
 * Orders ownership shares within a Mandant by share of Stammkapital, largest first, then by
 * Anzahl, largest first, and hands remaining ties to EigentumsAnteilComparator. For both keys a
 * missing value sorts ahead of any set one. o1 and o2 must be non-null, since their Mandant is
 * read straight away.
 */
package de.ixnovo.kondad2.shared.comparator;

import de.ixnovo.kondad2.pojo.EigentumsAnteil;

import java.util.Comparator;

public class EigentumsAnteilNachStammkapitalComparator implements Comparator<EigentumsAnteil>
{
   //-- singleton -------------------------------------------------------------

   private static EigentumsAnteilNachStammkapitalComparator instance = null;

   // Methoden --------------------------------------------------------------------------------------------------------

   private EigentumsAnteilNachStammkapitalComparator()
   {
   }

   @Override public int compare(EigentumsAnteil o1, EigentumsAnteil o2)
   {
      int result = o1.getMandant().compareTo(o2.getMandant());
      if (result == 0)
      {
         // A one-sided null returns early and puts the share without capital first; with both set,
         // the arguments are swapped for descending order, e.g. 500 against 200 gives a negative
         // result, so 500 comes first.
         if(o1.getAnteilstammkapital() == null && o2.getAnteilstammkapital() != null)
            return -1;
         else if(o1.getAnteilstammkapital() != null && o2.getAnteilstammkapital() == null)
            return 1;
         else if(o1.getAnteilstammkapital() == null && o2.getAnteilstammkapital() == null)
            result = 0;
         else
            result = o2.getAnteilstammkapital().compareTo(o1.getAnteilstammkapital());
         if(result == 0)
         {
            if(o1.getAnzahl() == null && o2.getAnzahl() != null)
               return -1;
            else if(o1.getAnzahl() != null && o2.getAnzahl() == null)
               return 1;
            else if(o1.getAnzahl() == null && o2.getAnzahl() == null)
               result = 0;
            else
               result = o2.getAnzahl().compareTo(o1.getAnzahl());
            if (result == 0)
            {
               // On a full tie of both keys the shared EigentumsAnteilComparator decides, and its
               // result is returned unchanged.
               return EigentumsAnteilComparator.getInstance().compare(o1, o2);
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
   public synchronized static EigentumsAnteilNachStammkapitalComparator getInstance()
   {
      if (instance == null)
         instance = new EigentumsAnteilNachStammkapitalComparator();

      return instance;
   }
}
