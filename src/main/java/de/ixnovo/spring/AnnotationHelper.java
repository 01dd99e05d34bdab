package de.ixnovo.spring;

import de.ixnovo.Annotations.Table;

/**
 * Liest die Annotationen der Pojos.
 */
public class AnnotationHelper {

    /**
     * Liefert die @Table-Annotation der Klasse oder ihrer nächsten Oberklasse, die eine trägt, sonst null.
     */
    public static Table getTableAnnotation(Class<?> clazz) {
        // The nearest class wins, so a subclass's @Table hides its superclass's. Interfaces are
        // not searched.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            Table table = c.getAnnotation(Table.class);
            if (table != null)
                return table;
        }
        return null;
    }
}
