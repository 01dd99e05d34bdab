package de.ixnovo.kondad2.shared.comparator;

import de.ixnovo.kondad2.pojo.Leistungszahl;

import java.util.Comparator;

public class LeistungszahlComparator implements Comparator<Leistungszahl>
{

   //-- singleton -------------------------------------------------------------

   private static LeistungszahlComparator instance = null;

    /**
    * Vergleicht Leistungszahlen nach Mandant, Betrieb, Konsolidierungsjahr und lfd. Nummer.
    */
   @Override public int compare(Leistungszahl o1, Leistungszahl o2)
   {
      // Identical references, including two nulls, compare equal.
      if (o1 == o2)
         return 0;

      if (o1 == null)
         return -1;
      
      if (o2 == null)
          return 1;

      // The four keys Mandant, Betrieb, KonsolidierungsJahr and LfdNr are not null-checked and
      // must all be set.
      int result = o1.getMandant().compareTo(o2.getMandant());
      if (result == 0) {
          result = o1.getBetrieb().compareTo(o2.getBetrieb());
          if (result == 0) {
              result = o1.getKonsolidierungsJahr().compareTo(o2.getKonsolidierungsJahr());
              if(result == 0)
                  result = o1.getLfdNr().compareTo(o2.getLfdNr());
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
    public synchronized static LeistungszahlComparator getInstance() {
        if(instance == null) {
            instance = new LeistungszahlComparator();
        }
        return instance;
    }
}
