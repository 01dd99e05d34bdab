/*
 * Orders Beziehungsplan rows by Mandant, Konsolidierungsjahr, running number, Betrieb and
 * Gegenbetrieb. The last three keys are optional: when either side lacks one, that key is skipped
 * and the next one decides. One shared instance is handed out by getInstance.
 */
package de.ixnovo.kondad2.shared.comparator;

import de.ixnovo.kondad2.pojo.Beziehungsplanzeile;

import java.util.Comparator;

public class BeziehungsplanZeilenComparator implements Comparator<Beziehungsplanzeile>
{
   // -- singleton -------------------------------------------------------------

   private static BeziehungsplanZeilenComparator instance = null;

   // Methoden --------------------------------------------------------------------------------------------------------

   /**
    * Vergleicht Beziehungsplanzeilen.
    */
   @Override
   public int compare(Beziehungsplanzeile o1, Beziehungsplanzeile o2)
   {
      // Identity, including two nulls, gives 0; a lone null sorts first.
      if (o1 == o2)
         return 0;

      if (o1 == null)
         return -1;
      
      if (o2 == null)
         return 1;

      int result = o1.getMandant().compareTo(o2.getMandant());
      if (result == 0)
      {
         result = o1.getKonsolidierungsJahr().compareTo(o2.getKonsolidierungsJahr());
         if (result == 0) {
             // If either LfdNr is null, result stays 0 from the tied year and the check below goes
             // on to Betrieb.
             if(o1.getLfdNr() != null && o2.getLfdNr() != null)
                 result = o1.getLfdNr().compareTo(o2.getLfdNr());
            if (result == 0) {
                if(o1.getBetrieb() != null && o2.getBetrieb() != null)
               result = o1.getBetrieb().compareTo(o2.getBetrieb());
                // Reached only when LfdNr and Betrieb tied or were skipped; the Gegenbetrieb then
                // breaks the tie, again only when both rows have one.
                if(result == 0 && o1.getGegenbetrieb() != null && o2.getGegenbetrieb() != null)
                  result = o1.getGegenbetrieb().compareTo(o2.getGegenbetrieb());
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
   public synchronized static BeziehungsplanZeilenComparator getInstance()
   {
      if (instance == null)
         instance = new BeziehungsplanZeilenComparator();

      return instance;
   }
}
