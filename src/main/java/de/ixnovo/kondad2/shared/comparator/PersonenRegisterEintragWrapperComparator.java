/*
 * Orders PersonenRegisterEintragWrapper objects by chaining four shared comparators for person,
 * Betrieb, Gremium and Funktion, each consulted only on a tie of the ones before. Null parts are
 * handled by each comparator, which sorts a lone null first.
 */
package de.ixnovo.kondad2.shared.comparator;

import de.ixnovo.kondad2.server.services.berichtsDokumentService.PersonenRegisterEintragWrapper;

import java.util.Comparator;

/**
 * Vergleicht PersonenRegisterEintragWrapper nach Person, Betrieb, Gremium und Funktion.
 *
 */
public class PersonenRegisterEintragWrapperComparator implements Comparator<PersonenRegisterEintragWrapper>
{
   // -- singleton -------------------------------------------------------------

   private static PersonenRegisterEintragWrapperComparator instance = null;

   // Methoden --------------------------------------------------------------------------------------------------------

   @Override
   public int compare(PersonenRegisterEintragWrapper o1, PersonenRegisterEintragWrapper o2)
   {
      // The same reference gives 0; a null wrapper sorts first.
      if (o1 == o2)
         return 0;
      if (o1 == null)
         return -1;
      if (o2 == null)
         return 1;

      int result = PersonNameComparator.getInstance().compare(o1.getPerson(), o2.getPerson());
      if (result == 0)
      {
          // BetriebJahrComparator ignores the year when either side lacks one, so such Betriebe
          // tie and the Gremium decides.
          result = BetriebJahrComparator.getInstance().compare(o1.getBetrieb(),o2.getBetrieb());
          if(result == 0) {
              // Gremium and Funktion order by their order number, with an unset or zero order
              // placed last.
              result = GremiumComparator.getInstance().compare(o1.getGremium(),o2.getGremium());
              if(result == 0) {
            	  result = GremienFunktionComparator.getInstance().compare(o1.getFunktion(), o2.getFunktion());
              }
          }
      }

      return result;
   }

   public synchronized static PersonenRegisterEintragWrapperComparator getInstance()
   {
      if (instance == null)
         instance = new PersonenRegisterEintragWrapperComparator();
      return instance;
   }
}
