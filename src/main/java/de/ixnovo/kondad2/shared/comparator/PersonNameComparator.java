/*
 * Orders person records by name, then by person id, validity start, validity end and running
 * number. The date keys follow the same null-first ascending rule as PersonComparator, with the
 * name added in front as the first key.
 */
package de.ixnovo.kondad2.shared.comparator;

import de.ixnovo.kondad2.pojo.PersonRecord;

import java.util.Comparator;

public class PersonNameComparator implements Comparator<PersonRecord>
{
   //-- singleton -------------------------------------------------------------

   private static PersonNameComparator instance = null;

   /**
    * Private, so the shared instance from getInstance is the only one.
    */
   private PersonNameComparator()
   { }

   //-- methoden --------------------------------------------------------------

    @Override public int compare(PersonRecord o1, PersonRecord o2)
   {
      if(o1 == o2)
         return 0;
      if(o1 == null)
         return -1;
      if(o2 == null)
         return 1;
      // Name is the first key, so two persons with the same name stay grouped by person id.
      int result = o1.getName().compareTo(o2.getName());
      if(result == 0) {
         result = o1.getPersonid().compareTo(o2.getPersonid());
      }
      if(result == 0) {
            if (o1.getVon() == null && o2.getVon() == null)
                result = 0;
            else if (o1.getVon() == null)
                result = -1;
            else if (o2.getVon() == null)
                result = 1;
            else
                result = o1.getVon().compareTo(o2.getVon());

            if (result == 0)
            {
                if (o1.getBis() == null && o2.getBis() == null)
                    result = 0;
                else if (o1.getBis() == null)
                    result = -1;
                else if (o2.getBis() == null)
                    result = 1;
                else
                    result = o1.getBis().compareTo(o2.getBis());

                // The running number decides only when name, id and both dates tie.
                if (result == 0)
                    result = o1.getLfdnr().compareTo(o2.getLfdnr());
            }
      }
      return result;
   }

   public synchronized static PersonNameComparator getInstance()
   {
      if(instance == null)
         instance = new PersonNameComparator();

      return instance;
   }
}
