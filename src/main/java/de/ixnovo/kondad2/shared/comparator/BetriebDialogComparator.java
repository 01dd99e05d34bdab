package de.ixnovo.kondad2.shared.comparator;

import de.ixnovo.kondad2.pojo.BetriebJahr;

import java.util.Comparator;

public class BetriebDialogComparator implements Comparator<BetriebJahr>
{
   //-- singleton -------------------------------------------------------------

   private static BetriebDialogComparator instance = null;

   // Methoden --------------------------------------------------------------------------------------------------------

   private BetriebDialogComparator()
   { }

   /**
    * Vergleicht Betriebe nach Mandant, Betrieb und Konsolidierungsjahr; fehlende Jahre werden zuerst einsortiert.
    */
    @Override public int compare(BetriebJahr o1, BetriebJahr o2)
   {
      // Identical references, including two nulls, compare equal before any field is read.
      if (o1 == o2)
         return 0;

      // A null element sorts before every non-null one.
      if (o1 == null)
         return -1;
      
      if (o2 == null)
          return 1;

      // Mandant and Betrieb are read without a null check, so both must be set on every element.
      int result = o1.getMandant().compareTo(o2.getMandant());
      if (result == 0) {
          result = o1.getBetrieb().compareTo(o2.getBetrieb());
          if (result == 0) {
              // A missing Konsolidierungsjahr sorts before any set year; two missing years count
              // as equal.
              if(o1.getKonsolidierungsjahr() == null && o2.getKonsolidierungsjahr() == null)
                  result = 0;
              else if(o1.getKonsolidierungsjahr() == null && o2.getKonsolidierungsjahr() != null)
                  result = -1;
              else if(o1.getKonsolidierungsjahr() != null && o2.getKonsolidierungsjahr() == null)
                  result = 1;
              else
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
   public synchronized static BetriebDialogComparator getInstance()
   {
      if (instance == null)
         instance = new BetriebDialogComparator();

      return instance;
   }
}
